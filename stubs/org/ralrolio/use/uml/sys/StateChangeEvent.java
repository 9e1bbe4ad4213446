// Stand-in for part of the USE tool (UML-based Specification Environment), which no package
// registry serves. Only what the classes under src/main/java/org/ralrolio/use use is here.
package org.ralrolio.use.uml.sys;

/**
 * A change of the system state, as notified to a StateChangeListener.
 */
public class StateChangeEvent {
}

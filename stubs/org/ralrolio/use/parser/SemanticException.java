// Stand-in for part of the USE tool (UML-based Specification Environment), which no package
// registry serves. Only what the classes under src/main/java/org/ralrolio/use use is here.
package org.ralrolio.use.parser;

/**
 * A semantic error found while generating an expression from an AST.
 */
public class SemanticException extends Exception {

	private static final long serialVersionUID = 1L;
}

package org.ralrolio.use.uml.sys;

import java.util.EventListener;

/**
 *  Interface for objects that listen to state change events.
 */
public interface StateChangeListener extends EventListener {
    /**
     * Notification about a state change event.
     */
    public void stateChanged(StateChangeEvent e);
}

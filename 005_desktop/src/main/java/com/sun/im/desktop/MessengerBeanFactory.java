package com.sun.im.desktop;

/**
 * Base of a messenger bean. The messenger creates a bean with its public no-argument
 * constructor, calls init once, and asks for an event listener in each container whose
 * location bit is set in getLocations.
 */
public abstract class MessengerBeanFactory {

    /**
     * Each location is its own bit, so getLocations can OR several together: COMMUNICATOR | CHAT
     * is 0x009 and asks for a listener in both containers.
     */
    public static final int MBEAN_LOCATION_COMMUNICATOR       = 0x001;
    public static final int MBEAN_LOCATION_COMM_TAB_CONTACTS  = 0x002;
    public static final int MBEAN_LOCATION_COMM_TAB_CONFS     = 0x004;
    public static final int MBEAN_LOCATION_CHAT               = 0x008;
    public static final int MBEAN_LOCATION_CONFERENCE         = 0x010;
    public static final int MBEAN_LOCATION_RECEIVE_ALERT      = 0x020;
    public static final int MBEAN_LOCATION_COMPOSE_ALERT      = 0x040;
    public static final int MBEAN_LOCATION_RECEIVE_POLL       = 0x080;
    /**
     * A new location needs the next free bit, 0x200, so that masks beans already return keep their
     * meaning.
     */
    public static final int MBEAN_LOCATION_COMPOSE_POLL       = 0x100;

    public abstract void init();

    /**
     * Called when the messenger shuts down; nothing to do unless a bean overrides it.
     */
    public void close() {
    }

    public abstract int getLocations();

    /**
     * Returns the listener for the control this bean adds to the container, or null to add none.
     */
    public abstract MessengerEventListener getEventListener(MessengerContainer container);

    public abstract void removeEventListener(MessengerEventListener listener);

    /**
     * Returns the bean's tab for the settings window, or null when it has none.
     */
    public MessengerPreferencesPanel getPreferencesPanel() {
        return null;
    }
}

/*
 * A static registry that loads bean factories, files them by the places they appear, tracks the
 * component records built for each container and passes incoming messages to listeners. init
 * stores a comma-separated list of factory class names, and load then creates each factory by
 * reflection, registers it through addFactory and afterwards calls init on every factory in
 * _factoryList. addFactory reads the factory's location bits and files it under one key per set
 * bit, and getBeans hands those lists back to callers. addComponent, startActionListeners and
 * close manage the MBeanRecord list kept for each container object, and cleanup closes every
 * factory. All state lives in static collections shared by every caller.
 */
package com.meltatra.im.client.manager;

import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerMessageListener;
import com.sun.im.service.ReadOnlyMessage;

import java.awt.Component;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public final class MBeanManager {
    
    /**
     * The location keys are built by prefixing, so MBEAN_POLLCOMPOSE is "mbean.poll.compose" and
     * MBEAN_COMM_TAB_CONTACTS is "mbean.comm.tab.contacts"; these strings are the keys of
     * _factories.
     */
    public static final String MBEAN_PREFIX = "mbean.";
    public static final String MBEAN_COMMUNICATOR = MBEAN_PREFIX + "comm";
    public static final String MBEAN_COMM_TAB_CONTACTS =
            MBEAN_COMMUNICATOR + ".tab.contacts";
    public static final String MBEAN_COMM_TAB_CONFS = MBEAN_COMMUNICATOR +
            ".tab.confs";
    public static final String MBEAN_CHAT = MBEAN_PREFIX + "chat";
    public static final String MBEAN_CONFERENCE = MBEAN_PREFIX + "conference";
    public static final String MBEAN_POLLRECV = MBEAN_PREFIX + "poll";
    public static final String MBEAN_POLLCOMPOSE = MBEAN_POLLRECV + ".compose";
    public static final String MBEAN_ALERTRECV = MBEAN_PREFIX + "alert";
    public static final String MBEAN_ALERTCOMPOSE = MBEAN_ALERTRECV + ".compose";
    
    /**
     * Stays null until init is called, and while it is null load creates nothing but still calls
     * init on the factories already in _factoryList.
     */
    private static String factoryClassList = null;
    
    /**
     * Maps a location key to a List of factories, and a factory with several location bits set
     * appears in several of these lists.
     */
    private static HashMap _factories = new HashMap();
    /**
     * Holds one entry per addFactory call, in call order; load and cleanup walk this list.
     */
    private static LinkedList _factoryList = new LinkedList();
    /**
     * Maps a container object to its List of MBeanRecord. A Hashtable rejects null keys, so a null
     * container makes addComponent throw NullPointerException.
     */
    private static Hashtable _beans = new Hashtable();
    
    private static LinkedList _genericMessageListeners = new LinkedList();
    /**
     * Maps a content type to the List of listeners registered for it; the generic listeners in
     * _genericMessageListeners receive every message.
     */
    private static HashMap _messageListeners = new HashMap();
    
    
    /**
     * A null factory is ignored. The list for a key is created the first time that key is used,
     * and a factory already in that key's list (by equals) is not added again. Any exception is
     * printed and swallowed.
     */
    public static void addBean(String containerType, MessengerBeanFactory f) {
        try {
            if (f != null) {
                List l = (List)(_factories.get(containerType));
                if (l != null) {
                    if (!l.contains(f)) {
                        l.add(f);
                    }
                } else {
                    l = new LinkedList();
                    l.add(f);
                    _factories.put(containerType, l);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Makes no null or duplicate check; each call appends, so a listener added twice here receives
     * each message twice.
     */
    public static void addMessageListener(MessengerMessageListener listener) {
        Manager.Out("[Bean] adding generic message listener: " + listener);
        _genericMessageListeners.add(listener);
    }
    
    /**
     * A null listener is ignored, and a listener already in the list for that content type is not
     * added again, although the "Added" line is still logged.
     */
    public static void addMessageListener(String contentType,
            MessengerMessageListener listener) {
        try {
            if (listener != null) {
                List l = (List)(_messageListeners.get(contentType));
                if (l != null) {
                    if (!l.contains(listener)) {
                        l.add(listener);
                    }
                    Manager.Out("[Bean] Added new listener for " + contentType);
                } else {
                    l = new LinkedList();
                    l.add(listener);
                    _messageListeners.put(contentType, l);
                    Manager.Out("[Bean] created new listener list for " +
                            contentType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * The message must not be null, since its content type is read first. Typed listeners are
     * called first, then every generic listener. A listener registered both for "text/plain" and
     * as a generic listener is skipped in the typed pass and called once, in the generic pass.
     */
    public static void processMessage(ReadOnlyMessage m) {
        String contentType = m.getContentType();
        Manager.Out("[Bean] Processing Message of type " + m.getContentType());
        
        // alert the listeners to the registered content types
        List l = (List)(_messageListeners.get(contentType));
        if (l != null) {
            Manager.Out("[Bean] found listener list of size " + l.size());
            Iterator i = l.iterator();
            while (i.hasNext()) {
                MessengerMessageListener listener = (MessengerMessageListener)i.next();
                // make sure we only deal with the message lisenter once
                if (!_genericMessageListeners.contains(listener)) {
                    Manager.Out("[Bean] found listener: " + listener);
                    listener.onMessage(m);
                }
            }
        }
        
        // alert any generic listeners
        Iterator i = _genericMessageListeners.iterator();
        while (i.hasNext()) {
            MessengerMessageListener listener = (MessengerMessageListener)i.next();
            Manager.Out("[Bean] found listener: " + listener);
            listener.onMessage(m);
        }
    }
    
    /**
     * Only stores the list; no class is loaded until load is called.
     */
    public static void init(String factories) {
        Manager.Out("[Bean] init: " + factories);
        MBeanManager.factoryClassList = factories;
    }
    
    public static void load() {
        Manager.Out("[Bean] Loading beans");
        
        if (factoryClassList != null) {
            // The names are split on commas and trimmed, so "a.B, c.D" yields "a.B" and "c.D".
            StringTokenizer st = new StringTokenizer(factoryClassList, ",");
            while (st.hasMoreTokens()) {
                String className = st.nextToken().trim();
                try {
                    // Each class needs an accessible no-argument constructor. Catching Throwable
                    // means a missing class, a failing constructor or a class that is not a
                    // MessengerBeanFactory is logged and skipped without stopping the rest of the
                    // list.
                    MessengerBeanFactory f = (MessengerBeanFactory) Class.forName(className).newInstance();
                    Manager.Out("[Bean] Loaded Bean: " + className);
                    addFactory(f);
                } catch (Throwable e) {
                    System.err.println("[Bean] Failed to load " + className + " - " + e.toString());
                }
            }
        }
        
        // init runs only after every listed class has been created, and it covers factories added
        // earlier through addFactory too; calling load again would call init on all of them again.
        Iterator i = _factoryList.iterator();
        while (i.hasNext()) {
            MessengerBeanFactory f = (MessengerBeanFactory) i.next();
            f.init();
        }
        
    }
    
    /**
     * Appends the factory to _factoryList without calling its init. Each set bit in getLocations
     * files it under one key, so locations CHAT | CONFERENCE puts it under MBEAN_CHAT and
     * MBEAN_CONFERENCE.
     */
    public static void addFactory(MessengerBeanFactory f) {
        _factoryList.add(f);
        int locations = f.getLocations();
        // register the factory for every location it names
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_COMMUNICATOR) != 0) {
            MBeanManager.addBean(MBeanManager.MBEAN_COMMUNICATOR, f);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_COMM_TAB_CONTACTS) != 0) {
            MBeanManager.addBean(MBeanManager.MBEAN_COMM_TAB_CONTACTS, f);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_COMM_TAB_CONFS) != 0) {
            MBeanManager.addBean(MBeanManager.MBEAN_COMM_TAB_CONFS, f);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_CHAT) != 0) {
            MBeanManager.addBean(MBeanManager.MBEAN_CHAT, f);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_CONFERENCE) != 0) {
            MBeanManager.addBean(MBeanManager.MBEAN_CONFERENCE, f);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_RECEIVE_ALERT) != 0) {
            MBeanManager.addBean(MBeanManager.MBEAN_ALERTRECV, f);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_COMPOSE_ALERT) != 0) {
            MBeanManager.addBean(MBeanManager.MBEAN_ALERTCOMPOSE, f);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_RECEIVE_POLL) != 0) {
            MBeanManager.addBean(MBeanManager.MBEAN_POLLRECV, f);
        }
        if ((locations & MessengerBeanFactory.MBEAN_LOCATION_COMPOSE_POLL) != 0) {
            MBeanManager.addBean(MBeanManager.MBEAN_POLLCOMPOSE, f);
        }
    }
    
    /**
     * Returns the stored list itself, or null when no factory was registered for that key.
     */
    public static List getBeans(String containerType) {
        return (List)(_factories.get(containerType));
    }
    
    /**
     * Returns the stored list itself, not a copy.
     */
    public static List getBeans() {
        return _factoryList;
    }
    
    /**
     * Closes every factory but leaves all registrations in place.
     */
    public static void cleanup() {
        Iterator i = _factoryList.iterator();
        while (i.hasNext()) {
            MessengerBeanFactory f = (MessengerBeanFactory) i.next();
            f.close();
        }
    }
    
    /**
     * Adds a component to listen to.
     */
    public static MBeanRecord addComponent(MessengerContainer container, MessengerBeanFactory factory, Component component) {
        // The MBeanRecord constructor asks the factory for its event listener at this point.
        // Because MBeanRecord does not override equals, contains compares identity, so the new
        // record is always appended.
        MBeanRecord r = new MBeanRecord(container, factory, component);
        Manager.Out("[Bean] new component");
        List l = (List)_beans.get(container);
        if (l != null) {
            if (!l.contains(r)) {
                l.add(r);
            }
        } else {
            l = new LinkedList();
            l.add(r);
            _beans.put(container, l);
        }
        // The record is returned as well as stored, so the caller can use it directly.
        return r;
    }
    
    
    /**
     * Removes all components for this container.
     */
    public static void close(Object container) {
        // Removing the list first means a later startActionListeners for this container finds
        // nothing to start.
        List l = (List)_beans.remove(container);
        if (l != null) {
            Iterator i = l.iterator();
            while (i.hasNext()) {
                MBeanRecord r = (MBeanRecord)i.next();
                r.close();
            }
        }
    }
    
    /**
     * Starts listening to the components of this container.
     */
    public static void startActionListeners(Object container) {
        // Each call makes every record in the list attach a new wrapper listener to its component.
        List l = (List)_beans.get(container);
        if (l != null) {
            Iterator i = l.iterator();
            while (i.hasNext()) {
                MBeanRecord r = (MBeanRecord)i.next();
                r.listen();
            }
        }
    }
}

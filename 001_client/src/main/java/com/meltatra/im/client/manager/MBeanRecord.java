/*
 * Ties one component to the event listener a factory supplies for a container and runs that
 * listener on its own thread. The constructor fetches the listener, and listen wraps it in an
 * MBeanManagerListener attached to a JButton (for an ActionListener) or a JToggleButton (for an
 * ItemListener). Each event starts a MessengerEventThread, which disables the component, calls the
 * factory's listener and then enables the component again. close detaches the wrapper and hands
 * the listener back to the factory, and the label, image, icon and tooltip getters read from the
 * listener, returning null when there is none.
 */
package com.meltatra.im.client.manager;

import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EventListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

public class MBeanRecord {
    public MessengerContainer container;
    public MessengerBeanFactory factory;
    public Component component;
    public MessengerEventListener eventListener = null;
    /**
     * Holds the wrapper made by listen and stays null until listen runs; close detaches whatever
     * it holds.
     */
    public EventListener _mbeanManagerEventListener = null;
    public ActionListener _mbeanManagerActionListener = null;
    public ItemListener _mbeanManagerItemListener = null;
    
    /**
     * An inner class, so run can call the enclosing record's enable and disable on the same
     * component.
     */
    class MessengerEventThread extends Thread {
        ActionListener _actionListener = null;
        ItemListener _itemListener = null;
        
        ActionEvent _actionEvent = null;
        ItemEvent _itemEvent = null;
        
        /**
         * Only one listener and event pair is set. A listener that is neither type leaves both
         * null, so run only disables and enables the component.
         */
        public MessengerEventThread (EventListener eventListener, AWTEvent e) {
            if (eventListener instanceof ActionListener) {
                _actionListener = (ActionListener) eventListener;
                _actionEvent = (ActionEvent) e;
            } else if (eventListener instanceof ItemListener) {
                _itemListener = (ItemListener) eventListener;
                _itemEvent = (ItemEvent) e;
            }
        }
        
        public void run () {
            // The component is enabled again even if the listener throws.
            // Both calls change Swing state from this worker thread.
            disable();
            try {
                if (_actionListener != null) {
                    _actionListener.actionPerformed(_actionEvent);
                } else if (_itemListener != null) {
                    _itemListener.itemStateChanged(_itemEvent);
                }
            } finally {
                enable();
            }
        }
    }
    
    
    /**
     * Implements both interfaces so a single wrapper object can be attached either as an action
     * listener or as an item listener.
     */
    class MBeanManagerListener implements ActionListener, ItemListener {
        EventListener _eventListener;
        
        public MBeanManagerListener(EventListener eventListener) {
            _eventListener = eventListener;
        }
        
        public void itemStateChanged(ItemEvent itemEvent) {
            if (_eventListener != null) {
                // need to create a new thread from the eventlistener
                MessengerEventThread thr = new MessengerEventThread(_eventListener, itemEvent);
                thr.start();
            }
        }
        
        public void actionPerformed(ActionEvent actionEvent) {
            if (_eventListener != null) {
                // need to create a new thread from the eventlistener
                MessengerEventThread thr = new MessengerEventThread(_eventListener, actionEvent);
                thr.start();
            }
        }
    }
    
    /**
     * The factory must not be null. The listener it returns may be null, and then listen does
     * nothing and every getter returns null.
     */
    public MBeanRecord(MessengerContainer container, MessengerBeanFactory factory, Component component) {
        this.container = container;
        this.factory = factory;
        this.component = component;
        this.eventListener = this.factory.getEventListener(this.container);
    }
    
    public void listen() {
        if (eventListener != null) {
            // get event listener and make sure we pass in the right EventListener
            _mbeanManagerEventListener = (EventListener) new MBeanManagerListener(eventListener);
            // JToggleButton does not extend JButton, so the two branches never overlap. A listener
            // implementing both interfaces on a JButton is attached as an action listener, and a
            // component of any other type gets no wrapper at all.
            if (eventListener instanceof ActionListener && component instanceof JButton) {
                (((JButton)component)).addActionListener((ActionListener)_mbeanManagerEventListener);
            } else if (eventListener instanceof ItemListener && component instanceof JToggleButton){
                (((JToggleButton)component)).addItemListener((ItemListener)_mbeanManagerEventListener);
            }
        }
    }
    
    /**
     * The wrapper is removed according to the component's type, and removeEventListener is called
     * whether or not listen ever ran.
     */
    public void close() {
        if (component instanceof JButton) {
            ((JButton)component).removeActionListener((ActionListener)_mbeanManagerEventListener);
        } else if (component instanceof JToggleButton) {
            ((JToggleButton)component).removeItemListener((ItemListener)_mbeanManagerEventListener);
        }
        factory.removeEventListener(eventListener);
    }
    
    /**
     * Called from MessengerEventThread in a finally block, so the component is enabled again even
     * when the listener throws.
     */
    public void enable() {
        component.setEnabled(true);
    }
    
    public void disable() {
        component.setEnabled(false);
    }
    
    /**
     * Returns null when the factory supplied no listener, and otherwise whatever the listener
     * reports.
     */
    public String getLabel() {
        if (eventListener != null)
            return eventListener.getLabel();
        return null;
    }
    
    public String getImage() {
        if (eventListener != null)
            return eventListener.getImage();
        return null;
    }
    
    public ImageIcon getIcon() {
        if (eventListener != null) {
            // Calls getIcon twice, once for the log line and once for the return value.
            Manager.Out("MBeanRecord.getIcon(): returning: " + eventListener.getIcon());
            return eventListener.getIcon();
        }
        return null;
    }
    
    public String getToolTipText() {
        if (eventListener != null) {
            Manager.Out("MBeanRecord.getToolTipText(): returning: " + eventListener.getToolTipText());
            return eventListener.getToolTipText();
        }
        return null;
    }
}

/*
 * Abstract Swing frame that turns incoming presence documents into user status callbacks for its
 * subclasses. onPresenceInfo parses the document with PresenceHelper, reads the first tuple's id,
 * status and note, and queues a UserStatusChangeRunnable on Manager.worker, so
 * handleUserStatusChange runs from that worker rather than from the listener call. A document that
 * fails to parse is printed and dropped, and onError only logs.
 */
package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.iIMFrame;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceHelper;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceTuple;

/**
 * Default Communicator frame.
 */
public abstract class DefaultCommunicator extends iIMFrame implements PresenceInfoListener {

    public static boolean _changeListenerAdded = false;

    /**
     * Creates new DefaultCommunicator
     */
    public DefaultCommunicator() {
        setTitle(defaultCommunicatorBundle.getString("DefaultCommunicator_title"));
        // With a null layout, any component a subclass adds must be placed with explicit bounds.
        getContentPane().setLayout(null);
        setSize(405, 305);
        // The frame stays hidden until a caller shows it.
        setVisible(false);
    }

    // Called with the user status events
    public abstract void handleUserStatusChange(String uid, String status, String displayMsg);

    public abstract void handleOnSubscribeRequest(Presence presence);

    /**
     * Captures the three values at event time so the abstract handler can run later, from the
     * worker queue.
     */
    private class UserStatusChangeRunnable implements Runnable {

        private String uid;
        private String status;
        private String reason;

        public UserStatusChangeRunnable(String uid, String status, String reason) {
            this.uid = uid;
            this.status = status;
            this.reason = reason;
        }

        @Override
        public void run() {
            handleUserStatusChange(this.uid, this.status, this.reason);
        }
    }

    /**
     * Part of the PresenceInfo listener implementation
     *
     * @param presenceInfo
     *            the presence info document
     *
     */
    public void onPresenceInfo(String presenceInfo) {
        try {
            PresenceHelper presenceHelper = new PresenceHelper(presenceInfo);
            Manager.Out("Received presence info " + presenceInfo);
            // Only the first tuple of the document is reported; any further tuples are ignored.
            PresenceTuple pt = (PresenceTuple) presenceHelper.getTuples().toArray()[0];
            Manager.Out("ID = " + pt.getId() + "Status = " + pt.getStatus() + "Note = " + pt.getNote());
            Manager.worker.addRunnable(new UserStatusChangeRunnable(pt.getId(), pt.getStatus(), pt.getNote()));
        } catch (CollaborationException e) {
            e.printStackTrace();
        }
    }

    public void onError(String presentityURL, String errorText) {
        Manager.Out("Error in PresenceInfo: URL - " + presentityURL);
        Manager.Out("errorText - " + errorText);
    }

    /**
     * Static, so it is initialized when the class loads, before the constructor reads the title
     * from it.
     */
    static SafeResourceBundle defaultCommunicatorBundle = new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");

}

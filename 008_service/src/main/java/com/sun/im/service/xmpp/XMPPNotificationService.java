/*
 * Sends alerts and polls as normal messages, one packet per recipient, and routes incoming
 * messages by kind. A status listener is kept in the session's _statusListeners map under the sent
 * message's id, and incoming event receipts, and replies whose thread is that id, are looked up
 * there. Any other message with parts goes to every listener that initialize added to the
 * session's _messageListeners. Both collections belong to the session and are locked on
 * themselves.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.MessageStatusListener;
import com.sun.im.service.NotificationService;
import com.sun.im.service.NotificationServiceListener;

import org.jabberstudio.jso.StreamElement;

/**
 * Alerts, polls and their replies as normal messages (see XMPPMessage). A sender with a
 * MessageStatusListener asks for XEP-0022 message events: the receiver's delivered (1) and
 * displayed (7) events and the server's offline event (3) come back as receipts; a message whose
 * thread is the id of such a sent message is a reply to it.
 */
public class XMPPNotificationService implements NotificationService {

    /**
     * An x element in this namespace with an id child marks a receipt, not content, in
     * handleMessage.
     */
    static final String EVENT_NS = "jabber:x:event";

    private XMPPSession _session;

    public XMPPNotificationService(XMPPSession session) {
        _session = session;
    }

    public void initialize(NotificationServiceListener listener) throws CollaborationException {
        synchronized (_session._messageListeners) {
            _session._messageListeners.add(listener);
        }
    }

    public Message createMessage() throws CollaborationException {
        return new XMPPMessage(_session);
    }

    public Message createMessage(String destination) throws CollaborationException {
        Message m = createMessage();
        m.addRecipient(destination);
        return m;
    }

    public void sendMessage(Message message) throws CollaborationException {
        sendMessage(message, null);
    }

    public void sendMessage(Message message, MessageStatusListener listener)
            throws CollaborationException {
        XMPPMessage m = (XMPPMessage) message;
        // The listener is stored before any packet is sent, so a receipt that arrives at once
        // still finds it.
        if (listener != null) {
            synchronized (_session._statusListeners) {
                _session._statusListeners.put(m.getMessageId(), listener);
            }
        }
        String[] to = m.getRecipients();
        for (int i = 0; i < to.length; i++) {
            // Events are asked for only when a listener waits for them.
            _session.send(m.toPacket(to[i], "normal", listener != null));
        }
    }

    private MessageStatusListener getStatusListener(String id) {
        synchronized (_session._statusListeners) {
            return (id == null) ? null
                    : (MessageStatusListener) _session._statusListeners.get(id);
        }
    }

    void handleMessage(org.jabberstudio.jso.Message p) {
        String type = p.getAttributeValue("type");
        if ("groupchat".equals(type) || "error".equals(type) || p.getFrom() == null) {
            return;
        }
        StreamElement x = p.getExtension(EVENT_NS);
        if (x != null && x.getFirstElement("id") != null) {
            String id = x.getFirstElement("id").getText();
            // Order when several are present: offline 3, then displayed 7, then delivered 1; 0
            // means none of these and no receipt is given.
            int status = (x.getFirstElement("offline") != null) ? 3
                    : (x.getFirstElement("displayed") != null) ? 7
                    : (x.getFirstElement("delivered") != null) ? 1 : 0;
            MessageStatusListener l = getStatusListener(id);
            // The listener stays registered while onReceipt returns true; false removes it, so no
            // later receipts or replies reach it.
            if (l != null && status != 0
                    && !l.onReceipt(XMPPSession.bare(p.getFrom().toString()), status)) {
                synchronized (_session._statusListeners) {
                    _session._statusListeners.remove(id);
                }
            }
            // An event message is never passed on as content, even when no listener waits for it.
            return;
        }
        XMPPMessage m = new XMPPMessage(_session, p);
        // A null thread gives no listener, because getStatusListener returns null for a null id.
        MessageStatusListener l = getStatusListener(p.getThread());
        if (l != null) {
            l.onReply(m);
            return;
        }
        if (m.getParts().length == 0) {
            return;
        }
        Object[] listeners;
        // Copying under the lock lets the listeners run unlocked while initialize may add another.
        synchronized (_session._messageListeners) {
            listeners = _session._messageListeners.toArray();
        }
        for (int i = 0; i < listeners.length; i++) {
            ((NotificationServiceListener) listeners[i]).onMessage(m);
        }
    }
}

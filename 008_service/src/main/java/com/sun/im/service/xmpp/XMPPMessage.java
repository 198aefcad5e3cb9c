/*
 * Holds a message's id, originator, recipients, headers and parts, and converts between it and an
 * XMPP message packet. The constructor for a received packet reads the subject, the shim headers,
 * the iim:message parts (or else the plain body) and whether the sender asked for events. toPacket
 * writes the same pieces back for one recipient. sendReply and sendStatus answer the originator: a
 * reply goes through toPacket in this message's thread, and a status goes as a bare event packet
 * naming this message's id.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.StreamElement;

/**
 * A message and its XMPP form:
 * <pre>
 * &lt;message type='normal' id='..'&gt;
 *   &lt;subject&gt;header "subject"&lt;/subject&gt;
 *   &lt;thread&gt;id of the message replied to&lt;/thread&gt;
 *   &lt;body&gt;the first text/plain part&lt;/body&gt;
 *   &lt;headers xmlns='http://jabber.org/protocol/shim'&gt;&lt;header name='PATH'&gt;..&lt;/header&gt;&lt;/headers&gt;
 *   &lt;x xmlns='iim:message' content-type='text/html'&gt;
 *     &lt;part content-type='text/html'&gt;text&lt;/part&gt;
 *     &lt;part content-type='image/png' name='a.png' encoding='base64'&gt;..&lt;/part&gt;
 *   &lt;/x&gt;
 * &lt;/message&gt;
 * </pre>
 * A message without the iim:message element (from another client) has its body as its only
 * part.
 */
public class XMPPMessage implements Message {

    /**
     * Namespace of the element carrying all parts; a packet without it is read through its body
     * alone.
     */
    static final String NAMESPACE = "iim:message";
    static final String SHIM_NS = "http://jabber.org/protocol/shim";

    private XMPPSession _session;
    private String _id;
    private String _originator;
    /**
     * Replaced, on a received packet, by the content-type attribute of its iim:message element.
     */
    private String _contentType = "text/plain";
    private String _thread;
    private List _recipients = new ArrayList();
    /**
     * Insertion-ordered, so shim headers are written in the order they were set; the "subject" key
     * is kept here but travels as the subject element, not as a shim header.
     */
    private Map _headers = new LinkedHashMap();
    private List _parts = new ArrayList();
    /**
     * True only when the sender's event element carries no id, which means it is a request for
     * events rather than a report about another message; sendStatus answers only then.
     */
    private boolean _eventsAsked = false;

    /** A new message from the session's user. */
    public XMPPMessage(XMPPSession session) {
        _session = session;
        _id = session.nextId();
        _originator = session.getJID().toString();
    }

    /** A received message. */
    public XMPPMessage(XMPPSession session, org.jabberstudio.jso.Message p) {
        _session = session;
        _id = p.getID();
        // A packet without a from leaves the originator null, and sendStatus then sends nothing.
        _originator = (p.getFrom() == null) ? null : p.getFrom().toString();
        if (p.getTo() != null) {
            _recipients.add(p.getTo().toString());
        }
        _thread = p.getThread();
        if (p.getSubject() != null) {
            _headers.put("subject", p.getSubject());
        }
        StreamElement h = p.getExtension(SHIM_NS);
        if (h != null) {
            // Headers are put into the map in order, so a later header with the same name replaces
            // an earlier one.
            for (Iterator i = h.listElements("header").iterator(); i.hasNext(); ) {
                StreamElement e = (StreamElement) i.next();
                _headers.put(e.getAttributeValue("name"), e.getText());
            }
        }
        StreamElement x = p.getExtension(NAMESPACE);
        try {
            // When the parts element is present the body is ignored, because toPacket copies the
            // first text/plain part into the body and reading both would give that text twice.
            if (x != null) {
                _contentType = x.getAttributeValue("content-type");
                for (Iterator i = x.listElements("part").iterator(); i.hasNext(); ) {
                    StreamElement e = (StreamElement) i.next();
                    XMPPMessagePart part = new XMPPMessagePart();
                    if ("base64".equals(e.getAttributeValue("encoding"))) {
                        // The MIME decoder skips line breaks inside the base64 text.
                        part.setContent(java.util.Base64.getMimeDecoder().decode(e.getText()),
                                e.getAttributeValue("content-type"));
                    } else {
                        part.setContent(e.getText(), e.getAttributeValue("content-type"));
                    }
                    part.setContentName(e.getAttributeValue("name"));
                    _parts.add(part);
                }
            } else if (p.getBody() != null) {
                XMPPMessagePart part = new XMPPMessagePart();
                part.setContent(p.getBody());
                _parts.add(part);
            }
        } catch (CollaborationException e) {
            XMPPSessionProvider.debug(e.getMessage());
        }
        StreamElement ev = p.getExtension(XMPPNotificationService.EVENT_NS);
        // Example: an event element holding offline, delivered and displayed but no id sets this
        // true; one holding delivered and an id is a receipt, so it stays false.
        _eventsAsked = (ev != null && ev.getFirstElement("id") == null);
    }

    /**
     * The packet to one recipient.
     * @param type "normal", "chat", "groupchat", ...
     * @param events whether to ask for message events (receipts)
     */
    public org.jabberstudio.jso.Message toPacket(String to, String type, boolean events)
            throws CollaborationException {
        // Builds the packet for one recipient; each part in _parts must be an XMPPMessagePart,
        // since every part is cast to it.
        org.jabberstudio.jso.Message p =
                (org.jabberstudio.jso.Message) _session.createPacket("message");
        p.setID(_id);
        p.setTo(new JID(to));
        p.setAttributeValue("type", type);
        if (_headers.get("subject") != null) {
            p.setSubject((String) _headers.get("subject"));
        }
        if (_thread != null) {
            p.setThread(_thread);
        }
        StreamElement x = _session.createElement("x", NAMESPACE);
        if (_contentType != null) {
            x.setAttributeValue("content-type", _contentType);
        }
        for (Iterator i = _parts.iterator(); i.hasNext(); ) {
            XMPPMessagePart part = (XMPPMessagePart) i.next();
            StreamElement e;
            if (part.isBinary()) {
                // Parts set as bytes go out base64-encoded; text parts go as element text.
                e = _session.addElement(x, "part",
                        java.util.Base64.getEncoder().encodeToString(part.getBytes()));
                e.setAttributeValue("encoding", "base64");
            } else {
                e = _session.addElement(x, "part", part.getContent());
                // Only the first text/plain part becomes the body, for clients that read nothing
                // else. Example: parts text/html then text/plain "hi" give body "hi", and both
                // parts still appear under x.
                if (p.getBody() == null && "text/plain".equals(part.getContentType())) {
                    p.setBody(part.getContent());
                }
            }
            e.setAttributeValue("content-type", part.getContentType());
            e.setAttributeValue("name", part.getContentName());
        }
        StreamElement h = _session.createElement("headers", SHIM_NS);
        for (Iterator i = _headers.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            // The subject is already sent as the subject element, and null values are dropped, not
            // written as empty headers.
            if (!"subject".equals(e.getKey()) && e.getValue() != null) {
                _session.addElement(h, "header", (String) e.getValue())
                        .setAttributeValue("name", (String) e.getKey());
            }
        }
        // The headers element is added only when at least one header remains.
        if (!h.listElements().isEmpty()) {
            p.add(h);
        }
        p.add(x);
        // Asks for offline, delivered and displayed events; the receiving XMPPMessage answers
        // through sendStatus with the event name and this id.
        if (events) {
            StreamElement ev = _session.createElement("x", XMPPNotificationService.EVENT_NS);
            _session.addElement(ev, "offline", null);
            _session.addElement(ev, "delivered", null);
            _session.addElement(ev, "displayed", null);
            p.add(ev);
        }
        return p;
    }

    public String getMessageId() {
        return _id;
    }

    public String getOriginator() {
        return _originator;
    }

    /** The sender, where the packet's from is not his (a room, a news service). */
    void setOriginator(String originator) {
        _originator = originator;
    }

    public String[] getRecipients() {
        // A new array each call, so callers cannot change the list through it.
        return (String[]) _recipients.toArray(new String[_recipients.size()]);
    }

    public String getContentType() {
        return _contentType;
    }

    public String getHeader(String name) {
        return (String) _headers.get(name);
    }

    public MessagePart[] getParts() {
        return (MessagePart[]) _parts.toArray(new MessagePart[_parts.size()]);
    }

    public void addRecipient(String destination) throws CollaborationException {
        _recipients.add(destination);
    }

    public void setContentType(String type) throws CollaborationException {
        _contentType = type;
    }

    public void setHeader(String name, String value) throws CollaborationException {
        _headers.put(name, value);
    }

    public MessagePart newPart() throws CollaborationException {
        return new XMPPMessagePart();
    }

    public void addPart(MessagePart part) throws CollaborationException {
        // Parts should come from newPart, because toPacket casts each part to XMPPMessagePart.
        _parts.add(part);
    }

    /** Sends the reply to the originator, in the thread of this message. */
    public void sendReply(Message reply) throws CollaborationException {
        XMPPMessage m = (XMPPMessage) reply;
        // A reply to a message that was itself a reply stays in the first message's thread;
        // otherwise this message's id starts the thread.
        m._thread = (_thread != null) ? _thread : _id;
        // The reply goes to this message's originator whatever recipients it holds, and it asks
        // for no events.
        _session.send(m.toPacket(_originator, "normal", false));
    }

    /**
     * Tells the originator that the message was received (1) or read (7), where he asked for it.
     */
    public void sendStatus(int status) throws CollaborationException {
        // Example: sendStatus(7) on a message whose sender asked for events sends x with displayed
        // and id set to this message's id; any code other than 1 or 7 sends nothing.
        String event = (status == 1) ? "delivered" : (status == 7) ? "displayed" : null;
        if (!_eventsAsked || event == null || _originator == null) {
            return;
        }
        org.jabberstudio.jso.Message p =
                (org.jabberstudio.jso.Message) _session.createPacket("message");
        p.setTo(new JID(_originator));
        StreamElement ev = _session.createElement("x", XMPPNotificationService.EVENT_NS);
        _session.addElement(ev, event, null);
        _session.addElement(ev, "id", _id);
        p.add(ev);
        _session.send(p);
    }
}

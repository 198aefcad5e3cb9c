package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.PrivacyItem;
import com.sun.im.service.PrivacyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jabberstudio.jso.StreamElement;

/**
 * A privacy list (XEP-0016): items in order, each of type jid, group, subscription or none
 * (everyone), allowing or denying the stanza kinds of its resource bits (none: all).
 */
public class XMPPPrivacyList implements PrivacyList {

    /** The stanza kinds of the resource bits 1, 2, 4, 8. */
    static final String[] KINDS = {"iq", "presence-out", "message", "presence-in"};

    private String _name;
    private List _items = new ArrayList();

    public XMPPPrivacyList(String name) {
        _name = name;
    }

    /** The list read from its list element. */
    XMPPPrivacyList(StreamElement list) {
        _name = list.getAttributeValue("name");
        for (Iterator i = list.listElements("item").iterator(); i.hasNext(); ) {
            StreamElement e = (StreamElement) i.next();
            XMPPPrivacyItem item = new XMPPPrivacyItem(e.getAttributeValue("type"),
                    "deny".equals(e.getAttributeValue("action")) ? 2 : 1);
            item.setSubject(e.getAttributeValue("value"));
            int resource = 0;
            for (int k = 0; k < KINDS.length; k++) {
                if (e.getFirstElement(KINDS[k]) != null) {
                    // Bit k stands for KINDS[k]. For example, message and presence-in give 4 | 8 =
                    // 12.
                    resource |= 1 << k;
                }
            }
            item.setResource(resource);
            _items.add(item);
        }
    }

    /** Adds the list element to the privacy query. */
    void addTo(XMPPSession session, StreamElement query) {
        StreamElement list = session.addElement(query, "list", null);
        list.setAttributeValue("name", _name);
        int order = 1;
        for (Iterator i = _items.iterator(); i.hasNext(); ) {
            PrivacyItem item = (PrivacyItem) i.next();
            StreamElement e = session.addElement(list, "item", null);
            e.setAttributeValue("type", item.getType());
            // A null type is the fall-through item for everyone, which carries no value.
            if (item.getType() != null) {
                e.setAttributeValue("value", item.getSubject());
            }
            e.setAttributeValue("action", (item.getAccess() == 2) ? "deny" : "allow");
            // Items are numbered from 1 by their position, so the list order is the order in which
            // they are checked.
            e.setAttributeValue("order", String.valueOf(order++));
            for (int k = 0; k < KINDS.length; k++) {
                if ((item.getResource() & (1 << k)) != 0) {
                    session.addElement(e, KINDS[k], null);
                }
            }
        }
    }

    /**
     * Whether the list lets the user's presence out to nobody: no item allows presence-out before
     * an item for everyone denies it.
     */
    boolean hidesPresence() {
        for (Iterator i = _items.iterator(); i.hasNext(); ) {
            PrivacyItem item = (PrivacyItem) i.next();
            // Resource 0 covers all kinds, presence-out included. Bit 2 is presence-out alone.
            if (item.getResource() == 0 || (item.getResource() & 2) != 0) {
                if (item.getAccess() != 2) {
                    // An allow reached before the catch-all denial lets presence out to someone.
                    return false;
                } else if (item.getType() == null) {
                    // A denial of a single subject does not hide presence from the rest, so the
                    // search goes on.
                    return true;
                }
            }
        }
        // Without a catch-all denial, presence defaults to going out.
        return false;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public PrivacyItem createPrivacyItem(String type, int access)
            throws CollaborationException {
        return new XMPPPrivacyItem(type, access);
    }

    public void addPrivacyItem(PrivacyItem item) throws CollaborationException {
        _items.add(item);
    }

    public Collection getPrivacyItems() {
        // The live list is returned, so changes made through it alter this list.
        return _items;
    }

    public void reset() {
        _items.clear();
    }
}

package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalContact;

import java.util.Collections;
import java.util.Enumeration;

/**
 * A roster item: the folders are its roster groups (the blank folder "" is none).
 */
public class XMPPPersonalContact extends XMPPPersonalStoreEntry
        implements PersonalContact, CollaborationPrincipal {

    private String _subscription;
    private String _ask;
    private boolean _asking;

    XMPPPersonalContact(XMPPPersonalStoreService store, String id, String displayName) {
        super(store, "contact", id, displayName);
    }

    /**
     * ask comes from the roster item, asking from the roster's record of a request waiting for the
     * user.
     */
    void setSubscription(String subscription, String ask, boolean asking) {
        _subscription = subscription;
        _ask = ask;
        _asking = asking;
    }

    public String getAddress(String type) {
        // Only the "im" address type is known; any other gives null.
        return "im".equals(type) ? _id : null;
    }

    public CollaborationPrincipal getPrincipal() {
        return new XMPPPrincipal(_id, getDisplayName());
    }

    public int getInboundSubscriptionStatus() {
        return inbound(_subscription, _ask);
    }

    public int getOutboundSubscriptionStatus() {
        return outbound(_subscription, _asking);
    }

    /**
     * Whether the user gets the contact's presence: 1 for subscription "to" or "both", 2 while
     * the user's request is pending (ask "subscribe"), else 0.
     */
    static int inbound(String subscription, String ask) {
        if ("to".equals(subscription) || "both".equals(subscription)) {
            return 1;
        }
        return "subscribe".equals(ask) ? 2 : 0;
    }

    /**
     * Whether the contact gets the user's presence: 1 for subscription "from" or "both", 2 while
     * the contact's request waits for the user's answer, else 0.
     */
    static int outbound(String subscription, boolean asking) {
        if ("from".equals(subscription) || "both".equals(subscription)) {
            return 1;
        }
        return asking ? 2 : 0;
    }

    protected void store() throws CollaborationException {
        _store.getRoster().set(_id, _displayName, _folders);
    }

    protected void unstore() throws CollaborationException {
        _store.getRoster().remove(_id);
    }

    public String getUID() {
        return _id;
    }

    public String getDomainName() {
        return _id.substring(_id.indexOf('@') + 1);
    }

    public String getProperty(String name) {
        return null;
    }

    public Enumeration propertyNames() {
        return Collections.enumeration(Collections.EMPTY_LIST);
    }

    /**
     * Ids compare ignoring case against any principal, and hashCode lowercases, so equal contacts
     * hash alike.
     */
    public boolean equals(Object o) {
        return (o instanceof CollaborationPrincipal)
                && _id.equalsIgnoreCase(((CollaborationPrincipal) o).getUID());
    }

    public int hashCode() {
        return _id.toLowerCase().hashCode();
    }
}

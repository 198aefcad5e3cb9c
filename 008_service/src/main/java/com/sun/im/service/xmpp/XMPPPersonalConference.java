/*
 * Holds a bookmarked room's display name and address, which starts as the id; store and unstore
 * rewrite the bookmark list through the store, which finds this bookmark by its address.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalConference;

/**
 * A bookmarked room (XEP-0048 storage:bookmarks in private storage).
 */
public class XMPPPersonalConference extends XMPPPersonalStoreEntry
        implements PersonalConference {

    private String _address;

    XMPPPersonalConference(XMPPPersonalStoreService store, String id, String displayName) {
        super(store, "conference", id, displayName);
        _address = id;
    }

    public String getAddress() {
        return _address;
    }

    /**
     * saveBookmark finds the stored bookmark by this address rather than by the entry id, so the
     * address also chooses which bookmark the next store replaces.
     */
    public void setAddress(String address) {
        _address = address;
    }

    protected void store() throws CollaborationException {
        _store.saveBookmark(this, true);
    }

    protected void unstore() throws CollaborationException {
        _store.saveBookmark(this, false);
    }
}

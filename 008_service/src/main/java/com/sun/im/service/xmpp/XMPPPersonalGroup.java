/*
 * Represents a server group kept in the store's private groups document, identified by its id,
 * with its display name naming the roster group that expand reads. expand takes the entries of the
 * folder of that name and keeps only contacts, so groups placed in the same folder are dropped.
 * store and unstore rewrite the groups document through saveGroup, and equality and hashing ignore
 * the case of the id just as saveGroup's matching does.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.PersonalGroup;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * A server group kept in the user's private storage. The server shows a group's members to its
 * users as a roster group of the group's name, so expand() gives the contacts of that group.
 */
public class XMPPPersonalGroup extends XMPPPersonalStoreEntry
        implements PersonalGroup, CollaborationGroup {

    XMPPPersonalGroup(XMPPPersonalStoreService store, String id, String displayName) {
        super(store, "group", id, displayName);
    }

    public Collection expand() throws CollaborationException {
        // getFolderEntries builds a new list, so removing from it here changes nothing in the
        // store.
        Collection c = _store.getFolderEntries(getDisplayName());
        for (Iterator i = c.iterator(); i.hasNext(); ) {
            if (!(i.next() instanceof XMPPPersonalContact)) {
                i.remove();
            }
        }
        return c;
    }

    public CollaborationGroup getGroup() {
        return this;
    }

    public void setDistinguishedName(String dn) {
        // saveGroup finds the stored element by id, so this also chooses which element the next
        // store replaces.
        _id = dn;
    }

    protected void store() throws CollaborationException {
        _store.saveGroup(this, true);
    }

    protected void unstore() throws CollaborationException {
        _store.saveGroup(this, false);
    }

    public String getUID() {
        return _id;
    }

    public String getDomainName() {
        return _store.getSession().getDomain();
    }

    public String getProperty(String name) {
        return null;
    }

    public Enumeration propertyNames() {
        return java.util.Collections.enumeration(java.util.Collections.EMPTY_LIST);
    }

    public boolean equals(Object o) {
        return (o instanceof CollaborationGroup)
                && _id.equalsIgnoreCase(((CollaborationGroup) o).getUID());
    }

    public int hashCode() {
        // Lower-casing matches the equalsIgnoreCase of equals, so equal groups hash alike.
        return _id.toLowerCase().hashCode();
    }
}

package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreFolder;

import java.util.Collection;
import java.util.Iterator;

/**
 * A contact folder: a roster group. A folder without members is kept in the user's private
 * storage until it gets some.
 */
public class XMPPPersonalFolder extends XMPPPersonalStoreEntry implements PersonalStoreFolder {

    private String _newName;

    XMPPPersonalFolder(XMPPPersonalStoreService store, String name) {
        // The name is both id and display name. Entries refer to folders by display name (see
        // addToFolder).
        super(store, "abook", name, name);
    }

    public Collection getEntries() {
        return _store.getFolderEntries(_id);
    }

    public boolean hasEntry(String id) {
        for (Iterator i = getEntries().iterator(); i.hasNext(); ) {
            // Ids compare ignoring case.
            if (((PersonalStoreEntry) i.next()).getEntryId().equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    /** The new name is stored by save(). */
    public void rename(String name) throws CollaborationException {
        _newName = name;
    }

    protected void store() throws CollaborationException {
        if (_newName == null) {
            // Saving under the same name keeps the folder in private storage even with no members.
            _store.saveFolder(_id, _id);
        } else {
            // The members are moved before the id changes. If saveFolder throws, the folder keeps
            // its old name and the rename stays pending.
            _store.saveFolder(_id, _newName);
            _id = _newName;
            _displayName = _newName;
            _newName = null;
        }
    }

    protected void unstore() throws CollaborationException {
        // A null name removes the folder from storage, and its members leave it.
        _store.saveFolder(_id, null);
    }
}

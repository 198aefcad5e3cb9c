/*
 * Holds the state shared by all personal store entries and turns save and remove into the subclass
 * hooks store and unstore. Folder membership is a list of folder names that the subclasses write
 * out when stored, and getFolders wraps each name in a new folder object on every call. Once
 * remove has succeeded, the entry counts as removed and save no longer writes it.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreFolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An entry of the personal store: id, display name, type and the names of the folders holding
 * it. The subclasses store it; once removed, save() does nothing.
 */
public abstract class XMPPPersonalStoreEntry implements PersonalStoreEntry {

    protected XMPPPersonalStoreService _store;
    protected String _id;
    protected String _displayName;
    protected String _type;
    /**
     * Folder names in the order added; addToFolder skips names already present.
     */
    protected List _folders = new ArrayList();
    protected boolean _removed = false;

    protected XMPPPersonalStoreEntry(XMPPPersonalStoreService store, String type, String id,
                                     String displayName) {
        _store = store;
        _type = type;
        _id = id;
        _displayName = displayName;
    }

    public String getEntryId() {
        return _id;
    }

    public String getDisplayName() {
        // A null display name falls back to the id.
        return (_displayName == null) ? _id : _displayName;
    }

    public void setDisplayName(String name) {
        _displayName = name;
    }

    public String getType() {
        return _type;
    }

    public Collection getFolders() {
        List l = new ArrayList();
        for (Iterator i = _folders.iterator(); i.hasNext(); ) {
            // New folder objects each call, so renaming one of them does not change this entry's
            // list until the store moves members.
            l.add(new XMPPPersonalFolder(_store, (String) i.next()));
        }
        return l;
    }

    public void addToFolder(PersonalStoreFolder folder) throws CollaborationException {
        // Folders are matched by display name, which for a folder is its name, so adding the same
        // folder twice has no effect.
        if (!_folders.contains(folder.getDisplayName())) {
            _folders.add(folder.getDisplayName());
        }
    }

    public void removeFromFolder(PersonalStoreFolder folder) throws CollaborationException {
        _folders.remove(folder.getDisplayName());
    }

    public void save() throws CollaborationException {
        if (!_removed) {
            store();
        }
    }

    public void remove() throws CollaborationException {
        // _removed is set only after unstore returns, so an entry whose unstore failed can still
        // be saved.
        unstore();
        _removed = true;
    }

    protected abstract void store() throws CollaborationException;

    protected abstract void unstore() throws CollaborationException;

    public String toString() {
        return _type + ":" + _id;
    }
}

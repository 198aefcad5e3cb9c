package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalProfile;

import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A user's properties: the session user's are kept in private storage and saved there, another
 * user's are read from the vCard and can't be saved.
 */
public class XMPPPersonalProfile extends XMPPPersonalStoreEntry implements PersonalProfile {

    private Map _properties = new LinkedHashMap();
    private boolean _own;

    XMPPPersonalProfile(XMPPPersonalStoreService store, String uid, boolean own) {
        // No display name, so getDisplayName gives the uid.
        super(store, "profile", uid, null);
        _own = own;
    }

    /** Adds a value; a second value of the name makes the value a Set. */
    void addValue(String name, String value) {
        // The first value is kept as a String; a second turns it into a Set. For example "a" then
        // "b" gives {"a", "b"}, and "a" twice gives {"a"}.
        Object old = _properties.get(name);
        if (old == null) {
            _properties.put(name, value);
        } else if (old instanceof Set) {
            ((Set) old).add(value);
        } else {
            Set s = new LinkedHashSet();
            s.add(old);
            s.add(value);
            _properties.put(name, s);
        }
    }

    public String getProperty(String name) {
        Object o = _properties.get(name);
        if (o instanceof Set) {
            // A Set gives its first value in insertion order.
            return ((Set) o).isEmpty() ? null : (String) ((Set) o).iterator().next();
        }
        return (String) o;
    }

    public Map getProperties() {
        // The live map: changes to it are what save() writes.
        return _properties;
    }

    public Set getPropertyNames() {
        return _properties.keySet();
    }

    public void setProperty(String name, String value) {
        // Replaces a Set of values with the one value.
        _properties.put(name, value);
    }

    public void removeProperty(String name) {
        _properties.remove(name);
    }

    protected void store() throws CollaborationException {
        // Another user's profile can still be changed in memory; only saving is refused.
        if (!_own) {
            throw new CollaborationException("The profile of " + _id + " is read only");
        }
        _store.saveProfile(this);
    }

    protected void unstore() throws CollaborationException {
        // For another user's profile the properties are cleared before store() throws.
        _properties.clear();
        store();
    }
}

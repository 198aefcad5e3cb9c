/*
 * Holds one user address, an optional display name and a map of string properties. The display
 * name falls back to the part before '@', and equality and hashing both ignore letter case in the
 * address.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationPrincipal;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * A user known by address: user@domain, a display name (the user part when none is known) and
 * the directory fields the user search gave.
 */
public class XMPPPrincipal implements CollaborationPrincipal {

    private String _uid;
    private String _displayName;
    private Map _properties = new HashMap();

    public XMPPPrincipal(String uid, String displayName) {
        _uid = uid;
        _displayName = displayName;
    }

    public String getUID() {
        return _uid;
    }

    public String getDisplayName() {
        // With a null or empty name, "ann@host" gives "ann", and an address with no '@' comes back
        // whole.
        if (_displayName == null || _displayName.length() == 0) {
            int at = _uid.indexOf('@');
            return (at < 0) ? _uid : _uid.substring(0, at);
        }
        return _displayName;
    }

    public String getDomainName() {
        // With no '@', indexOf returns -1, so the whole address is returned.
        return _uid.substring(_uid.indexOf('@') + 1);
    }

    public String getProperty(String name) {
        return (String) _properties.get(name);
    }

    public Enumeration propertyNames() {
        return Collections.enumeration(_properties.keySet());
    }

    void setProperty(String name, String value) {
        _properties.put(name, value);
    }

    /**
     * This matches any CollaborationPrincipal by address, ignoring case, and hashCode lowercases
     * the address to stay consistent with it.
     */
    public boolean equals(Object o) {
        return (o instanceof CollaborationPrincipal)
                && _uid.equalsIgnoreCase(((CollaborationPrincipal) o).getUID());
    }

    public int hashCode() {
        return _uid.toLowerCase().hashCode();
    }

    public String toString() {
        return _uid;
    }
}

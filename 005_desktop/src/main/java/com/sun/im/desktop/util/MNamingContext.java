package com.sun.im.desktop.util;

import java.util.HashMap;

/**
 * Process-wide table of named objects shared between the messenger and its beans.
 */
public class MNamingContext {

    /**
     * Every access goes through the class lock because HashMap is not synchronized; a null name or
     * null object is accepted.
     */
    private static HashMap _names = new HashMap();

    /**
     * Returns the object bound to the name, or null when nothing is bound.
     */
    public static synchronized Object lookup(String name) {
        return _names.get(name);
    }

    /**
     * Binds the object to the name, replacing any earlier binding.
     */
    public static synchronized void bind(String name, Object o) {
        _names.put(name, o);
    }
}

package com.sun.im.service;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The presence of one user: a tuple for each of the user's resources.
 */
public class Presence {

    private String _uid;
    private ArrayList _tuples = new ArrayList();

    public Presence(String uid) {
        _uid = uid;
    }

    public String getUID() {
        return _uid;
    }

    public void addTuple(PresenceTuple t) {
        _tuples.add(t);
    }

    /** The PresenceTuples in the order added. */
    public Collection getTuples() {
        // The list itself, not a copy: adding through it adds to this presence.
        return _tuples;
    }
}

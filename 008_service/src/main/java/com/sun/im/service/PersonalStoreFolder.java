package com.sun.im.service;

import java.util.Collection;

/**
 * A folder of entries (a contact group).
 */
public interface PersonalStoreFolder extends PersonalStoreEntry {

    public Collection getEntries();

    public boolean hasEntry(String id);

    public void rename(String name) throws CollaborationException;
}

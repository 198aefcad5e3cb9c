package com.sun.im.service;

import java.util.Collection;

/**
 * An entry of the personal store. Changes are stored by save().
 */
public interface PersonalStoreEntry {

    /**
     * The id getEntry takes to find this entry again.
     */
    public String getEntryId();

    public String getDisplayName();

    /**
     * Stored on the server only by save().
     */
    public void setDisplayName(String name);

    /** "contact", "group", "abook", "conference", "gateway" or "profile". */
    public String getType();

    /** The PersonalStoreFolders holding the entry. */
    public Collection getFolders();

    public void addToFolder(PersonalStoreFolder folder) throws CollaborationException;

    public void removeFromFolder(PersonalStoreFolder folder) throws CollaborationException;

    public void save() throws CollaborationException;

    public void remove() throws CollaborationException;
}

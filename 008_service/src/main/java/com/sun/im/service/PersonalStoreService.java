package com.sun.im.service;

import java.util.Collection;

/**
 * The user's store on the server: contacts, contact folders ("abook"), server groups,
 * bookmarked conferences, gateways and the profile. Entry types: "contact", "group",
 * "abook", "conference", "gateway".
 */
public interface PersonalStoreService {

    public void initialize(PersonalStoreServiceListener listener)
            throws CollaborationException;

    /**
     * The entry of that type and id, or null. "contact" gives a PersonalContact, "group" a
     * PersonalGroup, "abook" a PersonalStoreFolder, "conference" a PersonalConference,
     * "gateway" a PersonalGateway.
     */
    public PersonalStoreEntry getEntry(String type, String id) throws CollaborationException;

    /**
     * Takes the same type names as getEntry.
     */
    public Collection getEntries(String type) throws CollaborationException;

    /** A new entry, stored by its save(). "conference" gives a PersonalConference. */
    public PersonalStoreEntry createEntry(String type, String name)
            throws CollaborationException;

    /**
     * An entry for an existing user; like the other overload, it is stored by its save().
     */
    public PersonalStoreEntry createEntry(CollaborationPrincipal principal, String type,
                                          String displayName)
            throws CollaborationException;

    /** The folders of that type ("abook"), as PersonalStoreFolders. */
    public Collection getFolders(String type) throws CollaborationException;

    /** The session user's profile. */
    public PersonalProfile getProfile() throws CollaborationException;

    /** Another user's profile (read only). */
    public PersonalProfile getProfile(CollaborationPrincipal principal)
            throws CollaborationException;

    /**
     * Searches entries of the type ("conference": the server's public rooms).
     * @param searchType 0 by id, by name 1 containing, 2 starting with, 3 ending with
     * @param pattern "*" matches all
     * @return an array whose class is that of the type's entries: a search for
     * "conference" gives a PersonalConference[]
     */
    public PersonalStoreEntry[] search(int searchType, String pattern, String type)
            throws CollaborationException;

    /**
     * Searches the server's user directory (0 by id; by name 1 containing, 2 starting with,
     * 3 ending with).
     * @throws ServiceUnavailableException when the server has no user search
     */
    public CollaborationPrincipal[] searchPrincipals(int searchType, String pattern)
            throws CollaborationException;
}

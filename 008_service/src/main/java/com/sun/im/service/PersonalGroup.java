package com.sun.im.service;

import java.util.Collection;

/**
 * A server group held in the store.
 */
public interface PersonalGroup extends PersonalStoreEntry {

    /**
     * The members; each is both a PersonalContact and a CollaborationPrincipal.
     */
    public Collection expand() throws CollaborationException;

    /**
     * The server group behind this entry; it is a CollaborationPrincipal with a UID.
     */
    public CollaborationGroup getGroup();

    public void setDistinguishedName(String dn);
}

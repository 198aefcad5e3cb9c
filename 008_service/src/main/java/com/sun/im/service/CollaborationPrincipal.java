package com.sun.im.service;

import java.util.Enumeration;

/**
 * A user (or a group) known to the server. Two principals are equal when their UIDs are.
 */
public interface CollaborationPrincipal {

    /** The address, user@domain. */
    public String getUID();

    /**
     * getProperty may still return null for names listed by propertyNames.
     */
    public String getDisplayName();

    public String getDomainName();

    /** A directory attribute of the user ("last", "email", ...); null when unknown. */
    public String getProperty(String name);

    public Enumeration propertyNames();
}

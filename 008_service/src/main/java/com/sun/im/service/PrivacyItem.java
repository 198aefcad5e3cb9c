package com.sun.im.service;

/**
 * One rule of a privacy list. Resource bits: 1 iq, 2 presence out, 4 message,
 * 8 presence in; 0 means all.
 */
public interface PrivacyItem {

    public String getType();

    /** 1 allow, 2 deny. */
    public int getAccess();

    /**
     * A sum of the bits above: 10 = 2 + 8 covers presence out and in; 0 covers all.
     */
    public int getResource();

    public void setResource(int resource);

    /** A JID, a group name, or "to"/"from"/"both"/"none" for a subscription item. */
    public String getSubject();

    public void setSubject(String subject);
}

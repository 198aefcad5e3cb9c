package com.sun.im.service;

/**
 * A bookmarked conference.
 */
public interface PersonalConference extends PersonalStoreEntry {

    /** The conference's destination (room address). */
    public String getAddress();

    /**
     * Stored on the server only by save().
     */
    public void setAddress(String address);
}

package com.sun.im.service;

import java.util.List;

/**
 * A logged-in session: it hands out the services and holds the privacy lists.
 */
public interface CollaborationSession {

    /**
     * The service session of that name: "conference", "news", "notification",
     * "personalstore", "presence" or "streaming".
     */
    public CollaborationSession accessService(String name) throws CollaborationException;

    /**
     * uid is an address, user@domain, as getUID returns it; the other overload also sets the
     * display name.
     */
    public CollaborationPrincipal createPrincipal(String uid) throws CollaborationException;

    public CollaborationPrincipal createPrincipal(String uid, String displayName)
            throws CollaborationException;

    /** The session's own user. */
    public CollaborationPrincipal getPrincipal() throws CollaborationException;

    /**
     * Throws nothing checked, so a failed logout is not reported to the caller.
     */
    public void logout();

    /**
     * The listener hears the server's answer, as with unregister.
     */
    public void changePassword(String password, RegistrationListener listener)
            throws CollaborationException;

    /** Removes the user's account from the server. */
    public void unregister(RegistrationListener listener) throws CollaborationException;

    /** The listener told of errors, a lost connection among them. */
    public void setSessionListener(CollaborationSessionListener listener);

    /**
     * Typed forms of the service sessions that accessService hands out by name.
     */
    public PresenceService getPresenceService() throws CollaborationException;

    public NewsService getNewsService() throws CollaborationException;

    public ConferenceService getConferenceService() throws CollaborationException;

    public NotificationService getNotificationService() throws CollaborationException;

    public PersonalStoreService getPersonalStoreService() throws CollaborationException;

    public StreamingService getStreamingService() throws CollaborationException;

    /** A new list, not stored on the server until addPrivacyList. */
    public PrivacyList createPrivacyList(String name) throws CollaborationException;

    /** Stores the list on the server, replacing one of the same name. */
    public void addPrivacyList(PrivacyList list) throws CollaborationException;

    /** Null when there is no list of that name. */
    public PrivacyList getPrivacyList(String name) throws CollaborationException;

    /** The names of the stored lists, in a list the caller may change. */
    public List listPrivacyLists() throws CollaborationException;

    public void removePrivacyList(String name) throws CollaborationException;

    /** Null when there is none. */
    public String getDefaultPrivacyListName() throws CollaborationException;

    /** Null clears the default list. */
    public void setDefaultPrivacyListName(String name) throws CollaborationException;

    /** Null when there is none. */
    public String getActivePrivacyListName() throws CollaborationException;

    /** Null clears the active list. */
    public void setActivePrivacyListName(String name) throws CollaborationException;
}

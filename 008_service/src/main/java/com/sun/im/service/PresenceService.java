package com.sun.im.service;

/**
 * Publishes the user's presence and watches other users'. Status values are the literals
 * below; readers compare them with ==, so implementations hand out these very strings.
 */
public interface PresenceService {

    /**
     * Compile-time constants are interned, so String.intern of equal text returns these very
     * objects.
     */
    public static final String OPEN = "OPEN";
    public static final String CLOSED = "CLOSED";
    public static final String AWAY = "AWAY";
    public static final String BUSY = "BUSY";
    public static final String IDLE = "IDLE";
    public static final String CHAT = "CHAT";
    public static final String PENDING = "PENDING";
    public static final String FORWARDED = "FORWARDED";
    /**
     * Status text matching no literal stays its own interned string and is == to none of these.
     */
    public static final String OTHER = "OTHER";

    /** The listener hears of subscription requests. */
    public void initialize(PresenceServiceListener listener) throws CollaborationException;

    /**
     * The listener gets each presence change of a watched user as a document that
     * PresenceHelper reads.
     */
    public void addPresenceInfoListener(PresenceInfoListener listener);

    public void publish(Presence p) throws CollaborationException;

    /** Sends the presence to one destination only. */
    public void publish(Presence p, String destination) throws CollaborationException;

    /** Asks to watch the user's presence. */
    public void subscribe(String uid) throws CollaborationException;

    public void unsubscribe(String uid) throws CollaborationException;

    public void unsubscribe(String[] uids) throws CollaborationException;

    /** Approves the user's request to watch the session user. */
    public void authorize(String uid) throws CollaborationException;

    /** Denies or ends the user's watching of the session user. */
    public void cancel(String uid) throws CollaborationException;

    /**
     * The last known presence of each user, in the same order; an entry is null where none
     * is known.
     */
    public Presence[] fetchPresence(String[] uids) throws CollaborationException;
}

package com.sun.im.service;

import java.util.Collection;
import java.util.Map;

/**
 * A conference room. Privilege codes: 1 none, 2 read, 4 write, 16 manage. Moderated
 * message status codes: 32 submitted, 34 pending, 36 approved, 38 modified, 40 rejected.
 */
public interface Conference {

    /** The room's address. */
    public String getDestination();

    public String getDisplayName();

    /** Stored by save(). */
    public void setDisplayName(String name);

    public boolean isPublic();

    /**
     * The listener hears the room's messages and events, which ConferenceEventHelper reads.
     */
    public void join(ConferenceListener listener) throws CollaborationException;

    /**
     * Leaves without destroying the room; close() destroys it.
     */
    public void leave();

    /** Destroys the room. */
    public void close() throws CollaborationException;

    /** Stores display name, properties and default privilege. */
    public void save() throws CollaborationException;

    public Collection getParticipants() throws CollaborationException;

    /** The session user's privilege. */
    public int getPrivilege() throws CollaborationException;

    /**
     * privilege is one of the codes above; getPrivilege gives the session user's own code.
     */
    public boolean hasPrivilege(int privilege) throws CollaborationException;

    public int getDefaultPrivilege() throws CollaborationException;

    /**
     * Reaches the server only at save(), which stores the default privilege.
     */
    public void setDefaultPrivilege(int privilege) throws CollaborationException;

    /** User address to Integer privilege, in a map the caller may change and set back. */
    public Map listPrivileges() throws CollaborationException;

    /**
     * Takes a map shaped as listPrivileges returns it: user address to Integer privilege.
     */
    public void setPrivileges(Map privileges) throws CollaborationException;

    /** A room setting, by its form field name ("muc#roomconfig_changesubject", ...). */
    public String getProperty(String name);

    /**
     * name is a room form field, as getProperty takes it.
     */
    public void setProperty(String name, String value) throws CollaborationException;

    /** Turns moderation on or off. */
    public void moderate(boolean on) throws CollaborationException;

    /**
     * Not sent until it is passed to addMessage or addModeratedMessage.
     */
    public Message createMessage() throws CollaborationException;

    /** Sends the message to the room. */
    public void addMessage(Message message) throws CollaborationException;

    /**
     * Moderation: a participant submits a message (32); a moderator answers it with a
     * status (34, 36, 38, 40) and a reason, and an approved message goes to the room.
     */
    public void addModeratedMessage(Message message, int status, String reason)
            throws CollaborationException;

    /**
     * Invites users.
     * @param access the privilege the invitees get
     * @param message the invitation text
     * @param listener hears the answers; may be null
     */
    public void invite(int access, String[] uids, Message message,
                       InviteMessageStatusListener listener)
            throws CollaborationException;

    /** Tells the others that the user is typing, or has stopped. */
    public void setTyping(boolean on) throws CollaborationException;
}

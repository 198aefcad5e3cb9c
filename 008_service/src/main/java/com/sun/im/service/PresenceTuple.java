package com.sun.im.service;

/**
 * One resource's presence: status (a PresenceService literal), note and priority.
 */
public class PresenceTuple {

    private String _id;
    private String _contact;
    private String _status;
    private String _note;
    /**
     * 0 until setPriority is called.
     */
    private float _priority;

    /**
     * @param contact the address, user@domain[/resource]; the id is the same address
     * without the resource
     */
    public PresenceTuple(String contact) {
        _contact = contact;
        _id = contact;
        // Only the first '/' splits: "a@b/home/x" gives the id "a@b". A null contact leaves the id
        // null.
        if (contact != null && contact.indexOf('/') >= 0) {
            _id = contact.substring(0, contact.indexOf('/'));
        }
    }

    /**
     * Takes id and contact as read, with no splitting of the contact.
     */
    PresenceTuple(String id, String contact) {
        _id = id;
        _contact = contact;
    }

    public String getId() {
        return _id;
    }

    public String getContact() {
        return _contact;
    }

    /**
     * Stores the interned string, so that a status equal to a PresenceService literal is
     * that literal.
     */
    public void setStatus(String status) {
        // A parsed "AWAY" becomes the same object as PresenceService.AWAY.
        _status = (status == null) ? null : status.intern();
    }

    public String getStatus() {
        return _status;
    }

    /** The note replaces any earlier one. */
    public void addNote(String note) {
        _note = note;
    }

    public String getNote() {
        return _note;
    }

    public void setPriority(float priority) {
        _priority = priority;
    }

    public float getPriority() {
        return _priority;
    }
}

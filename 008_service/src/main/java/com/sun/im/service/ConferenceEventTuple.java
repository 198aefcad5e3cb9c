package com.sun.im.service;

/**
 * One entry of a conference event: what happened (status, a number as text) to whom
 * (destination, the user's address).
 */
public class ConferenceEventTuple {

    /**
     * Kept as text; use Integer.parseInt to compare it with the ConferenceEventHelper codes.
     */
    public String status;
    public String destination;

    public ConferenceEventTuple(String destination, String status) {
        this.destination = destination;
        this.status = status;
    }
}

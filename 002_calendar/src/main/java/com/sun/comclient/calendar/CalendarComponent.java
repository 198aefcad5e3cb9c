/*
 * Holds an iCalendar component's properties in one Hashtable keyed by property name, with typed
 * getters and setters that cast the stored value on the way out. Single-valued properties are
 * stored as the value itself. Repeatable ones (ATTENDEE, COMMENT, CONTACT, REQUEST-STATUS) go
 * through addToList, which creates an ArrayList on the first add and appends to it in place. The
 * array getters copy that list out. Reading a key through the wrong accessor, such as a non-list
 * under ATTENDEE, fails with ClassCastException.
 */
package com.sun.comclient.calendar;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The base of the calendar components (VEvent, VTodo, VFreeBusy). Every
 * property is kept in one table under its RFC 2445 name; properties that may
 * occur more than once are kept as an ArrayList.
 */
public class CalendarComponent
{
    /**
     * Hashtable accepts neither null keys nor null values, so setProperty turns a null value into
     * a removal.
     */
    private Hashtable properties = new Hashtable();

    public CalendarComponent() {
    }

    public CalendarComponent(DateTime start) {
        // A null start stores nothing, so getStart then returns null.
        setStart(start);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /**
     * A null value removes the property.
     */
    public void setProperty(String name, Object value) {
        if (value == null)
            properties.remove(name);
        else
            properties.put(name, value);
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    public String getID() {
        return (String)getProperty("UID");
    }

    public void setID(String id) {
        setProperty("UID", id);
    }

    public DateTime getStart() {
        return (DateTime)getProperty("DTSTART");
    }

    public void setStart(DateTime start) {
        setProperty("DTSTART", start);
    }

    public DateTime getStamp() {
        return (DateTime)getProperty("DTSTAMP");
    }

    public void setStamp(DateTime stamp) {
        setProperty("DTSTAMP", stamp);
    }

    public String getUrl() {
        return (String)getProperty("URL");
    }

    public Organizer getOrganizer() {
        return (Organizer)getProperty("ORGANIZER");
    }

    public void setOrganizer(Organizer organizer) {
        setProperty("ORGANIZER", organizer);
    }

    public Duration getDuration() {
        return (Duration)getProperty("DURATION");
    }

    /**
     * Subclasses refuse a duration where it excludes another property.
     */
    public void setDuration(Duration duration) throws PropertiesException {
        // The base class stores the duration without checks and never throws.
        setProperty("DURATION", duration);
    }

    public Attendee[] getAttendees() {
        ArrayList list = (ArrayList)getProperty("ATTENDEE");
        if (list == null)
            return null;
        // Each call returns a new array, so changing it leaves the stored list untouched;
        // addAttendee appends to the list itself.
        return (Attendee[])list.toArray(new Attendee[list.size()]);
    }

    public void addAttendee(Attendee attendee) {
        addToList("ATTENDEE", attendee);
    }

    public boolean hasAttendee() {
        return hasProperty("ATTENDEE");
    }

    public String[] getComments() {
        return getStrings("COMMENT");
    }

    public void addComment(String comment) {
        addToList("COMMENT", comment);
    }

    public String[] getContacts() {
        return getStrings("CONTACT");
    }

    public void addContact(String contact) {
        addToList("CONTACT", contact);
    }

    public String[] getRequestStatus() {
        return getStrings("REQUEST-STATUS");
    }

    public void addRequestStatus(String status) {
        addToList("REQUEST-STATUS", status);
    }

    /**
     * The list goes into the table before the first add and is then grown in place, so no second
     * put is needed. removeProperty drops the whole list at once.
     */
    private void addToList(String name, Object value) {
        ArrayList list = (ArrayList)getProperty(name);
        if (list == null) {
            list = new ArrayList();
            setProperty(name, list);
        }
        list.add(value);
    }

    /**
     * Returns null, not an empty array, when the list is absent.
     */
    private String[] getStrings(String name) {
        ArrayList list = (ArrayList)getProperty(name);
        if (list == null)
            return null;
        return (String[])list.toArray(new String[list.size()]);
    }

    /**
     * Subclasses close the quote opened here.
     */
    public String toString() {
        // A component holding only a UID of a gives properties="{UID=a}, and the subclass appends
        // the rest.
        return "properties=\"" + properties;
    }
}

/*
 * Declares a calendar bound to a CalendarStore and a calendar id. A store implements its abstract
 * access to attributes, calendar properties and components. Components are fetched by a bit mask
 * of VEVENT, VTODO and VFREEBUSY, optionally narrowed to a day, a range or an attendee. They are
 * added, modified or deleted one at a time. Static helpers escape and unescape RFC 2445 TEXT
 * values for all implementations.
 */
package com.sun.comclient.calendar;

import java.util.Properties;

/**
 * A calendar held in a CalendarStore. The store implementation supplies the
 * fetching and storing of its components.
 */
public abstract class ICalendar
{
    /**
     * Component type bits for fetchComponents.
     */
    public static final int VEVENT = 1;
    public static final int VTODO = 2;
    public static final int VFREEBUSY = 4;
    public static final int VALL = VEVENT | VTODO | VFREEBUSY;

    protected CalendarStore store;
    protected String calId;

    public ICalendar(CalendarStore store, String calId) {
        this.store = store;
        this.calId = calId;
    }

    public String getCalID() {
        return calId;
    }

    public CalendarStore getStore() {
        return store;
    }

    /**
     * Escapes a TEXT value as RFC 2445 4.3.11 asks: backslash, ';' and ','
     * get a backslash, and a line break becomes "\n".
     */
    public static String escape(String text) {
        if (text == null)
            return null;
        // Eight extra characters of capacity leave room for a few escapes before the buffer grows.
        StringBuffer buf = new StringBuffer(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == ';' || c == ',') {
                buf.append('\\').append(c);
            } else if (c == '\r') {
                // A CRLF pair collapses into one \n and a lone CR also becomes \n, so unescape
                // gives back a plain line break, not the CR.
                if (i + 1 < text.length() && text.charAt(i + 1) == '\n')
                    i++;
                buf.append("\\n");
            } else if (c == '\n') {
                buf.append("\\n");
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * The reverse of escape: "\n" or "\N" gives a line break, "\r" a
     * carriage return (xml2icalEscape writes a break as "\r\n"), and any other
     * escaped character stands for itself.
     */
    public static String unescape(String text) {
        // Text with no backslash is returned as the same instance, with no copy made.
        if (text == null || text.indexOf('\\') < 0)
            return text;
        StringBuffer buf = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash at the very end has nothing to escape and is kept as it is.
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
                // So \; gives ;, \\ gives one backslash and \, gives a comma, which undoes escape.
                if (c == 'n' || c == 'N')
                    c = '\n';
                else if (c == 'r')
                    c = '\r';
            }
            buf.append(c);
        }
        return buf.toString();
    }

    // Calendar attributes

    public abstract String getProductId();
    public abstract void setProductId(String productId);
    public abstract String getVersion();
    public abstract String getMethod();
    public abstract void setMethod(String method);
    public abstract String getCalScale();
    public abstract void setCalScale(String calscale);

    // Calendar operations

    public abstract String getTimeZone() throws CalendarException;
    public abstract void setTimeZone(String timeZone) throws CalendarException;

    public abstract Properties getCalProps() throws CalendarException;
    public abstract void setCalProps(Properties prop) throws CalendarException;

    public abstract CalendarComponent[] fetchComponents(int types)
        throws CalendarException;
    public abstract CalendarComponent[] fetchComponents(DateTime day, int types)
        throws CalendarException;
    public abstract CalendarComponent[] fetchComponents(DateTime start, Duration duration, int types)
        throws CalendarException;
    public abstract CalendarComponent[] fetchComponents(DateTime start, DateTime end, int types)
        throws CalendarException;
    public abstract CalendarComponent[] fetchComponents(String attendee, int types)
        throws CalendarException;
    public abstract CalendarComponent[] fetchComponents(String start, String end, String attendee, int types)
        throws CalendarException;

    public abstract void addEvent(VEvent event, boolean sendInvites) throws CalendarException;
    public abstract void modifyEvent(VEvent event, String instance, boolean sendInvites)
        throws CalendarException;
    public abstract void deleteEvent(VEvent event, String instance, boolean sendInvites)
        throws CalendarException;
    public abstract void addTodo(VTodo todo, boolean sendInvites) throws CalendarException;
    public abstract void modifyTodo(VTodo todo, String instance, boolean sendInvites)
        throws CalendarException;
    public abstract void deleteTodo(VTodo todo, String instance, boolean sendInvites)
        throws CalendarException;

    /**
     * Writes the cached calendar state back to the store.
     */
    public abstract void update();

    public abstract String toRFC2445();
}

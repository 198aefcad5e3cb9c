package com.sun.comclient.calendar.socs;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

/**
 * A parsed server reply: one SOCSCalendar for each iCal element, in
 * document order. The error number and the property slots are those of the
 * first calendar; the component lists are joined over all calendars.
 */
public class SOCSResponse
{
    /**
     * Kept in document order. getCalendars returns this Vector itself, so changes made by callers
     * show up here.
     */
    private Vector calendars = new Vector();

    public SOCSResponse() {
    }

    /**
     * Package-private, so only code in this package can add calendars.
     */
    void addCalendar(SOCSCalendar cal) {
        calendars.addElement(cal);
    }

    public Vector getCalendars() {
        return calendars;
    }

    /**
     * Returns null when the reply holds no calendar.
     */
    public SOCSCalendar getFirstCalendar() {
        if (calendars.isEmpty())
            return null;
        return (SOCSCalendar)calendars.firstElement();
    }

    /**
     * Returns -1 when the reply holds no calendar.
     */
    public int getErrorNum() {
        SOCSCalendar cal = getFirstCalendar();
        if (cal == null)
            return -1;
        return cal.getErrorNum();
    }

    /**
     * @param which 0 wcap, 1 calprops, 2 user prefs, 3 server prefs
     */
    public Properties getProperties(int which) {
        // The index is checked even when the reply holds no calendar.
        SOCSCalendar.checkWhich(which);
        SOCSCalendar cal = getFirstCalendar();
        if (cal == null)
            return null;
        return cal.getProperties(which);
    }

    public ArrayList getEvents() {
        // Returns a new list on each call. It is empty, not null, when there is no calendar,
        // unlike getProperties.
        ArrayList list = new ArrayList();
        for (int i = 0; i < calendars.size(); i++)
            list.addAll(((SOCSCalendar)calendars.elementAt(i)).getEvents());
        return list;
    }

    public ArrayList getTodos() {
        ArrayList list = new ArrayList();
        for (int i = 0; i < calendars.size(); i++)
            list.addAll(((SOCSCalendar)calendars.elementAt(i)).getTodos());
        return list;
    }

    public ArrayList getFreeBusy() {
        ArrayList list = new ArrayList();
        for (int i = 0; i < calendars.size(); i++)
            list.addAll(((SOCSCalendar)calendars.elementAt(i)).getFreeBusy());
        return list;
    }
}

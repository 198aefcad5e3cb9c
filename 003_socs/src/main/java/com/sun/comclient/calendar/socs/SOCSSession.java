/*
 * Holds one logged-in connection to a calendar store. login sends the credentials through a
 * SOCSRequest, keeps the session, user and default calendar IDs from the reply, then calls refresh
 * to load the user and server preferences and the preferred time zone. Each request after login is
 * built from this object, so the store, session ID and credentials it holds feed every call.
 * searchForCalendars, createCalendar and deleteCalendar handle error code 1 by calling validate,
 * which logs in again with the stored credentials and swaps in a new session ID, and then retry
 * once. After a successful logout the store is null, and refresh and update throw
 * IllegalStateException.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarStoreException;

import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * <code>com.sun.comclient.calendar.socs.SOCSSession</code> represents a session
 * object.
 */
public class SOCSSession {

    /** Calendar store */
    private SOCSCalendarStore calStore;

    /** Session ID */
    private String sessionID;

    /** User ID */
    private String userID;

    /** Calendar ID */
    private String calendarID;

    /** User Preferences */
    private Properties userPrefs;

    /** Server Preferences */
    private Properties serverPrefs;

    /**
     * Null until refresh finds an icsTimezone preference or setTimeZone is called; getTimeZone
     * fills it with the JVM default on first read.
     */
    private TimeZone timezone;

    /**
     * The login name, password and proxy user are kept so validate can log in again without asking
     * the caller; logout clears them.
     */
    private String userName;

    private String password;

    private String proxyUser;

    /**
     * Returns a new session for the given store that is not logged in
     */
    public static SOCSSession getInstance(SOCSCalendarStore calStore) {
        // Every field except the store is null, so getID, getUserName and getCalendarID return
        // null and no preferences are loaded until refresh succeeds.
        return new SOCSSession(calStore, null, null, null, null, null, null);
    }

    /**
     * Stores the values as given; preferences and time zone stay unset until refresh or the
     * setters fill them.
     */
    private SOCSSession(SOCSCalendarStore calStore, String sessionID, String userID, String calendarID, String userName,
            String password, String proxyUser) {

        this.calStore = calStore;
        this.sessionID = sessionID;
        this.userID = userID;
        this.calendarID = calendarID;
        this.userName = userName;
        this.password = password;
        this.proxyUser = proxyUser;
    }

    /**
     * Logs in and returns the new session
     */
    public static SOCSSession login(SOCSCalendarStore calStore, String userName, String password, String proxyUser)
            throws CalendarException {
        Properties props = null;
        String sessionID = null;
        String userID = null;
        String calendarID = null;

        // No session exists yet, so the request is built from the store alone; the first
        // properties section of the login reply carries the session, user and default calendar
        // IDs.
        SOCSRequest req = new SOCSRequest(calStore);
        try {
            SOCSResponse resp = req.login(userName, password, proxyUser);
            props = resp.getProperties(0);
            sessionID = props.getProperty("SESSION-ID");
            userID = props.getProperty("USER-ID");
            calendarID = props.getProperty("CALENDAR-ID");
            SOCSSession sess = new SOCSSession(calStore, sessionID, userID, calendarID, userName, password, proxyUser);
            // Preferences are loaded before the session is returned, so callers get the
            // icsTimezone already applied; a CalendarException from refresh is not caught here and
            // passes straight to the caller.
            sess.refresh();
            return sess;
        } catch (SOCSException e) {
            // The SOCS error code is carried over, so callers can still tell failure kinds apart.
            throw new CalendarException(e.getMessage(), e.getError());
        }
    }

    /**
     * Logs in again against the store's service URL with the saved credentials and replaces only
     * the session ID; the user ID, calendar ID and preferences keep their old values, and refresh
     * is not called.
     */
    void validate() throws SOCSException {
        URL url = calStore.getServiceURL();
        SOCSRequest req = new SOCSRequest(url, this);
        Properties props = null;

        SOCSResponse resp = null;
        try {
            resp = req.login(userName, password, proxyUser);
        } catch (SOCSException e) {
            throw e;
        }

        props = resp.getProperties(0);
        sessionID = props.getProperty("SESSION-ID");

    }

    /**
     * Logs out and closes this session
     */
    public void logout() {
        SOCSRequest req = new SOCSRequest(this);

        try {
            req.logout();
        } catch (SOCSException e) {
            // When the server refuses the logout, nothing is cleared and the session keeps all its
            // state.
            return;
        }

        // Nulling the store makes later refresh and update calls throw IllegalStateException; the
        // time zone field is not reset.
        this.calStore = null;
        this.sessionID = null;
        this.userID = null;
        this.calendarID = null;
        this.userPrefs = null;
        this.serverPrefs = null;
        this.userName = null;
        this.password = null;
        this.proxyUser = null;

    }

    /**
     * Returns true if session is valid, false otherwise
     */
    public boolean isValid() {
        SOCSRequest req = new SOCSRequest(this);
        SOCSResponse resp = null;
        try {
            // A failed check request counts as an invalid session rather than an error.
            resp = req.isSOCSSessionValid();
        } catch (SOCSException e) {
            return false;
        }

        Properties props = null;
        String responseCode = null;
        props = resp.getProperties(0);

        // Only a first reply section whose CHECK-ID is exactly "1" means valid; a missing or empty
        // section, a missing CHECK-ID, or a value such as "0" or " 1" all give false.
        if ((props != null) && !props.isEmpty()) {
            responseCode = props.getProperty("CHECK-ID");
            if (responseCode == null) {
                return false;
            } else if (responseCode.equals("1")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Gets the user's preferences from the calendar store.
     * 
     * @exception CalendarException
     *                if the user preferences cannot be refreshed
     */
    public void refresh() throws CalendarException {
        // The store is null only after logout, so this rejects use of a closed session.
        if (calStore == null)
            throw new IllegalStateException("SOCSSession has been closed");

        SOCSRequest req = new SOCSRequest(this);
        SOCSResponse resp = null;

        try {
            resp = req.getUserPrefs();
        } catch (SOCSException e) {
            throw new CalendarException(e.getMessage(), e.getError());
        }

        // user and server preference sections of the response
        userPrefs = resp.getProperties(2);
        serverPrefs = resp.getProperties(3);

        // The ID is trimmed before lookup, and TimeZone.getTimeZone maps an unknown ID to GMT;
        // when the preference is absent, the previous time zone is kept.
        if (getPreference("icsTimezone") != null) {
            setTimeZone(TimeZone.getTimeZone(getPreference("icsTimezone").trim()));
        }
    }

    /**
     * Sets this user's preferences on the calendar store.
     * 
     * @exception CalendarException
     *                if the user preferences cannot be set
     */
    public void update() throws CalendarException {
        if (calStore == null) {
            throw new IllegalStateException("SOCSSession has been closed");
        }

        // Sends the whole current userPrefs object, including changes made through getPreferences
        // or setPreferences; unlike the calendar methods below, it does not retry after error code
        // 1.
        SOCSRequest req = new SOCSRequest(this);
        try {
            req.setUserPrefs(userPrefs);
        } catch (SOCSException e) {
            throw new CalendarException(e.getMessage(), e.getError());
        }
    }

    /**
     * Returns the default calendar id
     * 
     * @return Calendar id
     */
    public String getDefaultCalendar() {
        return calendarID;
    }

    /**
     * Returns the CalendarStore object that this session belongs to
     * 
     * @return the CalendarStore object
     */
    public SOCSCalendarStore getCalStore() {
        return calStore;
    }

    /**
     * Returns the session ID.
     * 
     * @return the session ID
     */
    public String getID() {
        return sessionID;
    }

    /**
     * Returns this session's user name.
     * 
     * @return this session's user name
     */
    public String getUserName() {
        // Returns the USER-ID the server gave at login, which may differ from the name passed to
        // login.
        return userID;
    }

    /**
     * Returns the default calendar ID.
     * 
     * @return the default Calendar's ID
     */
    public String getCalendarID() {
        return calendarID;
    }

    /**
     * Returns the Preference value
     * 
     * @return the preference value
     */
    public String getPreference(String key) {
        // Null both when preferences were never loaded and when the key is absent.
        return userPrefs == null ? null : userPrefs.getProperty(key);
    }

    /**
     * Returns the user Preference values
     * 
     * @return userPrefs of type Properties
     */
    public Properties getPreferences() {
        // Returns the held object itself, so edits to it are what update later sends.
        return userPrefs;
    }

    /**
     * Sets the user Preference values
     * 
     */
    public void setPreferences(Properties userPrefs) {
        this.userPrefs = userPrefs;
    }

    /**
     * Returns the server Preference value
     * 
     * @return the server Preference value
     */
    public String getServerPreference(String key) {
        return serverPrefs == null ? null : serverPrefs.getProperty(key);
    }

    /**
     * Returns the server Preference values
     * 
     * @return the server Preference values of type Properties
     */
    public Properties getServerPreferences() {
        return serverPrefs;
    }

    /**
     * Sets the server Preference values
     * 
     */
    public void setServerPreferences(Properties serverPrefs) {
        this.serverPrefs = serverPrefs;
    }

    /**
     * Returns a time zone
     */
    public TimeZone getTimeZone() {
        // The default is read once and cached, so a later change to the JVM default does not
        // affect this session.
        if (timezone == null)
            timezone = TimeZone.getDefault();

        return timezone;
    }

    public void setTimeZone(TimeZone tz) {
        timezone = tz;
    }

    /**
     * Returns a string representation for this object
     */
    public String toString() {
        // Leaves the name, password and proxy user out of the text.
        StringBuffer str = new StringBuffer();
        str.append("SOCSSession[");
        str.append("sessionID=").append(sessionID);
        str.append(" userID=").append(userID);
        str.append(" calendarID=").append(calendarID);
        str.append("]");

        return str.toString();
    }

    /**
     * Gets the calendars to which this user is subscribed to.
     * 
     * @return Vector of SOCSCalendar objects
     */
    public Vector getSubscribedCalendars() {
        Vector subscribed = new Vector();
        SOCSCalendar cal = null;
        StringTokenizer st = null;
        StringTokenizer innerst = null;
        String calId = null;
        String token = null;
        String name = "";
        // No preferences loaded, or no icsSubscribed preference, yields an empty Vector rather
        // than null.
        if (userPrefs == null) {
            return subscribed;
        }
        String subCalendars = null;
        subCalendars = userPrefs.getProperty("icsSubscribed");
        if (subCalendars == null) {
            return subscribed;
        }
        // The value is a comma list of id$name entries; for example "a$Work,b" gives two
        // calendars, ("a", "Work") and ("b", ""), and StringTokenizer skips empty entries such as
        // the gap in "a,,b".
        st = new StringTokenizer(subCalendars.trim(), ",");
        while (st.hasMoreTokens()) {
            calId = null;
            token = st.nextToken();
            innerst = new StringTokenizer(token, "$");
            calId = null;
            name = "";

            if (innerst.hasMoreTokens()) {
                calId = innerst.nextToken();
                if (innerst.hasMoreTokens()) {
                    name = innerst.nextToken();
                }
                // Each calendar is tied to this session's store; text after a second "$" is
                // ignored.
                cal = new SOCSCalendar(getCalStore(), calId, name);
                subscribed.addElement(cal);
            }
        }

        return subscribed;
    }

    /**
     * Gets the groups to which this user is subscribed to.
     * 
     * @return Vector of SOCSCalendar objects
     */
    public Vector getSubscribedGroups() {
        Vector subscribed = new Vector();
        StringTokenizer st = null;
        StringTokenizer innerst = null;
        String token = null;

        try {
            if (userPrefs == null) {
                return subscribed;
            }
            String groups = null;

            // icsSet holds comma-separated groups, each a "$"-separated list of key=value
            // attributes.
            groups = userPrefs.getProperty("icsSet");
            if (groups == null) {
                return subscribed;
            }

            st = new StringTokenizer(groups.trim(), ",");
            while (st.hasMoreTokens()) {
                token = null;
                token = st.nextToken();
                innerst = new StringTokenizer(token, "$");
                HashMap attributes = new HashMap();

                // For example "name=Team$calendar=c1" gives the attributes name=Team and
                // calendar=c1; a part with no "=" is stored with a null value, and a repeated key
                // keeps its last value.
                while (innerst.hasMoreTokens()) {
                    String next = innerst.nextToken();
                    StringTokenizer attrib = new StringTokenizer(next, "=");
                    String key = null;
                    String value = null;

                    if (attrib.hasMoreTokens()) {
                        key = attrib.nextToken();
                        if (attrib.hasMoreTokens()) {
                            value = attrib.nextToken();
                        }

                        attributes.put(key, value);
                    }
                }

                try {
                    SOCSCalendar cal = null;
                    String calendarName = null;

                    String calendarId = null;
                    Object nameObj = attributes.get("name");

                    if (nameObj != null) {
                        calendarName = nameObj.toString();
                    }

                    Object calendarIdObj = attributes.get("calendar");

                    if (calendarIdObj != null) {
                        calendarId = calendarIdObj.toString();
                    }

                    Object tzModeObj = attributes.get("tzmode");
                    if (tzModeObj != null) {
                        tzModeObj.toString();
                    }

                    Object tzObj = attributes.get("tz");
                    if (tzObj != null) {
                        tzObj.toString();
                    }

                    Object mergeObj = attributes.get("mergeInDayView");
                    if (mergeObj != null) {
                        mergeObj.toString();
                    }

                    Object descrObj = attributes.get("description");
                    if (descrObj != null) {
                        descrObj.toString();
                    }

                    // A group without a calendar or name attribute still yields a calendar, with a
                    // null ID or name.
                    cal = new SOCSCalendar(null, calendarId, calendarName);

                    subscribed.addElement(cal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return subscribed;
    }

    /**
     * search for calendars and return all matched
     * 
     * @return Vector of SOCSCalendar objects
     */
    public Vector searchForCalendars(String username, int count, int offset) throws CalendarStoreException {
        SOCSRequest req = new SOCSRequest(this);
        SOCSResponse resp = null;
        Vector calendars = new Vector();

        try {
            // The search names the user text to match, how many results to return and where in the
            // result list to start.
            resp = req.searchCalendars(username, count, offset);
        } catch (SOCSException e) {
            // error 1: session expired, log in again and retry once
            if (e.getError() == 1) {
                try {
                    // After validate replaces the session ID, the same request object is sent
                    // again once; a second failure is reported with its own message and code.
                    validate();
                    resp = req.searchCalendars(username, count, offset);
                } catch (SOCSException f) {
                    throw new CalendarStoreException(f.getMessage(), f.getError());
                }
            } else {
                throw new CalendarStoreException(e.getMessage(), e.getError());
            }
        }
        // The calendars come from the parsed reply.
        calendars = resp.getCalendars();
        return calendars;
    }

    /**
     * Creates the calendar on the server with the given properties, using the same single retry
     * after error code 1 as searchForCalendars.
     */
    public SOCSCalendar createCalendar(String calendarID, Properties properties) throws CalendarStoreException {

        SOCSRequest req = new SOCSRequest(this);
        SOCSResponse resp = null;
        SOCSCalendar cal = null;

        try {
            resp = req.createCalendar(calendarID, properties);
        } catch (SOCSException e) {
            if (e.getError() == 1) {
                try {
                    validate();
                    resp = req.createCalendar(calendarID, properties);
                } catch (SOCSException f) {
                    throw new CalendarStoreException(f.getMessage(), f.getError());
                }
            } else {
                throw new CalendarStoreException(e.getMessage(), e.getError());
            }
        }
        // Returned on this session's store, so it can be used at once.
        cal = new SOCSCalendar(calStore, calendarID);
        return cal;
    }

    /**
     * Uses the same single re-login and retry on error code 1; any other error, or a failed retry,
     * becomes a CalendarStoreException.
     */
    public void deleteCalendar(String socsCalendarId) throws CalendarStoreException {

        SOCSRequest req = new SOCSRequest(this);

        try {
            req.deleteCalendar(socsCalendarId);
        } catch (SOCSException e) {
            if (e.getError() == 1) {
                try {
                    validate();
                    req.deleteCalendar(socsCalendarId);
                } catch (SOCSException f) {
                    throw new CalendarStoreException(f.getMessage(), f.getError());
                }
            } else {
                throw new CalendarStoreException(e.getMessage(), e.getError());
            }
        }

    }

}

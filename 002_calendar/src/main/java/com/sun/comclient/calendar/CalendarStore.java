package com.sun.comclient.calendar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/*
 * CalendarStore is a generic interface to access calendars.
 */
public abstract class CalendarStore
{

    /**
     * The CalendarSession corresponding to this CalendarStore.
     */
    protected CalendarSession session;

    /**
     * The URL that this CalendarStore is currently connected to.
     * It is set by connect().
     */
    protected String serviceUrl;

    /**
     * The cache of Calendars for this Store, keyed by their 
     * calendar ID.  Calendars are added to (and removed from)
     * the cache on openCalendar() and closeCalendar(). */
    protected Hashtable calendarCache;

    /**
     * Constructor which initializes the CalendarSession that this
     * store corresponds to and the CalendarStore's internal data structures.
     *
     * @param session  the CalendarSession this CalendarStore works for
     */
    protected CalendarStore(CalendarSession session) {
        // The cache starts empty and is filled only by openCalendar.
        this.session = session;
        calendarCache = new Hashtable();
    }
    
    /**
     * Uses the current CalendarSession properties to connect to a
     * Calendar Store.
     */
    public void connect() throws CalendarStoreException
    {
        // A missing cal.port becomes -1. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException, which is not wrapped in CalendarStoreException.
        Properties props = session.getProperties();
        this.connect(props.getProperty("cal.host"), 
                     Integer.parseInt(
                        props.getProperty("cal.port", "-1")),
                     props.getProperty("cal.user"), 
                     props.getProperty("cal.password"));
    }

    /**
     * Connect this store to the Calendar service specified by host,
     * port, user and password
     *
     * @param host the server hostname
     * @param port the server port to connect to
     * @param user userid
     * @param password password
     */
    public void connect(String host, int port, String user, String password) 
        throws CalendarStoreException {
        try {
            // serviceUrl is assigned before connect(url) runs, so it holds the new URL even if
            // that connect then fails.
            serviceUrl = constructServiceURL(host, port, user, password);
        }
        catch(MissingPropertiesException e) {
            // A missing property is reported as a connection failure. Only its message is kept.
            throw new CalendarStoreException(
                                            "Could not connect: " + e.getMessage());
        }
        connect(serviceUrl);
    }


    /**
     * Connect this store to the Calendar service specified by host
     * and port, using the user and password of the session properties
     *
     * @param host the server hostname
     * @param port the server port to connect to
     */
    public void connect(String host, int port) throws CalendarStoreException {
        Properties props = session.getProperties();
        String user = 
            props.getProperty("cal.user");
        String password =
            props.getProperty("cal.password");
        // Any non-positive port is normalized to -1, the same value used when cal.port is absent.
        if (port <= 0) {
            port = -1;
        }
        connect(host, port, user, password);
    }

    /**
     * Create service url given host name, port, userid and
     * password.
     *
     * @param host the server hostname
     * @param port the server port to connect to
     * @param user userid
     * @param password password
     */
    protected abstract String constructServiceURL(String host, int port, 
                                                  String user, String password) throws MissingPropertiesException;
    /**
     * Connect this store to the Calendar service specified by url
     *
     * @param url the URL of the calendar service
     */
    public abstract void connect(String url) throws CalendarStoreException;
    
    
    /**
     * Disconnect from the current calendar service.
     */
    public abstract void disconnect() throws CalendarStoreException;
    

    /**
     * @return true, if this store is currently connected to a server 
     */
    public abstract boolean isConnected();

   
    /**
     * Update every calendar in the cache of this store.
     */
    public void update() 
    {
        // Updates only calendars opened through this store and still cached.
        Enumeration calendars = this.calendarCache.elements();
        ICalendar cal = null;
        while(calendars.hasMoreElements()) {
            cal = (ICalendar)calendars.nextElement();
            cal.update();
        }
    } 

    
    /**
     * @return the CalendarSession that this store was created for.
     */
    public CalendarSession getSession() {
        return session;
    }
    
    
    /**
     * Returns a String representing the URL for the active
     * service.  Returns null if no connect has been made yet.
     */
    public String getServiceUrlString() {
        return serviceUrl;
    }
    
   
    /**
     * This is a convenience method which opens the default calendar
     * for the current session, and returns the appropriate
     * ICalendar object.  It caches the opened calendars
     * so that if a calendar is re-opened while still in the cache
     * the original instance of that ICalendar object will be returned.
     *
     * @return the default Calendar
     */
    public ICalendar openCalendar() throws CalendarStoreException
    {
        String calendarID  = null;

        try {
            calendarID = getDefaultCalendarId();
        }
        catch (CalendarStoreException e) {
            throw(e);
        }
        return openCalendar( calendarID );
    }
    
    
    /**
     * This method opens the named calendar and returns the appropriate
     * ICalendar object.  It caches the opened calendars
     * so that if a calendar is re-opened while still in the cache
     * the original instance of that ICalendar object will be returned.
     *
     * @param calendarID the calendar ID
     * @return the named calendar, or null
     */
    public ICalendar openCalendar(String calendarID) 
        throws CalendarStoreException
    {
        // One instance per calendar ID: a repeated open returns the cached object without
        // reloading.
        ICalendar calendar = 
            (ICalendar) this.calendarCache.get(calendarID);
        if (calendar == null) {
            calendar = loadCalendar(calendarID);
            // A null result is not cached, so a later open tries loadCalendar again.
            if(calendar != null) {
                this.calendarCache.put(calendarID, calendar);
            }
        }
        
        return calendar;
    }
        
    /**
     * This method returns the calendars from {@link CalendarStore}.
     *
     * @return Array of ICalendar objects
     * @throws CalendarStoreException; Exception while fetching calendar
     * metadata.
     */
    public abstract ICalendar[] getCalendars()
        throws CalendarStoreException;

    /**
     * This method gets the calendar IDs that the user has subscribed.
     *
     * @return String array of subscribed calendar ids
     * @throws CalendarStoreException
     */
    public abstract String[] getSubscribedCalenders()
        throws CalendarStoreException;
    
    
    /**
     * This method verifies the given calendar id.
     *
     * @param calName Calendar Id
     * @return Calendar Id
     * @throws CalendarStoreException
     */
    public abstract String verifyCalendarId(String calName)
        throws CalendarStoreException;
        
    /**
     * This method gets the default calendar ID of the user.
     * 
     * @return the default calendar id
     * @throws CalendarStoreException
     */
    protected abstract String getDefaultCalendarId()
        throws CalendarStoreException;

    /**
     * Called only on a cache miss. It may return null, which openCalendar passes on uncached.
     */
    protected abstract ICalendar loadCalendar(String calendarID) 
        throws CalendarStoreException;

    // Search mode constants
    public static final int CONTAINS = 0;
    /**
     * Values for the mode argument of searchCalendars.
     */
    public static final int BEGINS_WITH = 1;
    public static final int ENDS_WITH = 2;
    public static final int EXACT = 3;
    
    /**
     * Performs a search for the calendars that match the given name.
     *
     * @param username the text to search for in the calendars
     * @param field the field to search
     * @param mode the search mode
     */
    public abstract ICalendar[] searchCalendars(String username, int field, int mode)
        throws CalendarStoreException;
    

    /**
     * Called by closeCalendar before the calendar leaves the cache.
     */
    protected abstract void unloadCalendar(String calendarID)
        throws CalendarStoreException;
    
    public void closeCalendar(String calendarID) 
        throws CalendarStoreException {
        // If unloading throws, the removal below is skipped and the calendar stays cached.
        unloadCalendar(calendarID);
        this.calendarCache.remove(calendarID);
    }
    public void closeCalendar(ICalendar calendar) 
        throws CalendarStoreException {
        // Closes by the calendar's ID, so any cached instance under that ID is dropped.
        closeCalendar(calendar.getCalID());
    }
    
    /**
     * Create a new ICalendar
     *
     * @param name the name of the calendar to create
     * @return the calendar created
     */
    public abstract ICalendar createCalendar(String name)
        throws CalendarStoreException;
    
    /**
     * Create a new calendar, and initialize the calendar according to the
     * given set of properties.
     *
     * @param name the name of the calendar to create
     * @param props the set of calendar properties that customize this
     *        calendar.
     * @return the calendar created
     */
    public abstract ICalendar createCalendar(String name, Properties props)
        throws CalendarStoreException;

    /**
     * Delete an existing ICalendar
     *
     * @param name the name of the calendar to delete
     */
    public abstract void deleteCalendar(String name)
        throws CalendarStoreException;
    
    /**
     * Export a choosable range of Events from the named calendar in the
     * Format specified.
     *
     * @param calendarID the ID of the calendar to export
     * @param start the start DateTime for the events in the export
     * @param end the end DateTime for the events in the export
     * @param format the MIME type of this calendar data
     * @return the calendar data formatted in the given MIME type
     */
    public abstract BufferedReader exportCalendar(String calendarID,
                                                  DateTime start, 
                                                  DateTime end, 
                                                  String format)
        throws CalendarStoreException;


    /**
     * Export a choosable range of Events matching the pattern for text between 
     * the start and end DateTimes from the named calendar in the
     * Format specified.
     *
     * @param calendarID the ID of the calendar to export
     * @param start the start DateTime for the events in the export
     * @param end the end DateTime for the events in the export
     * @param format the MIME type of this calendar data
     * @param pattern if non-null filters based on this text
     * @param exFlags filters based on these flags
     * @return the calendar data formatted in the given MIME type
     */
    public abstract BufferedReader exportCalendar(String calendarID,
                                                  DateTime start, 
                                                  DateTime end, 
                                                  String format,
                                                  String pattern,
                                                  int exFlags)
        throws CalendarStoreException;

    /**
     * Import Events and ToDos into the named calendar 
     * in the Format specified.
     *
     * @param calendarID the ID of the calendar to import
     * @param format the MIME type of this calendar data
     * @param calendar the calendar data formatted in <code>format</code>
     */
    public abstract void importCalendar(String calendarID,
                                        String format, 
                                        InputStream calendar)
        throws CalendarStoreException;


    /**
     * Import a choosable range of Events into the named calendar in the
     * Format specified.
     *
     * @param calendarID the ID of the calendar to import
     * @param start the start DateTime for the events in the import
     * @param end the end DateTime for the events in the import
     * @param format the MIME type of this calendar data
     * @param calendar the calendar data formatted in <code>format</code>
     */
    public abstract void importCalendar(String calendarID,
                                        DateTime start, 
                                        DateTime end, 
                                        String format, 
                                        InputStream calendar)
        throws CalendarStoreException;


    /**
     * Fetch a Free/Busy object for the named calendar
     *
     * @param calendarID the ID of the calendar
     * @param start the start DateTime of the range
     * @param end the end DateTime of the range
     * @return the free/busy data
     */
    public abstract VFreeBusy fetchFreeBusy(String calendarID,
                                             DateTime start, 
                                             DateTime end)
        throws CalendarStoreException ;


    /**
     * Fetch a Free/Busy object for the named user from federated server.
     *
     * @param calendarID the ID of the calendar
     * @param start the start DateTime of the range
     * @param end the end DateTime of the range
     * @param inputUser the external server URL
     * @param flags request flags
     * @return the free/busy data
     */
    public abstract VFreeBusy fetchFreeBusy(String calendarID,
                                             DateTime start, 
                                             DateTime end, String inputUser, 
                                             int flags)
        throws CalendarStoreException;

    /**
     * Fetch CalendarComponents
     *
     * @param calendarID the ID of the calendar
     * @param start the start DateTime of the range
     * @param end the end DateTime of the range
     * @param flags interpretation of the start/end range
     * @return the calendar components
     */
    public abstract CalendarComponent[] fetchComponents(String calendarID,
                                                        DateTime start, 
                                                        DateTime end, 
                                                        int flags)
        throws CalendarStoreException;
    
    /**
     * Fetch CalendarComponents filtered by pattern and flags.
     *
     * @param calendarID the ID of the calendar
     * @param start the start DateTime of the range
     * @param end the end DateTime of the range
     * @param flags interpretation of the start/end range
     * @param pattern if non-null filters based on this text
     * @param exFlags filters based on these flags
     * @return the calendar components
     */
    public abstract CalendarComponent[] fetchComponents(String calendarID,
                                                        DateTime start, 
                                                        DateTime end, 
                                                        int flags,
                                                        String pattern,
                                                        int exFlags)
        throws CalendarStoreException;        

}

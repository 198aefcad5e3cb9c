/*
 * Implements a calendar store backed by a SOCS session: connect records the service URL, logs in
 * through makeValidSOCSSession and copies server preferences into the shared CalendarSession
 * properties. Listing, search, create and delete go to the SOCSSession returned by getSOCSSession,
 * which logs in when no session object is held. Export, free/busy and component fetches get a
 * SOCSRequest from createAnonOrSessionReq. That request uses the logged-in session when the target
 * host and port match the current service, and otherwise an anonymous session aimed at a URL built
 * by constructServiceURL. The free/busy and component fetches retry once after revalidating the
 * session when the server reports error 1.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarSession;
import com.sun.comclient.calendar.CalendarStore;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.MissingPropertiesException;
import com.sun.comclient.calendar.VFreeBusy;

import java.io.BufferedReader;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class SOCSCalendarStore extends CalendarStore {
  /**
   * Current logged-in session, null until makeValidSOCSSession runs and again after disconnect;
   * importCalendar refuses to run without it, and createAnonOrSessionReq takes the anonymous path
   * when it is null.
   */
  SOCSSession socsSession = null;
  /**
   * These are the only two content types export and import accept, compared case-insensitively; a
   * null format becomes text/calendar.
   */
  private static String ICAL_FORMAT_TYPE = "text/calendar";
  private static String XML_FORMAT_TYPE = "text/xml";
  
  public SOCSCalendarStore(CalendarSession session) {
    super(session);    
  }
  
  protected String constructServiceURL(String hostName, 
					int port, 
					String username, 
				        String password)
  					throws MissingPropertiesException{
    String protocol = "http";

    URL serviceUrl = null;

    if (null == hostName) 
      throw new MissingPropertiesException("Calendar Server host name is missing");
    try {
      serviceUrl = new URL(protocol, hostName, port, "");
    } catch (MalformedURLException mue) {
      throw new MissingPropertiesException(mue.getMessage());
    }

    // Add cal.user and cal.password to Calendar Session...
    if (getSession().getProperty("cal.user") == null && username != null)
      getSession().setProperty("cal.user", username);
    if (getSession().getProperty("cal.password") == null && password != null)
      getSession().setProperty("cal.password", password);  
    return serviceUrl.toString();
  }    
  
  /**
   * The URL is stored before makeValidSOCSSession, which passes this store to SOCSSession.login.
   * Each server preference is then mapped to a cal.* session property only when the server returns
   * a value, so a missing preference leaves any earlier value in place.
   */
  public void connect(String targetService)
  				throws CalendarStoreException {
    super.serviceUrl = targetService;  				
    makeValidSOCSSession();
    // A cal.preferredTimezone already in the session wins over the server's icsTimezone.
    if (getSession().getProperty("cal.preferredTimezone") == null) {
      if (getSOCSSession().getPreference("icsTimezone") != null) {
        getSession().setProperty("cal.preferredTimezone", getSOCSSession().getPreference("icsTimezone"));
      }
      else {
        // Neither the session nor the server names a zone: the JVM default is used.
        getSOCSSession().setTimeZone(TimeZone.getDefault());
      }
                        
   }
   // Unlike the time zone, these preferences overwrite existing session values whenever the server
   // supplies them; ceDayHead maps to cal.dayStart, ceDayTail to cal.dayEnd and icsFirstDay to
   // cal.firstDayOfWeek.
   if (getSOCSSession().getPreference("ceDefaultAlarmEmail") != null) {
        getSession().setProperty("cal.reminderAddresses", getSOCSSession().getPreference("ceDefaultAlarmEmail"));
   }
   if (getSOCSSession().getPreference("ceClock") != null) {
        getSession().setProperty("cal.clock", getSOCSSession().getPreference("ceClock"));
   }
   if (getSOCSSession().getPreference("ceDefaultAlarmStart") != null) {
        getSession().setProperty("cal.defaultAlarmStart", getSOCSSession().getPreference("ceDefaultAlarmStart"));
   }
   if (getSOCSSession().getPreference("ceDateOrder") != null) {
        getSession().setProperty("cal.dateOrder", getSOCSSession().getPreference("ceDateOrder"));
   }
   if (getSOCSSession().getPreference("ceDateSeparator") != null) {
        getSession().setProperty("cal.dateSeparator", getSOCSSession().getPreference("ceDateSeparator"));
   }
   if (getSOCSSession().getPreference("ceDefaultView") != null) {
        getSession().setProperty("cal.defaultView", getSOCSSession().getPreference("ceDefaultView"));
   }
   if (getSOCSSession().getPreference("ceDayHead") != null) {
        getSession().setProperty("cal.dayStart", getSOCSSession().getPreference("ceDayHead"));
   }
   if (getSOCSSession().getPreference("ceDayTail") != null) {
        getSession().setProperty("cal.dayEnd", getSOCSSession().getPreference("ceDayTail"));
   }
   if (getSOCSSession().getPreference("icsFirstDay") != null) {
        getSession().setProperty("cal.firstDayOfWeek", getSOCSSession().getPreference("icsFirstDay"));
   }
  }
  
  /**
   * After logout the field is cleared, so a second call does nothing and the next getSOCSSession
   * logs in again with the stored credentials.
   */
  public void disconnect()
  				    throws CalendarStoreException {
      if (socsSession != null) {
          socsSession.logout();
          socsSession = null;
      }
  }
  
  /**
   * True only when a session object exists and reports itself valid; an expired session yields
   * false, which is what makes makeValidSOCSSession log in anew.
   */
  public boolean isConnected() {
    if (socsSession == null) {
        return false;
    }
    else {
        if (socsSession.isValid()) {
           return true;   
        }
        else
            return false;
    }
  }

  /**
   * Keeps only the subscribed calendars whose ID equals the default calendar ID or starts with
   * that ID plus a colon. With default "abc", "abc" and "abc:work" are kept, while "abcd" passes
   * the prefix test but is dropped by the colon test. No match gives a zero-length array.
   */
  public ICalendar[] getCalendars()
  					throws CalendarStoreException {
    Vector calendars = new Vector();
    Vector temp = null;
    
    String calId = null;
    try {
      calId = getDefaultCalendarId();
    } catch (CalendarStoreException ce) {
       throw ce;
    }
    
    temp = getSOCSSession().getSubscribedCalendars();
    for (int i=0; i<temp.size(); i++) {
      ICalendar subCal = (ICalendar) temp.elementAt(i);
      if (subCal.getCalID().startsWith(calId.trim())) {
        if (subCal.getCalID().equals(calId)) {
          calendars.addElement(subCal);
        }
        else {
          if (subCal.getCalID().startsWith(calId + ":"))
            calendars.addElement(subCal);
        }
      }
    }
    temp = null;
    ICalendar allCalendars[] = new ICalendar[calendars.size()];
    calendars.copyInto(allCalendars);
    return (allCalendars);
  }

  /**
   * Returns the IDs of every subscribed calendar, in the order getSubscribedCalendars gives them,
   * without the default-calendar filter of getCalendars.
   */
  public String[] getSubscribedCalenders()
	throws CalendarStoreException {
    String subCalenderIDs[] = null;
    Vector temp = null;
    temp = getSOCSSession().getSubscribedCalendars();
    subCalenderIDs = new String[temp.size()];
    for (int i=0; i<subCalenderIDs.length; i++) {
	    subCalenderIDs[i] = new String(((ICalendar)temp.elementAt(i)).getCalID());
    }
    return subCalenderIDs;
  }
  
  /**
   * Returns the ID of the first calendar the session search finds for calID, or null when the
   * search finds none; a null calID fails with code 110.
   */
  public String verifyCalendarId(String calID) 
          				throws CalendarStoreException {
    Vector v = null;
    if (calID == null)
      throw new CalendarStoreException("Invalid Calendar ID: " + calID, 110);
      
    try {
      v = getSOCSSession().searchForCalendars(calID, 0, 1);
      if (v.size()>0) {
          ICalendar cal = (ICalendar) v.elementAt(0);
          return (cal.getCalID());
      }
      return null;  
    } catch(CalendarStoreException e) {
      throw e;
    }
    
  }
  
  protected String getDefaultCalendarId()  
  				throws CalendarStoreException {
      try {
            return getSOCSSession().getDefaultCalendar();
      } catch (CalendarStoreException e) {
          throw e;
      }
  }

  
  /**
   * Only wraps the ID in a SOCSCalendar bound to this store, with no server call here; a null ID
   * is rejected with code 110.
   */
  protected ICalendar loadCalendar(String calendarId)
  				throws CalendarStoreException {
    if (calendarId == null)
      throw new CalendarStoreException("Invalid Calendar ID: " + calendarId, 110);
    
    return new SOCSCalendar(this, calendarId);
  }
	
  /**
   * When the session search returns null, the result is null rather than an empty array.
   */
  public ICalendar[] searchCalendars(String calName, int max, int page) throws CalendarStoreException {
        Vector cals = null;
        try {
            cals = getSOCSSession().searchForCalendars(calName, max, page);
        } catch (CalendarStoreException e) {
            throw e;
        }
        ICalendar calendars[] = null;
        if (cals != null) {
            calendars = new ICalendar[cals.size()];
            cals.copyInto(calendars);
        }
        return calendars;
  }
  
  /**
   * Only rejects a null ID; there is nothing else to release.
   */
  protected void unloadCalendar(String calendarId)
  				throws CalendarStoreException {
    if (calendarId == null)
      throw new CalendarStoreException("Invalid Calendar ID: " + calendarId, 110);
  }	
  
  public ICalendar createCalendar(String calName) throws CalendarStoreException {
      return createCalendar(calName, null);
  }
  
  public ICalendar createCalendar(String calName, Properties attendeePref) throws CalendarStoreException {
        ICalendar calendar = null;
        if (calName == null)
            throw new CalendarStoreException("Invalid Calendar ID: " + calName, 110);
        try {
            calendar = getSOCSSession().createCalendar(calName, attendeePref);
        } catch (CalendarStoreException e) {
            throw e;
        }
        return calendar;
  }
  
  public void deleteCalendar(String calendarId) 
        throws CalendarStoreException {
        if (calendarId == null)
            throw new CalendarStoreException("Invalid Calendar ID: " + calendarId, 110);
        try {
            getSOCSSession().deleteCalendar(calendarId);
        } catch (CalendarStoreException e) {
            throw e;
        }
  }

  /**
   * Passes a null machine name so the request goes to the current service.
   */
  public BufferedReader exportCalendar(String calID,
                        DateTime start, DateTime end, String format)
          throws CalendarStoreException {
        return exportCalendar(calID, start, end, format, null, -1);
  }
  
  /**
   * Gets the request from createAnonOrSessionReq, so export also works anonymously on another
   * host. A format other than the two supported types fails with code 105. SOCSException is
   * rewrapped with a "Failed to export calendar." prefix and the server's error code, and there is
   * no retry on error 1.
   */
  public BufferedReader exportCalendar(String calID,
                        DateTime start, DateTime end, 
                        String format, String machineName, int port)
        throws CalendarStoreException {
      BufferedReader reader =  null;
      SOCSRequest request = null;
      
      if (calID == null)
          throw new CalendarStoreException("Illegal Calendar ID: null ", 110);
      request = createAnonOrSessionReq(machineName, port);
      if (request == null) 
          throw new CalendarStoreException("Unable to export calendar " +
                                           " because, either a valid session doesnot exist or could not connect to backend service", 
                                            104);    
      if (format == null)
          format = ICAL_FORMAT_TYPE;
      else if ((!format.equalsIgnoreCase(ICAL_FORMAT_TYPE)) &&
               (!format.equalsIgnoreCase(XML_FORMAT_TYPE))) {
          throw new CalendarStoreException("Invalid Content Format specified: " + format,
                                            105);
      } 
      try {
          reader = request.exportCalendar(calID, start, end, format);
      } catch (SOCSException se) {
          throw new CalendarStoreException("Failed to export calendar. " + se.getMessage(), 
                                           se.getError());
      }
      return reader;
  }
  /**
   * Imports with no start or end bounds.
   */
  public void importCalendar(String calID, String format, InputStream is) 
    throws CalendarStoreException {
      importCalendar(calID, null, null, format, is);
  }
  /**
   * Needs a held session and never falls back to anonymous access; with no session it fails with
   * code 109. makeValidSOCSSession logs in again if the held session has expired. The empty branch
   * accepts either supported format as given.
   */
  public void importCalendar(String calID, 
                             DateTime start, DateTime end, 
                             String format, InputStream is) 
        throws CalendarStoreException {
      SOCSRequest request = null;
      SOCSSession session = null;
      
      if (calID == null)
          throw new CalendarStoreException("Illegal Calendar ID: null ", 110);
      if (socsSession != null) {
          session = makeValidSOCSSession();
          request = new SOCSRequest(session);
          if (format == null)
              format = ICAL_FORMAT_TYPE;
          else if ((format.equalsIgnoreCase(ICAL_FORMAT_TYPE)) || 
                   (format.equalsIgnoreCase(XML_FORMAT_TYPE))) {
          } 	
          else {
          
              throw new CalendarStoreException("Invalid Content Format specified: " + format,
                                                105);
          }  
          try {
                request.importCalendar(calID, start, end, format, is);
          } catch (SOCSException se) {
                throw new CalendarStoreException(se.getMessage(), se.getError());              
          }    
      }
      else {
          throw new CalendarStoreException("No Valid Session. Cannot Import data.", 109);
      } 
  }  
  
  /**
   * Passes a null machine name so the request goes to the current service.
   */
  public VFreeBusy fetchFreeBusy(String calID, DateTime start, DateTime end) 
      throws CalendarStoreException {
      return fetchFreeBusy(calID, start, end, null, -1);  
  }
    
  /**
   * Returns the first VFreeBusy in the response, or null when the response holds none. An
   * IllegalArgumentException from the request, on the first try or on the retry, becomes code 105.
   */
  public VFreeBusy fetchFreeBusy(String calID, 
                                DateTime start, DateTime end, 
                                String machineName, int port)
    throws CalendarStoreException {
      SOCSRequest request = null;
      ArrayList freebusys = null;
      VFreeBusy fbusy = null;
      SOCSResponse response = null;
      
      if (calID == null)
          throw new CalendarStoreException("Illegal Calendar ID: null ", 110);
      request = createAnonOrSessionReq(machineName, port);
      if (request == null) 
          throw new CalendarStoreException("Unable to obtain Free/Busy" +
                                           " because, either a valid session doesnot exist or could not connect to backend service", 
                                            104);  
      try {
          response = request.fetchFreeBusy(calID, start, end);
      } catch (SOCSException se) {
          // The retry reuses the same request after validate(), and a failed retry reports the
          // retry's error code, not the first one.
          if (se.getError() == 1 && socsSession != null) {
              try {
                  // The retry runs only when there is a session to revalidate; otherwise the error
                  // is rethrown below.
                  socsSession.validate();
                  response = request.fetchFreeBusy(calID, start, end);
              } catch (SOCSException se1) {
                    throw new CalendarStoreException(se1.getMessage(), se1.getError());
              } catch (IllegalArgumentException ie1) {
                    throw new CalendarStoreException(ie1.getMessage(), 105);
              }
          }
          else     
                throw new CalendarStoreException(se.getMessage(), se.getError());
      }catch (IllegalArgumentException ie) {
            throw new CalendarStoreException(ie.getMessage(), 105);
      }
      freebusys = response.getFreeBusy();
      if (freebusys.size() > 0) {
        fbusy = (VFreeBusy)freebusys.get(0);
      }
      return fbusy;
  }  
  
  public CalendarComponent[] fetchComponents(String calID, DateTime start, DateTime end, 
                                              int componentType)
       throws CalendarStoreException { 
         return fetchComponents(calID, start, end, componentType, null, -1);
  }
  
  public CalendarComponent[] fetchComponents(String calID, DateTime start, DateTime end, 
                                             int componentType, String machineName, int port)
    throws CalendarStoreException {
       SOCSRequest request = null;
       ArrayList comps = new ArrayList();
       ArrayList events = new ArrayList();
       ArrayList todos = new ArrayList();
       ArrayList freebusys = new ArrayList();
       int calType = 0;
       SOCSResponse response = null;
      
       if (calID == null)
             throw new CalendarStoreException("Illegal Calendar ID: null ", 110);
       request = createAnonOrSessionReq(machineName, port);
       if (request == null) 
             throw new CalendarStoreException("Unable to fetch components" +
                                              " because, either a valid session doesnot exist or could not connect to backend service", 
                                              104);    
       // bit 1: events, bit 2: todos, bit 4: free/busy
       if (SOCSUtils.isBitSet(componentType, 1))
            calType |= 1;
       if (SOCSUtils.isBitSet(componentType, 2))
            calType |= 2;
       if (calType != 0) {
            try {
                response = request.fetchEventsTodos(calID, start, end, calType);
            } catch (SOCSException se) {
                if (se.getError() == 1 && socsSession != null) {
                    try {
                        socsSession.validate();
                        response = request.fetchEventsTodos(calID, start, end, calType);
                    } catch (SOCSException se1) {
                        throw new CalendarStoreException(se1.getMessage(), se1.getError());
                    }
                }
                else     
                     throw new CalendarStoreException(se.getMessage(), se.getError());
            }
            if (SOCSUtils.isBitSet(calType, 1))
                events = response.getEvents(); 
            if (SOCSUtils.isBitSet(calType, 2))
                todos = response.getTodos();          
        }
        if (SOCSUtils.isBitSet(componentType, 4)) {
            try {
                response = request.fetchFreeBusy(calID, start, end);
            } catch (SOCSException se) {
                if (se.getError() == 1 && socsSession != null) {
                    try {
                        socsSession.validate();
                        response = request.fetchFreeBusy(calID, start, end);
                    } catch (SOCSException se1) {
                        throw new CalendarStoreException(se1.getMessage(), se1.getError());
                    }
                }
                else     
                    throw new CalendarStoreException(se.getMessage(), se.getError());
            }
            freebusys = response.getFreeBusy();
        }
        // The lists start empty, so types that were not requested add nothing.
        if (!events.isEmpty())  comps.addAll(events);
        if (!todos.isEmpty())   comps.addAll(todos);
        if (!freebusys.isEmpty()) comps.addAll(freebusys);
        CalendarComponent[] comps1 = new CalendarComponent[comps.size()];
        comps.toArray(comps1);
        return comps1;
  } 
  
  /**
   * Any parse failure is swallowed and null returned, which createAnonOrSessionReq treats as a
   * service different from the target.
   */
  public URL getServiceURL() {
    URL serviceURL = null;
    try {
        serviceURL = new URL( getServiceUrlString());
    } catch (Exception ex) {
    }
    return serviceURL;
  }
  
  /**
   * Logs in only when no session object exists; an existing but expired session is returned as is,
   * whereas makeValidSOCSSession also replaces invalid ones.
   */
  public SOCSSession getSOCSSession() 
        throws CalendarStoreException {
    if (socsSession == null)
        makeValidSOCSSession();
    return socsSession;
  }
  
    /**
     * Logs in with cal.user, cal.password and cal.proxyauth from the session whenever isConnected
     * is false, replacing any expired session; a CalendarException is rewrapped with its error
     * code.
     */
    private SOCSSession makeValidSOCSSession()
	        throws CalendarStoreException {
      try {
          if (!isConnected()) {
              socsSession =
                  SOCSSession.login(this, getSession().getProperty("cal.user"),
                                    getSession().getProperty("cal.password"),
                                    getSession().getProperty("cal.proxyauth"));
          }
    
      } catch ( CalendarException e) {
        throw new CalendarStoreException(e.getMessage(), e.getError()) ;
      }
      return socsSession ;
    }
    
    /**
     * Picks the session for a request. With a session and no machine name, the revalidated
     * logged-in session is used. With a machine name matching the current host (case-insensitive)
     * and port, the logged-in session is used; otherwise an anonymous SOCSSession.getInstance is
     * aimed at a URL built for that machine. Without any session the request is anonymous.
     */
    private SOCSRequest createAnonOrSessionReq(String machineName, int port)
  				throws CalendarStoreException {
      SOCSRequest request = null;
      SOCSSession anonReqSessn = null;
      URL otherService = null;
      URL currentService = null;
      if (socsSession != null) {
        if (machineName != null) {
          // Normalizing to -1 matches URL.getPort(), which returns -1 when the service URL has no
          // explicit port; for example, port 0 against a service URL with no port counts as the
          // same service.
          if (port <= 0) 
            port = -1;
          // Construct the Session to be used
          currentService = getServiceURL();
          // If we have a same machine and port as the Target Service, then use the
          // session maintained in the SOCSCalendarStore
          if (currentService != null) {
              if (machineName.equalsIgnoreCase(currentService.getHost()) &&
		  (port == currentService.getPort())) {
                      anonReqSessn = makeValidSOCSSession(); 
                      request = new SOCSRequest(anonReqSessn);
              }
          }
          // Falls back to an anonymous request when the current URL is unknown or when the host or
          // port differ; an expired session was replaced by a new login above.
          if (currentService == null || (anonReqSessn == null && request == null)) {
            // Target URLS different from current SOCSCalendar Store...
            try {      
                // A missing host maps to code 102 and a malformed URL to code 103.
                otherService = new URL(constructServiceURL(machineName, port, null, null));
            } catch (MissingPropertiesException e) {
                throw new CalendarStoreException(e.getMessage(), 102);
            } catch (MalformedURLException me) {
                throw new CalendarStoreException(me.getMessage(), 103);
            }
            anonReqSessn = SOCSSession.getInstance(this);
            request = new SOCSRequest(otherService, anonReqSessn);
          }  
        }
        else if (machineName == null) {
                anonReqSessn = makeValidSOCSSession(); 
                request = new SOCSRequest(anonReqSessn);
        }
      }
      // Without a session, a null machine name falls back to the CalendarSession's host and port
      // before the anonymous request is built.
      if (socsSession == null || (request == null && anonReqSessn == null)) {
        if (machineName == null) {
          machineName = getSession().getHost();
          port = getSession().getPort();
        }
        // A non-positive port becomes -1 so the built URL uses the protocol's default port.
        if (port <= 0) 
          port = -1;
        try {
            otherService = new URL(constructServiceURL(machineName, port, null, null));
        } catch (MissingPropertiesException e) {
            throw new CalendarStoreException(e.getMessage(), 102);
        } catch (MalformedURLException me) {
            throw new CalendarStoreException(me.getMessage(), 103);
        }
        anonReqSessn = SOCSSession.getInstance(this);
        request = new SOCSRequest(otherService, anonReqSessn);
      }
      return request;
    }
}
//-------------------------------------------------------------------------------
//  End of class Calender Store
//-------------------------------------------------------------------------------

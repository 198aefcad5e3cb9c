package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarStore;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VFreeBusy;
import com.sun.comclient.calendar.VTodo;

import java.util.ArrayList;
import java.util.Properties;

/**
 * A SOCS implementation of an ICalendar.
 * Each ICalendar is, in effect, a SOCS calendar on the SOCS server.
 */
public class SOCSCalendar extends ICalendar {
		
	// -------------------------------------------------------------------------
	// Private State
	// -------------------------------------------------------------------------

	private ArrayList events = new ArrayList();
	/**
	 * Together with events, these lists hold only components handed to the third constructor; the
	 * fetch methods return new arrays and never add to them, so toRFC2445 and toString show just
	 * that data.
	 */
	private ArrayList todos = new ArrayList();
	private ArrayList freebusys = new ArrayList();
	/**
	 * Four slots, matching the 0 to 3 range that checkWhich enforces; this class reads and writes
	 * only slot 1, the calendar properties kept current by refresh and getCalProps.
	 */
	private Properties[] properties = new Properties[4];
	/**
	 * Stays -1 unless the constructor for prefetched data supplies a value, which getErrorNum
	 * returns.
	 */
	private int errCode = -1;
	
	private String description = null;
	private String displayName = null;
	
	private String productId           = "-//iPlanet/Calendar Hosting Server";
	/**
	 * Written as the VERSION line of toRFC2445 and cannot be changed.
	 */
	private final String version       = "2.0";
	private String method = null;
	private String calscale = null;

	// -------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------
	public SOCSCalendar(CalendarStore store, String calId)
	{
		super(store, calId);
	}
	
	public SOCSCalendar(CalendarStore store, String calId, String displayName) 
	{
		super(store, calId);
		this.displayName = displayName;
	}
	
	/**
	 * Wraps data already parsed from a server response; the lists and array are kept by reference,
	 * so later changes made by the caller show through here.
	 */
	public SOCSCalendar(Properties[] properties, ArrayList events, ArrayList todos, ArrayList freebusys, int errcode)
	{
		// No store: this calendar only carries already fetched state.
		super(null, null);		
		
		this.events = events;
		this.todos = todos;
		this.freebusys = freebusys;
		this.properties = properties;
		this.errCode = errcode;
		
		try {
			// Slot 1 supplies the display name from NAME and the calendar ID from RELATIVE-CALID;
			// if properties is null or too short, the resulting runtime exception is printed and
			// both stay unset.
			Properties prop = getProperties(1);
			if ( prop != null ) {
				displayName = prop.getProperty("NAME");
				calId = prop.getProperty("RELATIVE-CALID");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// -------------------------------------------------------------------------
	// Calendar Attributes
	// -------------------------------------------------------------------------

	public String getProductId() {
		return this.productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getVersion()
	{
		return version;
	}
	
	public String getMethod()
	{
		return this.method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public String getCalScale()
	{
		return this.calscale;
	}
	
	public void setCalScale(String calscale)
	{
		this.calscale = calscale;
	}

	// -------------------------------------------------------------------------
	// ICalendar Implementation
	// -------------------------------------------------------------------------


	public String getTimeZone() throws CalendarException
	{
		// getCalProps fetches the properties from the server only when slot 1 is empty, so
		// repeated calls cost one round trip at most.
		return getCalProps().getProperty("TZID");
	}

	public void setTimeZone(String timeZone) throws CalendarException
	{
		if (null == timeZone) {
			throw new CalendarException("Illegal Argument: null timezone", 105);
		}

		try {
			// Nothing to do if the time zone is already set.
			Properties existing = getProperties(1);
			if ((null != existing) && (null != existing.getProperty("TZID"))
				&& (existing.getProperty("TZID").equals(timeZone))) 
			{
				return;
			}
			else
			{
				Properties props = new Properties();
				// setCalProps then refreshes slot 1 from the server's response, so the cache
				// reflects what the server stored rather than this Properties object.
				props.setProperty("tzid", timeZone);
				setCalProps(props);
			}
		} 
        catch (CalendarException ce) {
		    throw ce;
		} 
        
    }

	/**
	 * Fetch the components of the given types for the current day
	 */	
	public CalendarComponent[] fetchComponents(int which) throws CalendarException
	{
		// The current moment is built with the session's time zone, so "today" is judged in that
		// zone.
		DateTime now = new DateTime(getSOCSSession().getTimeZone());
		return fetchComponents(now, which);
	}
	
	public CalendarComponent[] fetchComponents(DateTime day, int types)
	throws CalendarException
	{
		if (null == day) {
			throw new CalendarException("Illegal Argument: null dtday", 105);
		}
        // Clones are changed instead of day, so the caller's value is untouched; a day at 14:30
        // becomes the range 00:00:00 to 23:59:59 of that date.
        DateTime firstDay = (DateTime) day.clone();
		DateTime lastDay = (DateTime) day.clone();
		
		firstDay.setTime(0, 0, 0);
		lastDay.setTime(23, 59, 59);
		return fetchComponents(firstDay, lastDay, types);
	}

	public CalendarComponent[] fetchComponents(DateTime start, Duration duration, int types) 
	throws CalendarException
	{
		if (null == start) {
			throw new CalendarException("Illegal Argument: null start", 105);
		}
		if (null == duration) {
			throw new CalendarException("Illegal Argument: null duration", 105);
		}
		// The end point is derived from start plus duration by SOCSUtils, then the range fetch
		// does the work.
		DateTime end = SOCSUtils.toEndDate(start, duration);
		
		return fetchComponents(start, end, types);
	}
	
	public CalendarComponent[] fetchComponents(DateTime start, DateTime end, int types) 
	throws CalendarException
	{
		// types must pass a bit test against mask 7, covering bits 1, 2 and 4; otherwise nothing
		// is sent.
		if (false == SOCSUtils.isBitSet(types, 7)) {
			throw new CalendarException("Illegal argument: requested fetch component types \"" + types
				+ "\" found to be invalid. -- Not a mask of any of ICalendar.VEVENT,"
				+ " ICalendar.VTODO, ICalendar.VFREEBUSY or ICalendar.VALL");
		}
		ArrayList temp = new ArrayList();
		ArrayList eventsfetch  = new ArrayList();
		ArrayList todosfetch = new ArrayList(); 
		ArrayList fbfetch  = new ArrayList();
		
		SOCSSession session = getSOCSSession();
		SOCSRequest request = new SOCSRequest(session);
		SOCSResponse response  =  null;
		int types_local = 0;
		
		if (SOCSUtils.isBitSet(types, 1)) {
			types_local |= 1;
		}
		if (SOCSUtils.isBitSet(types, 2)) {
			types_local |= 2;
		}
						
		if (0 != types_local) {
			try {
				response = request.fetchEventsTodos(getCalID(),start,end,types_local);
			} 
            catch (SOCSException socsex) {
				// Only error code 1 is retried, after session.validate(); any other code is
				// rethrown at once with the server's message and code.
				if (socsex.getError() != 1) {
					throw new CalendarException(socsex.getMessage(), socsex.getError());
				}
				try {
					session.validate();
					response = request.fetchEventsTodos(getCalID(),start,end,types_local);
				} 
			    catch (SOCSException socsex2) {
					throw new CalendarException(socsex2.getMessage(), socsex2.getError());
				}
			}	
			if ( SOCSUtils.isBitSet(types_local, 1) ) {
				eventsfetch = response.getEvents();
			}
			if ( SOCSUtils.isBitSet(types_local, 2) ) {
				todosfetch = response.getTodos();
			}
			// Each response replaces the cached calendar properties, so after two requests the
			// free/busy response wins.
			refresh(response);
		}
		
		if (SOCSUtils.isBitSet(types, 4)) {
			try {
				response = request.fetchFreeBusy(getCalID(),start,end);
			} 
            catch (SOCSException socsex) {
				if (socsex.getError() != 1) {
					throw new CalendarException(socsex.getMessage(), socsex.getError());
				}
				try {
					session.validate();
					response = request.fetchFreeBusy(getCalID(),start,end);
				} 
                catch (SOCSException socsex2) {
					throw new CalendarException(socsex2.getMessage(), socsex2.getError());
				}
			}	
			fbfetch = response.getFreeBusy();
			refresh(response);
		}
		
		if (null != eventsfetch)	temp.addAll(eventsfetch);
		if (null != todosfetch) 	temp.addAll(todosfetch);
		if (null != fbfetch)		temp.addAll(fbfetch);

		CalendarComponent[] array = new CalendarComponent[temp.size()];
		temp.toArray(array);
		
		return array;
	}
	
	/**
	 * Fetch only VEVENTs (if flagged)	or VTODOs (if flagged)
	 * for a time range (if specified)
	 * Will not fetch VFREEBUSY
	 */
	public CalendarComponent[] fetchComponents(String attendee, int types)
		throws CalendarException 
	{
			return fetchComponents(attendee, null, null, types);
	}
    
	public CalendarComponent[] fetchComponents(String start, String end, 
		String attendee, int types)	throws CalendarException 
	{
		// Only bits 1 and 2 count here; free/busy is never fetched by this method.
		if (false == SOCSUtils.isBitSet(types, 3)) {
			throw new CalendarException("Illegal argument: requested fetch component types \"" + types
				+ "\" found to be invalid. -- Not a mask of ICalendar.VEVENT or ICalendar.VTODO or both");
		}
		
		ArrayList temp = new ArrayList();
		ArrayList eventsfetch  = new ArrayList();
		ArrayList todosfetch = new ArrayList();
		
		SOCSSession session = getSOCSSession();
		SOCSRequest request = new SOCSRequest(session);
		SOCSResponse response  =  null;
		
		if (SOCSUtils.isBitSet(types, 1))
		{
			try {
				response = request.fetchEventsTodos(getCalID(),start,end,attendee, true);
			} 
            catch (SOCSException socsex) {
				// Same retry rule: code 1 validates the session and repeats the request once, any
				// other code fails immediately.
				if (socsex.getError() != 1) {
					throw new CalendarException(socsex.getMessage(), socsex.getError());
				}
				try {
					session.validate();
					response = request.fetchEventsTodos(getCalID(),start,end,attendee, true);
				} 
                catch (SOCSException socsex2) {
					throw new CalendarException(socsex2.getMessage(), socsex2.getError());
				}
			}	
			eventsfetch = response.getEvents();
			refresh(response);
		}
		
		if (SOCSUtils.isBitSet(types, 2))
		{
			try {
				response = request.fetchEventsTodos(getCalID(),start,end,attendee, false);
			} 
            catch (SOCSException socsex) {
				if (socsex.getError() != 1) {
					throw new CalendarException(socsex.getMessage(), socsex.getError());
				}
				try {
					session.validate();
					response = request.fetchEventsTodos(getCalID(),start,end,attendee, false);
				} 
                catch (SOCSException socsex2) {
					throw new CalendarException(socsex2.getMessage(), socsex2.getError());
				}
			}	
			todosfetch = response.getTodos();
			refresh(response);
		}
		
		if (eventsfetch != null) {
			temp.addAll(eventsfetch);
		}
        
		if (todosfetch != null) {
			temp.addAll(todosfetch);
		}

		CalendarComponent[] array = new CalendarComponent[temp.size()];
		temp.toArray(array);
		
		return array;
	}

	/**
	 * Get only calprops for this Calendar
	 */
	public Properties getCalProps() throws CalendarException
	{
		// A non-null slot 1 is returned as is, so later server changes are only seen after a
		// refresh replaces it.
		if (getProperties(1) != null) 
		{
			return getProperties(1);
		}
		{

			SOCSSession session = getSOCSSession();
			SOCSRequest request = new SOCSRequest(session);
			SOCSResponse response  =  null;

			try {
				response = request.getCalProps(getCalID());
			} 
            catch (SOCSException socsex) {
				if (socsex.getError() != 1) {
					throw new CalendarException(socsex.getMessage(), socsex.getError());
				}
				try {
					session.validate();
					response = request.getCalProps(getCalID());
				} 
                catch (SOCSException socsex2) {
					throw new CalendarException(socsex2.getMessage(), socsex2.getError());
				}
			}	
			// The fetched properties are stored in slot 1 so the next call is served from the
			// cache.
			properties[1] = response.getProperties(1);
			return getProperties(1);
		}
	}

	/**
     * Set calprops for this Calendar
     */
	public void setCalProps(Properties prop) throws CalendarException
	{
		SOCSSession session = getSOCSSession();
		SOCSRequest request = new SOCSRequest(session);
		SOCSResponse response  =  null;

		try {
			// Sends the given properties for this calendar ID; the retry on code 1 reuses the same
			// Properties object.
			response = request.setCalProps(getCalID(), prop);
		} 
        catch (SOCSException socsex) {
			if (socsex.getError() != 1) {
				throw new CalendarException(socsex.getMessage(), socsex.getError());
			}
			try {
				session.validate();
				response = request.setCalProps(getCalID(), prop);
			} 
            catch (SOCSException socsex2) {
				throw new CalendarException(socsex2.getMessage(), socsex2.getError());
			}
		}	
		// The cache takes the server's reply, not the prop passed in.
		refresh(response);
	}

    /**
     * Add a VEVENT to this Calendar
     */
	public void addEvent(VEvent event, boolean sendInvites) throws CalendarException {
			// Adding is a store of this single instance, so adding and modifying share one request
			// path.
			modifyEvent(event, "THIS_INSTANCE", sendInvites);
	}


    /**
     * Add a VTODO to this Calendar
     */
	public void addTodo(VTodo todo, boolean sendInvites) throws CalendarException
	{
		modifyTodo(todo, "THIS_INSTANCE", sendInvites);
	}
        
    /**
     * Modify a VEVENT in this Calendar
     */
	public void modifyEvent(VEvent item, String instance, boolean sendInvites)
		throws CalendarException
	{
		SOCSSession session = getSOCSSession();
		SOCSRequest request = new SOCSRequest(session);
		SOCSResponse response  =  null;

		try {
			// instance and sendInvites are passed through unchanged to the store request.
			response = request.storeEvent(getCalID(), item, instance, sendInvites);
		} 
        catch (SOCSException socsex) {
			if (socsex.getError() != 1) {
				throw new CalendarException(socsex.getMessage(), socsex.getError());
			}
			try {
				session.validate();
				response = request.storeEvent(getCalID(), item, instance, sendInvites);
			} 
            catch (SOCSException socsex2) {
				throw new CalendarException(socsex2.getMessage(), socsex2.getError());
			}
		}	
        try {
            // The server echoes the stored event; its ID is copied back into the caller's item so
            // later modify or delete calls address the same entry. The catch below covers
            // IndexOutOfBoundsException, so an empty list is absorbed by it.
            VEvent event = (VEvent)response.getEvents().get(0);
            item.setID(event.getID());
            refresh(response);
        }
        catch ( IndexOutOfBoundsException ex) {
            refresh(response);
        }
	}

    /**
     * Modify a VTODO in this Calendar
     */
	public void modifyTodo(VTodo item, String instance, boolean sendInvites)
		throws CalendarException
	{
		SOCSSession session = getSOCSSession();
		SOCSRequest request = new SOCSRequest(session);
		SOCSResponse response  =  null;

		try {
			response = request.storeTodo(getCalID(), item, instance, sendInvites);
		} 
        catch (SOCSException socsex) {
			if (socsex.getError() != 1) {
				throw new CalendarException(socsex.getMessage(), socsex.getError());
			}
			try {
				session.validate();
				response = request.storeTodo(getCalID(), item, instance, sendInvites);
			} 
            catch (SOCSException socsex2) {
				throw new CalendarException(socsex2.getMessage(), socsex2.getError());
			}
		}	
        try {
            VTodo todo = (VTodo)response.getTodos().get(0);
            item.setID(todo.getID());
            refresh(response);
        }
        catch ( IndexOutOfBoundsException ex) {
            refresh(response);
        }
	}

    /**
     * Delete a VEVENT from this Calendar
     */
	public void deleteEvent(VEvent item, String instance, boolean sendInvites)
		throws CalendarException
	{
		SOCSSession session = getSOCSSession();
		SOCSRequest request = new SOCSRequest(session);
		SOCSResponse response  =  null;
		try {
			// The deletion is scoped by instance; the reply's properties then replace the cache.
			response = request.deleteevents(getCalID(), item, instance, sendInvites);
		} 
        catch (SOCSException socsex) {
			if (socsex.getError() != 1) {
				throw new CalendarException(socsex.getMessage(), socsex.getError());
			}
			try {
				session.validate();
				response = request.deleteevents(getCalID(), item, instance, sendInvites);
			} 
            catch (SOCSException socsex2) {
				throw new CalendarException(socsex2.getMessage(), socsex2.getError());
			}
		}	
		refresh(response);
	}
	
    /**
     * Delete a VTODO from this Calendar
     */
	public void deleteTodo(VTodo item, String instance, boolean sendInvites)
		throws CalendarException
	{
		SOCSSession session = getSOCSSession();
		SOCSRequest request = new SOCSRequest(session);
		SOCSResponse response  =  null;
		try {
			response = request.deletetodos(getCalID(), item, instance, sendInvites);
		} 
        catch (SOCSException socsex) {
			if (socsex.getError() != 1) {
				throw new CalendarException(socsex.getMessage(), socsex.getError());
			}
			try {
				session.validate();
				response = request.deletetodos(getCalID(), item, instance, sendInvites);
			} 
            catch (SOCSException socsex2) {
				throw new CalendarException(socsex2.getMessage(), socsex2.getError());
			}
		}	
		refresh(response);
	}
	
	public void update() {
		try {
			// Writes the cached slot 1 back to the server; any CalendarException is discarded, so
			// update never reports a failure.
			setCalProps(properties[1]);
		}
		catch (CalendarException ce) {
		}
	}

	public String toRFC2445()
	{
		// METHOD and CALSCALE lines appear only when set, each starting with its own newline;
		// every component block is preceded by a newline from convertToRFC2445, and END:VCALENDAR
		// follows a final newline.
		return new StringBuffer()
				.append("BEGIN:").append("VCALENDAR").append('\n')
				.append("VERSION").append(':').append(getVersion()).append('\n')
				.append("PRODID").append(':').append(null == getProductId() ? "" : getProductId())
				.append((null == getMethod()) ? "" : ( "\nMETHOD:" + getMethod()) ).append((null == getCalScale()) ? "" : ("\nCALSCALE:" + getCalScale()))
				.append(convertToRFC2445(getEvents()))
				.append(convertToRFC2445(getTodos()))
				.append(convertToRFC2445(getFreeBusy()))
				.append('\n').append("END:").append("VCALENDAR")
				.toString();
	}

	public String toString()
	{
		// Optional Method and CalScale parts are left out when null; each component list is joined
		// by newlines through convertToString.
		return (new StringBuffer())
				.append("SOCSCalendar[")
				.append("Version: ").append(getVersion())
				.append("; ProdId: ").append(null == getProductId() ? "" : getProductId())
				.append((null == getMethod()) ? "" : ( "; Method: " + getMethod()) )
				.append((null == getCalScale()) ? "" : ( "; CalScale: " + getCalScale()))
				.append("\n")
				.append("; Events: ").append(convertToString(getEvents()))
				.append("\n")
				.append("; Todos: ").append(convertToString(getTodos()))
				.append("\n")
				.append("; FreeBusy: ").append(convertToString(getFreeBusy()))
				.append("]")
				.toString();
	}
	
	// -------------------------------------------------------------------------
	// Accessors
	// -------------------------------------------------------------------------
	
	public Properties getProperties(int which)
	{
		// Bad indices fail in checkWhich with IllegalArgumentException before the array is
		// touched.
		checkWhich(which);
		return properties[which];
	}
	
	public static void checkWhich(int which) {
		// The bounds 0 and 3 match the four slots of the properties array.
		if ((which < 0) || (which > 3)) {
			throw new IllegalArgumentException();
		}
	}
	
	public ArrayList getEvents()
	{
		return events;
	}
	
	public ArrayList getTodos()
	{
		return todos;
	}
	
	public ArrayList getFreeBusy()
	{
		return freebusys;
	}
	
	public int getErrorNum() {
		return errCode;
	}
	
	// -------------------------------------------------------------------------
	// Private methods
	// -------------------------------------------------------------------------
	/*
	 * Takes over the calendar properties of a server response
	 */
	private void refresh(SOCSResponse response) {
		// A null response leaves the cache as it is; any other response overwrites slot 1, even
		// with null, which makes the next getCalProps fetch again.
		if (null != response) {
			properties[1] = response.getProperties(1);
		}		
	}

	private String convertToRFC2445(ArrayList array) {
		String str = "";
		// str starts empty and each component's text is added after a newline, so a non-empty
		// result begins with a newline that ends the previous line in toRFC2445; an empty list
		// yields "".
		for ( int i=0; i< array.size(); i++) {
			String rfcstr = null;
			CalendarComponent comp = (CalendarComponent) array.get(i);
			if ( comp instanceof VFreeBusy ) 
				rfcstr = ((VFreeBusy)comp).toRFC2445();
			else if ( comp instanceof VEvent ) 
				rfcstr = ((VEvent)comp).toRFC2445();
			else if ( comp instanceof VTodo ) 
				rfcstr = ((VTodo)comp).toRFC2445();
			
			if ( str == null ) 
				str = new String(rfcstr);
			else 
				str = str + "\n" + (new String(rfcstr));
		}		
		return str;
	}
	
	private String convertToString(ArrayList array) {
		String str = "";
		// Uses the same joining as convertToRFC2445, but with each component's toString text.
		for ( int i=0; i< array.size(); i++) {
			String rfcstr = null;
			CalendarComponent comp = (CalendarComponent) array.get(i);
			if ( comp instanceof VFreeBusy ) 
				rfcstr = ((VFreeBusy)comp).toString();
			else if ( comp instanceof VEvent ) 
				rfcstr = ((VEvent)comp).toString();
			else if ( comp instanceof VTodo ) 
				rfcstr = ((VTodo)comp).toString();

			if ( str == null ) 
				str = new String(rfcstr);
			else 
				str = str + "\n" + (new String(rfcstr));
		}		
		return str;
	}
	
	/*
	 * Returns the session of the owning SOCSCalendarStore.
	 */
	private SOCSSession getSOCSSession() throws CalendarException {
		// The calendar works only through a SOCSCalendarStore; a store error is rewrapped as a
		// CalendarException carrying only its message.
		CalendarStore store = getStore();
		if (store instanceof SOCSCalendarStore) {
			try {
				return ((SOCSCalendarStore)store).getSOCSSession();
			} catch (CalendarStoreException e) {
				throw new CalendarException(e.getMessage());
			}
		}
		// Reached for any other store type, including a null store as passed by the constructor
		// for prefetched data.
		throw new CalendarException("Incorrect CalendarStore ");
	}

}

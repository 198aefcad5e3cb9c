/*
 * Builds a free/busy component from a start, either an end or a duration, and an array of FreeBusy
 * periods. All of these are stored as properties of the CalendarComponent base through setProperty
 * and getProperty. Each constructor stores one of DTEND and DURATION and removes the other,
 * recording the choice in hasDuration. The copy constructor clones every part, and clone delegates
 * to it. toRFC2445 writes the iCalendar block, and toString gives a readable dump of the same
 * data.
 */
package com.sun.comclient.calendar;

public class VFreeBusy extends CalendarComponent {

	/**
	 * Selects whether toRFC2445 and the copy constructor use the DURATION property or the DTEND
	 * property.
	 */
	private boolean hasDuration = false;
	/**
	 * Equals 9; toString cuts this many characters from Duration's output, turning "DURATION:PT1H"
	 * into "PT1H".
	 */
	private static final int rfcDurationPrefixLength = new String("DURATION:").length();

	public static final String FREEBUSY="FREEBUSY";
	public static final String DTEND="DTEND";

	public VFreeBusy(DateTime dtStart, DateTime dtEnd, FreeBusy[] freeBusy) throws IllegalArgumentException
	{

		// All nulls are rejected before any property is stored.
		if (null == dtStart) throw new IllegalArgumentException("input given for \"dtstart\" argument was found to be null");
		if (null == dtEnd) throw new IllegalArgumentException("input given for \"dtend\" argument was found to be null");
		if (null == freeBusy) throw new IllegalArgumentException("input given for \"freebusy\" argument was found to be null");

		setStart(dtStart);
		setProperty(DTEND, dtEnd);
		setProperty(FREEBUSY, freeBusy);
		hasDuration = false;
		removeProperty("DURATION"); // remove any previously set property

	}

	public VFreeBusy(DateTime dtStart, Duration duration, FreeBusy[] freeBusy) throws IllegalArgumentException, PropertiesException
	{

		if (null == dtStart) throw new IllegalArgumentException("input given for \"dtstart\" argument was found to be null");
		if (null == duration) throw new IllegalArgumentException("input given for \"duration\" argument was found to be null");
		if (null == freeBusy) throw new IllegalArgumentException("input given for \"freebusy\" argument was found to be null");

		setStart(dtStart);
		// setDuration may throw PropertiesException, which is why this constructor declares it.
		setDuration(duration);
		setProperty(FREEBUSY, freeBusy);
		hasDuration = true;
		removeProperty(DTEND); // remove any previously set property

	}

	public VFreeBusy(VFreeBusy vFreeBusy) throws IllegalArgumentException, PropertiesException
	{

		if (null == vFreeBusy) throw new IllegalArgumentException("input given for \"vfreebusy\" argument was found to be null");

		// copy the start
		DateTime dtStart = vFreeBusy.getStart();
		// The start is cloned so the copy does not share a DateTime with its source.
		setStart((DateTime) dtStart.clone());
		hasDuration = vFreeBusy.hasDuration();
		if (hasDuration) {

			// copy the duration
			Duration duration = vFreeBusy.getDuration();
			// Copies the duration through a round trip of its text form rather than sharing the
			// instance.
			setDuration(new Duration(duration.toRFC2445()));
			removeProperty(DTEND); // remove any previously set property
		} else {

			// copy the DTEND
			DateTime dtEnd = vFreeBusy.getEnd();
			setProperty(DTEND, dtEnd.clone());
			removeProperty("DURATION"); // remove any previously set property
		}

		// copy each property
		FreeBusy[] freeBusy = vFreeBusy.getFreeBusy();
		// Each FreeBusy is cloned into a new array, so changes to the copy's periods do not reach
		// the source.
		FreeBusy[] freeBusyNew = new FreeBusy[freeBusy.length];
		for (int i = 0; i < freeBusy.length; i++)
			freeBusyNew[i] = (FreeBusy) freeBusy[i].clone();
		setProperty(FREEBUSY, freeBusyNew);

	}

	public Object clone()
	{

		try {
			return new VFreeBusy(this);
		} catch (PropertiesException e) {
			// Returns null instead of throwing when the copy constructor reports
			// PropertiesException.
			return null;
		}

	}

	private String calendarComponentToRFC2445()
	{

		String vcalendarString = new String("");

		// append vcalendar properties to string of output object

		// append unique ID property
		String UID = getID();
		// Each appended line starts with "\n", so the result begins with a newline and has no
		// trailing one, fitting between the lines written by toRFC2445.
		if (null != UID) vcalendarString = vcalendarString + new StringBuffer().append("\n" + "UID:").append(UID).toString();

		// append opaque URI property
		String URL = getUrl();
		if (null != URL) vcalendarString = vcalendarString + new StringBuffer().append("\n" + "URL:").append(URL).toString();

		// append UTC time of object creation
		DateTime DTSTAMP = getStamp();
		if (null != DTSTAMP) vcalendarString = vcalendarString + new StringBuffer().append("\n" + "DTSTAMP:").append(DTSTAMP.toISOString()).toString();

		// append organizer property
		Organizer organizer = getOrganizer();
		if (null != organizer) vcalendarString = vcalendarString + new StringBuffer().append("\n" + organizer.toRFC2445()).toString();

		// append array of attendee properties
		Attendee[] attendee = getAttendees();
		if (null != attendee)
			for (int indexIter1 = 0; indexIter1 < attendee.length; indexIter1++)
				vcalendarString = vcalendarString + new StringBuffer().append("\n" + attendee[indexIter1].toRFC2445()).toString();

		// append array of comment properties
		String[] comment = getComments();
		if (null != comment) {
			for (int indexIter1 = 0; indexIter1 < comment.length; indexIter1++)
				vcalendarString = vcalendarString + new StringBuffer().append("\n" + ("COMMENT:") + comment[indexIter1]).toString();
		}

		// append array of contact properties
		String[] contact = getContacts();
		if (null != contact) {
			for (int indexIter1 = 0; indexIter1 < contact.length; indexIter1++)
				vcalendarString = vcalendarString + new StringBuffer().append("\n" + ("CONTACT:") + contact[indexIter1]).toString();
		}

		// append array of request status properties
		String[] requestStatus = getRequestStatus();
		if (null != requestStatus) {
			for (int indexIter1 = 0; indexIter1 < requestStatus.length; indexIter1++)
				vcalendarString = vcalendarString + new StringBuffer().append("\n" + ("RSTATUS:") + requestStatus[indexIter1]).toString();
		}
		return vcalendarString;

	}

	private String freeBusyToRFC2445(FreeBusy[] freeBusy)
	{
		if (null == freeBusy) return null;
		String freeBusyString = new String("");
		for (int i = 0; i < freeBusy.length; i++)
			freeBusyString = freeBusyString + new StringBuffer().append("\n" + freeBusy[i].toRFC2445()).toString();
		return freeBusyString;
	}

	private String freeBusyToString(FreeBusy[] freeBusy)
	{
		if (null == freeBusy) return null;
		String freeBusyString = new String("");
		for (int i = 0; i < freeBusy.length; i++)
			freeBusyString = freeBusyString + new StringBuffer().append((";\n") + freeBusy[i].toString()).toString();
		return freeBusyString;
	}

	public String toRFC2445()
	{

		// Writes DTSTART, then either the DURATION or the DTEND line, then the FREEBUSY lines,
		// then the common properties, and closes with END:VFREEBUSY.
		return new StringBuffer().append("BEGIN:VFREEBUSY").append("\n" + "DTSTART:").append(getStart().toISOString()).append(hasDuration() ? new StringBuffer().append("\n" + getDuration().toRFC2445()).toString() : new StringBuffer().append("\n" + "DTEND:").append(getEnd().toISOString()).toString()).append(freeBusyToRFC2445(getFreeBusy())).append(calendarComponentToRFC2445()).append("\n" + "END:VFREEBUSY").toString();

	}

	public String toString()
	{

		// End and duration are each printed as null when their property is absent; the duration is
		// printed without its "DURATION:" prefix.
		return new StringBuffer().append("VFreeBusy[").append("start=").append(getStart().toISOString()).append("; hasDuration=").append(hasDuration()).append("; end=").append(null == getEnd() ? null : getEnd().toISOString()).append("; duration=").append(null == getDuration() ? null : getDuration().toRFC2445().substring(rfcDurationPrefixLength)).append(freeBusyToString(getFreeBusy())).append(";\n").append(super.toString()).append("\n" + "]").toString();

	}

	public DateTime getEnd()
	{
		// Null for an instance built with a duration, because those constructors remove DTEND.
		return (DateTime) getProperty(DTEND);
	}

	public FreeBusy[] getFreeBusy()
	{
		return (FreeBusy[]) getProperty(FREEBUSY);
	}

	public boolean hasDuration()
	{
		return hasDuration;
	}

}

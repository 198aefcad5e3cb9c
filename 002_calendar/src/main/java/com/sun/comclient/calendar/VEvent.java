/*
 * Models an RFC 2445 VEVENT as a set of named properties held by the superclass, with typed
 * accessors, value checks and conversion to and from iCal text. The String constructor reads the
 * text line by line and passes each property name to a setter. For SUMMARY, DESCRIPTION, COMMENT,
 * ORGANIZER and ATTENDEE it buffers the value instead, so folded continuation lines can be joined
 * before handleMultilineProperty stores it. toRFC2445 walks the stored properties in a fixed order
 * and writes them back, and the copy constructor copies an event by parsing that output. Repeating
 * properties are held as an ArrayList under their name, created on the first add and removed once
 * emptied.
 */
package com.sun.comclient.calendar;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

/**
* This class represents the VEVENT component as defined in
* RFC 2445.
*/
public class VEvent extends CalendarComponent
				    implements SchedulingComponent
{
    /**
     * Kept in a plain field rather than as a property, so toRFC2445 does not write it and the copy
     * constructor has to carry it over separately.
     */
    private boolean	allDay = false;

    /**
    * Property name associated with the DTEND value of the
    * event.
    */
    public static final java.lang.String	DTEND = "DTEND";
    /**
     * Property name of the transparency value; the parser stores its text as is and toRFC2445
     * writes it back unchanged.
     */
    public static final java.lang.String	TRANSP = "TRANSP";

    /**
    * Lists of legal values for the status and the classification
    * of the VEVENT.
    */

    private static final Hashtable    _statusValues = new Hashtable();
    /**
     * Like _statusValues, only the keys are consulted: setStatus and setClassification look up the
     * upper-cased input and accept it when the lookup is non-null.
     */
    private static final Hashtable    _classificationValues = new Hashtable();

    /**
     * Status value tentative 
     */
    public final static String STATUS_TENTATIVE = "TENTATIVE";

    /**
     * Status value confirmed
     */
    public final static String STATUS_CONFIRMED = "CONFIRMED";

    /**
     * Status value cancelled
     */ 
    public final static String STATUS_CANCELLED = "CANCELLED";

    static {
        // Keys are upper-case because both checks upper-case their argument before the lookup; the
        // mapped strings are never read in this class.
        _statusValues.put(STATUS_TENTATIVE, "Dummy1");
        _statusValues.put(STATUS_CONFIRMED, "Dummy2");
        _statusValues.put(STATUS_CANCELLED, "Dummy3");

        // Values starting with X are accepted by setClassification without needing an entry here.
        _classificationValues.put("CONFIDENTIAL", "Dummy1");
        _classificationValues.put("PRIVATE", "Dummy2"); 
        _classificationValues.put("PUBLIC", "Dummy3");
    }

    /**
    * Constructors.
    */ 

    public VEvent() {
	super();
    }

    /**
     * Sets DTEND through setEndTime, which throws only while DURATION is present; such an
     * exception is dropped here and the event is left without an end.
     */
    public VEvent(DateTime start, DateTime end) {
        super(start);
        try {
            setEndTime(end);
        } catch (PropertiesException e) {
        }
    }

    public VEvent(DateTime start, DateTime end, String summary) {
        this(start, end);
        setSummary(summary);
    }

    /**
     * Runs the implicit no-argument superclass constructor and marks the event all-day; no end or
     * duration is set.
     */
    public VEvent(DateTime date, String summary) {
        setStartTime(date);
        setSummary(summary);
        setAllDay(true);
    }

    public VEvent(String id, DateTime start, DateTime end, 
        String summary, String description) {
        // Chains through the start/end/summary constructor, then sets UID and DESCRIPTION on top.
        this(start, end, summary);
        setID(id);
        setDescription(description);
    }

    public VEvent(DateTime start, DateTime end, String summary, 
        String description) {
        this(start, end, summary);
        setDescription(description);
    }

    /**
     * Split a string into at most max parts; the last part keeps
     * the rest of the string.
     */
    private String[] _split(String src, char del, int max) {
        // Example: "DTSTART;TZID=X:20000101" with ':' and max 2 gives {"DTSTART;TZID=X",
        // "20000101"}, and "A:b:c" gives {"A", "b:c"}. With no delimiter the result is {src,
        // null}, because the array always has max slots and unfilled ones stay null.
        String[] ret = new String[max];
        int si=0, di=0, fi=0;
        for (si=0; si<src.length(); si++) {
            char c = src.charAt(si);
            if (c == del) {
                // Once max-1 parts are cut, the loop stops, so any further delimiters stay inside
                // the final part.
                if (di<max-1) {
                    ret[di++]=src.substring(fi, si);
                    fi=si+1;
                }
                else break;
            }
        }
        // Whatever follows the last cut, possibly an empty string, becomes the final part.
        if (di<max) ret[di]=src.substring(fi, src.length());
        return ret;
    }


    /**
     * Handle all the multi-line properties.
     */
    public void handleMultilineProperty(String s_name, String s_value) throws PropertiesException {
        // Receives the joined text of a buffered property once its folded lines are complete.
        // ORGANIZER and ATTENDEE get the whole original line, parameters included, because the
        // constructor buffers str for them. DESCRIPTION and SUMMARY are unescaped, COMMENT is
        // stored as read, and any other name is ignored.
        if (s_name.equals("ORGANIZER")) {
            setOrganizer(new Organizer(s_value));
        } else if (s_name.equals("ATTENDEE")) {
            addAttendee(new Attendee(s_value));
        } else if (s_name.equals("DESCRIPTION")) {
            setDescription(ICalendar.unescape(s_value));
        } else if (s_name.equals("COMMENT")) {
            addComment(s_value);
        } else if (s_name.equals("SUMMARY")) {
            setSummary(ICalendar.unescape(s_value));
        }
    }

    /**
    * Constructor that takes an RFC 2445 format iCal string
    * as its input.
    */
    public VEvent(String iCal) throws IllegalArgumentException,
                                      PropertiesException {
        // The first line must be BEGIN:VEVENT, and reading continues until a line equal to
        // END:VEVENT, ignoring case. Lines in between are either property lines or folded
        // continuations that start with whitespace.
        BufferedReader 
        reader = new BufferedReader(new StringReader(iCal));
        String str = null;
        StreamTokenizer st = null;
        int ch = 0;
        StringBuffer s_current = null;
        String s_name = null;
        String tkns[] = null;

        try {
            str = reader.readLine();

            // By default StreamTokenizer treats letters as word characters and ':' as an ordinary
            // character, so BEGIN:VEVENT yields a word, the ':' token type, then a word. Case is
            // ignored for both words.
            st = new StreamTokenizer(new StringReader(str));

            if ((st.nextToken() != StreamTokenizer.TT_WORD)
                || !(st.sval.equalsIgnoreCase("BEGIN"))) {
                throw new IllegalArgumentException("Invalid VEVENT" +
                " format,incorrect BEGIN block(RFC2445)");
            }

            ch = st.nextToken();

            if (ch != ':') {
                throw new IllegalArgumentException("Invalid VEVENT" +
                " format,incorrect BEGIN block(RFC2445)");
            }

            if (st.nextToken() != StreamTokenizer.TT_WORD
                || !st.sval.equalsIgnoreCase("VEVENT")) {
                throw new IllegalArgumentException("Invalid VEVENT" +
                " format,incorrect BEGIN block(RFC2445)");
            }

            /* Loops until END:VEVENT */

            while (!(str = reader.readLine()).equalsIgnoreCase("END:VEVENT")) {

                /* Unfold line */

                if (Character.isWhitespace(str.charAt(0))) {
                    // A continuation is trimmed of surrounding whitespace and appended to the
                    // property being buffered. When nothing is buffered, for example after UID or
                    // an unrecognised name, the continuation is dropped.
                    if (s_current != null) {
                        /* Trim off the space */
                        s_current.append(str.trim());
                    }
                    continue;
                }
                
                /* The previous multi-line property has ended */
                if (s_name != null && s_current != null) {
                    // The flush happens before s_name is overwritten below, so the buffered text
                    // is stored under the name of the property it was read from.
                    handleMultilineProperty(s_name, s_current.toString());
                    s_current = null;
                }

                /* Not a wrapped line. Parse the key */
                st = new StreamTokenizer(new StringReader(str));

                // The first token becomes the property name. ';' is ordinary, so DTSTART;TZID=...
                // yields DTSTART, and '-' counts as a number character kept inside words, so
                // RECURRENCE-ID stays whole. A line not starting with a word leaves sval null, and
                // the resulting exception reaches the last catch.
                st.nextToken();
                s_name = st.sval.toUpperCase();

                /* Parse the line */
                tkns = _split(str, ':', 2);

                if (tkns.length != 2) {
                    throw new IllegalArgumentException("Invalid VEVENT" +
                    " format(check " + s_name+ "tag)");
                }

                // tkns[1] is everything after the first colon, or null when the line has none.
                // Parameters before the colon are not passed to the single-line setters, and names
                // matched by none of the branches below are skipped.
                if (s_name.equals("UID")) {
                    setID(tkns[1]);
                } else if (s_name.equals("DTSTART")) {
                    setStartTime(new DateTime(tkns[1]));
                } else if (s_name.equals("SUMMARY")) {
                    // SUMMARY, DESCRIPTION and COMMENT start a buffer holding only the value,
                    // completed by continuation lines and stored at the next flush.
                    s_current = new StringBuffer(tkns[1]);
                } else if (s_name.equals("DTEND")) {
                    setEndTime(new DateTime(tkns[1]));
                } else if (s_name.equals("DURATION")) {
                    setDuration(new Duration(tkns[1]));
                } else if (s_name.equals("DESCRIPTION")) {
                    s_current = new StringBuffer(tkns[1]);
                } else if (s_name.equals("LOCATION")) {
                    setLocation(ICalendar.unescape(tkns[1]));
                } else if (s_name.equals("CLASS")) {
                    setClassification(tkns[1]);
                } else if (s_name.equals("DTSTAMP")) {
                    setStamp(new DateTime(tkns[1]));
                } else if (s_name.equals("SEQUENCE")) {
                    // Integer.parseInt throws NumberFormatException, a subclass of
                    // IllegalArgumentException, so a bad number leaves through the first catch
                    // unwrapped.
                    setSequence(Integer.parseInt(tkns[1]));
                } else if (s_name.equals("PRIORITY")) {
                    setPriority(Integer.parseInt(tkns[1]));
                } else if (s_name.equals("RECURRENCE-ID")) {
                    setProperty("RECURRENCE-ID",new DateTime(tkns[1]));
                } else if (s_name.equals(TRANSP)) {
                    setProperty(TRANSP,tkns[1]);
                } else if (s_name.equals("ORGANIZER")) {
                    // ORGANIZER and ATTENDEE buffer the entire line, name and parameters included,
                    // since handleMultilineProperty builds Organizer and Attendee from that full
                    // text.
                    s_current = new StringBuffer(str);
                } else if (s_name.equals("ATTENDEE")) {
                    s_current = new StringBuffer(str);
                } else if (s_name.equals("EXDATE")) {
                    addExceptionDate(new DateTime(tkns[1]));
                } else if (s_name.equals("EXRULE")) {
                    addExceptionRule(new RecurrencePattern(tkns[1]));
                } else if (s_name.equals("RDATE")) {
                    addRecurrenceDate(new DateTime(tkns[1]));
                } else if (s_name.equals("RRULE")) {
                    addRecurrenceRule(new RecurrencePattern(tkns[1]));
                } else if (s_name.equals("STATUS")) {
                    setStatus(tkns[1]);
                } else if (s_name.equals("GEO")) {
                    setGeo(tkns[1]);
                } else if (s_name.equals("CREATED")) {
                    setProperty("CREATED", new DateTime(tkns[1]));
                } else if (s_name.equals("LAST-MODIFIED")) {
                    setProperty("LAST-MODIFIED", new DateTime(tkns[1]));
                } else if (s_name.equals("ATTACH")) {
                    // The whole line, not just the value, is passed to Attach, with "RFC" as the
                    // first argument.
                    addAttachment(new Attach("RFC", str));
                } else if (s_name.equals("COMMENT")) {
                    s_current = new StringBuffer(tkns[1]);
                } else if (s_name.equals("CATEGORIES")) {
                    addCategory(tkns[1]);
                } else if (s_name.equals("CONTACT")) {
                    addContact(tkns[1]);
                } else if (s_name.equals("REQUEST-STATUS") || s_name.equals("RSTATUS")) {
                    // Both spellings go to addRequestStatus; toRFC2445 writes every entry back
                    // under the name RSTATUS.
                    addRequestStatus(tkns[1]);
                } else if (s_name.equals("RELATED-TO")) {
                    addRelatedTo(tkns[1]);
                } else if (s_name.equals("RESOURCES")) {
                    addResource(tkns[1]);
                } else if (str.equals("BEGIN:VALARM")) {
                    StringBuffer val = null;
		    
                    val = new StringBuffer("BEGIN:VALARM" + "\n");
                    
                    while (!(str = reader.readLine()).equals("END:VALARM"))
                        val.append(str+"\n");

                    val.append("END:VALARM");

                    addAlarmComponent(new VAlarm(this,val.toString()));
                }
            } 

            /* Handle the dangling properties */
            if (s_name != null && s_current != null) 
                handleMultilineProperty(s_name, s_current.toString());
            
        }
        catch (IllegalArgumentException e) {
            // Rejections from the setters and format errors raised above pass through unchanged.
            throw e;
        }
        catch (PropertiesException e) {
            throw e;
        }
        catch (Exception e) {
            // Any other exception is wrapped with its cause kept. Examples are an I/O error,
            // readLine returning null because END:VEVENT never came, or an empty line failing
            // charAt(0).
            throw new IllegalArgumentException("Invalid VEVENT" +
            " format(RFC2445)", e);
	}
    }

    public VEvent(VEvent e) throws IllegalArgumentException,
                                   PropertiesException {
        // Copies by writing e out as RFC 2445 text and parsing it back; allDay is not part of that
        // text, so it is set afterwards.
        this(e.toRFC2445());
        this.setAllDay(e.isAllDay());
    }

    /**
    * Convenience methods working with the calendar component
    * start time property.
    */
    public DateTime getStartTime() {
	return getStart();
    }

    public void setStartTime(DateTime start) {
	setStart(start);
    }

    /**
    * Convenience methods working with the event end time property.
    */
    public DateTime getEndTime() {
	return (DateTime)getProperty(DTEND);
    }

    public void setEndTime(DateTime end) throws PropertiesException {
	// DTEND and DURATION exclude each other: each setter refuses with code 1 while the other is
	// present, so switching from one to the other needs the existing property removed first.
	if (hasProperty("DURATION"))
	    throw new PropertiesException(1);
	setProperty(DTEND, end);
    }

    public void setDuration(Duration duration) throws PropertiesException {
	if (hasProperty(DTEND))
	    throw new PropertiesException(1);
	setProperty("DURATION", duration);
    }

    public VAlarm[] getAlarmComponents() {
	// The list getters share one pattern: an ArrayList stored under the property name, null when
	// none are set, and a new array copied out on each call, so changing the array does not touch
	// the stored list.
	ArrayList list = (ArrayList)getProperty("ALARM");
	if (list == null) 
	    return null;
	return (VAlarm[])list.toArray(new VAlarm[list.size()]);
    }

    public void addAlarmComponent(VAlarm alarm) {	
	ArrayList list = (ArrayList)getProperty("ALARM");
	// The list is stored only on the first add; later adds append to the list that getProperty
	// returns.
	if (null == list) {
	    list = new ArrayList();
	    list.add(alarm);
	    setProperty("ALARM", list);
	} else
	    list.add(alarm);
    }

    public void removeAlarmComponent(VAlarm alarm) {
	ArrayList list = (ArrayList)getProperty("ALARM");
	if (null != list) {
	    int index = -1;
	    // indexOf compares with equals, so an equal but distinct alarm is removed. Only the first
	    // match goes, and an emptied list drops the property so hasProperty and the getter report
	    // none.
	    index = list.indexOf(alarm);
	    if (-1 != index) {
		list.remove(index);
		if (list.size() <= 0)
		    removeProperty("ALARM");
	    }
	}
    }
 
    public void removeAllAlarmComponents() {
	removeProperty("ALARM");
    }

    public Attach[] getAttachments() {
	// Same list pattern as the alarms, under the ATTACH name.
	ArrayList list = (ArrayList)getProperty("ATTACH");
	if (list == null) 
	    return null;
	return (Attach[])list.toArray(new Attach[list.size()]);
    }

    public void  addAttachment(Attach attach) {	
	ArrayList list = (ArrayList)getProperty("ATTACH");
	if (null == list) {
	    list = new ArrayList();
	    list.add(attach);
	    setProperty("ATTACH", list);
	} else
	    list.add(attach);
    }

    public void removeAttachment(Attach attach) {
	ArrayList list = (ArrayList)getProperty("ATTACH");
	if (null != list) {
	    int index = -1;
	    index = list.indexOf(attach);
	    if (-1 != index) {
		list.remove(index);
		if (list.size() <= 0)
		    removeProperty("ATTACH");
	    }
	}
    }

    public void removeAllAttachments() {
	removeProperty("ATTACH");
    }

    public String[] getCategories() {
	ArrayList list = (ArrayList)getProperty("CATEGORIES");
	if (list == null) 
	    return null;
	return (String[])list.toArray(new String[list.size()]);
    }

    public void addCategory(String s_category) {
	// Each category is one entry written back as its own CATEGORIES line; a comma-separated value
	// is kept whole, not split.
	ArrayList list = (ArrayList)getProperty("CATEGORIES");
	if (null == list) {
	    list = new ArrayList();
	    list.add(s_category);
	    setProperty("CATEGORIES", list);
	} else
	    list.add(s_category);
    }

    public void removeCategory(String s_category) {
	ArrayList list = (ArrayList)getProperty("CATEGORIES");
	if (null != list) {
	    int index = -1;
	    index = list.indexOf(s_category);
	    if (-1 != index) {
		list.remove(index);
		if (list.size() <= 0)
		    removeProperty("CATEGORIES");
	    }
	}
    }
 
    public void removeAllCategories() {
	removeProperty("CATEGORIES");
    }

    public String getClassification() {
	return (String)getProperty("CLASS");
    }

    public void setClassification(String classification) throws PropertiesException {
        // Accepts a value whose upper-cased form starts with X or is in _classificationValues, and
        // stores it upper-cased. For example "private" becomes "PRIVATE" and "x-team" becomes
        // "X-TEAM", while anything else throws code 2.
        if (! classification.toUpperCase().startsWith("X") && 
            _classificationValues.get(classification.toUpperCase()) == null)
            throw new PropertiesException(2);
	setProperty("CLASS", classification.toUpperCase());
    }

    public DateTime getCreated() {
	return (DateTime)getProperty("CREATED");
    }

    public String getDescription() {
	return (String)getProperty("DESCRIPTION");
    }

    public void setDescription(String desc) {
	setProperty("DESCRIPTION", desc);
    }

    public DateTime getLastModified() {
        return (DateTime)getProperty("LAST-MODIFIED");
    }

    public void setLastModified(DateTime dt) {
        setProperty("LAST-MODIFIED", dt);
    }

    public String getLocation() {
	return (String)getProperty("LOCATION");
    }

    public void setLocation(String loc) {
	setProperty("LOCATION", loc);
    }

    public String getGeo() {
        return (String)getProperty("GEO");
    }
   
    public void setGeo(String geo) throws PropertiesException {
        int c = -1;
        // Requires a ';' separator with a parseable float on each side. For example
        // "37.38;-122.08" is stored exactly as given, while "37.38" or "a;b" throws code 2.
        c = geo.indexOf(";");
        if (c == -1)
            throw new PropertiesException(2);

        /* Both parts must be numbers */
        try {
            new Float(geo.substring(0,c));
            new Float(geo.substring(c+1));
        } catch (NumberFormatException e) {
            throw new PropertiesException(2);
        }

        setProperty("GEO", geo);
    }

    public int getPriority() {
	// Returns -1 when unset, a value setPriority never stores, so callers can tell absence from
	// priority 0.
	Integer i = (Integer)getProperty("PRIORITY");
	if (i == null)
	    return -1;
	return i.intValue();
    }

    public void setPriority(int p) throws PropertiesException {
        // Accepts 0 through 9 inclusive; 10 or -1 throw PropertiesException with code 2, the code
        // every value check in this class uses.
        if (p > 9 || p < 0)
            throw new PropertiesException(2);
	setProperty("PRIORITY", new java.lang.Integer(p));
    }

    public DateTime getRecurrenceID() {
        return (DateTime)getProperty("RECURRENCE-ID");
    }

    public String[] getRelatedTos() {
	ArrayList list = (ArrayList)getProperty("RELATED-TO");
	if (null == list) 
	    return null;
	return (String[])list.toArray(new String[list.size()]);
    }

    public void addRelatedTo(String s_ref) {
	ArrayList list = (ArrayList)getProperty("RELATED-TO");
	if (null == list) {
	    list = new ArrayList();
	    list.add(s_ref);
	    setProperty("RELATED-TO", list);
	} else
	    list.add(s_ref);
    }

    public void removeRelatedTo(String s_ref) {
	ArrayList list = (ArrayList)getProperty("RELATED-TO");
	if (null != list) {
	    int index = -1;
	    index = list.indexOf(s_ref);
	    if (-1 != index) {
		list.remove(index);
		if (list.size() <= 0)
		    removeProperty("RELATED-TO");
	    }
	}
    }

    public void removeAllRelatedTos() {
	removeProperty("RELATED-TO");
    }
   
    public String[] getResources() {
	ArrayList list = (ArrayList)getProperty("RESOURCES");
	if (null == list) 
	    return null;
	return (String[])list.toArray(new String[list.size()]);
    }

    public void addResource(String s_resource) {
	ArrayList list = (ArrayList)getProperty("RESOURCES");
	if (null == list) {
	    list = new ArrayList();
	    list.add(s_resource);
	    setProperty("RESOURCES", list);
	} else
	    list.add(s_resource);
    }

    public void removeResource(String s_resource) {
	ArrayList list = (ArrayList)getProperty("RESOURCES");
	if (null != list) {
	    int index = -1;
	    index = list.indexOf(s_resource);
	    if (-1 != index) {
		list.remove(index);
		if (list.size() <= 0)
		    removeProperty("RESOURCES");
	    }
	}
    }
 
    public void removeAllResources() {
	removeProperty("RESOURCES");
    }

    public int getSequence() {
	// setSequence accepts any int, so a stored -1 reads the same as no sequence at all.
	Integer i = (Integer)getProperty("SEQUENCE");
	if (i == null)
	    return -1;
	return i.intValue();
    }

    public void setSequence(int sequence) {
	setProperty("SEQUENCE", new java.lang.Integer(sequence));
    }

    public String getStatus() {
	return (String)getProperty("STATUS");
    }

    public void setStatus(String status) throws PropertiesException {
        // The check ignores case and the stored value is upper-cased, so "confirmed" is kept as
        // "CONFIRMED"; anything outside the three STATUS constants throws code 2.
        if (_statusValues.get(status.toUpperCase()) != null)
            setProperty("STATUS", status.toUpperCase());
        else
            throw new PropertiesException(2);
    }

    public String getSummary() {
	return (String)getProperty("SUMMARY");
    }

    public void setSummary(String summary) {
	setProperty("SUMMARY", summary);
    }

    public DateTime[] getExceptionDates() {
	ArrayList list = (ArrayList)getProperty("EXDATE");
	if (list == null) 
	    return null;
	return (DateTime[])list.toArray(new DateTime[list.size()]);
    }

    public void addExceptionDate(DateTime e) {
	// One entry per EXDATE line read or per call; duplicates are kept, since the list does not
	// check for them.
	ArrayList list = (ArrayList)getProperty("EXDATE");
	if (null == list) {
	    list = new ArrayList();
	    list.add(e);
	    setProperty("EXDATE", list);
	} else
	    list.add(e);
    }

    public void removeExceptionDate(DateTime e) {
	ArrayList list = (ArrayList)getProperty("EXDATE");
	if (null != list) {
	    int index = -1;
	    index = list.indexOf(e);
	    if (-1 != index) {
		list.remove(index);
		if (list.size() <= 0)
		    removeProperty("EXDATE");
	    }
	}
    }
 
    public void removeAllExceptionDates() {
	removeProperty("EXDATE");
    }

    public RecurrencePattern[] getExceptionRules() {
	ArrayList list = (ArrayList)getProperty("EXRULE");
	if (null == list) 
	    return null;
	return (RecurrencePattern[])list.toArray(new RecurrencePattern[list.size()]);
    }

    public void addExceptionRule(RecurrencePattern exrule) {
	ArrayList list = (ArrayList)getProperty("EXRULE");
	if (null == list) {
	    list = new ArrayList();
	    list.add(exrule);
	    setProperty("EXRULE", list);
	} else
	    list.add(exrule);
    }

    public void removeExceptionRule(RecurrencePattern exrule) {
	ArrayList list = (ArrayList)getProperty("EXRULE");
	if (null != list) {
	    int index = -1;
	    index = list.indexOf(exrule);
	    if (-1 != index) {
		list.remove(index);
		if (list.size() <= 0)
		    removeProperty("EXRULE");
	    }
	}
    }
 
    public void removeAllExceptionRules() {
	removeProperty("EXRULE");
    }

    public DateTime[] getRecurrenceDates() {
	ArrayList list = (ArrayList)getProperty("RDATE");
	if (list == null) 
	    return null;
	return (DateTime[])list.toArray(new DateTime[list.size()]);
    }

    /**
     * Recurrence dates use the same list pattern under RDATE and are written back one RDATE line
     * each.
     */
    public void addRecurrenceDate(DateTime r) {
	ArrayList list = (ArrayList)getProperty("RDATE");
	if (null == list) {
	    list = new ArrayList();
	    list.add(r);
	    setProperty("RDATE", list);
	} else
	    list.add(r);
    }

    public void removeRecurrenceDate(DateTime r) {
	ArrayList list = (ArrayList)getProperty("RDATE");
	if (null != list) {
	    int index = -1;
	    index = list.indexOf(r);
	    if (-1 != index) {
		list.remove(index);
		if (list.size() <= 0)
		    removeProperty("RDATE");
	    }
	}
    }
 
    public void removeAllRecurrenceDates() {
	removeProperty("RDATE");
    }

    public RecurrencePattern[] getRecurrenceRules() {
	ArrayList list = (ArrayList)getProperty("RRULE");
	if (null == list) 
	    return null;
	return (RecurrencePattern[])list.toArray(new RecurrencePattern[list.size()]);
    }

    public void addRecurrenceRule(RecurrencePattern rule) {
	ArrayList list = (ArrayList)getProperty("RRULE");
	if (null == list) {
	    list = new ArrayList();
	    list.add(rule);
	    setProperty("RRULE", list);
	} else
	    list.add(rule);
    }

    public void removeRecurrenceRule(RecurrencePattern rule) {
	ArrayList list = (ArrayList)getProperty("RRULE");
	if (null != list) {
	    int index = -1;
	    // Matching uses RecurrencePattern's equals, so whether an equal but separately built rule
	    // is found depends on that class.
	    index = list.indexOf(rule);
	    if (-1 != index) {
		list.remove(index);
		if (list.size() <= 0)
		    removeProperty("RRULE");
	    }
	}
    }
 
    public void removeAllRecurrenceRules() {
	removeProperty("RRULE");
    }

    /**
    * Whether this is an all-day event.
    */
    public boolean isAllDay() {
	return allDay;
    }
    
    public void setAllDay(boolean allDay) {
	this.allDay = allDay;
    }

    public String toString() {
	// Wraps the superclass text with the allDay flag, since that flag is not among the properties
	// the superclass prints.
	return "VEvent[" + super.toString() + "\", " + 
               "allDay=\"" + allDay + "\"]";
    }

    public String toRFC2445() {
        // Lines are joined with "\n", with no trailing newline and no folding. Each property is
        // written only when present, and repeating ones get one line per entry.
        String s_retval = "BEGIN:VEVENT";
        
        if (hasProperty("UID"))
            s_retval += "\n" + "UID" + ":" + getID();

        if (hasProperty("DTSTART"))
            s_retval += "\n" + "DTSTART" + ":" + getStartTime().toISO8601();

        // SUMMARY, DESCRIPTION and LOCATION are escaped here to match the unescape the parser
        // applies when reading them.
        if (hasProperty("SUMMARY"))
            s_retval += "\n" + "SUMMARY" + ":" + 
            ICalendar.escape(getSummary());

        if (hasProperty(DTEND))
            s_retval += "\n" + DTEND + ":" + 
                getEndTime().toISO8601();

        // No DURATION: prefix is added here; the text from Duration.toRFC2445 is written as the
        // whole line.
        if (hasProperty("DURATION"))
            s_retval += "\n" + 
                getDuration().toRFC2445();

        if (hasProperty("DESCRIPTION"))
            s_retval += "\n" + "DESCRIPTION" + ":" + 
            ICalendar.escape(getDescription());

        if (hasProperty("LOCATION"))
            s_retval += "\n" + "LOCATION" + ":" + 
                ICalendar.escape(getLocation());
        if (hasProperty("CLASS"))
            s_retval += "\n" + "CLASS" + ":" + getClassification();

        if (hasProperty("DTSTAMP"))
            s_retval += "\n" + "DTSTAMP" + ":" + getStamp().toISO8601();

        if (hasProperty("SEQUENCE"))
            s_retval += "\n" + "SEQUENCE" + ":" + 
                Integer.toString(getSequence());
 
        if (hasProperty("PRIORITY"))
            s_retval += "\n" + "PRIORITY" + ":" + 
                Integer.toString(getPriority()); 

        if (hasProperty("RECURRENCE-ID"))
            s_retval += "\n" + "RECURRENCE-ID" + ":" + 
                getRecurrenceID().toISO8601();

        if (hasProperty(TRANSP))
            s_retval += "\n" + TRANSP + ":" +
                        (String)getProperty(TRANSP);

        // Organizer and attendees write their own complete lines, matching the parser, which hands
        // them whole lines.
        if (hasProperty("ORGANIZER"))
            s_retval += "\n" + getOrganizer().toRFC2445();

	if (hasAttendee()) {
	    Attendee[] ats = getAttendees();
	    for (int i=0; i<ats.length; i++)
	        s_retval += "\n" + ats[i].toRFC2445();
	}

        if (hasProperty("EXDATE")) {
	    DateTime[] dts = getExceptionDates();
	    for (int i=0; i<dts.length; i++)
	        s_retval += "\n" + "EXDATE" + ":" + 
                dts[i].toISO8601();
        }

        if (hasProperty("EXRULE")) {
	    RecurrencePattern[] rs = getExceptionRules();
	    for (int i=0; i<rs.length; i++)
	        s_retval += "\n" + "EXRULE" + ":" + 
                rs[i].generatePattern();
        }

        if (hasProperty("RDATE")) {
	    DateTime[] dts = getRecurrenceDates();
	    for (int i=0; i<dts.length; i++)
	        s_retval += "\n" + "RDATE" + ":" + 
                dts[i].toISO8601();
        }

        if (hasProperty("RRULE")) {
	    RecurrencePattern[] rs = getRecurrenceRules();
	    for (int i=0; i<rs.length; i++)
	        s_retval += "\n" + "RRULE" + ":" + 
                rs[i].generatePattern();
        }

        if (hasProperty("STATUS"))
            s_retval += "\n" + "STATUS" + ":" + getStatus();

        if (hasProperty("GEO"))
            s_retval += "\n" + "GEO" + ":" + getGeo();

        if (hasProperty("CREATED"))
            s_retval += "\n" + "CREATED" + ":" + 
                ((DateTime)getProperty("CREATED")).toISO8601();
        
        if (hasProperty("LAST-MODIFIED"))
            s_retval += "\n" + "LAST-MODIFIED" + ":" + 
                ((DateTime)getProperty("LAST-MODIFIED")).toISO8601();

	// Each alarm writes its own block, which the parser picks up by the exact BEGIN:VALARM line.
	if (hasProperty("ALARM")) {
	    VAlarm[] als = getAlarmComponents();
	    for (int i=0; i<als.length; i++)
	        s_retval += "\n" + als[i].toRFC2445();
	}

	if (hasProperty("ATTACH")) {
	    Attach[] as = getAttachments();
	    for (int i=0; i<as.length; i++)
	        s_retval += "\n" + as[i].toRFC2445();
        }
                                                 
	if (hasProperty("CATEGORIES")) {
	    String[] cs = getCategories();
	    for (int i=0; i<cs.length; i++)
	        s_retval += "\n" + "CATEGORIES" + ":" + cs[i];
        }

	// Comments are written without escaping, matching handleMultilineProperty, which stores them
	// without unescaping.
	if (hasProperty("COMMENT")) {
	    String[] comment = getComments();
	    for (int i=0; i<comment.length; i++)
	        s_retval += "\n" + "COMMENT" + ":" + comment[i];
	}

	if (hasProperty("CONTACT")) {
	    String[] contact = getContacts();
	    for (int i=0; i<contact.length; i++)
	        s_retval += "\n" + "CONTACT" + ":" + contact[i];
	}

	// Stored under REQUEST-STATUS but written as RSTATUS; the parser accepts either name.
	if (hasProperty("REQUEST-STATUS")) {
	    String[] grs = getRequestStatus();
	    for (int i=0; i<grs.length; i++)
	        s_retval += "\n" + "RSTATUS" + ":" + grs[i];
	}

	if (hasProperty("RELATED-TO")) {
	    String[] relto = getRelatedTos();
	    for (int i=0; i<relto.length; i++)
	        s_retval += "\n" + "RELATED-TO" + ":" + relto[i];
	}

	if (hasProperty("RESOURCES")) {
	    String[] resources = getResources();
	    for (int i=0; i<resources.length; i++)
	        s_retval += "\n" + "RESOURCES" + ":" + resources[i];
	}

        return (s_retval + "\n" + "END:VEVENT");
    }

    /**
    * Reads an iCal VEVENT from the file named by the first argument
    * and prints it back in RFC 2445 format.
    */ 

public static void main(String[] args) {
    try {
        // Reads at most 2048 characters in a single read call, so only the start of a longer file
        // is parsed, and the text must begin with the BEGIN:VEVENT line.
        char[]  buf = new char[2048];
        int    len = new FileReader(args[0]).read(buf, 0, 2048);
        String iCal = new String(buf, 0, len);
        VEvent event = new VEvent(iCal);
        System.out.println(event.toRFC2445());
    } catch (Exception e) {
        // Any failure, such as a missing argument, an unreadable file or a parse error, is printed
        // rather than rethrown.
        e.printStackTrace();
    }
}

}

/*
 * Converts calendar events between the calendar server's representation and the VEvent model it
 * extends. On the way in, parse reads server XML through SOCSParser and keeps the first event,
 * while loadFromStream takes a Properties table keyed by server field names and maps each entry
 * onto VEvent setters, turning date strings into DateTime values in a chosen time zone. On the way
 * out, parseToSOCS appends the event's fields to a caller's list as "name=value" request strings.
 * The hasRecurrenceChanged flag records whether a public recurrence modifier ran. Loading adds
 * recurrence values through private overloads, so server data does not set that flag. The iTIP
 * method and time zone ID are kept as extended properties under the METHOD and TIMEZONE keys.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.Attach;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.RecurrencePattern;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.VEvent;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A subclass of a VEvent. This class adds elements from other iCal
 * elements that are supported by Sun One Calendar server, but are
 * absent from standard VEVENT.
 */
public class SOCSEvent extends VEvent
{
    /**
     * Property key for the iTIP method name; the copy constructor copies it and parseToSOCS turns
     * it into a numeric method code.
     */
    public static String METHOD = "X-JCAPI-COMPONENTPROPS-METHOD";
    /**
     * Property key for the time zone ID string; the copy constructor copies it and parseToSOCS
     * sends it unchanged as tzid.
     */
    public static String TIMEZONE = "X-JCAPI-COMPONENTPROPS-TZID";

    /**
     * Set to true by every public add or remove of a recurrence or exception rule or date. The
     * private overloads assign their argument rather than OR it in, so a load that passes false
     * clears an earlier true.
     */
    private boolean hasRecurrenceChanged = false;

    public SOCSEvent()
    {
        super();
        // Field initializers run after super() returns, so the field is already false here; this
        // assignment restates that value.
        hasRecurrenceChanged = false; // created a new vevent
    }

    public SOCSEvent(String component) throws IllegalArgumentException,
            PropertiesException
    {
        // Even if the superclass constructor reaches an overridden recurrence method while reading
        // the component, the field initializer runs afterwards and leaves the flag false.
        super(component);
    }

    public SOCSEvent(DateTime start, DateTime end)
    {
        super(start, end);
        hasRecurrenceChanged = false;
    }

    public SOCSEvent(DateTime start, DateTime end, String summary)
    {
        super(start, end, summary);
        hasRecurrenceChanged = false; // created a new vevent
    }

    public SOCSEvent(DateTime date, String summary)
    {
        super(date, summary);
        hasRecurrenceChanged = false; // created a new vevent
    }

    public SOCSEvent(String uid, DateTime start, DateTime end, String summary,
            String description)
    {
        super(uid, start, end, summary, description);
        hasRecurrenceChanged = false;
    }

    public SOCSEvent(DateTime start, DateTime end, String summary,
            String description)
    {
        super(start, end, summary, description);
        hasRecurrenceChanged = false; // created a new vevent
    }

    public SOCSEvent(VEvent e) throws IllegalArgumentException,
            PropertiesException
    {
        // After super(e) returns, the field initializer resets the flag to false, so the
        // assignment below is what sets the copy's final value.
        super(e);
        // Both values are read back with a cast to String, so a non-String value under either key
        // throws ClassCastException.
        if (e.hasProperty(METHOD))
            setMethod((String)e.getProperty(METHOD));

        if (e.hasProperty(TIMEZONE))
            setTimeZone((String)e.getProperty(TIMEZONE));

        // A SOCSEvent source passes on its pending-change state, so a copy of an edited event
        // still reports the recurrence as changed; a plain VEvent source starts unchanged.
        if (e instanceof SOCSEvent)
            hasRecurrenceChanged = ((SOCSEvent)e).hasRecurrenceChanged();
        else
            hasRecurrenceChanged = false;
    }

    /**
     * Builds a SOCSParser bound to tz, parses the reader's XML and returns the first event found.
     * Any further events are discarded, and null is returned when there are none.
     */
    public static VEvent parse(Reader r, TimeZone tz)
            throws IllegalArgumentException, PropertiesException, SAXException,
            IOException
    {
        // The raw List holds VEvent values; the cast below relies on that.
        List evs = new SOCSParser(tz).parse(new InputSource(r)).getEvents();

        VEvent ev = null;
        // With an empty list, size is 0, the branch is skipped and the method returns null.
        int size = evs.size();
        if (size > 0)
        {
            ev = (VEvent)evs.get(0);
        }
        return ev;
    }

    /**
     * Command-line check: parses the server XML file named by the first argument and prints the
     * event as RFC 2445 text.
     */
    public static void main(String args[])
    {
        try
        {
            char cArr[] = new char[2048];
            // One read call into a 2048-character buffer, so at most 2048 characters are used. At
            // end of file read returns -1, and the String constructor below then throws; the catch
            // reports it.
            int len = new FileReader(args[0]).read(cArr, 0, 2048);

            String buffer = new String(cArr, 0, len);

            // Times are interpreted in the JVM's default zone; a null result from parse makes the
            // toRFC2445 call throw, and the catch handles it.
            VEvent evt = SOCSEvent.parse(new StringReader(buffer), TimeZone
                    .getDefault());

            String result = evt.toRFC2445();
            System.out.println(result);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /*
     * Public recurrence modifiers mark the recurrence as changed; the
     * private overloads let the loader add values without marking it.
     */

    public void addExceptionRule(RecurrencePattern rule)
    {
        // Each public recurrence add delegates to its private overload with true, so caller edits
        // are recorded.
        addExceptionRule(rule, true);
    }

    /**
     * Shared by the public add and by loadFromStream, which passes false so that server data does
     * not count as an edit.
     */
    private void addExceptionRule(RecurrencePattern rule,
            boolean recurrenceChange)
    {
        super.addExceptionRule(rule);
        hasRecurrenceChanged = recurrenceChange;
    }

    public void removeExceptionRule(RecurrencePattern rule)
    {
        // Each remove marks the recurrence changed unconditionally, whether or not the rule was
        // actually present.
        super.removeExceptionRule(rule);
        hasRecurrenceChanged = true;
    }

    public void removeAllExceptionRules()
    {
        // Clearing all exception rules counts as a change even when there were none.
        super.removeAllExceptionRules();
        hasRecurrenceChanged = true;
    }

    public void addExceptionDate(DateTime date)
    {
        // Caller-added exception date: marks the recurrence changed.
        addExceptionDate(date, true);
    }

    /**
     * loadFromStream calls this with false for each EXDATE value.
     */
    private void addExceptionDate(DateTime date, boolean recurrenceChange)
    {
        super.addExceptionDate(date);
        hasRecurrenceChanged = recurrenceChange;
    }

    public void removeExceptionDate(DateTime date)
    {
        super.removeExceptionDate(date);
        // Marked changed without checking that the date existed.
        hasRecurrenceChanged = true;
    }

    public void removeAllExceptionDates()
    {
        super.removeAllExceptionDates();
        // Marked changed even when the list was already empty.
        hasRecurrenceChanged = true;
    }

    public void addRecurrenceRule(RecurrencePattern rule)
    {
        // Caller-added rule: marks the recurrence changed.
        addRecurrenceRule(rule, true);
    }

    /**
     * loadFromStream calls this with false for each RRULE value.
     */
    private void addRecurrenceRule(RecurrencePattern rule,
            boolean recurrenceChange)
    {
        super.addRecurrenceRule(rule);
        hasRecurrenceChanged = recurrenceChange;
    }

    public void removeRecurrenceRule(RecurrencePattern rule)
    {
        super.removeRecurrenceRule(rule);
        // Marked changed whether or not the rule was found.
        hasRecurrenceChanged = true;
    }

    public void removeAllRecurrenceRules()
    {
        super.removeAllRecurrenceRules();
        // Marked changed even when no rules existed.
        hasRecurrenceChanged = true;
    }

    public void addRecurrenceDate(DateTime date)
    {
        // Caller-added recurrence date: marks the recurrence changed.
        addRecurrenceDate(date, true);
    }

    /**
     * loadFromStream calls this with false for each RDATE value.
     */
    private void addRecurrenceDate(DateTime date, boolean recurrenceChange)
    {
        super.addRecurrenceDate(date);
        hasRecurrenceChanged = recurrenceChange;
    }

    public void removeRecurrenceDate(DateTime date)
    {
        super.removeRecurrenceDate(date);
        // Marked changed whether or not the date was present.
        hasRecurrenceChanged = true;
    }

    public void removeAllRecurrenceDates()
    {
        super.removeAllRecurrenceDates();
        // Marked changed even when no dates existed.
        hasRecurrenceChanged = true;
    }

    /**
     * Package-private; the copy constructor reads it so a copy keeps its source's state.
     */
    boolean hasRecurrenceChanged()
    {
        return hasRecurrenceChanged;
    }

    void setTimeZone(String timezone)
    {
        // Stored as a plain string property, so it travels with the property table and is sent
        // unchanged as tzid by parseToSOCS.
        setProperty(TIMEZONE, timezone);
    }

    String getTimeZone()
    {
        // Returns null when no time zone ID was set; parseToSOCS then leaves out tzid.
        return (String)getProperty(TIMEZONE);
    }

    void setMethod(String method)
    {
        // Any string is accepted. Only PUBLISH, REQUEST, REPLY, CANCEL, MOVE and COUNTER map to
        // their own codes in parseToSOCS.
        setProperty(METHOD, method);
    }

    String getMethod()
    {
        // Null here makes parseToSOCS choose the method from whether the user is the organizer.
        return (String)getProperty(METHOD);
    }

    /**
     * Picks a time zone and delegates to the TimeZone overload.
     */
    public void loadFromStream(SOCSSession session, Properties props)
            throws ParseException
    {
        // Prefer the calendar store session's timezone, else the session's
        TimeZone tz = null;
        if (session != null)
        {
            // Requires getCalStore() and its getSession() to return non-null, or this line throws
            // NullPointerException.
            tz = session.getCalStore().getSession().getTimeZone();
            if (tz == null)
            {
                // Falls back to the session's own zone only when the store session has none; a
                // null session leaves tz null for the overload.
                tz = session.getTimeZone();
            }
        }
        loadFromStream(tz, props);
    }

    /**
     * Copies each entry of the server's property table into this event. Plain values arrive as
     * strings. Multi-valued fields arrive as an ArrayList, and an organizer arrives as a nested
     * Properties object. For these, Properties.getProperty returns null, so their branches fetch
     * the value with get instead. Keys are handled in the table's enumeration order, not in any
     * fixed order. Setter PropertiesExceptions are swallowed per field. Exceptions from parsing
     * dates, numbers, durations and rules are not caught, so they end the load part-way.
     */
    public void loadFromStream(TimeZone tz, Properties props)
            throws ParseException
    {
        // Set all the properties
        Enumeration keysEnum = props.propertyNames();
        while (keysEnum.hasMoreElements())
        {
            String key = (String)keysEnum.nextElement();
            // Null for keys whose value is not a String, which covers the list and nested-table
            // keys handled below.
            String val = props.getProperty(key);

            if (key.equals("CLASS"))
            {
                try
                {
                    // A rejected classification leaves the current value and the load continues.
                    this.setClassification(val);
                }
                catch (PropertiesException e)
                {
                    // Ignored
                }
            }
            else if (key.equals("CREATED"))
            {
                // Server field names differ from iCalendar ones in several places: CREATED keeps
                // its name, but LAST-MOD, RECURID, START, END and DESC are mapped to other
                // properties below.
                this.setProperty("CREATED", new DateTime(val, tz));
            }
            else if (key.equals("DESC"))
            {
                // The text is first converted from XML escaping to iCalendar escaping, then
                // unescaped to plain text before it is stored.
                this.setDescription(ICalendar.unescape(SOCSUtils.xml2icalEscape(val)));
            }
            else if (key.equals("START"))
            {
                // All-day is decided from the raw server string before it becomes a DateTime, and
                // is set before the start time.
                if (SOCSUtils.isDateAllDay(val) == true) {
                    this.setAllDay(true);
                }
                // A date string that DateTime cannot parse is not caught here and ends the load.
                this.setStartTime(new DateTime(val, tz));
            }
            else if (key.equals("GEO"))
            {
                try
                {
                    // An invalid GEO value is dropped and the load continues.
                    this.setGeo(val);
                }
                catch (PropertiesException e)
                {
                    // Ignored
                }
            }
            else if (key.equals("LAST-MOD"))
            {
                // The server name LAST-MOD is stored under the iCalendar name LAST-MODIFIED.
                this.setProperty("LAST-MODIFIED", new DateTime(val, tz));
            }
            else if (key.equals("LOCATION"))
            {
                this.setLocation(val);
            }
            else if (key.equals("ORGANIZER"))
            {
                // The organizer is a nested Properties table converted by SOCSUtils; a value of
                // any other type is silently skipped.
                Object pos = props.get(key);
                if (pos instanceof Properties)
                {
                    Properties prop = (Properties)pos;
                    this.setOrganizer(SOCSUtils.parseToOrganizer(prop));
                }
            }
            else if (key.equals("PRIORITY"))
            {
                try
                {
                    // Only the setter's PropertiesException is caught; a non-numeric value makes
                    // Integer.parseInt throw NumberFormatException out of the load.
                    this.setPriority(Integer.parseInt(val));
                }
                catch (PropertiesException e)
                {
                    // Ignored
                }
            }
            else if (key.equals("DTSTAMP"))
            {
                this.setStamp(new DateTime(val, tz));
            }
            else if (key.equals("SEQUENCE"))
            {
                // Not wrapped: a non-numeric sequence ends the load with NumberFormatException.
                this.setSequence(Integer.parseInt(val));
            }
            else if (key.equals("STATUS"))
            {
                try
                {
                    // An unaccepted status is dropped and the load continues.
                    this.setStatus(val);
                }
                catch (PropertiesException e)
                {
                    // Ignored
                }
            }
            else if (key.equals("SUMMARY"))
            {
                this.setSummary(val);
            }
            else if (key.equals("TRANSP"))
            {
                // TRANSP and URL are stored as raw strings with no validation.
                this.setProperty("TRANSP", val);
            }
            else if (key.equals("UID"))
            {
                // The server UID becomes the event ID that parseToSOCS sends back as uid.
                this.setID(val);
            }
            else if (key.equals("URL"))
            {
                this.setProperty("URL", val);
            }
            else if (key.equals("RECURID"))
            {
                // RECURID becomes RECURRENCE-ID, the value parseToSOCS sends as rid.
                this.setProperty("RECURRENCE-ID", new DateTime(val, tz));
            }
            else if (key.equals("END"))
            {
                // XXX - DTEND or DURATION - mutually exclusive
                try
                {
                    // A rejected end time is dropped; whichever of END and DURATION is handled
                    // last is applied on top of the other.
                    this.setEndTime(new DateTime(val, tz));
                }
                catch (PropertiesException e)
                {
                    // Ignored
                }
            }
            else if (key.equals("DURATION"))
            {
                // XXX - DTEND or DURATION - mutually exclusive
                try
                {
                    // Only the setter's PropertiesException is caught here; a failure building the
                    // Duration itself is not.
                    this.setDuration(new Duration(val));
                }
                catch (PropertiesException e)
                {
                    // Ignored
                }
            }
            else if (key.equals("ATTACH"))
            {
                // The list must hold Properties; any other element type throws ClassCastException.
                // Conversion failures are not caught.
                Object pos = props.get(key);
                if (pos instanceof ArrayList)
                {
                    ArrayList lst = (ArrayList)pos;
                    int size = lst.size();
                    for (int n = 0; n < size; n++)
                    {
                        addAttachment(SOCSUtils.parseToAttach(
                                (Properties)lst.get(n)));
                    }
                }
            }
            else if (key.equals("ATTENDEE"))
            {
                // Each attendee is converted on its own, so one rejected entry is skipped while
                // the others are still added.
                Object pos = props.get(key);
                if (pos instanceof ArrayList)
                {
                    ArrayList lst = (ArrayList)pos;
                    int size = lst.size();
                    for (int n = 0; n < size; n++)
                    {
                        try
                        {
                            addAttendee(SOCSUtils.parseToAttendee(
                                    (Properties)lst.get(n)));
                        }
                        catch (PropertiesException e)
                        {
                            // Ignored
                        }
                    }
                }
            }
            else if (key.equals("CATEGORIES"))
            {
                // CATEGORIES, COMMENT, CONTACT, REQUEST-STATUS, RELATED-TO and RESOURCES are lists
                // of strings added one by one in list order.
                Object pos = props.get(key);
                if (pos instanceof ArrayList)
                {
                    ArrayList lst = (ArrayList)pos;
                    int size = lst.size();
                    for (int n = 0; n < size; n++)
                    {
                        addCategory((String)lst.get(n));
                    }
                }
            }
            else if (key.equals("COMMENT"))
            {
                Object pos = props.get(key);
                if (pos instanceof ArrayList)
                {
                    ArrayList lst = (ArrayList)pos;
                    int size = lst.size();
                    for (int n = 0; n < size; n++)
                    {
                        addComment((String)lst.get(n));
                    }
                }
            }
            else if (key.equals("CONTACT"))
            {
                Object pos = props.get(key);
                if (pos instanceof ArrayList)
                {
                    ArrayList lst = (ArrayList)pos;
                    int size = lst.size();
                    for (int n = 0; n < size; n++)
                    {
                        addContact((String)lst.get(n));
                    }
                }
            }
            else if (key.equals("EXDATE"))
            {
                // Passing false keeps server-supplied dates from marking the recurrence changed;
                // the assignment also clears an earlier true.
                Object pos = props.get(key);
                if (pos instanceof ArrayList)
                {
                    ArrayList lst = (ArrayList)pos;
                    int size = lst.size();
                    for (int n = 0; n < size; n++)
                    {
                        String dateStr = (String)lst.get(n);
                        addExceptionDate(
                                new DateTime(dateStr, tz), false);
                    }
                }
            }
            else if (key.equals("EXRULE"))
            {
                // Each rule string is parsed into a RecurrencePattern and added without marking a
                // change.
                Object pos = props.get(key);
                if (pos instanceof ArrayList)
                {
                    ArrayList lst = (ArrayList)pos;
                    int size = lst.size();
                    for (int n = 0; n < size; n++)
                    {
                        String ruleStr = (String)lst.get(n);
                        addExceptionRule(
                                new RecurrencePattern(ruleStr), false);
                    }
                }
            }
            else if (key.equals("REQUEST-STATUS"))
            {
                Object pos = props.get(key);
                if (pos instanceof ArrayList)
                {
                    ArrayList lst = (ArrayList)pos;
                    int size = lst.size();
                    for (int n = 0; n < size; n++)
                    {
                        addRequestStatus((String)lst.get(n));
                    }
                }
            }
            else if (key.equals("RELATED-TO"))
            {
                Object pos = props.get(key);
                if (pos instanceof ArrayList)
                {
                    ArrayList lst = (ArrayList)pos;
                    int size = lst.size();
                    for (int n = 0; n < size; n++)
                    {
                        addRelatedTo((String)lst.get(n));
                    }
                }
            }
            else if (key.equals("RESOURCES"))
            {
                Object pos = props.get(key);
                if (pos instanceof ArrayList)
                {
                    ArrayList lst = (ArrayList)pos;
                    int size = lst.size();
                    for (int n = 0; n < size; n++)
                    {
                        addResource((String)lst.get(n));
                    }
                }
            }
            else if (key.equals("RDATE"))
            {
                // Same pattern as EXDATE: dates are added in tz without marking a change.
                Object pos = props.get(key);
                if (pos instanceof ArrayList)
                {
                    ArrayList lst = (ArrayList)pos;
                    int size = lst.size();
                    for (int n = 0; n < size; n++)
                    {
                        String dateStr = (String)lst.get(n);
                        addRecurrenceDate(
                                new DateTime(dateStr, tz), false);
                    }
                }
            }
            else if (key.equals("RRULE"))
            {
                // Same pattern as EXRULE, for the recurrence rules that generate occurrences.
                Object pos = props.get(key);
                if (pos instanceof ArrayList)
                {
                    ArrayList lst = (ArrayList)pos;
                    int size = lst.size();
                    for (int n = 0; n < size; n++)
                    {
                        String ruleStr = (String)lst.get(n);
                        addRecurrenceRule(
                                new RecurrencePattern(ruleStr), false);
                    }
                }
            }
            else if (key.equals("VALARM"))
            {
                // Each alarm table is converted on its own; a rejected alarm is skipped and the
                // rest are still added.
                Object pos = props.get(key);
                if (pos instanceof ArrayList)
                {
                    ArrayList lst = (ArrayList)pos;
                    int size = lst.size();
                    for (int n = 0; n < size; n++)
                    {
                        try
                        {
                            addAlarmComponent(SOCSUtils.parseToVAlarm(
                                    (Properties)lst.get(n)));
                        }
                        catch (PropertiesException e)
                        {
                            // Ignored
                        }
                    }
                }
            }
            else if (val != null)
            {
                // Pick unsupported and set it in the property table
                this.setProperty(key, val);
            }
        }
    }

    /**
     * Appends this event's properties to the given list as SOCS
     * "name=value" request parameters.
     * 
     * @param evPropsList
     * @param userName
     */
    public void parseToSOCS(ArrayList evPropsList, String userName)
    {
        // Entries are appended in a fixed order. An optional field is added only when it is set.
        // Free text is URL-encoded through SOCSUtils, and times are written in ISO 8601. rid,
        // isAllDay and method are added on every call. dtend is added whenever a start or an end
        // exists.
        String tmp = null;
        if (null != (tmp = this.getClassification()))
        {
            // Classification is sent without URL encoding.
            evPropsList.add("icsClass=" + tmp);
        }

        if (null != (tmp = this.getDescription()))
        {
            evPropsList.add("desc=" + SOCSUtils.urlEncode(tmp));
        }

        // getStartTime is called twice; both calls must return the same value for the check to
        // guard the conversion.
        if (this.getStartTime() != null)
        {
            evPropsList.add("dtstart=" + this.getStartTime().toISO8601());
        }

        if (null != (tmp = this.getGeo()))
        {
            evPropsList.add("geo=" + SOCSUtils.urlEncode(tmp));
        }

        if (null != (tmp = this.getLocation()))
        {
            evPropsList.add("location=" + SOCSUtils.urlEncode(tmp));
        }

        // When the property exists, getOrganizer() must return non-null, or the next line throws
        // NullPointerException.
        if (this.hasProperty("ORGANIZER"))
        {
            // The value is upper-cased before the test, so a lower-case prefix also matches. The
            // value sent, as email or as UID, is upper-case too.
            if (null != (tmp = this.getOrganizer().getValue().toUpperCase()))
            {
                if (tmp.startsWith("MAILTO:"))
                {
                    // substring(7) removes exactly the seven characters of the "MAILTO:" prefix.
                    String orgEmail = tmp.substring(7);
                    evPropsList.add("orgEmail=" + SOCSUtils.urlEncode(orgEmail));
                }
                else
                {
                    // This is an orgUID
                    evPropsList.add("orgUID=" + SOCSUtils.urlEncode(tmp));
                }
            }
        }

        // -1 means unset: priority 5 produces "priority=5", while -1 produces no entry. The test
        // compares the decimal string, not the int.
        if (!(tmp = Integer.toString(this.getPriority())).equals("-1"))
        {
            evPropsList.add("priority=" + SOCSUtils.urlEncode(tmp));
        }

        // rid is added on every call; an event without a recurrence ID sends "rid=0".
        if (null != getRecurrenceID())
        {
            evPropsList.add("rid=" + this.getRecurrenceID().toISO8601());
        }
        else
        {
            evPropsList.add("rid=0");
        }

        // Same -1 rule as priority: a sequence of 0 is sent as "sequence=0".
        if (!(tmp = Integer.toString(this.getSequence())).equals("-1"))
        {
            evPropsList.add("sequence=" + SOCSUtils.urlEncode(tmp));
        }

        if (null != (tmp = this.getStatus()))
        {
            // The status name is passed through SOCSUtils.getSOCSStatus and is not URL-encoded.
            evPropsList.add("status=" + SOCSUtils.getSOCSStatus(tmp));
        }

        if (null != (tmp = this.getSummary()))
        {
            evPropsList.add("summary=" + SOCSUtils.urlEncode(tmp));
        }

        if (null != (tmp = this.getID()))
        {
            evPropsList.add("uid=" + SOCSUtils.urlEncode(tmp));
        }

        // The URL property is sent under the server name icsUrl.
        if (null != (tmp = (String)this.getProperty("URL")))
        {
            evPropsList.add("icsUrl=" + SOCSUtils.urlEncode(tmp));
        }

        /*
         * If no end time is specified, send the start time as end time
         */
        if (this.getEndTime() != null)
        {
            // An event with neither start nor end gets no dtend entry; when only the start exists,
            // the server gets a zero-length event.
            evPropsList.add("dtend=" + this.getEndTime().toISO8601());
        }
        else if (this.getStartTime() != null)
        {
            evPropsList.add("dtend=" + this.getStartTime().toISO8601());
        }

        // One of the two values is always added.
        if (this.isAllDay())
            evPropsList.add("isAllDay=1");
        else
            evPropsList.add("isAllDay=0");

        /*
         * Check if we need to set duration
         */
        if (this.hasProperty("DURATION"))
        {
            // The suffix of toRFC2445 after the property name and one separator is kept. If it
            // returns "DURATION:PT1H", the entry is "duration=PT1H".
            tmp = this.getDuration().toRFC2445();
            int len = "DURATION".length();
            tmp = tmp.substring((len + 1));
            evPropsList.add("duration=" + tmp);
        }

        if (this.hasProperty("ATTACH"))
        {
            Attach[] attach = this.getAttachments();
            if (attach != null)
            {
                // Multi-valued fields are joined with ";" and no trailing separator: values a, b
                // and c give "a;b;c". Attachment values are sent without URL encoding.
                StringBuffer sb = new StringBuffer("");
                int len = attach.length;
                for (int s = 0; s < len; s++)
                {
                    if (s == (len - 1))
                    {
                        sb.append(attach[s].getValue());
                    }
                    else
                    {
                        sb.append(attach[s].getValue() + ";");
                    }
                }
                // An empty array still adds "attachments=" with an empty value.
                evPropsList.add("attachments=" + sb.toString());
                sb = null;
            }
        }

        if (this.hasProperty("ATTENDEE"))
        {
            Attendee[] attendee = this.getAttendees();
            if (attendee != null)
            {
                StringBuffer sb = new StringBuffer("");
                int len = attendee.length;
                for (int a = 0; a < len; a++)
                {
                    // A rejected attendee is skipped. If it is the last one, the string keeps the
                    // ";" written after the previous attendee.
                    try
                    {
                        if (a == (len - 1))
                        {
                            sb
                                    .append(SOCSUtils
                                            .parseAttendeeToSOCS(attendee[a]));
                        }
                        else
                        {
                            sb
                                    .append(SOCSUtils
                                            .parseAttendeeToSOCS(attendee[a])
                                            + ";");
                        }
                    }
                    catch (PropertiesException e)
                    {
                        // Ignored
                    }
                }
                // Added even when every attendee failed, giving "attendees=" with an empty value.
                evPropsList.add("attendees=" + sb.toString());
                sb = null;
            }
        }

        if (this.hasProperty("CATEGORIES"))
        {
            String[] categories = this.getCategories();
            if (categories != null)
            {
                StringBuffer sb = new StringBuffer("");
                int len = categories.length;
                for (int c = 0; c < len; c++)
                {
                    if (c == (len - 1))
                    {
                        // Each category is URL-encoded before it is joined, so a ";" inside a
                        // value is encoded rather than read as a separator.
                        sb.append(SOCSUtils.urlEncode(categories[c]));
                    }
                    else
                    {
                        sb
                                .append(SOCSUtils.urlEncode(categories[c])
                                        + ";");
                    }
                }
                evPropsList.add("categories=" + sb.toString());
                sb = null;
            }
        }

        if (this.hasProperty("COMMENT"))
        {
            // Comments follow the same encode-then-join rule as categories.
            String[] comments = this.getComments();
            if (comments != null)
            {
                StringBuffer sb = new StringBuffer("");
                int len = comments.length;
                for (int ct = 0; ct < len; ct++)
                {
                    if (ct == (len - 1))
                    {
                        sb.append(SOCSUtils.urlEncode(comments[ct]));
                    }
                    else
                    {
                        sb.append(SOCSUtils
                                .urlEncode(comments[ct]) + ";");
                    }
                }
                evPropsList.add("comments=" + sb.toString());
                sb = null;
            }
        }

        if (this.hasProperty("CONTACT"))
        {
            // Contacts follow the same encode-then-join rule.
            String[] contacts = this.getContacts();
            if (contacts != null)
            {
                StringBuffer sb = new StringBuffer("");
                int len = contacts.length;
                for (int cn = 0; cn < len; cn++)
                {
                    if (cn == (len - 1))
                    {
                        sb.append(SOCSUtils.urlEncode(contacts[cn]));
                    }
                    else
                    {
                        sb.append(SOCSUtils
                                .urlEncode(contacts[cn]) + ";");
                    }
                }
                evPropsList.add("contacts=" + sb.toString());
                sb = null;
            }
        }

        if (this.hasProperty("EXDATE"))
        {
            // Exception dates are written as ISO 8601 strings, joined with ";" and not
            // URL-encoded.
            DateTime[] exDates = this.getExceptionDates();
            if (exDates != null)
            {
                StringBuffer sb = new StringBuffer("");
                int len = exDates.length;
                for (int e = 0; e < len; e++)
                {
                    if (e == (len - 1))
                    {
                        sb.append(exDates[e].toISO8601());
                    }
                    else
                    {
                        sb.append(exDates[e].toISO8601() + ";");
                    }
                }
                evPropsList.add("exdates=" + sb.toString());
                sb = null;
            }
        }

        if (this.hasProperty("EXRULE"))
        {
            // Each rule is converted to the server's rule syntax by SOCSUtils before joining.
            RecurrencePattern[] exRules = this.getExceptionRules();
            if (exRules != null)
            {
                StringBuffer sb = new StringBuffer("");
                int len = exRules.length;
                for (int er = 0; er < len; er++)
                {
                    if (er == (len - 1))
                    {
                        sb.append(SOCSUtils
                                .parseRecurrencePatternToSOCS(exRules[er]));
                    }
                    else
                    {
                        sb.append(SOCSUtils
                                .parseRecurrencePatternToSOCS(exRules[er])
                                + ";");
                    }
                }
                evPropsList.add("exrules=" + sb.toString());
                sb = null;
            }
        }

        if (this.hasProperty("RELATED-TO"))
        {
            // Related-to values follow the same encode-then-join rule.
            String[] relatedTos = this.getRelatedTos();
            if (relatedTos != null)
            {
                StringBuffer sb = new StringBuffer("");
                int len = relatedTos.length;
                for (int r = 0; r < len; r++)
                {
                    if (r == (len - 1))
                    {
                        sb.append(SOCSUtils.urlEncode(relatedTos[r]));
                    }
                    else
                    {
                        sb.append(SOCSUtils
                                .urlEncode(relatedTos[r]) + ";");
                    }
                }
                evPropsList.add("relatedTos=" + sb.toString());
                sb = null;
            }
        }

        if (this.hasProperty("RESOURCES"))
        {
            // Resources follow the same encode-then-join rule.
            String[] resources = this.getResources();
            if (resources != null)
            {
                StringBuffer sb = new StringBuffer("");
                int len = resources.length;
                for (int rs = 0; rs < len; rs++)
                {
                    if (rs == (len - 1))
                    {
                        sb.append(SOCSUtils.urlEncode(resources[rs]));
                    }
                    else
                    {
                        sb.append(SOCSUtils
                                .urlEncode(resources[rs]) + ";");
                    }
                }
                evPropsList.add("resources=" + sb.toString());
                sb = null;
            }
        }

        if (this.hasProperty("RDATE"))
        {
            // Recurrence dates use the same ISO 8601 join as exception dates.
            DateTime[] rdates = this.getRecurrenceDates();
            if (rdates != null)
            {
                StringBuffer sb = new StringBuffer("");
                int len = rdates.length;
                for (int rd = 0; rd < len; rd++)
                {
                    if (rd == (len - 1))
                    {
                        sb.append(rdates[rd].toISO8601());
                    }
                    else
                    {
                        sb.append(rdates[rd].toISO8601() + ";");
                    }
                }
                evPropsList.add("rdates=" + sb.toString());
                sb = null;
            }
        }

        if (this.hasProperty("RRULE"))
        {
            // Recurrence rules use the same SOCSUtils conversion as exception rules.
            RecurrencePattern[] rrules = this.getRecurrenceRules();
            if (rrules != null)
            {
                StringBuffer sb = new StringBuffer("");
                int len = rrules.length;
                for (int rr = 0; rr < len; rr++)
                {
                    if (rr == (len - 1))
                    {
                        sb.append(SOCSUtils
                                .parseRecurrencePatternToSOCS(rrules[rr]));
                    }
                    else
                    {
                        sb.append(SOCSUtils
                                .parseRecurrencePatternToSOCS(rrules[rr])
                                + ";");
                    }
                }
                evPropsList.add("rrules=" + sb.toString());
                sb = null;
            }
        }

        // Each alarm is handled by its action. EMAIL produces alarmEmails and alarmStart, AUDIO
        // produces alarmAudio, DISPLAY produces alarmPopup and PROCEDURE produces alarmFlashing.
        // Alarms with any other action are skipped. Entries are added per alarm, so several alarms
        // repeat keys such as alarmDescription.
        if (this.hasProperty("ALARM"))
        {
            VAlarm[] valarms = this.getAlarmComponents();
            if (valarms != null)
            {
                int len = valarms.length;
                int i = 0;
                for (i = 0; i < len; i++)
                {
                    // Action names are compared case-sensitively; an alarm with no action is
                    // skipped.
                    if (null != (tmp = valarms[i].getAction()))
                    {
                        if (tmp.equals("EMAIL"))
                        {
                            Attendee[] alAttendees = valarms[i].getAttendees();
                            if (alAttendees != null)
                            {
                                int len1 = alAttendees.length;
                                int i1 = 0;
                                StringBuffer alEmails = new StringBuffer("");
                                for (i1 = 0; i1 < len1; i1++)
                                {
                                    // All MAILTO: addresses are joined with ";" into a single
                                    // "alarmEmails=" entry; attendees without a MAILTO: value are
                                    // skipped.
                                    // The value is upper-cased before the prefix test, so the
                                    // address sent is upper-case too; substring(7) drops exactly
                                    // the seven characters of "MAILTO:".
                                    String emailAttendee = alAttendees[i1]
                                            .getValue().toUpperCase();
                                    if (emailAttendee.startsWith("MAILTO:"))
                                    {
                                        // The separator goes only before the second and later
                                        // addresses.
                                        if (alEmails.length() > 0)
                                            alEmails.append(";");
                                        alEmails.append(emailAttendee
                                                .substring(7));
                                    }
                                }
                                // When no attendee had a MAILTO: value, no alarmEmails entry is
                                // added.
                                if (alEmails.length() > 0)
                                    evPropsList.add("alarmEmails="
                                            + alEmails.toString());
                            }
                            // An absolute trigger string is sent as-is and takes precedence over a
                            // relative trigger.
                            if (null != (tmp = valarms[i].getAbsTrigger()))
                            {
                                evPropsList.add("alarmStart=" + tmp);
                            }
                            else if (null != valarms[i].getTrigger())
                            {
                                // A relative trigger is turned into an absolute time by
                                // SOCSUtils.toEndDate, counting from the event's start.
                                DateTime startDt = SOCSUtils.toEndDate(this
                                        .getStartTime(), valarms[i].getTrigger());
                                evPropsList.add("alarmStart=" + startDt.toISO8601());

                            }
                            if (null != (tmp = valarms[i].getDescription()))
                                evPropsList.add("alarmDescription="
                                        + SOCSUtils.urlEncode(tmp));

                        }
                        else if (tmp.equals("AUDIO"))
                        {
                            // Audio alarms use the same trigger precedence under the key
                            // alarmAudio.
                            if (null != (tmp = valarms[i].getAbsTrigger()))
                                evPropsList.add("alarmAudio=" + tmp);
                            else if (null != valarms[i].getTrigger())
                            {
                                DateTime startDt = SOCSUtils.toEndDate(this
                                        .getStartTime(), valarms[i].getTrigger());
                                evPropsList.add("alarmAudio=" + startDt.toISO8601());
                            }
                            if (null != (tmp = valarms[i].getDescription()))
                                evPropsList.add("alarmDescription="
                                        + SOCSUtils.urlEncode(tmp));
                        }
                        else if (tmp.equals("DISPLAY"))
                        {
                            // Display alarms are sent as alarmPopup with the same trigger
                            // precedence.
                            if (null != (tmp = valarms[i].getAbsTrigger()))
                                evPropsList.add("alarmPopup=" + tmp);
                            else if (null != valarms[i].getTrigger())
                            {
                                DateTime startDt = SOCSUtils.toEndDate(this
                                        .getStartTime(), valarms[i].getTrigger());
                                evPropsList.add("alarmPopup=" + startDt.toISO8601());
                            }
                            if (null != (tmp = valarms[i].getDescription()))
                                evPropsList.add("alarmDescription="
                                        + SOCSUtils.urlEncode(tmp));
                        }
                        else if (tmp.equals("PROCEDURE"))
                        {
                            // Procedure alarms are sent as alarmFlashing with the same trigger
                            // precedence.
                            if (null != (tmp = valarms[i].getAbsTrigger()))
                                evPropsList.add("alarmFlashing=" + tmp);
                            else if (null != valarms[i].getTrigger())
                            {
                                DateTime startDt = SOCSUtils.toEndDate(this
                                        .getStartTime(), valarms[i].getTrigger());
                                evPropsList.add("alarmFlashing=" + startDt.toISO8601());
                            }
                            if (null != (tmp = valarms[i].getDescription()))
                                evPropsList.add("alarmDescription="
                                        + SOCSUtils.urlEncode(tmp));

                        }

                    }
                }
            }
        }

        /*
         * Without a known method, the organizer sends a REQUEST and
         * anyone else a REPLY
         */
        if (null != (tmp = this.getMethod()))
        {
            // Names match case-insensitively and map to power-of-two codes: PUBLISH 1, REQUEST 2,
            // REPLY 4, CANCEL 8, MOVE 16, COUNTER 32. A stored "cancel", for example, gives
            // "method=8".
            if (tmp.equalsIgnoreCase("PUBLISH"))
                evPropsList.add("method=1");
            else if (tmp.equalsIgnoreCase("REQUEST"))
                evPropsList.add("method=2");
            else if (tmp.equalsIgnoreCase("REPLY"))
                evPropsList.add("method=4");
            else if (tmp.equalsIgnoreCase("CANCEL"))
                evPropsList.add("method=8");
            else if (tmp.equalsIgnoreCase("MOVE"))
                evPropsList.add("method=16");
            else if (tmp.equalsIgnoreCase("COUNTER"))
                evPropsList.add("method=32");
            else if (SOCSUtils.isUserOrganizer(userName, this.getOrganizer()))
                evPropsList.add("method=2");
            else
                evPropsList.add("method=4");
        }
        else
        {
            // With no stored method, the choice depends only on SOCSUtils.isUserOrganizer for
            // userName and the event's organizer.
            if (SOCSUtils.isUserOrganizer(userName, this.getOrganizer()))
                evPropsList.add("method=2");
            else
                evPropsList.add("method=4");
        }

        // The stored time zone ID is sent without URL encoding; no entry is added when none was
        // set.
        if (null != (tmp = this.getTimeZone()))
            evPropsList.add("tzid=" + tmp);
    }

}

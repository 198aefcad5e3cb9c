package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.Attach;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.RecurrencePattern;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.VTodo;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * SOCS To Do component.
 */
public class SOCSTodo extends VTodo
{

  /**
   * Extended property name under which the method text is stored. The copy constructor looks it up
   * by this constant, while setMethod and getMethod write the same name out as a literal.
   */
  public static String METHOD = "X-JCAPI-COMPONENTPROPS-METHOD";
  /**
   * Extended property name holding the time zone id; parseToSOCS sends its value as the final
   * "tzid=" entry.
   */
  public static String TIMEZONE = "X-JCAPI-COMPONENTPROPS-TZID";


  /**
   * True after any public add or remove of recurrence or exception rules or dates. The private add
   * overloads overwrite it with their argument, so loading from a stream leaves it false. The copy
   * constructor copies it from another SOCSTodo, and hasRecurrenceChanged() exposes it within the
   * package.
   */
  private boolean hasRecurrenceChanged = false;

  public SOCSTodo()
  {
  }

  public SOCSTodo(String data)
    throws IllegalArgumentException, PropertiesException
  {
    super(data);
  }

  /**
   * Constructor.
   *
   * @param start start of the to do
   * @param due the end (due) of the todo
   */
  public SOCSTodo(DateTime start, DateTime due)
  {
    super(start, due);
        // Resets the flag after the base constructor has run; the field initializer has already
        // set false, so the value is the same either way.
        hasRecurrenceChanged = false;
  }

  /**
   * Constructor.
   *
   * @param start start of the to do
   * @param due the end (due) of the todo
   * @param summary summary/title of the to do
   */
  public SOCSTodo(DateTime start, DateTime due, String summary)
  {
    super(start, due, summary);
        hasRecurrenceChanged = false;
  }


  /**
   * Constructor.
   *
   * @param start start of the to do
   * @param summary summary/title of the to do
   */
  public SOCSTodo(DateTime start, String summary)
  {
    super(start, summary);
        hasRecurrenceChanged = false;
  }


  /**
   * Constructor.
   *
   * @param uid the to do's unique identifier; it is not passed on
   * @param start start of the to do
   * @param due the end (due) of the todo
   * @param summary summary/title of the to do
   * @param description description of the to do
   */ 
  public SOCSTodo(String uid, DateTime start, DateTime due,
		   String summary, String description)
  {
    super(start, due, summary, description);
        hasRecurrenceChanged = false;
  }


  /**
   * Constructor.
   *
   * @param start start of the to do
   * @param due the end (due) of the todo
   * @param summary summary/title of the to do
   * @param description description of the to do
   */
  public SOCSTodo(DateTime start, DateTime due, String summary,
		   String description)
  {
    super(start, due, summary, description);
        hasRecurrenceChanged = false;
  }
  
  /**
   * VTodo to SOCSTodo conversion.  Because VTodo is the base class 
   * this can throw IllegalArgumentException and PropertiesException.
   *
   * @param toConvert is the VTodo to convert to a SOCSTodo
   */ 

  public SOCSTodo(VTodo toConvert)
    throws IllegalArgumentException, PropertiesException
  {
    // The base copy runs first, so the extra properties below are only read from the source and
    // then set again on this object.
    super(toConvert);

    // Each extended property is copied only when the source has it, and its value must be a String
    // or the cast throws ClassCastException.
    if (toConvert.hasProperty(METHOD)) {
        setMethod((String) toConvert.getProperty(METHOD));
    }
        if (toConvert.hasProperty(TIMEZONE)) {
                setTimeZone((String)toConvert.getProperty(TIMEZONE));
        }
	// Only a SOCSTodo source carries a change flag; a plain VTodo gives false.
	if (toConvert instanceof SOCSTodo)
	    hasRecurrenceChanged = ((SOCSTodo) toConvert).hasRecurrenceChanged();
	else
	    hasRecurrenceChanged = false;
  }
     
  public static VTodo parse(Reader is, TimeZone timezone)
    throws IllegalArgumentException, PropertiesException,
           SAXException, IOException
  {
    VTodo result = null;
    
    SOCSParser parser = new SOCSParser(timezone);
    List components = parser.parse(new InputSource(is)).getTodos();
    if (components.size() > 0) {
      result = (VTodo) components.get(0);
    }
    return result;
  }

  public static void main(String[] args)
  {
    try
    {
      VTodo todo = parse(new FileReader(args[0]), TimeZone.getDefault());
      System.out.println(todo.toRFC2445());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  
  /**
   * Add an exception RecurrencePattern to the list.
   *
   * @param exceptionRule a RecurrencePattern detailing the exception dates
   *
   * @see #getExceptionRules
   */

  public void addExceptionRule(RecurrencePattern exceptionRule)
  {
      // Public entry point; adding a rule through it marks the recurrence as changed.
      addExceptionRule(exceptionRule, true);
  }

  /**
   * Stores up as given rather than only raising the flag, so a call with false clears any earlier
   * true. loadFromStream passes false for EXRULE values.
   */
  private void addExceptionRule(RecurrencePattern exceptionRule, boolean up)
  {
      super.addExceptionRule(exceptionRule);
      hasRecurrenceChanged = up;
  }

  
  /**
   * Remove the exception RecurrencePattern from the list.
   *
   * @param exceptionRule a RecurrencePattern detailing the exception dates
   *
   * @see #getExceptionRules
   */

  public void removeExceptionRule(RecurrencePattern exceptionRule)
  {
      // The flag is set to true once the base call returns, whatever the base class found to
      // remove.
      super.removeExceptionRule(exceptionRule);
      hasRecurrenceChanged = true;
  }
      
  /**
   * remove all exceptionRules from the list
   */
    
  public void removeAllExceptionRules()
  {
      // Clearing the list counts as a change even if it was already empty.
      super.removeAllExceptionRules();
      hasRecurrenceChanged = true;
  }
  
  /**
   * Add an exception date to the list.
   *
   * @param exceptionDate a date to add to the list
   */
  public void addExceptionDate(DateTime exceptionDate)
  {
      // Public entry point; an added date marks the recurrence as changed.
      addExceptionDate(exceptionDate, true);
  }
  
  /**
   * Same pattern as the rule overload: up replaces the flag. loadFromStream passes false for
   * EXDATE values.
   */
  private void addExceptionDate(DateTime exceptionDate, boolean up)
  {
      super.addExceptionDate(exceptionDate);
      hasRecurrenceChanged = up;
  }
  
  
  /**
   * Remove the exception date from the list.
   *
   * @param exceptionDate a date to remove from the list
   */

  public void removeExceptionDate(DateTime exceptionDate)
  {
      // Sets the flag unconditionally after the base removal.
      super.removeExceptionDate(exceptionDate);
      hasRecurrenceChanged = true;
  }
      
  /**
   * remove all exceptionDates from the list
   */
    
  public void removeAllExceptionDates()
  {
      // Marks a change even when there were no exception dates to remove.
      super.removeAllExceptionDates();
      hasRecurrenceChanged = true;
  }
  
  /**
   * Add a recurrence rule to the list.
   */

  public void addRecurrenceRule(RecurrencePattern recurrenceRule)
  {
      // Public entry point; marks the recurrence as changed.
      addRecurrenceRule(recurrenceRule, true);
  }

  /**
   * Used with false by loadFromStream for RRULE values, which resets the flag while loading.
   */
  private void addRecurrenceRule(RecurrencePattern recurrenceRule, boolean up)
  {
      super.addRecurrenceRule(recurrenceRule);
      hasRecurrenceChanged = up;
  }
  
      
  @Override
  public void removeRecurrenceRule(RecurrencePattern recurrenceRule)
  {
      // Sets the flag unconditionally after the base removal.
      super.removeRecurrenceRule(recurrenceRule);
      hasRecurrenceChanged = true;
  }
  
  /**
   * remove all recurrenceRules from the list
   */
    
  @Override
  public void removeAllRecurrenceRules()
  {
      // Marks a change after clearing, whether or not any rules existed.
      super.removeAllRecurrenceRules();
      hasRecurrenceChanged = true;
  }
  /**
   * Add a recurrence date to the list.
   *
   * @param recurrenceDate a recurrence date to add to the list
   */

  public void addRecurrenceDate(DateTime recurrenceDate)
  {
      // Public entry point; marks the recurrence as changed.
      addRecurrenceDate(recurrenceDate, true);
  }

  /**
   * Used with false by loadFromStream for RDATE values.
   */
  private void addRecurrenceDate(DateTime recurrenceDate, boolean up)
  {
      super.addRecurrenceDate(recurrenceDate);
      hasRecurrenceChanged = up;
  }
      
  /**
   * Remove a recurrence date from the list.
   *
   * @param recurrenceDate a recurrence date to remove from the list
   */

  public void removeRecurrenceDate(DateTime recurrenceDate)
  {
      // Sets the flag unconditionally after the base removal.
      super.removeRecurrenceDate(recurrenceDate);
      hasRecurrenceChanged = true;
  }
      
  /**
   * remove all recurrenceDates from the list
   */
    
  public void removeAllRecurrenceDates()
  {
      // Marks a change after clearing, whether or not any dates existed.
      super.removeAllRecurrenceDates();
      hasRecurrenceChanged = true;
  }

  /**
   * Package-level read of the change flag; the copy constructor uses it to carry the flag across.
   */
  boolean hasRecurrenceChanged()
  {
    return hasRecurrenceChanged;
  }
  
  /**
   * Stored as the TIMEZONE extended property, so it travels with the other properties and is read
   * back by getTimeZone.
   */
  void setTimeZone(String tzid) {
    setProperty(TIMEZONE, tzid);
  }
  
  /**
   * The stored value is cast to String; parseToSOCS emits "tzid=" only when this returns non-null.
   */
  String getTimeZone() {
    return (String) getProperty(TIMEZONE);
  }
  
  /**
   * Writes the same property name as the METHOD constant.
   */
  void setMethod(String method) {
    setProperty("X-JCAPI-COMPONENTPROPS-METHOD", method);
  }
  
  /**
   * parseToSOCS maps this text, compared without regard to case, to a numeric method code.
   */
  String getMethod() {
    return (String) getProperty("X-JCAPI-COMPONENTPROPS-METHOD");
  }
  
  /**
   * Chooses the zone for date parsing and then delegates. The calendar store's session zone wins,
   * and the session's own zone is used only when that is null. The session, its calendar store and
   * that store's session must all be non-null here.
   */
  public void loadFromStream(SOCSSession session, Properties props)
      throws ParseException {
    /* fall back to the session's time zone if the store's session has none */
    TimeZone tz = session.getCalStore().getSession().getTimeZone();
    if (tz == null) {
      tz = session.getTimeZone();
    }
    loadFromStream(tz, props);
  }
  
  /**
   * Each key is matched by exact, case-sensitive name. Scalar keys use props.getProperty, which
   * yields a String. List keys re-read the raw value with props.get, because getProperty returns
   * null for values that are not Strings. Keys are visited in Properties enumeration order, which
   * is not defined.
   */
  public void loadFromStream(TimeZone tz, Properties props)
      throws ParseException {
    
    int priority = 0;
    int status = 0;
    
    Enumeration enumeration = props.propertyNames();
    while (enumeration.hasMoreElements()) {
      String key = (String) enumeration.nextElement();
      String value = props.getProperty(key);
      if (key.equals("CLASS")) {
        
        try {
          setClassification(value);
        } catch (PropertiesException e) { }
        
      } else if (key.equals("COMPLETED")) {
        // SOCS date strings are parsed in the zone chosen by the caller.
        setProperty("COMPLETED", new DateTime(value, tz));
      } else if (key.equals("CREATED")) {
        setProperty("CREATED", new DateTime(value, tz));
      } else if (key.equals("DESC")) {

        // Converts XML-style escapes to iCalendar escapes and then unescapes, so the stored
        // description is plain text.
        setDescription(ICalendar.unescape(SOCSUtils.xml2icalEscape(value)));
      } else if (key.equals("DTSTAMP")) {
        setStamp(new DateTime(value, tz));
      } else if (key.equals("START")) {
        // A date-only value switches all-day on before the start is set; this branch never
        // switches it off.
        if (SOCSUtils.isDateAllDay(value)) {
          setAllDay(true);
        }
        setStartTime(new DateTime(value, tz));
      } else if (key.equals("GEO")) {

        try {
          setGeo(value);
        } catch (PropertiesException e) {
        }
        
      } else if (key.equals("LAST-MOD")) {

        // The SOCS key LAST-MOD is stored under the iCalendar name LAST-MODIFIED; RECURID becomes
        // RECURRENCE-ID in the same way.
        setProperty("LAST-MODIFIED", new DateTime(value, tz));
      } else if (key.equals("LOCATION")) {

        setLocation(value);
      } else if (key.equals("ORGANIZER")) {
        // The organizer arrives as a nested Properties object; any other value type is skipped
        // without error.
        Object obj = props.get(key);
        if (obj instanceof Properties) {
          com.sun.comclient.calendar.Organizer organizer = SOCSUtils.parseToOrganizer((Properties) obj);
          setOrganizer(organizer);
        }
      } else if (key.equals("PERCENT")) {
        // Integer.parseInt throws NumberFormatException for non-numeric text, and nothing here
        // catches it; SEQUENCE and PRIORITY behave the same way, because PRIORITY only catches
        // PropertiesException.
        setPercent(Integer.parseInt(value));

      } else if (key.equals("PRIORITY")) {

        try {
          setPriority(Integer.parseInt(value));
        } catch (PropertiesException e) {
        }
        
      } else if (key.equals("RECURID")) {
        // Stored as a plain property; parseToSOCS reads it back through getRecurrenceID for the
        // "rid=" entry.
        setProperty("RECURRENCE-ID", new DateTime(value, tz));
      } else if (key.equals("SEQUENCE")) {
        // As with PERCENT, a non-numeric value escapes as NumberFormatException.
        setSequence(Integer.parseInt(value));
      } else if (key.equals("STATUS")) {
      
        try {
          setStatus(value);
        } catch (PropertiesException e) {
        }
       
      } else if (key.equals("SUMMARY")) {

        setSummary(value);
      } else if (key.equals("UID")) {
        setID(value);
      } else if (key.equals("URL")) {
        // Kept raw under URL; parseToSOCS sends it as "icsUrl=".
        setProperty("URL", value);
      } else if (key.equals("DUE")) {
        
        try {
          setDueTime(new DateTime(value, tz));
        } catch (PropertiesException e) {
        }
        

      } else if (key.equals("DURATION")) {
        
        try {
          // The text is handed to the Duration constructor; a PropertiesException leaves no
          // duration set.
          setDuration(new Duration(value));
        } catch (PropertiesException e) {
        }
        

      } else if (key.equals("ATTACH")) {
        // Every list element is cast to Properties; an element of any other type throws
        // ClassCastException.
        Object obj = props.get(key);
        if (obj instanceof ArrayList) {
          ArrayList list = (ArrayList) obj;
          for (int i = 0; i < list.size(); i++) {
            Properties props2 = (Properties) list.get(i);
            Attach attachment = SOCSUtils.parseToAttach(props2);
            addAttachment(attachment);
          } 
        }
      } else if (key.equals("ATTENDEE")) {

        // Attendees are parsed one by one; one that throws PropertiesException is skipped and the
        // rest are still added.
        Object obj = props.get(key);
        if (obj instanceof ArrayList) {
          ArrayList list = (ArrayList) obj;
          for (int i=0; i < list.size(); i++) {
            Properties props2 = (Properties) list.get(i);
            Attendee attendee = null;
            
            try {
              attendee = SOCSUtils.parseToAttendee(props2);
              addAttendee(attendee);
            } catch (PropertiesException e) {
              
            }
          }
        }
        
      } else if (key.equals("CATEGORIES")) {

        // Each element is cast to String and added in list order; CONTACT, REQUEST-STATUS,
        // RELATED-TO and RESOURCES follow the same shape.
        Object obj = props.get(key);
        if (obj instanceof ArrayList) {
          ArrayList list = (ArrayList)obj;
          for (int i=0; i < list.size(); i++) {
            addCategory((String)list.get(i));
          }
        }
          
      } else if (key.equals("COMMENT")) {
        Object obj = props.get(key);
        if (obj instanceof ArrayList) {
          ArrayList list = (ArrayList)obj;
          for (int i=0; i < list.size(); i++) {
            addComment((String)list.get(i));
          }
        }

      } else if (key.equals("CONTACT")) {

        Object obj = props.get(key);
        if ( obj instanceof ArrayList) {
          ArrayList list = (ArrayList) obj;
          for (int i=0; i < list.size(); i++) {
            addContact((String)list.get(i));
          }
        }
        
      } else if (key.equals("EXDATE")) {

        // Dates go through the private overload with false, so loading does not mark the
        // recurrence as changed and clears the flag.
        Object obj = props.get(key);
        if (obj instanceof ArrayList) {
          ArrayList list = (ArrayList)obj;
          for (int i=0; i < list.size(); i++) {
            String item = (String)list.get(i);
            addExceptionDate(new DateTime(item,tz),false);
          }
        }
          
      } else if (key.equals("EXRULE")) {

        // Each string is turned into a RecurrencePattern and added without marking a change.
        Object obj = props.get(key);
        if (obj instanceof ArrayList) {
          ArrayList list = (ArrayList)obj;
          for (int i=0; i < list.size(); i++) {
            String item = (String)list.get(i);
            addExceptionRule(new RecurrencePattern(item),false);
          }
        }
          
      
      } else if (key.equals("REQUEST-STATUS")) {

        Object obj = props.get(key);
        if (obj instanceof ArrayList) {
          ArrayList list = (ArrayList)obj;
          for (int i=0; i < list.size(); i++) {
            addRequestStatus((String)list.get(i));
          } 
        }
          
      } 
      else if (key.equals("RELATED-TO")) {

        Object obj = props.get(key);
        if (obj instanceof ArrayList) {
          ArrayList list = (ArrayList)obj;
          for (int i=0; i < list.size(); i++) { 
            addRelatedTo((String)list.get(i));
          }
        }
      } else if (key.equals("RESOURCES")) {

        Object obj = props.get(key);
        if (obj instanceof ArrayList) {
          ArrayList list = (ArrayList) obj;
          for (int i=0; i < list.size(); i++) {
            addResource((String)list.get(i));
          }
        }
          

      } else if (key.equals("RDATE")) {

        // As with EXDATE, each date is parsed in tz and added with the flag cleared.
        Object obj = props.get(key);
        if (obj instanceof ArrayList) {
          ArrayList list = (ArrayList)obj;
          for (int i=0; i < list.size(); i++) {
            String item = (String)list.get(i);
            addRecurrenceDate(new DateTime(item,tz),false);
          }
        }
          

      } else if (key.equals("RRULE")) {
        // Rule strings are added through the private overload, leaving the change flag false.
        Object obj = props.get(key);
        if (obj instanceof ArrayList) {
          ArrayList list = (ArrayList)obj;
          for (int i=0; i < list.size(); i++) {
          
            String item = (String)list.get(i);
            addRecurrenceRule(new RecurrencePattern(item),false);
          }
        }
      } else if (key.equals("VALARM")) {
        // An alarm that fails to parse with PropertiesException is skipped; the others are still
        // attached.
        Object obj = props.get(key);
        if (obj instanceof ArrayList) {
          ArrayList list = (ArrayList)obj;
          for (int i=0; i < list.size(); i++) {
          
           
            Properties props2 = (Properties) list.get(i);
            VAlarm valarm = null;
                
            try {
              valarm = SOCSUtils.parseToVAlarm(props2);
              addAlarmComponent(valarm);
            } catch (PropertiesException e) { 
            }
          }
        }

      } else {
        // Any other key is copied under its own name when its value is a String. For example,
        // X-FOO=bar becomes property X-FOO with value bar. A list-valued or nested key not named
        // above has a null getProperty value and is dropped.
        if (value != null) {
          setProperty(key, value);
        }
      }
    }
  }
  
  /**
   * Appends one entry per field that is present and never clears the caller's list. Dates are
   * written with toISO8601, and most free text goes through SOCSUtils.urlEncode. Multi-valued
   * fields are joined with ';' into a single entry. userid is used only to pick the method code
   * when the stored method is missing or unknown.
   */
  public void parseToSOCS(ArrayList parsedProps, String userid) {
    
    ArrayList parsedProps2 = null;
    String classif;
    // The classif variable is reused later to hold the status.
    if (null != (classif = getClassification())) {
      parsedProps.add(new StringBuffer().append("icsClass=").append(classif).toString());
    }
    

    if (getCompletedTime() != null)
    {
      parsedProps.add(new StringBuffer().append("completed=").append(getCompletedTime().toISO8601()).toString());
    }

  

    String desc;
    
    if (null != (desc = getDescription())) {
      parsedProps.add(new StringBuffer().append("desc=").append(SOCSUtils.urlEncode(desc)).toString());
    }
    

    if (getStartTime() != null)
    {
      parsedProps.add(new StringBuffer().append("dtstart=").append(getStartTime().toISO8601()).toString());
    }

    String geo;
    
    if (null != (geo = getGeo()))
    {
      parsedProps.add(new StringBuffer().append("geo=").append(SOCSUtils.urlEncode(geo)).toString());
    }
    

    String location;
    if (null != (location = getLocation())) {
      parsedProps.add(new StringBuffer().append("location=").append(SOCSUtils.urlEncode(location)).toString());
    }
    
    String orgValue;
    // The organizer value is upper-cased before the prefix test, so "mailto:" also matches. For
    // "MAILTO:XYZ", substring(7) drops the seven-character prefix and sends orgEmail=XYZ. Any
    // other value is sent whole, upper-cased, as orgUID.
    if (hasProperty("ORGANIZER") &&
      null != (orgValue = getOrganizer().getValue().toUpperCase())) {
      if (orgValue.startsWith("MAILTO:")) {
        String email = orgValue.substring(7);
        parsedProps.add(new StringBuffer().append("orgEmail=").append(SOCSUtils.urlEncode(email)).toString());
      } else {
        parsedProps.add(new StringBuffer().append("orgUID=").append(SOCSUtils.urlEncode(orgValue)).toString());
      }
    }
    
    String percent;
    // A getter result of -1 is compared as text and leaves the field out. For example, percent 50
    // gives "percent=50", while -1 gives no entry; priority and sequence follow the same rule.
    if (!(percent = Integer.toString(getPercent())).equals("-1")) {
      parsedProps.add(new StringBuffer().append("percent=").append(SOCSUtils.urlEncode(percent)).toString());
    }
    

    String priority;
    if (!(priority = Integer.toString(getPriority())).equals("-1")) {
      parsedProps.add(new StringBuffer().append("priority=").append(SOCSUtils.urlEncode(priority)).toString());
    }    
    
    if (null != getRecurrenceID())
    {
      parsedProps.add(new StringBuffer().append("rid=").append(getRecurrenceID().toISO8601()).toString());
    } 
    else
    {
      parsedProps.add("rid=0");
    }

    String sequence;
    if (!(sequence = Integer.toString(getSequence())).equals("-1")) {
      parsedProps.add(new StringBuffer().append("sequence=").append(SOCSUtils.urlEncode(sequence)).toString());
    }
    
    // The status passes through SOCSUtils.getSOCSStatus instead of urlEncode.
    if (null != (classif = getStatus()))
    {
      parsedProps.add(new StringBuffer().append("status=").append(SOCSUtils.getSOCSStatus(classif)).toString());
    }

    String summary;
    if (null != (summary = getSummary())) {
      parsedProps.add(new StringBuffer().append("summary=").append(SOCSUtils.urlEncode(summary)).toString());
    }
    
    String uid;

    if (null != (uid = getID()))
    {
      parsedProps.add(new StringBuffer().append("uid=").append(SOCSUtils.urlEncode(uid)).toString());
    }

    String url;
    // The stored URL property goes out under the SOCS name icsUrl.
    if (null != (url = (String) getProperty("URL"))) {
      parsedProps.add(new StringBuffer().append("icsUrl=").append(SOCSUtils.urlEncode(url)).toString());
    }
    

    if (getDueTime() != null) {
      parsedProps.add(new StringBuffer().append("due=").append(getDueTime().toISO8601()).toString());
    }
    // isAllDay is always sent, as 1 or 0.
    if (isAllDay()) {
          parsedProps.add("isAllDay=1");
    } else {
        parsedProps.add("isAllDay=0");
    }
    if (hasProperty("DURATION")) {      
      Duration duration = getDuration();
      String durationValue = duration.toRFC2445();
      // Only the text after the first nine characters of the Duration's RFC 2445 form is sent.
      durationValue = durationValue.substring(9);
      parsedProps.add(new StringBuffer().append("duration=").append(durationValue).toString());          
    }   
    
   
    Attach attachments[];
    if (hasProperty("ATTACH")) {
    
      // Attachment values are joined raw, without URL encoding, and ';' goes between elements
      // only. For example, values a and b give "attachments=a;b".
      if (null != (attachments = getAttachments())) {
    

        StringBuffer strAttach = new StringBuffer("");
        int count = attachments.length;
        for (int x = 0; x < count; x++) {
          if (x == count - 1) {
            strAttach.append(attachments[x].getValue());
          } else {
            strAttach.append(new StringBuffer().append(attachments[x].getValue()).append(";").toString());
          }
        }
        parsedProps.add(new StringBuffer().append("attachments=").append(strAttach.toString()).toString());
        parsedProps2 = null;
      }
     
    }
    if (hasProperty("ATTENDEE")) {
      
      Attendee [] attendees;
     
      // Each attendee is converted by SOCSUtils.parseAttendeeToSOCS; one whose conversion throws
      // PropertiesException adds no text of its own.
      if (null != (attendees = getAttendees())) {
      

        StringBuffer strAttendees = new StringBuffer("");
        int count = attendees.length;
        for (int x = 0; x < count; x++) {
          try {
            if (x == count - 1) {
              strAttendees.append(SOCSUtils.parseAttendeeToSOCS(attendees[x]));
            } else {
              strAttendees.append(new StringBuffer().append(SOCSUtils.parseAttendeeToSOCS(attendees[x])).append(";").toString());
            }
          } catch (PropertiesException e) { }
            
        }

        parsedProps.add(new StringBuffer().append("attendees=").append(strAttendees.toString()).toString());
        parsedProps2 = null;
      }
      
     
    }
    String catstring[];
    if (hasProperty("CATEGORIES"))
    {
        
      
      // Each category is URL-encoded before joining, so for "x" and "y" the entry is
      // "categories=x;y"; comments, contacts, related-tos and resources are built the same way.
      if (null != (catstring = getCategories()))
      {
        StringBuffer strCat = new StringBuffer("");
        int count = catstring.length;
        for (int x = 0; x < count; x++) {
          if (x == count - 1) {
            strCat.append(SOCSUtils.urlEncode(catstring[x]));
          } else {
            strCat.append(new StringBuffer().append(SOCSUtils.urlEncode(catstring[x])).append(";").toString());
          }
        }
        parsedProps.add(new StringBuffer().append("categories=").append(strCat.toString()).toString());
        parsedProps2 = null;
      }
      
    } 
    String commstring[];
    
    if (hasProperty("COMMENT"))
    {
      if (null != (commstring = getComments()))
      {
        StringBuffer strComm = new StringBuffer("");
        int count = commstring.length;
        for (int x = 0; x < count; x++) {
          if (x == count - 1) {
            strComm.append(SOCSUtils.urlEncode(commstring[x]));
          } else {
            strComm.append(new StringBuffer().append(SOCSUtils.urlEncode(commstring[x])).append(";").toString());
          }
        }
        
        parsedProps.add(new StringBuffer().append("comments=").append(strComm.toString()).toString());
        parsedProps2 = null;
      }
      
    }
    String contactstring[];
    if (hasProperty("CONTACT"))
    {
      if (null != (contactstring = getContacts()))
      {
        StringBuffer strContacts = new StringBuffer("");
        int count = contactstring.length;
        for (int x = 0; x < count; x++) {
          if (x == count - 1) {
            strContacts.append(SOCSUtils.urlEncode(contactstring[x]));
          } else {
            strContacts.append(new StringBuffer().append(SOCSUtils.urlEncode(contactstring[x])).append(";").toString());
          }
        }
        
        parsedProps.add(new StringBuffer().append("contacts=").append(strContacts.toString()).toString());
        parsedProps2 = null;
      }
      
    }

  
    DateTime datetime[];

    if (hasProperty("EXDATE"))
    {
    
      // Exception dates go out in ISO 8601, joined with ';' under "exdates=".
      if (null != (datetime = getExceptionDates()))
      {
        StringBuffer strEDates = new StringBuffer("");
        int count = datetime.length;
        for (int x = 0; x < count; x++) {
          if (x == count - 1) {
            strEDates.append(datetime[x].toISO8601());
          } else {
            strEDates.append(new StringBuffer().append(datetime[x].toISO8601()).append(";").toString());
          }
        }
        
        parsedProps.add(new StringBuffer().append("exdates=").append(strEDates.toString()).toString());
        parsedProps2 = null;
      }
    }

   RecurrencePattern exrules[];
   if (hasProperty("EXRULE"))
   {
     // Each rule is turned into SOCS text by SOCSUtils.parseRecurrencePatternToSOCS before
     // joining.
     if (null != (exrules = getExceptionRules()))
     {
       StringBuffer strERules = new StringBuffer("");
       int count = exrules.length;
       for (int x = 0; x < count; x++) {
         if (x == count - 1) {
           strERules.append(SOCSUtils.parseRecurrencePatternToSOCS(exrules[x]));
         } else {
           strERules.append(new StringBuffer().append(SOCSUtils.parseRecurrencePatternToSOCS(exrules[x])).append(";").toString());
         }
       }
      
       parsedProps.add(new StringBuffer().append("exrules=").append(strERules.toString()).toString());
       parsedProps2 = null;
     }
   }

    String relstring[];

    if (hasProperty("RELATED-TO"))
    {
   
      if (null !=(relstring = getRelatedTos())) {
        StringBuffer strRelated = new StringBuffer("");
        int count = relstring.length;
        for (int x = 0; x < count; x++) {
          if (x == count - 1) {
            strRelated.append(SOCSUtils.urlEncode(relstring[x]));
          } else {
            strRelated.append(new StringBuffer().append(SOCSUtils.urlEncode(relstring[x])).append(";").toString());
          }
        }
        
        parsedProps.add(new StringBuffer().append("relatedTos=").append(strRelated.toString()).toString());
        parsedProps2 = null;
      }
     
    }

    String resstring[];

    if (hasProperty("RESOURCES"))
    {
      if (null != (resstring = getResources()))
      {
        StringBuffer strResources = new StringBuffer("");
        int count = resstring.length;
        for (int x = 0; x < count; x++) {
          if (x == count - 1) {
            strResources.append(SOCSUtils.urlEncode(resstring[x]));
          } else {
            strResources.append(new StringBuffer().append(SOCSUtils.urlEncode(resstring[x])).append(";").toString());
          }
        }
      
        parsedProps.add(new StringBuffer().append("resources=").append(strResources.toString()).toString());
        parsedProps2 = null;
      }
      
    }
    DateTime rdates[];
    if (hasProperty("RDATE"))
    {
      // Recurrence dates are written like exception dates, under "rdates=".
      if (null != (rdates = getRecurrenceDates()))
      {
        StringBuffer strRDates = new StringBuffer("");
        int count = rdates.length;
        for (int x = 0; x < count; x++) {
          if (x == count - 1) {
            strRDates.append(rdates[x].toISO8601());
          } else {
            strRDates.append(new StringBuffer().append(rdates[x].toISO8601()).append(";").toString());
          }
        }
       
        parsedProps.add(new StringBuffer().append("rdates=").append(strRDates.toString()).toString());
        parsedProps2 = null;
      }
     
    }

    RecurrencePattern rrules[];
    if (hasProperty("RRULE"))
    
    {
      // Recurrence rules use the same converter as exception rules, under "rrules=".
      if (null != (rrules = getRecurrenceRules()))
      {
        StringBuffer strRRules = new StringBuffer("");
        int count = rrules.length;
        for (int x = 0; x < count; x++) {
          if (x == count - 1) {
            strRRules.append(SOCSUtils.parseRecurrencePatternToSOCS(rrules[x]));
          } else {
            strRRules.append(new StringBuffer().append(SOCSUtils.parseRecurrencePatternToSOCS(rrules[x])).append(";").toString());
          }
        }
       
        parsedProps.add(new StringBuffer().append("rrules=").append(strRRules.toString()).toString());
        parsedProps2 = null;
      }
     
    }

    VAlarm valarms[];
    // The alarm action selects the entry name. EMAIL gives alarmStart, AUDIO gives alarmAudio,
    // DISPLAY gives alarmPopup and PROCEDURE gives alarmFlashing. Any other action, or a null
    // action, adds nothing. Each alarm with a description appends its own alarmDescription entry,
    // so several alarms can produce several such entries.
    if (hasProperty("ALARM"))
    {
      if (null != (valarms = getAlarmComponents()))
      {
        VAlarm alarms[] = valarms;
        int len = alarms.length;
        for (int i = 0; i < len; i++) {  VAlarm a = alarms[i];
          String action;
         

          if (null != (action = a.getAction()))
          {
            if (action.equals("EMAIL")) {
              Attendee attendee[];

              if (null != (attendee = a.getAttendees()))
              {
              
                int count = attendee.length;
                // The attendees are joined with ';' into one alarmEmails entry, upper-cased with
                // "MAILTO:" removed. An attendee without that prefix is left out.
                StringBuffer strAlarmEmails = new StringBuffer("");
                for (int x = 0; x < count; x++)
                {
                  String email;
                  // Upper-casing first makes the prefix check ignore case; the email sent is
                  // therefore upper-case too.
                  if (null != (email = attendee[x].getValue().toUpperCase()) &&
                      email.startsWith("MAILTO:"))
                  {
                    if (strAlarmEmails.length() > 0) {
                      strAlarmEmails.append(";");
                    }
                    strAlarmEmails.append(email.substring(7));
                  }
                }
                // No alarmEmails entry is written when no attendee had the prefix.
                if (strAlarmEmails.length() > 0) {
                  parsedProps.add(new StringBuffer().append("alarmEmails=").append(strAlarmEmails.toString()).toString());
                }
                
              }

              String trigger;
              
              // An absolute trigger is sent as-is, and a relative one is converted below.
              if (null != (trigger = a.getAbsTrigger())) {
                parsedProps.add(new StringBuffer().append("alarmStart=").append(trigger).toString());
              } else if (null != a.getTrigger()) {
                String sDate = SOCSUtils.toEndDate(getStartTime(), a.getTrigger()).toISO8601();
                parsedProps.add(new StringBuffer().append("alarmStart=").append(sDate).toString());
              }
            

              String description;
              
              if (null != (description = a.getDescription())) {
                parsedProps.add(new StringBuffer().append("alarmDescription=").append(SOCSUtils.urlEncode(description)).toString());
              }
              
            }
            else if (action.equals("AUDIO")) 
            {
            
              String trigger;
              if (null != (trigger = a.getAbsTrigger())) {
                parsedProps.add(new StringBuffer().append("alarmAudio=").append(trigger).toString());
              } else if (null != a.getTrigger()) {
                // Same absolute-or-relative trigger handling as the EMAIL case, under alarmAudio.
                String sDate = SOCSUtils.toEndDate(getStartTime(), a.getTrigger()).toISO8601();
                parsedProps.add(new StringBuffer().append("alarmAudio=").append(sDate).toString());
              }
             

              String description;

              if (null != (description = a.getDescription())) {
                parsedProps.add(new StringBuffer().append("alarmDescription=").append(SOCSUtils.urlEncode(description)).toString());
              }
            
            }
            else if (action.equals("DISPLAY")) 
            {
              String trigger; 

              if (null != (trigger = a.getAbsTrigger())) {
                parsedProps.add(new StringBuffer().append("alarmPopup=").append(trigger).toString());
              } else if (null != a.getTrigger()) {
                // Same trigger handling as the EMAIL case, under alarmPopup.
                String sDate = SOCSUtils.toEndDate(getStartTime(), a.getTrigger()).toISO8601();
                parsedProps.add(new StringBuffer().append("alarmPopup=").append(sDate).toString());
              }
             
              String description;

              if (null != (description = a.getDescription())) {
                parsedProps.add(new StringBuffer().append("alarmDescription=").append(SOCSUtils.urlEncode(description)).toString());
              }

            }
            else if (action.equals("PROCEDURE")) 
            {
              String trigger;

              
              if (null != (trigger = a.getAbsTrigger())) {
                parsedProps.add(new StringBuffer().append("alarmFlashing=").append(trigger).toString());
              } else if (null != a.getTrigger()) {
                // Same trigger handling as the EMAIL case, under alarmFlashing.
                String sDate = SOCSUtils.toEndDate(getStartTime(), a.getTrigger()).toISO8601();
                parsedProps.add(new StringBuffer().append("alarmFlashing=").append(sDate).toString());
              }
              

          
              String description;
              if (null != (description = a.getDescription())) {
                parsedProps.add(new StringBuffer().append("alarmDescription=").append(SOCSUtils.urlEncode(description)).toString());
              }
      
            }
          }
          
        }
        
      }
      
    } 
    
    String method;

    if (null != (method = getMethod()))
    {
        // Method names are compared ignoring case, so "request" gives method=2. The six known
        // names map to 1, 2, 4, 8, 16 and 32 in the order written.
        if (method.equalsIgnoreCase("PUBLISH"))
            parsedProps.add("method=1");
        else if (method.equalsIgnoreCase("REQUEST"))
            parsedProps.add("method=2");
        else if (method.equalsIgnoreCase("REPLY"))
            parsedProps.add("method=4");
        else if (method.equalsIgnoreCase("CANCEL"))
            parsedProps.add("method=8");
        else if (method.equalsIgnoreCase("MOVE"))
            parsedProps.add("method=16");
        else if (method.equalsIgnoreCase("COUNTER"))
            parsedProps.add("method=32");
        else {
            // unknown method: request if the user is the organizer, otherwise reply
            if (SOCSUtils.isUserOrganizer(userid, getOrganizer()))
                parsedProps.add("method=2");
            else
                parsedProps.add("method=4");
        }
    } else {
        // no method: request if the user is the organizer, otherwise reply
        if (SOCSUtils.isUserOrganizer(userid, getOrganizer()))
            parsedProps.add("method=2");
        else
            parsedProps.add("method=4");
    }

    
    String m;
    // The time zone id is appended raw, without URL encoding, and is always the last entry when
    // present.
    if (null != (m = getTimeZone())) {
            parsedProps.add(new StringBuffer().append("tzid=").append(m).toString());
        }
    }
}

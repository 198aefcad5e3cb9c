package com.sun.comclient.calendar;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A class to represent a todo on a <CODE>Calendar</CODE>.
 *
 * @see com.sun.comclient.calendar.CalendarComponent
 */
public class VTodo extends CalendarComponent implements SchedulingComponent  {
    
    /**
     * The COMPLETED property name.
     */
    public final static String COMPLETED =  "COMPLETED";
    
    /**
     * The PERCENT property name.
     */
    public final static String PERCENT =  "PERCENT";
    
    /**
     * The DUE property name.
     */
    public final static String DUE =  "DUE";
    
    /**
     * The Status NEED-ACTIONS value.
     */
    public final static String STATUS_NEEDS_ACTION = "NEEDS-ACTION";
    
    /**
     * The Status INPROCCESS value.
     */
    public final static String STATUS_IN_PROCESS = "IN-PROCESS";
    
    
    /**  
     * The Status COMPLETED value.
     */
    public final static String STATUS_COMPLETED = "COMPLETED";
    
    /**
     * The Status CANCELED value.
     */
    public final static String STATUS_CANCELLED = "CANCELLED";
    
    /**
     * The Hashtable to store the status values.
     */
    private final static Hashtable _statusValues = new Hashtable();
    
    /**
     * The Hashtable to store the Classifcation values.
     */
    private final static Hashtable _classificationValues = new Hashtable();
    
    /**
     * Flag for All Day Event
     */
    private boolean allDay = false;

    static {
        // Only whether a key is present matters; the stored values are placeholders and are never
        // read.
        _statusValues.put("NEEDS-ACTION", "Dummy1");
        _statusValues.put("COMPLETED", "Dummy2");
        _statusValues.put("IN-PROCESS", "Dummy3");
        _statusValues.put("CANCELLED", "Dummy3");
        
        // Classification values outside this table are still accepted when they start with "X"
        // (see setClassification).
        _classificationValues.put("PUBLIC", "Dummy1");
        _classificationValues.put("PRIVATE", "Dummy2");
        _classificationValues.put("CONFIDENTIAL", "Dummy3");
    }
    
    
    /**
     * Constructs an <CODE>VTodo</CODE> object. The object initially has no properties.
     */
    public VTodo() {
    }

    /**
     * Constructs an <CODE>VTodo</CODE> object with a start time and due time.
     *
     * @param dtStart the start time of the todo.
     * @param due the due time of the todo.
     */
    public VTodo(DateTime dtStart, DateTime due) {
        try {
            setStartTime(dtStart);
            setDueTime(due);
        } catch (PropertiesException ex){
        }
    }
    
    /**
     * Constructs an <CODE>VTodo</CODE> object with a start time,
     * due time and a summary.
     *
     * @param dtStart the start time of the todo.
     * @param due the due time of the todo.
     * @param summary the summary of the todo.
     */
    public VTodo(DateTime dtStart, DateTime due, String summary) {
        // Summary is set after start and due so that all three are present once the constructor
        // returns.
        this(dtStart, due);
        setSummary(summary);
    }
    
    /**
     * Constructs an all day <CODE>VTodo</CODE> object with a start time
     * and a summary.
     *
     * @param due the start time of the todo.
     * @param summary the summary of the todo.
     */
    public VTodo(DateTime due, String summary) {
        setStartTime(due);
        setSummary(summary);
        setAllDay(true);
    }
    
    /**
     * Constructs a <CODE>VTodo</CODE> object with a UID, start time, due time,
     * summary, and description.
     *
     * @param uid the UID of the todo.
     * @param dtStart the start time of the todo.
     * @param due the due time of the todo.
     * @param summary the summary of the todo.
     * @param description the description of the todo.
     */
    public VTodo(String uid, DateTime dtStart, DateTime due, String summary,
        String description) {
        // The UID is applied after the delegated constructor, so it is not overwritten by the
        // shorter constructor chain.
        this(dtStart, due, summary);
        setID(uid);
        setDescription(description);
    }
    
    /**
     * Constructs an <i>VTodo</i> object with a start time, due time, summary,
     * and description.
     */
    public VTodo(DateTime dtStart, DateTime due, String summary,
        String description) {
        this(dtStart, due, summary);
        setDescription(description);
    }
    
    /**
     * Split the string using the delimeter into at most
     * maxDelimeters parts
     */
    
    private String[] _split(String s, char c, int maxDelimeters) {

        String retVal[] = new String[maxDelimeters];
        int found = 0;
        
        int sLen = s.length();
        int prevDelimIndex = 0;
        
        for (int index = 0; index < sLen; index++) {
            if (s.charAt(index) == c) {
                // Stop splitting once only the final slot is left, so the tail keeps its own
                // delimiters.
                if (found >= maxDelimeters-1)
                    break;
                retVal[found] = s.substring(prevDelimIndex, index);
                prevDelimIndex = index+1;
                found++;
            }
        }
        
        // Always true after the loop, because found never exceeds maxDelimeters-1; the tail after
        // the last split goes in the next slot.
        if (found < maxDelimeters)
            // add to the array
           retVal[found] = s.substring(prevDelimIndex, sLen);
        
        return retVal;
    }

    /**
     * Applies a property whose value may have been folded over several lines. ORGANIZER and
     * ATTENDEE get the whole original line, including the name and parameters, because their
     * constructors parse it themselves; the text properties get only the part after the first ':'.
     * Other keys are ignored.
     */
    private void handleMultilineProperty(String key, String value) 
        throws PropertiesException {

        if(key.equals("ORGANIZER")) {
            Organizer organizer = new Organizer(value);
            setOrganizer(organizer);
        } else if(key.equals("ATTENDEE")) {
            Attendee attendee = new Attendee(value);
            addAttendee(attendee);
        } else if(key.equals("DESCRIPTION")) {
            setDescription(ICalendar.unescape(value));
        } else if(key.equals("COMMENT")) {
            addComment(value);
        } else if (key.equals("SUMMARY")) {
            setSummary(ICalendar.unescape(value));
        }
    }
    
    /**
     * Constructs an <CODE>VTodo</CODE> object from the specified data.
     *
     * @param data the data to be contained in the todo.
     * @throws IllegalArgumentException if the argument object is corrupted.
     * @throws PropertiesException if an error occured during property assignment.
     */
    public VTodo(String data)
        throws IllegalArgumentException, PropertiesException {
        
        // Parses RFC 2445 style text whose first line must be BEGIN:VTODO and which must contain a
        // line equal to END:VTODO, ignoring case. Lines are read one at a time; unknown property
        // names are skipped.
        BufferedReader bReader = new BufferedReader(new StringReader(data));
        
        try {
            String line = null;
            String key = null;

            // The first line is tokenized as a word, the ':' character, and a word, so
            // "BEGIN:VTODO" passes, matched without regard to case.
            line = bReader.readLine();

            StreamTokenizer tokenizer =
                new StreamTokenizer(new StringReader(line));
            tokenizer.nextToken();
            
            if (tokenizer.ttype == tokenizer.TT_WORD) {
                String value = tokenizer.sval;
                if (!value.equalsIgnoreCase("BEGIN")) {
                    throw new IllegalArgumentException("Invalid VTodo format," +
                        "incorrect BEGIN block(RFC2445)");
                }
            } else {
                throw new IllegalArgumentException("Invalid VTodo format," +
                    "incorrect BEGIN block(RFC2445)");
            }
            tokenizer.nextToken();
            
            // StreamTokenizer returns an ordinary character such as ':' as its own char value in
            // ttype.
            if (tokenizer.ttype != ':') {
                throw new IllegalArgumentException("Invalid VTodo format," +
                    "incorrect BEGIN block(RFC2445)");
            }
            
            tokenizer.nextToken();
            if (tokenizer.ttype == tokenizer.TT_WORD) {
                String type = tokenizer.sval;
                
                if (!type.equalsIgnoreCase("VTodo")) {
                    throw new IllegalArgumentException("Invalid VTodo format," +
                        "incorrect BEGIN block(RFC2445)");
                }
            } else {
                throw new IllegalArgumentException("Invalid VTodo format," +
                    "incorrect BEGIN block(RFC2445)");
            }
            
            // Holds the value of the last SUMMARY, DESCRIPTION, COMMENT, ORGANIZER or ATTENDEE
            // line until it is known whether continuation lines follow; null when nothing is
            // pending.
            StringBuffer multiLineData = null;
            String lastKey = null;
            
            while (true) {
                line = bReader.readLine();

                // The end marker is compared ignoring case; anything after it in the data is never
                // read.
                if (line.equalsIgnoreCase("END:"+"VTODO")) {
                    break;
                }
                
                // A line starting with whitespace continues the previous property. It is trimmed
                // and appended with no separator, so "Buy" followed by " milk" becomes "Buymilk".
                // It is dropped when no foldable property is pending.
                if (Character.isWhitespace(line.charAt(0))) {
                    // Continuation line
                    if (multiLineData != null) {
                        line = line.trim();
                        multiLineData.append(line);
                    }
                    continue;
                }
                
                // Check if the previous one is a multi line property
                if ((lastKey != null) && (multiLineData != null)) {
                    handleMultilineProperty(lastKey, multiLineData.toString());
                    // Reset so that it will not be handled again
                    multiLineData = null;
                }

                tokenizer = new StreamTokenizer(new StringReader(line));
                tokenizer.nextToken();
                
                // The key is the first word token of the line, upper-cased, so property names
                // match regardless of case.
                key = tokenizer.sval.toUpperCase();
                lastKey = key;
                
                // Only the first ':' separates the name from the value, so values such as
                // "mailto:x" or times keep their own colons.
                String[] st = _split(line, ':', 2);
                
                if (st.length != 2) {
                    throw new IllegalArgumentException("Invalid VTodo format" +
                        "(check " + key + "tag)");
                }


                if (key.equals("UID")) { // Text
                    setID(st[1]);
                } else if (key.equals("DTSTART")) { // Date Time
                    setStartTime(new DateTime(st[1]));
                } else if (key.equals("SUMMARY")) { // Text
                    // Text values are not set yet; they are only stored once the next
                    // non-continuation line proves they are complete.
                    multiLineData = new StringBuffer(st[1]);
                    continue;
                } else if(key.equals("DUE")) { // Date Time
                    setDueTime(new DateTime(st[1]));
                } else if (key.equals("DURATION")) { // Duration
                    setDuration(new Duration(st[1]));
                } else if (key.equals("DESCRIPTION")) { // Text
                    multiLineData = new StringBuffer(st[1]);
                    continue;
                } else if(key.equals("LOCATION")) { // Text
                    setLocation(ICalendar.unescape(st[1]));
                } else if(key.equals("CLASS")) { // Text
                    setClassification(st[1]);
                } else if (key.equals("DTSTAMP")) {
                    setStamp(new DateTime(st[1]));
                } else if (key.equals("SEQUENCE")) { // Integer
                    setSequence(Integer.parseInt(st[1]));
                } else if (key.equals("PERCENT")) { // Integer
                    setPercent(Integer.parseInt(st[1]));
                } else if(key.equals("PRIORITY")) { // Integer
                    setPriority(Integer.parseInt(st[1]));
                } else if (key.equals("RECURRENCE-ID")) { // Date Time
                    setProperty("RECURRENCE-ID", new DateTime(st[1]));
                } else if (key.equals("COMPLETED")) { // Date Time
                    setProperty("COMPLETED", new DateTime(st[1]));
                } else if (key.equals("ORGANIZER")) {
                    // Keep the first line
                    multiLineData = new StringBuffer(line);
                } else if (key.equals("ATTENDEE")) {
                    multiLineData = new StringBuffer(line);
                } else if (key.equals("EXDATE")) { // Date Time
                    addExceptionDate(new DateTime(st[1]));
                } else if (key.equals("EXRULE")) { // Recur
                    addExceptionRule(new RecurrencePattern(st[1]));
                } else if (key.equals("RDATE")) { // Date Time
                    addRecurrenceDate(new DateTime(st[1]));
                } else if(key.equals("RRULE")) { // Recur
                    addRecurrenceRule(new RecurrencePattern(st[1]));
                } else if (key.equals("STATUS")) {
                    setStatus(st[1]);
                } else if (key.equals("GEO")) {
                    setGeo(st[1]);
                } else if (key.equals("CREATED")) {
                    setProperty("CREATED", new DateTime(st[1]));
                } else if (key.equals("LAST-MODIFIED")) {
                    setProperty("LAST-MODIFIED", new DateTime(st[1]));
                } else if (key.equals("ATTACH")) {
                    // Create a new Attach Object
                    Attach attachment = new Attach("RFC", line);
                    addAttachment(attachment);
                } else if(key.equals("CATEGORIES")) {
                    addCategory(st[1]);
                } else if (key.equals("COMMENT")) {
                    multiLineData = new StringBuffer(st[1]);
                    continue;
                } else if (key.equals("CONTACT")) {
                    addContact(st[1]);
                } else if (key.equals("REQUEST-STATUS") || key.equals("RSTATUS")) {
                    addRequestStatus(st[1]);
                } else if (key.equals("RELATED-TO")) {
                    addRelatedTo(st[1]);
                } else if (key.equals("RESOURCES")) {
                    addResource(st[1]);
                } else if (line.equalsIgnoreCase("BEGIN:VALARM")) {
                    // Alarm
                    StringBuffer alarmData = new StringBuffer("BEGIN:VALARM\n");
                
                    String nLine = null;
                    while (true) {
                        // Read up to END:VALARM
                        nLine = bReader.readLine();

                        if (nLine.equalsIgnoreCase("END:VALARM")) {
                            break;
                        }
                        alarmData.append(nLine + "\n");
                    }
                    
                    alarmData.append("END:VALARM");
                    
                    VAlarm vAlarm = new VAlarm(this, alarmData.toString());
                    addAlarmComponent(vAlarm);
                }
            }
            
            // Handle a pending multi line property
            if ((lastKey != null) && (multiLineData != null)) {
                
                handleMultilineProperty(lastKey, multiLineData.toString());
            }
        
        } catch (IllegalArgumentException ex) {
        	throw ex;
        }  catch (PropertiesException ex) {
        	throw ex;
        }  catch (Exception ex) {
            throw new IllegalArgumentException("Invalid VTodo format: " + ex);
        }
    }
    
    /**
     * Constructs a deep copy of the specified <CODE>VTodo</CODE> object.
     *
     * @param todo the todo to copy.
     * @throws IllegalArgumentException if the argument object is corrupted.
     * @throws PropertiesException if an error occured during property assignment.
     */
    public VTodo(VTodo todo)
        throws IllegalArgumentException, PropertiesException {
        this(todo.toRFC2445());
        setAllDay(todo.isAllDay());
    }

    /**
     * Gets the start time of this <CODE>VTodo</CODE> object.
     *
     * @return the todo object's start time.
     */
    public DateTime getStartTime() {
        return getStart();
    }
    
    /**
     * Sets the start time for this <CODE>VTodo</CODE> object.
     *
     * @param startTime the start time for this todo object.
     */
    public void setStartTime(DateTime startTime) {
       setStart(startTime);
    }
    
    /**
     * Gets the due time of this <CODE>VTodo</CODE> object.
     *
     * @return the todo object's due time.
     */   
    public DateTime getDueTime() {
        return (DateTime)getProperty("DUE");
    }
    
    
    /**
     * Sets the due time for this <CODE>VTodo</CODE> object.
     *
     * @param dtDue the due time for this todo object.
     */
     public void setDueTime(DateTime dtDue) throws PropertiesException {

         // DUE and DURATION are mutually exclusive; setting one while the other exists throws
         // PropertiesException(1). To switch, remove the other property first.
         if (hasProperty("DURATION")) 
            throw new PropertiesException(1);
         
         setProperty("DUE", dtDue);
     }
     
     /**
     * Sets the duration for this <CODE>VTodo</CODE> object.
     *
     * @param dur the duration for this todo object.
     */
     public void setDuration(Duration dur) throws PropertiesException {
         
         // This mirrors setDueTime: DURATION is refused while a DUE is present.
         if (hasProperty("DUE")) 
            throw new PropertiesException(1);
         
         setProperty("DURATION", dur);
     }
     
     /**
     * Gets the Completed time of this <CODE>VTodo</CODE> object.
     *
     * @return the todo object's completed time.
     */   
    public DateTime getCompletedTime() {
        return (DateTime)getProperty("COMPLETED");
    }
    
    /**
     * Gets the Percent complete info of this <CODE>VTodo</CODE> object.
     *
     * @return the todo object's percent complete info.
     */
    public int getPercent() {
        // Returns -1 when PERCENT was never set, so callers can tell "unset" apart from 0.
        Integer i = (Integer)getProperty("PERCENT");
        
        if(i == null) {
            return -1;
        } else {
            return i.intValue();
        }
    }
    
    /**
     * Sets the Percent complete info for this <CODE>VTodo</CODE> object.
     *
     * @param percent the percent completed time for this todo object.
     */
    public void setPercent(int percent) {
        // The value is not range checked, so any int is stored.
        setProperty("PERCENT", new Integer(percent));
        // Automatically set the TODO as complete
        if (percent == 100) {
                try {
                    setProperty("STATUS", this.STATUS_COMPLETED);
                }catch (Exception ex) {
                }
        }
    }
    
    /**
     * Returns the alarm components contained within this <CODE>VTodo</CODE> object.
     *
     * @return an array of alarms.
     */
     public VAlarm[] getAlarmComponents() {
        
        ArrayList list = (ArrayList) getProperty("ALARM");
        
        if (list == null) {
            return null;
        }

        return (VAlarm[])list.toArray(new VAlarm[list.size()]);
    }
    
    /**
     * Adds an alarm component to this <CODE>VTodo</CODE> object.
     *
     * @param component the alarm that needs to be added.
     */
    public void addAlarmComponent(VAlarm component) {
        
        // The list is created lazily with its first element, so the ALARM property never exists
        // while empty.
        ArrayList list = (ArrayList) getProperty("ALARM");
        
        if (null == list) {
            list = new ArrayList();
            list.add(component);
            
            setProperty("ALARM", list);
        } else {
            list.add(component);
        }
    }
    
    /**
     * Removes the specified alarm component from this <CODE>VTodo</CODE> object.
     *
     * @param component the VAlarm that needs to be removed.
     */
    public void removeAlarmComponent(VAlarm component) {

        ArrayList list = (ArrayList) getProperty("ALARM");
        
        if (null != list) {
            int index = list.indexOf(component);
            
            if (-1 != index) {
                list.remove(index);
                // The property is removed when its last element goes. This keeps
                // hasProperty("ALARM") false, and toRFC2445 depends on that. The same rule holds
                // for every list-valued property below.
                if (list.size() <= 0) {
                    removeProperty("ALARM");
                }
            }
        }
    }
    
    /**
     * Removes all the alarm components from this <CODE>VTodo</CODE> object.
     */
    public void removeAllAlarmComponents() {
        removeProperty("ALARM");
    }
    
    /**
     * Returns the attachments contained within this <CODE>CalendarComponent</CODE> object.
     *
     * @return an array of attachments.
     */
    public Attach[] getAttachments() {
        
        // Returns null when there is no ATTACH property, never an empty array.
        ArrayList list = (ArrayList) getProperty("ATTACH");
        
        if (list == null) {
            return null;
        }

        return (Attach[])list.toArray(new Attach[list.size()]);
    }
    
    /**
     * Adds an attachment to this <CODE>CalendarComponent</CODE> object.
     *
     * @param attachment the attachment that needs to be added.
     */
    public void addAttachment(Attach attachment) {
        
        ArrayList list = (ArrayList) getProperty("ATTACH");
        
        if (null == list) {
            list = new ArrayList();
            list.add(attachment);
            setProperty("ATTACH", list);
        } else {
            list.add(attachment);
        }
    }
    
    /**
     * Removes the specified attachment from this <CODE>CalendarComponent</CODE> object.
     *
     * @param attachment the Attachment that needs to be removed.
     */
    public void removeAttachment(Attach attachment) {
        
        ArrayList list = (ArrayList) getProperty("ATTACH");
        
        if (null != list) {
            int index = list.indexOf(attachment);
            
            if (-1 != index) {
                list.remove(index);
                if (list.size() <= 0) {
                    removeProperty("ATTACH");
                }
            }
        }
    }
    
    /**
     * Removes all the attachments from this <CODE>CalendarComponent</CODE> object.
     */
    public void removeAllAttachments() {
        removeProperty("ATTACH");
    }
    
    /**
     * Gets the category info of this <CODE>VTodo</CODE> object.
     *
     * @return an array of String meant for the categories.
     */
    public String[] getCategories() {
        
        ArrayList list = (ArrayList) getProperty("CATEGORIES");
        
        if (list == null) {
            return null;
        }

        return (String[])list.toArray(new String[list.size()]);
    }
    
    /**
     * Adds one more category to this <CODE>VTodo</CODE> object.
     *
     * @param category the category to add.
     */
    public void addCategory(String category)  {

        // Duplicates are allowed; each call appends, and each entry is written as its own
        // CATEGORIES line.
        ArrayList list = (ArrayList) getProperty("CATEGORIES");
        
        if (null == list) {
            list = new ArrayList();
            list.add(category);
            setProperty("CATEGORIES", list);
        } else {
            list.add(category);
        }
    }
    
    /**
     * Removes the specified category from this <CODE>VTodo</CODE> object.
     *
     * @param category the Category to remove.
     */
    public void removeCategory(String category) {
        
        ArrayList list = (ArrayList) getProperty("CATEGORIES");
        
        if (null != list) {
            // Only the first equal entry is removed when duplicates exist.
            int index = list.indexOf(category);
            
            if (-1 != index) {
                list.remove(index);
                if (list.size() <= 0) {
                    removeProperty("CATEGORIES");
                }
            }
        }
    }
    
    /**
     * Removes all the categories from this <CODE>VTodo</CODE> object.
     */
    public void removeAllCategories() {
        removeProperty("CATEGORIES");
    }
    
    /**
     * Gets the Classification info of this <CODE>VTodo</CODE> object.
     *
     * @return the todo's classification value.
     */
    public String getClassification() {
        return (String)getProperty("CLASS");
    }
    
    
    /**
     * Sets the Classification info for this <CODE>VTodo</CODE> object.
     *
     * @param classification the classification to set.
     */
    public void setClassification(String classification)
        throws PropertiesException {
        // Accepts PUBLIC, PRIVATE or CONFIDENTIAL in any case, or any value starting with X or x.
        // The value is stored with its original case. A null argument throws NullPointerException.
        if (!classification.toUpperCase().startsWith("X") &&
            _classificationValues.get(classification.toUpperCase()) == null) {

            throw new PropertiesException(2);
        }
        setProperty("CLASS", classification);
    }
    
    /**
     * Gets the created time of this <CODE>VTodo</CODE> object.
     *
     * @return the todo object's created time.
     */
    public DateTime getCreated() {
        return (DateTime)getProperty("CREATED");
    }
    
    /**
     * Gets the Description info of this <CODE>VTodo</CODE> object.
     *
     * @return the todo's description.
     */
    public String getDescription() {
        return (String)getProperty("DESCRIPTION");
    }
    
    /**
     * Sets the Description info for this <CODE>VTodo</CODE> object.
     *
     * @param description the description to set.
     */
    public void setDescription(String description)  {
        setProperty("DESCRIPTION", description);
    }
    
    
    /**
     * Gets the last modified time of this <CODE>VTodo</CODE> object.
     *
     * @return the todo object's last modified time.
     */
    public DateTime getLastModified() {
        return (DateTime)getProperty("LAST-MODIFIED");
    }
    
    /**
     * Sets the last modified time for this <CODE>VTodo</CODE> object.
     *
     * @param dtLast the last modified time for this todo object.
     */
    public void setLastModified(DateTime dtLast) {
        setProperty("LAST-MODIFIED", dtLast);
    }
    
    
    /**
     * Gets the Location info of this <CODE>VTodo</CODE> object.
     *
     * @return the todo's location information.
     */
    public String getLocation() {
        return (String)getProperty("LOCATION");
    }
    
    /**
     * Sets the Location info for this <CODE>VTodo</CODE> object.
     *
     * @param location the location to set for this todo.
     */
    public void setLocation(String location)  {
        setProperty("LOCATION", location);
    }
    
    /**
     * Gets the Geo position info of this <CODE>VTodo</CODE> object.
     *
     * @return the todo's Geo position information.
     */
    public String getGeo() {
        return (String)getProperty("GEO");
    }
    
    /**
     * Sets the Geo Position info for this <CODE>VTodo</CODE> object.
     *
     * @param geo the Geo Position for this todo.
     */
    public void setGeo(String geo) throws PropertiesException {

        // GEO must be "latitude;longitude", both parseable as floats, for example "37.5;-122.25".
        // The split is at the first ';'. The string is stored unchanged, and the parsed numbers
        // are only used for validation.
        int colonIndex = geo.indexOf(";");
        
        // A value without ';' is rejected with PropertiesException(2), as is a part that is not a
        // number.
        if (colonIndex == -1) {
            throw new PropertiesException(2);
        }
        
        try {
            Float f = new Float(geo.substring(0, colonIndex));
            f = new Float(geo.substring(colonIndex+1));        
        } catch (NumberFormatException ex) {
            throw new PropertiesException(2);
        }

        setProperty("GEO", geo);
    }
    
    
    /**
     * Gets the priority info of this <CODE>VTodo</CODE> object.
     *
     * @return the todo's priority value.
     */
    public int getPriority() {
        // Returns -1 when PRIORITY is unset; stored values are always 0 through 9.
        Integer i = (Integer)getProperty("PRIORITY");
        
        if(i == null) {
            return -1;
        } else {
            return i.intValue();
        }
    }
    
    /**
     * Sets the Priority info for this <CODE>VTodo</CODE> object.
     *
     * @param priority the priority value to set.
     */
    public void setPriority(int priority) throws PropertiesException {
        
        // Only 0 through 9 are accepted; anything outside that throws and leaves the old priority
        // in place.
        if (priority > 9 || priority < 0) {
            throw new PropertiesException(PropertiesException.errorMessages[1],
            2);
        }
        
        setProperty("PRIORITY", new Integer(priority));
    }
    
    
    /**
     * Gets the recurrenceID of this <CODE>VTodo</CODE> object.
     *
     * @return the todo's recurrenceID information.
     */
    public DateTime getRecurrenceID() {
        return (DateTime)getProperty("RECURRENCE-ID");
    }
    
    /**
     * Gets the RelatedTO info of this <CODE>VTodo</CODE> object.
     *
     * @return an array of String meant for the todo's RELATED-TO values.
     */
    public String[] getRelatedTos() {
        ArrayList list = (ArrayList) getProperty("RELATED-TO");
        
        if (null == list) {
            return null;
        }

        return (String[])list.toArray(new String[list.size()]);
    }
    
    /**
     * Adds a related to info to this <CODE>VTodo</CODE> object.
     *
     * @param relatedTo the related to entry to add.
     */
    public void addRelatedTo(String relatedTo) {

        ArrayList list = (ArrayList) getProperty("RELATED-TO");
        
        if (null == list) {
            list = new ArrayList();
            list.add(relatedTo);
            setProperty("RELATED-TO", list);
        } else {
            list.add(relatedTo);
        }
    }
    
    /**
     * Removes the specified related to from this <CODE>VTodo</CODE> object.
     *
     * @param relatedTo the related to to  remove.
     */
    public void removeRelatedTo(String relatedTo) {
       
        ArrayList list = (ArrayList) getProperty("RELATED-TO");
        
        if (null != list) {
            int index = list.indexOf(relatedTo);
            
            if (-1 != index) {
                list.remove(index);
                if (list.size() <= 0) {
                    removeProperty("RELATED-TO");
                }
            }
        }
    }
    
    /**
     * Removes all the related to from this <CODE>VTodo</CODE> object.
     */
    public void removeAllRelatedTos() {
        removeProperty("RELATED-TO");
    }
    
    /**
     * Gets the Resources info of this <CODE>CalendarComponent</CODE> object.
     *
     * @return an array of resources.
     */
    public String[] getResources() {
        ArrayList list = (ArrayList) getProperty("RESOURCES");
        
        if (null == list) {
            return null;
        }

        return (String[])list.toArray(new String[list.size()]);
    }
    
    /**
     * Adds an additional resource to this <CODE>CalendarComponent</CODE> object.
     *
     * @param resource the resource to add.
     */
    public void addResource(String resource) {

        ArrayList list = (ArrayList) getProperty("RESOURCES");
        
        if (null == list) {
            list = new ArrayList();
            list.add(resource);
            setProperty("RESOURCES", list);
        } else {
            list.add(resource);
        }
    }
    
    /**
     * Removes the specified resource from this <CODE>CalendarComponent</CODE> object.
     *
     * @param resource the resource to remove.
     */
    public void removeResource(String resource) {
        
        ArrayList list = (ArrayList) getProperty("RESOURCES");
        
        if (null != list) {
            int index = list.indexOf(resource);
            
            if (-1 != index) {
                list.remove(index);
                if (list.size() <= 0) {
                    removeProperty("RESOURCES");
                }
            }
        }
    }
    
    /**
     * Removes all the resources from this <CODE>CalendarComponent</CODE> object.
     */
    public void removeAllResources() {
        removeProperty("RESOURCES");
    }
    
    /**
     * Gets the sequence info of this <CODE>VTodo</CODE> object.
     *
     * @return the todo's sequence information.
     */
    public int getSequence() {
        // Returns -1 when SEQUENCE is unset.
        Integer i =  (Integer)getProperty("SEQUENCE");
        
        if(i == null) {
            return -1;
        } else {
            return i.intValue();
        }
    }
    
    /**
     * Sets the sequence info for this <CODE>VTodo</CODE> object.
     *
     * @param sequence the sequence value to set for this todo.
     */
    public void setSequence(int sequence) {
        setProperty("SEQUENCE", new Integer(sequence));
    }
    
    /**
     * Gets the status info of this <CODE>VTodo</CODE> object.
     *
     * @return the todo's status.
     */
    public String getStatus() {
        return (String)getProperty("STATUS");
    }
    
    
    /**
     * Sets the Status info for this <CODE>VTodo</CODE> object.
     *
     * @param status the status to set.
     */
    public void setStatus(String status) throws PropertiesException {
        
        // The status is matched ignoring case against the four STATUS_ values but stored as given.
        // Unknown values throw PropertiesException(2) and change nothing.
        if (_statusValues.get(status.toUpperCase()) != null) {
            setProperty("STATUS", status);
            if (status.equalsIgnoreCase("COMPLETED")) {
                // COMPLETED forces PERCENT to 100. This is set directly so setPercent does not set
                // STATUS again. Other statuses leave PERCENT as it was.
                setProperty("PERCENT", new Integer(100));
            }
        } else {
            throw new PropertiesException(2);
        }
    }
    
    
    
    /**
     * Gets the topic info of this <CODE>VTodo</CODE> object.
     *
     * @return the todo's summary.
     */
    public String getSummary() {
        return (String)getProperty("SUMMARY");
    }
    
    /**
     * Sets the topic info for this <CODE>VTodo</CODE> object.
     *
     * @param summary the summary or topic to set for this todo.
     */
    public void setSummary(String summary)  {
        setProperty("SUMMARY", summary);
    }
    
   
    /**
     * Gets the Exception Date info of this <CODE>VTodo</CODE> object.
     *
     * @return an array of DateTime objects meant for the circs.
     */
    public DateTime[] getExceptionDates() {
        
        // Returns null when no exception dates exist.
        ArrayList list = (ArrayList) getProperty("EXDATE");
        
        if (list == null) {
            return null;
        }

        return (DateTime[])list.toArray(new DateTime[list.size()]);
    }
    
    /**
     * Adds a new Exception Date info to this <CODE>VTodo</CODE> object.
     *
     * @param exdate the exeption date to add.
     */
    public void addExceptionDate(DateTime exdate) {
        
        ArrayList list = (ArrayList) getProperty("EXDATE");

        if (null == list) {
            list = new ArrayList();
            list.add(exdate);
            setProperty("EXDATE", list);
        } else {
            list.add(exdate);
        }
    }
    
    /**
     * removes the specified exeption date from this <CODE>VTodo</CODE> object.
     *
     * @param exdate the DateTime object to be removed.
     */
    public void removeExceptionDate(DateTime exdate) {
        
        ArrayList list = (ArrayList) getProperty("EXDATE");

        if (null != list) {
            // Matching uses DateTime.equals, so only an equal DateTime is removed.
            int index = list.indexOf(exdate);
            
            if (-1 != index) {
                list.remove(index);
                if (list.size() <= 0) {
                    removeProperty("EXDATE");
                }
            }
        }
    }
    
    /**
     * Removes all the Exception Date from this <CODE>VTodo</CODE> object.
     */
    public void removeAllExceptionDates() {
        removeProperty("EXDATE");
    }
    
    /**
     * Gets the Exception Rule info of this <CODE>VTodo</CODE> object.
     *
     * @return an array of RecurrencePattern objects meant for the exception rules.
     */
    public RecurrencePattern[] getExceptionRules() {
        ArrayList list = (ArrayList) getProperty("EXRULE");
        
        if (null == list) {
            return null;
        }

        return (RecurrencePattern[])list.toArray(
            new RecurrencePattern[list.size()]);
    }
    
    /**
     * Adds a new Exception Rule info to this <CODE>VTodo</CODE> object.
     *
     * @param exRule the recurrencePattern for the exception dates.
     */
    public void addExceptionRule(RecurrencePattern exRule) {
        
        ArrayList list = (ArrayList) getProperty("EXRULE");

        if (null == list) {
            list = new ArrayList();
            list.add(exRule);
            setProperty("EXRULE", list);
        } else {
            list.add(exRule);
        }
    }
    
    /**
     * removes the specified exception rule from this <CODE>VTodo</CODE> object.
     *
     * @param exRule the RecurrencePattern object to be removed.
     */
    public void removeExceptionRule(RecurrencePattern exRule) {
        
        ArrayList list = (ArrayList) getProperty("EXRULE");

        if (null != list) {
            int index = list.indexOf(exRule);
            
            if (-1 != index) {
                list.remove(index);
                if (list.size() <= 0) {
                    removeProperty("EXRULE");
                }
            }
        }
    }
    
    /**
     * Removes all the Exception Rules from this <CODE>VTodo</CODE> object.
     */
    public void removeAllExceptionRules() {
        removeProperty("EXRULE");
    }
    
    /**
     * Gets the Recurrence Date info of this <CODE>VTodo</CODE> object.
     *
     * @return an array of DateTime objects meant for the circs.
     */
    public DateTime[] getRecurrenceDates() {

        ArrayList list = (ArrayList) getProperty("RDATE");

        if (list == null) {
            return null;
        }

        return (DateTime[])list.toArray(new DateTime[list.size()]);
    }
    
    /**
     * Adds a new Recurrence Date info to this <CODE>VTodo</CODE> object.
     *
     * @param rdate the rdate to add.
     */
    public void addRecurrenceDate(DateTime rdate) {

        ArrayList list = (ArrayList) getProperty("RDATE");

        if (null == list) {
            list = new ArrayList();
            list.add(rdate);
            setProperty("RDATE", list);
        } else {
            list.add(rdate);
        }
    }

    /**
     * removes the specified recurrence date from this <CODE>VTodo</CODE> object.
     *
     * @param rdate the DateTime object to be removed.
     */
    public void removeRecurrenceDate(DateTime rdate) {

        ArrayList list = (ArrayList) getProperty("RDATE");
        
        if (null != list) {
            int index = list.indexOf(rdate);
            
            if (-1 != index) {
                list.remove(index);
                if (list.size() <= 0) {
                    removeProperty("RDATE");
                }
            }
        }
    }
    
    /**
     * Removes all the Recurrence Date from this <CODE>VTodo</CODE> object.
     */
    public void removeAllRecurrenceDates() {
        removeProperty("RDATE");
    }
    
    /**
     * Gets the Recurrence Rule info of this <CODE>VTodo</CODE> object.
     *
     * @return an array of RecurrencePattern objects meant for the recurrence rules.
     */
    public RecurrencePattern[] getRecurrenceRules() {
        ArrayList list = (ArrayList) getProperty("RRULE");
        
        if (null == list) {
            return null;
        }

        return (RecurrencePattern[])list.toArray(
            new RecurrencePattern[list.size()]);
    }
    
    /**
     * Adds a new Recurrence Rule info to this <CODE>VTodo</CODE> object.
     *
     * @param rRule the recurrence rule to add.
     */
    public void addRecurrenceRule(RecurrencePattern  rRule) {
        
        ArrayList list = (ArrayList) getProperty("RRULE");

        if (null == list) {
            list = new ArrayList();
            list.add(rRule);
            setProperty("RRULE", list);
        } else {
            list.add(rRule);
        }
    }
    
    /**
     * removes the specified recurrence rule from this <CODE>VTodo</CODE> object.
     *
     * @param rRule the RecurrencePattern object to be removed.
     */
    public void removeRecurrenceRule(RecurrencePattern rRule) {

        ArrayList list = (ArrayList) getProperty("RRULE");
        
        if (null != list) {
            int index = list.indexOf(rRule);
            
            if (-1 != index) {
                list.remove(index);
                if (list.size() <= 0) {
                    removeProperty("RRULE");
                }
            }
        }
    }
    
    /**
     * Removes all the Recurrence Rules from this <CODE>VTodo</CODE> object.
     */
    public void removeAllRecurrenceRules() {
        removeProperty("RRULE");
    }
    
    /**
     * The all-day flag is a plain field, not a property, so toRFC2445 never writes it.
     */
    public boolean isAllDay() {
        return allDay;
    }
    
    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    
    /**
     * Translates this <CODE>Vtodo</CODE> object to a String containing
     * the equivalent RFC2445 specifications of the <CODE>Vtodo</CODE> object.
     *
     * @return a String representation of this <CODE>Vtodo</CODE> object.
     */
    public String toRFC2445() {

        // Builds the text in a fixed order. Lines are joined with "\n", with no trailing newline
        // after END:VTODO. Only present properties are written. The output is in the form the
        // String constructor reads back.
        String vTodoString = "BEGIN:VTODO";
        
        if (hasProperty("UID")) {
            vTodoString += "\nUID:" + getID();
        }
        
        if (hasProperty("DTSTART")) {
            vTodoString += "\nDTSTART:" + getStartTime().toISO8601();
        }

        if (hasProperty("SUMMARY")) {
            // Summary, description and location go through ICalendar.escape. Categories, comments,
            // contacts and the other free-text lists below are written as stored.
            vTodoString += "\nSUMMARY:" + ICalendar.escape(getSummary());
        }
        
        if (hasProperty("DUE")) {
            // Because DUE and DURATION cannot both be set, at most one of these two lines appears.
            vTodoString += "\nDUE:" + getDueTime().toISO8601();
        }
        
        if (hasProperty("DURATION")) {
            vTodoString += "\n" + getDuration().toRFC2445();
        }
        
        if (hasProperty("DESCRIPTION")) {
            vTodoString += "\nDESCRIPTION:"
                + ICalendar.escape(getDescription());
        }
        
        if (hasProperty("LOCATION")) {
            vTodoString += "\nLOCATION:"
                + ICalendar.escape(getLocation());
        }
        
        if (hasProperty("CLASS")) {
            vTodoString += "\nCLASS:" + getClassification();
        }
        
        if (hasProperty("DTSTAMP")) {
            vTodoString += "\nDTSTAMP:" + getStamp().toISO8601();
        }
        
        if (hasProperty("SEQUENCE")) {
            vTodoString += "\nSEQUENCE:" + Integer.toString(getSequence());
        }
        
        if (hasProperty("PRIORITY")) {
            vTodoString += "\nPRIORITY:" + Integer.toString(getPriority());
        }
        
        if (hasProperty("PERCENT")) {
            vTodoString += "\nPERCENT:" + Integer.toString(getPercent());
        }
        
        if (hasProperty("RECURRENCE-ID")) {
            vTodoString += "\nRECURRENCE-ID:"
                +  getRecurrenceID().toISO8601();
        }
        
        if (hasProperty("COMPLETED")) {
            vTodoString += "\nCOMPLETED:"
                +  getCompletedTime().toISO8601();
        }
        
        // Organizer
        if (hasProperty("ORGANIZER")) {
            Organizer org = getOrganizer();
            // Organizer and attendees write their own full lines, including the property name.
            vTodoString += "\n" + org.toRFC2445();
        }
        
        // Attendee
        if (hasAttendee()) {
            Attendee[] attendees = getAttendees();
            
            for (int i = 0; i < attendees.length; i++) {
                vTodoString += "\n" + attendees[i].toRFC2445();
            }
        }
        
        // Exception Date
        if (hasProperty("EXDATE")) {
            DateTime[] exDates = getExceptionDates();
            
            for ( int i = 0; i < exDates.length; i++) {
                vTodoString += "\nEXDATE:" + exDates[i].toISO8601();
            }
        }

        // Exception Rule
        if (hasProperty("EXRULE")) {
            RecurrencePattern[] exRules = getExceptionRules();
            
            for ( int i = 0; i < exRules.length; i++) {
                vTodoString += "\nEXRULE:" + exRules[i].generatePattern();
            }
        }

        // Recurrence Date
        if (hasProperty("RDATE")) {
            DateTime[] rdates = getRecurrenceDates();
            
            for ( int i = 0; i < rdates.length; i++) {
                vTodoString += "\nRDATE:" + rdates[i].toISO8601();
            }
        }

        // Recurrence Rule
        if (hasProperty("RRULE")) {
            RecurrencePattern[] rRules = getRecurrenceRules();
            
            for ( int i = 0; i < rRules.length; i++) {
                vTodoString += "\nRRULE:" + rRules[i].generatePattern();
            }
        }

        // Status
        if (hasProperty("STATUS")) {
            vTodoString += "\nSTATUS:" + getStatus();
        }


        // Geo
        if (hasProperty("GEO")) {
            vTodoString += "\nGEO:" + getGeo();
        }
        
        // Created
        if (hasProperty("CREATED")) {
            vTodoString += "\nCREATED:"
                + ((DateTime)getProperty("CREATED")).toISO8601();
        }
        // LAST-MODIFIED
        if (hasProperty("LAST-MODIFIED" )) {
            vTodoString += "\nLAST-MODIFIED:"
                + ((DateTime)getProperty("LAST-MODIFIED")).toISO8601();
        }

        // ALARM
        if (hasProperty("ALARM")) {
            // Each alarm writes its own nested BEGIN:VALARM ... END:VALARM block. The parser
            // copies that block back out.
            VAlarm[] alarmComponents = getAlarmComponents();
            
            for (int i = 0; i < alarmComponents.length; i++) {
                vTodoString += "\n" +  alarmComponents[i].toRFC2445();
            }
        }
        // Attachment
        if (hasProperty("ATTACH")) {
            Attach[] attachments = getAttachments();

            for (int i = 0; i < attachments.length; i++) {
                vTodoString += "\n" + attachments[i].toRFC2445();
            }
        }

        // CATEGORY
        if (hasProperty("CATEGORIES")) {
            String[] categories = getCategories();

            for(int i = 0; i < categories.length; i++) {
                vTodoString += "\nCATEGORIES:" + categories[i];
            }
        }

        // COMMENT
        if (hasProperty("COMMENT")) {
            String[] comments = getComments();

            for(int i = 0; i < comments.length; i++) {
                vTodoString += "\nCOMMENT:" + comments[i];
            }
        }

        // Contact
        if (hasProperty("CONTACT")) {
            String[] contacts = getContacts();

            for(int i = 0; i < contacts.length; i++) {
                vTodoString += "\nCONTACT:" + contacts[i];
            }
        }

        // Request Status
        if (hasProperty("REQUEST-STATUS")) {
            String[] requestStatus = getRequestStatus();

            for(int i = 0; i < requestStatus.length; i++) {
                // Stored under REQUEST-STATUS but written with the name RSTATUS.
                vTodoString += "\nRSTATUS:" + requestStatus[i];
            }
        }

        // Related to
        if (hasProperty("RELATED-TO")) {
            String[] relatedTos = getRelatedTos();

            for(int i = 0; i < relatedTos.length; i++) {
                vTodoString += "\nRELATED-TO:" + relatedTos[i];
            }
        }

        // Resources
        if (hasProperty("RESOURCES")) {
            String[] resources = getResources();

            for(int i = 0; i < resources.length; i++) {
                vTodoString += "\nRESOURCES:" + resources[i];
            }
        }
        
        vTodoString += "\nEND:VTODO";
        
        return vTodoString;
        
    }
    
    /**
     * Returns the String representation of the VTodo object
     */
    public String toString() {
        return "VTodo[" + super.toString()
            + "\"]";
    }
    
    
    /**
     * Reads at most 2048 characters in a single read from the file named by the first argument. It
     * parses them as a VTodo and prints the result of toRFC2445.
     */
    public static void main(String []args) {
        try {
            
            // Test method passing the file name as parameter,
            // reading the data and new an object
            // print it in rfc2445 format
            char buff[] = new char[2048];
            int rd = 0;
            FileReader fr = new FileReader(args[0]);
            // A single read may return fewer characters than the file holds. It returns -1 on an
            // empty file, which makes the String constructor throw; that is caught below.
            rd = fr.read(buff, 0, 2048);
            String dat = new String(buff, 0, rd);
            
            VTodo vtodo = new VTodo(dat);
            String data = vtodo.toRFC2445();
            System.out.println(data);
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
}

/*
 * Parses one alarm block from its text lines and writes it back in the same form. The string
 * constructor checks the opening BEGIN:VALARM line and then reads the remaining lines one by one.
 * It matches each line on its leading word and fills the action, a relative Duration or absolute
 * trigger, repeat settings, attachment, attendees, description and summary. toRFC2445 assembles
 * the same fields into a block closed by END:VALARM. setAction and setRelated accept only keys of
 * two static tables, compared case-insensitively. Attendee lines are accepted only after an
 * ACTION:EMAIL line has been read.
 */
package com.sun.comclient.calendar;

import java.io.BufferedReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class VAlarm {

    /**
     * Component handed in by the constructors; within this class it is only stored and returned by
     * getContainer.
     */
    private CalendarComponent container;
    private String description;
    private String summary;
    private String action;
    /**
     * Relative trigger; toRFC2445 uses it only when absTrigger is null, and it must then be
     * non-null.
     */
    private Duration trigger;
    /**
     * Defaults to START, so toRFC2445 writes a RELATED trigger parameter only when setRelated has changed it.
     */
    private String related = START;
    /**
     * Written by toRFC2445 only when greater than zero, so the default 0 produces no REPEAT line.
     */
    private int repeatCount;
    private Duration repeatDuration;
    /**
     * Takes precedence over trigger in toRFC2445 when non-null.
     */
    private String absTrigger; //absolute trigger
    private Attach attachment;
    /**
     * Created here and never reassigned, so toRFC2445 can call size() without a null check.
     */
    private ArrayList attendeeList = new ArrayList();

    public final static String EMAIL = "EMAIL";
    public final static String AUDIO = "AUDIO";
    public final static String DISPLAY = "DISPLAY";
    public final static String PROCEDURE = "PROCEDURE";

    public final static String START = "START";
    public final static String END = "END";

    /**
     * Only the keys of these tables are consulted by the setters; the stored values are never
     * read.
     */
    private static final Hashtable _actionValues = new Hashtable();
    private static final Hashtable _relatedValues = new Hashtable();
    static {
        _actionValues.put(EMAIL, "Dummy1");
        _actionValues.put(AUDIO, "Dummy2");
        _actionValues.put(DISPLAY, "Dummy3");
        _actionValues.put(PROCEDURE, "Dummy4");

        _relatedValues.put(START, "Dummy1");
        _relatedValues.put(END, "Dummy2");
    }

    /**
     * Leaves action and both triggers null, so setTrigger or setAbsTrigger must be called before
     * toRFC2445.
     */
    public VAlarm() {}

    public VAlarm(CalendarComponent parent, String action, Duration trigger) throws PropertiesException {
        container = parent;
        setAction(action);
        this.trigger = trigger;
    }

    public VAlarm(CalendarComponent parent, String action, String trigger) throws PropertiesException {
        container = parent;
        setAction(action);
        absTrigger = trigger;
    }

    /**
       * Splits a string at the separator into at most maxWords parts;
       * the last part keeps any further separators.
       */
    private String[] _split(String instring, char sep, int maxWords) {
        // The array always has maxWords slots; parts that are absent stay null. For example,
        // _split("SUMMARY:a:b", ':', 2) gives {"SUMMARY", "a:b"}, and _split("SUMMARY", ':', 2)
        // gives {"SUMMARY", null}.
        String words[] = new String[maxWords];
        int i = 0, j = 0, k = 0, l = instring.length();
        for (; i < l; i++) {
            if (instring.charAt(i) == sep) {
                // Stops at the last slot so that the remainder, separators included, goes into it.
                if (j >= maxWords - 1) { // avoid ArrayOutOfBounds
                    break;
                }
                words[j] = instring.substring(k, i);
                k = i + 1;
                j++;
            }
        }
        if (j < maxWords)
            words[j] = instring.substring(k, l);
        return words;
    }

    public VAlarm(CalendarComponent container, String str)
    throws IllegalArgumentException, PropertiesException {
        this.container = container;
        BufferedReader br = new BufferedReader(new StringReader(str));
        String line = null;
        boolean emailAction = false;  //needed before the attendee test in the loop
        try {
            // The first line must be exactly BEGIN, a colon and VALARM; StreamTokenizer returns
            // the colon as an ordinary character token whose ttype is ':'.
            line = br.readLine();

            StreamTokenizer st = new StreamTokenizer(new StringReader(line));

            if ( st.nextToken() != StreamTokenizer.TT_WORD || !st.sval.equalsIgnoreCase("BEGIN")) {
                throw new IllegalArgumentException("Invalid VALARM format,incorrect BEGIN block(RFC2445)");
            }
            if ( (char) st.nextToken() != ':' ) {
                throw new IllegalArgumentException("Invalid VALARM format,incorrect BEGIN block(RFC2445)");
            }
            if ( st.nextToken() != StreamTokenizer.TT_WORD || !st.sval.equalsIgnoreCase("VALARM")) {
                throw new IllegalArgumentException("Invalid VALARM format,incorrect BEGIN block(RFC2445)");
            }

            // The END:VALARM line is also read here, but its leading word matches no branch, so it
            // is ignored.
            while ( (line = br.readLine()) != null ) {
                StreamTokenizer lst = new StreamTokenizer(new StringReader(line));

                lst.nextToken();
                // Letters start a word token and digits continue it, so the property name arrives
                // as one word, such as "TRIGGER".
                String prefix = lst.sval.toUpperCase();

                if (prefix.equals("ACTION")) {
                    if ( (char) lst.nextToken() != ':' ) {
                        throw new IllegalArgumentException("Invalid VALARM format(check ACTION tag)");
                    }
                   lst.nextToken();
                   setAction(lst.sval);
                   // The flag stays set for the rest of the parse and gates the ATTENDEE branch,
                   // so ACTION must come before any ATTENDEE line.
                   if(lst.sval.equalsIgnoreCase("EMAIL")) {
                    emailAction = true;
                   }
                }
                else if (prefix.equals("TRIGGER")) {
                    // A ';' introduces parameters and a ':' introduces the value directly.
                    char actsep = (char)lst.nextToken();
                    if ( actsep != ';' && actsep != ':') {
                        throw new IllegalArgumentException("Invalid VALARM format(check TRIGGER tag)");
                    }
                    lst.nextToken();        //get VALUE
                    // For "TRIGGER;RELATED=END:-PT5M" the tokens are RELATED, '=', END, ':', and
                    // then '-', which the sign check below handles.
                    if (lst.ttype == lst.TT_WORD && lst.sval.toUpperCase().equals("RELATED")) {
                        lst.nextToken();  //skip '='
                        lst.nextToken();
                        // Validated against START and END, case-insensitively; any other value
                        // throws PropertiesException.
                        setRelated(lst.sval);
                        lst.nextToken();  //skip separator
                        lst.nextToken();
                    }
                    if (lst.ttype == lst.TT_WORD && lst.sval.toUpperCase().equals("VALUE")) {
                        //don't need to know if next is DATETIME since rest goes into absTrigger
                        String absTime = "";//loop till EOF & append to absTime
                        lst.nextToken();  //skip '='
                        // Makes '-' part of words so that "DATE-TIME" reads as one token and is
                        // skipped in a single step.
                        lst.wordChars('-', '-');
                        lst.nextToken(); //skip the value type
                        lst.nextToken(); //skip colon
                        // Rebuilds the value from its tokens. "19980101T050000Z" arrives as the
                        // number 19980101 and then the word "T050000Z", which are joined again.
                        // Numbers pass through an int cast, so a token such as "007" comes out as
                        // "7".
                        while (lst.nextToken() != lst.TT_EOF) {
                            switch (lst.ttype) {
                                case StreamTokenizer.TT_WORD:
                                    absTime += lst.sval;
                                    break;
                                        
                                case StreamTokenizer.TT_NUMBER:
                                    absTime += String.valueOf((int) lst.nval);
                                    break;
                                        
                                default:
                                    char ch = (char) lst.ttype;
                                    absTime += new String(new char[] { ch });
                            }
                        }
                        absTrigger = absTime;
                        // Skips the relative-duration handling below, which applies only to
                        // triggers without VALUE.
                        continue;
                    }

                    //otherwise it has to be a relative time
                    boolean plus = true;
                    // The sign is read as its own token and put back on the Duration below.
                    if ((char) lst.ttype == '-') {
                        plus = false;
                        lst.nextToken();  //skip the sign
                    }
                    // Rebuilds a DURATION line for Duration's parser. "TRIGGER:-PT15M" becomes
                    // "DURATION:PT15M" with the sign then set to -1.
                    String duration = "DURATION:" + lst.sval;
                    trigger = new Duration(duration);
                    if (!plus) trigger.setSign(-1);
                }
                else if (prefix.equals("DURATION")) {
                    // The whole line, property name included, is passed to Duration.
                    repeatDuration = new Duration(line);
                }
                else if (prefix.equals("ATTACH")) {
                    attachment = new Attach("RFC" , line);
                }
                else if (prefix.equals("ATTENDEE")) {
                    if( ! emailAction ) {
                        throw new IllegalArgumentException("Invalid VALARM format(ATTENDEE tag irrelevant)");
                    }
                    Attendee att = new Attendee(line);
                    attendeeList.add(att);
                }
                else if (prefix.equals("DESCRIPTION")) {
                    // Splitting at the first colon only lets the text itself contain colons, which
                    // are kept in prop[1] before unescaping.
                    String[] prop = _split(line, ':', 2);
                    if( prop.length !=2 ) {
                        throw new IllegalArgumentException("Invalid VALARM format(check DESCRIPTION tag)");
                    }
                    description = ICalendar.unescape(prop[1]);
                }
                else if (prefix.equals("SUMMARY")) {
                    String[] prop = _split(line, ':', 2);
                    if( prop.length !=2 ) {
                        throw new IllegalArgumentException("Invalid VALARM format(check SUMMARY tag)");
                    }
                    summary = ICalendar.unescape(prop[1]);
                }
                else if (prefix.equals("REPEAT")) {
                    if ( (char) lst.nextToken() != ':' ) {
                        throw new IllegalArgumentException("Invalid VALARM format(check REPEAT tag)");
                    }
                    if ( lst.nextToken() != StreamTokenizer.TT_NUMBER ) {
                        throw new IllegalArgumentException("Invalid VALARM format(check REPEAT tag)");
                    }
                    // The number token's double value is truncated to int, so "REPEAT:4" gives 4.
                    setRepeatCount((int) lst.nval);
                }
            }
        }
        catch (Exception e) {
            // Only these two exception types reach the caller. Any other exception, such as an
            // IOException or a runtime error from an unexpected line, ends parsing quietly with
            // the fields read so far.
            if (e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) e;
            }
            else if (e instanceof PropertiesException) {
                throw (PropertiesException) e;
            }
        }
    }

    public CalendarComponent getContainer() {
        return container;
    }

    public String getDescription() {
        return description;
    }

    public String getAction() {
        return action;
    }

    public Duration getTrigger() {
        return trigger;
    }

    public String getAbsTrigger() {
        return absTrigger;
    }

    public String getRelated() {
        return related;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setDescription(String s) {
        description = s;
    }

    public void setAction(String s) throws PropertiesException {
        // The check is case-insensitive but the value is stored as given, so "email" is kept in
        // lower case and written back that way.
        if (_actionValues.get(s.toUpperCase()) == null) {
            throw new PropertiesException(PropertiesException.errorMessages[1]);
        }
        action = s;
    }

    public void setTrigger(Duration trig) {
        trigger = trig;
    }

    public void setAbsTrigger(String time) {
        absTrigger = time;
    }

    public void setRelated(String s) throws PropertiesException {
        if (_relatedValues.get(s.toUpperCase()) == null) {
            throw new PropertiesException(PropertiesException.errorMessages[1]);
        }
        // toRFC2445 compares this with START case-sensitively, so a stored "start" is written as
        // ";RELATED=start".
        related = s;
    }

    public void setRepeatCount(int i) {
        repeatCount = i;
    }

    public void setRepeat(int i, Duration dur) {
        repeatCount = i;
        repeatDuration = dur;
    }

    public void addAttendee(Attendee atdee) {
        attendeeList.add(atdee);
    }

    public Attendee[] getAttendees() {
        // Returns null rather than an empty array when there are no attendees.
        if ( attendeeList == null || attendeeList.size() == 0) {
            return null;
        }
        Attendee[] atdees = new Attendee[attendeeList.size()];
        return (Attendee []) attendeeList.toArray(atdees);
    }

    public String toRFC2445() {
        String str = "BEGIN:VALARM\n";
        str += "ACTION:" + action + '\n';
        // An absolute trigger is always written with VALUE=DATE-TIME, and any RELATED setting is
        // not written in this case.
        if ( absTrigger != null ) {
            str += "TRIGGER;VALUE=DATE-TIME:" + absTrigger + '\n';
        }
        else { //only the value part of the duration output is needed
            // Duration's output has the form NAME:value; the first token is discarded and the
            // second, the value, is kept.
            StringTokenizer st = new StringTokenizer(trigger.toRFC2445(), ":");
            //skip the property name
            st.nextToken();
            String relParam = "";
            if (!related.equals(START)) {
                relParam = ";RELATED=" + related;
            }
            str += "TRIGGER" + relParam + ":" + st.nextToken() + '\n';
        }
        if (description != null) {
            str += "DESCRIPTION:" + ICalendar.escape(description) + '\n';
        }
        if (summary != null) {
            str += "SUMMARY:" + ICalendar.escape(summary) + '\n';
        }
        if (repeatCount > 0) {
            str += "REPEAT:" + repeatCount + '\n';
        }
        if (repeatDuration != null) {
            // repeatDuration writes its own complete DURATION line.
            str += repeatDuration.toRFC2445() + '\n';
        }
        if (attachment != null) {
            str += attachment.toRFC2445() + '\n';
        }
        if(attendeeList.size() > 0) {
            for(Iterator it = attendeeList.iterator() ; it.hasNext() ; ) {
                str += ((Attendee) it.next()).toRFC2445() + '\n';
            }
        }

        // The block has no trailing newline after END:VALARM.
        str += "END:VALARM";
        return str;
    }

}

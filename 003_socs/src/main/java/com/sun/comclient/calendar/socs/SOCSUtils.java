/*
 * Static helpers that convert between the calendar model classes and SOCS wire forms. They turn
 * Duration values into second counts and end dates and back, and build model objects from
 * attachment, attendee, organizer and alarm Properties. Others write an Attendee as a
 * caret-separated parameter string and map status names to numeric codes. Text coming back from
 * the server passes through xml2icalEscape, which calls substitute with the parallel xmlEscapes
 * and icalEscapes tables and then decodes leftover numeric character references; parseToVAlarm
 * applies it, followed by ICalendar.unescape, to alarm descriptions.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.Attach;
import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.Duration;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.Organizer;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.RecurrencePattern;
import com.sun.comclient.calendar.VAlarm;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;

/**
 * <code>com.sun.comclient.calendar.socs.SOCSUtils</code> represents socs
 * utility class to parse.
 */
public class SOCSUtils {

    /** convert into seconds */
    private final static int MINUTE_2_SECONDS = 60;

    /** convert into minutes */
    private final static int HOUR_2_MINUTES = 60;

    /** convert into seconds */
    private final static int HOUR_2_SECONDS = HOUR_2_MINUTES * MINUTE_2_SECONDS;

    /** convert into hours */
    private final static int DAY_2_HOURS = 24;

    /** convert into minutes */
    private final static int DAY_2_MINUTES = DAY_2_HOURS * HOUR_2_MINUTES;

    /** convert into seconds */
    private final static int DAY_2_SECONDS = DAY_2_MINUTES * MINUTE_2_SECONDS;

    /** convert into days */
    private final static int WEEK_2_DAYS = 7;

    /** convert into hours */
    private final static int WEEK_2_HOURS = WEEK_2_DAYS * DAY_2_HOURS;

    /** convert into minutes */
    private final static int WEEK_2_MINUTES = WEEK_2_DAYS * DAY_2_MINUTES;

    /** convert into seconds */
    private final static int WEEK_2_SECONDS = WEEK_2_DAYS * DAY_2_SECONDS;

    /** sign of a negative duration */
    private final static int NEGATIVE_SIGN = -1;

    /** sign of a positive duration */
    private final static int POSITIVE_SIGN = 1;

    /**
     * Parallel to icalEscapes: entry i here is replaced by entry i there. "&#10;" must come before
     * ";" because it contains a semicolon that the ";" rule would otherwise alter first.
     */
    static String xmlEscapes[] = { "&#10;", ";", ":" };

    /**
     * The Java escapes put real backslashes into these strings, so the ";" rule yields the two
     * characters backslash and semicolon; xml2icalEscape relies on that when it looks for the end
     * of a character reference.
     */
    static String icalEscapes[] = { "\\r\\n", "\\;", "\\:" };
    
    /**
     * Converts Duration into seconds
     * 
     */
    public static long toSeconds(Duration dur) {
        // A null duration counts as zero seconds.
        if (null == dur) {
            return 0l;
        }
        // Every unit is turned into seconds, summed, then multiplied by the sign; for example 1
        // week and 2 hours gives 604800 + 7200 = 612000, or -612000 when the sign is negative.
        return (dur.getSign() * (dur.getSeconds() 
                        + (dur.getMinutes() * MINUTE_2_SECONDS)
                        + (dur.getHours() * HOUR_2_SECONDS)
                        + (dur.getDays() * DAY_2_SECONDS)
                        + (dur.getWeeks() * WEEK_2_SECONDS)));
    }

    /**
     * Converts seconds into Duration
     * 
     * @param seconds to convert into period
     * 
     */
    public static Duration toDuration(long seconds) throws PropertiesException {
        int sign = POSITIVE_SIGN;
        // The work is done on the absolute value, and the sign is stored on the result at the end.
        if (0l > seconds) {
            seconds = NEGATIVE_SIGN * seconds;
            sign = NEGATIVE_SIGN;
        }
        // For example 90061 seconds: sec = 1, leaving 90060; min = (90060 % 3600) / 60 = 1,
        // leaving 90000; hours = (90000 % 86400) / 3600 = 1; days = (90000 - 3600) / 86400 = 1,
        // giving 1 day, 1 hour, 1 minute, 1 second.
        int sec = (int) seconds % MINUTE_2_SECONDS;
        seconds -= sec;
        int min = (int) (seconds % HOUR_2_SECONDS) / MINUTE_2_SECONDS;
        seconds -= (min * MINUTE_2_SECONDS);
        int hours = (int) (seconds % DAY_2_SECONDS) / HOUR_2_SECONDS;
        int days = (int) (seconds - (hours * HOUR_2_SECONDS)) / DAY_2_SECONDS;

        // Weeks are never filled in, so long spans stay as days, for example 10 days rather than 1
        // week and 3 days.
        Duration dur = new Duration(days, hours, min, sec);
        dur.setSign(sign);
        return dur;
    }

    /**
     * Adds a duration to a date and returns the resulting end date
     * 
     * @param utcDate UTC
     * @param duration duration
     * 
     */
    public static DateTime toEndDate(DateTime utcDate, Duration duration) {
        DateTime date = null;

        // A null date or null duration gives null instead of an exception.
        if (null == utcDate || null == duration) {
            return date;
        }
        // Works on a clone, so the fields are added to the copy and not to utcDate.
        date = (DateTime) utcDate.clone();
        int sign = duration.getSign();

        // Each unit is added on its own, largest first, with the duration's sign applied, so a
        // negative duration moves the date backward.
        date.add(Calendar.WEEK_OF_YEAR, sign * duration.getWeeks());
        date.add(Calendar.DAY_OF_YEAR, sign * duration.getDays());

        date.add(Calendar.HOUR_OF_DAY, sign * duration.getHours());
        date.add(Calendar.MINUTE, sign * duration.getMinutes());
        date.add(Calendar.SECOND, sign * duration.getSeconds());

        return date;
    }

    /**
     * Converts DateTime to Duration
     * 
     * @param start beginning date
     * @param end ending date
     * 
     */
    public static Duration toDuration(DateTime start, DateTime end) throws PropertiesException {
        Duration duration = null;

        if (null == start || null == end) {
            return duration;
        }
        // The millisecond difference is divided by 1000 with truncation toward zero, so 1500 ms
        // becomes 1 second, and an end before the start gives a negative duration.
        duration = toDuration((end.getTime().getTime() - start.getTime().getTime()) / 1000);

        return duration;
    }

    /**
     * UrlEncode a String .
     * 
     * @param val value to encode
     * 
     */
    public static String urlEncode(String val) {

        String result = null;
        // A null input comes back as null.
        if (val == null)
            return val;
        try {
            // Encoding to UTF-8 and decoding again gives back the same text for well-formed
            // strings; if the charset step throws, the input is returned unencoded.
            byte[] latin1 = val.getBytes("UTF-8");
            result = new String(latin1, "UTF-8");
        } catch (Exception e) {
            return val;
        }

        // The one-argument URLEncoder.encode uses the platform default charset and writes spaces
        // as "+".
        result = URLEncoder.encode(result);
        return result;
    }

    public static Attach parseToAttach(Properties attachProps) {
        Attach attach = new Attach();
        String key;
        String value;

        // Keys other than FMTTYPE and VALUE are ignored.
        Enumeration keys = attachProps.propertyNames();
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            value = attachProps.getProperty(key);
            if (key.equals("FMTTYPE")) {
                attach.setFileType(value);
            } else if (key.equals("VALUE")) {
                attach.setValue(value);
            }
        }
        return attach;
    }

    public static Attendee parseToAttendee(Properties attendProps) throws PropertiesException {
        Attendee attendee = new Attendee();
        String key;
        String value;

        Enumeration keys = attendProps.propertyNames();
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            value = attendProps.getProperty(key);
            if (key.equals("ROLE")) {
                attendee.setRole(value);
            } else if (key.equals("CUTYPE")) {
                attendee.setUserType(value);
            } else if (key.equals("PARTSTAT")) {
                attendee.setParticipantStatus(value);
            } else if (key.equals("CN")) {
                attendee.setCommonName(value);
            } else if (key.equals("RSVP")) {
                // Any RSVP value other than "TRUE", in any letter case, clears the RSVP flag.
                if (value.equalsIgnoreCase("TRUE"))
                    attendee.setRSVPRequired(true);
                else
                    attendee.setRSVPRequired(false);
            } else if (key.equals("DELEGATED-FROM")) {
                attendee.setDelegatedFrom(value);
            } else if (key.equals("DELEGATED-TO")) {
                attendee.setDelegatedTo(value);
            } else if (key.equals("LANGUAGE")) {
                attendee.setLanguage(value);
            } else if (key.equals("SENTBY")) {
                attendee.setSentBy(value);
            } else if (key.equals("DIR")) {
                attendee.setDir(value);
            } else if (key.equals("MEMBER")) {
                attendee.setMember(value);
            } else if (key.equals("ATTENDEE")) {
                // Unlisted keys are skipped, so the attendee keeps its default for those fields.
                attendee.setValue(value);
            }
        }
        return attendee;
    }

    public static String parseAttendeeToSOCS(Attendee attendee) throws PropertiesException {
        StringBuffer parsedOut = new StringBuffer("");
        String tmp = null;

        // Builds "KEY=value^" pairs followed by the attendee value with no trailing caret; for
        // example role REQ-PARTICIPANT, status ACCEPTED, no RSVP and value u1 give
        // "ROLE=REQ-PARTICIPANT^PARTSTAT=ACCEPTED^RSVP=FALSE^u1".
        if (null != (tmp = attendee.getRole())) {
            parsedOut.append("ROLE=" + tmp + "^");
        }

        if (null != (tmp = attendee.getUserType())) {
            parsedOut.append("CUTYPE=" + tmp + "^");
        }

        if (null != (tmp = attendee.getParticipantStatus())) {
            parsedOut.append("PARTSTAT=" + tmp + "^");
        } else {
            // The participant status is required; without it the whole conversion fails with
            // PropertiesException code 3.
            throw new PropertiesException(3);
        }

        if (null != (tmp = attendee.getCommonName())) {
            // ROLE, CUTYPE and PARTSTAT are written as they are, while the free-text fields from
            // CN onward are URL-encoded.
            parsedOut.append("CN=" + urlEncode(tmp) + "^");
        }

        // RSVP is always written, as TRUE or FALSE.
        if (attendee.isRSVPRequired()) {
            parsedOut.append("RSVP=TRUE^");
        } else {
            parsedOut.append("RSVP=FALSE^");
        }

        if (null != (tmp = attendee.getDelegatedFrom())) {
            parsedOut.append("DELEGATED-FROM=" + urlEncode(tmp) + "^");
        }

        if (null != (tmp = attendee.getDelegatedTo())) {
            parsedOut.append("DELEGATED-TO=" + urlEncode(tmp) + "^");
        }

        if (null != (tmp = attendee.getLanguage())) {
            parsedOut.append("LANGUAGE=" + urlEncode(tmp) + "^");
        }

        if (null != (tmp = attendee.getSentBy())) {
            parsedOut.append("SENTBY=" + urlEncode(tmp) + "^");
        }

        if (null != (tmp = attendee.getDir())) {
            parsedOut.append("DIR=" + urlEncode(tmp) + "^");
        }

        if (null != (tmp = attendee.getMember())) {
            parsedOut.append("MEMBER=" + urlEncode(tmp) + "^");
        }

        if (null != (tmp = attendee.getValue())) {
            parsedOut.append(urlEncode(tmp));
        } else {
            // The attendee value is also required and raises the same code 3 when missing.
            throw new PropertiesException(3);
        }

        return parsedOut.toString();
    }

    public static Organizer parseToOrganizer(Properties organizerProps) {
        Organizer organizer = new Organizer();
        String key;
        String value;
        Enumeration keys = organizerProps.propertyNames();

        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            value = organizerProps.getProperty(key);
            if (key.equals("CN")) {
                organizer.setCommonName(value);
            } else if (key.equals("LANGUAGE")) {
                organizer.setLanguage(value);
            } else if (key.equals("SENTBY")) {
                organizer.setSentBy(value);
            } else if (key.equals("DIR")) {
                organizer.setDir(value);
            } else if (key.equals("ORGANIZER")) {
                organizer.setValue(value);
            }
        }
        return organizer;
    }

    public static VAlarm parseToVAlarm(Properties vAlarmProps) throws PropertiesException {
        VAlarm vAlarm = new VAlarm();
        String key;
        String value;
        boolean absTrigger = false;

        Enumeration keys = vAlarmProps.propertyNames();

        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            value = vAlarmProps.getProperty(key);
            if (key.equals("DESC")) {
                // Descriptions first have the server's XML escapes rewritten into iCalendar
                // escapes, then ICalendar.unescape turns those into plain text.
                vAlarm.setDescription(ICalendar.unescape(xml2icalEscape(value)));
            } else if (key.equals("ACTION")) {
                vAlarm.setAction(value);
            } else if (key.equals("ATTENDEE")) {
                // get is used because the value is a list, not a String; any other value type is
                // ignored.
                Object obj = vAlarmProps.get(key);
                if (obj instanceof ArrayList) {
                    ArrayList attendeeVector = (ArrayList) obj;
                    int size = attendeeVector.size();
                    for (int i = 0; i < size; i++) {
                        vAlarm.addAttendee(parseToAttendee((Properties) attendeeVector.get(i)));
                    }
                }
            } else if (key.equals("TRIGGER")) {
                // The nested TRIGGER Properties are read in enumeration order, so VALUE only
                // changes how a TRIGGER entry is read when it is enumerated first; otherwise the
                // trigger is taken as absolute.
                absTrigger = true;
                Properties prop = (Properties) vAlarmProps.get(key);
                Enumeration innerKeys = prop.propertyNames();
                while (innerKeys.hasMoreElements()) {
                    key = (String) innerKeys.nextElement();
                    value = prop.getProperty(key);
                    if (key.equals("VALUE")) {
                        if (value.equals("DATE-TIME")) {
                            absTrigger = true;
                        } else {
                            absTrigger = false;
                        }
                    } else if (key.equals("TRIGGER")) {
                        if (absTrigger) {
                            vAlarm.setAbsTrigger(value);
                        } else {
                            // A relative trigger text is parsed into a Duration.
                            vAlarm.setTrigger(new Duration(value));
                        }
                    }
                }
            }
        }
        return vAlarm;
    }

    public static String parseRecurrencePatternToSOCS(RecurrencePattern pattern) {
        StringBuffer out = new StringBuffer();
        // The generated pattern is URL-encoded and wrapped in double quotes.
        out.append("\"").append(URLEncoder.encode(pattern.generatePattern())).append("\"");
        return out.toString();
    }

    public static boolean isDateAllDay(String dateStr) {
        // A "T" after the first character marks a date-time; a value with only a date part, or a
        // "T" at index 0, counts as all day.
        if (dateStr.indexOf("T") > 0) {
            return false;
        }
        return true;
    }

    public static boolean isUserOrganizer(String user, Organizer organizer) {
        // With no organizer, every user counts as the organizer.
        if (organizer == null) {
            return true;
        }
        String orgstr = organizer.getValue();
        orgstr = orgstr.trim();
        // Both sides are trimmed and compared with exact letter case.
        if (user.trim().equals(orgstr)) {
            return true;
        }
        return false;

    }

    public static boolean isBitSet(int p, int q) {
        // True when p and q share any bit; for example 6 and 2 give true, 4 and 2 give false.
        if ((p & q) == 0) {
            return false;
        }
        return true;
    }

    public static int getSOCSStatus(String status) {
        // Matching ignores letter case, so "confirmed" gives 0.
        status = status.toUpperCase();
        if (status.equals("CONFIRMED")) {
            return 0;
        }

        else if (status.equals("CANCELLED")) {
            return 1;
        }

        else if (status.equals("TENTATIVE")) {
            return 2;
        }

        else if (status.equals("NEEDS-ACTION")) {
            return 3;
        }

        else if (status.equals("COMPLETED")) {
            return 4;
        }

        else if (status.equals("IN-PROCESS")) {
            return 5;
        }

        else if (status.equals("DRAFT")) {
            return 6;
        }

        else if (status.equals("FINAL")) {
            return 7;
        }
        // An unknown status maps to 0, the same code as CONFIRMED.
        return 0;
    }
    
    public static String substitute(String source, String str1, String str2) {
        // Returns the source unchanged when any argument is null or empty (str2 may be empty), or
        // when both search strings are the same object.
        if (source == null || source.length() <= 0 || str1 == null
            || str1.length() <= 0 || str2 == null || str1 == str2) {
            return source;
        }
        String target = source;
        StringBuffer result = new StringBuffer();
        int index = -1;
        int len = str1.length();

        // Replaces every non-overlapping match from left to right without rescanning inserted
        // text; for example "a;b;c" with ";" and "\;" becomes "a\;b\;c".
        while ((index = target.indexOf(str1)) >= 0) {
            result.append(target.substring(0, index));
            result.append(str2);
            target = target.substring(index + len);
        }
        if (result != null) {
            result.append(target);
            return result.toString();
        }
        return source;
    }

    public static String xml2icalEscape(String valueStr) {
        int index = -1;
    String finalValue = valueStr;

    // After this loop, every ";" in the text has become backslash-semicolon, including the one
    // that ends each numeric character reference.
    for (int i=0;i<icalEscapes.length;i++) {
        finalValue = substitute(finalValue, xmlEscapes[i], icalEscapes[i]);
    }

    // decode remaining numeric character references (&#NN;)
    StringBuffer result = new StringBuffer();
    while ((index = finalValue.indexOf("&#"))>=0) {
        if (index > 0) {
            result.append(finalValue.substring(0,index));
        }

        // Because of that rewrite, the reference ends at the two-character "\;", so parsing skips
        // end + 2; for example "x&#65;y" becomes "x&#65\;y" and then "xAy".
        int end = finalValue.indexOf("\\;", index);
        String charVal = finalValue.substring(index+2, end);    
            // The digits are read as a decimal number and turned into that character.
            result.append((char)Integer.parseInt(charVal));

        finalValue = finalValue.substring(end+2);
    }
    result.append(finalValue);

    return result.toString();
    }
}

package com.sun.comclient.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Java Calendar extension to support additional date/time format, e.g.
 *   ISO 8601:  "yyyyMMdd'T'HHmmss'Z'", etc.
 *
 */
public class DateTime extends GregorianCalendar   {

    /**
     * Formatter for the ISO 8601 basic format in UTC, with a
     * date-only pattern as fallback for parsing.
     */
    SimpleDateFormat isoFormatter;
    /**
     * Output and the first parsing attempt both use this pattern in GMT, set in init.
     */
    String isoFormat = "yyyyMMdd'T'HHmmss'Z'";
    String dateOnlyFormat = "yyyyMMdd";

    /**
     * Format accessible from 'toString()'
     */
    SimpleDateFormat dateFormatter;
    String dateFormat = "EEE MMM dd hh:mm:ss zzz yyyy";


    /**
     * Maps field names to Calendar constants. AM and PM are field values rather than fields, and
     * AM shares the number 0 with ERA.
     */
    static HashMap fieldmap;

    
    public DateTime() {
        init();
    }

    /**
     * Initialize the Calendar with the given time zone and compute
     * its fields.
     *
     * @param timeZone  the time zone of this calendar
     */
    public DateTime(TimeZone timeZone) {
        init();
        setTimeZone(timeZone);
        // Recomputes the fields so the getters reflect the new zone at once.
        computeFields();
    }


    public DateTime(int year, int month, int day, int hour, 
                    int minute, int seconds) {
        init();
        this.set(year, month, day, hour, minute, seconds);
        this.complete();
    }
    
    /**
     * Parses Date in "ISO" Format.
     * Two syntaxes are supported:
     *
     * ISO-8601 basic notation:
     * ("yyyymmdd[T]HHmmssZ" format)
     *   yyyy: year
     *   mm:   month (zero-padded to two digits)
     *   dd:   day (zero-padded to two digits)
     *   [T]:  the literal character 'T'
     *   HH:   hour (zero-padded to two-digits)
     *   mm:   minute (zero-padded to two-digits)
     *   ss:   second (zero-padded to two-digits)
     *   Z:    the literal character 'Z' denoting UTC (or GMT)
     *
     * or date only:  "yyyyMMdd", read in GMT
     */
    public DateTime(String value)  throws ParseException { 
        // Each instance has its own formatter, so changing its pattern here does not affect other
        // instances.
        this.init();

        try {
            setTime(isoFormatter.parse(value));
        } catch (Exception e) {
            // Fall back to the date-only pattern
            isoFormatter.applyPattern(dateOnlyFormat);
            // A value matching neither pattern throws ParseException from here. Because the
            // formatter is strict, "20240230" is rejected.
            setTime(isoFormatter.parse(value));
        } finally {
             // Restores the ISO pattern so toISO8601 still formats date and time after a date-only
             // parse.
             isoFormatter.applyPattern(isoFormat);
        }
    }

    /**
     * @param   timeZone  the time zone of a date-only value and of this calendar
     */
    public DateTime(String value, TimeZone timeZone)  throws ParseException { 
        this.init();

        // The formatter zone is saved so that only date-only values are read in the given zone;
        // full values stay UTC.
        TimeZone defaultTimeZone = isoFormatter.getTimeZone();
        try {
            setTime(isoFormatter.parse(value));
        } catch (Exception e) {
            // Fall back to the date-only pattern in the given time zone
            isoFormatter.setTimeZone(timeZone);
            isoFormatter.applyPattern(dateOnlyFormat);
            setTime(isoFormatter.parse(value));

        } finally {
            isoFormatter.applyPattern(isoFormat);
            // Pattern and zone are both restored so later formatting is UTC ISO 8601 again.
            isoFormatter.setTimeZone(defaultTimeZone);
        }
        setTimeZone(timeZone);
        computeFields();
    }

    public void init() {
        this.isoFormatter = new SimpleDateFormat(isoFormat);
        isoFormatter.setTimeZone(new java.util.SimpleTimeZone(0, "GMT"));
        // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        this.isoFormatter.setLenient(false);

        dateFormatter = new java.text.SimpleDateFormat(dateFormat);
        dateFormatter.setLenient(false);
    }

     
    public int getYear() { return get(YEAR); }
    public void setYear(int y) { set(YEAR, y); }

    public int getMonth() { return get(MONTH); }
    public void setMonth(int m) { set(MONTH, m); }

    public int getDay() { return get(DAY_OF_MONTH); }
    public void setDay(int d) { set(DAY_OF_MONTH, d); }

    public int getHours() { return get(HOUR_OF_DAY); }
    public void setHours(int h) { set( HOUR_OF_DAY, h ); }
    
    public int getMinutes() { return get(MINUTE); }
    public void setMinutes(int m) { set(MINUTE, m); }
    
    public int getSeconds() { return get(SECOND); }
    public void setSeconds(int s) { set(SECOND, s); }


    public void setDate( int y, int m, int d ) { 
        set( YEAR, y );
        set( MONTH, m );
        set( DAY_OF_MONTH, d );
    }

    public void setTime( int h, int m, int s ) {
        set( HOUR_OF_DAY, h );
        set( MINUTE, m );
        set( SECOND, s );
    }


    /**
     * Output date in ISO 8601 format in UTC:
     *    "yyyyMMdd'T'HHmmss'Z'"
     */
    public String toISO8601() {
        // Always UTC, whatever this calendar's own zone is.
        return isoFormatter.format(this.getTime());
    }

    public String toISOString() {
        return toISO8601();
    }


    /**
     * Output date as "EEE MMM dd hh:mm:ss zzz yyyy" in the calendar's timezone
     */
    public String toString() {
        // The zone is set on each call because setTimeZone on the calendar does not update the
        // formatter.
        dateFormatter.setTimeZone(getTimeZone());
	return dateFormatter.format(getTime());
    }

    static {
        // Static block to initialize the hashmap
        fieldmap = new HashMap(17);
        fieldmap.put("AM", new Integer(AM));
        fieldmap.put("PM", new Integer(PM));
        fieldmap.put("AM_PM", new Integer(AM_PM));
        fieldmap.put("HOUR", new Integer(HOUR));
        fieldmap.put("HOUR_OF_DAY", new Integer(HOUR_OF_DAY));
        fieldmap.put("MINUTE", new Integer(MINUTE));
        fieldmap.put("SECOND", new Integer(SECOND));
        fieldmap.put("MILLISECOND", new Integer(MILLISECOND));
        fieldmap.put("DATE", new Integer(DATE));
        fieldmap.put("DAY_OF_MONTH", new Integer(DAY_OF_MONTH));
        fieldmap.put("DAY_OF_WEEK", new Integer(DAY_OF_WEEK));
        fieldmap.put("DAY_OF_YEAR", new Integer(DAY_OF_YEAR));
        fieldmap.put("MONTH", new Integer(MONTH));
        fieldmap.put("YEAR", new Integer(YEAR));
        fieldmap.put("WEEK_OF_MONTH", new Integer(WEEK_OF_MONTH));
        fieldmap.put("WEEK_OF_YEAR", new Integer(WEEK_OF_YEAR));
        fieldmap.put("ZONE_OFFSET", new Integer(ZONE_OFFSET));
        fieldmap.put("DST_OFFSET", new Integer(DST_OFFSET));
        fieldmap.put("ERA", new Integer(ERA));
    }

    /**
     * Returns null for a name that is not in the map.
     */
    public static Integer mapField(String s) {
        return (Integer) fieldmap.get(s);
    }
}

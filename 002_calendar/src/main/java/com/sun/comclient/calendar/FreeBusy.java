/*
 * Parses a FREEBUSY content line into one FreeBusy per period and writes each period back as its
 * own line. Each object holds a type, a start and exactly one of an end or a duration. fromRFC2445
 * and clone are the only callers of the private constructor, and each of them sets just one of the
 * two.
 */
package com.sun.comclient.calendar;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * One FREEBUSY period: a start with an end or a duration, and its FBTYPE
 * (FREE, BUSY, BUSY-UNAVAILABLE or BUSY-TENTATIVE).
 */
public class FreeBusy implements Cloneable
{
    public static final String BUSY = "BUSY";

    /**
     * The constructor always replaces this BUSY default.
     */
    private String type = BUSY;
    private DateTime start;
    private DateTime end;
    private Duration duration;

    private FreeBusy(String type, DateTime start, DateTime end, Duration duration) {
        this.type = type;
        this.start = start;
        this.end = end;
        this.duration = duration;
    }

    /**
     * Parses "FREEBUSY[;FBTYPE=type]:period[,period...]" where each period
     * is "start/end" or "start/duration". Without FBTYPE the type is BUSY.
     */
    public static FreeBusy[] fromRFC2445(String line)
        throws IllegalArgumentException, PropertiesException, ParseException {
        int colon = line.indexOf(':');
        if (colon < 0 || !line.toUpperCase().startsWith("FREEBUSY"))
            throw new IllegalArgumentException("Invalid FREEBUSY format(see RFC2445)");

        String type = BUSY;
        StringTokenizer params = new StringTokenizer(line.substring(0, colon), ";");
        // Skips the property name, so only the parameters before the colon are searched for
        // FBTYPE.
        params.nextToken();
        while (params.hasMoreTokens()) {
            String param = params.nextToken();
            // The type is upper-cased, so FBTYPE=busy-tentative becomes BUSY-TENTATIVE. If FBTYPE
            // occurs twice, the later one wins.
            if (param.toUpperCase().startsWith("FBTYPE="))
                type = param.substring(7).toUpperCase();
        }

        ArrayList list = new ArrayList();
        StringTokenizer periods = new StringTokenizer(line.substring(colon + 1), ",");
        while (periods.hasMoreTokens()) {
            String period = periods.nextToken().trim();
            int slash = period.indexOf('/');
            if (slash < 0)
                throw new IllegalArgumentException("Invalid FREEBUSY period: " + period);
            DateTime start = new DateTime(period.substring(0, slash));
            String rest = period.substring(slash + 1);
            // A part that starts with P or a sign is read as a duration, so start/PT1H gives a
            // one-hour Duration and no end.
            if (rest.startsWith("P") || rest.startsWith("-") || rest.startsWith("+"))
                list.add(new FreeBusy(type, start, null, new Duration(rest)));
            else
                list.add(new FreeBusy(type, start, new DateTime(rest), null));
        }
        // If nothing follows the colon, the result is an empty array, not an error.
        return (FreeBusy[])list.toArray(new FreeBusy[list.size()]);
    }

    public String toRFC2445() {
        // Duration.toRFC2445 yields a whole DURATION:... line, so the name is cut off to leave
        // only the value.
        String period;
        if (end != null)
            period = end.toISO8601();
        else
            period = duration.toRFC2445().substring("DURATION:".length());
        // FBTYPE is always written, even for the default BUSY.
        return "FREEBUSY;FBTYPE=" + type + ":" + start.toISO8601() + "/" + period;
    }

    public String toString() {
        return "FreeBusy[" + toRFC2445() + "]";
    }

    public Object clone() {
        // Start and end are cloned, but the copy shares the same Duration object.
        return new FreeBusy(type, (DateTime)start.clone(),
                            end == null ? null : (DateTime)end.clone(), duration);
    }
}

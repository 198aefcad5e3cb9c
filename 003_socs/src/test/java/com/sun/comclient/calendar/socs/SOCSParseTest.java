/*
 * Feeds small server replies through SOCSEvent.parse and turns components into store request
 * arguments with parseToSOCS. It covers calendar properties without an id, all-day dates,
 * URL-encoded summaries, durations from start and end, character references and alarm email lists.
 */
package com.sun.comclient.calendar.socs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.comclient.calendar.Attendee;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.VAlarm;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VTodo;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.Test;

/**
 * How server replies become components, and components store parameters.
 */
public class SOCSParseTest {

    static VEvent parse(String items, TimeZone tz) throws Exception {
        // Wraps the items in one iCal element with errno 0, the shape of reply the parser reads.
        return SOCSEvent.parse(new StringReader("<iCalendar><iCal>" + items
            + "<X-NSCP-WCAP-ERRNO>0</X-NSCP-WCAP-ERRNO></iCal></iCalendar>"), tz);
    }

    @Test
    public void itemsParseWhenCalpropsLackTheCalendarId() throws Exception {
        VEvent ev = parse("<X-NSCP-CALPROPS-NAME>Ann</X-NSCP-CALPROPS-NAME>"
            + "<EVENT><UID>a</UID><START>20240311T140000Z</START><SUMMARY>x</SUMMARY></EVENT>",
            TimeZone.getTimeZone("UTC"));
        assertEquals("x", ev.getSummary());
    }

    @Test
    public void allDayDatesAreReadInTheSessionZone() throws Exception {
        // A bare date marks the event as all-day and is read as Tokyo midnight, 15:00 UTC the day
        // before.
        VEvent ev = parse("<EVENT><UID>a</UID><START>20240311</START></EVENT>",
                          TimeZone.getTimeZone("Asia/Tokyo"));
        assertTrue(ev.isAllDay());
        assertEquals("20240310T150000Z", ev.getStartTime().toISO8601());
    }

    @Test
    public void storeParametersCarryTheTextOnce() throws Exception {
        VEvent ev = new VEvent(new DateTime("20240311T120000Z"),
                               new DateTime("20240311T130000Z"), "Lunch, with; team");
        ArrayList args = new ArrayList();
        new SOCSEvent(ev).parseToSOCS(args, "ann");
        // The summary is URL-encoded from the raw text, giving summary=Lunch%2C+with%3B+team with
        // no RFC 2445 backslashes.
        assertTrue(args.toString(), args.contains("summary=" + URLEncoder.encode("Lunch, with; team", "UTF-8")));
    }

    @Test
    public void durationRunsFromStartToEnd() throws Exception {
        // From 10:00 to 11:30 is 90 minutes, written as one hour and thirty minutes.
        assertEquals("DURATION:PT1H30M",
                SOCSUtils.toDuration(new DateTime("20240311T100000Z"), new DateTime("20240311T113000Z")).toRFC2445());
    }

    @Test
    public void charReferencesAndAlarmEmailsAreSentWhole() throws Exception {
        // &#38; is the decimal reference for an ampersand and becomes the character itself.
        assertEquals("A&B", SOCSUtils.xml2icalEscape("A&#38;B"));

        VEvent ev = new VEvent(new DateTime("20240311T120000Z"), new DateTime("20240311T130000Z"));
        VAlarm al = new VAlarm(ev, VAlarm.EMAIL, "-PT5M");
        al.addAttendee(new Attendee("ATTENDEE:mailto:a@example.com"));
        al.addAttendee(new Attendee("ATTENDEE:mailto:b@example.com"));
        ev.addAlarmComponent(al);
        ArrayList args = new ArrayList();
        new SOCSEvent(ev).parseToSOCS(args, "ann");
        // The two addresses are upper-cased and joined with ';' into one argument.
        assertTrue(args.toString(), args.contains("alarmEmails=A@EXAMPLE.COM;B@EXAMPLE.COM"));
        // Splitting on the key gives one more piece than its number of occurrences, so this checks
        // that it occurs exactly once.
        assertEquals(args.toString(), 1, args.toString().split("alarmEmails=").length - 1);

        VTodo todo = new VTodo(new DateTime("20240314T160000Z"), "x");
        todo.addAlarmComponent(new VAlarm(todo, al.toRFC2445()));
        args = new ArrayList();
        new SOCSTodo(todo).parseToSOCS(args, "ann");
        assertTrue(args.toString(), args.contains("alarmEmails=A@EXAMPLE.COM;B@EXAMPLE.COM"));
        assertEquals(args.toString(), 1, args.toString().split("alarmEmails=").length - 1);
    }
}

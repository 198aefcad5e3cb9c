/*
 * Checks, through public constructors and toRFC2445 output, that text survives copies unchanged
 * and durations and alarm triggers keep their sign and form. Recurrence rules gain a default week
 * start, and date-times convert between UTC and a zone. Completed times, RELATED=END triggers,
 * addresses and request statuses survive parsing or copying.
 */
package com.sun.comclient.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The rules the file tools rest on: text escaping, durations and alarm
 * triggers, recurrence rules and date-times with time zones.
 */
public class CalendarRulesTest {

    @Test
    public void textIsEscapedOnceAndSurvivesCopies() throws Exception {
        // Comma, semicolon and backslash each gain a backslash, and the CRLF pair becomes a single
        // \n.
        assertEquals("a\\,b\\;c\\\\d\\ne", ICalendar.escape("a,b;c\\d\r\ne"));

        VEvent ev = new VEvent(new DateTime("20240311T120000Z"),
                               new DateTime("20240311T130000Z"), "Lunch, with; team");
        ev.setLocation("Room 4\\5");
        ev.setDescription("one\ntwo");
        // Copying a copy checks that stored text is not escaped again on each copy: the values
        // read back match what was set, backslash included.
        VEvent copy = new VEvent(new VEvent(ev));
        assertEquals("Lunch, with; team", copy.getSummary());
        assertEquals("Room 4\\5", copy.getLocation());
        assertEquals("one\ntwo", copy.getDescription());
    }

    @Test
    public void durationsAndAlarmTriggersKeepTheirSign() throws Exception {
        // A leading minus gives sign -1 and is written back in front of the P.
        Duration d = new Duration("-P1DT2H30M");
        assertEquals(-1, d.getSign());
        assertEquals("DURATION:-P1DT2H30M", d.toRFC2445());
        assertEquals("DURATION:P2W", new Duration("P2W").toRFC2445());
        assertTrue(new VEvent("BEGIN:VEVENT\nDTSTART:20240311T140000Z\nDURATION:PT1H\nEND:VEVENT")
                   .toRFC2445().endsWith("\nDURATION:PT1H\nEND:VEVENT"));
        try {
            // X is not a duration unit, so the constructor throws PropertiesException.
            new Duration("PT15X");
            fail();
        } catch (PropertiesException e) {
        }

        VAlarm rel = new VAlarm(null, "BEGIN:VALARM\nACTION:DISPLAY\nTRIGGER:-PT15M\nEND:VALARM");
        assertEquals(-1, rel.getTrigger().getSign());
        assertEquals(15, rel.getTrigger().getMinutes());
        assertTrue(rel.toRFC2445().indexOf("\nTRIGGER:-PT15M\n") > 0);

        // VALUE=DATE-TIME makes the trigger absolute; it is kept as text and written back with the
        // same parameter.
        VAlarm abs = new VAlarm(null,
            "BEGIN:VALARM\nACTION:AUDIO\nTRIGGER;VALUE=DATE-TIME:20240311T134500Z\nEND:VALARM");
        assertEquals("20240311T134500Z", abs.getAbsTrigger());
        assertTrue(abs.toRFC2445().indexOf("\nTRIGGER;VALUE=DATE-TIME:20240311T134500Z\n") > 0);
    }

    @Test
    public void recurrenceRulesAreWrittenInRfc2445Form() {
        // The RRULE: prefix is accepted on input. The output puts UNTIL before WKST, adds WKST=MO
        // when none was given and puts BYDAY last.
        assertEquals("FREQ=WEEKLY;UNTIL=20240610T140000Z;WKST=MO;BYDAY=MO",
            new RecurrencePattern("RRULE:FREQ=WEEKLY;UNTIL=20240610T140000Z;BYDAY=MO").generatePattern());
        assertEquals("FREQ=DAILY;INTERVAL=2;COUNT=5;WKST=MO",
            new RecurrencePattern("FREQ=DAILY;INTERVAL=2;COUNT=5").toRFC2445());
        try {
            // An unknown frequency makes the constructor throw IllegalArgumentException.
            new RecurrencePattern("FREQ=FORTNIGHTLY");
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void dateTimesAreUtcAndDatesAreReadInTheirZone() throws Exception {
        DateTime t = new DateTime("20240311T140000Z", TimeZone.getTimeZone("America/New_York"));
        // New York keeps daylight time (UTC-4) at this instant, so 14:00 UTC reads as hour 10
        // local while the ISO form stays in UTC.
        assertEquals(10, t.getHours());
        assertEquals("20240311T140000Z", t.toISO8601());
        // A date alone means local midnight; in Tokyo (UTC+9) that is 15:00 UTC on the previous
        // day.
        assertEquals("20240310T150000Z",
            new DateTime("20240311", TimeZone.getTimeZone("Asia/Tokyo")).toISO8601());
        try {
            // February never has 30 days, so parsing throws ParseException.
            new DateTime("20240230");
            fail();
        } catch (ParseException e) {
        }
    }

    @Test
    public void completedTodosKeepTheirCompletedTime() throws Exception {
        VTodo t = new VTodo("BEGIN:VTODO\nSTATUS:COMPLETED\nCOMPLETED:20240314T160000Z\nEND:VTODO");
        assertEquals("20240314T160000Z", t.getCompletedTime().toISO8601());
        assertTrue(t.toRFC2445().indexOf("\nCOMPLETED:20240314T160000Z\n") > 0);
    }

    @Test
    public void alarmRelatedToEnd() throws Exception {
        VEvent parent = new VEvent(new DateTime("20240311T120000Z"), new DateTime("20240311T130000Z"));
        VAlarm al = new VAlarm(parent, "BEGIN:VALARM\nACTION:DISPLAY\nTRIGGER;RELATED=END:-PT5M\nEND:VALARM");
        assertTrue(al.getContainer() == parent);
        assertEquals("END", al.getRelated());
        assertTrue(al.toRFC2445().indexOf("\nTRIGGER;RELATED=END:-PT5M\n") > 0);
        // RELATED=END is written only as a TRIGGER parameter, never as a separate RELATED
        // property.
        assertTrue(al.toRFC2445().indexOf("RELATED:") < 0);
    }

    @Test
    public void addressesAndRequestStatusSurviveParsing() throws Exception {
        // Addresses with digits, slashes or a tilde come back whole.
        assertEquals("mailto:123@example.com", new Attendee("ATTENDEE:mailto:123@example.com").getValue());
        assertEquals("http://example.com/~bob/cal", new Attendee("ATTENDEE:http://example.com/~bob/cal").getValue());
        assertEquals("mailto:123@example.com", new Organizer("ORGANIZER:mailto:123@example.com").getValue());

        VEvent ev = new VEvent(new DateTime("20240311T120000Z"), new DateTime("20240311T130000Z"));
        ev.addRequestStatus("2.0;Success");
        assertEquals("2.0;Success", new VEvent(ev).getRequestStatus()[0]);
        VTodo todo = new VTodo(new DateTime("20240314T160000Z"), "x");
        todo.addRequestStatus("2.0;Success");
        assertEquals("2.0;Success", new VTodo(todo).getRequestStatus()[0]);
    }
}

/*
 * Tests SOCSCalendarStore against a local CalendarServer that is started before each test and
 * closed after it, with two accounts and two preferences for alice. Each test builds a store from
 * CalendarSession properties (host, port, user, password), connects, then opens or creates
 * calendars and checks the results of fetches, free/busy, export and import, and search. The
 * shared fields start and end bound a one-day range used by most fetches, and lunch adds a
 * one-hour event inside it. The last tests check recovery after the server expires sessions, and
 * that server error numbers reach the caller as exception error codes.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.CalendarComponent;
import com.sun.comclient.calendar.CalendarException;
import com.sun.comclient.calendar.CalendarSession;
import com.sun.comclient.calendar.CalendarStoreException;
import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.ICalendar;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VFreeBusy;
import com.sun.comclient.calendar.VTodo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.calserver.CalendarServer;

import static org.junit.Assert.*;

/**
 * The store's jobs against the calendar server stand-in, started on a free port.
 */
public class SOCSCalendarStoreTest {

    CalendarServer server;
    SOCSCalendarStore store;
    DateTime start, end;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which newStore reads back through getPort, so
        // the server must be created before newStore is called.
        server = new CalendarServer(0);
        server.addUser("alice", "secret");
        server.addUser("bob", "pw");
        // connectLoadsPreferences expects these two preferences to be copied into the session
        // properties.
        server.setPreference("alice", "icsTimezone", "Europe/Berlin");
        server.setPreference("alice", "ceClock", "24");
        server.start();
        store = newStore("alice", "secret");
        start = new DateTime("20240301T000000Z");
        end = new DateTime("20240302T000000Z");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * The store gets everything it needs from session properties, so tests can call the
     * no-argument connect.
     */
    SOCSCalendarStore newStore(String user, String password) {
        Properties p = new Properties();
        p.setProperty("cal.host", "127.0.0.1");
        p.setProperty("cal.port", String.valueOf(server.getPort()));
        p.setProperty("cal.user", user);
        p.setProperty("cal.password", password);
        return new SOCSCalendarStore(new CalendarSession(p));
    }

    /**
     * Adds a one-hour event from 10:00 to 11:00 UTC on the range's first day and returns it, so
     * callers can later modify it or read its id.
     */
    VEvent lunch(ICalendar cal) throws Exception {
        VEvent ev = new VEvent(new DateTime("20240301T100000Z"), new DateTime("20240301T110000Z"), "Lunch");
        cal.addEvent(ev, false);
        return ev;
    }

    @Test
    public void connectLoadsPreferences() throws Exception {
        // The session properties are empty, so the connection details come only from the explicit
        // connect arguments.
        store = new SOCSCalendarStore(new CalendarSession(new Properties()));
        store.connect("127.0.0.1", server.getPort(), "alice", "secret");
        assertTrue(store.isConnected());
        // The server preferences icsTimezone and ceClock appear in the session under the names
        // cal.preferredTimezone and cal.clock.
        assertEquals("Europe/Berlin", store.getSession().getProperty("cal.preferredTimezone"));
        assertEquals("24", store.getSession().getProperty("cal.clock"));
        assertEquals("Europe/Berlin", store.getSOCSSession().getTimeZone().getID());
        // The preference is changed locally, sent with update, then read again by refresh, so the
        // check proves a round trip through the server.
        store.getSOCSSession().getPreferences().setProperty("ceClock", "12");
        store.getSOCSSession().update();
        store.getSOCSSession().refresh();
        assertEquals("12", store.getSOCSSession().getPreference("ceClock"));
    }

    @Test
    public void openCalendarFetchesRange() throws Exception {
        store.connect();
        ICalendar cal = store.openCalendar();
        assertEquals("alice", cal.getCalID());
        lunch(cal);
        cal.addTodo(new VTodo(new DateTime("20240301T160000Z"), new DateTime("20240301T170000Z"), "Report"), false);
        CalendarComponent[] c = cal.fetchComponents(start, end, ICalendar.VALL);
        assertEquals(3, c.length);
        assertEquals("Lunch", ((VEvent) c[0]).getSummary());
        assertEquals("Report", ((VTodo) c[1]).getSummary());
        assertTrue(c[2] instanceof VFreeBusy);
        assertEquals(1, cal.fetchComponents(end, new DateTime("20240303T000000Z"), ICalendar.VALL).length);
    }

    @Test
    public void eventsAndTodosAreAddedModifiedDeleted() throws Exception {
        store.connect();
        ICalendar cal = store.openCalendar();
        VEvent ev = lunch(cal);
        assertNotNull(ev.getID());
        ev.setSummary("Lunch moved");
        cal.modifyEvent(ev, "THIS_INSTANCE", false);
        CalendarComponent[] c = cal.fetchComponents(start, end, ICalendar.VEVENT);
        assertEquals(1, c.length);
        assertEquals("Lunch moved", ((VEvent) c[0]).getSummary());
        cal.deleteEvent(ev, "THIS_INSTANCE", false);
        assertEquals(0, cal.fetchComponents(start, end, ICalendar.VEVENT).length);

        VTodo todo = new VTodo(new DateTime("20240301T160000Z"), new DateTime("20240301T170000Z"), "Report");
        cal.addTodo(todo, false);
        todo.setPriority(1);
        cal.modifyTodo(todo, "THIS_INSTANCE", false);
        c = cal.fetchComponents(start, end, ICalendar.VTODO);
        assertEquals(1, c.length);
        assertEquals(1, ((VTodo) c[0]).getPriority());
        cal.deleteTodo(todo, "THIS_INSTANCE", false);
        assertEquals(0, cal.fetchComponents(start, end, ICalendar.VTODO).length);
    }

    @Test
    public void freeBusyOfAnotherUser() throws Exception {
        SOCSCalendarStore bob = newStore("bob", "pw");
        bob.connect();
        lunch(bob.openCalendar());
        store.connect();
        // alice asks for bob's free/busy after bob has added the lunch event through his own
        // store.
        VFreeBusy fb = store.fetchFreeBusy("bob", start, end);
        String periods = "";
        for (int i = 0; i < fb.getFreeBusy().length; i++)
            periods += fb.getFreeBusy()[i].toRFC2445() + "\n";
        // For example, the expected periods are busy from 10:00 to 11:00, then free from 11:00 to
        // the end of the range. Each period ends with a newline, so every indexOf matches a whole
        // line.
        assertTrue(periods, periods.indexOf("FBTYPE=BUSY:20240301T100000Z/20240301T110000Z\n") >= 0);
        assertTrue(periods, periods.indexOf("FBTYPE=FREE:20240301T110000Z/20240302T000000Z\n") >= 0);
    }

    @Test
    public void exportedCalendarImportsAgain() throws Exception {
        store.connect();
        lunch(store.openCalendar());
        BufferedReader r = store.exportCalendar("alice", start, end, "text/calendar");
        StringBuffer text = new StringBuffer();
        // The lines are joined again with CRLF, which keeps the text in iCalendar line form for
        // the import.
        for (String line; (line = r.readLine()) != null;)
            text.append(line).append("\r\n");
        assertTrue(text.toString(), text.toString().indexOf("SUMMARY:Lunch") >= 0);

        store.createCalendar("alice:copy");
        // text beyond Latin-1 arrives whole
        String copy = text.toString().replaceAll("SUMMARY:Lunch", "SUMMARY:Lunch \u6771\u4eac");
        // The text is encoded as UTF-8, so the two CJK characters must come through the import
        // intact rather than as Latin-1 bytes.
        store.importCalendar("alice:copy", "text/calendar", new ByteArrayInputStream(copy.getBytes("UTF-8")));
        CalendarComponent[] c = store.fetchComponents("alice:copy", start, end, ICalendar.VEVENT);
        assertEquals(1, c.length);
        assertEquals("Lunch \u6771\u4eac", ((VEvent) c[0]).getSummary());
    }

    @Test
    public void searchCreateDeleteAndDisconnect() throws Exception {
        store.connect();
        Properties props = new Properties();
        props.setProperty("name", "Work & Play");
        ICalendar work = store.createCalendar("alice:work", props);
        assertEquals("alice:work", work.getCalID());
        lunch(work);
        // Searches by a fragment of the id, while the next search uses the display name with the
        // other numeric argument 3; both find the new calendar.
        ICalendar[] found = store.searchCalendars("work", 0, 10);
        assertEquals(1, found.length);
        assertEquals("alice:work", found[0].getCalID());
        assertEquals("alice:work", store.searchCalendars("Work & Play", 3, 10)[0].getCalID());
        // verifyCalendarId turns the prefix into the full id while the calendar exists, and
        // returns null after it is deleted.
        assertEquals("alice:work", store.verifyCalendarId("alice:w"));
        store.deleteCalendar("alice:work");
        assertNull(store.verifyCalendarId("alice:w"));
        store.disconnect();
        assertFalse(store.isConnected());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            newStore("alice", "wrong").connect();
            fail();
        } catch (CalendarStoreException e) {
            // A failed login surfaces as a CalendarStoreException carrying the server's ERR_LOGIN
            // code.
            assertEquals(CalendarServer.ERR_LOGIN, e.getError());
        }
    }

    @Test
    public void expiredSessionLogsInOnceAgain() throws Exception {
        store.connect();
        ICalendar cal = store.openCalendar();
        String sid = store.getSOCSSession().getID();
        // After the server expires the sessions, the next call must log in again, as the changed
        // session id shows, and still succeed.
        server.expireSessions();
        lunch(cal);
        assertFalse(sid.equals(store.getSOCSSession().getID()));
        assertTrue(store.isConnected());
        assertEquals(1, cal.fetchComponents(start, end, ICalendar.VEVENT).length);
        // The same recovery is checked for a store-level fetch and then for an import.
        server.expireSessions();
        assertEquals(1, store.fetchComponents("alice", start, end, ICalendar.VEVENT).length);
        server.expireSessions();
        store.importCalendar("alice", "text/calendar", new ByteArrayInputStream("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n".getBytes()));
    }

    @Test
    public void serverErrorNumbersReachTheCaller() throws Exception {
        store.connect();
        try {
            // The calendar "nobody" does not exist, so the call chain fails with ERR_NO_CALENDAR.
            store.openCalendar("nobody").fetchComponents(start, end, ICalendar.VEVENT);
            fail();
        } catch (CalendarException e) {
            assertEquals(CalendarServer.ERR_NO_CALENDAR, e.getError());
        }
        try {
            // Adding an event to bob's calendar while logged in as alice is refused with
            // ERR_ACCESS.
            lunch(store.openCalendar("bob"));
            fail();
        } catch (CalendarException e) {
            assertEquals(CalendarServer.ERR_ACCESS, e.getError());
        }
        try {
            // bob's calendar already exists, so creating it again fails with ERR_CALENDAR_EXISTS.
            store.createCalendar("bob");
            fail();
        } catch (CalendarStoreException e) {
            assertEquals(CalendarServer.ERR_CALENDAR_EXISTS, e.getError());
        }
    }
}

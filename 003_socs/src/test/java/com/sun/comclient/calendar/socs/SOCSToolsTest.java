/*
 * Runs the SOCSEvent and SOCSTodo command-line tools by reflection on sample XML replies and
 * checks the iCalendar lines they print. run swaps System.out and System.err for one in-memory
 * buffer around a reflective main call, so both streams end up in one string. assertLines then
 * requires each expected line, followed by a newline, somewhere in that string. The missing-file
 * test passes only if main prints the exception rather than letting it escape, since an escaping
 * exception would surface from invoke and fail the test.
 */
package com.sun.comclient.calendar.socs;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The SOCSEvent and SOCSTodo file tools on the sample server replies.
 */
public class SOCSToolsTest {

    /**
     * Runs a tool's main and returns what it printed on stdout and stderr.
     */
    static String run(String tool, String file) throws Exception {
        // The original streams are kept so the finally block can restore them; otherwise later
        // tests would print into this buffer.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes sure everything printed is in the buffer before toString reads it.
        System.setOut(new PrintStream(buf, true));
        System.setErr(new PrintStream(buf, true));
        try {
            // The String[] is wrapped in an Object[] so invoke passes it as main's single argument
            // instead of spreading its elements as separate arguments.
            Class.forName(tool).getMethod("main", new Class[] {String[].class})
                .invoke(null, new Object[] {new String[] {file}});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    /**
     * Appending "\n" anchors each expected text at a line end, so "PRIORITY:1" would not match a
     * line "PRIORITY:10".
     */
    static void assertLines(String out, String[] lines) {
        for (int i = 0; i < lines.length; i++)
            assertTrue(lines[i] + " in\n" + out, out.indexOf(lines[i] + "\n") >= 0);
    }

    @Test
    public void socsEventToolPrintsTheFirstEvent() throws Exception {
        // Resource paths are relative to the working directory, so the tests must run from the
        // module root.
        String out = run("com.sun.comclient.calendar.socs.SOCSEvent", "src/test/resources/events.xml");
        // The doubled backslashes expect the tool to escape commas and semicolons inside text
        // values.
        assertLines(out, new String[] {"BEGIN:VEVENT", "UID:20240311-team-sync@example.com",
            "SUMMARY:Team sync\\, weekly", "DESCRIPTION:Agenda: status\\; blockers",
            "DTSTART:20240311T140000Z", "DTEND:20240311T150000Z",
            "ORGANIZER;CN=Ann Lee:mailto:ann@example.com",
            "ATTENDEE;CUTYPE=INDIVIDUAL;ROLE=REQ-PARTICIPANT;PARTSTAT=ACCEPTED;RSVP=FALSE;CN=Bob Roe:mailto:bob@example.com",
            "RRULE:FREQ=WEEKLY;UNTIL=20240610T140000Z;WKST=MO;BYDAY=MO",
            "TRIGGER:-PT15M", "END:VEVENT"});
        // The absence of "lunch" is how the test checks that nothing past the first event is
        // printed.
        assertTrue(out, out.indexOf("lunch") < 0);
    }

    @Test
    public void socsTodoToolPrintsTheFirstTodo() throws Exception {
        String out = run("com.sun.comclient.calendar.socs.SOCSTodo", "src/test/resources/todos.xml");
        assertLines(out, new String[] {"BEGIN:VTODO", "DUE:20240315T170000Z",
            "DESCRIPTION:Collect the numbers: sales\\, support and ops.",
            "PRIORITY:1", "STATUS:COMPLETED", "COMPLETED:20240314T160000Z",
            "TRIGGER:-P1D", "RSTATUS:2.0;Success", "END:VTODO"});
    }

    @Test
    public void toolsReportAMissingFile() throws Exception {
        String[] tools = {"com.sun.comclient.calendar.socs.SOCSEvent",
                          "com.sun.comclient.calendar.socs.SOCSTodo"};
        for (int i = 0; i < tools.length; i++) {
            String out = run(tools[i], "src/test/resources/no-such.xml");
            // startsWith requires the exception text to be the very first thing printed.
            assertTrue(out, out.startsWith("java.io.FileNotFoundException"));
        }
    }
}

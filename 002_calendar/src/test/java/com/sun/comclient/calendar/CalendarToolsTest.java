/*
 * Runs the main methods of VEvent and VTodo on sample .ics files through reflection and checks the
 * printed text line by line, including escaped SUMMARY and DESCRIPTION values. It also checks that
 * a missing file is reported in the output.
 */
package com.sun.comclient.calendar;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The VEvent and VTodo file tools on the sample files.
 */
public class CalendarToolsTest {

    /**
     * Runs a tool's main and returns what it printed on stdout and stderr.
     */
    static String run(String tool, String file) throws Exception {
        // The original streams are saved so the finally block can restore them even when main
        // throws. Both streams write to one buffer, so error output appears among the normal
        // lines.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        System.setErr(new PrintStream(buf, true));
        try {
            // An exception thrown by main reaches the test wrapped in InvocationTargetException.
            Class.forName(tool).getMethod("main", new Class[] {String[].class})
                .invoke(null, new Object[] {new String[] {file}});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    static void assertLines(String out, String[] lines) {
        for (int i = 0; i < lines.length; i++)
            assertTrue(lines[i] + " in\n" + out, out.indexOf(lines[i] + "\n") >= 0);
    }

    @Test
    public void veventToolPrintsTheEventBack() throws Exception {
        // The relative path resolves against the working directory, which must be the module
        // directory.
        String out = run("com.sun.comclient.calendar.VEvent", "src/test/resources/event.ics");
        assertLines(out, new String[] {"BEGIN:VEVENT", "SUMMARY:Team sync\\, weekly",
            "DTSTART:20240311T140000Z", "DTEND:20240311T150000Z",
            "DESCRIPTION:Agenda: status\\; blockers\\nBring the figures.",
            "ORGANIZER;CN=Ann Lee:mailto:ann@example.com",
            "ATTENDEE;CUTYPE=INDIVIDUAL;ROLE=REQ-PARTICIPANT;PARTSTAT=ACCEPTED;RSVP=FALSE;CN=Bob Roe:mailto:bob@example.com",
            "RRULE:FREQ=WEEKLY;UNTIL=20240610T140000Z;WKST=MO;BYDAY=MO",
            "TRIGGER:-PT15M", "END:VEVENT"});
    }

    @Test
    public void vtodoToolPrintsTheTodoBack() throws Exception {
        String out = run("com.sun.comclient.calendar.VTodo", "src/test/resources/todo.ics");
        assertLines(out, new String[] {"BEGIN:VTODO", "SUMMARY:Quarterly report\\; draft",
            "DUE:20240315T170000Z", "PRIORITY:1", "STATUS:IN-PROCESS",
            "ACTION:AUDIO", "TRIGGER:-P1D", "END:VTODO"});
    }

    @Test
    public void toolsReportAMissingFile() throws Exception {
        String[] tools = {"com.sun.comclient.calendar.VEvent", "com.sun.comclient.calendar.VTodo"};
        for (int i = 0; i < tools.length; i++) {
            String out = run(tools[i], "src/test/resources/no-such.ics");
            // run must return normally here, so main is expected to print the exception rather
            // than throw it; the output then begins with its class name.
            assertTrue(out, out.startsWith("java.io.FileNotFoundException"));
        }
    }
}

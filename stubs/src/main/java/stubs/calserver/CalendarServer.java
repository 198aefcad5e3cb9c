/*
 * Stand-in for the calendar server that the calendar store (003_socs SOCSCalendarStore and
 * SOCSRequest) talks to. Written from those callers: plain HTTP on 127.0.0.1, one "*.wcap"
 * command per request with its arguments in the query, replies in the XML the store parses
 * (export and import are multipart POSTs with a raw body). Users, passwords, preferences,
 * calendars, events and todos are kept in memory.
 *
 *   java stubs.calserver.CalendarServer <port> [user:password ...]
 *
 * Each user gets a default calendar named after the user, and no time zone preference (the
 * server's zone applies until one is set). Requests without a session id may only read calendars
 * whose owner set the calendar property PUBLIC=1. Error numbers sent back:
 * 0 done, 1 unknown or expired session (log in again), 2 logged in but the default calendar is
 * gone, 3 bad user or password, 4 no such calendar, 5 calendar exists, 6 no such item,
 * 7 bad argument, 8 no access (not the owner, or no session and the calendar is not public).
 * An unknown command gets HTTP 404.
 * Left out: recurrence expansion (a recurring item is sent once, as stored) and notifications.
 */
package stubs.calserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CalendarServer implements Runnable {

    public static final int OK = 0;
    public static final int ERR_SESSION = 1;
    public static final int ERR_NO_DEFAULT = 2;
    public static final int ERR_LOGIN = 3;
    public static final int ERR_NO_CALENDAR = 4;
    public static final int ERR_CALENDAR_EXISTS = 5;
    public static final int ERR_NO_ITEM = 6;
    public static final int ERR_ARGUMENT = 7;
    public static final int ERR_ACCESS = 8;

    static final String[] STATUS = { "CONFIRMED", "CANCELLED", "TENTATIVE", "NEEDS-ACTION",
                                     "COMPLETED", "IN-PROCESS", "DRAFT", "FINAL" };
    /** iCalendar property names and the element names of the XML replies, pair by pair. */
    static final String[] ICAL_NAMES = { "DTSTART", "DTEND", "DESCRIPTION", "LAST-MODIFIED",
                                         "RECURRENCE-ID", "RELATED-TO", "PERCENT-COMPLETE",
                                         "REQUEST-STATUS" };
    static final String[] XML_NAMES = { "START", "END", "DESC", "LAST-MOD", "RECURID", "RELATED",
                                        "PERCENT", "RSTATUS" };
    static final String DATES = ",DTSTART,DTEND,DUE,RECURRENCE-ID,COMPLETED,EXDATE,RDATE,";
    static final String COMMANDS = ",login.wcap,logout.wcap,check_id.wcap,get_userprefs.wcap,"
        + "set_userprefs.wcap,get_calprops.wcap,set_calprops.wcap,fetchcomponents_by_range.wcap,"
        + "fetchevents_by_id.wcap,fetchtodos_by_id.wcap,get_freebusy.wcap,storeevents.wcap,"
        + "storetodos.wcap,deleteevents_by_id.wcap,deletetodos_by_id.wcap,search_calprops.wcap,"
        + "createcalendar.wcap,deletecalendar.wcap,export.wcap,import.wcap,";
    static final String TEXTS = ",SUMMARY,DESCRIPTION,LOCATION,COMMENT,CONTACT,CATEGORIES,RESOURCES,";

    private ServerSocket listener;
    private Hashtable passwords = new Hashtable();  // user -> password
    private Hashtable prefs = new Hashtable();      // user -> Properties
    private Hashtable calendars = new Hashtable();  // calid -> Cal
    private Hashtable sessions = new Hashtable();   // session id -> user
    private Random random = new Random();
    private int counter = 0;

    /** A calendar: its properties (RELATIVE-CALID, NAME, TZID, ...) and its items. */
    static class Cal {
        String owner;
        Properties props = new Properties();
        Vector items = new Vector();
    }

    /** An event, todo or alarm: its properties in order, and its alarms. */
    static class Item {
        String kind;
        Vector props = new Vector();
        Vector alarms = new Vector();

        Item(String kind) {
            this.kind = kind;
        }

        Prop get(String name) {
            for (int i = 0; i < props.size(); i++) {
                Prop p = (Prop) props.elementAt(i);
                if (p.name.equals(name))
                    return p;
            }
            return null;
        }

        String value(String name) {
            Prop p = get(name);
            return p == null ? null : p.value;
        }

        Prop add(String name, String value) {
            Prop p = new Prop();
            p.name = name;
            p.value = value;
            props.addElement(p);
            return p;
        }
    }

    static class Prop {
        String name;
        String value;
        Properties params = new Properties();
    }

    public CalendarServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void start() {
        Thread t = new Thread(this, "calserver");
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        listener.close();
    }

    /** Adds a user with a default calendar of the same name, subscribed. */
    public synchronized void addUser(String user, String password) {
        passwords.put(user, password);
        Properties p = new Properties();
        p.setProperty("icsCalendar", user);
        prefs.put(user, p);
        newCalendar(user, user, user);
    }

    public synchronized void setPreference(String user, String key, String value) {
        ((Properties) prefs.get(user)).setProperty(key, value);
    }

    /** Ends every session, as an idle timeout would. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: CalendarServer <port> [user:password ...]");
            System.exit(2);
        }
        CalendarServer server = new CalendarServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            int c = args[i].indexOf(':');
            server.addUser(args[i].substring(0, c), args[i].substring(c + 1));
        }
        System.out.println("Calendar server stand-in on http://127.0.0.1:" + server.getPort());
        server.run();
    }

    // -------------------------------------------------------------------------
    // HTTP
    // -------------------------------------------------------------------------

    public void run() {
        while (!listener.isClosed()) {
            final Socket s;
            try {
                s = listener.accept();
            } catch (IOException e) {
                return;
            }
            new Thread() {
                public void run() {
                    serve(s);
                }
            }.start();
        }
    }

    void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            String line = readLine(in);
            if (line == null || line.indexOf(' ') == line.lastIndexOf(' '))
                return;
            int length = 0;
            String type = "";
            String h;
            while ((h = readLine(in)) != null && h.length() > 0) {
                int c = h.indexOf(':');
                String name = h.substring(0, c).trim();
                if (name.equalsIgnoreCase("Content-Length"))
                    length = Integer.parseInt(h.substring(c + 1).trim());
                else if (name.equalsIgnoreCase("Content-Type"))
                    type = h.substring(c + 1).trim();
            }
            byte[] body = new byte[length];
            for (int n = 0, r; n < length && (r = in.read(body, n, length - n)) > 0; n += r)
                ;
            String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
            int q = target.indexOf('?');
            String cmd = target.substring(target.lastIndexOf('/', q < 0 ? target.length() : q) + 1,
                                          q < 0 ? target.length() : q);
            String[] reply = answer(cmd, parseQuery(q < 0 ? "" : target.substring(q + 1)),
                                    new String(body, "UTF-8"), type);
            OutputStream out = s.getOutputStream();
            byte[] b = reply == null ? new byte[0] : reply[1].getBytes("UTF-8");
            out.write(((reply == null ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK")
                       + "\r\nContent-Type: " + (reply == null ? "text/plain" : reply[0])
                       + "; charset=UTF-8\r\nContent-Length: " + b.length
                       + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(b);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r')
                sb.append((char) c);
        }
        return (c == -1 && sb.length() == 0) ? null : sb.toString();
    }

    /** Raw (still encoded) values by name; a repeated name joins its values with ';'. */
    static Hashtable parseQuery(String query) {
        Hashtable args = new Hashtable();
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int e = pair.indexOf('=');
            String name = e < 0 ? pair : pair.substring(0, e);
            String value = e < 0 ? "" : pair.substring(e + 1);
            String old = (String) args.get(name);
            args.put(name, old == null ? value : old + ";" + value);
        }
        return args;
    }

    static String decode(String s) {
        if (s == null)
            return null;
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String arg(Hashtable args, String name) {
        return decode((String) args.get(name));
    }

    /** A list argument: its raw value split at ';', each part decoded. */
    static Vector list(Hashtable args, String name) {
        Vector v = new Vector();
        String raw = (String) args.get(name);
        if (raw != null) {
            StringTokenizer st = new StringTokenizer(raw, ";");
            while (st.hasMoreTokens())
                v.addElement(decode(st.nextToken()));
        }
        return v;
    }

    // -------------------------------------------------------------------------
    // Commands
    // -------------------------------------------------------------------------

    /** Returns {content type, body}, or null for an unknown command. */
    synchronized String[] answer(String cmd, Hashtable a, String body, String type) {
        if (COMMANDS.indexOf("," + cmd + ",") < 0)
            return null;
        String user = (String) sessions.get(a.containsKey("id") ? a.get("id") : "");
        if (a.containsKey("id") && user == null && !cmd.equals("login.wcap")
            && !cmd.equals("check_id.wcap"))
            return xml(reply(ERR_SESSION));
        if (cmd.equals("export.wcap") || cmd.equals("import.wcap"))
            return transfer(cmd, a, user, body, type);
        StringBuffer x = new StringBuffer();
        int err = OK;
        if (cmd.equals("login.wcap")) {
            err = login(x, arg(a, "user"), arg(a, "password"), arg(a, "proxyauth"));
        } else if (cmd.equals("logout.wcap")) {
            err = user == null ? ERR_SESSION : OK;
            if (user != null)
                sessions.remove(a.get("id"));
        } else if (cmd.equals("check_id.wcap")) {
            element(x, "X-NSCP-WCAP-CHECK-ID", user == null ? "0" : "1", null);
        } else if (cmd.equals("get_userprefs.wcap") || cmd.equals("set_userprefs.wcap")) {
            if (user == null)
                return xml(reply(ERR_SESSION));
            Properties p = (Properties) prefs.get(user);
            if (cmd.startsWith("set_")) {
                for (Enumeration e = a.keys(); e.hasMoreElements();) {
                    String k = (String) e.nextElement();
                    if (!k.equals("id") && !k.equals("fmt-out"))
                        p.setProperty(k, arg(a, k));
                }
            }
            for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                element(x, "X-NSCP-WCAP-PREF-" + k, p.getProperty(k), null);
            }
        } else if (cmd.equals("search_calprops.wcap")) {
            return xml(search(arg(a, "search-string"), number(arg(a, "searchOpts")),
                              number(arg(a, "maxResults"))));
        } else if (cmd.equals("createcalendar.wcap")) {
            String calid = arg(a, "calid");
            if (user == null)
                err = ERR_SESSION;
            else if (calid == null || calid.length() == 0)
                err = ERR_ARGUMENT;
            else if (calendars.containsKey(calid))
                err = ERR_CALENDAR_EXISTS;
            else {
                Cal cal = newCalendar(calid, user, calid);
                if (a.containsKey("set_calprops")) {
                    setProps(cal, a);
                    subscribe(user, calid, cal.props.getProperty("NAME"));
                }
                calprops(x, cal);
            }
        } else if (cmd.equals("deletecalendar.wcap")) {
            Cal cal = (Cal) calendars.get(String.valueOf(arg(a, "calid")));
            err = cal == null ? ERR_NO_CALENDAR : !cal.owner.equals(user) ? ERR_ACCESS : OK;
            if (err == OK) {
                calendars.remove(arg(a, "calid"));
                subscribe(cal.owner, arg(a, "calid"), null);
            }
        } else {
            String calid = arg(a, "calid");
            if (calid == null && user != null)
                calid = user;
            Cal cal = (Cal) calendars.get(String.valueOf(calid));
            if (cal == null)
                return xml(reply(ERR_NO_CALENDAR));
            boolean write = cmd.startsWith("set_") || cmd.startsWith("store")
                || cmd.startsWith("delete");
            if (write && user == null)
                return xml(reply(ERR_SESSION));
            if (write && !cal.owner.equals(user))
                return xml(reply(ERR_ACCESS));
            if (user == null && !"1".equals(cal.props.getProperty("PUBLIC")))
                return xml(reply(ERR_ACCESS));
            err = calendarCommand(cmd, a, cal, x);
        }
        x.append("<X-NSCP-WCAP-ERRNO>").append(err).append("</X-NSCP-WCAP-ERRNO>\n");
        return xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<iCalendar>\n<iCal>\n" + x
                   + "</iCal>\n</iCalendar>\n");
    }

    /** Commands on one calendar; returns the error number. */
    int calendarCommand(String cmd, Hashtable a, Cal cal, StringBuffer x) {
        TimeZone tz = zone(cal);
        if (cmd.equals("set_calprops.wcap")) {
            setProps(cal, a);
            calprops(x, cal);
        } else if (cmd.equals("get_calprops.wcap")) {
            calprops(x, cal);
        } else if (cmd.equals("fetchcomponents_by_range.wcap")) {
            long start = time(arg(a, "dtstart"), tz, Long.MIN_VALUE);
            long end = time(arg(a, "dtend"), tz, Long.MAX_VALUE);
            int types = number(arg(a, "component-type"));
            calprops(x, cal);
            for (int i = 0; i < cal.items.size(); i++) {
                Item it = (Item) cal.items.elementAt(i);
                int bit = it.kind.equals("VEVENT") ? 1 : 2;
                if ((types & bit) != 0 && inRange(it, start, end, tz))
                    writeXML(x, it, tz);
            }
        } else if (cmd.equals("fetchevents_by_id.wcap") || cmd.equals("fetchtodos_by_id.wcap")
                   || cmd.equals("deleteevents_by_id.wcap") || cmd.equals("deletetodos_by_id.wcap")) {
            String kind = cmd.indexOf("events") > 0 ? "VEVENT" : "VTODO";
            Vector found = byId(cal, kind, arg(a, "uid"), arg(a, "rid"), number(arg(a, "mod")));
            if (found.isEmpty())
                return ERR_NO_ITEM;
            if (cmd.startsWith("delete")) {
                cal.items.removeAll(found);
            } else {
                calprops(x, cal);
                for (int i = 0; i < found.size(); i++)
                    writeXML(x, (Item) found.elementAt(i), tz);
            }
        } else if (cmd.equals("storeevents.wcap") || cmd.equals("storetodos.wcap")) {
            Item it = fromStore(cmd.equals("storeevents.wcap") ? "VEVENT" : "VTODO", a);
            if (it == null)
                return ERR_ARGUMENT;
            put(cal, it);
            calprops(x, cal);
            writeXML(x, it, tz);
        } else if (cmd.equals("get_freebusy.wcap")) {
            long start = time(arg(a, "dtstart"), tz, -1);
            long end = time(arg(a, "dtend"), tz, -1);
            if (start < 0 || end < start)
                return ERR_ARGUMENT;
            calprops(x, cal);
            freeBusy(x, cal, start, end, "1".equals(arg(a, "busyonly")));
        }
        return OK;
    }

    int login(StringBuffer x, String user, String password, String proxy) {
        if (user == null || password == null || !password.equals(passwords.get(user)))
            return ERR_LOGIN;
        if (proxy != null) {
            if (!passwords.containsKey(proxy))
                return ERR_LOGIN;
            user = proxy;
        }
        String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + (++counter);
        sessions.put(sid, user);
        element(x, "X-NSCP-WCAP-SESSION-ID", sid, null);
        element(x, "X-NSCP-WCAP-USER-ID", user, null);
        element(x, "X-NSCP-WCAP-CALENDAR-ID", user, null);
        return calendars.containsKey(user) ? OK : ERR_NO_DEFAULT;
    }

    String search(String text, int mode, int max) {
        StringBuffer x = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<iCalendar>\n");
        String t = text == null ? "" : text.toLowerCase();
        int hits = 0;
        for (Enumeration e = calendars.elements(); e.hasMoreElements() && (max <= 0 || hits < max);) {
            Cal cal = (Cal) e.nextElement();
            String id = cal.props.getProperty("RELATIVE-CALID").toLowerCase();
            String name = cal.props.getProperty("NAME", "").toLowerCase();
            boolean match = mode == 1 ? id.startsWith(t) || name.startsWith(t)
                : mode == 2 ? id.endsWith(t) || name.endsWith(t)
                : mode == 3 ? id.equals(t) || name.equals(t)
                : id.indexOf(t) >= 0 || name.indexOf(t) >= 0;
            if (match) {
                hits++;
                x.append("<iCal>\n");
                calprops(x, cal);
                x.append("<X-NSCP-WCAP-ERRNO>0</X-NSCP-WCAP-ERRNO>\n</iCal>\n");
            }
        }
        if (hits == 0)
            x.append("<iCal>\n<X-NSCP-WCAP-ERRNO>0</X-NSCP-WCAP-ERRNO>\n</iCal>\n");
        return x.append("</iCalendar>\n").toString();
    }

    /** export.wcap and import.wcap: the error number goes on a line of its own near the top. */
    String[] transfer(String cmd, Hashtable a, String user, String body, String type) {
        Cal cal = (Cal) calendars.get(String.valueOf(arg(a, "calid")));
        String fmt = arg(a, cmd.startsWith("export") ? "content-out" : "content-in");
        boolean ical = !"text/xml".equals(fmt);
        int err = cal == null ? ERR_NO_CALENDAR : OK;
        if (cmd.startsWith("export")) {
            if (err == OK && user == null && !"1".equals(cal.props.getProperty("PUBLIC")))
                err = ERR_ACCESS;
            if (err != OK)
                return ical ? new String[] { "text/calendar", "X-NSCP-WCAP-ERRNO:" + err + "\r\n" }
                            : xml(reply(err));
            TimeZone tz = zone(cal);
            long start = time(arg(a, "dtstart"), tz, Long.MIN_VALUE);
            long end = time(arg(a, "dtend"), tz, Long.MAX_VALUE);
            StringBuffer x = new StringBuffer();
            if (ical)
                x.append("BEGIN:VCALENDAR\r\nX-NSCP-WCAP-ERRNO:0\r\nVERSION:2.0\r\n"
                         + "PRODID:-//stubs//calserver//EN\r\n");
            else
                x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<iCalendar>\n<iCal>\n"
                         + "<X-NSCP-WCAP-ERRNO>0</X-NSCP-WCAP-ERRNO>\n");
            if (!ical)
                calprops(x, cal);
            for (int i = 0; i < cal.items.size(); i++) {
                Item it = (Item) cal.items.elementAt(i);
                if (inRange(it, start, end, tz)) {
                    if (ical)
                        writeICal(x, it, tz);
                    else
                        writeXML(x, it, tz);
                }
            }
            x.append(ical ? "END:VCALENDAR\r\n" : "</iCal>\n</iCalendar>\n");
            return new String[] { ical ? "text/calendar" : "text/xml", x.toString() };
        }
        if (err == OK && user == null)
            err = ERR_SESSION;
        else if (err == OK && !cal.owner.equals(user))
            err = ERR_ACCESS;
        if (err == OK) {
            // The part's content lies between the blank line after its headers and the closing
            // boundary.
            int b = type.indexOf("boundary=");
            String boundary = "--" + (b < 0 ? "" : type.substring(b + 9).trim());
            int from = body.indexOf("\r\n\r\n");
            int to = body.lastIndexOf(boundary);
            if (from < 0 || to <= from)
                err = ERR_ARGUMENT;
            else {
                try {
                    String data = body.substring(from + 4, to);
                    Vector items = ical ? readICal(data, zone(cal)) : readXML(data, zone(cal));
                    for (int i = 0; i < items.size(); i++)
                        put(cal, (Item) items.elementAt(i));
                } catch (Exception e) {
                    err = ERR_ARGUMENT;
                }
            }
        }
        return xml(reply(err));
    }

    static String[] xml(String body) {
        return new String[] { "text/xml", body };
    }

    static String reply(int err) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<iCalendar>\n<iCal>\n<X-NSCP-WCAP-ERRNO>"
            + err + "</X-NSCP-WCAP-ERRNO>\n</iCal>\n</iCalendar>\n";
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    // -------------------------------------------------------------------------
    // Calendars and items
    // -------------------------------------------------------------------------

    Cal newCalendar(String calid, String owner, String name) {
        Cal cal = new Cal();
        cal.owner = owner;
        cal.props.setProperty("RELATIVE-CALID", calid);
        cal.props.setProperty("NAME", name);
        cal.props.setProperty("PRIMARY-OWNER", owner);
        calendars.put(calid, cal);
        subscribe(owner, calid, name);
        return cal;
    }

    /** Adds calid to the owner's icsSubscribed list, or with a null name takes it out. */
    void subscribe(String owner, String calid, String name) {
        Properties p = (Properties) prefs.get(owner);
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(p.getProperty("icsSubscribed", ""), ",");
        while (st.hasMoreTokens()) {
            String entry = st.nextToken();
            if (!entry.equals(calid) && !entry.startsWith(calid + "$"))
                sb.append(sb.length() > 0 ? "," : "").append(entry);
        }
        if (name != null)
            sb.append(sb.length() > 0 ? "," : "").append(calid).append('$').append(name);
        p.setProperty("icsSubscribed", sb.toString());
    }

    void setProps(Cal cal, Hashtable a) {
        for (Enumeration e = a.keys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            String key = k.toUpperCase();
            if (",ID,CALID,FMT-OUT,SET_CALPROPS,RELATIVE-CALID,PRIMARY-OWNER,".indexOf("," + key + ",") < 0)
                cal.props.setProperty(key, arg(a, k));
        }
    }

    TimeZone zone(Cal cal) {
        String id = cal.props.getProperty("TZID");
        if (id == null)
            id = ((Properties) prefs.get(cal.owner)).getProperty("icsTimezone");
        return id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    /** Replaces the item with the same UID and RECURRENCE-ID, or adds it. */
    static void put(Cal cal, Item it) {
        for (int i = 0; i < cal.items.size(); i++) {
            Item old = (Item) cal.items.elementAt(i);
            if (old.kind.equals(it.kind) && old.value("UID").equals(it.value("UID"))
                && String.valueOf(old.value("RECURRENCE-ID")).equals(String.valueOf(it.value("RECURRENCE-ID")))) {
                cal.items.setElementAt(it, i);
                return;
            }
        }
        cal.items.addElement(it);
    }

    /**
     * Items of a kind with this UID. Without rid (or rid 0) or with mod 4 every instance; with
     * mod 2 the instances from rid on, with mod 3 those up to rid, otherwise the one at rid.
     */
    static Vector byId(Cal cal, String kind, String uid, String rid, int mod) {
        Vector found = new Vector();
        for (int i = 0; i < cal.items.size(); i++) {
            Item it = (Item) cal.items.elementAt(i);
            if (!it.kind.equals(kind) || !it.value("UID").equals(uid))
                continue;
            String r = it.value("RECURRENCE-ID");
            if (rid == null || rid.equals("0") || mod == 4
                || (r != null && (mod == 2 ? r.compareTo(rid) >= 0 : mod == 3 ? r.compareTo(rid) <= 0
                                  : r.equals(rid))))
                found.addElement(it);
        }
        return found;
    }

    /** Whether an item overlaps [start, end]; an item with no date always does. */
    static boolean inRange(Item it, long start, long end, TimeZone tz) {
        long s = time(it.value(it.kind.equals("VTODO") && it.get("DUE") != null ? "DUE" : "DTSTART"),
                      tz, Long.MIN_VALUE);
        if (s == Long.MIN_VALUE)
            return true;
        if (it.get("RRULE") != null || it.get("RDATE") != null)
            return s <= end;
        long e = s;
        if (it.get("DTEND") != null)
            e = time(it.value("DTEND"), tz, s);
        else if (it.get("DURATION") != null)
            e = s + 1000L * seconds(it.value("DURATION"));
        return s <= end && e >= start;
    }

    /** Seconds of an RFC 2445 duration such as -P1DT2H or PT30M. */
    static long seconds(String d) {
        long total = 0, n = 0;
        for (int i = 0; i < d.length(); i++) {
            char c = d.charAt(i);
            if (Character.isDigit(c))
                n = n * 10 + (c - '0');
            else {
                total += n * (c == 'W' ? 604800 : c == 'D' ? 86400 : c == 'H' ? 3600 : c == 'M' ? 60 : c == 'S' ? 1 : 0);
                n = 0;
            }
        }
        return d.startsWith("-") ? -total : total;
    }

    /** Millis of yyyyMMdd'T'HHmmss'Z' (UTC), yyyyMMdd'T'HHmmss or yyyyMMdd (in tz); dflt if absent or "0". */
    static long time(String v, TimeZone tz, long dflt) {
        if (v == null || v.equals("0") || v.length() == 0)
            return dflt;
        try {
            String p = v.endsWith("Z") ? "yyyyMMdd'T'HHmmss'Z'" : v.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss";
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setTimeZone(v.endsWith("Z") ? TimeZone.getTimeZone("GMT") : tz);
            return f.parse(v).getTime();
        } catch (Exception e) {
            return dflt;
        }
    }

    static String format(long t, String pattern, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(tz);
        return f.format(new Date(t));
    }

    static String iso(long t) {
        return format(t, "yyyyMMdd'T'HHmmss'Z'", TimeZone.getTimeZone("GMT"));
    }

    /** Keeps a date property as UTC text; a date-only or local value is read in tz (or its TZID). */
    static void normalise(Prop p, TimeZone tz) {
        if (DATES.indexOf("," + p.name + ",") < 0 || p.value.endsWith("Z"))
            return;
        if (p.value.length() == 8)
            p.params.setProperty("VALUE", "DATE");
        String zone = (String) p.params.remove("TZID");
        long t = time(p.value, zone == null ? tz : TimeZone.getTimeZone(zone), -1);
        if (t != -1)
            p.value = iso(t);
    }

    /** The value as sent out: a VALUE=DATE property as yyyyMMdd in the calendar's zone. */
    static String outValue(Prop p, TimeZone tz) {
        if ("DATE".equals(p.params.getProperty("VALUE")) && DATES.indexOf("," + p.name + ",") >= 0)
            return format(time(p.value, tz, 0), "yyyyMMdd", tz);
        return p.value;
    }

    /** Builds an item from the arguments of storeevents.wcap or storetodos.wcap. */
    Item fromStore(String kind, Hashtable a) {
        Item it = new Item(kind);
        String uid = arg(a, "uid");
        if (uid == null || uid.length() == 0)
            uid = Long.toString(System.currentTimeMillis(), 36) + "-" + (++counter) + "@127.0.0.1";
        it.add("UID", uid);
        String[][] simple = { { "dtstart", "DTSTART" }, { "dtend", "DTEND" }, { "due", "DUE" },
                              { "duration", "DURATION" }, { "summary", "SUMMARY" },
                              { "desc", "DESCRIPTION" }, { "location", "LOCATION" },
                              { "icsClass", "CLASS" }, { "priority", "PRIORITY" },
                              { "sequence", "SEQUENCE" }, { "icsUrl", "URL" }, { "geo", "GEO" },
                              { "percent", "PERCENT-COMPLETE" }, { "completed", "COMPLETED" } };
        for (int i = 0; i < simple.length; i++) {
            String v = arg(a, simple[i][0]);
            if (v != null && v.length() > 0 && !(v.equals("0") && DATES.indexOf("," + simple[i][1] + ",") >= 0))
                it.add(simple[i][1], v);
        }
        if (it.get("DTEND") != null && it.get("DURATION") != null)
            it.props.removeElement(it.get("DTEND"));
        String rid = arg(a, "rid");
        if (rid != null && !rid.equals("0"))
            it.add("RECURRENCE-ID", rid);
        int status = number(arg(a, "status"));
        if (a.containsKey("status") && status >= 0 && status < STATUS.length)
            it.add("STATUS", STATUS[status]);
        if (arg(a, "orgEmail") != null)
            it.add("ORGANIZER", "MAILTO:" + arg(a, "orgEmail"));
        else if (arg(a, "orgUID") != null)
            it.add("ORGANIZER", arg(a, "orgUID"));
        if ("1".equals(arg(a, "isAllDay"))) {
            if (it.get("DTSTART") != null)
                it.get("DTSTART").params.setProperty("VALUE", "DATE");
            if (it.get("DTEND") != null)
                it.get("DTEND").params.setProperty("VALUE", "DATE");
        }
        String[][] lists = { { "attachments", "ATTACH" }, { "categories", "CATEGORIES" },
                             { "comments", "COMMENT" }, { "contacts", "CONTACT" },
                             { "exdates", "EXDATE" }, { "rdates", "RDATE" },
                             { "relatedTos", "RELATED-TO" }, { "resources", "RESOURCES" },
                             { "rrules", "RRULE" }, { "exrules", "EXRULE" } };
        for (int i = 0; i < lists.length; i++) {
            Vector v = list(a, lists[i][0]);
            for (int j = 0; j < v.size(); j++) {
                String s = (String) v.elementAt(j);
                if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1)
                    s = s.substring(1, s.length() - 1);
                if (s.length() > 0)
                    it.add(lists[i][1], s);
            }
        }
        // attendees=ROLE=..^PARTSTAT=..^RSVP=..^<address>;...
        String raw = (String) a.get("attendees");
        for (StringTokenizer st = new StringTokenizer(raw == null ? "" : raw, ";"); st.hasMoreTokens();) {
            String[] parts = st.nextToken().split("\\^");
            Prop p = it.add("ATTENDEE", decode(parts[parts.length - 1]));
            for (int j = 0; j < parts.length - 1; j++) {
                int e = parts[j].indexOf('=');
                if (e > 0)
                    p.params.setProperty(parts[j].substring(0, e), decode(parts[j].substring(e + 1)));
            }
        }
        String[][] alarms = { { "alarmStart", "EMAIL" }, { "alarmAudio", "AUDIO" },
                              { "alarmPopup", "DISPLAY" }, { "alarmFlashing", "PROCEDURE" } };
        Vector descs = list(a, "alarmDescription");
        for (int i = 0; i < alarms.length; i++) {
            String when = arg(a, alarms[i][0]);
            if (when == null || when.length() == 0)
                continue;
            Item al = new Item("VALARM");
            al.add("ACTION", alarms[i][1]);
            if (!descs.isEmpty())
                al.add("DESCRIPTION", (String) descs.elementAt(0));
            al.add("TRIGGER", when).params.setProperty("VALUE", "DATE-TIME");
            if (i == 0) {
                Vector mails = list(a, "alarmEmails");
                for (int j = 0; j < mails.size(); j++)
                    al.add("ATTENDEE", "MAILTO:" + mails.elementAt(j));
            }
            it.alarms.addElement(al);
        }
        return it.get("DTSTART") == null && it.get("DUE") == null && kind.equals("VEVENT") ? null : it;
    }

    /** One FB element per busy type, plus the FREE gaps unless busyonly. */
    void freeBusy(StringBuffer x, Cal cal, long start, long end, boolean busyOnly) {
        TimeZone tz = zone(cal);
        Vector busy = new Vector();   // long[] {start, end}, sorted by start
        Hashtable byType = new Hashtable();
        for (int i = 0; i < cal.items.size(); i++) {
            Item it = (Item) cal.items.elementAt(i);
            if (!it.kind.equals("VEVENT") || "TRANSPARENT".equals(it.value("TRANSP"))
                || "CANCELLED".equals(it.value("STATUS")) || !inRange(it, start, end, tz))
                continue;
            long s = time(it.value("DTSTART"), tz, start);
            long e = it.get("DURATION") != null ? s + 1000L * seconds(it.value("DURATION"))
                : time(it.value("DTEND"), tz, s);
            s = Math.max(s, start);
            e = Math.min(e, end);
            if (e <= s)
                continue;
            String type = "TENTATIVE".equals(it.value("STATUS")) ? "BUSY-TENTATIVE" : "BUSY";
            String periods = (String) byType.get(type);
            byType.put(type, (periods == null ? "" : periods + ",") + iso(s) + "/" + iso(e));
            int at = 0;
            while (at < busy.size() && ((long[]) busy.elementAt(at))[0] <= s)
                at++;
            busy.insertElementAt(new long[] { s, e }, at);
        }
        if (!busyOnly) {
            StringBuffer free = new StringBuffer();
            long from = start;
            for (int i = 0; i < busy.size(); i++) {
                long[] b = (long[]) busy.elementAt(i);
                if (b[0] > from)
                    free.append(free.length() > 0 ? "," : "").append(iso(from)).append('/').append(iso(b[0]));
                from = Math.max(from, b[1]);
            }
            if (from < end)
                free.append(free.length() > 0 ? "," : "").append(iso(from)).append('/').append(iso(end));
            if (free.length() > 0)
                byType.put("FREE", free.toString());
        }
        x.append("<FREEBUSY>");
        element(x, "START", iso(start), null);
        element(x, "END", iso(end), null);
        for (Enumeration e = byType.keys(); e.hasMoreElements();) {
            String type = (String) e.nextElement();
            Properties attrs = new Properties();
            attrs.setProperty("FBTYPE", type);
            element(x, "FB", (String) byType.get(type), attrs);
        }
        x.append("</FREEBUSY>\n");
    }

    // -------------------------------------------------------------------------
    // XML and iCalendar text
    // -------------------------------------------------------------------------

    static void calprops(StringBuffer x, Cal cal) {
        element(x, "X-NSCP-CALPROPS-RELATIVE-CALID", cal.props.getProperty("RELATIVE-CALID"), null);
        for (Enumeration e = cal.props.propertyNames(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            if (!k.equals("RELATIVE-CALID"))
                element(x, "X-NSCP-CALPROPS-" + k, cal.props.getProperty(k), null);
        }
    }

    static void element(StringBuffer x, String name, String text, Properties attrs) {
        x.append('<').append(name);
        for (Enumeration e = attrs == null ? null : attrs.propertyNames(); e != null && e.hasMoreElements();) {
            String k = (String) e.nextElement();
            x.append(' ').append(k).append("=\"").append(escapeXML(attrs.getProperty(k))).append('"');
        }
        x.append('>').append(escapeXML(text)).append("</").append(name).append(">\n");
    }

    static String escapeXML(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '"' ? "&quot;"
                      : c == '\n' ? "&#10;" : c == '\r' ? "&#13;" : String.valueOf(c));
        }
        return sb.toString();
    }

    static String rename(String name, String[] from, String[] to) {
        for (int i = 0; i < from.length; i++) {
            if (from[i].equals(name))
                return to[i];
        }
        return name;
    }

    static void writeXML(StringBuffer x, Item it, TimeZone tz) {
        String tag = it.kind.equals("VEVENT") ? "EVENT" : it.kind.equals("VTODO") ? "TODO" : "ALARM";
        x.append('<').append(tag).append(">\n");
        for (int i = 0; i < it.props.size(); i++) {
            Prop p = (Prop) it.props.elementAt(i);
            Properties attrs = (Properties) p.params.clone();
            if ("DATE".equals(attrs.getProperty("VALUE")))
                attrs.remove("VALUE");
            element(x, rename(p.name, ICAL_NAMES, XML_NAMES), outValue(p, tz), attrs);
        }
        for (int i = 0; i < it.alarms.size(); i++)
            writeXML(x, (Item) it.alarms.elementAt(i), tz);
        x.append("</").append(tag).append(">\n");
    }

    static void writeICal(StringBuffer x, Item it, TimeZone tz) {
        x.append("BEGIN:").append(it.kind).append("\r\n");
        for (int i = 0; i < it.props.size(); i++) {
            Prop p = (Prop) it.props.elementAt(i);
            x.append(p.name);
            for (Enumeration e = p.params.propertyNames(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                String v = p.params.getProperty(k);
                boolean quote = v.indexOf(':') >= 0 || v.indexOf(';') >= 0 || v.indexOf(',') >= 0;
                x.append(';').append(k).append('=').append(quote ? "\"" + v + "\"" : v);
            }
            String v = outValue(p, tz);
            if (TEXTS.indexOf("," + p.name + ",") >= 0)
                v = v.replaceAll("\\\\", "\\\\\\\\").replaceAll(";", "\\\\;").replaceAll(",", "\\\\,")
                    .replaceAll("\r?\n", "\\\\n");
            x.append(':').append(v).append("\r\n");
        }
        for (int i = 0; i < it.alarms.size(); i++)
            writeICal(x, (Item) it.alarms.elementAt(i), tz);
        x.append("END:").append(it.kind).append("\r\n");
    }

    /** The VEVENTs and VTODOs of iCalendar text, with their VALARMs. */
    static Vector readICal(String text, TimeZone tz) {
        Vector items = new Vector();
        Vector open = new Vector();
        String[] lines = text.replaceAll("\r\n[ \t]", "").replaceAll("\n[ \t]", "").split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int colon = -1;
            boolean quoted = false;
            for (int j = 0; j < line.length() && colon < 0; j++) {
                char c = line.charAt(j);
                if (c == '"')
                    quoted = !quoted;
                else if (c == ':' && !quoted)
                    colon = j;
            }
            if (colon < 0)
                continue;
            String[] head = line.substring(0, colon).split(";");
            String name = head[0].toUpperCase();
            String value = line.substring(colon + 1);
            Item cur = open.isEmpty() ? null : (Item) open.lastElement();
            if (name.equals("BEGIN") && (value.equals("VEVENT") || value.equals("VTODO")
                                         || (value.equals("VALARM") && cur != null))) {
                open.addElement(new Item(value));
            } else if (name.equals("END") && cur != null && value.equals(cur.kind)) {
                open.removeElement(cur);
                if (cur.kind.equals("VALARM"))
                    ((Item) open.lastElement()).alarms.addElement(cur);
                else
                    items.addElement(cur);
            } else if (cur != null) {
                if (TEXTS.indexOf("," + name + ",") >= 0)
                    value = value.replaceAll("\\\\[nN]", "\n").replaceAll("\\\\([;,\\\\])", "$1");
                Prop p = cur.add(name, value);
                for (int j = 1; j < head.length; j++) {
                    int e = head[j].indexOf('=');
                    if (e > 0)
                        p.params.setProperty(head[j].substring(0, e).toUpperCase(),
                                             head[j].substring(e + 1).replaceAll("\"", ""));
                }
                normalise(p, tz);
            }
        }
        return checked(items);
    }

    /** The EVENT and TODO elements of an XML reply, with their ALARMs. */
    static Vector readXML(String text, TimeZone tz) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(text.trim().getBytes("UTF-8"))).getDocumentElement();
        Vector items = new Vector();
        String[] tags = { "EVENT", "TODO" };
        for (int t = 0; t < tags.length; t++) {
            NodeList nodes = root.getElementsByTagName(tags[t]);
            for (int i = 0; i < nodes.getLength(); i++)
                items.addElement(fromXML((Element) nodes.item(i), "V" + tags[t], tz));
        }
        return checked(items);
    }

    static Item fromXML(Element el, String kind, TimeZone tz) {
        Item it = new Item(kind);
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String tag = n.getNodeName();
            if (tag.equals("ALARM")) {
                it.alarms.addElement(fromXML((Element) n, "VALARM", tz));
                continue;
            }
            if (tag.startsWith("X-NSCP-"))
                continue;
            Prop p = it.add(rename(tag, XML_NAMES, ICAL_NAMES), n.getTextContent());
            NamedNodeMap attrs = n.getAttributes();
            for (int j = 0; j < attrs.getLength(); j++)
                p.params.setProperty(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
            normalise(p, tz);
        }
        return it;
    }

    /** Every item needs a UID; one without is given a new one. */
    static Vector checked(Vector items) {
        for (int i = 0; i < items.size(); i++) {
            Item it = (Item) items.elementAt(i);
            if (it.get("UID") == null)
                it.add("UID", Long.toString(System.currentTimeMillis(), 36) + "-i" + i + "@127.0.0.1");
        }
        return items;
    }
}

package com.sun.im.gateway.http;

import com.sun.im.gateway.http.servlet.ConnectionManagerServlet;
import com.sun.im.gateway.http.util.GatewayUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.StreamListener;
import org.jabberstudio.jso.io.DOMImporter;

import stubs.imserver.IMServer;

import static org.junit.Assert.assertEquals;

/**
 * The gateway servlet in an embedded Jetty, the IM server stand-in in front of the running
 * ejabberd (127.0.0.1:5222), and HTTP and XMPP clients for the tests. Started once per JVM.
 */
class GatewayFixture {

    static final String NS = "http://jabber.org/protocol/httpbind";
    /**
     * Written into the configuration as wait_time and expected back in the creation response;
     * tests also bound a held poll by WAIT seconds.
     */
    static final int WAIT = 2;
    /**
     * Stays null until start has finished, and start uses it as its already-started flag.
     */
    static String url;
    static IMServer imServer;
    /**
     * Appended to user names so that two users made in the same millisecond still differ; it is
     * guarded by newUser's synchronization.
     */
    private static int count = 0;

    static synchronized void start() throws Exception {
        if (null != url)
            return;
        // Fails fast with a connection error when ejabberd is not listening, before anything else
        // is started.
        new Socket("127.0.0.1", 5222).close(); // ejabberd: xmpp-server/start.sh
        // config later reads this server's port back through getPort, so config must not run
        // before this line.
        imServer = new IMServer(0, "secret", "127.0.0.1", 5222, "localhost");
        imServer.start();
        // the reaper takes its period from the inactivity when the servlet starts it
        HTTPBindSessionManager.getInstance().setDefaultInactivity("4");
        // Port 0 makes Jetty bind a free port, and the real port is read from the connector after
        // start.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler ctx = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(new ConnectionManagerServlet());
        // config("") must run after imServer is set, since it writes imServer's port into
        // gw.hosts.
        holder.setInitParameter("httpbind.config.file", config("").getPath());
        // An init order of 0 makes the servlet initialize when Jetty starts rather than on its
        // first request, so its reaper is running before any test.
        holder.setInitOrder(0);
        ctx.addServlet(holder, "/httpbind");
        server.setHandler(ctx);
        server.start();
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/httpbind";
    }

    static File config(String extra) throws Exception {
        // Each call writes a new temp file that is deleted at JVM exit, and extra lines go after
        // the defaults, such as the pool settings PoolTest adds.
        File f = File.createTempFile("httpbind", ".conf");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        // Names one gateway, gw, serving the domain localhost through IMServer's port, with hold
        // 1, requests 2, an inactivity of 4 s and a wait of WAIT.
        w.write("httpbind.config=gw\ngw.domains=localhost\ngw.hosts=127.0.0.1:" + imServer.getPort()
            + "\ngw.componentjid=httpbind.localhost\ngw.password=secret\nhttpbind.hold=1\n"
            + "httpbind.requests=2\nhttpbind.inactivity=4\nhttpbind.wait_time=" + WAIT + "\n" + extra);
        w.close();
        return f;
    }

    // "<status> <body>"
    static String post(String to, String xml) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(to).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        OutputStream out = c.getOutputStream();
        out.write(xml.getBytes("UTF-8"));
        out.close();
        int code = c.getResponseCode();
        // HttpURLConnection throws from getInputStream for codes of 400 and above, so error bodies
        // are read from the error stream, which may be null.
        InputStream in = (code < 400) ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (null != in)
            GatewayUtil.readFully(bos, in, -1);
        // A declared Content-Length must equal the bytes received; a length counted in characters
        // would fail here for non-ASCII replies.
        if (c.getContentLength() >= 0)
            assertEquals("Content-Length", c.getContentLength(), bos.size());
        return code + " " + new String(bos.toByteArray(), "UTF-8");
    }

    static String attr(String xml, String name) {
        // Matches only single-quoted attributes and returns the first match anywhere in the text,
        // so a same-named attribute in an earlier element wins; it returns null when none matches.
        Matcher m = Pattern.compile(name + "='([^']*)'").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static Packet packet(String xml) throws Exception {
        // Parses the text to a DOM element and imports it as a JSO packet, so tests can send it on
        // a Stream.
        return (Packet) new DOMImporter(new org.jabberstudio.jso.StreamDataFactory())
            .read(GatewayUtil.parseXMLInput(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
    }

    // a new ejabberd user (in-band registration), password "secret"
    static synchronized String newUser() throws Exception {
        // Names look like gw, then the current milliseconds, then x, then the counter.
        String name = "gw" + System.currentTimeMillis() + "x" + (count++);
        Stream s = new Stream(Stream.CLIENT_NS);
        s.connect("127.0.0.1", 5222);
        s.open("localhost");
        // Registers in band over a fresh client stream and waits up to 10 s for the reply; the
        // assertion below fails unless the reply's type is result.
        Packet r = s.request(packet("<iq type='set' id='reg'><query xmlns='jabber:iq:register'><username>"
            + name + "</username><password>secret</password></query></iq>"), 10000);
        s.close();
        assertEquals("result", r.getAttributeValue("type"));
        return name;
    }

    /**
     * One HTTP binding session of a client of the gateway.
     */
    static class Client {
        String to;
        String sid;
        /**
         * Starts at 1000 for session creation, and each send without a rid pre-increments it, so
         * the first payload goes out with 1001.
         */
        long rid = 1000;
        String created;

        Client() throws Exception {
            this(url);
        }

        Client(String to) throws Exception {
            this.to = to;
            // Asks for wait 10 and hold 1; if creation fails, sid stays null and later sends carry
            // sid='null'.
            created = post(to, "<body rid='" + rid + "' to='localhost' wait='10' hold='1' xmlns='" + NS + "'/>");
            sid = attr(created, "sid");
        }

        String send(String payload) throws Exception {
            return send(++rid, payload);
        }

        String send(long r, String payload) throws Exception {
            // This form leaves the rid counter untouched, so tests can send out of order or repeat
            // a rid.
            return post(to, "<body rid='" + r + "' sid='" + sid + "' xmlns='" + NS + "'>" + payload + "</body>");
        }

        // jabber:iq:auth login; returns the reply
        String login(String user) throws Exception {
            return send("<iq type='set' id='auth1'><query xmlns='jabber:iq:auth'><username>" + user
                + "</username><password>secret</password><resource>web</resource></query></iq>");
        }

        // polls until a reply holds the text, for at most ms
        String pollFor(String text, long ms) throws Exception {
            long end = System.currentTimeMillis() + ms;
            String r = "";
            // At least one poll is sent whenever time is left, and the last poll may itself be
            // held, so the total time can exceed ms by one wait.
            while ((r.indexOf(text) < 0) && (System.currentTimeMillis() < end))
                r = send("");
            return r;
        }
    }

    /**
     * A user logged in to ejabberd directly (resource "direct"), keeping what it receives.
     */
    static class Direct implements StreamListener {
        Stream stream;
        String jid;
        /**
         * Filled by packetReceived on the stream's side and drained by next.
         */
        LinkedBlockingQueue received = new LinkedBlockingQueue();

        Direct(String user) throws StreamException {
            // Resource direct matches the jid built below.
            stream = IMServer.login("127.0.0.1", 5222, "localhost", user, "secret", "direct");
            stream.addStreamListener(this);
            jid = user + "@localhost/direct";
        }

        Packet next(String name, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            Packet p;
            // Each poll waits for the time left but at least 1 ms; packets of other names are
            // dropped for good, and the result is null once time runs out.
            do {
                p = (Packet) received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } while ((null != p) && !name.equals(p.getLocalName()));
            return p;
        }

        public void packetReceived(PacketEvent evt) {
            received.add(evt.getData());
        }

        /**
         * Nothing is done when the stream closes, so next simply times out.
         */
        public void streamClosed(Stream s, StreamException cause) {
        }
    }
}

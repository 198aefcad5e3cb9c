/*
 * Stand-in for org.jabberstudio.jso.Stream of the JSO stream library (not served by any
 * registry): one XMPP XML stream over a TCP socket. Written from its callers (the gateway's
 * component connection, the XMPP implementation's client connection and the IM server
 * stand-in): connect, open the stream (or accept one), send elements, and read the peer's
 * elements on a reader thread, which hands each Packet to the StreamListeners (or to a waiting
 * request) and keeps the last <stream:features/>. The namespace given to the constructor is the
 * stream's default namespace: jabber:client or jabber:component:accept. No TLS or compression.
 */
package org.jabberstudio.jso;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jabberstudio.jso.event.PacketEvent;
import org.jabberstudio.jso.event.StreamListener;
import org.jabberstudio.jso.io.DOMImporter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Stream implements Runnable {

    public static final String CLIENT_NS = "jabber:client";
    public static final String COMPONENT_NS = "jabber:component:accept";

    private static final Pattern ATTR =
        Pattern.compile("([^\\s=/]+)\\s*=\\s*(?:'([^']*)'|\"([^\"]*)\")");

    private String namespace;
    private StreamDataFactory factory = new StreamDataFactory();
    private DOMImporter importer = new DOMImporter(factory);
    private DocumentBuilder builder;
    private Socket socket;
    private Reader in;
    private Writer out;
    private long timeout = 30000;

    private Object lock = new Object();
    private boolean initiator = false;
    private volatile boolean closed = false;
    private volatile boolean ending = false;
    private int headers = 0;
    private String headerTag;
    private Map header = new HashMap();
    private String id;
    private StreamFeatureset features;
    private List listeners = new ArrayList();
    private List waiters = new LinkedList();

    public Stream(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }

    public StreamDataFactory getDataFactory() {
        return factory;
    }

    /**
     * How long open, accept, getFeatures and request wait for the peer, in milliseconds.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void addStreamListener(StreamListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void removeStreamListener(StreamListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    public void connect(String host, int port) throws StreamException {
        try {
            connect(new Socket(host, port));
        } catch (IOException ex) {
            throw new StreamException("cannot connect to " + host + ":" + port, ex);
        }
    }

    /**
     * Takes a connected socket (made or accepted) and starts the reader thread.
     */
    public void connect(Socket socket) throws StreamException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder = dbf.newDocumentBuilder();
            this.socket = socket;
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
        } catch (Exception ex) {
            throw new StreamException("cannot use socket", ex);
        }
        Thread th = new Thread(this, "jso-stream-" + socket.getPort());
        th.setDaemon(true);
        th.start();
    }

    /**
     * Runs the stream over a pair of byte streams instead of a socket (a transport such as HTTP
     * binding); closing the stream closes both.
     */
    public void connect(final java.io.InputStream is, final java.io.OutputStream os) throws StreamException {
        connect(new Socket() {
            public java.io.InputStream getInputStream() {
                return is;
            }

            public java.io.OutputStream getOutputStream() {
                return os;
            }

            public synchronized void close() throws IOException {
                try {
                    os.close();
                } finally {
                    is.close();
                }
            }
        });
    }

    /**
     * Sends the stream header to the given domain and waits for the peer's header. Called again
     * after a SASL success, it restarts the stream.
     */
    public void open(String to) throws StreamException {
        int n;
        synchronized (lock) {
            initiator = true;
            features = null;
            n = headers;
        }
        StringBuffer sb = new StringBuffer("<?xml version='1.0'?><stream:stream xmlns='");
        sb.append(namespace).append("' xmlns:stream='").append(StreamElement.STREAMS_NS)
            .append("' to='");
        StreamNode.escape(sb, to, true);
        sb.append(CLIENT_NS.equals(namespace) ? "' version='1.0'>" : "'>");
        write(sb.toString());
        waitHeader(n);
    }

    /**
     * The receiving side: waits for the peer's stream header and answers it with one carrying
     * the given stream id.
     */
    public void accept(String id) throws StreamException {
        waitHeader(0);
        this.id = id;
        StringBuffer sb = new StringBuffer("<?xml version='1.0'?><stream:stream xmlns='");
        sb.append(namespace).append("' xmlns:stream='").append(StreamElement.STREAMS_NS)
            .append("' id='");
        StreamNode.escape(sb, id, true);
        String to = getHeaderAttribute("to");
        if (null != to) {
            sb.append("' from='");
            StreamNode.escape(sb, to, true);
        }
        sb.append("'>");
        write(sb.toString());
    }

    private void waitHeader(int n) throws StreamException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (lock) {
            while ((headers <= n) && !closed) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new StreamException("no stream header from peer");
                try {
                    lock.wait(left);
                } catch (InterruptedException ex) {
                }
            }
            if (headers <= n)
                throw new StreamException("stream closed by peer");
        }
    }

    /**
     * The stream id: the one the peer sent (open) or the one given to accept.
     */
    public String getId() {
        return id;
    }

    /**
     * An attribute of the peer's last stream header (to, from, version, ...).
     */
    public String getHeaderAttribute(String name) {
        synchronized (lock) {
            return (String) header.get(name);
        }
    }

    /**
     * The <stream:features/> after the last header, waiting for it if need be.
     */
    public StreamFeatureset getFeatures() throws StreamException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (lock) {
            while ((null == features) && !closed) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    throw new StreamException("no stream features from peer");
                try {
                    lock.wait(left);
                } catch (InterruptedException ex) {
                }
            }
            if (null == features)
                throw new StreamException("stream closed by peer");
            return features;
        }
    }

    public boolean isOpen() {
        synchronized (lock) {
            return (headers > 0) && !closed;
        }
    }

    public void send(StreamElement elt) throws StreamException {
        write(elt.toString());
    }

    /**
     * Sends a packet and waits for its answer, which is then not handed to the listeners: the
     * packet with the same id or, if the sent one has none, the next packet in its namespace
     * (a SASL <auth/> is answered by <success/>, <failure/> or <challenge/>, a component
     * <handshake/> by <handshake/>).
     */
    public Packet request(Packet packet, long timeout) throws StreamException {
        Object[] w = new Object[] {packet.getID(), packet.getNSI().getNamespaceURI(), null};
        synchronized (lock) {
            waiters.add(w);
        }
        try {
            send(packet);
            long end = System.currentTimeMillis() + timeout;
            synchronized (lock) {
                while ((null == w[2]) && !closed) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0)
                        throw new StreamException("no answer to " + packet.getLocalName());
                    try {
                        lock.wait(left);
                    } catch (InterruptedException ex) {
                    }
                }
                if (null == w[2])
                    throw new StreamException("stream closed by peer");
                return (Packet) w[2];
            }
        } finally {
            synchronized (lock) {
                waiters.remove(w);
            }
        }
    }

    /**
     * Ends the stream and closes the socket; the listeners are told once.
     */
    public void close() {
        ending = true;
        try {
            write("</stream:stream>");
        } catch (StreamException ex) {
        }
        try {
            socket.close();
        } catch (Exception ex) {
        }
    }

    private void write(String s) throws StreamException {
        if (null == out)
            throw new StreamException("not connected");
        synchronized (out) {
            try {
                if (closed)
                    throw new StreamException("stream closed");
                out.write(s);
                out.flush();
            } catch (IOException ex) {
                throw new StreamException("cannot write to stream", ex);
            }
        }
    }

    // the reader thread
    public void run() {
        StreamException cause = null;
        try {
            String unit;
            while (null != (unit = readUnit())) {
                if (unit == headerTag) {
                    readHeader(unit);
                    continue;
                }
                String end = (null == headerTag) ? "</stream:stream>" :
                    "</" + headerTag.substring(0, tagNameEnd(headerTag)) + ">";
                String doc = ((null == headerTag) ? "<stream:stream xmlns='" + namespace +
                    "' xmlns:stream='" + StreamElement.STREAMS_NS + "'>" : "<" + headerTag + ">") +
                    unit + end;
                Element root = builder.parse(new InputSource(new StringReader(doc))).getDocumentElement();
                Node first = root.getFirstChild();
                while ((null != first) && !(first instanceof Element))
                    first = first.getNextSibling();
                StreamElement se = importer.read(first);
                if (se instanceof StreamFeatureset) {
                    synchronized (lock) {
                        features = (StreamFeatureset) se;
                        lock.notifyAll();
                    }
                } else {
                    dispatch((Packet) se);
                }
            }
        } catch (Exception ex) {
            synchronized (lock) {
                if (!closed && !ending)
                    cause = (ex instanceof StreamException) ? (StreamException) ex :
                        new StreamException("cannot read stream", ex);
            }
        }
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
        try {
            socket.close();
        } catch (IOException ex) {
        }
        List copy;
        synchronized (listeners) {
            copy = new ArrayList(listeners);
        }
        for (Iterator i = copy.iterator(); i.hasNext();) {
            ((StreamListener) i.next()).streamClosed(this, cause);
        }
    }

    private void dispatch(Packet p) {
        synchronized (lock) {
            for (Iterator i = waiters.iterator(); i.hasNext();) {
                Object[] w = (Object[]) i.next();
                if ((null == w[2]) && ((null != w[0]) ? w[0].equals(p.getID()) :
                    (null != w[1]) && w[1].equals(p.getNSI().getNamespaceURI()))) {
                    w[2] = p;
                    lock.notifyAll();
                    return;
                }
            }
        }
        List copy;
        synchronized (listeners) {
            copy = new ArrayList(listeners);
        }
        PacketEvent evt = new PacketEvent(this, p);
        for (Iterator i = copy.iterator(); i.hasNext();) {
            try {
                ((StreamListener) i.next()).packetReceived(evt);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void readHeader(String tag) {
        Map attrs = new HashMap();
        Matcher m = ATTR.matcher(tag);
        while (m.find()) {
            attrs.put(m.group(1), (null != m.group(2)) ? m.group(2) : m.group(3));
        }
        synchronized (lock) {
            header = attrs;
            if (initiator)
                id = (String) attrs.get("id");
            headers++;
            lock.notifyAll();
        }
    }

    private static int tagNameEnd(String tag) {
        int i = 0;
        while ((i < tag.length()) && !Character.isWhitespace(tag.charAt(i)) && (tag.charAt(i) != '/'))
            i++;
        return i;
    }

    // Reads the next top-level piece of the stream: a stream header (then the result is
    // headerTag, the text inside its brackets), a whole element, or null at the stream's end.
    private String readUnit() throws IOException {
        StringBuffer sb = new StringBuffer();
        int depth = 0;
        while (true) {
            int c = in.read();
            if (c < 0)
                return null;
            if ('<' != c) {
                if (depth > 0)
                    sb.append((char) c);
                continue;
            }
            String tag = readTag();
            char first = (tag.length() > 0) ? tag.charAt(0) : ' ';
            if ('?' == first)
                continue;
            if ('!' == first) {
                if ((depth > 0) && tag.startsWith("![CDATA["))
                    sb.append('<').append(tag).append('>');
                continue;
            }
            if ('/' == first) {
                if (0 == depth)
                    return null;
                sb.append('<').append(tag).append('>');
                if (0 == --depth)
                    return sb.toString();
                continue;
            }
            String name = tag.substring(0, tagNameEnd(tag));
            if ((0 == depth) && name.endsWith(":stream")) {
                headerTag = tag;
                return tag;
            }
            sb.append('<').append(tag).append('>');
            if (!tag.endsWith("/"))
                depth++;
            else if (0 == depth)
                return sb.toString();
        }
    }

    // reads the rest of a tag, comment or CDATA section after its '<', up to its '>'
    private String readTag() throws IOException {
        StringBuffer sb = new StringBuffer();
        char quote = 0;
        while (true) {
            int c = in.read();
            if (c < 0)
                throw new EOFException("stream ended inside a tag");
            if (('>' == c) && (0 == quote)) {
                String s = sb.toString();
                if (!(s.startsWith("!--") && !s.endsWith("--")) &&
                    !(s.startsWith("![CDATA[") && !s.endsWith("]]")))
                    return s;
            }
            sb.append((char) c);
            if ('!' != sb.charAt(0)) {
                if (0 == quote) {
                    if (('\'' == c) || ('"' == c))
                        quote = (char) c;
                } else if (quote == c) {
                    quote = 0;
                }
            }
        }
    }
}

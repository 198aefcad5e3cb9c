/*
 * Turns flushes from the XMPP stream's writer into HTTP requests, and answers back into bytes for
 * its reader. written sorts each flush into creation, restart, close or queued stanzas. After
 * creation, run batches the queue into bodies, each with the next rid, and posts every body on its
 * own thread. deliver puts the answers back into rid order and writes them to a pipe whose other
 * end is the input stream. The queue, counters, flags and reorder map are guarded by the
 * connection's monitor, with notifyAll waking run. The XML parser and transformer are statics
 * guarded by the class lock.
 */
package com.sun.im.service.xmpp.httpbind;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An HTTP binding session (XEP-0124, XEP-0206) as the pair of byte streams an XMPP stream runs
 * over. The stream writes one unit per flush: its header creates the binding session (later
 * ones restart it after SASL), its end terminates it, and stanzas go out in request bodies.
 * The children of the answers come back on the input side, in request order, after a stream
 * header made from the session's attributes. Up to the "requests" the manager allows are open
 * at once, and one is kept waiting with it for what it has to send, except between a SASL
 * success and the restart (the manager would take an empty body then for the restart).
 */
class HTTPBindConnection implements Runnable {

    static final String NS = "http://jabber.org/protocol/httpbind";
    static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final int TIMEOUT = 30000;

    /**
     * Extracts the to attribute from a header in either quote style: " to='im.test'" gives
     * im.test.
     */
    private static final Pattern TO = Pattern.compile("\\sto=['\"]([^'\"]*)['\"]");

    private static Logger _logger = Logger.getLogger("com.sun.im.service.xmpp");
    private static DocumentBuilder _builder;
    private static Transformer _transformer;

    private URL _url;
    private Proxy _proxy;
    private Pipe _pipe;
    private OutputStream _toReader;
    private String _sid;
    private String _to;
    /**
     * The first rid falls between 1 and 1000000000. Later ones are consecutive, which the
     * reordering in deliver relies on.
     */
    private long _rid = (long) (Math.random() * 1000000000L) + 1;
    /** The request whose answer goes to the reader next. */
    private long _next;
    /**
     * These defaults stay when the creation answer has no usable values.
     */
    private int _requests = 2;
    private int _wait = 60;
    /**
     * The number of posted requests still waiting for an answer; deliver decrements it.
     */
    private int _open = 0;
    private boolean _paused = false;
    private boolean _restart = false;
    private boolean _closed = false;
    private StringBuffer _queue = new StringBuffer();
    /** Answers (Strings) by rid (Long) that wait for an earlier one. */
    private Map _answers = new HashMap();

    HTTPBindConnection(URL url, Proxy proxy) throws IOException {
        _url = url;
        _proxy = proxy;
        // deliver writes to the sink, and the stream's reader reads from the source.
        _pipe = Pipe.open();
        _toReader = Channels.newOutputStream(_pipe.sink());
    }

    InputStream getInputStream() {
        return Channels.newInputStream(_pipe.source());
    }

    OutputStream getOutputStream() {
        return new ByteArrayOutputStream() {
            public void flush() throws IOException {
                // Each flush must hold a whole unit, because written inspects the string as a
                // unit; an empty flush is ignored.
                String s = toString("UTF-8");
                reset();
                if (s.length() > 0) {
                    written(s);
                }
            }

            public void close() {
                HTTPBindConnection.this.close();
            }
        };
    }

    private void written(String s) throws IOException {
        // The first header creates the session synchronously on the writer's thread. Later headers
        // only mark a restart for run. to falls back to the URL host.
        if (s.indexOf("<stream:stream") >= 0) {
            Matcher m = TO.matcher(s);
            _to = m.find() ? m.group(1) : _url.getHost();
            if (_sid == null) {
                create();
            } else {
                synchronized (this) {
                    _restart = true;
                    notifyAll();
                }
            }
        } else if ("</stream:stream>".equals(s.trim())) {
            close();
        } else {
            synchronized (this) {
                _queue.append(s);
                notifyAll();
            }
        }
    }

    /** The stream header the reader gets before the answer to a creation or restart. */
    private String header() {
        return "<stream:stream xmlns='jabber:client' xmlns:stream="
                + "'http://etherx.jabber.org/streams' from='" + _to + "' id='" + _sid
                + "' version='1.0'>";
    }

    private void create() throws IOException {
        long rid = _rid++;
        _open++;
        Element body = post("<body content='text/xml; charset=utf-8' hold='1' rid='" + rid
                + "' to='" + _to + "' ver='1.6' wait='" + _wait + "' xml:lang='en'"
                + " xmpp:version='1.0' xmlns:xmpp='urn:xmpp:xbosh' xmlns='" + NS + "'/>");
        _sid = body.getAttribute("sid");
        // DOM getAttribute returns an empty string for a missing attribute, so an answer without a
        // sid is rejected.
        if (_sid.length() == 0) {
            throw new IOException("No HTTP binding session from " + _url);
        }
        try {
            // If requests is missing, parseInt throws first and wait is never read, so both keep
            // their defaults.
            _requests = Integer.parseInt(body.getAttribute("requests"));
            _wait = Integer.parseInt(body.getAttribute("wait"));
        } catch (NumberFormatException e) {
            // the defaults
        }
        // Sets _next to the creation rid so its answer, with the stream header, is written first.
        _next = rid;
        answered(rid, header(), body);
        Thread t = new Thread(this, "httpbind-" + _sid);
        t.setDaemon(true);
        t.start();
    }

    /** Sends what is queued and keeps a request open. */
    public void run() {
        while (true) {
            String payload;
            String attrs = "";
            String prefix = "";
            final long rid;
            synchronized (this) {
                // Waits unless closed, or a slot is free and there is a restart or queued data, or
                // nothing is open and not paused. With requests=2, one open request and an empty
                // queue it waits; with none open it posts an empty body.
                while (!_closed && !(_open < _requests && (_restart || _queue.length() > 0))
                        && (_paused || _open > 0)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (_closed) {
                    return;
                }
                payload = _queue.toString();
                _queue.setLength(0);
                // A restart sends an empty body with the restart attributes and puts the queued
                // stanzas back; the header is prefixed to its answer.
                if (_restart) {
                    attrs = " to='" + _to + "' xml:lang='en' xmpp:restart='true'"
                            + " xmlns:xmpp='urn:xmpp:xbosh'";
                    prefix = header();
                    _queue.append(payload);
                    payload = "";
                    _restart = false;
                    _paused = false;
                }
                // Rids are taken under the lock in sending order, but the posting threads may
                // finish in any order.
                rid = _rid++;
                _open++;
            }
            final String before = prefix;
            final String xml = "<body rid='" + rid + "' sid='" + _sid + "'" + attrs
                    + " xmlns='" + NS + "'>" + payload + "</body>";
            // A thread per request, because the server may hold each one for up to wait seconds.
            Thread t = new Thread("httpbind-" + rid) {
                public void run() {
                    Element body = null;
                    try {
                        body = post(xml);
                    } catch (IOException e) {
                        _logger.fine(e.getMessage());
                    }
                    answered(rid, before, body);
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Hands an answer (null: failed) to the reader in request order; a failure or a
     * terminate ends the connection.
     */
    private void answered(long rid, String prefix, Element body) {
        // A failed post or a terminate ends the whole connection rather than being retried.
        if (body == null || "terminate".equals(body.getAttribute("type"))) {
            close();
        } else {
            deliver(rid, prefix, body);
        }
    }

    private synchronized void deliver(long rid, String prefix, Element body) {
        _open--;
        // Wakes run, because a slot has just been freed.
        notifyAll();
        StringBuffer sb = new StringBuffer(prefix);
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                // After a SASL success, run sends no empty poll until the restart.
                _paused |= SASL_NS.equals(n.getNamespaceURI())
                        && "success".equals(n.getLocalName());
                sb.append(toXML(n));
            }
        }
        _answers.put(new Long(rid), sb.toString());
        String answer;
        // Answers are written only while the next expected rid is present. With _next=5, answer 6
        // waits; when 5 arrives, both are written.
        while (!_closed && (answer = (String) _answers.remove(new Long(_next))) != null) {
            try {
                _toReader.write(answer.getBytes("UTF-8"));
                _toReader.flush();
            } catch (IOException e) {
                // A failed write closes the connection, and the loop then stops on _closed.
                close();
            }
            _next++;
        }
    }

    /** Terminates the binding session (with what is still queued) and ends the input. */
    void close() {
        String xml;
        synchronized (this) {
            // Only the first call terminates; later calls return.
            if (_closed) {
                return;
            }
            _closed = true;
            // The terminate body takes a fresh rid and carries whatever is still queued.
            xml = "<body rid='" + (_rid++) + "' sid='" + _sid + "' type='terminate' xmlns='"
                    + NS + "'>" + _queue + "</body>";
            notifyAll();
        }
        // Nothing is posted if no session was ever created.
        if (_sid != null) {
            try {
                post(xml);
            } catch (IOException e) {
                _logger.fine(e.getMessage());
            }
        }
        try {
            // Closing the sink gives the reader end of stream.
            _toReader.close();
        } catch (IOException e) {
        }
    }

    private Element post(String xml) throws IOException {
        HttpURLConnection c = (HttpURLConnection) ((_proxy == null) ? _url.openConnection()
                : _url.openConnection(_proxy));
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        c.setConnectTimeout(TIMEOUT);
        // Allows wait seconds plus TIMEOUT, because the server may hold a request that long: with
        // wait=60, that is 90000 ms.
        c.setReadTimeout(_wait * 1000 + TIMEOUT);
        OutputStream out = c.getOutputStream();
        out.write(xml.getBytes("UTF-8"));
        out.close();
        int code = c.getResponseCode();
        // For a non-200 status the error body is parsed only for its condition attribute, and a
        // parse failure there is ignored.
        InputStream in = (code == 200) ? c.getInputStream() : c.getErrorStream();
        Element body = null;
        try {
            body = parse(in);
        } catch (Exception e) {
            if (code == 200) {
                throw new IOException("No XML from " + _url + ": " + e.getMessage());
            }
        }
        if (code != 200) {
            throw new IOException("HTTP " + code + " from " + _url + ((body == null) ? ""
                    : ": " + body.getAttribute("condition")));
        }
        return body;
    }

    /**
     * Synchronized because one DocumentBuilder is shared across request threads; doctype
     * declarations are refused and the stream is always closed.
     */
    private static synchronized Element parse(InputStream in) throws Exception {
        try {
            if (_builder == null) {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                _builder = f.newDocumentBuilder();
            }
            return _builder.parse(in).getDocumentElement();
        } finally {
            in.close();
        }
    }

    /**
     * Shares one Transformer in the same way. A failure is logged and whatever was written,
     * possibly nothing, is returned.
     */
    private static synchronized String toXML(Node n) {
        StringWriter w = new StringWriter();
        try {
            if (_transformer == null) {
                _transformer = TransformerFactory.newInstance().newTransformer();
                _transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            _transformer.transform(new DOMSource(n), new StreamResult(w));
        } catch (Exception e) {
            _logger.fine(e.getMessage());
        }
        return w.toString();
    }
}

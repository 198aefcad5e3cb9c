package com.sun.im.gateway.http.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML and id helpers of the HTTP binding gateway.
 */
public class GatewayUtil {

    // A fudged id is FUDGE_PREFIX <length of sid> ':' <sid> then ':' <id>, or '!' when there
    // was no id. The length keeps sids of any form (cluster sids hold ':' and '#') apart.
    private static final String FUDGE_PREFIX = "gw$";

    // parses the request body; length -1 reads to the end of the stream. null on bad XML.
    public static Element parseXMLInput(int length, InputStream inp) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int read = readFully(bos, inp, length);
            // A body shorter than its declared length is rejected rather than parsed in part.
            if ((length >= 0) && (read != length))
                return null;
            return parseXMLInput(new ByteArrayInputStream(bos.toByteArray()));
        } catch (IOException ioEx) {
            if (GatewayLog.isDebugOn())
                GatewayLog.debug("Error parsing request", ioEx);
            return null;
        }
    }

    public static Element parseXMLInput(InputStream inp) throws IOException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Any document with a DOCTYPE fails to parse, and the caller sees that as an
            // IOException.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return dbf.newDocumentBuilder().parse(inp).getDocumentElement();
        } catch (IOException ioEx) {
            // I/O failures pass through unchanged; every other parse failure is wrapped below, so
            // callers catch one type.
            throw ioEx;
        } catch (Exception ex) {
            throw new IOException("Bad XML : " + ex);
        }
    }

    public static byte[] nodeToByteArray(Element element) throws IOException {
        return nodeToString(element).getBytes("UTF-8");
    }

    // the XML of the node, without an XML declaration
    public static String nodeToString(Node node) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(sw));
            return sw.toString();
        } catch (Exception ex) {
            // On any transform failure the node's own toString is returned instead of throwing.
            return String.valueOf(node);
        }
    }

    // copies len bytes (all, when len < 0) and returns the count copied
    public static int readFully(OutputStream out, InputStream in, int len) throws IOException {
        byte[] buf = new byte[4096];
        int count = 0;
        while ((len < 0) || (count < len)) {
            // Never asks for more than the bytes still owed, so data past len stays in the stream.
            int n = in.read(buf, 0, (len < 0) ? buf.length : Math.min(buf.length, len - count));
            if (n < 0)
                break;
            out.write(buf, 0, n);
            count += n;
        }
        return count;
    }

    // -1 when absent or not a number
    public static int getIntAttribute(Element element, String name) {
        // The cast truncates a value outside the int range; absent or non-numeric still gives -1.
        return (int) getLongAttribute(element, name);
    }

    public static long getLongAttribute(Element element, String name) {
        String val = getStringAttribute(element, name);
        if (null == val)
            return -1;
        try {
            // Whitespace around the number is allowed.
            return Long.parseLong(val.trim());
        } catch (NumberFormatException nfEx) {
            return -1;
        }
    }

    // null when absent
    public static String getStringAttribute(Element element, String name) {
        // getAttribute alone cannot tell an absent attribute from an empty one, hence the
        // hasAttribute check.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    // carries the sid in the id sent to the server; never null
    public static String fudgeId(String id, String sid) {
        // fudgeId("42", "ab:c") gives "gw$4:ab:c:42"; fudgeId(null, "ab:c") gives "gw$4:ab:c!".
        StringBuffer sb = new StringBuffer(FUDGE_PREFIX);
        sb.append(sid.length()).append(':').append(sid);
        if (null == id) {
            sb.append('!');
        } else {
            sb.append(':').append(id);
        }
        return sb.toString();
    }

    // the id the client sent; an id that is not fudged is returned as it is
    public static String unfudgeId(String id) {
        int end = fudgedSidEnd(id);
        if (-1 == end)
            return id;
        // For "gw$4:ab:c:42" end is 9, a ':', so "42" comes back; for "gw$4:ab:c!" the '!' gives
        // null.
        return (id.charAt(end) == '!') ? null : id.substring(end + 1);
    }

    // the sid inside a fudged id, or null
    public static String getSidFromId(String id) {
        int end = fudgedSidEnd(id);
        // The first ':' is the one after the length since the prefix holds none: "gw$4:ab:c:42"
        // gives "ab:c".
        return (-1 == end) ? null : id.substring(id.indexOf(':') + 1, end);
    }

    // index just past the sid of a fudged id, or -1
    private static int fudgedSidEnd(String id) {
        if ((null == id) || !id.startsWith(FUDGE_PREFIX))
            return -1;
        int colon = id.indexOf(':');
        if (colon < 0)
            return -1;
        try {
            // The sid's end comes from its length, not from searching for a separator, so sids
            // holding ':' or '!' still parse.
            int end = colon + 1 + Integer.parseInt(id.substring(FUDGE_PREFIX.length(), colon));
            // The character right after the sid must be '!' or ':'; otherwise the id is treated as
            // not fudged.
            if ((end < id.length()) && ((id.charAt(end) == '!') || (id.charAt(end) == ':')))
                return end;
        } catch (RuntimeException ex) {
        }
        return -1;
    }
}

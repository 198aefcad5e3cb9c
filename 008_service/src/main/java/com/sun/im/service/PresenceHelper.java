/*
 * Converts between a PIDF-style presence XML string and PresenceTuple objects. The constructor
 * parses the whole document once, turning each tuple element into a PresenceTuple, falling back to
 * the root's entity where id or contact is missing, and holds them for getTuples. The static toXML
 * writes a Presence back in the form the constructor reads. escape is shared by toXML and
 * PollHelper to put text into elements and double-quoted attributes.
 */
package com.sun.im.service;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads and writes the presence documents given to PresenceInfoListener:
 * <pre>
 * &lt;presence xmlns="urn:ietf:params:xml:ns:pidf" entity="alice@example.com"&gt;
 *   &lt;tuple id="alice@example.com"&gt;
 *     &lt;status&gt;&lt;basic&gt;AWAY&lt;/basic&gt;&lt;/status&gt;
 *     &lt;contact priority="0.5"&gt;alice@example.com/home&lt;/contact&gt;
 *     &lt;note&gt;at lunch&lt;/note&gt;
 *   &lt;/tuple&gt;
 * &lt;/presence&gt;
 * </pre>
 * basic holds a PresenceService status literal; note and priority may be left out.
 */
public class PresenceHelper {

    public static final String NAMESPACE = "urn:ietf:params:xml:ns:pidf";

    private ArrayList _tuples = new ArrayList();

    public PresenceHelper(String presenceInfo) throws CollaborationException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Needed for getLocalName: a parser that is not namespace aware leaves it null, so
            // every document would fail the check below.
            f.setNamespaceAware(true);
            root = f.newDocumentBuilder().parse(
                new InputSource(new StringReader(presenceInfo))).getDocumentElement();
        } catch (Exception e) {
            throw new CollaborationException("Bad presence document: " + e.getMessage(), e);
        }
        if (!"presence".equals(root.getLocalName())) {
            throw new CollaborationException("Not a presence document: " + root.getTagName());
        }
        String entity = root.getAttribute("entity");
        // The "*" namespace matches tuple elements at any depth, with or without the pidf
        // namespace, in document order.
        NodeList nl = root.getElementsByTagNameNS("*", "tuple");
        for (int i = 0; i < nl.getLength(); i++) {
            Element t = (Element) nl.item(i);
            String id = t.getAttribute("id");
            // getAttribute gives "" for a missing id, so the tuple takes the entity.
            if (id.length() == 0) id = entity;
            Element contact = child(t, "contact");
            PresenceTuple pt = new PresenceTuple(id,
                (contact == null) ? entity : contact.getTextContent().trim());
            // child passes null through, so a missing status gives a null basic without a separate
            // check.
            Element basic = child(child(t, "status"), "basic");
            // setStatus interns, so "AWAY" here becomes the PresenceService.AWAY literal that
            // readers compare with ==.
            if (basic != null) pt.setStatus(basic.getTextContent().trim());
            Element note = child(t, "note");
            if (note != null) pt.addNote(note.getTextContent());
            // Without a contact or a priority the tuple keeps priority 0; "0.5" gives 0.5f, while
            // "high" rejects the whole document.
            if (contact != null && contact.getAttribute("priority").length() > 0) {
                try {
                    pt.setPriority(Float.parseFloat(contact.getAttribute("priority")));
                } catch (NumberFormatException e) {
                    throw new CollaborationException("Bad priority: "
                        + contact.getAttribute("priority"));
                }
            }
            _tuples.add(pt);
        }
    }

    /** The PresenceTuples in document order. */
    public Collection getTuples() {
        return _tuples;
    }

    /**
     * The document for p, as the constructor reads it.
     */
    public static String toXML(Presence p) {
        StringBuffer b = new StringBuffer();
        b.append("<presence xmlns=\"").append(NAMESPACE).append("\" entity=\"")
         .append(escape(p.getUID())).append("\">");
        for (Iterator i = p.getTuples().iterator(); i.hasNext(); ) {
            PresenceTuple t = (PresenceTuple) i.next();
            b.append("<tuple id=\"").append(escape(t.getId())).append("\">");
            if (t.getStatus() != null) {
                b.append("<status><basic>").append(escape(t.getStatus()))
                 .append("</basic></status>");
            }
            // The contact is always written with its priority, 0 as "0.0"; a null contact becomes
            // an empty element, which reads back as "" rather than the entity.
            b.append("<contact priority=\"").append(t.getPriority()).append("\">")
             .append(escape(t.getContact())).append("</contact>");
            if (t.getNote() != null) {
                b.append("<note>").append(escape(t.getNote())).append("</note>");
            }
            b.append("</tuple>");
        }
        return b.append("</presence>").toString();
    }

    /**
     * Returns the first descendant, not only a direct child, with that local name in any
     * namespace; null for a null element or no match.
     */
    private static Element child(Element e, String name) {
        if (e == null) return null;
        NodeList nl = e.getElementsByTagNameNS("*", name);
        return (nl.getLength() == 0) ? null : (Element) nl.item(0);
    }

    /**
     * Escapes & < > and double quotes, enough for element text and double-quoted attributes; null
     * becomes "", and "a&b" becomes "a&amp;b".
     */
    static String escape(String s) {
        if (s == null) return "";
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': b.append("&amp;"); break;
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '"': b.append("&quot;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }
}

package com.sun.im.service;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads and writes the event documents given to ConferenceListener.onEvent:
 * <pre>
 * &lt;conference-event room="room@conference.example.com"&gt;
 *   &lt;tuple destination="bob@example.com" status="12"/&gt;
 * &lt;/conference-event&gt;
 * </pre>
 * Status codes: 12 joined, 99 present, 11 left, 9 typing, 10 stopped typing,
 * 32 moderation on, 33 moderation off.
 */
public class ConferenceEventHelper {

    public static final int JOINED = 12;
    public static final int PRESENT = 99;
    public static final int LEFT = 11;
    public static final int TYPING_ON = 9;
    public static final int TYPING_OFF = 10;
    public static final int MODERATION_ON = 32;
    public static final int MODERATION_OFF = 33;

    private ArrayList _tuples = new ArrayList();

    public ConferenceEventHelper(String event) throws CollaborationException {
        Element root;
        try {
            // Any parse failure becomes a CollaborationException; a null event fails here too, in
            // the StringReader.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new InputSource(new StringReader(event))).getDocumentElement();
        } catch (Exception e) {
            throw new CollaborationException("Bad conference event: " + e.getMessage(), e);
        }
        // Tuples are found at any depth below the root, and the root's tag name is not checked.
        NodeList nl = root.getElementsByTagName("tuple");
        for (int i = 0; i < nl.getLength(); i++) {
            Element t = (Element) nl.item(i);
            // A missing attribute gives an empty string, not null.
            _tuples.add(new ConferenceEventTuple(t.getAttribute("destination"),
                                                 t.getAttribute("status")));
        }
    }

    /** The ConferenceEventTuples in document order, in an ArrayList. */
    public Collection getTuples() {
        // The live list, not a copy: changes made by the caller show in later calls.
        return _tuples;
    }

    /**
     * The document of one event, as the constructor reads it.
     */
    public static String toXML(String room, String destination, int status) {
        // Room and destination go through PresenceHelper.escape; status goes in as written, so
        // JOINED gives status="12".
        return "<conference-event room=\"" + PresenceHelper.escape(room) + "\">"
            + "<tuple destination=\"" + PresenceHelper.escape(destination)
            + "\" status=\"" + status + "\"/></conference-event>";
    }
}

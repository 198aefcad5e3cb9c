package com.sun.im.service;

import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A poll as sent in an application/x-iim-poll part:
 * <pre>
 * &lt;poll id="1" question="Lunch?" custom="true" status="open" access="public"&gt;
 *   &lt;answer&gt;yes&lt;/answer&gt;&lt;answer&gt;no&lt;/answer&gt;
 * &lt;/poll&gt;
 * </pre>
 * An answer comes back as &lt;pollresponse id="1"&gt;yes&lt;/pollresponse&gt;
 * (see PollHelper.createResponse).
 */
public class Poll {

    private String _id;
    private String _question;
    private List _answers;
    private boolean _custom;
    private String _status;
    private String _access;

    /**
     * @param answers the fixed answers (Strings)
     * @param custom whether the user may give an answer of his own
     * @param status "open"
     * @param access "public" or "none"
     */
    public Poll(String id, String question, List answers, boolean custom, String status,
                String access) {
        _id = id;
        _question = question;
        // Kept by reference, so later changes to the list show in toString.
        _answers = answers;
        _custom = custom;
        _status = status;
        _access = access;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        // custom is written as true or false; the other attributes go through
        // PresenceHelper.escape.
        b.append("<poll id=\"").append(PresenceHelper.escape(_id))
         .append("\" question=\"").append(PresenceHelper.escape(_question))
         .append("\" custom=\"").append(_custom)
         .append("\" status=\"").append(PresenceHelper.escape(_status))
         .append("\" access=\"").append(PresenceHelper.escape(_access)).append("\">");
        // A null list writes a poll with no answers.
        if (_answers != null) {
            for (Iterator i = _answers.iterator(); i.hasNext(); ) {
                // String.valueOf lets answers that are not Strings through and writes null as
                // "null".
                b.append("<answer>").append(PresenceHelper.escape(String.valueOf(i.next())))
                 .append("</answer>");
            }
        }
        return b.append("</poll>").toString();
    }

    /**
     * The answer in a reply to this poll; null when the reply is not an answer to it.
     */
    public String parseAnswer(String reply) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // A reply with a DOCTYPE fails to parse, so parseAnswer returns null for it.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element e = f.newDocumentBuilder().parse(
                new InputSource(new java.io.StringReader(reply))).getDocumentElement();
            // An answer to another poll gives null rather than its text; a null _id never matches.
            if (!"pollresponse".equals(e.getTagName()) || !e.getAttribute("id").equals(_id)) {
                return null;
            }
            // getTextContent joins the text of all children, so nested markup is flattened.
            return e.getTextContent();
        } catch (Exception ex) {
            // Any parse failure, a null reply included, gives null, the same as a non-answer.
            return null;
        }
    }
}

/*
 * Parses a poll XML string once in the constructor, rejecting any DOCTYPE and any root other than
 * poll, and keeps its id, question, custom flag and answer texts; the getters only read those
 * fields. createResponse then wraps a chosen answer in a pollresponse element carrying the same
 * id, both escaped with PresenceHelper.escape.
 */
package com.sun.im.service;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads a received poll (the format of Poll.toString) and writes the answer to it.
 */
public class PollHelper {

    private String _id;
    private String _question;
    private boolean _custom;
    private ArrayList _answers = new ArrayList();

    public PollHelper(String poll) throws CollaborationException {
        Element e;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // A DOCTYPE now makes parse fail; a parser that lacks this feature throws here
            // instead, and both cases end in the catch below.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            e = f.newDocumentBuilder().parse(
                new InputSource(new StringReader(poll))).getDocumentElement();
        } catch (Exception ex) {
            throw new CollaborationException("Bad poll: " + ex.getMessage(), ex);
        }
        if (!"poll".equals(e.getTagName())) {
            throw new CollaborationException("Not a poll: " + e.getTagName());
        }
        _id = e.getAttribute("id");
        _question = e.getAttribute("question");
        // Only the exact text "true" sets the flag; a missing attribute reads as "" and gives
        // false.
        _custom = "true".equals(e.getAttribute("custom"));
        NodeList nl = e.getElementsByTagName("answer");
        // Answers keep document order, nested ones included.
        for (int i = 0; i < nl.getLength(); i++) {
            _answers.add(nl.item(i).getTextContent());
        }
    }

    public String getQuestion() {
        return _question;
    }

    public int countAnswers() {
        return _answers.size();
    }

    public String getAnswer(int i) {
        return (String) _answers.get(i);
    }

    public boolean isCustomAnswerAllowed() {
        return _custom;
    }

    /** The reply content carrying answer, for Poll.parseAnswer. */
    public String createResponse(String answer) {
        return "<pollresponse id=\"" + PresenceHelper.escape(_id) + "\">"
            + PresenceHelper.escape(answer) + "</pollresponse>";
    }
}

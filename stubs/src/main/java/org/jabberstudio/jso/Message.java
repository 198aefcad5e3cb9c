/*
 * Stand-in for org.jabberstudio.jso.Message of the JSO stream library (not served by any
 * registry): a <message/> stanza. Its subject, body and thread children are its fields; the
 * Locale forms pick the child with that xml:lang.
 */
package org.jabberstudio.jso;

import java.util.Locale;

public class Message extends Packet {

    public Message(StreamDataFactory factory, NSI nsi) {
        super(factory, nsi);
    }

    public String getSubject() {
        return getFieldText("subject", null);
    }

    public String getSubject(Locale locale) {
        return getFieldText("subject", locale);
    }

    public void setSubject(String subject) {
        setFieldText("subject", subject);
    }

    public String getBody() {
        return getFieldText("body", null);
    }

    public String getBody(Locale locale) {
        return getFieldText("body", locale);
    }

    public void setBody(String body) {
        setFieldText("body", body);
    }

    public String getThread() {
        return getFieldText("thread", null);
    }

    public void setThread(String thread) {
        setFieldText("thread", thread);
    }

    protected boolean isField(StreamElement child) {
        String name = child.getLocalName();
        return isOwnNamespace(child) &&
            (name.equals("subject") || name.equals("body") || name.equals("thread"));
    }
}

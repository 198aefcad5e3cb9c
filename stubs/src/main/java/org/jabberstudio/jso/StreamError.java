/*
 * Stand-in for org.jabberstudio.jso.StreamError of the JSO stream library (not served by any
 * registry): a <stream:error/>, whose first child is the condition element
 * (urn:ietf:params:xml:ns:xmpp-streams) and which may carry a <text/>.
 */
package org.jabberstudio.jso;

public class StreamError extends Packet {

    public static final String ERRORS_NS = "urn:ietf:params:xml:ns:xmpp-streams";

    public StreamError(StreamDataFactory factory, NSI nsi) {
        super(factory, nsi);
    }

    public void setText(String text) {
        StreamElement e = getDataFactory().createElementNode(new NSI("text", ERRORS_NS));
        e.addText(text);
        add(e);
    }
}

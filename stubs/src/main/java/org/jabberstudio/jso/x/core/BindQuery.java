/*
 * Stand-in for org.jabberstudio.jso.x.core.BindQuery of the JSO stream library (not served by
 * any registry): the <bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/> of a resource binding
 * iq. The factory and the importer create it for that element.
 */
package org.jabberstudio.jso.x.core;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

public class BindQuery extends StreamElement {

    public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-bind";

    public BindQuery(StreamDataFactory factory, NSI nsi) {
        super(factory, nsi);
    }

    /**
     * The bound JID of a bind result, or null.
     */
    public JID getJID() {
        StreamElement jid = getFirstElement("jid");
        return (null == jid) ? null : new JID(jid.getText());
    }
}

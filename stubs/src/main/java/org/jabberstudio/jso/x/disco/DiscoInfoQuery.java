/*
 * Stand-in for org.jabberstudio.jso.x.disco.DiscoInfoQuery of the JSO stream library (not
 * served by any registry): an iq carrying a service discovery info query
 * (http://jabber.org/protocol/disco#info). io.DOMImporter reads such an iq into this class.
 */
package org.jabberstudio.jso.x.disco;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamDataFactory;

public class DiscoInfoQuery extends InfoQuery {

    public static final String NAMESPACE = "http://jabber.org/protocol/disco#info";

    public DiscoInfoQuery(StreamDataFactory factory, NSI nsi) {
        super(factory, nsi);
    }
}

/*
 * Stand-in for org.jabberstudio.jso.InfoQuery of the JSO stream library (not served by any
 * registry): an <iq/> stanza. All its children are extensions (the query and any error).
 */
package org.jabberstudio.jso;

public class InfoQuery extends Packet {

    public static final Packet.Type GET = Packet.Type.get("get");
    public static final Packet.Type SET = Packet.Type.get("set");
    public static final Packet.Type RESULT = Packet.Type.get("result");
    public static final Packet.Type ERROR = Packet.Type.get("error");

    public InfoQuery(StreamDataFactory factory, NSI nsi) {
        super(factory, nsi);
    }
}

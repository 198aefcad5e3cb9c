/*
 * Stand-in for org.jabberstudio.jso.Packet of the JSO stream library (not served by any
 * registry): a top-level element of an XMPP stream (stanza, SASL element, stream error, ...)
 * with its addressing attributes. getType() returns one shared Type object per type name, so
 * types may be compared with == as well as equals.
 */
package org.jabberstudio.jso;

import java.util.HashMap;
import java.util.Map;

public class Packet extends StreamElement {

    public Packet(StreamDataFactory factory, NSI nsi) {
        super(factory, nsi);
    }

    public JID getTo() {
        String to = getAttributeValue("to");
        return (null == to) ? null : new JID(to);
    }

    public void setTo(JID to) {
        setAttributeValue("to", (null == to) ? null : to.toString());
    }

    public JID getFrom() {
        String from = getAttributeValue("from");
        return (null == from) ? null : new JID(from);
    }

    public void setFrom(JID from) {
        setAttributeValue("from", (null == from) ? null : from.toString());
    }

    public String getID() {
        return getAttributeValue("id");
    }

    public void setID(String id) {
        setAttributeValue("id", id);
    }

    /**
     * The type attribute as a shared Type, or null when there is none.
     */
    public Type getType() {
        String type = getAttributeValue("type");
        return (null == type) ? null : Type.get(type);
    }

    public void setType(Type type) {
        setAttributeValue("type", (null == type) ? null : type.toString());
    }

    public static final class Type {
        private static Map types = new HashMap();
        private String name;

        private Type(String name) {
            this.name = name;
        }

        static synchronized Type get(String name) {
            Type t = (Type) types.get(name);
            if (null == t) {
                t = new Type(name);
                types.put(name, t);
            }
            return t;
        }

        public String toString() {
            return name;
        }
    }
}

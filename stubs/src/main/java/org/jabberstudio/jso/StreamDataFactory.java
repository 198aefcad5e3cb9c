/*
 * Stand-in for org.jabberstudio.jso.StreamDataFactory of the JSO stream library (not served by
 * any registry): creates elements and packets. A packet of a known name gets its class
 * (message, presence, iq, stream error); any other is a plain Packet.
 */
package org.jabberstudio.jso;

import org.jabberstudio.jso.x.core.BindQuery;

public class StreamDataFactory {

    public Packet createPacketNode(NSI nsi) {
        String name = nsi.getLocalName();
        Class cls = Packet.class;
        if (StreamElement.STREAMS_NS.equals(nsi.getNamespaceURI())) {
            if (name.equals("error"))
                cls = StreamError.class;
        } else if (name.equals("message")) {
            cls = Message.class;
        } else if (name.equals("presence")) {
            cls = Presence.class;
        } else if (name.equals("iq")) {
            cls = InfoQuery.class;
        }
        return createPacketNode(nsi, cls);
    }

    public Packet createPacketNode(NSI nsi, Class cls) {
        return (Packet) createElementNode(nsi, cls);
    }

    public StreamElement createElementNode(NSI nsi) {
        if (BindQuery.NAMESPACE.equals(nsi.getNamespaceURI()) && "bind".equals(nsi.getLocalName()))
            return new BindQuery(this, nsi);
        return new StreamElement(this, nsi);
    }

    /**
     * An element of the given class, which has a (StreamDataFactory, NSI) constructor.
     */
    public StreamElement createElementNode(NSI nsi, Class cls) {
        if (StreamElement.class.equals(cls))
            return createElementNode(nsi);
        try {
            return (StreamElement) cls.getConstructor(new Class[] {StreamDataFactory.class, NSI.class})
                .newInstance(new Object[] {this, nsi});
        } catch (Exception ex) {
            throw new IllegalArgumentException("cannot create " + cls.getName() + " : " + ex);
        }
    }

    public StreamFeatureset createFeatureset() {
        return new StreamFeatureset(this, new NSI("features", StreamElement.STREAMS_NS));
    }

    /**
     * A stream error with the given condition, e.g. "host-unknown".
     */
    public StreamError createStreamError(String condition) {
        StreamError err = (StreamError) createPacketNode(new NSI("error", StreamElement.STREAMS_NS));
        err.add(createElementNode(new NSI(condition, StreamError.ERRORS_NS)));
        return err;
    }
}

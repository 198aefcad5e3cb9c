/*
 * Stand-in for org.jabberstudio.jso.event.PacketEvent of the JSO stream library (not served by
 * any registry): a packet read from a Stream; the context is that Stream.
 */
package org.jabberstudio.jso.event;

import java.util.EventObject;

import org.jabberstudio.jso.Packet;

public class PacketEvent extends EventObject {

    private Packet data;

    public PacketEvent(Object context, Packet data) {
        super(context);
        this.data = data;
    }

    public Object getContext() {
        return getSource();
    }

    public Packet getData() {
        return data;
    }
}

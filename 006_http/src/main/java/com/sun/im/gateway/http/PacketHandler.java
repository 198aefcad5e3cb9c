package com.sun.im.gateway.http;

import org.jabberstudio.jso.event.PacketEvent;

/**
 * Receives every packet a component session reads from the server.
 */
public interface PacketHandler {
    /**
     * @param evt the packet read
     * @param componentId the id of the component session that read it
     */
    void handleServerPacket(PacketEvent evt, String componentId);
}

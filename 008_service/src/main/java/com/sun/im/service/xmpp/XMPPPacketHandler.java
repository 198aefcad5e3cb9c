package com.sun.im.service.xmpp;

import org.jabberstudio.jso.Packet;

/**
 * Takes incoming packets of a session, see XMPPSession.addPacketHandler. Called on the session's
 * event thread, one packet at a time in arrival order; it may send and wait for answers.
 */
public interface XMPPPacketHandler {

    /**
     * @return true when the packet was taken, so no other handler sees it
     */
    public boolean handlePacket(Packet packet);
}

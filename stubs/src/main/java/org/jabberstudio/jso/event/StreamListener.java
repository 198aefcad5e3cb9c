/*
 * Listener of the stand-in org.jabberstudio.jso.Stream (the JSO stream library is not served by
 * any registry): told of each packet the stream reads, on the stream's reader thread, and once
 * when the stream ends.
 */
package org.jabberstudio.jso.event;

import java.util.EventListener;

import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamException;

public interface StreamListener extends EventListener {

    public void packetReceived(PacketEvent evt);

    /**
     * cause is null when the stream was closed by either end in the ordinary way.
     */
    public void streamClosed(Stream stream, StreamException cause);
}

/*
 * Exposes the library's buffered byte channel under this package; each constructor hands its
 * channel, select worker and optional print stream or buffer size unchanged to the superclass.
 */
package com.sun.im.service.util;

import java.io.PrintStream;
import java.nio.channels.ByteChannel;

public class BufferedByteChannel extends org.netbeans.lib.collab.util.BufferedByteChannel {

    public BufferedByteChannel(ByteChannel sc, SelectWorker selector,
                               PrintStream ps) {
        super(sc, selector, ps);
    }
    

    public BufferedByteChannel(ByteChannel sc, SelectWorker selector) {
        super(sc, selector);
    }

    public BufferedByteChannel(ByteChannel sc, SelectWorker selector, int bufSize) {
        super(sc, selector, bufSize);
    }
}

/*
 * Stand-in for org.netbeans.lib.collab.util.BufferedByteChannel of the collaboration library (not
 * available); com.sun.im.service.util.BufferedByteChannel extends it. A ByteChannel whose writes
 * are collected in a buffer and written out on flush() or when the buffer is full.
 */
package org.netbeans.lib.collab.util;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

public class BufferedByteChannel implements ByteChannel {

    private ByteChannel _channel;
    private SelectWorker _selector;
    private PrintStream _log;
    private ByteBuffer _out;

    public BufferedByteChannel(ByteChannel sc, SelectWorker selector, PrintStream ps) {
        this(sc, selector, 8192);
        _log = ps;
    }

    public BufferedByteChannel(ByteChannel sc, SelectWorker selector) {
        this(sc, selector, 8192);
    }

    public BufferedByteChannel(ByteChannel sc, SelectWorker selector, int bufSize) {
        _channel = sc;
        _selector = selector;
        _out = ByteBuffer.allocate(bufSize);
    }

    public int read(ByteBuffer dst) throws IOException {
        return _channel.read(dst);
    }

    public synchronized int write(ByteBuffer src) throws IOException {
        int n = src.remaining();
        while (src.hasRemaining()) {
            if (!_out.hasRemaining()) flush();
            int k = Math.min(_out.remaining(), src.remaining());
            ByteBuffer part = src.duplicate();
            part.limit(part.position() + k);
            _out.put(part);
            src.position(src.position() + k);
        }
        return n;
    }

    public synchronized void flush() throws IOException {
        _out.flip();
        while (_out.hasRemaining()) {
            _channel.write(_out);
        }
        _out.clear();
    }

    public boolean isOpen() {
        return _channel.isOpen();
    }

    public void close() throws IOException {
        try {
            flush();
        } catch (IOException e) {
            if (_log != null) e.printStackTrace(_log);
        }
        _channel.close();
    }
}

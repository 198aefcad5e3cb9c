/*
 * Sends bytes across a loopback socket pair. A BufferedByteChannel with a 4-byte buffer writes
 * "hello" into one end. A read callback registered with a SelectWorker on the other end collects
 * the bytes and registers itself again until all five have arrived. It then releases a latch that
 * the test waits on.
 */
package com.sun.im.service.util;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SelectWorkerTest {

    @Test
    public void bufferedWritesReachReaderThroughSelectWorker() throws Exception {
        Worker worker = new Worker(2);
        final SelectWorker sw = new SelectWorker(worker);
        ServerSocketChannel server = ServerSocketChannel.open();
        // Port 0 lets the system pick a free port, and getLocalAddress then tells the client where
        // to connect.
        server.bind(new InetSocketAddress("127.0.0.1", 0));
        SocketChannel sink = SocketChannel.open(server.getLocalAddress());
        final SocketChannel source = server.accept();
        final CountDownLatch read = new CountDownLatch(1);
        final ByteBuffer in = ByteBuffer.allocate(16);
        sw.register(source, SelectionKey.OP_READ, new Runnable() {
            public void run() {
                try {
                    source.read(in);
                    // "hello" through a 4-byte buffer may arrive in two reads; ask for the rest
                    if (in.position() < 5) {
                        sw.register(source, SelectionKey.OP_READ, this);
                        return;
                    }
                } catch (Exception e) {
                }
                // Reached after a complete read and also after any exception, so a failed read
                // makes the content assertion fail instead of leaving the wait to time out.
                read.countDown();
            }
        });
        // The capacity of 4 is smaller than the five bytes written, so the write cannot fit in the
        // buffer in one piece.
        BufferedByteChannel out = new BufferedByteChannel(sink, sw, 4);
        out.write(ByteBuffer.wrap("hello".getBytes()));
        out.flush();
        assertTrue(read.await(5, TimeUnit.SECONDS));
        assertEquals("hello", new String(in.array(), 0, in.position()));
        sw.close();
        out.close();
        server.close();
        worker.stop();
    }
}

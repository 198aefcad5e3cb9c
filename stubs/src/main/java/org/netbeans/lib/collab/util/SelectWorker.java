/*
 * Stand-in for org.netbeans.lib.collab.util.SelectWorker of the collaboration library (not
 * available); com.sun.im.service.util.SelectWorker extends it. One thread waits on a
 * java.nio Selector and hands each ready channel's Runnable to a Worker.
 */
package org.netbeans.lib.collab.util;

import java.io.PrintStream;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

public class SelectWorker implements Runnable {

    private Selector _selector;
    private Worker _worker;
    private PrintStream _log;
    private Thread _thread;
    private volatile boolean _running = true;

    public SelectWorker(int minWorkerCount, int maxWorkerCount) throws Exception {
        this(new Worker(minWorkerCount, maxWorkerCount), null);
    }

    public SelectWorker(int minWorkerCount, int maxWorkerCount, PrintStream ps) throws Exception {
        this(new Worker(minWorkerCount, maxWorkerCount), ps);
    }

    public SelectWorker(Worker worker) throws Exception {
        this(worker, null);
    }

    public SelectWorker(Worker worker, PrintStream ps) throws Exception {
        _worker = worker;
        _log = ps;
        _selector = Selector.open();
        _thread = new Thread(this, "SelectWorker");
        _thread.setDaemon(true);
        _thread.start();
    }

    /**
     * Runs handler on the worker each time the channel is ready for ops. The interest set is
     * cleared while the handler runs; the handler registers again for more.
     */
    public void register(SelectableChannel ch, int ops, Runnable handler) throws Exception {
        ch.configureBlocking(false);
        synchronized (this) {
            _selector.wakeup();
            ch.register(_selector, ops, handler);
        }
    }

    public void close() {
        _running = false;
        _selector.wakeup();
    }

    public void run() {
        try {
            while (_running) {
                _selector.select();
                // waits for a register() in progress to finish
                synchronized (this) {
                }
                Iterator it = _selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = (SelectionKey) it.next();
                    it.remove();
                    if (!key.isValid()) continue;
                    key.interestOps(0);
                    _worker.addRunnable((Runnable) key.attachment());
                }
            }
            _selector.close();
        } catch (Exception e) {
            if (_log != null) e.printStackTrace(_log);
        }
    }
}

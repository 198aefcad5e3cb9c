/*
 * Stand-in for org.netbeans.lib.collab.util.Worker, the thread pool of the collaboration library
 * (not available). com.sun.im.service.util.Worker extends it. A fixed number of daemon threads
 * take Runnables from a queue in the order they were added.
 */
package org.netbeans.lib.collab.util;

import java.util.LinkedList;

public class Worker {

    private LinkedList _queue = new LinkedList();
    private Thread[] _threads;
    private boolean _stopped = false;

    public Worker(int n) {
        this(n, n);
    }

    /**
     * The pool keeps max threads; min is accepted for the callers that give both.
     */
    public Worker(int min, int max) {
        if (max < 1) max = 1;
        _threads = new Thread[max];
        for (int i = 0; i < max; i++) {
            _threads[i] = new Thread(new Runner(), "Worker-" + i);
            _threads[i].setDaemon(true);
            _threads[i].start();
        }
    }

    public void addRunnable(Runnable r) {
        synchronized (_queue) {
            if (_stopped) {
                throw new IllegalStateException("worker stopped");
            }
            _queue.addLast(r);
            _queue.notify();
        }
    }

    /**
     * Stops the threads once they finish the task in hand; queued tasks are dropped.
     */
    public void stop() {
        synchronized (_queue) {
            _stopped = true;
            _queue.clear();
            _queue.notifyAll();
        }
    }

    private class Runner implements Runnable {
        public void run() {
            while (true) {
                Runnable r;
                synchronized (_queue) {
                    while (_queue.isEmpty() && !_stopped) {
                        try {
                            _queue.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (_stopped) return;
                    r = (Runnable) _queue.removeFirst();
                }
                try {
                    r.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
}

package com.meltatra.im.client.util;

import javax.swing.SwingUtilities;

/**
 * Runs construct on a background thread and then finished on the event dispatch thread, where
 * getValue returns what construct returned. Use a new instance for each run.
 */
public abstract class SwingWorker {

    private Object _value;

    /**
     * The background work; returns the value finished can read with getValue.
     */
    public abstract Object construct();

    /**
     * Called on the event dispatch thread once construct has returned (or thrown, in which case
     * getValue is null).
     */
    public void finished() {
    }

    public synchronized Object getValue() {
        return _value;
    }

    /**
     * Synchronized, as is getValue, so a value written on the worker thread is seen on the event
     * dispatch thread.
     */
    private synchronized void setValue(Object v) {
        _value = v;
    }

    public void start() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The finally block runs finished even when construct throws. The exception then
                // reaches the thread's uncaught-exception handler and the value is never set.
                try {
                    setValue(construct());
                } finally {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            finished();
                        }
                    });
                }
            }
        });
        t.start();
    }
}

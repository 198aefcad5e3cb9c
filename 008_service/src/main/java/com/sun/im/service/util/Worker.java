package com.sun.im.service.util;

/**
 * The thread pool used by the client for background jobs (saving files and settings, loading
 * the contact list, ...). Runnables are handed to addRunnable and run in order of arrival.
 */
public class Worker extends org.netbeans.lib.collab.util.Worker {

    /**
     * Both constructors only pass their sizes on to the library worker.
     */
    public Worker(int n) {
        super(n);
    }

    public Worker(int min, int max) {
        super(min, max);
    }
}

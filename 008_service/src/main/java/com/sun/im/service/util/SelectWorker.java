/*
 * Exposes the library's select worker under this package; each constructor passes either a minimum
 * and maximum worker count or an existing Worker, plus an optional print stream, unchanged to the
 * superclass.
 */
package com.sun.im.service.util;

import java.io.PrintStream;

public class SelectWorker extends org.netbeans.lib.collab.util.SelectWorker {

    public SelectWorker(int minWorkerCount, int maxWorkerCount) throws Exception {
        super(minWorkerCount, maxWorkerCount);
    }

    public SelectWorker(int minWorkerCount, int maxWorkerCount, PrintStream ps) throws Exception {
        super(minWorkerCount, maxWorkerCount, ps);
    }
    
    public SelectWorker(Worker worker) throws Exception {
        super(worker);
    }

    public SelectWorker(Worker worker, PrintStream ps) throws Exception {
        super(worker, ps);
    }
}

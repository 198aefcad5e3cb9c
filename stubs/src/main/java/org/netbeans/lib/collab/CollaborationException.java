/*
 * Stand-in for org.netbeans.lib.collab.CollaborationException, the checked exception of the
 * collaboration library underneath com.sun.im.service (the library itself is not available).
 * Written from its callers in 008_service.
 */
package org.netbeans.lib.collab;

public class CollaborationException extends Exception {

    public CollaborationException() {
        super();
    }

    public CollaborationException(String msg) {
        super(msg);
    }

    public CollaborationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

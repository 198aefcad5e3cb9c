package com.sun.im.service.util;

import com.sun.im.service.CollaborationException;

/**
 * Maps objects of the library under this API to the API's own objects.
 */
public class ReflectUtil {

    /**
     * Returns the com.sun.im.service object standing for o. A library
     * CollaborationException gives the API exception it carries as its cause, or a new one
     * with the same message; any other object is returned as it is.
     */
    public static Object getDelegatorObject(Object o) {
        if (o instanceof org.netbeans.lib.collab.CollaborationException) {
            Throwable t = (Throwable) o;
            // An API exception that the library wrapped is returned itself, so the caller sees the
            // object that was first thrown.
            if (t.getCause() instanceof CollaborationException) {
                return t.getCause();
            }
            CollaborationException ce = new CollaborationException(t.getMessage());
            // The library exception stays reachable as the cause.
            ce.initCause(t);
            return ce;
        }
        return o;
    }
}

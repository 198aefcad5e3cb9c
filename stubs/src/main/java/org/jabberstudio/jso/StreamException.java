/*
 * Stand-in for org.jabberstudio.jso.StreamException of the JSO stream library (not served by
 * any registry): a Stream could not be opened, read or written.
 */
package org.jabberstudio.jso;

public class StreamException extends Exception {

    public StreamException(String msg) {
        super(msg);
    }

    public StreamException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

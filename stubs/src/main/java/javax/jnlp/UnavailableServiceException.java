/*
 * Stand-in for the Java Web Start host's javax.jnlp.UnavailableServiceException, thrown by
 * ServiceManager.lookup when the service is not there.
 */
package javax.jnlp;

public class UnavailableServiceException extends Exception {

    public UnavailableServiceException() {
        super();
    }

    public UnavailableServiceException(String message) {
        super(message);
    }
}

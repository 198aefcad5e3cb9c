/*
 * Stand-in for the Java Web Start host's javax.jnlp.ServiceManager (not part of the JDK since
 * Web Start was dropped). This program is never run under a Web Start host here, so no service
 * is ever available: lookup throws UnavailableServiceException, as the Web Start API does for a
 * program that was not launched through it.
 */
package javax.jnlp;

public final class ServiceManager {

    private ServiceManager() {
    }

    /**
     * Returns the service with the given name; outside Web Start there is none.
     */
    public static Object lookup(String name) throws UnavailableServiceException {
        throw new UnavailableServiceException("uninitialized: " + name);
    }
}

/*
 * Stand-in for the Java Web Start host's javax.jnlp.BasicService: the members the client calls.
 * No implementation exists here because ServiceManager hands out no service outside Web Start.
 */
package javax.jnlp;

import java.net.URL;

public interface BasicService {

    /**
     * Returns the URL the application was started from.
     */
    public URL getCodeBase();

    /**
     * Asks the host to show the document; returns false when it could not.
     */
    public boolean showDocument(URL url);
}

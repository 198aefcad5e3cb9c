package com.sun.im.service;

/**
 * Opens collaboration sessions through a provider chosen by class name, for example
 * "com.sun.im.service.xmpp.XMPPSessionProvider".
 */
public class CollaborationSessionFactory {

    /**
     * Set once by the constructor; every session this factory opens goes through it.
     */
    private CollaborationSessionProvider _provider;

    /**
     * Loads and creates the provider class; it needs a public no-argument constructor.
     */
    public CollaborationSessionFactory(String providerClass) throws CollaborationException {
        try {
            // Resolved through the class loader of this class, so the provider class must be
            // visible to it.
            Class c = Class.forName(providerClass);
            // newInstance needs the public no-argument constructor; InstantiationException and
            // IllegalAccessException fall to the last catch.
            _provider = (CollaborationSessionProvider) c.newInstance();
        } catch (ClassNotFoundException e) {
            throw new CollaborationException("No session provider " + providerClass, e);
        } catch (ClassCastException e) {
            // Caught ahead of Exception so a class of the wrong type gets its own message.
            throw new CollaborationException(providerClass
                + " is not a CollaborationSessionProvider", e);
        } catch (Exception e) {
            throw new CollaborationException("Cannot create " + providerClass + ": " + e, e);
        }
    }

    /**
     * Logs in.
     * @param server the server, as the provider reads it ("host[:port]", or a URL)
     * @param user user[@domain][/resource]
     * @param listener gets errors; the provider also asks it about security and
     * authentication where it implements SecureSessionListener, SecurityListener or
     * AuthenticationListener
     */
    public CollaborationSession getSession(String server, String user, String password,
                                           CollaborationSessionListener listener)
            throws CollaborationException {
        return _provider.openSession(server, user, password, listener);
    }

    public CollaborationSessionProvider getCollaborationSessionProvider() {
        return _provider;
    }

    /**
     * Closes the provider only; sessions it opened stay logged in.
     */
    public void close() {
        _provider.close();
    }
}

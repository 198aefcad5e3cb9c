package com.sun.im.service;

/**
 * A way to reach a collaboration server. Implementations have a public no-argument
 * constructor: CollaborationSessionFactory creates them by class name.
 */
public interface CollaborationSessionProvider {

    /**
     * Reached through CollaborationSessionFactory.getSession with the arguments unchanged; server
     * and user are read as the factory documents them.
     */
    public CollaborationSession openSession(String server, String user, String password,
                                            CollaborationSessionListener listener)
            throws CollaborationException;

    /**
     * Creates a new account on the server; the listener supplies the fields the server asks
     * for and hears of the result.
     */
    public void register(String server, RegistrationListener listener)
            throws CollaborationException;

    /**
     * Releases what the provider holds; sessions it opened are not logged out.
     */
    public void close();
}

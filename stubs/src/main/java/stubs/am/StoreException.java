/*
 * Stand-in for the checked exceptions of the access manager SDK (SSO, directory, service and policy
 * errors): the one exception the access manager stand-in (stubs.am.Store and the com.meltatra.sso,
 * com.meltatra.am.sdk, com.sun.identity.sm and com.sun.identity.policy stand-ins) throws.
 */
package stubs.am;

public class StoreException extends Exception {

    public StoreException(String msg) {
        super(msg);
    }
}

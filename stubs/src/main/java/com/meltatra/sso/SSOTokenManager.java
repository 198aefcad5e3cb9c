/*
 * Stand-in for the access manager's SSO token manager. It issues a token only to admin credentials
 * held in the stand-in store (stubs.am.Store, file named by am.store) and keeps the tokens it
 * issued; a token is valid while the store it was issued for is the one in use.
 */
package com.meltatra.sso;

import java.util.HashSet;
import java.util.Set;

import stubs.am.Store;
import stubs.am.StoreException;

public class SSOTokenManager {

    private static SSOTokenManager instance = null;

    private Set tokens = new HashSet();

    private SSOTokenManager() {
    }

    public static synchronized SSOTokenManager getInstance() {
        if (instance == null) {
            instance = new SSOTokenManager();
        }
        return instance;
    }

    /** Signs in; org, when given, must be an organization of the store. */
    public synchronized SSOToken createSSOToken(String user, String password, String org) throws StoreException {
        Store store = Store.load();
        if (!store.isAdmin(user, password)) {
            throw new StoreException("authentication failed for " + user);
        }
        if ((org != null) && !store.exists("org", org)) {
            throw new StoreException("no organization " + org);
        }
        Token token = new Token(user, Store.path());
        tokens.add(token);
        return token;
    }

    public synchronized boolean isValidToken(SSOToken token) {
        return tokens.contains(token) && ((Token) token).store.equals(Store.path());
    }

    private static class Token implements SSOToken {
        String user;
        String store;

        Token(String user, String store) {
            this.user = user;
            this.store = store;
        }

        public String toString() {
            return "SSOToken[" + user + "]";
        }
    }
}

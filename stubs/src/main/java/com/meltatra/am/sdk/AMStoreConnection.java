/*
 * Stand-in for the access manager SDK's connection to its directory, backed by the plain file of
 * stubs.am.Store. Every call needs a valid SSO token from com.meltatra.sso.SSOTokenManager.
 */
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOToken;

import stubs.am.Store;
import stubs.am.StoreException;

public class AMStoreConnection {

    private SSOToken token;

    public AMStoreConnection(SSOToken token) throws StoreException {
        Store.open(token);
        this.token = token;
    }

    /** True when dn names an organization, user or role of the store. */
    public boolean isValidEntry(String dn) throws StoreException {
        Store store = Store.open(token);
        return store.exists("org", dn) || store.exists("user", dn) || store.exists("role", dn);
    }

    public AMOrganization getOrganization(String dn) {
        return new AMOrganization(token, dn);
    }

    public AMUser getUser(String dn) {
        return new AMUser(token, dn);
    }
}

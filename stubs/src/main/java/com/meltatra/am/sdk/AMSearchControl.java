/*
 * Stand-in for the access manager SDK's search settings: a result limit (0 = none) and a scope
 * (2 = the organization and its sub organizations, otherwise the organization alone).
 */
package com.meltatra.am.sdk;

public class AMSearchControl {

    int maxResults = 0;
    int scope = 1;

    public AMSearchControl() {
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public void setSearchScope(int scope) {
        this.scope = scope;
    }
}

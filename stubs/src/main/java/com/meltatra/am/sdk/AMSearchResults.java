/*
 * Stand-in for the access manager SDK's search results: the DNs found.
 */
package com.meltatra.am.sdk;

import java.util.Set;

public class AMSearchResults {

    private Set results;

    AMSearchResults(Set results) {
        this.results = results;
    }

    public Set getSearchResults() {
        return results;
    }
}

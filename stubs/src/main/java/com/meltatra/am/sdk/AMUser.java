/*
 * Stand-in for the access manager SDK's user entry: the services assigned to a user record of
 * stubs.am.Store.
 */
package com.meltatra.am.sdk;

import com.meltatra.sso.SSOToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import stubs.am.Store;
import stubs.am.StoreException;

public class AMUser {

    private SSOToken token;
    private String dn;

    AMUser(SSOToken token, String dn) {
        this.token = token;
        this.dn = dn;
    }

    public Set getAssignedServices() throws StoreException {
        String[] rec = record(Store.open(token));
        Set services = new HashSet();
        for (int i = 2; i < rec.length; i++) {
            if (rec[i].length() > 0) {
                services.add(rec[i]);
            }
        }
        return services;
    }

    /** Adds the services to those the user holds. */
    public void assignServices(Set services) throws StoreException {
        Store store = Store.open(token);
        String[] rec = record(store);
        List fields = new ArrayList(Arrays.asList(rec));
        for (Iterator i = services.iterator(); i.hasNext(); ) {
            Object service = i.next();
            if (!fields.subList(2, fields.size()).contains(service)) {
                fields.add(service);
            }
        }
        store.replace(rec, (String[]) fields.toArray(new String[0]));
        store.save();
    }

    private String[] record(Store store) throws StoreException {
        List found = store.find("user", dn);
        if (found.isEmpty()) {
            throw new StoreException("no user " + dn);
        }
        return (String[]) found.get(0);
    }
}

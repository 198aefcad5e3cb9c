/*
 * Stand-in for the access manager's policy rule: a named rule on one resource of one service with
 * its action values (action name -> Set of values).
 */
package com.sun.identity.policy;

import java.util.Map;

import stubs.am.StoreException;

public class Rule {

    String name;
    String service;
    String resource;
    Map actions;

    public Rule(String name, String service, String resource, Map actions) throws StoreException {
        if ((service == null) || (resource == null)) {
            throw new StoreException("rule " + name + " needs a service and a resource");
        }
        this.name = name;
        this.service = service;
        this.resource = resource;
        this.actions = actions;
    }
}

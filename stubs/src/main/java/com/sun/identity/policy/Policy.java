/*
 * Stand-in for the access manager's policy: a name, a description, rules and named subjects,
 * stored by com.sun.identity.policy.PolicyManager.
 */
package com.sun.identity.policy;

import com.sun.identity.policy.interfaces.Subject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.am.StoreException;

public class Policy {

    String name;
    String description;
    List rules = new ArrayList();
    Map subjects = new HashMap();

    public Policy(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public void addRule(Rule rule) throws StoreException {
        if (rule == null) {
            throw new StoreException("no rule");
        }
        rules.add(rule);
    }

    /**
     * A repeated subject name replaces the old one here; the access manager's Policy throws
     * NameAlreadyExistsException.
     */
    public void addSubject(String name, Subject subject) throws StoreException {
        if ((name == null) || (subject == null)) {
            throw new StoreException("no subject");
        }
        subjects.put(name, subject);
    }
}

/*
 * Stand-in for the access manager's policy subject types: any named type gives a subject that
 * keeps its type and values for com.sun.identity.policy.PolicyManager to store.
 */
package com.sun.identity.policy;

import com.sun.identity.policy.interfaces.Subject;

import java.util.HashSet;
import java.util.Set;

import stubs.am.StoreException;

public class SubjectTypeManager {

    SubjectTypeManager() {
    }

    public Subject getSubject(String type) throws StoreException {
        if ((type == null) || (type.length() == 0)) {
            throw new StoreException("no subject type");
        }
        return new TypedSubject(type);
    }

    static class TypedSubject implements Subject {
        String type;
        Set values = new HashSet();

        TypedSubject(String type) {
            this.type = type;
        }

        public void setValues(Set values) {
            this.values = values;
        }
    }
}

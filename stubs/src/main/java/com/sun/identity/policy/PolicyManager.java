/*
 * Stand-in for the access manager's policy manager of one organization: addPolicy writes the
 * policy, rule and subject records of stubs.am.Store (see there). Policy names are unique per
 * organization.
 */
package com.sun.identity.policy;

import com.meltatra.sso.SSOToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.am.Store;
import stubs.am.StoreException;

public class PolicyManager {

    private SSOToken token;
    private String org;

    public PolicyManager(SSOToken token, String org) throws StoreException {
        if (!Store.open(token).exists("org", org)) {
            throw new StoreException("no organization " + org);
        }
        this.token = token;
        this.org = org;
    }

    public SubjectTypeManager getSubjectTypeManager() {
        return new SubjectTypeManager();
    }

    public ConditionTypeManager getConditionTypeManager() {
        return new ConditionTypeManager();
    }

    public void addPolicy(Policy policy) throws StoreException {
        Store store = Store.open(token);
        for (Iterator i = store.find("policy", org).iterator(); i.hasNext(); ) {
            if (((String[]) i.next())[2].equals(policy.name)) {
                throw new StoreException("policy exists " + policy.name);
            }
        }
        store.add(new String[] {"policy", org, policy.name, policy.description});
        for (Iterator i = policy.rules.iterator(); i.hasNext(); ) {
            Rule rule = (Rule) i.next();
            List rec = new ArrayList();
            rec.add("rule");
            rec.add(org);
            rec.add(policy.name);
            rec.add(rule.name);
            rec.add(rule.service);
            rec.add(rule.resource);
            for (Iterator j = rule.actions.entrySet().iterator(); j.hasNext(); ) {
                Map.Entry action = (Map.Entry) j.next();
                String values = "";
                for (Iterator k = ((Set) action.getValue()).iterator(); k.hasNext(); ) {
                    values += (values.length() > 0 ? "," : "") + k.next();
                }
                rec.add(action.getKey() + "=" + values);
            }
            store.add((String[]) rec.toArray(new String[0]));
        }
        for (Iterator i = policy.subjects.keySet().iterator(); i.hasNext(); ) {
            String name = (String) i.next();
            SubjectTypeManager.TypedSubject subject = (SubjectTypeManager.TypedSubject) policy.subjects.get(name);
            List rec = new ArrayList();
            rec.add("subject");
            rec.add(org);
            rec.add(policy.name);
            rec.add(name);
            rec.add(subject.type);
            rec.addAll(subject.values);
            store.add((String[]) rec.toArray(new String[0]));
        }
        store.save();
    }
}

/*
 * Stand-in for the access manager's policy subject (who a policy applies to). Subjects come from
 * the stand-in com.sun.identity.policy.SubjectTypeManager.
 */
package com.sun.identity.policy.interfaces;

import java.util.Set;

public interface Subject {

    public void setValues(Set values);
}

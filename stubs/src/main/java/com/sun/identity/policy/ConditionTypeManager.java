/*
 * Stand-in for the access manager's policy condition types. The tool asks for it but uses none.
 */
package com.sun.identity.policy;

public class ConditionTypeManager {

    ConditionTypeManager() {
    }
}

/*
 * Stand-in for the access manager's SSO token (the sign-in service's session handle). Tokens come
 * from the stand-in com.meltatra.sso.SSOTokenManager; the tool only passes them on.
 */
package com.meltatra.sso;

public interface SSOToken {
}

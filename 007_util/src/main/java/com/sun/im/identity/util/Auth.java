package com.sun.im.identity.util;

import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenManager;

/**
 * Signs in to the access manager. The admin's name and password are read from the system
 * properties am.admin.user and am.admin.password.
 */
class Auth {
    
    static final String ADMIN_USER = "am.admin.user";
    static final String ADMIN_PASSWORD = "am.admin.password";
    
    static SSOToken getAdminSSOToken() throws Exception {
        String user = System.getProperty(ADMIN_USER);
        String password = System.getProperty(ADMIN_PASSWORD);
        // A missing property fails before the access manager is contacted. An empty string passes
        // this check.
        if ((user == null) || (password == null)) {
            throw new Exception("admin credentials not set: " + ADMIN_USER + ", " + ADMIN_PASSWORD);
        }
        // A null organization signs in to the top organization.
        return getSSOToken(user, password, null);
    }
    
    /**
     * orgName may be null for the top organization.
     */
    static SSOToken getSSOToken(String userName, String password, String orgName) throws Exception {
        return SSOTokenManager.getInstance().createSSOToken(userName, password, orgName);
    }
}

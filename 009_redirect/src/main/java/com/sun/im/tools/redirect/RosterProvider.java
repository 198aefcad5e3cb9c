/*
 * Supplies the UserRoster objects that RedirectTableGenerator.formNetworks enumerates to build
 * networks.
 */
package com.sun.im.tools.redirect;

import java.util.Enumeration;

public interface RosterProvider {

    /**
     * Returns UserRoster Objects
     */
    Enumeration userRosters();
}

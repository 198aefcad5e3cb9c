/*
 * Pairs a user's JID with the JIDs listed in that user's roster; formNetworks reads both through
 * the getters.
 */
package com.sun.im.tools.redirect;

public class UserRoster {
    String roster[] = null;
    String jid = null;

    public UserRoster(String jid, String[] roster) {
        this.jid = jid;
        this.roster = roster;
    }

    public String getJID() { return jid; }

    public String[] getRoster() { return roster; }
}

/*
 * Reads each user's roster from an LDAP directory through JNDI and hands the rosters out one at a
 * time as UserRoster objects. The constructor reads the server URL, search base and bind
 * credentials from ServerConfig once. userRosters then opens a context, runs one subtree search
 * and returns an Enumeration that reads the results lazily, converting each entry with
 * FileRosterProvider's toJID and readRoster. Each NamingException caught on that path is logged
 * and turned into an IllegalStateException by failed.
 */
package com.sun.im.tools.redirect;

import com.meltatra.im.server.Log;
import com.meltatra.im.server.ServerConfig;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Rosters from an LDAP directory, through JNDI: every entry with a uid under iim.ldap.searchbase
 * is a user, and its imRoster attribute holds the roster XML. The server is iim.ldap.host and
 * iim.ldap.port (389); iim.ldap.binddn and iim.ldap.bindpassword bind, else the bind is anonymous.
 */
public class LDAPRosterProvider implements RosterProvider {
    private static final String HOST = "iim.ldap.host";
    private static final String PORT = "iim.ldap.port";
    private static final String SEARCHBASE = "iim.ldap.searchbase";
    private static final String BINDDN = "iim.ldap.binddn";
    private static final String BINDPASSWORD = "iim.ldap.bindpassword";

    private static final String UID_ATTR = "uid";
    private static final String ROSTER_ATTR = "imRoster";

    private String _url;
    private String _searchBase;
    private String _bindDN;
    private String _bindPassword;
    private String _domain;

    public LDAPRosterProvider() {
        ServerConfig config = ServerConfig.getServerConfig();
        _url = "ldap://" + config.getConfigValue(HOST, "localhost") + ":" +
               config.getConfigValue(PORT, "389");
        _searchBase = config.getConfigValue(SEARCHBASE, "");
        // This key has no default, so a missing bind DN stays null, and userRosters then leaves
        // out the credentials and binds anonymously.
        _bindDN = config.getConfigValue(BINDDN);
        _bindPassword = config.getConfigValue(BINDPASSWORD, "");
        // Each entry's uid is turned into a JID in this domain, and the same domain is passed to
        // readRoster.
        _domain = RedirectTableGenerator.getServerDomainName();
    }

    /**
     * A directory that can't be searched is logged and thrown as IllegalStateException.
     */
    public Enumeration userRosters() {
        Hashtable env = new Hashtable();
        // Without a factory, JNDI has no provider from which to build the context.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, _url);
        // A simple bind is used only when a DN is configured; the password falls back to an empty
        // string.
        if (_bindDN != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, _bindDN);
            env.put(Context.SECURITY_CREDENTIALS, _bindPassword);
        }

        try {
            // The connection and bind happen here, so a server that is not listening fails at this
            // line and is handled by the outer catch.
            final DirContext ctx = new InitialDirContext(env);
            SearchControls controls = new SearchControls();
            // Subtree scope finds users at any depth below the base; only uid and imRoster are
            // returned for each entry.
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[] {UID_ATTR, ROSTER_ATTR});
            // This is a presence filter: it matches any entry that has a uid, whatever its value.
            final NamingEnumeration results =
                ctx.search(_searchBase, "(" + UID_ATTR + "=*)", controls);

            return new Enumeration() {
                public boolean hasMoreElements() {
                    try {
                        if (results.hasMore()) {
                            return true;
                        }
                        // The context is closed only here, once the results run out, because
                        // results is read from it lazily while the caller iterates.
                        ctx.close();
                        return false;
                    } catch (NamingException e) {
                        throw failed(e);
                    }
                }

                public Object nextElement() {
                    try {
                        Attributes attrs = ((SearchResult)results.next()).getAttributes();
                        // The filter guarantees that every result has a uid; get returns one of
                        // its values, which becomes the JID.
                        String jid = FileRosterProvider.toJID(
                                (String)attrs.get(UID_ATTR).get(), _domain);
                        Attribute roster = attrs.get(ROSTER_ATTR);
                        // An entry without imRoster gives null XML, which is passed on to
                        // readRoster unchanged.
                        String xml = (roster == null) ? null : (String)roster.get();
                        return new UserRoster(jid,
                                FileRosterProvider.readRoster(xml, jid, _domain));
                    } catch (NamingException e) {
                        throw failed(e);
                    }
                }
            };
        } catch (NamingException e) {
            throw failed(e);
        }
    }

    /**
     * The NamingException goes only to the log, not into the returned exception as its cause. The
     * method returns the exception so callers can write throw failed(e).
     */
    private RuntimeException failed(NamingException e) {
        Log.error("Unable to read rosters from " + this + " : " + e);
        return new IllegalStateException("Unable to read rosters from " + this);
    }

    public String toString() {
        return "LDAPRosterProvider " + _url + "/" + _searchBase;
    }
}

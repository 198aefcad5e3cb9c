/*
 * Stand-in for org.jabberstudio.jso.JID, the XMPP address of the JSO stream library (not served
 * by any registry). Written from its callers in 006_http and 008_service: built from a string,
 * compared with equals (also as a map key) and printed with toString. The node and domain are
 * kept in lower case, the resource as given.
 */
package org.jabberstudio.jso;

public class JID {

    private String node;
    private String domain;
    private String resource;

    public JID(String jid) {
        String rest = jid.trim();
        int slash = rest.indexOf('/');
        if (slash >= 0) {
            resource = rest.substring(slash + 1);
            rest = rest.substring(0, slash);
        }
        int at = rest.indexOf('@');
        if (at >= 0) {
            node = rest.substring(0, at).toLowerCase();
            rest = rest.substring(at + 1);
        }
        domain = rest.toLowerCase();
    }

    public String getNode() {
        return node;
    }

    public String getDomain() {
        return domain;
    }

    public String getResource() {
        return resource;
    }

    public boolean equals(Object o) {
        return (o instanceof JID) && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (null != node) {
            sb.append(node).append('@');
        }
        sb.append(domain);
        if (null != resource) {
            sb.append('/').append(resource);
        }
        return sb.toString();
    }
}

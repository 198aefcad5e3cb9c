/*
 * Holds one user's JID, a roster of contact JIDs, a network id and the out-degree the partitioner
 * keeps; the in-degree is derived rather than stored, and identity follows the JID alone.
 */
package com.sun.im.tools.redirect;

import java.io.Serializable;

/** POJO to store user information
*/
public class NetworkUser implements Serializable{
    private String[] _roster = null;
    private String _jid = null;
    private int _networkID = 0;
    /**
     * Number of roster contacts on the other side, set from outside; starts at 0.
     */
    private int _outDegree = 0;
    public  NetworkUser(String jid, String[] roster) {
        _jid = jid;
        _roster = roster;
    }
    public NetworkUser(String jid) {
        this(jid,null);
    }
    
    public String getJID() {
        return _jid;
    }
    
    public String[] getRoster() {
        return _roster;
    }
    
    public void setRoster(String[] roster) {
        _roster = roster;
    }
    
    public String toString() {
        return _jid;
    }
    public int getOutDegree() {
        return _outDegree;
    }
    public void setOutDegree(int degree) {
        _outDegree = degree;
    }
    public int getNetworkID() {
        return _networkID;
    }
    public void setNetworkID(int id) {
        _networkID = id;
    }
    public int getInDegree() {
        // Contacts not counted as out are counted as in; e.g. a roster of 8 with out-degree 3
        // gives 5, and a null roster gives 0 whatever the out-degree.
        if(_roster != null) {
            return _roster.length - getOutDegree();
        }
        return 0;
    }
    /**
     * Equality uses only the JID and needs the same class; hashCode is based on the JID to match.
     */
    public boolean equals(Object o) {
        if((o != null) && (o.getClass().equals(this.getClass())))
            return _jid.equals(((NetworkUser)o)._jid);
        return false;
    }
    public int hashCode() {
        // A null JID hashes to 0; otherwise the JID's hash is used, so users that are equal by JID
        // share a hash code.
        return (_jid != null) ? _jid.hashCode() : 0;
    }
}

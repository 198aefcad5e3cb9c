package com.sun.im.gateway.http.servlet;

import com.sun.im.gateway.http.SimpleSIDGenerator;

public class ClusterSIDGenerator extends SimpleSIDGenerator {

    // prefix identifying this node in a cluster
    private String serverPrefix;
    private static final String DELIMITER = "#";
    

    // override with cluster specific session ids
    public String generateSID() {
        // Throws IllegalStateException until setServerPrefix has been given a non-null prefix.
        String sid = super.generateSID();
        return addPrefix(sid);
    }

    // specify the prefix to be used to uniquely identify a node in a cluster.
    // the node prefix MUST be a valid URI and MUST be the same as the url
    // of the connection manager servlet.
    public void setServerPrefix(String serverPrefix) {
        this.serverPrefix = serverPrefix;
    }

    // obtain the server prefix
    public String getServerPrefix() {
        return serverPrefix;
    }

    // prefix an sid with a cluster node's url
    public String addPrefix(String sid) {
        String prefix = getServerPrefix();
        if (null == prefix) {
            throw new IllegalStateException("Invalid prefix");
        }
        // we make the assumption that the sid generated above
        // do not inlcude the '#' character
        return new StringBuffer()
                        .append(prefix)
                        .append(DELIMITER)
                        .append(sid)
                        .toString();
    }

    // retrieve the cluster node prefix
    public String retrievePrefix(String sid) {
        String prefix = null;
        sid = sid.trim();
        // Splits at the first '#', so a prefix that itself contains '#' comes back cut short.
        int indx = sid.indexOf(DELIMITER);
        // Returns null when there is no '#' or when '#' comes first (empty prefix). A null sid
        // throws on the trim above.
        if ((-1 != indx) && (0 != indx)) {
            prefix = sid.substring(0, indx);
        }
        return prefix;
    }

}

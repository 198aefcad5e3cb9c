package com.meltatra.im.client.swing.login;

/**
 * The kinds of proxy the login dialog offers. The type string is what is stored in
 * net.proxy.type and used as the scheme of the proxy address.
 */
public final class ProxyType {

    public static final ProxyType TYPE_HTTP_PROXY = new ProxyType("http", "HTTP");

    public static final ProxyType TYPE_HTTPS_PROXY = new ProxyType("https", "HTTPS");

    public static final ProxyType TYPE_SOCKS_PROXY = new ProxyType("socks", "SOCKS");

    /**
     * getProxyType finds only the types listed here.
     */
    private static final ProxyType[] TYPES = { TYPE_HTTP_PROXY, TYPE_HTTPS_PROXY, TYPE_SOCKS_PROXY };

    private String _type;

    private String _label;

    /**
     * Private, so the three constants are the only instances and can be compared with ==.
     */
    private ProxyType(String type, String label) {
        _type = type;
        _label = label;
    }

    /**
     * @return "http", "https" or "socks"
     */
    public String getType() {
        return _type;
    }

    /**
     * @param type
     *            stored type, in any case
     * @return the proxy type, or null for null or an unknown type
     */
    public static ProxyType getProxyType(String type) {
        for (int i = 0; i < TYPES.length; i++) {
            // equalsIgnoreCase gives false for null, so a null type falls through to return null.
            // "HTTP" matches TYPE_HTTP_PROXY.
            if (TYPES[i]._type.equalsIgnoreCase(type)) {
                return TYPES[i];
            }
        }
        return null;
    }

    /**
     * Shown in the proxy type combo box.
     */
    public String toString() {
        return _label;
    }
}

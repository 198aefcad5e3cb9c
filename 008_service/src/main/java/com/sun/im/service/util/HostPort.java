package com.sun.im.service.util;

/**
 * A "host[:port]" string split into its parts. An IPv6 address is written in brackets:
 * "[::1]:5222".
 */
public class HostPort {

    private String _host;
    private int _port;

    /**
     * @param s "host" or "host:port"
     * @param defPort the port used when s names none, or names one that is not a number
     */
    public HostPort(String s, int defPort) {
        _port = defPort;
        if (s == null) {
            // null gives host "" and the default port.
            _host = "";
            return;
        }
        s = s.trim();
        int colon;
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            // Without ']' the rest is the host: "[::1" gives "::1" with the default port.
            if (end < 0) end = s.length();
            _host = s.substring(1, end);
            // Searching from ']' keeps the address's own colons from being taken for the port:
            // "[::1]:5222" gives "::1", 5222.
            colon = s.indexOf(':', end);
        } else {
            colon = s.lastIndexOf(':');
            _host = (colon < 0) ? s : s.substring(0, colon);
        }
        if (colon >= 0) {
            try {
                _port = Integer.parseInt(s.substring(colon + 1).trim());
            } catch (NumberFormatException e) {
                // "host:" or "host:x" keep the default port; the host is still cut at the colon.
                _port = defPort;
            }
        }
    }

    public String getHostName() {
        return _host;
    }

    public int getPort() {
        return _port;
    }
}

package com.meltatra.im.server;

/**
 * The IM server's log: lines "name LEVEL: message", notices and debug lines on standard output,
 * warnings and errors on standard error. Debug lines are written only when iim.log.debug is true
 * in the server configuration read at init.
 */
public class Log {
    private static final String DEBUG = "iim.log.debug";

    private static String _name = "iim";
    /**
     * Stays false until init, so debug lines are dropped before then.
     */
    private static boolean _debug = false;

    public static void init(String name) {
        _name = name;
        // Only "true", in any case, turns debug on. init reads the configuration current at that
        // moment, so ServerConfig.init has to come first.
        _debug = "true".equalsIgnoreCase(
                ServerConfig.getServerConfig().getConfigValue(DEBUG, "false"));
    }

    /**
     * Lets callers skip building a debug message that would be dropped.
     */
    public static boolean dbgon() {
        return _debug;
    }

    public static void debug(String msg) {
        if (_debug) {
            System.out.println(_name + " DEBUG: " + msg);
        }
    }

    public static void notice(String msg) {
        System.out.println(_name + " NOTICE: " + msg);
    }

    public static void warning(String msg) {
        System.err.println(_name + " WARNING: " + msg);
    }

    public static void error(String msg) {
        System.err.println(_name + " ERROR: " + msg);
    }
}

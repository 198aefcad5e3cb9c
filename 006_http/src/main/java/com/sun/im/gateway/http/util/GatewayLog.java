package com.sun.im.gateway.http.util;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Logging of the HTTP binding gateway, through log4j. Without a log4j configuration file
 * the messages from info up go to the console.
 */
public final class GatewayLog {

    private static final Logger logger = Logger.getLogger("com.sun.im.gateway.http");

    private GatewayLog() {
    }

    // configFile: a log4j properties file, may be null
    public static void init(String configFile) {
        // A blank file name counts as none.
        if ((null != configFile) && (0 != configFile.trim().length())) {
            PropertyConfigurator.configure(configFile.trim());
        } else if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            // Root level INFO keeps debug messages off unless a configuration file turns them on.
            Logger.getRootLogger().setLevel(Level.INFO);
        }
    }

    public static boolean isDebugOn() {
        return logger.isDebugEnabled();
    }

    public static void debug(String msg) {
        logger.debug(msg);
    }

    public static void debug(String msg, Throwable t) {
        logger.debug(msg, t);
    }

    public static void info(String msg) {
        logger.info(msg);
    }

    public static void warning(String msg) {
        logger.warn(msg);
    }

    public static void error(String msg) {
        logger.error(msg);
    }
}

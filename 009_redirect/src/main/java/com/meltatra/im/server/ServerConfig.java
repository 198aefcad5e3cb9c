package com.meltatra.im.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The IM server's configuration: an iim.conf file of key=value lines. Until init is called the
 * configuration is empty, so every lookup gives its default.
 */
public class ServerConfig {
    /**
     * Starts empty so lookups before init give their defaults instead of failing.
     */
    private static ServerConfig _config = new ServerConfig(new Properties());

    private Properties _props;

    private ServerConfig(Properties props) {
        _props = props;
    }

    /**
     * Reads the file; one that can't be read is logged and thrown as IllegalArgumentException.
     */
    public static void init(String file) {
        Properties props = new Properties();
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            props.load(in);
        } catch (IOException e) {
            Log.error("Unable to read config file " + file + " : " + e.getMessage());
            // The cause's text goes only to the log; the exception names just the file.
            throw new IllegalArgumentException("Unable to read config file " + file);
        } finally {
            if (in != null) {
                // A failed close is ignored; the properties are already loaded.
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        // The configuration is replaced only after a full load, so a failed init leaves the
        // previous one in place.
        _config = new ServerConfig(props);
    }

    public static ServerConfig getServerConfig() {
        return _config;
    }

    public String getConfigValue(String key, String def) {
        String value = _props.getProperty(key);
        // Values are trimmed; a key present with an empty value gives "", not the default.
        return (value == null) ? def : value.trim();
    }

    public String getConfigValue(String key) {
        return getConfigValue(key, null);
    }

    /**
     * Same lookup as getConfigValue(key), with null when unset.
     */
    public String getSetting(String key) {
        return getConfigValue(key, null);
    }
}

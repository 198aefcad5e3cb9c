package com.sun.comclient.calendar;

import java.util.Properties;
import java.util.TimeZone;

/**
 * The settings a CalendarStore works with, held as properties:
 * cal.host, cal.port, cal.user, cal.password, cal.proxyauth,
 * cal.preferredTimezone and the cal.socs.* switches. The store writes
 * the user's preferences back here once connected.
 */
public class CalendarSession
{
    private Properties props;

    public CalendarSession(Properties props)
    {
        // A null argument gives an empty set, so the getters never meet a null table.
        this.props = (props != null) ? props : new Properties();
    }

    public Properties getProperties() {
        // Returns the live table, so changes made through it change this session.
        return props;
    }

    public String getProperty(String name) {
        return props.getProperty(name);
    }

    /**
     * A null value removes the property.
     */
    public void setProperty(String name, String value) {
        if (value == null)
            props.remove(name);
        else
            props.setProperty(name, value);
    }

    public String getHost() {
        return props.getProperty("cal.host");
    }

    /**
     * Returns -1 when cal.port is absent or not a number.
     */
    public int getPort() {
        try {
            // Trimming lets " 389 " parse; an absent port takes the "-1" default.
            return Integer.parseInt(props.getProperty("cal.port", "-1").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The zone named by cal.preferredTimezone, or null when none is set.
     */
    public TimeZone getTimeZone() {
        String tz = props.getProperty("cal.preferredTimezone");
        if (tz == null || tz.trim().length() == 0)
            return null;
        // TimeZone.getTimeZone gives GMT for an ID it does not know.
        return TimeZone.getTimeZone(tz.trim());
    }
}

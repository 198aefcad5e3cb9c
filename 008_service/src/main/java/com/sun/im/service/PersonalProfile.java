package com.sun.im.service;

import java.util.Map;
import java.util.Set;

/**
 * A user's profile: named properties. A value in getProperties() is a String or, for a
 * property of several values, a Set of Strings.
 */
public interface PersonalProfile extends PersonalStoreEntry {

    /**
     * For a property of several values, read getProperties, where the value is a Set.
     */
    public String getProperty(String name);

    public Map getProperties();

    public Set getPropertyNames();

    public void setProperty(String name, String value);

    public void removeProperty(String name);
}

package com.sun.comclient.calendar;

/**
 * Thrown when a setting needed to reach the calendar service is absent.
 */
public class MissingPropertiesException extends Exception
{
    /**
     * Carries only a message, with no error code as PropertiesException has.
     */
    public MissingPropertiesException(String msg)
    {
        super(msg);
    }
}

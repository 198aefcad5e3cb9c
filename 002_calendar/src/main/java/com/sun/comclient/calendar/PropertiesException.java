package com.sun.comclient.calendar;

/**
 * Thrown when a calendar property has a bad name or value, or is missing.
 * The error code indexes errorMessages: 1 invalid name, 2 invalid value,
 * 3 missing property.
 */
public class PropertiesException extends Exception
{
    /**
     * Slot 0 is empty, so a code of 0 gives an empty message.
     */
    public static String[] errorMessages = {
        "",
        "Invalid property name",
        "Invalid property value",
        "Missing property"
    };

    /**
     * Stays 0 when the message-only constructor is used.
     */
    private int errorCode;

    public PropertiesException(String msg)
    {
        super(msg);
    }

    public PropertiesException(String msg, int code)
    {
        super(msg);
        errorCode = code;
    }

    /**
     * The code must be between 0 and 3, or the array lookup throws.
     */
    public PropertiesException(int code)
    {
        super(errorMessages[code]);
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

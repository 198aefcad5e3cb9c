package com.sun.comclient.calendar;

/**
 * CalendarStoreException is a generic exception-class for the calendar API.
 */
public class CalendarStoreException extends Exception 
{
    /**
     * Stays 0 when the message-only constructor is used.
     */
    private int _errno;

    /**
     * @param msg  error message
     */
    public CalendarStoreException(String msg) 
    {
        super(msg);
    }
    
    /**
     * @param msg   error message
     * @param errno errno value
     */
    
    public CalendarStoreException(String msg, int errno)
    {
        super(msg);
        _errno = errno;
    }

    /**
     * Returns 0 when no errno was given.
     */
    public int getError() {
        return _errno ;
    }
}

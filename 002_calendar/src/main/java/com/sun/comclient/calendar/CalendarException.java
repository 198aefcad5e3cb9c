package com.sun.comclient.calendar;

/**
 * CalendarException is thrown by the operations of a calendar.
 */
public class CalendarException extends Exception 
{
    /**
     * Stays 0 when the message-only constructor is used.
     */
    private int _errno;

    /**
     * @param msg  error message
     */
    public CalendarException(String msg) 
    {
        super(msg);
    }

    /**
     * @param msg   error message
     * @param errno errno value
     */
    public CalendarException(String msg, int errno)
    {
        super(msg);
        // A given errno of 0 cannot be told apart from none.
        _errno = errno;
    }

    /**
     * Returns 0 when no errno was given.
     */
    public int getError() {
        return _errno ;
    }
}

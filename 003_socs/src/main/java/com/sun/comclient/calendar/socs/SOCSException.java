package com.sun.comclient.calendar.socs;

/**
 * Thrown by a SOCS request; carries the server's errno or a client code.
 */
public class SOCSException extends Exception 
{
    /**
     * Stored exactly as given; getError returns it unchanged.
     */
    private int _errno;

    /**
     * @param msg   error message
     * @param errno errno value
     */
    public SOCSException(String msg, int errno)
    {
        super(msg);
        _errno = errno;
    }

    public int getError() {
        return _errno ;
    }
}

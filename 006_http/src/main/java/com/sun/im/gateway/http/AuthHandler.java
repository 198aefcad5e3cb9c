package com.sun.im.gateway.http;

import java.security.AccessControlException;

import org.w3c.dom.Element;

/**
 * Defines the interface for authentication mechanisms.  Note that this
 * interface only defines high-level handling methods.  How these should be applied, 
 * whether to requests, responses or both, is up to the implementing class.
 *
 */
public interface AuthHandler {
    /**
     * Applies the authentication handler to the received request
     *
     * @param body    XML body
     * @param ch  content handler
     * @param eh  error handler
     *
     * @return true  if request is to be further processed.  False otherwise.
     * @exception java.security.AccessControlException if authentication fails
     * @exception com.sun.im.gateway.http.RequestProcessException if request cannot be processed
     */
    boolean handleRequest(Element body, 
                            ContentHandler ch, 
                            ErrorHandler eh) throws AccessControlException, RequestProcessException;
  
  
    /**
     * Applies the authentication handler to the received response
     *
     * @param response    Server response
     * @param ch  content handler
     * @param eh  error handler
     *
     * @return true  if request is to be further processed.  False otherwise.
     * @exception java.security.AccessControlException if authentication fails
     */
    boolean handleResponse(ServerResponse response, 
                            ContentHandler ch, 
                           ErrorHandler eh) throws AccessControlException;
  
  
    /**
     * Sets the HTTP connector session being serviced by this handler.
     *
     * @param session HTTP connector session
     *
     */
    void setSession(HTTPBindSession session);
}

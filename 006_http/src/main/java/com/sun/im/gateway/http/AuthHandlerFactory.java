/*
 * Builds an authentication handler for a numeric type code and binds it to the given session
 * before returning it; a code of 1 yields SimpleAuthHandler and 2 yields SaslAuthHandler.
 */
package com.sun.im.gateway.http;

import com.sun.im.gateway.http.util.GatewayLog;

public class AuthHandlerFactory {
  public static final int PLAIN_OR_DIGEST = 1;
  public static final int SASL = 2;
  
  public static AuthHandler createAuthHandler(int authHandlerType, HTTPBindSession session) {
    if (GatewayLog.isDebugOn()) {
      GatewayLog.debug("AuthHandlerFactory.createAuthHandler() : " + authHandlerType);
    }
    AuthHandler authHandler = null;
    switch (authHandlerType) {
      case PLAIN_OR_DIGEST:
        authHandler = new SimpleAuthHandler();
        break;
      case SASL:
        authHandler = new SaslAuthHandler();
        break;
      default:
        // Any other code, such as 0 or 3, throws here, so no handler is created and no session is
        // set.
        throw new UnsupportedOperationException("Unknown auth handler requiested : " + 
                                                authHandlerType);
    }
    if (null != authHandler) {
      authHandler.setSession(session);
    }
    
    return authHandler;
    
  }
}

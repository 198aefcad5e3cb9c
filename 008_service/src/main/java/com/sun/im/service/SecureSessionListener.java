package com.sun.im.service;

import java.security.cert.X509Certificate;

/**
 * A session listener asked whether to trust the server's certificate.
 */
public interface SecureSessionListener extends CollaborationSessionListener {

    /**
     * @return true to trust the chain; false ends the login with a
     * CertificateRejectedException
     */
    public boolean onX509Certificate(X509Certificate[] chain);
}

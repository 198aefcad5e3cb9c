package com.sun.im.service;

/**
 * Thrown when the user or the listener did not accept the server's certificate.
 */
public class CertificateRejectedException extends CollaborationException {

    public CertificateRejectedException() {
        super();
    }

    public CertificateRejectedException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying certificate failure as the cause, readable through getCause().
     */
    public CertificateRejectedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

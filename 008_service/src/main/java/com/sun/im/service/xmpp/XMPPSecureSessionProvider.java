/*
 * Opens a TCP connection and wraps it in TLS straight away, so the XMPP stream starts over an
 * encrypted socket. secure builds a TLS context whose only trust manager is a Checker and turns on
 * host name checking. It then runs the handshake within the session timeout and, once the
 * handshake is done, asks the listener about any chain the Checker set aside. Checker records a
 * refused chain instead of failing the handshake, which lets secure close the socket and throw
 * only after the user has answered. connect returns true, which XMPPSession keeps as the session
 * being secure.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CertificateRejectedException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.SecureSessionListener;
import com.sun.im.service.SecurityListener;
import com.sun.im.service.util.HostPort;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.jabberstudio.jso.Stream;
import org.jabberstudio.jso.StreamException;

/**
 * The provider of XMPP sessions over TLS from the first byte (port 5223 unless the server
 * string names one). A certificate chain the Java trust store does not vouch for is shown to
 * the session listener (SecureSessionListener.onX509Certificate) before anything is sent;
 * refused, or with no one to ask, the session fails with CertificateRejectedException.
 */
public class XMPPSecureSessionProvider extends XMPPSessionProvider {

    /**
     * Used by HostPort when the server string carries no port of its own.
     */
    static final int DEFAULT_SECURE_PORT = 5223;

    public XMPPSecureSessionProvider() {
    }

    protected boolean connect(Stream stream, String server, CollaborationSessionListener listener)
            throws IOException, StreamException, CollaborationException {
        // The plain socket comes from the inherited connect(hp). The host name, not the resolved
        // address, goes to secure for the certificate check.
        HostPort hp = new HostPort(server, DEFAULT_SECURE_PORT);
        stream.connect(secure(connect(hp), hp.getHostName(), listener));
        // true marks the session as encrypted, so XMPPSession.authenticate never asks the listener
        // continueInClear.
        return true;
    }

    /**
     * Runs the TLS handshake over a connected socket and checks the server's chain.
     */
    static Socket secure(Socket socket, String host, CollaborationSessionListener listener)
            throws IOException, CollaborationException {
        Checker checker;
        SSLSocket ssl;
        try {
            checker = new Checker();
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] {checker}, null);
            // autoClose true makes closing the SSLSocket close the underlying socket as well,
            // which the later ssl.close() calls rely on.
            ssl = (SSLSocket) ctx.getSocketFactory().createSocket(socket, host,
                    socket.getPort(), true);
        } catch (GeneralSecurityException e) {
            // No SSLSocket exists yet at this point, so the raw socket has to be closed here
            // directly.
            socket.close();
            throw new CollaborationException("No TLS: " + e.getMessage(), e);
        }
        try {
            SSLParameters params = ssl.getSSLParameters();
            // With "HTTPS" identification the default trust manager, given this socket, also
            // matches the certificate against host, and a mismatch surfaces in Checker as a
            // CertificateException like any other.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
            // The handshake is bounded by the session timeout (30000 ms unless changed). Setting 0
            // afterwards removes the read timeout, so the stream's reader can block for as long as
            // the connection is idle.
            ssl.setSoTimeout((int) XMPPSession._timeout);
            ssl.startHandshake();
            ssl.setSoTimeout(0);
        } catch (IOException e) {
            ssl.close();
            throw e;
        }
        // A chain is refused if it was set aside and the listener is not a SecureSessionListener
        // or its onX509Certificate returns false. A chain the default trust manager accepted
        // passes without asking anyone.
        if (checker._untrusted != null && !(listener instanceof SecureSessionListener
                && ((SecureSessionListener) listener).onX509Certificate(checker._untrusted))) {
            ssl.close();
            throw new CertificateRejectedException("The certificate of " + host
                    + " was not accepted");
        }
        // Sent only after the chain is trusted or accepted by the user.
        if (listener instanceof SecurityListener) {
            ((SecurityListener) listener).securityHandshakeComplete();
        }
        return ssl;
    }

    /**
     * Lets the handshake finish and keeps a chain the default trust manager refuses, or one
     * not issued for the host, so the user can be asked without holding up the server.
     */
    static class Checker extends X509ExtendedTrustManager {

        /**
         * Written by checkServerTrusted during startHandshake and read by secure after it returns.
         * Stays null when the default check passed.
         */
        X509Certificate[] _untrusted;

        private X509ExtendedTrustManager _default;

        Checker() throws GeneralSecurityException {
            TrustManagerFactory f = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust store. When several
            // extended managers are returned, the last one is kept.
            f.init((KeyStore) null);
            TrustManager[] tm = f.getTrustManagers();
            for (int i = 0; i < tm.length; i++) {
                if (tm[i] instanceof X509ExtendedTrustManager) {
                    _default = (X509ExtendedTrustManager) tm[i];
                }
            }
        }

        /**
         * Swallowing the exception lets the handshake complete. The chain is kept so secure can
         * put it to the listener afterwards.
         */
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
            try {
                _default.checkServerTrusted(chain, authType, socket);
            } catch (CertificateException e) {
                XMPPSessionProvider.debug("Untrusted certificate: " + e.getMessage());
                _untrusted = chain;
            }
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
            checkServerTrusted(chain, authType, (Socket) null);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType,
                SSLEngine engine) {
            // The engine is not passed on: the check runs as the socket overload with no socket.
            checkServerTrusted(chain, authType, (Socket) null);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // The context only ever acts as a client, so any client chain is refused.
            throw new CertificateException("not a server");
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType,
                SSLEngine engine) throws CertificateException {
            checkClientTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return _default.getAcceptedIssuers();
        }
    }
}

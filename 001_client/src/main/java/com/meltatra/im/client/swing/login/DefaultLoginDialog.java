package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.Orientation;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.AuthenticationException;
import com.sun.im.service.AuthenticationListener;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.SecureSessionListener;
import com.sun.im.service.SecurityListener;
import com.sun.im.service.TimeoutException;
import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.awt.Component;
import java.awt.Cursor;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CompoundName;
import javax.naming.InvalidNameException;
import javax.security.auth.x500.X500Principal;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Default Java Login Dialog. This base class provides connection, SSL, and
 * authentication functionality.
 */
public abstract class DefaultLoginDialog extends AutoOrientationJFrame {

    protected static boolean _exit_on_close = false;

    /**
     * Do we want to encode the password into the properties file?
     */
    public static boolean _encode_password = true;

    /**
     * Are we planning to use SSL for connections made from this dialog
     */
    public static boolean _ssl_connection = false;

    /**
     * If an error occurs it will be stored in this variable
     */
    private int authError = 0;

    /**
     * Constructor
     */
    public DefaultLoginDialog() {
    }

    /**
     * Load default settings.
     */
    public void loadDefaultSettings() {
        String uid = "unknown";
        String pass = "";
        // As an applet, the server comes from the "server" parameter, or else from the host the
        // applet was loaded from.
        if (Manager._is_applet) {
            uid = Manager.getParameter("-uid", "");
            String server = Manager.getParameter("server", "");
            if (server.equals("")) {
                URL u = Manager._applet.getCodeBase();
                if (u != null) {
                    server = u.getHost();
                    System.out.println("APPLET SERVER IS: " + server);
                }
            }

            // Written under the key updateProperties also uses for the selected server.
            Manager.NetLertProperties.put("net.nms", server);
        } else {
            uid = PlatformUtil.getUserName();
        }

        Manager.Out(Manager.NetLertProperties);

        // A user name supplied to Manager takes precedence over the stored one.
        if (Manager._uid != null) {
            setUID(Manager._uid);
        } else {
            setUID(iIMPropsUtil.getStoredUserName(Manager.NetLertProperties,
                    uid));
        }

        // setup the server list
        Vector v = iIMPropsUtil
                .getServerListFromProperty(Manager.NetLertProperties);
        // A server supplied to Manager goes to index 0 so it becomes the first entry. It may also
        // appear again further down the list.
        if (Manager._server != null) {
            v.insertElementAt(Manager._server, 0);
        }

        String[] tmp = new String[v.size()];
        v.copyInto(tmp);
        setServers(tmp);

        // setup the resource list
        Vector rsr = iIMPropsUtil
                .getResourceListFromProperty(Manager.NetLertProperties);
        // A resource supplied to Manager takes precedence in the same way.
        if (Manager._resource != null) {
            rsr.insertElementAt(Manager._resource, 0);
        }

        String[] tmpR = new String[rsr.size()];
        rsr.copyInto(tmpR);
        setResources(tmpR);

        // initialize the SSL and auto login options
        setAllowSSL(PlatformUtil.isJava2());
        // Auto-login is offered unless Manager disables it.
        setAllowAutoLogin(!Manager._disable_auto_logon);

        // Proxy host
        setProxyHost(iIMPropsUtil.getStoredProxyHost(
                Manager.NetLertProperties, null));

        // Proxy port
        setProxyPort(iIMPropsUtil.getStoredProxyPort(
                Manager.NetLertProperties, 0));

        // Proxy user
        setProxyUser(Manager.NetLertProperties.getProperty("net.proxy.user"));

        // Proxy type
        String proxytype = iIMPropsUtil.getStoredProxyType(
                Manager.NetLertProperties, null);

        // The three proxy types are always offered. A recognised stored type is moved to the
        // front, while a missing or unknown one leaves HTTP first.
        Vector vproxy = new Vector(3);
        vproxy.add(ProxyType.TYPE_HTTP_PROXY);
        vproxy.add(ProxyType.TYPE_HTTPS_PROXY);
        vproxy.add(ProxyType.TYPE_SOCKS_PROXY);

        ProxyType storedProxyType = ProxyType.getProxyType(proxytype);
        if (storedProxyType != null) {
            vproxy.remove(storedProxyType);
            vproxy.add(0, storedProxyType);
        }

        setProxyTypes(vproxy);

        // Use proxy
        setUseProxy(iIMPropsUtil.getStoredUseProxyState(
                Manager.NetLertProperties, Manager.useProxySettings));

        // The dialog is shown before the portal override below, so that override is applied to a
        // visible dialog.
        setVisible(true);

        // In a non-applet portal environment, SSL and auto-login are disabled whatever the stored
        // settings say.
        if (!Manager._is_applet && Manager._is_portal_env) {
            setAllowSSL(false);
            setAllowAutoLogin(false);
        }
    }

    /* ---------- Extended Abstract Methods ---------- */

    /**
     * Return the currently-selected resource.
     * 
     * @return The resource.
     */
    public abstract String getResource();

    /**
     * Return the list of resources.
     * 
     * @return The resources.
     */
    public abstract String[] getResources();

    /**
     * Return the currently-selected Server name/address.
     * 
     * @return The server.
     */
    public abstract String getServer();

    /**
     * Return the list of Server names/addresses.
     * 
     * @return The servers.
     */
    public abstract String[] getServers();

    /**
     * Return the currently-typed (or selected) name.
     * 
     * @return The UID.
     */
    public abstract String getUID();

    /**
     * Return the currently-typed password.
     * 
     * @return The password.
     */
    public abstract String getPassword();

    /**
     * Return the currently-selected priority.
     * 
     * @return The priority.
     */
    public abstract int getPriority();

    /**
     * Return the currently-set SSL option.
     * 
     * @return True if SSL is enabled, False otherwise.
     */
    public abstract boolean getUseSSL();

    /**
     * Set the server list
     */
    public abstract void setServers(String[] servers);

    /**
     * Set the resource list
     */
    public abstract void setResources(String[] resources);

    /**
     * Set the UID.
     * 
     * @param uid
     *            The UID
     */
    public abstract void setUID(String uid);

    /**
     * Return the currently-set auto login option.
     * 
     * @return True if auto login is enabled, False otherwise.
     */
    public abstract boolean getAutoLogin();

    /**
     * Enables/Disables the auto login option.
     * 
     * @param enabled
     *            True to enable. False to disable.
     */
    public abstract void setAllowAutoLogin(boolean enabled);

    /**
     * Should SSL be allowed for this connection type?
     * 
     * @param allow
     *            True or false.
     */
    public abstract void setAllowSSL(boolean allow);

    /**
     * Set the SSL option.
     * 
     * @param useSSL
     *            True enables, false disables.
     */
    public abstract void setUseSSL(boolean useSSL);

    /**
     * Method getProxyHost
     */
    public abstract String getProxyHost();

    /**
     * Method setProxyHost
     * 
     * @param host
     */
    public abstract void setProxyHost(String host);

    /**
     * Method getProxyPort
     */
    public abstract int getProxyPort();

    /**
     * Method setProxyPort
     * 
     * @param port
     */
    public abstract void setProxyPort(int port);

    /**
     * Method getProxyType
     */
    public abstract ProxyType getProxyType();

    /**
     * Method setProxyTypes
     * 
     * @param types
     */
    public abstract void setProxyTypes(Vector types);

    /**
     * Method getProxyUser
     */
    public abstract String getProxyUser();

    /**
     * Method setProxyUser
     * 
     * @param user
     */
    public abstract void setProxyUser(String user);

    /**
     * Method getProxyPassword
     */
    public abstract String getProxyPassword();

    /**
     * Returns true is a proxy is being used, false otherwise.
     */
    public abstract boolean getUseProxy();

    /**
     * Method setUseProxy
     * 
     * @param useProxy
     */
    public abstract void setUseProxy(boolean useProxy);

    /* ---------- Extended Instance Methods ---------- */

    public void updateProperties() {
        /*
         * Store the server information. If the server information already
         * exists in the Properties file, it will be replaced.
         */
        Manager.NetLertProperties.put("net.nms", getServer());

        /*
         * Store the resource information. If the resource information already
         * exists in the Properties file, it will be replaced.
         */
        Manager.NetLertProperties.put("net.resource", getResource());

        /*
         * Store the username. If the username already exists in the Properties
         * file, it will be replaced.
         */
        iIMPropsUtil.setStoredUsername(Manager.NetLertProperties, getUID()
                .trim());

        /*
         * Store the password. If the password already exists in the Properties
         * file, it will be replaced.
         */
        iIMPropsUtil.setStoredPassword(Manager.NetLertProperties, new String(
                getPassword()));

        /*
         * Store the priority. If the priority already exists in the Properys
         * file, it will be replaced.
         */
        Manager.setSessionPriority(getPriority());

        // Written as "true"/"false", which connect(Properties) reads case-insensitively.
        Manager.NetLertProperties.put("net.use.ssl", String
                .valueOf(getUseSSL()));

        /*
         * Store the proxy host information. If the value already exists in
         * the Properties file, it will be replaced.
         */
        String host = getProxyHost();
        // A null host removes the stored value, so an old proxy host does not linger.
        if (host != null) {
            Manager.NetLertProperties.put("net.proxy.host", host);
        } else {
            Manager.NetLertProperties.remove("net.proxy.host");
        }

        /*
         * Store the proxy port information. If the value already exists in
         * the Properties file, it will be replaced.
         */
        int port = getProxyPort();
        // The port is kept only when it is positive and a host is set. Otherwise any stored port
        // is removed.
        if (port > 0 && host != null) {
            Manager.NetLertProperties.put("net.proxy.port", Integer
                    .toString(getProxyPort()));
        } else {
            Manager.NetLertProperties.remove("net.proxy.port");
        }

        /*
         * Store the proxy Type. If the value already exists in the
         * Properties file, it will be replaced.
         */
        Manager.NetLertProperties.put("net.proxy.type", getProxyType().getType());

        /*
         * Store the proxy user. If the value already exists in the Properties
         * file, it will be replaced.
         */
        String proxyUser = getProxyUser();
        // Proxy user and password are stored only together with a proxy host.
        if (proxyUser != null && host != null) {
            Manager.NetLertProperties.put("net.proxy.user", proxyUser);
        } else {
            Manager.NetLertProperties.remove("net.proxy.user");
        }

        /*
         * Store the proxy password. If the value already exists in the
         * Properties file, it will be replaced.
         */
        String proxyPassword = getProxyPassword();
        if (proxyPassword != null && host != null) {
            Manager.NetLertProperties.put("net.proxy.password", proxyPassword);
        } else {
            Manager.NetLertProperties.remove("net.proxy.password");
        }

        Manager.NetLertProperties.put("net.use.proxy", StringUtility
                .getBooleanString(getUseProxy()));
    }

    /**
     * To Connect user using this server
     * 
     * @return null if connected OK, otherwise a String with a failure reason
     */
    protected String connect() {
        Manager.Out("   DEBUG: connect()");

        // An empty server stops here, before any properties are changed or saved.
        if (getServer() == null || getServer().equals("")) {
            String msg = defaultLoginDialogBundle
                    .getString("DefaultLoginDialog_invalid_server_address");
            return msg;
        }

        // Slot 0 always holds the selected server, and each other entry keeps its list position
        // plus one. The selected entry's own slot is skipped, so with list [a,b,c] and b selected
        // the result is net.nms0=b, net.nms1=a, net.nms3=c. In that case net.nms2 keeps whatever
        // value it had before.
        String[] list = getServers();
        Manager.NetLertProperties.put("net.nms" + Integer.toString(0),
                getServer());
        for (int n = 0; n < list.length; n++) {
            if (!getServer().equals(list[n])) {
                Manager.NetLertProperties.put("net.nms"
                        + Integer.toString(n + 1), list[n]);
            }
        }

        // Resources are numbered with the same scheme as servers.
        list = getResources();
        Manager.NetLertProperties.put("net.resource" + Integer.toString(0),
                getResource());
        for (int n = 0; n < list.length; n++) {
            if (!getResource().equals(list[n])) {
                Manager.NetLertProperties.put("net.resource"
                        + Integer.toString(n + 1), list[n]);
            }
        }

        // Properties are updated before saving so that the file reflects the current dialog
        // values.
        updateProperties();

        // Settings are saved before connecting, so they persist even if the login then fails.
        iIMPropsUtil.saveNetLertProperties(Manager.NetLertProperties,
                Manager._propFileName, getAutoLogin(), _encode_password);

        Manager._auto_logon = getAutoLogin();

        return connect(Manager.NetLertProperties);
    }

    public String connect(Properties p) {
        Manager.Out("   DEBUG: START CONNECT() ", true);

        try {
            if (p == null) {
                p = new Properties();
            }

            // The supplied properties replace the global set for everything that follows.
            Manager.NetLertProperties = p;

            String ssl = Manager.NetLertProperties
                    .getProperty("net.use.ssl");
            // Only the string "true" (any case) turns SSL on. A missing or other value means plain
            // connection.
            if ("true".equalsIgnoreCase(ssl)) {
                Manager._use_ssl = true;
            } else {
                Manager._use_ssl = false;
            }

            // initManager runs after _use_ssl is set, so it sees the chosen mode.
            Manager.initManager();

        } catch (Exception e) {
            Manager.Out("connect e: " + e);
            authError = 5;
            return defaultLoginDialogBundle
                    .getString("DefaultLoginDialog_return_unknown_exception");
        }

        return login();
    }

    /**
     * To Connect user using this server
     * 
     * @return null if connected OK, otherwise a String with a failure reason
     */
    public String login() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try {
            CollaborationSessionListener l = new SecureListener(this);
            Manager.login(l);
        } catch (java.net.UnknownHostException uhe) {
            Manager.Out("connect uhe: " + uhe);
            // authError codes: 1 unknown host, 2 authentication, 3 timeout or protocol, 4 I/O, 5
            // anything else.
            authError = 1;
            return defaultLoginDialogBundle
                    .getString("DefaultLoginDialog_unknown_host_exception");
        } catch (AuthenticationException ae) {
            Manager.Out("connect ae: " + ae);
            authError = 2;
            return defaultLoginDialogBundle
                    .getString("DefaultLoginDialog_return_auth_exception");
        } catch (TimeoutException te) {
            Manager.Out("timeout: " + te.getMessage());
            authError = 3;
            return defaultLoginDialogBundle
                    .getString("DefaultLoginDialog_return_timeout_exception");
        } catch (CollaborationException ce) {
            ce.printStackTrace();
            Manager.Out("error: " + ce.getMessage());
            authError = 3;
            return defaultLoginDialogBundle
                    .getString("DefaultLoginDialog_return_protocol_exception");
        } catch (java.io.IOException ioe) {
            Manager.Out("connect ioe: " + ioe);
            authError = 4;
            return defaultLoginDialogBundle
                    .getString("DefaultLoginDialog_return_connect_exception");
        } catch (Exception e) {
            Manager.Out("connect e: " + e);
            authError = 5;
            return defaultLoginDialogBundle
                    .getString("DefaultLoginDialog_return_unknown_exception");
        } finally {
            // The wait cursor is restored on every path, including each early return.
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }

        if (Manager._session != null) {
            Manager.Out("ICAPI Login was successful \n");
        }

        // A failure to load the main UI is logged but does not turn a successful login into a
        // failure.
        try {
            loadNetLert(Manager.flavor);
        } catch (Exception e) {
            Manager.Out("Failed to load the NetLert Views " + e.toString());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Return the auth error
     * 
     * @return auth error
     */
    public int getAuthError() {
        // This stays 0 until a failure occurs and is not cleared by a later successful login.
        return authError;
    }

    /**
     * Load the NetLert User Interface
     */
    protected void loadNetLert(final int flavor) {
        // The UI is built on the Swing event thread, not on the thread that performed the login.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                iIM.loadNetLert(flavor);
            }
        });
    }

    /**
     * @see java.awt.Component#addNotify
     */
    public void addNotify() {
        Manager.Out("DEBUG: DefaulLoginDialog.addNotify()");
        // Orientation is applied after super.addNotify, once the frame has been made displayable.
        super.addNotify();

        // componentOrientation
        Orientation.apply(this);
    }

    /**
     * @see java.awt.Component#setVisible
     */
    public void setVisible(boolean b) {
        Manager.Out("DEBUG: DefaulLoginDialog.setVisible()");
        super.setVisible(b);
    }

    /**
     * @see java.awt.Component#validate
     */
    public void validate() {
        Manager.Out("DEBUG: DefaulLoginDialog.validate()");
        super.validate();
    }

    /**
     * @see java.awt.Component#validateTree
     */
    protected void validateTree() {
        Manager.Out("DEBUG: DefaulLoginDialog.validateTree()");
        super.validateTree();
    }

    /**
     * SSL Certificate handling callback.
     */
    public static boolean showCertificate(X509Certificate[] chain,
            Component parent, String server) {
        /*
         * Serial numbers of the certificates the user chose to trust.
         */
        LinkedList trustedCerts = new LinkedList();
        // This method is static, so it builds its own bundle rather than relying on the class
        // field.
        SafeResourceBundle defaultLoginDialogBundle = new SafeResourceBundle(
                "com.meltatra.im.client.swing.login.login");

        boolean trust = false;
        BigInteger sn = null;
        // An empty chain leaves sn null, so nothing is recorded as trusted after the prompt.
        if (chain.length > 0) {
            sn = chain[0].getSerialNumber();
            if (trustedCerts.contains(sn)) {
                // already trusted
                return true;
            }
        }

        try {
            boolean firstCert = true;
            StringBuffer chainS = new StringBuffer();
            chainS
                    .append(defaultLoginDialogBundle
                            .getString("DefaultLoginDialog_ssl_certificate_alert"));
            chainS.append(StringUtility.lineSeparator);
            chainS.append("-------------" + StringUtility.lineSeparator);
            DateFormat dfmt = new SimpleDateFormat();
            for (int i = 0; i < chain.length; i++) {
                try {
                    // A validity failure does not reject the certificate. It only adds a warning
                    // line, and the user still decides.
                    chain[i].checkValidity();
                } catch (CertificateNotYetValidException e) {
                    chainS
                            .append(defaultLoginDialogBundle
                                    .getString("DefaultLoginDialog_ssl_cert_not_yet_valid"));
                    chainS.append(StringUtility.lineSeparator);
                } catch (CertificateExpiredException e) {
                    chainS
                            .append(defaultLoginDialogBundle
                                    .getString("DefaultLoginDialog_ssl_cert_expired"));
                    chainS.append(StringUtility.lineSeparator);
                }

                // Only the first certificate, the server's own, is checked against the host name.
                // Issuer certificates are only displayed.
                if (firstCert) {
                    if (!checkIdentity(chain[i], server)) {
                        chainS
                                .append(defaultLoginDialogBundle
                                        .getString("DefaultLoginDialog_ssl_identity_check_failed"));

                        chainS.append(StringUtility.lineSeparator);
                    }
                    firstCert = false;
                }

                chainS
                        .append(StringUtility.substitute(
                                defaultLoginDialogBundle
                                        .getString("DefaultLoginDialog_ssl_issuer_dn"),
                                "__MACRO__", chain[i].getIssuerDN().toString()));
                chainS.append(StringUtility.lineSeparator);

                chainS
                        .append(StringUtility
                                .substitute(
                                        defaultLoginDialogBundle
                                                .getString("DefaultLoginDialog_ssl_subject_dn"),
                                        "__MACRO__", chain[i].getSubjectDN()
                                                .toString()));
                chainS.append(StringUtility.lineSeparator);

                String validity = defaultLoginDialogBundle
                        .getString("DefaultLoginDialog_ssl_validity");
                validity = StringUtility.substitute(validity, "__BEGIN__",
                        dfmt.format(chain[i].getNotBefore()));
                validity = StringUtility.substitute(validity, "__END__", dfmt
                        .format(chain[i].getNotAfter()));

                chainS.append(validity + StringUtility.lineSeparator);
                chainS.append("-------------" + StringUtility.lineSeparator);
            }

            chainS
                    .append(defaultLoginDialogBundle
                            .getString("DefaultLoginDialog_ssl_do_you_trust"));

            int choice = JOptionPane.NO_OPTION;
            String yesOption = defaultLoginDialogBundle
                    .getString("DefaultLoginDialog_yes");
            String noOption = defaultLoginDialogBundle
                    .getString("DefaultLoginDialog_no");

            // The return value is the index of the chosen label. Index 0 ("yes") equals
            // YES_OPTION. Closing the dialog returns CLOSED_OPTION, which counts as not trusted.
            // "No" is the default button.
            choice = JOptionPane.showOptionDialog(parent, chainS.toString(),
                    defaultLoginDialogBundle.getString("SSL_Status"),
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE,
                    null, new Object[] { yesOption, noOption }, noOption);
            trust = (choice == JOptionPane.YES_OPTION);
            if (trust && sn != null) {
                trustedCerts.add(sn);
            }
        } catch (Exception e) {
            // Any failure while building or showing the prompt leaves trust false, so the
            // certificate is refused.
            e.printStackTrace();
        }

        return trust;
    }

    /**
     * subjectAltName dNSName entries are tried first. The subject CN is consulted only when none
     * of them matched, or when the certificate has no such extension.
     */
    private static boolean checkIdentity(X509Certificate cert, String server) {
        boolean ret = checkSubjectAltName(cert, server);
        if (!ret) {
            ret = checkCN(cert, server);
        }
        return ret;
    }

    private static boolean checkSubjectAltName(X509Certificate cert,
            String server) {
        boolean ret = false;
        // GeneralName type of a dNSName entry
        Integer dnsName = new Integer(2);
        try {
            Collection c = cert.getSubjectAlternativeNames();
            // A null result means the certificate has no subjectAltName extension. Returning false
            // here lets checkIdentity fall back to the CN.
            if (c == null) {
                return ret;
            }

            Iterator itr = c.iterator();

            while (itr.hasNext()) {
                // Each entry is a two-element list: the Integer GeneralName type, then its value.
                // Entries of other types are skipped.
                List list = (List) itr.next();
                if (dnsName.equals(list.get(0))) {
                    String fromCert = list.get(1).toString();
                    if (server.equalsIgnoreCase(fromCert)
                            || checkWildCardedDNSName(server, fromCert)) {
                        ret = true;
                        break;
                    }
                }
            }

        } catch (CertificateParsingException cpe) {
        }
        return ret;
    }

    /**
     * The subject DN is parsed as a comma-separated, quote- and escape-aware name. Every CN
     * component is tried, so a certificate with several CNs matches if any one does.
     */
    private static boolean checkCN(X509Certificate cert, String server) {
        X500Principal p = cert.getSubjectX500Principal();

        Properties prop = new Properties();
        prop.setProperty("jndi.syntax.direction", "right_to_left");
        prop.setProperty("jndi.syntax.separator", ",");
        prop.setProperty("jndi.syntax.separator.typeval", "=");
        prop.setProperty("jndi.syntax.escape", "\\");
        prop.setProperty("jndi.syntax.separator.ava", "+");
        prop.setProperty("jndi.syntax.beginquote", "\"");
        prop.setProperty("jndi.syntax.endquote", "\"");

        try {
            CompoundName name = new CompoundName(p.getName(), prop);
            Enumeration enu = name.getAll();

            while (enu.hasMoreElements()) {
                // Components are lowercased before the "cn=" prefix test, so "CN=" and "cn=" are
                // treated alike.
                String rdn = enu.nextElement().toString().toLowerCase();
                if (rdn.startsWith("cn=")) {
                    rdn = rdn.substring(3);
                    // A quoted CN value is compared without its surrounding quotes.
                    if (rdn.startsWith("\"") && rdn.endsWith("\"")) {
                        rdn = rdn.substring(1, rdn.length() - 1);
                    }

                    if (server.equalsIgnoreCase(rdn)) {
                        return true;
                    }
                }
            }
        } catch (InvalidNameException e) {
        }

        return false;
    }

    /**
     * A name matches only with the same number of dot-separated labels, and a "*" label in the
     * certificate matches exactly one whole label at any position. For example, "chat.example.com"
     * matches "*.example.com", but "a.chat.example.com" does not (4 labels against 3). A label
     * such as "c*" is compared literally. StringTokenizer drops empty labels, so a trailing dot
     * does not change the count.
     */
    private static boolean checkWildCardedDNSName(String server, String fromCert) {
        StringTokenizer st1 = new StringTokenizer(server, ".");
        StringTokenizer st2 = new StringTokenizer(fromCert, ".");

        boolean ret = true;
        if (st1.countTokens() != st2.countTokens()) {
            ret = false;
        } else {
            while (st1.hasMoreTokens()) {
                // Both tokenizers have the same count here, so taking st2 first still keeps the
                // two labels aligned.
                String tempTok2 = st2.nextToken();
                String tempTok1 = st1.nextToken();
                if (!tempTok2.equals("*")
                        && !tempTok2.equalsIgnoreCase(tempTok1)) {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    static SafeResourceBundle defaultLoginDialogBundle = new SafeResourceBundle(
            "com.meltatra.im.client.swing.login.login");

    /**
     * SecureListener class
     */
    class SecureListener implements SecureSessionListener, SecurityListener,
            AuthenticationListener {
        private Component _parent = null;

        SecureListener(Component parent) {
            _parent = parent;
        }

        /**
         * The server field may hold a URL or a plain host, optionally with a port. Only the host
         * part is compared with the certificate.
         */
        public boolean onX509Certificate(X509Certificate[] chain) {
            String fserver = DefaultLoginDialog.this.getServer();
            String server = null;
            try {
                URL url = new URL(fserver);
                server = url.getHost();
            } catch (MalformedURLException nfuEx) {
                // Port 0 is a placeholder, since only the host name is used here.
                server = new HostPort(DefaultLoginDialog.this.getServer(), 0)
                        .getHostName();
            }

            return showCertificate(chain, _parent, server);
        }

        public void onError(CollaborationException e) {
            return;
        }

        /**
         * Returning false when SSL was requested stops the session from continuing unencrypted if
         * TLS cannot be set up.
         */
        public boolean continueInClear() {
            Manager.Out("DEBUG:continueInClear()");
            return !Manager._use_ssl;
        }

        public void securityHandshakeComplete() {
            Manager.Out("DEBUG:securityHandshakeComplete()");
            // Records that the TLS handshake actually finished, as distinct from SSL merely being
            // requested.
            Manager.usingTLS = true;
        }

        /**
         * TLS is always requested. Whether plain text is acceptable is decided separately in
         * continueInClear.
         */
        public boolean useTLS() {
            Manager.Out("DEBUG:useTLS()");
            return true;
        }

        public int useAuthenticationMechanism(String[] mechanisms) {
            Manager.Out("DEBUG:useAuthenticationMechanism()");
            // Always picks the first mechanism the server offers.
            return 0;
        }

        public void authenticationComplete() {
            Manager.Out("DEBUG:authenticationComplete");
        }
    }
}

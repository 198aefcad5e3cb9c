/*
 * Acts as the client's static hub: it holds configuration flags, parameter and property keys,
 * entitlement switches and the handles of the collaboration session and its services, and all of
 * them are shared as public static fields. The expected order is initManager, then login, and exit
 * at the end. initManager picks a session provider class from the server address and proxy
 * settings and builds the session factory. login then opens the session through that factory,
 * caches each service handle, loads the user's settings and applies the profile policy. exit logs
 * out on a background thread while a dialog lets the user abort. The remaining members wrap log4j
 * logging, launch received files, and read login priority labels from a resource bundle.
 */
package com.meltatra.im.client.manager;

import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.swing.archive.ArchiveBean;
import com.meltatra.im.client.swing.login.ProxyType;
import com.meltatra.im.client.util.BrowserLauncher;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SoundUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.NewsService;
import com.sun.im.service.NotificationService;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PresenceService;
import com.sun.im.service.StreamingService;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;
import com.sun.im.service.util.Worker;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This is the main class that initializes the NetLetClient. Most of the
 * functionality in the NetletClient is accessed by getting the objects from
 * this class and using the API in the CollaborationService.jar
 */

public class Manager {

    // =========================================================================
    //
    // XMPP client services that are of use to the GUI.
    //
    // =========================================================================

    public static com.sun.im.service.CollaborationSession _session = null;

    /**
     * Service handles taken from _session by login. They stay null until login has run, and exit
     * clears only _session, not these handles.
     */
    public static com.sun.im.service.PresenceService _presenceSession = null;

    public static com.sun.im.service.NewsService _newsSession = null;

    public static com.sun.im.service.NotificationService _messageSession = null;

    public static com.sun.im.service.PersonalStoreService _personalStoreSession = null;

    public static com.sun.im.service.ConferenceService _conferenceSession = null;
    
    public static com.sun.im.service.StreamingService _streamingService = null;

    /**
     * Loaded by login from the current profile and replaced by an empty Properties when that
     * returns null. saveAllPropertiesToServer works on a clone of it.
     */
    public static Properties userSettings = null;

    /**
     * Created lazily by the first initManager call with NUM_WORKER_THREADS threads, and kept for
     * every later call.
     */
    public static Worker worker = null;

    // =========================================================================
    //
    // Some configuration parameters & application flavors
    //
    // =========================================================================

    public static Properties NetLertProperties = new Properties();

    public static boolean INIT_CALLED = false;

    /**
     * Message kind codes with distinct values from 0 to 9, one per constant in this group.
     */
    public static final int TOPIC = 0;

    public static final int ALERT = 1;

    public static final int ROOM = 2;

    public static final int CHAT = 3;

    public static final int TIMED_TOPIC = 4;

    public static final int TIMED_ALERT = 5;

    public static final int VIEW = 6;

    public static final int MSG_FORWARD = 7;

    public static final int WHITEBOARD = 8;

    public static final int BOT_ALERT = 9;

    public static boolean MODERATED_FEATURE = true;

    public static final String MODERATED_NOTE = "MODERATED";

    public static int MAX_MODERATED_TABLE_ITEMS = 100; // Maximum number of
    // moderated chat messages in the table

    public static boolean SHOW_POSTED_USER = true; // When false, hides referer
    // info for public messages in
    // moderated chat

    public static boolean TRY_LDAP_LOGIN = false; // LDAP login is disabled by
    // default

    public static boolean ALLOW_ALERT_ONLY = false; // Only allows alerts
    /**
     * Defaults to true. When set, initManager turns off the Windows JNI link, getParameter reads
     * from _applet, openLink goes through the applet context, and exit hides the applet instead of
     * ending the JVM.
     */
    public static boolean _is_applet = true; // Disables certain actions that

    // the applet is not allowed
    // to do.

    public static boolean _is_portal_env = false; // Disables certain actions

    // if in portal environment

    public static boolean _is_portal_secure = false;

    /**
     * getSessionProviderClassName reads this to pick the secure provider or to add usessl=true to
     * a proxy URL. That method also forces it to true when the server address is an https URL.
     */
    public static boolean _use_ssl = false;

    public static boolean usingTLS = false;

    public static boolean _register = false;

    public static boolean _use_ssl_optional = false;

    /**
     * login resets this to false when SERVER_ARCHIVE_ENABLED is false. When it stays true, login
     * registers the ArchiveBean factory on the first login only.
     */
    public static boolean _archive_control = false;

    public static String _server = null;

    public static String _resource = null;

    public static String _uid = null;

    /**
     * When non-empty, login appends it to the user address, and an HTTP-bind server URL gets a to=
     * parameter built from it.
     */
    public static String _domain = null;

    public static String _token = null;

    public static String _documentBase = null;

    /**
     * Null until initManager first runs, so login depends on initManager having run. Each call to
     * initManager closes the previous factory before replacing it.
     */
    private static CollaborationSessionFactory _CollabFactory;
    
    /**
     * Only stored and returned by setSessionPriority and getSessionPriority in this class.
     */
    private static int _priority = 0;

    public static String contactFontName = "SansSerif";

    public static int contactFontSize = 12;

    public static Color contactFontColor = Color.black;

    public static Color contactBackColor = Color.white;

    public static boolean SHOW_ONLY_OFFLINE = true;

    public static boolean SHOW_PENDING_CONTACTS = true;

    public static boolean useProxySettings = false;

    public static String proxyServer = null;

    public static String proxyType = null;

    /**
     * In the proxy provider path a value of zero or less falls back to 110. In the direct path it
     * is written unchanged into the keepalive system property.
     */
    public static long keepAlive = 0;

    public static int CHAT_VIEW_BUFFER = 15000;

    public static boolean AUTO_EXECUTE = false;
    
    /**
     * Read only when initManager creates the worker, so a later change does not resize an existing
     * worker.
     */
    public static int NUM_WORKER_THREADS = 2;

    public static String _propFileName = "messenger.properties";

    public static boolean _disable_auto_logon = false;

    public static boolean _auto_logon = false;

    /**
     * When non-null, openLink prefixes every link with this value followed by "/redirect/".
     */
    public static String gateway_url = null;
    
    // =========================================================================
    //
    // Static attributes
    //
    // =========================================================================

    public static Applet _applet = null;

    /**
     * isAttachment matches this marker anywhere in a string, not only at its start.
     */
    public static final String ATTACHMENT_KEY = "attachment:///";

    /**
     * Error category codes from 1 to 5, one per constant in this group.
     */
    public static final int UNKNOWNHOST_EXCEPTION = 1;

    public static final int AUTH_EXCEPTION = 2;

    public static final int NET_EXCEPTION = 3;

    public static final int IO_EXCEPTION = 4;

    public static final int UNKNOWN_EXCEPTION = 5;

    public static final String START_MACRO = "${attr:", END_MACRO = "}";

    public static final String DISPLAYNAME_MACRO = "{displayname}";

    public static final String DOMAINNAME_MACRO = "{domainname}";
    
    public static final String STATUS_MACRO = "{status}";

    /**
     * Keys into NetLertProperties. login reads USER, RESOURCE, NMS and PASS, and
     * getSessionProviderClassName reads NMS, USE_PROXY and the PROXY_* keys.
     */
    public final static String PASS = "net.password";

    public final static String NMS = "net.nms";

    public final static String RESOURCE = "net.resource";

    public final static String USER = "net.user";

    public final static String USE_SSL = "net.use.ssl";

    public final static String USER_ENV_VAR = "net.user.property";

    public final static String SHOW_INVISIBLE_INFO_DIALOG = "net.infodialog.property";

    public final static String ID_USER_CACHE = "net.user.cache";

    public final static String PROXY_HOST = "net.proxy.host";

    public final static String PROXY_PORT = "net.proxy.port";

    public final static String PROXY_TYPE = "net.proxy.type";

    public final static String PROXY_USER = "net.proxy.user";

    public final static String PROXY_PASSWORD = "net.proxy.password";

    public final static String USE_PROXY = "net.use.proxy";

    /**
     * Bundle key prefixes that get a numeric index appended, so entry 0 is PRIORITY_TEXT + "0".
     * These three fields are not final.
     */
    public static String PRIORITY_TEXT = "LoginDialog_priority_text";

    public static String PRIORITY_VALUE = "LoginDialog_priority_value";

    public static String PRIORITY_DEFAULT = "LoginDialog_priority_default_index";

    /**
     * Names of launch parameters, read through getParameter either from the applet or from
     * WebStartManager.
     */
    public static final String PARAM_SERVER = "server";

    public static final String PARAM_RESOURCE = "resource";

    public static final String PARAM_PRIORITY = "priority";

    public static final String PARAM_REGISTER = "register";

    public static final String PARAM_DEBUG = "debug";

    public static final String PARAM_UID = "uid";

    public static final String PARAM_DOMAIN = "domain";

    public static final String PARAM_TOKEN = "token";

    public static final String PARAM_SECURE = "secure";

    public static final String PARAM_HELP_CODEBASE = "help_codebase";

    public static final String PARAM_USESSL = "usessl";

    public static final String PARAM_MAX_TABLE_ITEMS = "modchat_maxtableitems";

    public static final String PARAM_LOGCONFIG = "logconfig";

    public static final String PARAM_POSTED_USER = "modchat_showpostuser";

    public static final String PARAM_TRY_LDAP = "try_ldap_login";

    public static final String PARAM_ALLOW_ALERT_ONLY = "allow_alert_only";

    public static final String PARAM_MBEAN = "mbean";

    public static final String PARAM_FLAVOR = "flavor";

    public static final String PARAM_ARCHIVE_CONTROL = "archive_control";

    public static final String PARAM_CALREMINDER = "calendar_alert";
    
    public static final String PARAM_AUTOINVITE = "autoinvite";
    
    public static final String PARAM_AUTOJOIN = "autojoin";
    
    public static final String PARAM_LOCALE = "locale";
    
    public static final String PARAM_FORCE_ORIENTATION = "force_orientation";
    
    public static final String PARAM_GATEWAY_URL = "gateway_url";
    
    /**
     * The orientation values.
     */
    public static final String ORIENTATION_RTL = "rtl";
    public static final String ORIENTATION_LTR = "ltr";

    /**
     * The name of the properties file where all the applet parameters are stored
     */
    public static final String APPLET_PARAMETER_FILENAME = "parameters.properties";

    /**
     * moderated chat parameters
     */
    public static final String PARAM_MODERATED_CHAT = "modchat_enable";
    public static final String PARAM_ALLOW_ATTACHMENTS = "allow_attachments";

    /**
     * Paramters for connection
     */
    public static final String PARAM_PROXY = "proxy";
    public static final String PARAM_PROXY_TYPE = "proxy_type";
    public static final String PARAM_KEEP_ALIVE = "keepalive";

    /**
     * Document base of the applet
     */
    public static final String PARAM_DOCUMENT_BASE = "document_base";

    // =========================================================================
    //
    // Supported entitlement policies.
    //
    // =========================================================================

    public static boolean ALLOW_PRESENCE_ACCESS = true;

    public static boolean ALLOW_PRESENCE_CHANGES = true;

    public static boolean ALLOW_PRESENCE_PUBLISH = true;

    public static boolean ALLOW_SETTINGS_CHANGES = true;

    public static boolean ALLOW_CHAT = true;

    public static boolean ALLOW_ROOM_ACCESS = true;

    public static boolean ALLOW_ROOM_MANAGEMENT = true;

    public static boolean ALLOW_MODERATE = true;

    public static boolean ALLOW_SEND_ALERTS = true;

    public static boolean ALLOW_RECEIVE_ALERTS = true;

    public static boolean ALLOW_NEWS_ACCESS = true;

    public static boolean ALLOW_NEWS_MANAGEMENT = true;

    public static boolean ALLOW_ATTACHMENTS = true;

    public static boolean ALLOW_POLLS = true;

    public static boolean ALLOW_RECEIVE_POLLS = true;

    public static boolean ALLOW_CONTACT_MANAGEMENT = true;

    public static boolean ALLOW_INVITE_OTHERS = true;

    // =========================================================================
    //
    // Supported flags & flavors
    //
    // =========================================================================

    public final static String DEBUG_ALL = "ALL";

    public final static String DEBUG_API = "API";

    public final static String DEBUG_XMPPTRAFIC = "XMPPTRAFFIC";

    public final static String DEBUG_CLIENT = "CLIENT";

    /**
     * Flavor tags, which initFlavor compares without regard to case.
     */
    public static final String FLAVOR_TAG_ALL = "ALL";

    public static final String FLAVOR_TAG_IM = "IM";

    public static final String FLAVOR_TAG_NEWS = "NEWS";

    public static final String FLAVOR_TAG_POPUP = "POPUP"; // Flavor switch that

    // enables the
    // AllowAlertOnly
    // policy.

    public static final String FLAVOR_TAG_CHAT = "CHAT";

    public static final String FLAVOR_TAG_POLL = "POLL";

    /**
     * Numeric flavor codes stored in flavor by initFlavor. The ALL tag maps back to
     * FLAVOR_DEFAULT.
     */
    public static final int FLAVOR_DEFAULT = 0;

    public static final int FLAVOR_IM = 1;

    public static final int FLAVOR_NEWS = 2;

    public static final int FLAVOR_POPUP = 3;

    public static final int FLAVOR_CHAT = 4;

    public static final int FLAVOR_POLL = 5;

    public static int flavor = Manager.FLAVOR_DEFAULT;

    /**
     * login clears _archive_control whenever this is false.
     */
    public static boolean SERVER_ARCHIVE_ENABLED = false;

    public static boolean SERVER_EMAIL_ARCHIVE_ENABLED = false;

    /**
     * An array of entitlement policy keys and the values they match to in the
     * profile attribute
     */
    static final String[][] policyPairs = {
            { "version", "1.0" },
            { "allow_alert_only.bool", "sunIMAllowAlertOnly" },
            { "allow_file_transfer.bool", "sunIMAllowFileTransfer" },
            { "enable_moderator.bool", "sunimenablemoderator" },
            { "flavor.token", "sunimflavor" },
            { "allow_presence_access.bool", "sunPresenceAllowAccess" },
            { "allow_settings_changes.bool", "sunIMAllowUserSettings" },
            { "allow_chat.bool", "sunIMAllowChat" },
            { "allow_invite_others.bool", "sunIMAllowChatInvite" },
            { "allow_room_access.bool", "sunIMAllowForumAccess" },
            { "allow_room_management.bool", "sunIMAllowForumManage" },
            { "allow_moderate.bool", "sunIMAllowForumModerate" },
            { "allow_send_alerts.bool", "sunIMAllowAlertsSend" },
            { "allow_receive_alerts.bool", "sunIMAllowAlertsAccess" },
            { "allow_news_access.bool", "sunIMAllowNewsAccess" },
            { "allow_news_management.bool", "sunIMAllowNewsManage" },
            { "allow_polls.bool", "sunIMAllowPollingSend" },
            { "allow_receive_polls.bool", "sunIMAllowPollingAccess" },
            { "allow_contact_management.bool", "sunIMAllowContactListManage" },
            { "allow_presence_changes.bool", "sunPresenceAllowManage" },
            { "allow_presence_publish.bool", "sunPresenceAllowPublish" },
            { "enable_archive.bool", "sunIMArchiveEnabled" },
            { "enable_email_archive.bool", "sunEmailIMArchiveEnabled" } };

    public static final String LOCAL_CACHE_DIR = ".sunmsgr";

    /**
     * Initizlies the flavour of the application. The flavor is set passed as a
     * command line parameter.
     */
    public static void initFlavor(String flavor) {
        // flavor must be non-null, because each branch calls equalsIgnoreCase on it. Matching
        // ignores case, so "popup" and "POPUP" both pick FLAVOR_POPUP.
        Out("INIT flavor:" + flavor);
        if (flavor.equalsIgnoreCase(FLAVOR_TAG_IM)) {
            Manager.flavor = FLAVOR_IM;
        } else if (flavor.equalsIgnoreCase(FLAVOR_TAG_NEWS)) {
            Manager.flavor = FLAVOR_NEWS;
        } else if (flavor.equalsIgnoreCase(FLAVOR_TAG_ALL)) {
            Manager.flavor = FLAVOR_DEFAULT;
        } else if (flavor.equalsIgnoreCase(FLAVOR_TAG_CHAT)) {
            Manager.flavor = FLAVOR_CHAT;
        } else if (flavor.equalsIgnoreCase(FLAVOR_TAG_POPUP)) {
            Manager.flavor = FLAVOR_POPUP;
            // Only the POPUP tag turns alert-only mode on, and no branch here turns it back off.
            Manager.ALLOW_ALERT_ONLY = true;
        } else if (flavor.equalsIgnoreCase(FLAVOR_TAG_POLL)) {
            Manager.flavor = FLAVOR_POLL;
        } else {
            // An unrecognised tag leaves Manager.flavor at its previous value.
            System.err.println("Unsupported flavor: " + flavor);
        }
    }

    /**
     * Initializes the core components of the application and must be called
     * before accessing the services from other classes. Normally order of
     * methods that must be called are 1. Manager:initManager 2.
     * Manager:login(....) 3. Manager:session.setGUIActive(true)
     */
    public final static synchronized void initManager() throws Exception {

        // The worker is kept across repeated initManager calls, so its thread count is fixed by
        // the first call.
        if (null == worker) {
        	worker = new Worker(NUM_WORKER_THREADS);
        }
        
        // In applet mode the Windows JNI link is turned off, which makes isFileLaunchable and
        // launchFile use their suffix-based paths.
        if (_is_applet) {
            JNILink.USE_WIN_JNI = false;
        }

        // Closing the old factory first means a second initManager call does not leave two
        // factories open.
        if (null != _CollabFactory) {
            _CollabFactory.close();
        }
        boolean useHttpProvider = false;
        // getSessionProviderClassName may rewrite the NMS property and set JVM-wide proxy and
        // keepalive system properties. The server, domain, SSL and proxy settings must therefore
        // be in place before initManager is called.
        _CollabFactory = new CollaborationSessionFactory(
                getSessionProviderClassName());

    }

    @SuppressWarnings("rawtypes")
    private static Map parseQuery(String query) {
        // Splits the query on '&' and each pair at its first '='. Pairs with no '=' or with the
        // '=' at index 0 are skipped. Only values are URL-decoded, and a repeated key keeps its
        // last value. For example, "to=a%40b&x" gives {to=a@b}. A null query gives an empty map.
        HashMap attributes = new HashMap();
        if (query != null) {
            StringTokenizer st = new StringTokenizer(query, "&");
            while (st.hasMoreTokens()) {
                String avp = st.nextToken();
                int eqi = avp.indexOf("=");
                if (eqi > 0 && eqi < avp.length()) {
                    try {
                        String val = URLDecoder.decode(avp.substring(eqi + 1),
                                "UTF-8");
                        attributes.put(avp.substring(0, eqi), val);
                    } catch (UnsupportedEncodingException uee) {
                        // Ignore
                    }
                }
            }
        }
        return attributes;
    }

    private static String getSessionProviderClassName() {
        // Picks one of three routes: an http or https NMS URL uses HTTP bind, proxy settings use
        // the proxy provider, and anything else uses direct XMPP, optionally over SSL.
        String className = "com.sun.im.service.xmpp.XMPPSessionProvider";
        String server = (String) NetLertProperties.get(NMS);

        URL url = null;
        boolean isURL = false;
        // A server string that does not parse as a URL, such as a bare host name, is not an error.
        // It simply leaves isURL false and falls through to the other branches.
        if (null != server) {
            try {
                url = new URL(server);
                isURL = true;
            } catch (MalformedURLException e) {
            }
        }

        if (isURL
                && (url.getProtocol().equals("http") || url.getProtocol()
                        .equals("https"))) {
            className = "com.sun.im.service.xmpp.httpbind.HTTPBindSessionProvider";
            String params = "";
            String query = url.getQuery();
            // The domain becomes the to= parameter only when the server URL does not already carry
            // a "to" key in its query.
            if (null != _domain && _domain.length() > 0) {
                @SuppressWarnings("rawtypes")
                Map map = parseQuery(query);
                if (!map.containsKey("to")) {
                    params = "to=" + _domain;
                }
            }
            // For https the HTTPS connection provider is named in the parameters, and _use_ssl is
            // forced on for the rest of the session setup.
            if (url.getProtocol().equals("https")) {
                if (params.length() > 0) {
                    params = params + "&";
                }
                params = params
                        + "org.netbeans.lib.collab.xmpp.httpbind.ConnectionProvider="
                        + "org.netbeans.lib.collab.xmpp.httpbind.providers.HTTPSConnectionProvider";
                _use_ssl = true;
            }
            if (Boolean.valueOf(NetLertProperties.getProperty(USE_PROXY,
                    "false"))) {
                String proxyType = NetLertProperties.getProperty(PROXY_TYPE);
                String httpbindProxyType = null;
                String httpbindProxyHostPort = null;
                // Each proxy type sets the matching JVM-wide system properties, which affect every
                // later connection in the process. It also records a type name and a host:port
                // pair for the HTTP-bind parameters.
                if (ProxyType.TYPE_HTTP_PROXY.getType().equalsIgnoreCase(
                        proxyType)) {
                    String phost = NetLertProperties.getProperty(PROXY_HOST);
                    String pport = NetLertProperties.getProperty(PROXY_PORT);
                    System.setProperty("http.proxyHost", phost);
                    System.setProperty("http.proxyPort", pport);
                    httpbindProxyType = "http";
                    httpbindProxyHostPort = phost + ":" + pport;
                } else if (ProxyType.TYPE_HTTPS_PROXY.getType()
                        .equalsIgnoreCase(proxyType)) {
                    String phost = NetLertProperties.getProperty(PROXY_HOST);
                    String pport = NetLertProperties.getProperty(PROXY_PORT);
                    System.setProperty("https.proxyHost", phost);
                    System.setProperty("https.proxyPort", pport);
                    httpbindProxyType = "https";
                    httpbindProxyHostPort = phost + ":" + pport;
                } else if (ProxyType.TYPE_SOCKS_PROXY.getType()
                        .equalsIgnoreCase(proxyType)) {
                    String phost = NetLertProperties.getProperty(PROXY_HOST);
                    String pport = NetLertProperties.getProperty(PROXY_PORT);
                    System.setProperty("socksProxyHost", phost);
                    System.setProperty("socksProxyPort", pport);
                    httpbindProxyType = "socks";
                    httpbindProxyHostPort = phost + ":" + pport;
                }
                // The proxytype and proxyhostport parameters are appended whenever a proxy type
                // property is present.
                if (null != proxyType) {
                    if (params.length() > 0) {
                        params = params + "&";
                    }
                    params = params + "proxytype=" + httpbindProxyType;
                    params = params + "&proxyhostport=" + httpbindProxyHostPort;
                }
            }
            if (params.length() > 0) {
                server = server + (null != query ? "&" : "?") + params;
                NetLertProperties.put(NMS, server);
            }

            debug("Constructed Server URL " + server);

        } else if (Boolean.valueOf(NetLertProperties.getProperty(USE_PROXY,
                "false"))) {

            className = "com.sun.im.service.xmpp.ProxySessionProvider";
            String proxy = NetLertProperties.getProperty(PROXY_TYPE) + "://";
            proxy += NetLertProperties.getProperty(PROXY_HOST);
            String port = NetLertProperties.getProperty(PROXY_PORT, null);
            if (null != port) {
                proxy += ":" + port;
            }
            proxy += "?service=" + server;
            String authName = NetLertProperties.getProperty(PROXY_USER);
            if (null != authName) {
                proxy += "&authname=" + authName;
                String password = NetLertProperties.getProperty(PROXY_PASSWORD,
                        "");
                proxy += "&password=" + password;
            }
            if (_use_ssl) {
                proxy += "&usessl=true";
            }
            // This local variable shadows the keepAlive field, and 110 is used unless the field
            // holds a positive value.
            long keepAlive = 110;
            if (Manager.keepAlive > 0) {
                keepAlive = Manager.keepAlive;
            }
            proxy += "&keepalive=" + keepAlive;
            NetLertProperties.put(NMS, proxy);
            debug("Constructed Server URL " + proxy);

        } else {

            // Direct connections take the keepalive interval from this system property, and the
            // property is set even when the value is 0.
            System.setProperty(
                    "com.sun.im.service.xmpp.session.keepaliveinterval",
                    Long.toString(keepAlive));
            if (_use_ssl) {
                className = "com.sun.im.service.xmpp.XMPPSecureSessionProvider";
            }

        }

        return className;
    }

    /**
     * Gets a parameter from the applet, or from the WebStart manager when not
     * running as an applet. Returns def if the parameter is not set.
     */
    public final static String getParameter(String key, String def) {
        String value = null;
        // Falls back to WebStartManager both outside applet mode and when no applet has been
        // stored. Only a null result is replaced by def; an empty value is returned as it is.
        if ((!_is_applet) || (_applet == null)) {
            value = com.meltatra.im.client.manager.WebStartManager
                    .getParameter(key);
        } else {
            value = _applet.getParameter(key);
        }
        if (value == null) {
            value = def;
        }
        return value;
    }

    /**
     * Called by the GUI to display the contents of a URL identified by the link
     * String.
     */
    public static final void openLink(String link) {
        openLink(link, "_blank");
    }

    /**
     * Called by the GUI to display the contents of a URL identified by the link
     * String.
     */
    public static final void openLink(String link, String target) {
        boolean showDialog = false;
        try {
            // The gateway prefix is applied before the link is logged and before any of the
            // display routes below.
            if ( gateway_url != null ) {
                link = gateway_url + "/redirect/" + link;
            }
            Out("Manager.openLink(): " + link);
            // A malformed link raises MalformedURLException, which is an IOException and is
            // therefore caught below.
            if (_is_applet) {
                URL u = new URL(link);
                _applet.getAppletContext().showDocument(u, target);
            } else if (!com.meltatra.im.client.manager.WebStartManager.showURL(link)) {
                if (PlatformUtil.isMac()) {
                    showDialog = true;
                } else {
                    BrowserLauncher.openURL(link, target);
                }
            }
        } catch (IOException ioe) {
            showDialog = true;

        }

    }

    /**
     * Utility method to check if the URL is a UMS attachment.
     */
    public static final boolean isAttachment(String u) {
        // Throws a NullPointerException when u is null.
        if (u.indexOf(ATTACHMENT_KEY) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Stays null until createLogger runs, and every logging helper below dereferences it, so
     * createLogger must run before any of them is called.
     */
    private static Logger logger = null;
    public static void createLogger() {
    	logger = LogManager.getLogger("com.sun.im.desktop");
    }
    
    /**
     * Checks whether logging if enabled for debug level
     */
    public static final boolean debugEnabled() {
        // Returns true if any current logger whose name begins with "com.sun.im" has an effective
        // level of exactly DEBUG. The levels are compared by identity, so a finer level such as
        // ALL does not count.
        final Enumeration loggers = LogManager.getCurrentLoggers();
        while ( loggers.hasMoreElements() ) {
          final Logger current = (Logger)loggers.nextElement();
          if ( current.getEffectiveLevel() == Level.DEBUG ) {
              if ( current.getName().startsWith("com.sun.im") ) {
                  return true;
              }
          }
        }
        return false;
    }
    
    public static final String[] getLogFiles() {
    	// Only appenders attached directly to the matching loggers are examined; inherited ones,
    	// such as those on the root logger, are not. The HashSet removes duplicate paths, and the
    	// order of the resulting array is not defined.
    	Enumeration loggers = LogManager.getCurrentLoggers();
        HashSet files = new HashSet();
        while (loggers.hasMoreElements()) {
          final Logger current = (Logger)loggers.nextElement();
          if ( current.getName().startsWith("com.sun.im") ) {
        	  Enumeration appenders = current.getAllAppenders();
               
        	  while (appenders.hasMoreElements()) {
        		  Appender appender = (Appender)appenders.nextElement();
        		  if ( appender instanceof FileAppender ) {
        			  files.add(((FileAppender)appender).getFile().toString());
        		  }
        	  }      
          }
        }
        return (String[])files.toArray(new String[files.size()]);
    }

    /**
     * Utility method to print messages for debugging purposes
     */
    public static final void Out(String text, boolean show_stamp) {
        Out(text);
    }

    public static void Out(Object message) {
        String line = null;
        try {
            // Tags each message with the name of the calling method, taken from a stack trace of a
            // new Throwable. The trace's first line is the exception name and the second is this
            // method's frame, so the third line names the caller.
            Throwable t = new Throwable();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            String input = sw.getBuffer().toString();
            StringReader sr = new StringReader(input);
            BufferedReader br = new BufferedReader(sr);

            // Third line of the trace is the calling method
            line = br.readLine();
            line = br.readLine();
            line = br.readLine();
            // Cuts the text before '(' and keeps what follows the last space. For example, "\tat
            // com.x.Foo.bar(Foo.java:10)" becomes "com.x.Foo.bar". A call made through Out(String,
            // boolean) is tagged with that overload instead, because that overload is then the
            // third frame.
            int paren = line.indexOf('(');
            line = line.substring(0, paren);
            int period = line.lastIndexOf(' ');
            line = line.substring(period + 1);

        } catch (IOException e) {
        }
        // message must be non-null, and line stays null if reading the trace fails.
        logger.debug("[" + line + "]" + message.toString());
    }
    
    public static void debug(String msg) {
    	logger.debug(msg);    	
    }
    
    public static void notice(String msg) {
    	logger.info(msg);
    }
    
    public static void error(String msg) {
    	logger.error(msg);
    }
    
    public static void fatal(String msg) {
    	logger.fatal(msg);
    }
    
    public static void warning(String msg) {
    	logger.warn(msg);
    }
    
    /**
     * Utility method to print messages for debugging purposes
     */
    public static void info(String msg) {
        logger.info(msg);
    }
    
    public final static String getStackTrace() {
        String retVal = null;
        try {
            // The returned text starts with the Throwable header followed by this method's own
            // frame, and then the caller's frames.
            Throwable t = new Throwable();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            return sw.getBuffer().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Used by the GUI when a user logs out. The GUI can call this method to
     * clear the local state stored in the application.
     */
    public static void clearCache() {
        // Clears the per-login caches of the status, MBean, user, room, topic, buddy list and
        // server group managers, so that a later login starts empty.
        UserStatusManager.clearCache();
        MBeanManager.cleanup();
        UserCache.clearCache();
        RoomManager.clearCache();
        TopicManager.clearCache();
        BuddyListManager.clear();
        ServerGroupManager.clearCache();
    }

    /**
     * The function reloads the cache stored in the managers.
     */
    public static void reloadManager() {
        // The status, room and user caches are emptied before UserStatusManager.reload(true), so
        // that entries from before the reload do not remain alongside the new data.
        TopicManager.reload();
        UserStatusManager.clearCache();
        RoomManager.clearCache();
        UserCache.clearCache();
        UserStatusManager.reload(true);
        ServerGroupManager.reload();
        StorageManager.reload();
        EmoticonsManager.reload();
    }

    /**
     * Function to save properties to server
     */
    public static final void saveAllPropertiesToServer(boolean thread,
            boolean merge) {
        Out("saveUserSettings()");
        Properties p = null;
        // The settings are cloned so that the buddy-list groups written into the copy go to the
        // server without being added to the live userSettings. When userSettings is null, null is
        // passed to the save call instead.
        if (userSettings != null) {
            p = (Properties) userSettings.clone();
        }
        if (null != p) {
            BuddyListManager.saveBuddyListGroups(p);
        }
        Out(p + "\n");
        try {
            Out("Thread = " + thread);
            if (_personalStoreSession != null) {
                // thread chooses between the two UserPropsManager save calls. The save is skipped
                // when no personal store service exists, and a CollaborationException is only
                // logged, not rethrown.
                if (thread) {
                    UserPropsManager.saveUserSettings(_personalStoreSession
                            .getProfile(), p, merge);
                } else {
                    UserPropsManager.saveUserSettingsNow(_personalStoreSession
                            .getProfile(), p, merge);
                }
            }
        } catch (CollaborationException e) {
            Out("Exception: " + e);
        }
    }

    //
    // Test method
    //
    static long tMemory = 0;

    static long fMemory = 0;

    /**
     * Prints free, total and used memory, each in units of 1000 bytes and in raw bytes, next to
     * the change since the previous call. The previous values live in tMemory and fMemory, so the
     * first call's changes are measured from 0.
     */
    public static final void printMemoryProfile(String out) {
        long free = Runtime.getRuntime().freeMemory();
        long total = Runtime.getRuntime().totalMemory();
        long used = total - free;

        System.out.println();
        System.out.println(out);
        System.out.println("***********************");
        System.out.println("FREE CHANGE:    " + (free - fMemory) / 1000
                + "    <> " + (free - fMemory));
        System.out.println("TOTAL CHANGE:   " + (total - tMemory) / 1000
                + "    <> " + (total - tMemory));
        System.out.println("USED CHANGE:    " + (tMemory - fMemory - used)
                / 1000 + "    <> " + (used - (tMemory - fMemory)));
        System.out.println();
        System.out.println("FREE MEMORY:    " + +free / 1000 + "    <> " + free);
        System.out
                .println("TOTAL MEMORY:   " + total / 1000 + "    <> " + total);
        System.out.println("USED MEMORY:    " + used / 1000 + "    <> " + used);
        System.out.println("***********************\n");

        tMemory = total;
        fMemory = free;
    }

    /**
     * Utilty method to get a en enumeration of objects as a vector
     */
    public final static Vector getVectorFromEnumeration(Enumeration enumeration) {
        // A null enumeration yields an empty Vector. A non-null one is consumed completely.
        Vector ret = new Vector();
        if (enumeration == null) {
            return ret;
        }
        while (enumeration.hasMoreElements()) {
            ret.addElement(enumeration.nextElement());
        }
        return ret;
    }

    /**
     * Utilty method to get an array of objects as a vector
     */
    public final static Vector getVectorFromArray(Object[] items) {
        // A null array yields an empty Vector. Otherwise the capacity is preset to the array
        // length and then trimmed.
        if (items == null) {
            return new Vector();
        }
        Vector ret = new Vector(items.length);

        for (int i = 0; i < items.length; i++) {
            ret.addElement(items[i]);
        }
        ret.trimToSize();
        return ret;
    }

    /**
     * Utility function to get an array of PersonalStoreEntry objects from a
     * vector
     */
    public final static PersonalStoreEntry[] getUserArrayFromVector(Vector v) {
        // Unlike the Vector helpers above, a null input gives null rather than an empty result. An
        // element that is not a PersonalStoreEntry throws a ClassCastException.
        if (v == null) {
            return null;
        }
        PersonalStoreEntry[] users = new PersonalStoreEntry[v.size()];
        for (int i = 0; i < v.size(); i++) {
            users[i] = (PersonalStoreEntry) v.elementAt(i);
        }
        return users;
    }

    /**
     * Utility function to get an array of CollaborationPrincipal objects from a
     * vector
     */
    public final static CollaborationPrincipal[] getPrincipalArrayFromVector(
            Vector v) {
        // A null input gives null, and an element of the wrong type throws a ClassCastException.
        if (v == null) {
            return null;
        }
        CollaborationPrincipal[] principals = new CollaborationPrincipal[v
                .size()];
        for (int i = 0; i < v.size(); i++) {
            principals[i] = (CollaborationPrincipal) v.elementAt(i);
        }
        return principals;
    }

    /**
     * Returns null until initManager has run.
     */
    public static CollaborationSessionFactory getCollaborationSessionFactory() {
        return _CollabFactory;
    }
    

    public static String getValidDestinationName(String name) {
        name = name.replace('/', '_');
        name = name.replace('\\', '_');
        name = name.replace('@', '_');
        name = name.replace(':', '_');
        name = name.replace('=', '-');
        name = name.replace(',', '_');
        return name;
    }

    public static final Point getValidPoint(Frame f, Point pFrame) {
        Dimension dScreen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dFrame = f.getSize();
        Point pNew = new Point(0, 0);
        // Each axis is checked on its own. A coordinate is kept only if it is not negative and the
        // whole frame fits within the primary screen size; otherwise it is set to 40. For example,
        // a 400-wide frame at x 1000 on a 1280-wide screen ends at 1400, so x becomes 40.
        if ((pFrame.x + dFrame.width <= dScreen.width) && (pFrame.x >= 0)) {
            pNew.x = pFrame.x;
        } else {
            pNew.x = 40;
        }
        if ((pFrame.y + dFrame.height <= dScreen.height) && (pFrame.y >= 0)) {
            pNew.y = pFrame.y;
        } else {
            pNew.y = 40;
        }
        return pNew;
    }

    public static final Dimension getValidSize(Frame f, int w, int h) {
        Dimension dScreen = f.getSize();
        Dimension dNew = new Dimension(w, h);
        // Each dimension is checked on its own, and only values above 1400 are replaced with 400.
        // A value of exactly 1400 is kept.
        if (w > 1400) {
            dNew.width = 400;
        }
        if (h > 1400) {
            dNew.height = 400;
        }
        return dNew;
    }
    
    static final void printArray(Object[] items) {
        // Prints one element per line and throws a NullPointerException for a null array.
        for (int i = 0; i < items.length; i++) {
            System.out.println(items[i]);
        }
    }

    /**
     * Keeps the ArchiveBean factory from being added again when login runs more than once in the
     * same process.
     */
    private static boolean beansAlreadyAdded = false;
    
    public static void login(CollaborationSessionListener listener)
            throws Exception {
        

        // initManager must have run before this, because _CollabFactory is dereferenced below. The
        // NMS value read here may already have been rewritten by the provider selection step.
        Out("Use SSL = " + _use_ssl);

        String user = (String) NetLertProperties.get(USER);
        // The user name is quoted first, then the domain is appended when set, then "/resource" is
        // added. For example, user bob with resource home becomes bob, plus the domain added by
        // StringUtility, followed by "/home".
        user = StringUtility.quoteSpecialCharacters(user);
        if (null != _domain && _domain.length() > 0) {
            user = StringUtility.appendDomainToAddress(user, _domain);
        }
        String res = (String) NetLertProperties.get(RESOURCE);
        if (null != res && res.length() > 0) {
            user += "/" + res;
        }

        Out("User = " + user);

        _session = _CollabFactory.getSession((String) NetLertProperties
                .get(NMS), user, (String) NetLertProperties.get(PASS), listener);

        // Every service handle comes from the new session, replacing any handle left from an
        // earlier login.
        _presenceSession = _session.getPresenceService();

        _newsSession = _session.getNewsService();

        _conferenceSession = _session.getConferenceService();

        _messageSession = _session.getNotificationService();

        _personalStoreSession = _session.getPersonalStoreService();

        _streamingService = _session.getStreamingService();


        // CurrentUserManager is initialised and given the policy key pairs before the profile is
        // read for settings and policy, because both of those steps use its current profile.
        CurrentUserManager.init();

        CurrentUserManager.initPolicyAttributes(policyPairs);

        userSettings = UserPropsManager.loadUserProperties(CurrentUserManager
                .getCurrentProfile());

        if (userSettings == null) {
            userSettings = new Properties();
        }
        // Read the entitlement policy from the user's profile and apply it.
        CurrentUserManager.readPolicy();

        // Archive control requires archiving to be enabled on the server
        if (!(Manager.SERVER_ARCHIVE_ENABLED)) {
            Manager._archive_control = false;
        }
        // The factory is registered at most once and only when archive control is still enabled
        // after the server check above.
        if (_archive_control && !beansAlreadyAdded) {
            MBeanManager.addFactory(new ArchiveBean());
            beansAlreadyAdded = true;
        }
    }

    /**
     * Logs in without a session listener.
     */
    public static void login() throws Exception {
        login(null);
    }

    public static boolean isConnected() {
        return true;
    }

    public static boolean isFileLaunchable(String filename) {
        // With the Windows JNI link enabled any file counts as launchable. Otherwise the suffix,
        // compared in lower case, must be one of the HTML, sound or image types listed.
        if (PlatformUtil.isWin() && JNILink.USE_WIN_JNI) {
            return true;
        }
        String lcFilename = filename.toLowerCase();
        if (lcFilename.endsWith(".html") || lcFilename.endsWith(".htm")
                || lcFilename.endsWith(".au") || lcFilename.endsWith(".wav")
                || lcFilename.endsWith(".jpg") || lcFilename.endsWith(".jpeg")
                || lcFilename.endsWith(".gif")) {
            return true;
        }
        return false;
    }

    public static final void launchFile(String filename, byte[] content)
            throws Exception {
        // Files are written to java.io.tmpdir, or to StorageManager.USER_CACHE when that property
        // is absent.
        String tempDir = System.getProperty("java.io.tmpdir",
                StorageManager.USER_CACHE);

        if (PlatformUtil.isWin() && JNILink.USE_WIN_JNI) {
            Out("Manager.launchFile(): tempDir: " + tempDir);
            // resolveInDirectory throws before anything is written if the name would place the
            // file outside tempDir.
            File f = resolveInDirectory(tempDir, filename);
            FileUtility.save(f.toString(), content);
            int rc = JNILink.executeWinApp(f.toString());
            // Any nonzero status from the native launcher is turned into an exception that carries
            // that status.
            if (rc != 0) {
                throw new Exception("Failed to open " + filename + " - status="
                        + rc);
            }
        } else {
            File file = resolveInDirectory(tempDir, filename);
            String absFilename = file.getPath();
            FileUtility.save(file, content);
            String lcFilename = filename.toLowerCase();

            // Sound files are played and HTML or image files are opened as file URLs through
            // openLink. Files with any other suffix are saved but not opened.
            if (lcFilename.endsWith(".au") || lcFilename.endsWith(".wav")) {
                SoundUtility.play(absFilename);
            } else if (lcFilename.endsWith(".html")
                    || lcFilename.endsWith(".htm")
                    || lcFilename.endsWith(".gif")
                    || lcFilename.endsWith(".jpg")
                    || lcFilename.endsWith(".jpeg")) {
                openLink(file.toURL().toString());
            }
        }
    }

    private static File resolveInDirectory(String dir, String name)
            throws IOException {
        // Both paths are made canonical, which resolves ".." and, where the file system allows,
        // links. The file must then lie strictly below the base directory. For example, base /tmp
        // with name "../etc/x" resolves to /etc/x, which lacks the prefix "/tmp/", so an
        // IOException is thrown. A name resolving to the base itself, such as ".", is also
        // rejected.
        File base = new File(dir).getCanonicalFile();
        File f = new File(base, name).getCanonicalFile();
        String prefix = base.getPath();
        if (!prefix.endsWith(File.separator)) {
            prefix = prefix + File.separator;
        }
        if (!f.getPath().startsWith(prefix)) {
            throw new IOException("Invalid file name: " + name);
        }
        return f;
    }

    public static final void launchFile(File f) throws Exception {

        // Launches an existing file without copying it, using the same platform and suffix rules
        // as the other launchFile method.
        if (PlatformUtil.isWin() && JNILink.USE_WIN_JNI) {
            Out("Manager.launchFile(): file: " + f.toString());
            int rc = JNILink.executeWinApp(f.toString());
            if (rc != 0) {
                throw new Exception("Failed to open " + f.toString()
                        + " - status=" + rc);
            }
        } else {
            String lcFilename = f.getName().toLowerCase();

            if (lcFilename.endsWith(".au") || lcFilename.endsWith(".wav")) {
                SoundUtility.play(f.getAbsolutePath());
            } else if (lcFilename.endsWith(".html")
                    || lcFilename.endsWith(".htm")
                    || lcFilename.endsWith(".gif")
                    || lcFilename.endsWith(".jpg")
                    || lcFilename.endsWith(".jpeg")) {
                openLink(f.toURL().toString());
            }
        }
    }

    /**
     * Shared state for exit. exitLock guards isExited and the handover of _session, and
     * exitDoneLock guards finalLoggedOut, which the logout and dialog threads set.
     */
    private static boolean isExited = false;
    private static Object exitLock = new Object();
    private static Object exitDoneLock = new Object();
    private static boolean finalLoggedOut = false;
    private static java.lang.Runnable _cleanupRunnable = null;
    
    /**
     * Cancels the current session and then does a system exit with the
     * specified status
     * <p>
     * NOTE: This method spawns a separate thread to call session.logout() and
     * renders a Cancel/Abort button on the parentComponent to provide an
     * override if the logout method does not exit in timely fashion.
     * 
     * @param status
     *            Status of the exit (see JLS for valid values)
     * @param parentComponent
     *            Component whose topLevelFrame is used to render the Cancel
     *            Button. (NOTE: In general this method should be called from
     *            Swing event thread (however, it also works if called from
     *            non-Swing threads).
     * @param cleanupRunnable
     *            Optional runnable object that must be executed prior to the
     *            exit
     */
    public static void exit(int status, JFrame parentComponent,
            java.lang.Runnable cleanupRunnable) {
        CollaborationSession session = null;
        // Under exitLock the session is taken and _session is cleared, so only the first caller
        // logs out. A caller arriving after that waits on exitLock inside the loop below.
        synchronized (exitLock) {
            if (null == _cleanupRunnable) {
                _cleanupRunnable = cleanupRunnable;
            }
            if (isExited) {
                boolean done = false;
                while (!done) {
                    try {
                        exitLock.wait();
                    } catch (Exception ex) {
                    }
                }
            }
            isExited = true;
            session = _session;
            _session = null;
        }
        if (null != session) {
            // Reset before the threads start, so that a value left over from an earlier exit
            // cannot end the wait early.
            finalLoggedOut = false;
            final CollaborationSession s = session;
            java.lang.Runnable logoutRunnable = new java.lang.Runnable() {
                public void run() {
                    try {
                        // The finally block notifies the waiting thread and sets the flag even
                        // when logout throws.
                        s.logout();
                    } finally {
                        synchronized (exitDoneLock) {
                            exitDoneLock.notifyAll();
                            finalLoggedOut = true;
                        }
                    }
                }
            };

            SafeResourceBundle managerBundle = new SafeResourceBundle(
                    "com.meltatra.im.client.manager.manager");
            String _title = managerBundle.getString("logout_title");
            String message = managerBundle.getString("logout_content");
            String abort = managerBundle.getString("logout_abort");
            // English fallbacks are used when the bundle returns null for a key.
            if (null == _title) {
                _title = "Please Wait";
            }
            if (null == message) {
                message = "Logout in progress";
            }
            if (null == abort) {
                abort = "Abort";
            }

            // A dialog with a single abort button. Pressing it closes the modal dialog, which ends
            // dialogRunnable and sets finalLoggedOut. The wait therefore ends when either the
            // logout finishes or the user aborts, whichever comes first.
            JOptionPane optionPane = new JOptionPane(message,
                    JOptionPane.INFORMATION_MESSAGE,
                    JOptionPane.DEFAULT_OPTION, null,
                    new String[] { abort }, abort);
            // The dialog's orientation follows the parent frame, or the shared root frame when no
            // parent is given.
            Component root = parentComponent;
            if (null == root) {
                root = JOptionPane.getRootFrame();
            }
            optionPane.setComponentOrientation(root
                    .getComponentOrientation());
            final JDialog dialog = optionPane.createDialog(parentComponent,
                    _title);
            java.lang.Runnable dialogRunnable = new java.lang.Runnable() {
                public void run() {
                    try {
                        dialog.setVisible(true);
                    } finally {
                        synchronized (exitDoneLock) {
                            exitDoneLock.notifyAll();
                            finalLoggedOut = true;
                        }
                    }
                }
            };

            Thread th1 = new Thread(logoutRunnable);
            Thread th2 = new Thread(dialogRunnable);
            // Both threads are started while exitDoneLock is held, so neither can notify until
            // this thread releases the lock in wait, and no notification is lost. The 500 ms
            // timeout together with the flag check also handles wakeups without a notification.
            synchronized (exitDoneLock) {
                th1.start();
                th2.start();
                boolean done = false;
                while (!done) {
                    try {
                        exitDoneLock.wait(500);
                    } catch (Exception ex) {
                    }
                    if (finalLoggedOut) {
                        break;
                    }
                }
                // Hiding the dialog after a finished logout also releases the dialog thread
                // blocked in setVisible(true).
                dialog.setVisible(false);
                dialog.dispose();
            }
        }
        // The caller's cleanup runs after logout has finished or been aborted, and before the JVM
        // exits or the applet is hidden.
        if (null != cleanupRunnable) {
        	cleanupRunnable.run();
        }
        if (!_is_applet) {
            try {
                System.exit(status);
            } catch (Exception e) {
            }
        } else {
            _applet.setVisible(false);
        }
    }

    public static List getPriorityList() {
        SafeResourceBundle loginDialogBundle = new SafeResourceBundle(
                "com.meltatra.im.client.swing.login.login");
        int i = 0;
        // Reads PRIORITY_TEXT0, PRIORITY_TEXT1 and so on, stopping at the first index whose lookup
        // yields an empty string. A gap in the numbering therefore ends the list early.
        String txt = loginDialogBundle.getString((PRIORITY_TEXT)
                + Integer.toString(i));
        List list = new ArrayList();
        while (!("".equals(txt))) {
            list.add(txt);
            txt = loginDialogBundle
                    .getString((PRIORITY_TEXT) + Integer.toString(++i));
        }
        return list;
    }

    public static int getPriorityValue(int location) {
        SafeResourceBundle loginDialogBundle = new SafeResourceBundle(
                "com.meltatra.im.client.swing.login.login");
        // Returns the number stored under PRIORITY_VALUE plus location, or -1 when that entry is
        // not a valid integer.
        String val = loginDialogBundle.getString(PRIORITY_VALUE
                + Integer.toString(location));
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException nfe) {
        }
        return -1;
    }

    public static String getPriorityString(int value) {
        SafeResourceBundle loginDialogBundle = new SafeResourceBundle(
                "com.meltatra.im.client.swing.login.login");
        int i = 0;
        // Scans the value entries in index order and returns the text at the first index whose
        // number equals value. For example, with values "10" and "5", a value of 5 gives the text
        // at index 1. Entries that are not numbers are skipped.
        String val = loginDialogBundle.getString(PRIORITY_VALUE
                + Integer.toString(i));
        List list = new ArrayList();
        while (!("".equals(val))) {
            try {
                int valInt = Integer.parseInt(val);
                if (valInt == value) {
                    return loginDialogBundle
                            .getString((PRIORITY_TEXT) + Integer.toString(i));
                }
            } catch (NumberFormatException nfe) {
            }

            val = loginDialogBundle.getString(PRIORITY_VALUE
                    + Integer.toString(++i));
        }
        return loginDialogBundle.getString(PRIORITY_VALUE + Integer.toString(0));
    }

    public static String getDefaultPriorityString() {
        SafeResourceBundle loginDialogBundle = new SafeResourceBundle(
                "com.meltatra.im.client.swing.login.login");
        // The default entry holds an index, and the text at that index is returned; for example, a
        // default of "2" returns PRIORITY_TEXT2.
        String val = loginDialogBundle.getString(PRIORITY_DEFAULT);
        val = loginDialogBundle.getString(PRIORITY_TEXT + val);
        return val;
    }

    public static void setSessionPriority(int priority) {
        // Only stores the value; nothing in this class passes it to the session.
        _priority = priority;
    }
    
    public static int getSessionPriority() {
        return _priority;
    }    

}

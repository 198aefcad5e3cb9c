package com.sun.im.gateway.http.servlet;

import com.sun.im.gateway.http.ComponentSession;
import com.sun.im.gateway.http.ComponentSessionManager;
import com.sun.im.gateway.http.HTTPBindSession;
import com.sun.im.gateway.http.HTTPBindSessionManager;
import com.sun.im.gateway.http.util.GatewayLog;
import com.sun.im.gateway.http.util.GatewayUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Implements a jabber HTTP connection manager.
 * Refer JEP-0124 
 */
public class ConnectionManagerServlet extends HttpServlet {
    
    // cluster support
    private ClusterSIDGenerator generator                      =   null;   
    /**
     * These fields keep their defaults unless init finds pool support enabled with a valid node
     * URL.
     */
    private boolean             enablePoolSupport              =   false;
    private String              serverPrefix                   =   null;
    
    private static final String PERMISSION_CHECKER_LIB_NAME    =   
                                    "httpbind.library.checkpermission";
    private static final int FILE_CHECKER_ERROR = -2;
    private static final int FILE_CHECKER_FAIL = -1;
    private static final int FILE_CHECKER_SUCCESS = 0;
    /**
     * Static, so all instances of this class in the class loader share it. It is read and written
     * only under the class lock in init, so the library is loaded once.
     */
    private static boolean checkPermissionLibraryLoaded = false;
    
    // parse and create a XML document from the input stream.
    // The element specifed will be:
    //    . "body" incase of success
    //    . null, incase of error
    private Element parseXMLInput(int length, InputStream inp) {
        // A document whose root is not "body" is handled like unparsable input, and the caller
        // answers 400.
        Element bodyElement = GatewayUtil.parseXMLInput(length, inp);
        if (null != bodyElement) {
            if (!bodyElement.getTagName().equals(BODY_TAG)) {
                bodyElement = null;
            }
        }
        return bodyElement;
    }

    // processes a http request 
    protected void processRequest(HttpServletRequest request,
                                HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // parse the request
            Element bodyElement = parseXMLInput(request.getContentLength(),
                                    request.getInputStream());
            
            // Both handlers write to the same response. Whichever writes first commits it.
            ServletErrorHandler errorHandler = new ServletErrorHandler(response);
            ServletContentHandler contentHandler = new ServletContentHandler(response);
                                                
            if (null == bodyElement) {
                errorHandler.setId(HttpServletResponse.SC_BAD_REQUEST);
                errorHandler.setCondition("undefined-condition");
                errorHandler.setRemoteError("Syntax Error");
                errorHandler.setMessageServerOnTermination(false);
                errorHandler.terminateConnection();
                return;
            }
        
            // check if this is a new request or is one for an existing session
            String sid = bodyElement.getAttribute(SID_ATTRIBUTE);
            // DOM getAttribute returns an empty string for an absent attribute, so the length test
            // is what detects a missing sid. A whitespace-only sid also counts as missing.
            if ((null == sid) || (0 == sid.trim().length())) {
                // new request
                String to = bodyElement.getAttribute(TO_ATTRIBUTE);
                // A new session needs a target domain. No session exists yet, so the error goes
                // out without one.
                if ((null == to) || (0 == to.trim().length())) {
                    errorHandler.setId(HttpServletResponse.SC_BAD_REQUEST);
                    errorHandler.setCondition("improper-addressing");
                    errorHandler.setMessageServerOnTermination(false);
                    errorHandler.terminateConnection();
                    return;
                }
                // NOTE:differentiate between :
                //        . request for creation of new session AND
                //        . request for termination of a non-existent sessions AND
                //        . request for a non-startsession on a non-existent sessoin
                // the HTTPBindSsessionManager.createNewSessoin() returns void, we can throw an
                // exception - not using it right now.
                HTTPBindSessionManager.getInstance().createNewSession(bodyElement,
                                contentHandler,
                                errorHandler);
                return;
                
            } else {
                // check if This request has been sent to the correct node/cluster.
                if (isEnablePoolSupport()) {
                    // this is a pool supported connection manager
                    // we need to parse the sid and determine the target
                    String sidPrefix = getPoolSIDGenerator().retrievePrefix(sid);
                    // if we are unable to retrieve an sid prefix then this
                    // is not a valid sid.
                    if (null == sidPrefix) {
                        // the getServerPrefix() should not return null at this point
                        assert (null != getServerPrefix());
                        // An sid without a node prefix cannot belong to any node, so it gets the
                        // same 404 as an unknown session.
                        errorHandler.setId(HttpServletResponse.SC_NOT_FOUND);
                        errorHandler.setCondition("item-not-found");
                        errorHandler.setMessageServerOnTermination(false);
                        errorHandler.terminateConnection();
                        return;
                    }
                    if (!sidPrefix.equals(getServerPrefix())) {
                        // the sid does not belong to this connection manager.
                        // we need to forward the request.
                        if (GatewayLog.isDebugOn()) {
                            GatewayLog.debug(new StringBuffer()
                             .append("forwarding request to : ").append(sidPrefix)
                             .toString());
                        }
                        // The prefix is used directly as the target URL, so every nodeid must be a
                        // URL at which other nodes reach this servlet. The receiving node runs the
                        // same check and forwards again if the prefix is not its own.
                        forwardRequest(request, response,bodyElement, sidPrefix);
                        return;
                    }
                    // else try executing the request
                }
                // this request is for an ongoing session
                HTTPBindSession session = HTTPBindSessionManager.getInstance().getSession(sid);
                // session found
                if (null != session) {
                    // The session writes the response itself, possibly later, once data is
                    // available.
                    session.process(bodyElement, contentHandler, errorHandler);
                    // return without disturbing the http response
                    return;
                // session not found.
                } else {
                    errorHandler.setId(HttpServletResponse.SC_NOT_FOUND);
                    errorHandler.setCondition("item-not-found");
                    errorHandler.setMessageServerOnTermination(false);
                    errorHandler.terminateConnection();
                    return;
                }
            }
        } catch (IOException ioEx) {
            // Only IOException is logged here. It is rethrown so the container still sees the
            // failure; other exceptions pass through unlogged.
            if (GatewayLog.isDebugOn()) {
                GatewayLog.debug("Exception processing client request", ioEx);
            }
            GatewayLog.error(new StringBuffer()
                             .append("Exception processing client request")
                             .append(ioEx).toString());
            throw ioEx;
        } finally {
            // assume response is committed by now
            try {
                // Runs on every path. If the output stream was already taken, as in forwarding,
                // getWriter throws IllegalStateException. That exception is swallowed so the close
                // never replaces the request's own outcome.
                Writer out = response.getWriter();
                out.close();
            } catch (Exception ex) {
            }
        }
    }
    
    // Use HttpURLConnection transport (java) to forward requests
    // to another HTTP server
    protected void forwardRequest(HttpServletRequest request,
                                  HttpServletResponse response,
                                  Element bodyElement,
                                  String host) throws MalformedURLException, IOException {
        // The 'host' parameter will be a uri 
        URL url = new URL(host);
        // openConnection does not connect yet, so headers and the request method can still be set.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // 1. copy over all the headers from the request onto the conn object
        Enumeration headerNames = request.getHeaderNames();
        if (null != headerNames) {
            while (headerNames.hasMoreElements()) {
                String header = (String) headerNames.nextElement();
                // a header might appear many times in the request, get all its occurances
                Enumeration headerValues = request.getHeaders(header);
                while (headerValues.hasMoreElements()) {
                    String value = (String) headerValues.nextElement();
                    // Headers are copied verbatim, repeated values included. The copied
                    // Content-Length is replaced further down.
                    conn.addRequestProperty(header, value);
                }
            }
        }
        // 2. turn off caching (any cache, for that matter) and reusing of connections
        conn.setDoInput(true);
        // Must be set before getOutputStream, which otherwise throws ProtocolException.
        conn.setDoOutput(true);
        // Sets the default for every URLConnection created later in the JVM, not only this one.
        conn.setDefaultUseCaches(false);
        // The request method must also be set before the connection is made. It is always POST
        // here, because doGet rejects GET.
        conn.setUseCaches(false);
        // 3. set request method to use
        conn.setRequestMethod(request.getMethod());
        
        // 4. get the body in bytes from the xml
        byte[] data = GatewayUtil.nodeToByteArray(bodyElement);
        // set the content length header
        conn.setRequestProperty("Content-Length", "" + data.length);
        //5. write the data out to the connection
        OutputStream out = conn.getOutputStream();
        // The body is reserialised from the parsed element, so its byte count can differ from the
        // client's original Content-Length. The header was therefore set from these bytes.
        out.write(data);
        out.flush();
        out.close();
        
        if (GatewayLog.isDebugOn()) {
            GatewayLog.debug("request forwarding done !");
        }
        // 7. get the input stream for reading the response
        // this call - namely getInputStream() will do the actual
        // connection
        InputStream instrm = conn.getInputStream();
        // 8. copy over the response code and headers to the servlet response
        response.setStatus(conn.getResponseCode());
        // get the content length
        Map fields = conn.getHeaderFields();
        // getInputStream above throws IOException for statuses of 400 and up. Only successful
        // responses reach this copy; failures leave processRequest as IOException.
        Iterator headerIter = fields.keySet().iterator();
        // This is -1 when the other node sends no Content-Length. The copy and the check below
        // depend on an exact length.
        int len = conn.getContentLength();
        if (GatewayLog.isDebugOn()) {
            GatewayLog.debug(new StringBuffer()
                        .append("forwarding response : ")
                        .append(len).toString());
        }
        // set the content length
        response.setContentLength(len);
        while (headerIter.hasNext()) {
            String header = (String) headerIter.next();
            List values = (List) fields.get(header);
            Iterator valueIter = values.iterator();
            while (valueIter.hasNext()) {
                String value = (String) valueIter.next();
                // getHeaderFields lists the status line under a null key; this test skips it.
                if ((null != header) && (null != value)) {
                    response.addHeader(header, value);
                }
            }
        }
        // 9. copy out the contents of the input stream from the connection
        // into the output stream of the repsonse
        out = response.getOutputStream();
        // Copies up to len bytes and returns the count. A short count means the other node closed
        // early: the bytes already flushed are followed by an EOFException.
        int read = GatewayUtil.readFully(out, instrm, len);
        out.flush();
        if (read != len) {
            throw new EOFException(new StringBuffer()
            .append("read : ").append(read).append(" , len : ").append(len)
            .append(" - EOF").toString());
        }
        // Reached only when exactly len bytes were copied.
        out.close();                        
    }
    
    // sets the clustered sid generator
    public void setPoolSIDGenerator(ClusterSIDGenerator generator) {
        this.generator = generator;
    }
    
    // obtain the clustered sid generator for this connection manager
    public ClusterSIDGenerator getPoolSIDGenerator() {
        return generator;
    }
    
    // set the variable to denote that this connection manager should
    // or should not support pooling
    public void setEnablePoolSupport(boolean enablePoolSupport) {
        this.enablePoolSupport = enablePoolSupport;
    }
    
    // determine if this connection manager supports pooling
    public boolean isEnablePoolSupport() {
        return enablePoolSupport;
    }
    
    // set the server prefix
    public void setServerPrefix(String serverPrefix) {
        this.serverPrefix = serverPrefix;
    }
    
    // get the server prefix or url for this connection manager
    public String getServerPrefix() {
        return serverPrefix;
    }
    
    // handles an HTTP GET request
    protected void doGet(HttpServletRequest request,
                       HttpServletResponse response)
            throws ServletException, IOException {
        // Only POST is served. The IOException propagates to the container.
        throw new IOException("HTTP GET not expected");
    }

    // handles an HTTP POST request
    protected void doPost(HttpServletRequest request,
                       HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }
    
    // returns the servlet info
    public String getServletInfo() {
        return "JEP 0124 IM connection manager";
    }
    
    /**
     * Native permission check of the given file. The return value will denote :
     * FILE_CHECKER_ERROR = incorrect arguments (-2) 
     * FILE_CHECKER_FAIL = failure in permission check (-1) 
     * FILE_CHECKER_SUCCESS = success in permission check (0)
     */
    public static native int checkFile(String filename);
    
    // verifies the version format in the config file and logs appropriate
    // messages if the format or version are invalid.
    private void verifyConfigFileVersion(String version) {
        // This method only logs, and init continues whatever the result. "1" and "1.0" pass. "1.1"
        // and "2" are logged as incompatible. "1.0.1" fails to parse "0.1" and is logged as
        // invalid.
        int indx = version.indexOf('.');
        int major = 1;
        int minor = 0;
        if (-1 == indx) {
            try {
                major = Integer.parseInt(version);
            } catch (NumberFormatException nfEx) {
                GatewayLog.error(new StringBuffer()
                            .append("Invalid config file version specified : ")
                            .append(version).toString());
                System.err.println(new StringBuffer()
                            .append("Invalid config file version specified : ")
                            .append(version).toString());
                return;
            }
        } else {
            try {
                major = Integer.parseInt(version.substring(0, indx));
                minor = Integer.parseInt(version.substring(indx + 1));
            } catch (NumberFormatException nfEx) {
                GatewayLog.error(new StringBuffer()
                            .append("Invalid config file version specified : ")
                            .append(version).toString());
                System.err.println(new StringBuffer()
                            .append("Invalid config file version specified : ")
                            .append(version).toString());
                return;
            }
        }
        if ((1 != major) || (0 != minor)) {
            GatewayLog.error(new StringBuffer()
                            .append("Incompatible config file version : ")
                            .append(version).toString());
            System.err.println(new StringBuffer()
                            .append("Incompatible config file version : ")
                            .append(version).toString());
            return;
        }
    }
    
    // initialise all session and other info - read
    // init params from web.xml and configuration information
    // for domain -> gatewayjid/password mapping and create 
    // components as required. Associate domains (multiple)
    // with a gatewayjid. One gatewayjid maps to one XMPP component.
    public void init(ServletConfig config) throws ServletException {
        // Must run first so that servlet configuration lookups work for the rest of init.
        super.init(config);
        
        // initialise
        HTTPBindSessionManager.getInstance().initialise();
        
        InputStream fis = null;
        // read config filename from web.xml. load the file.
        String configFile = config.getInitParameter("httpbind.config.file");
        // The servlet cannot start without the config file. The exception keeps it out of service.
        if (null == configFile) {
            throw new ServletException("httpbind.config.file not specified" +
                                       " in web.xml");
        }
        // permission checker native library name
        String permissionCheckerLib = config.getInitParameter("httpbind.library.checkpermission");

        Properties properties = new Properties();
        try {
            // A relative name resolves against the container's working directory.
            fis = new FileInputStream(new File(configFile));
            properties.load(fis);
        } catch (Exception ex) {
            throw new ServletException("Error reading from config file : " +
                                        configFile, ex);
        }
        
        // initialise logging
        GatewayLog.init(properties.getProperty("httpbind.log4j.config"));
        
        // Logging is set up only after the file loads, so earlier failures surface only as
        // exceptions. A missing library key is logged, and startup continues without the
        // permission check.
        if (null == permissionCheckerLib) {
            GatewayLog.error("Missing native library key in web.xml : " +
            		"httpbind.library.checkpermission");
            System.err.println("Missing native library key in web.xml : " +
            "httpbind.library.checkpermission");
        } else {
	        //Load the permission checker library
	        synchronized (this.getClass()) {
	            // updating the status change
	            if (!checkPermissionLibraryLoaded) {
	                try{
	                    // System.load needs an absolute path. A load failure is an
	                    // UnsatisfiedLinkError, an Error rather than an Exception, hence the
	                    // separate catch.
	                    System.load(permissionCheckerLib);
	                    // The flag is set before checkFile, so later instances repeat neither the
	                    // load nor the check. Only the instance that loads the library checks its
	                    // config file, and a bad result is only logged.
	                    checkPermissionLibraryLoaded = true;
	                    if(FILE_CHECKER_SUCCESS != checkFile(configFile)) {
	                        GatewayLog.error("Incorrect ownership/permission for " +
	                                "config file : " + configFile);
	                        System.err.println("Incorrect ownership/permission for " +
	                                "config file : " + configFile);
	                    }
	                                       
	                } catch(Exception ex) {
	                    GatewayLog.error("Unable to load library mentioned in in web.xml " +
	                            "for : httpbind.library.checkpermission - " + 
	                            permissionCheckerLib);
	                    System.err.println("Unable to load library mentioned in in web.xml " +
	                    "for : httpbind.library.checkpermission - " + 
	                    permissionCheckerLib);
	                } catch (UnsatisfiedLinkError err) {
	                    GatewayLog.error("Unable to load library mentioned in in web.xml " +
	                    "for : httpbind.library.checkpermission - " + 
	                    permissionCheckerLib);
	                    System.err.println("Unable to load library mentioned in in web.xml " +
	                    "for : httpbind.library.checkpermission - " + 
	                    permissionCheckerLib);
	                }
	            }
	        }
        }
	        // check the version of the config file
	        verifyConfigFileVersion(properties.getProperty("httpbind.config.version",
	        "1.0"));
	        
	        // create component gateway sessions and associate with domains for
	        // message routing.
	        String configList = properties.getProperty("httpbind.config");
	        // initialise various components and associate domains with them
	        initialiseDomains(properties, configList);
	        
	        // initialise the forceIdFudge flag of sessionmanager
	        boolean forceIdFudge = false;
	        // Accepted values are "enable", "on", "true", "yes" or "1", trimmed and
	        // case-insensitive. Anything else, such as "false" or a typo, leaves the flag off.
	        String forceIdFudgeStr = properties.getProperty("httpbind.forceIdFudge");
	        if (null != forceIdFudgeStr) {
	            forceIdFudgeStr = forceIdFudgeStr.trim().toLowerCase();
	            if (forceIdFudgeStr.equals("enable") ||
	                forceIdFudgeStr.equals("on")     ||
	                forceIdFudgeStr.equals("true")   ||
	                forceIdFudgeStr.equals("yes")    ||
	                forceIdFudgeStr.equals("1")) {
	                forceIdFudge = true;
	            }
	        }
	        // propagate the force id - fudge flag to the HTTPBindSessionCreator/Manager
	        HTTPBindSessionManager.getInstance().setForceIdFudge(forceIdFudge);
	        
	        // get wether we are doing clustered sids or not
	        String poolSupport = properties.getProperty("httpbind.pool.support");
	        boolean enablePoolSupport = false;
	        if (null != poolSupport) {
	            poolSupport = poolSupport.trim().toLowerCase();
	            // Same accepted values as httpbind.forceIdFudge.
	            if (poolSupport.equals("enable") ||
	                poolSupport.equals("on")     ||
	                poolSupport.equals("true")   ||
	                poolSupport.equals("yes")    ||
	                poolSupport.equals("1")) {
	                enablePoolSupport = true;
	            }
	        }
	        String nodeId = null;
	        // Pool support falls back to off, without any log message, when nodeid is missing,
	        // blank or not a URL.
	        if (enablePoolSupport) {
	            nodeId = properties.getProperty("httpbind.pool.nodeid");
	            if (null != nodeId) {
	                nodeId = nodeId.trim();
	            }
	            // if the nodeid is missing or not a valid URL then we disable pool support.
	            if ((null == nodeId) || (0 == nodeId.length())) {
	                enablePoolSupport = false;
	            } else {
	                try {
	                     // Checks only syntax and a known protocol; nothing is contacted.
	                     new URL(nodeId);
	                } catch (MalformedURLException mfuEx) {
	                    enablePoolSupport = false;
	                }
	            }
	        } 
	        
	        // The servlet prefix and the generator prefix are the same trimmed nodeid. Sids this
	        // node issues therefore compare equal in processRequest and are served locally.
	        if (enablePoolSupport) {
	            // fully enable the session pooling support
	            assert ((null != nodeId) && (nodeId.length() > 0));
	            // The prefix must be set before the session manager receives this generator,
	            // because generateSID throws while the prefix is null.
	            ClusterSIDGenerator generator = new ClusterSIDGenerator();
	            // set the prefix
	            generator.setServerPrefix(nodeId);
	            // set the sid generator 
	            setPoolSIDGenerator(generator);
	            // enable the connection manager to support pooled sessions
	            setEnablePoolSupport(true);
	            // set the server prefix to a valid urL for pooling to be enabled.
	            setServerPrefix(nodeId);
	            // set the servlet cm sid generator to a cluster generator. 
	            HTTPBindSessionManager.getInstance().setSIDGenerator(generator);
	        } 
	        
	        // do the rest 
	        // get defaults for various tags
	        HTTPBindSessionManager.getInstance().setMaxHold(properties.getProperty("httpbind.hold"));
	        // Values go through as raw strings, possibly null. Parsing and defaults are left to
	        // the session manager.
	        HTTPBindSessionManager.getInstance().setDefaultRequests(properties.getProperty("httpbind.requests"));
	        HTTPBindSessionManager.getInstance().setDefaultInactivity(properties.getProperty("httpbind.inactivity"));
	        HTTPBindSessionManager.getInstance().setDefaultPolling(properties.getProperty("httpbind.polling"));
	        HTTPBindSessionManager.getInstance().setDefaultContentType(properties.getProperty("httpbind.content_type"));
	        HTTPBindSessionManager.getInstance().setDefaultRoundTripDelay(properties.getProperty("httpbind.round_trip_delay"));
	        HTTPBindSessionManager.getInstance().setDefaultWaitTime(properties.getProperty("httpbind.wait_time"));
    }
    
    // creates component sessions for every valid config entry and associates
    // them with the entry's domains. Entries missing domains, hosts,
    // componentjid or password are skipped.
    protected void initialiseDomains(Properties properties, String configList)
          throws ServletException{
             
        // Entry ids are separated by whitespace or commas, so "a, b" names entries "a" and "b".
        // httpbind.config must be present.
        StringTokenizer st = new StringTokenizer(configList,
                                                 " \t\n\r\f,");
        // count of valid config entries - msut be non-zero at the end.
        int validEntryCount = 0;
        
        //Tokenize the config list and process each entry id
        while (st.hasMoreTokens()) {
            String entryid = st.nextToken();
            // get the domains first
            String domains = properties.getProperty(entryid + ".domains");
            // Domains and hosts split only on whitespace, since DELIMS has no comma. "x.com,y.com"
            // is therefore a single domain.
            List domainList = getListFromTokens(domains, DELIMS);
            if ((null == domainList) || (0 == domainList.size())) {
               // invalid configuration info provided for component
               continue;
            }
            // get the hostname
            String hosts = properties.getProperty(entryid + ".hosts");
            List hostList = getListFromTokens(hosts, DELIMS);
            if ((null == hostList) || (0 == hostList.size())) {
               // invalid configuration info provided for component
               continue;
            }
            // get the component id 
            String componentid = properties.getProperty(entryid + ".componentjid");
            if (null == componentid) {
                // invalid configuration info provided for component
                continue;
            }
            // The component jid is trimmed and must be non-empty. The password only has to be
            // present and is used as given, even if empty.
            componentid = componentid.trim();
            if (0 == componentid.length()) {
                // invalid configuration info provided for component
                continue;
            }
            // get the password
            String password = properties.getProperty(entryid + ".password");
            if (null == password) {
                // invalid configuration info provided for component
                continue;
            }
            // from here on we are assured that a valid config entry has been found
            validEntryCount++;
            // for every host create a component and associate with all domains
            for (Iterator hostIter = hostList.iterator(); hostIter.hasNext(); ) {
                domainList.iterator();
                // Each host gets its own component session, linked to the whole domain list. With
                // hosts "h1 h2" and domains "a b", both components route for a and b.
                String host = (String) hostIter.next();
                // create a new component on the list of component sessions if the
                // host/componentid  (destination) is being encountered for the 
                // first time
                ComponentSession session = ComponentSessionManager.addComponentSession(host,
                                                componentid, password);
                // associate domains with component for message routing.
                ComponentSessionManager.associateComponentSession(session, domainList);
            }
        }
        // This counts entries, not components. Startup fails only when every entry was skipped.
        if (0 == validEntryCount) {
            // no valid configuration information - some thing is wrong with 
            // the servlet configuration. This has to be set-right so issue
            // a ServletException to indicate this to the caller, probably
            // the servlet container.
            throw new ServletException("Valid configuration info not provided");
        }            
    }
    
    // splits the given string into tokens; returns null for a null string
    public List getListFromTokens(String domains, String delim) {
        // Null gives null, but an empty or all-delimiter string gives an empty list. Callers treat
        // both as missing.
        if (null == domains) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(domains, delim);
        List retval = new LinkedList();
        while (st.hasMoreTokens()) {
            retval.add(st.nextToken());
        }
        return retval;        
    }
    
    // terminates all session and other info - the manager
    // destroys/closes all resources/sessions which it has created.
    public void destroy() {
        // terminate all sessions
        HTTPBindSessionManager.getInstance().terminate();
        // terminate all component sessions
        ComponentSessionManager.terminate();
    }
    
    // the delims used for tokenizing domain, host and other properties.
    private static final String DELIMS                      =       " \t\r\n\f";
    
    // The body tag elements
    private static final String BODY_TAG                    =       "body";
    // The sid atttribute
    private static final String SID_ATTRIBUTE               =       "sid";
    // The to attribute
    private static final String TO_ATTRIBUTE                =       "to";
    
    // The rid attribute
    private static final String RID_ATTRIBUTE               =       "rid";
}

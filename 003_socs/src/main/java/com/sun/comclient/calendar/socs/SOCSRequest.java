/*
 * Sends calendar commands to a WCAP-style server over HTTP and turns the replies into SOCSResponse
 * objects or readers, raising SOCSException when input is missing or the reply carries an error
 * number the calling method does not accept. Most methods check their arguments, build a list of
 * "name=value" strings, usually led by the session id, and pass it to request(), which joins the
 * list into a query, appends fmt-out=text/xml and hands the URL to SOCSParser. Export and import
 * take a POST path instead: postRequest opens the connection, a MIME writer sends the multipart
 * body, sendPostCommand opens the reply, and obtainWCAPError scans its start and rewinds it. The
 * service URL and session are fixed at construction, and the session id is read again on every
 * call.
 */
package com.sun.comclient.calendar.socs;

import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.PropertiesException;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VTodo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.xml.sax.SAXException;

/**
 * An instance keeps no per-call state beyond its two fields, so each method builds its own
 * argument list and one instance can serve many calls in turn.
 */
public class SOCSRequest {
	/**
	 * Base against which each command name and its query are resolved with new URL(base, spec).
	 * The constructors never leave it null.
	 */
	private URL serviceURL;
	/**
	 * Null when the request is built from a store alone; otherwise getID() is read at each call
	 * and not cached here.
	 */
	private SOCSSession session;
    private static String EVENT                                     = "event";
    private static String TODO                                      = "todo";
    private static String ALL                                       = "all";
    /**
     * The three error markers match the iCalendar, XML and HTML/JavaScript reply formats. In the
     * XML form the number sits between the start and end tags.
     */
    private static String WCAP_ERROR_ICAL_FORMAT                    = "X-NSCP-WCAP-ERRNO:";
    private static String WCAP_ERROR_XML_FORMAT_START_TAG           = "<X-NSCP-WCAP-ERRNO>";
    private static String WCAP_ERROR_HTMLJS_FORMAT                  = "var errno=";
    private static String WCAP_ERROR_XML_FORMAT_END_TAG             = "</X-NSCP-WCAP-ERRNO>";
    /**
     * The same boundary string goes into the Content-type header and into the body lines, and the
     * two must match for the server to split the parts.
     */
    private static String BOUNDARY                                  = "---------------------------jcapiset001";
    /**
     * Mark limit for the reply reader. It exceeds MAXIMUM_BYTES_TO_CHECK_FOR_ERROR by 200
     * characters, which is the room the line crossing the 500 count has before reset() fails. Line
     * terminators count against this limit but not against the scan total.
     */
    private static int READ_AHEAD_LIMIT                             = 700;
    /**
     * Characters of line content, not bytes, that obtainWCAPError scans before it stops looking
     * for an error marker and reports success.
     */
    private static int MAXIMUM_BYTES_TO_CHECK_FOR_ERROR             = 500;
    
    /**
     * The store supplies only the service URL, and the session is left null.
     */
    SOCSRequest(SOCSCalendarStore calendarStore) {
        this(calendarStore.getServiceURL(), null);
    }
    
    /**
     * Takes the service URL from the session's own calendar store, so the URL and the session
     * always belong together.
     */
    SOCSRequest(SOCSSession session) {
        this(session.getCalStore().getServiceURL(), session);
    }
    
    /**
     * A null URL is rejected at once, so every later URL resolution has a base.
     */
    SOCSRequest(URL serviceURL, SOCSSession session) {
        if (serviceURL == null) throw new IllegalArgumentException();
        this.serviceURL = serviceURL;
        this.session = session;
    }

    /**
     * Builds the query like request() but adds no fmt-out argument, and returns an opened but
     * unconnected POST connection. The caller must set headers and write the body before reading
     * the reply.
     */
    HttpURLConnection  postRequest(String command, ArrayList commandArgs) throws MalformedURLException, IOException {
        HttpURLConnection connection = null;
        StringBuffer args = new StringBuffer(256);
        args.append("?");
        if ( null != commandArgs  ) {
            for (int i = 0; i < commandArgs.size(); i++)
            {
                String arg = (String)commandArgs.get(i)+"&";
                args.append(arg);
            }
        }
        // Drops the last character, which is the trailing "&" when there are arguments. For
        // example, ["id=s","calid=c"] gives "?id=s&calid=c&" and then "?id=s&calid=c". With null
        // or empty args the lone "?" is removed, leaving the bare command.
        args = args.deleteCharAt(args.length()-1);
        try {
            connection =  makePostRequest(serviceURL, command+args);
            if ( null != connection ) {
                return connection;
            }
        } catch( MalformedURLException ex) {
            throw ex;
        } catch( IOException ex) {
            throw ex;
        }
        return connection;    
    }
    
    /**
     * The Content-type must be set before getOutputStream(), because HttpURLConnection refuses
     * request properties once it has connected. Only the opening boundary line is written, with no
     * part headers or closing boundary.
     */
    private HttpURLConnection setExportMIMEHeaders(HttpURLConnection connection) throws IOException {
        connection.setRequestProperty("Content-type", new StringBuffer("multipart/form-data; boundary=").append(BOUNDARY).toString());
        DataOutputStream requestWriter = null;
        try {
            requestWriter = new DataOutputStream(connection.getOutputStream());
            requestWriter.writeBytes(new StringBuffer("--").append(BOUNDARY).append("\r\n").toString());
        } catch (IOException ex) {
            throw ex;
        }
        return connection;
    }
    
    /**
     * Writes one multipart part: the opening boundary, a Content-type line carrying contentIn, a
     * form-data disposition named jcapi-import, a blank line, the input lines, and the closing
     * boundary. The header is set before the output stream is opened for the same reason as in the
     * export writer.
     */
    private HttpURLConnection setImportMIMEHeadersAndData(HttpURLConnection connection, String contentIn, InputStream iStream) throws IOException {
        connection.setRequestProperty("Content-type", new StringBuffer("multipart/form-data; boundary=").append(BOUNDARY).toString());
        DataOutputStream requestWriter = new DataOutputStream(connection.getOutputStream());
        requestWriter.writeBytes(new StringBuffer("--").append(BOUNDARY).append("\r\n").toString());
        requestWriter.writeBytes(new StringBuffer("Content-type: ").append(contentIn).append("; ").toString());
        requestWriter.writeBytes("\r\n");
        requestWriter.writeBytes("Content-disposition: form-data; ");
        requestWriter.writeBytes("filename=\"jcapi-import\" ");
        requestWriter.writeBytes("\r\n");
        requestWriter.writeBytes("\r\n");
        
        // The input is read and sent as UTF-8, the iCalendar charset, so text beyond Latin-1
        // reaches the server whole.
        BufferedReader fileReader = new BufferedReader(new InputStreamReader(iStream, "UTF-8"));
        String line = null;
        try {
            // readLine() strips line terminators, so each line is re-sent with CRLF. LF-only input
            // therefore reaches the server as CRLF, and a last line without a terminator gains
            // one.
            while ((line = fileReader.readLine()) != null)  {
                requestWriter.write(new StringBuffer(line).append("\r\n").toString().getBytes("UTF-8"));
            }
        } catch (IOException ex) {
            throw ex;
        }
        // The CRLF ends the last content line's part data, and the "--" suffix marks the end of
        // the whole multipart body.
        requestWriter.writeBytes(new StringBuffer("\r\n--").append(BOUNDARY).append("--").append("\r\n").toString());
        return connection;
    }
    
    /**
     * Marks the reader, scans whole lines for one of the three error markers, then resets so the
     * caller can read the reply from its start. It returns the parsed number, 0 once more than 500
     * characters pass without a marker, or -1 when the reply ends sooner with no marker. A marker
     * line whose rest is not a bare integer raises NumberFormatException.
     */
    private int obtainWCAPError(BufferedReader response) throws IOException
    {
        int totalBytesRead = 0;
        int errno = -1;
        // Set the size of some characters to read before error is found.
        response.mark(READ_AHEAD_LIMIT); 
        
        String line = null;
        try {
            while ((line = response.readLine()) != null) {
                // This counts only line content, so the reader's real position runs ahead of the
                // total by the terminators already consumed.
                totalBytesRead += line.length();
                // If reading characters were over the limit stop the search and give back the reader
                if (totalBytesRead  > MAXIMUM_BYTES_TO_CHECK_FOR_ERROR) {
                    if (errno == -1) { // No errno found set to success
                        errno = 0;
                    }
                    break;
                }
                else if (line.startsWith(WCAP_ERROR_ICAL_FORMAT)) {
                    // The rest of the line after the prefix is parsed, so "X-NSCP-WCAP-ERRNO:29"
                    // gives 29.
                    errno = Integer.parseInt(line.substring(WCAP_ERROR_ICAL_FORMAT.length()));
                    break;
                }
                else if (line.startsWith(WCAP_ERROR_XML_FORMAT_START_TAG)) {
                    String subline = line.substring(WCAP_ERROR_XML_FORMAT_START_TAG.length());
                    // For "<X-NSCP-WCAP-ERRNO>0</X-NSCP-WCAP-ERRNO>", subline is
                    // "0</X-NSCP-WCAP-ERRNO>", the text before the end tag is "0", and errno is 0.
                    // If the end tag is missing, indexOf returns -1 and substring throws.
                    errno = Integer.parseInt(subline.substring(0,subline.indexOf(WCAP_ERROR_XML_FORMAT_END_TAG)));
                    break;
                }
                else if (line.startsWith(WCAP_ERROR_HTMLJS_FORMAT)) {
                    // Everything after "var errno=" must be a bare integer for parseInt to
                    // succeed.
                    errno = Integer.parseInt(line.substring(WCAP_ERROR_HTMLJS_FORMAT.length()));
                    break;
                }
            }
            // Reset to the marked position.
            response.reset();
        } catch (IOException ex) {
            throw ex;
        }
        return errno;
    }
    
    private HttpURLConnection makePostRequest(URL baseURL, String requestURI) throws MalformedURLException, IOException {
        HttpURLConnection connection = null;
        URL url = null;
        try {
            url =  new  URL(baseURL, requestURI);
            connection = (HttpURLConnection)url.openConnection();
            // setDoOutput(true) is required before getOutputStream() may be called for the request
            // body.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
        } catch (MalformedURLException mex) {
            throw mex;
        } catch (IOException ex) {
            throw ex;
        }
        
        return connection;
    }
    
    /**
     * connect() does nothing if getOutputStream has already connected. The reader decodes the
     * reply as UTF-8, as the import is sent. null is returned only when no connection is given.
     */
    private BufferedReader sendPostCommand(HttpURLConnection connection) throws IOException{
        BufferedReader in = null;
        if (connection != null) {
            // getInputStream() sends what was written and waits for the reply. For error statuses
            // such as 404 it throws FileNotFoundException, which exportCalendar maps to code 101.
            try {
                connection.connect();
                in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            } catch (IOException ex) {
                throw ex;
            }
        }
        return in;
    }
    
    /**
     * Sends a command through SOCSParser and maps every failure to a SOCSException with a fixed
     * code. It does not check the reply's error number, which each caller does with its own rule.
     */
    SOCSResponse request(String command, ArrayList commandArgs) throws SOCSException {
        StringBuffer args = new StringBuffer(256);
        args.append("?");
        if ( null != commandArgs  ) {
            for (int i = 0; i < commandArgs.size(); i++)
            {
                String arg = (String)commandArgs.get(i)+"&";
                args.append(arg);
            }
        }
        // Appended after the last argument's "&", so no trailing separator remains. For example,
        // "login.wcap" with ["user=u"] becomes "login.wcap?user=u&fmt-out=text/xml".
        args.append("fmt-out=text/xml");
        try {
            // A new parser is built for each call with the current session, and it is given the
            // fully resolved URL.
            return new SOCSParser(session).parse(new URL(serviceURL, command+args));
        } catch (ConnectException ex) {
            throw new SOCSException("Invalid Calendar Server name or port",108);
        } catch (UnknownHostException ex1) {
            throw new SOCSException("Invalid Calendar Server name or port",100);
        } catch (FileNotFoundException ex2) {
            throw new SOCSException(" Unauthorized access to resource ",101);
        } catch (SAXException ex3) {
            throw new SOCSException( "Parse error: " + command+args+": "+ex3,113);
        } catch (Exception ex4) {
            throw new SOCSException("SOCS request failed: " + command+args+": "+ex4,104);
        }
    }
    
	/**
	 * The user name is required, while password and proxy authentication are optional. All three
	 * are URL-encoded before they enter the query.
	 */
	SOCSResponse login(String uid, String pwd, String pauth) throws SOCSException {
		SOCSResponse response;
        if (uid == null) throw new SOCSException("null username",105);
        ArrayList args  = new ArrayList(2);
        args.add("user=" + SOCSUtils.urlEncode(uid));
        if (pwd != null) args.add("password=" + SOCSUtils.urlEncode(pwd));
           if (pauth != null) args.add("proxyauth=" + SOCSUtils.urlEncode(pauth));
        response = request("login.wcap", args);
        // Error numbers 0 and 2 are both accepted as success, and any other number becomes the
        // exception's code.
        if (response.getErrorNum() != 0 && response.getErrorNum() != 2 ) {
            throw new SOCSException(" login.wcap failed",response.getErrorNum());
        }
        return response;
	}
    
	/**
	 * Needs a session id. Error numbers 0 and -1 are accepted. Any other number is put in the
	 * message, while the exception code is always 106.
	 */
	SOCSResponse logout() throws SOCSException {
		SOCSResponse response;
        if (session.getID() == null) {
            throw new SOCSException("null session.getID()",109);
        }
       
        ArrayList args  = new ArrayList(1);
        args.add("id=" + session.getID());
        response = request("logout.wcap", args);
        if (response.getErrorNum() != 0 && response.getErrorNum() != -1 ) {
            throw new SOCSException("logout.wcap failed " + response.getErrorNum() , 106);
        }
        return response;
	}

	SOCSResponse isSOCSSessionValid() throws SOCSException {
		SOCSResponse response;
        if (session.getID() == null) {
            throw new SOCSException("null session.getID()",109);
        }
       
        ArrayList args  = new ArrayList(1);
        args.add("id=" + session.getID());
        response = request("check_id.wcap", args);
        // Only numbers of 1 or more fail. For example, -1 returns the response, and 1 throws with
        // code 1.
        if (response.getErrorNum() > -1 &&
             response.getErrorNum() != 0 ) {
            throw new SOCSException("check_id.wcap failed" , response.getErrorNum());
        }
        return response;
	}
    
	/**
	 * Needs a session id, and only error number 0 is accepted.
	 */
	SOCSResponse getUserPrefs() throws SOCSException { 
		SOCSResponse response;
		
		if (session.getID() == null) {
			throw new SOCSException("null session.getID()",109);
		}
        ArrayList args  = new ArrayList(1);
		args.add("id=" + session.getID());
		response = request("get_userprefs.wcap", args);
		if (response.getErrorNum() != 0) {
			throw new SOCSException("get_userprefs.wcap failed" , response.getErrorNum() );
		}
		return response;
	}
    
	
	/**
	 * Property values are URL-encoded, but names are sent as given. propertyNames() also yields
	 * keys from the Properties' defaults, in no fixed order. With null preferences only the id is
	 * sent.
	 */
	SOCSResponse setUserPrefs(Properties userPrefs) throws SOCSException {
		SOCSResponse response;
		
		if (session.getID() == null) {
			throw new SOCSException("null session.getID()",109);
		}
        ArrayList  args  = new ArrayList(1);
		args.add("id=" + session.getID());
		if(null != userPrefs) {
			Enumeration names = userPrefs.propertyNames();
			while(names.hasMoreElements()) {
				String name = (String)names.nextElement();
				args.add(name + "=" + SOCSUtils.urlEncode(userPrefs.getProperty(name)));
			}
		}
		response = request("set_userprefs.wcap", args);
        
		if (response.getErrorNum() != 0) {
			throw new SOCSException("set_userprefs.wcap failed" , response.getErrorNum() );
		}
		return response;
	}
	
	 /**
     *
     * Communication with the calendar server to get
     *
     * Calendar Properties.
     * @param calid the id of the calendar
     * @return the newly created SOCSResponse object
     */
	SOCSResponse getCalProps(String calid)
    throws SOCSException
	{
		// At least one of the session id and calid must be present, and each is sent only when
		// non-null. Here calid is not URL-encoded.
		SOCSResponse response;
		
		if (session.getID() == null && calid == null) {
			throw new SOCSException("null session.getID() & calid",109);
		}
		ArrayList  args  = new ArrayList(2);
		if(session.getID() != null) {
			args.add("id=" + session.getID());
		}
        
		if(calid != null) {
			args.add("calid=" + calid);
		}
		response = request("get_calprops.wcap", args);
		if (response.getErrorNum() != 0) {
			throw new SOCSException("get_calprops.wcap failed" , response.getErrorNum() );
		}
		return response;
	}

    /**
     *
     * Communication with the calendar server to set
     *
     * Calendar Properties.
     * @param calid the id of the calendar
     * @param calProps the map of calendar properties set 
     * @return response the newly created SOCSResponse object
     */	
	SOCSResponse setCalProps(String calid, Properties calProps)
    throws SOCSException 
	{
		// Both the session id and calid are required, and each property value is URL-encoded after
		// the id and calid.
		SOCSResponse response;
		
		if (session.getID() == null) {
			throw new SOCSException("null session.getID()",109);
		}
		if(null == calid ) {
			throw new SOCSException("null calid",110);
		}
        ArrayList  args  = new ArrayList(1);
		args.add("id=" + session.getID());
		args.add("calid=" + calid);
		if(null != calProps) {
			Enumeration propNames = calProps.propertyNames();
			while(propNames.hasMoreElements()) {
                String name = (String)propNames.nextElement();
                Object ob = calProps.getProperty(name);
                String value = SOCSUtils.urlEncode((String)ob);
				args.add(name + "=" + value);
			}
		}
		response = request("set_calprops.wcap", args);
		if (response.getErrorNum() != 0) {
			throw new SOCSException("set_calprops.wcap failed" , response.getErrorNum());
		}
		return response;
	}
	
    
    /**
     *
     * Communication with the calendar server to fetch
     *
     * Calendar Components (Events and Todos) object for a
     *
     * a given date range.
     * @param calid the id of the calendar 
     * @param startDate the start of the date range
     * @param endDate the end of the date range
     * @param componentType an integer bitmask to specify the type 
     *       of components are to be fetched (using ICalendar.VEVENT
     *       or ICalendar.VTODO or both)
     * @return response the newly created SOCSResponse object
     * @throws SOCSException on error 
     */
    public SOCSResponse fetchEventsTodos(
                                         String calid,
                                         DateTime startDate ,
                                         DateTime endDate,
                                         int componentType )
    throws SOCSException {
        SOCSResponse response;
        // The dates are checked before calid, so a call missing both reports code 105, not 110.
        if (null == startDate || null == endDate) {
            throw new SOCSException("null time range",105);           
        }

        if (null == calid ) {
            throw new SOCSException("null calid",110);
        }
        
        ArrayList  args  = new ArrayList();
		if(null != session.getID()) {
			args.add("id=" + session.getID());
		}
		if(null != calid) {
			args.add("calid=" + SOCSUtils.urlEncode(calid));
		}
      
        // Both bounds use toISO8601(), which differs from the toISOString() used for recurrence
        // ids in the delete methods.
        args.add("dtstart=" + startDate.toISO8601());
        args.add("dtend=" + endDate.toISO8601());
		// Only bits 1 and 2 of the mask are read, and other bits are ignored. For example, 3 sends
		// component-type=3, 6 sends component-type=2, and 4 throws code 105.
		if ( isBitSet( componentType , 1) && isBitSet( componentType , 2) ) {
			args.add("component-type=3");
		} else if ( isBitSet( componentType , 1) ) {
			args.add("component-type=1");
		} else if ( isBitSet( componentType , 2) ) {
			args.add("component-type=2");
		} else {
			throw new SOCSException(": requested fetch component types \""
                                    + componentType
                                    + "\" found to be invalid. -- Not a mask of ICalendar.VEVENT or"
                                    + " ICalendar.VTODO or both",105);           
		}
        // The flag comes from a property of the store's session. Only the value "true", in any
        // case, adds compressed=1, and a missing or other value sends nothing.
        String compressed = session.getCalStore().getSession().getProperty("cal.socs.compressed");
        if (compressed != null && compressed.equalsIgnoreCase("true")) {
            args.add("compressed=1");
        }
		response = request("fetchcomponents_by_range.wcap", args);
		if (response.getErrorNum() != 0) {
			throw new SOCSException(" fetchcomponents_by_range.wcap failed",response.getErrorNum());
		}
		return response;
	}


    /**
     *
     * Communication with the calendar server to fetch
     *
     * Calendar Components (Events and Todos) by their
     *
     * uids.
     * @param calid the id of the calendar 
     * @param uid Id of the component to fetch
     * @param rid (optional) Recurrence Id to fetch a specific instance of
     *    a recurring component. If not set, all occurrences are returned.
     * @param modifier (optional) this must be a valid recurrence modifier or
     *    can be used with recurrence-id (rid).
     * @param isEvent specifies if the component fetched is a VEVENT or VTODO
     * @return response the newly created SOCSResponse object
     * @throws SOCSException on error 
     */

    public SOCSResponse fetchEventsTodos( String calid,
                                          String uid,
                                          String rid,
                                          String modifier,
                                          boolean isEvent)
    throws SOCSException {
        // calid, uid and rid are sent as given, without URL-encoding. mod is sent only when a
        // modifier is passed, unlike the delete methods, which always send it.
        SOCSResponse response;
        if ( null == calid) {
            throw new SOCSException("null calid",110);
        } else if ( null == uid) {
            throw new SOCSException("null uid",105);
        }
        
        ArrayList  args  = new ArrayList();
		if(null != session.getID()) {
			args.add("id=" + session.getID());
		}
		if(null != calid) {
			args.add("calid=" + calid);
		}
        if(null != uid) {
			args.add("uid=" + uid);
        }
        if(null != rid) {
			args.add("rid=" + rid);
        }
        if(null != modifier) {
			args.add("mod=" + getModifierValue(modifier));
        }
        
        String compressed = session.getCalStore().getSession().getProperty("cal.socs.compressed");
        if (compressed != null && compressed.equalsIgnoreCase("true")) {
            args.add("compressed=1");
        }
        String cmd = null;
        if (isEvent) {
            cmd = new String("fetchevents_by_id.wcap");
        } else {
            cmd = new String("fetchtodos_by_id.wcap");
        }
		response = request(cmd,args);
		if (response.getErrorNum() != 0) {
			throw new SOCSException(" fetchcomponents_by_range.wcap failed",response.getErrorNum());
		}
		return response;
        
    }

    /**
     * Needs both dates and calid. The query carries the id, the encoded calid and the two ISO 8601
     * bounds.
     */
    public SOCSResponse fetchFreeBusy(
                                      String calid,
                                      DateTime startDate ,
                                      DateTime endDate)
    
    throws SOCSException {
        SOCSResponse response;
        
        if (null == startDate || null == endDate) {
            throw new SOCSException("null time range",105);
        }

        if (null == calid ) {
            throw new SOCSException("null calid",110);
        }
        
        ArrayList  args  = new ArrayList();
		if(null != session.getID()) {
			args.add("id=" + session.getID());
        }
        
		if(null != calid) {
			args.add("calid=" + SOCSUtils.urlEncode(calid));
		}
      
        args.add("dtstart=" + startDate.toISO8601());
        args.add("dtend=" + endDate.toISO8601());
        // Read from the same session properties as the compressed flag. Only "true", in any case,
        // adds busyonly=1.
        String busyonly = session.getCalStore().getSession().getProperty("cal.socs.busyonly");
        if (busyonly != null && busyonly.equalsIgnoreCase("true")) {
            args.add("busyonly=1");
        }

		response = request("get_freebusy.wcap", args);
		if (response.getErrorNum() != 0) {
			throw new SOCSException(" get_freebusy.wcap failed",response.getErrorNum());
		}
		return response;
        
    }

	/**
	 * Returns the live reply reader, already rewound to the start of the reply by obtainWCAPError.
	 * The caller reads the exported data from it and must close it. Any error number other than 0,
	 * including -1 from a short reply with no marker, throws with that number as the code.
	 */
	BufferedReader exportCalendar(
    String calid, 
    DateTime startDate ,
    DateTime endDate,
    String fmt) 
    throws SOCSException
    {
        int errno =-1;
        if ( null == calid) {
            throw new SOCSException("null calid",110);
        }
        
        ArrayList  args  = new ArrayList();
        BufferedReader response = null;
		if(null != session.getID()) {
			args.add("id=" + session.getID());
		}
		args.add("calid=" + SOCSUtils.urlEncode(calid));
		// A missing bound is sent as 0 in place of a date, so either or both bounds can be
		// omitted.
		if (null == startDate ) {
			args.add("dtstart=0");
		} else {
			args.add("dtstart=" + startDate.toISO8601());
		}
		if ( null == endDate ) {
			args.add("dtend=0");
		} else {
			args.add("dtend=" + endDate.toISO8601());
		}
		// fmt is sent as content-out without URL-encoding.
		args.add("content-out=" + fmt);
        HttpURLConnection con=null;
        try{
            // A malformed URL maps to code 103, and other I/O errors while opening map to 107.
            con = postRequest("export.wcap", args);
        } catch( MalformedURLException mex){
            throw new SOCSException(mex.getMessage(), 103);
        } catch( IOException ex){
            throw new SOCSException(ex.getMessage(), 107);
        }
        try {
            // Writing the body triggers the connection, so connection failures show up here as
            // well as in sendPostCommand.
            con = setExportMIMEHeaders(con);
        } catch (ConnectException ex) {
            throw new SOCSException("Invalid Calendar Server name or port.",108);
        } catch (UnknownHostException ex1) {
            throw new SOCSException("Invalid Calendar Server name or port.",100);
        } catch (IOException ex2) {
            throw new SOCSException(ex2.getMessage(),107);
        }
        try {
            response = sendPostCommand(con);
        } catch (FileNotFoundException ex2) {
            throw new SOCSException(" Could not access the resource ",101);
        } catch (IOException ex) {
            throw new SOCSException( "Input/Output Error: "+ex.getMessage(),107);
        } catch (Exception ex1) {
            throw new SOCSException("SOCS request failed: " ,104);
        }
        if( null != response) {
            try {
                /*Paser the string as it will inculude the WCAP 
                  Errors that may be part of the response string*/
                errno = obtainWCAPError(response);
            } catch (IOException ex)
            {
                throw new SOCSException(ex.getMessage(),107);
            }
            // errno -1 lands here too, so a reply under 500 characters with no error marker is
            // treated as a failure.
            if ( errno != 0) {
                throw new SOCSException(" Failed to export calendar ",errno);
            }
        } else {
            throw new SOCSException("Could not export calendar ",104);
        }
        if( null != response) {
            return response;
        } else {
            throw new SOCSException(" Failed to export calendar "+calid,104);
        }
	}


	/**
	 * Follows the same steps as exportCalendar, but streams iStream into the request body and
	 * returns nothing on success. fmt serves both as the content-in query value and as the part's
	 * Content-type. iStream is read to its end and is not closed here.
	 */
	public void importCalendar(
                                  String calid , 
                                  DateTime startDate ,
                                  DateTime endDate,
                                  String fmt,
                                  InputStream iStream ) 
        throws SOCSException
        {
            int errno =-1;
        if ( null == calid) {
            throw new SOCSException("null calid",110);
        }
        
        ArrayList  args  = new ArrayList();
        BufferedReader response = null;
		if(null != session.getID()) {
			args.add("id=" + session.getID());
		}
		args.add("calid=" + SOCSUtils.urlEncode(calid));
		if (null == startDate ) {
			args.add("dtstart=0");
		} else {
			args.add("dtstart=" + startDate.toISO8601());
		}
		if ( null == endDate ) {
			args.add("dtend=0");
		} else {
			args.add("dtend=" + endDate.toISO8601());
		}
        args.add("content-in=" + fmt);
        HttpURLConnection con=null;
        try{
            con = postRequest("import.wcap", args);
        } catch( MalformedURLException mex){
            throw new SOCSException(mex.getMessage(), 103);
        } catch( IOException ex){
            // Here an I/O error while opening maps to code 104, where export uses 107.
            throw new SOCSException(ex.getMessage(), 104);
        }
        try {
            con = setImportMIMEHeadersAndData(con, fmt, iStream);
        } catch (ConnectException ex) {
            throw new SOCSException("Invalid Calendar Server name or port",108);
        } catch (UnknownHostException ex1) {
            throw new SOCSException("Invalid Calendar Server name or port",100);
        } catch (IOException ex2) {
            // Every IOException from writing the body or reading iStream gets this fixed message
            // and code 107, whether the network or the input failed.
            throw new SOCSException("Unable to read the data to be imported.",107);      
        }
        
        try {
            // Unlike export, FileNotFoundException is not caught on its own here, so an HTTP 404
            // falls into the IOException branch with code 107.
            response=sendPostCommand(con);
        } catch (IOException ex) {
            throw new SOCSException( "Input/Output Error: "+ex.getMessage(),107);
        } catch (Exception ex1) {
            throw new SOCSException("SOCS request failed. " ,104);
        }
        if( response != null) {
            try {
                // The reply reader is scanned only for its error number and then dropped.
                errno = obtainWCAPError(response);
            } catch (IOException ex)
            {
                throw new SOCSException(ex.getMessage(),107);
            }
            if ( errno != 0) {
                throw new SOCSException(" Failed to Import calendar ",errno);
            }
	    } else {
		  throw new SOCSException("Could not Import calendar " ,104);
	    }
		if( response != null) {
	    } else {
		    throw new SOCSException(" Failed to Import calendar to "+calid,104);
		}
		return;
	}
	
    /**
     * Fetches the events with the given uid,
     *
     * optionally restricted to a calendar.
     */
	SOCSResponse fetch(String calid, String uid) 
    throws SOCSException {
        // uid is required and calid is optional, and both are sent without encoding. Unlike
        // fetchEventsTodos, this never adds the compressed flag.
        SOCSResponse response;
        if ( null == uid) {
            throw new SOCSException("null uid",105);
        }
        ArrayList  args  = new ArrayList(3);
		if(null != session.getID()) {
			args.add("id=" + session.getID());
		}
		if(null != calid) {
			args.add("calid=" + calid);
		}
        args.add("uid=" + uid);
		
		response = request("fetchevents_by_id.wcap", args);
		if (response.getErrorNum() != 0) {
			throw new SOCSException("fetchevents_by_id.wcap failed" , response.getErrorNum());	
		}
		return response;
	}
    
	/**
	 * The argument order is id, then calid, then whatever SOCSEvent.parseToSOCS appends to the
	 * list, then notify. PropertiesException codes 1, 2 and 3 map to 111, 112 and 102.
	 */
	SOCSResponse storeEvent(
                               String calid , 
                               VEvent event,
                               String modifier,
		       boolean notifyMode)
        throws SOCSException
        {

        SOCSResponse response;
        if ( null == calid) {
            throw new SOCSException("null calid",110);
        }
		if (null == event) {
		 throw new SOCSException("null event",105);
		}
        ArrayList  args  = new ArrayList();
		if(null != session.getID()) {
			args.add("id=" + session.getID());
		}
		args.add("calid=" + calid);
		try {
			SOCSEvent socsEvent = new SOCSEvent(event);
			socsEvent.parseToSOCS(args, calid);
		} catch (PropertiesException perr) {
			if (perr.getErrorCode() == 1 ) {
				throw new SOCSException("Invalid Property Name ", 111);
			} else if (perr.getErrorCode() == 2 ) {
				throw new SOCSException("Invalid Property Value", 112);
			} else if (perr.getErrorCode() == 3  ) {
				throw new SOCSException("Missing Property ", 102);
			}
		} catch (IllegalArgumentException ille) {
			throw new SOCSException("Illegal Argument ", 105);
		}
        
        // notify=1 is added only when notifyMode is true, and nothing is sent otherwise.
        if ( notifyMode ) {
            args.add("notify=1");
        }
       
		response = request("storeevents.wcap", args);
		if (response.getErrorNum() != 0) {
			throw new SOCSException("storeevents.wcap failed", response.getErrorNum());
		}
		return response;
	}
	
	SOCSResponse storeTodo(
                              String calid , 
                              VTodo todo,
                              String modifier,
		       boolean notifyMode)
        throws SOCSException
	{
		SOCSResponse response;
        if ( null == calid) {
            throw new SOCSException("null calid",110);
        }
		if (null == todo) {
			throw new SOCSException("null todo",105);
		}
        ArrayList  args  = new ArrayList();
		if(null != session.getID()) {
			args.add("id=" + session.getID());
		}
		args.add("calid=" + calid);
		try {
			SOCSTodo socsTodo = new SOCSTodo(todo);
			socsTodo.parseToSOCS(args, calid);
		} catch (PropertiesException perr) {
			if (perr.getErrorCode() == 1 ) {
				throw new SOCSException("Invalid Property Name ", 111);
			} else if (perr.getErrorCode() == 2 ) {
				throw new SOCSException("Invalid Property Value", 112);
			} else if (perr.getErrorCode() == 3  ) {
				throw new SOCSException("Missing Property ", 102);
			}
		} catch (IllegalArgumentException ille) {
			throw new SOCSException("Illegal Argument ", 105);
		}
        if ( notifyMode ) {
            args.add("notify=1");
        }
		response = request("storetodos.wcap", args);
		if (response.getErrorNum() != 0) {
			throw new SOCSException("storetodos.wcap failed" , response.getErrorNum());
		}
		return response;
	}
    
    /**
     * The recurrence id is sent only when the event has a RECURRENCE-ID property, and "rid=0" is
     * sent otherwise. mod is always sent, and a null modifier gives 1.
     */
    SOCSResponse deleteevents(
                              String calid,
                              VEvent event,
                              String modifier,
                              boolean notifyMode 
                              )
    throws SOCSException {
        SOCSResponse response;
        if ( null == calid) {
            throw new SOCSException("null calid",110);
        }
        if (null == event) {
            throw new SOCSException("null event",105);
        }
        ArrayList  args  = new ArrayList(6);
        String recurrenceid = null;
        if (event.hasProperty("RECURRENCE-ID") ) {
            DateTime rid =  event.getRecurrenceID();
            recurrenceid = rid.toISOString();
        }
        
        if(null != session.getID()) {
            args.add("id=" + session.getID());
        }
        
        args.add("calid=" + calid);
        
        args.add("uid=" + event.getID());
        
        if (null != recurrenceid) {
            args.add("rid=" + recurrenceid);
        } else {
            args.add("rid=0");
        }
        
        args.add("mod=" + getModifierValue(modifier));
        if ( notifyMode ) {
            args.add("notify=1");
        }
        
		response = request("deleteevents_by_id.wcap", args);
		if (response.getErrorNum() != 0) {
			throw new SOCSException("deleteevents_by_id.wcap failed" , response.getErrorNum());
		}
		return response;	
        
    }
    
    SOCSResponse deletetodos(
                             String calid,
                             VTodo todo,
                             String modifier,
                             boolean notifyMode 
                             )
    throws SOCSException {
        SOCSResponse response;
        if ( null == calid) {
            throw new SOCSException("null calid",110);
        }
        if (null == todo) {
            throw new SOCSException("null todo",105);
        }
        ArrayList  args  = new ArrayList(6);
        String recurrenceid = null;
        if (todo.hasProperty("RECURRENCE-ID") ) {
            DateTime rid =  todo.getRecurrenceID();
            recurrenceid = rid.toISOString();
        }
        if(null != session.getID()) {
            args.add("id=" + session.getID());
        }
        
        args.add("calid=" + calid);
        
        args.add("uid=" + todo.getID());
        if (null != recurrenceid) {
            args.add("rid=" + recurrenceid);
        } else {
            args.add("rid=0");
        }
       
        args.add("mod=" + getModifierValue(modifier));
        
        if ( notifyMode ) {
            args.add("notify=1");
        }
        
		response = request("deletetodos_by_id.wcap", args);
		if (response.getErrorNum() != 0) {
			throw new SOCSException("deletetodos_by_id.wcap failed" , response.getErrorNum());
		}
    
		return response;	
        
    }
    
    /**
     * The search string is URL-encoded. Options and the result limit are sent only when positive,
     * so 0 or negative values leave them to the server.
     */
    SOCSResponse searchCalendars(
                                 String searchString,
                                 int searchOptions,
                                 int maxReturnResults)
    throws SOCSException {
        SOCSResponse response;
        ArrayList  args  = new ArrayList();
        if(null != session.getID()) {
            args.add("id=" + session.getID());
        }
        args.add("search-string=" + SOCSUtils.urlEncode(searchString));
        if(searchOptions > 0 ) {
            args.add("searchOpts=" + Integer.toString(searchOptions));
        }
        
        if(maxReturnResults > 0 ) {
            args.add("maxResults=" + Integer.toString(maxReturnResults));
        }
		response = request("search_calprops.wcap", args);
		if (response.getErrorNum() != 0) {
			throw new SOCSException("searchcalendar.wcap failed" , response.getErrorNum());
		}
		return response;
    }
    
	/**
	 * When calProps has at least one entry, set_calprops=1 is sent ahead of the properties, each
	 * value URL-encoded. A null or empty set sends only the id and calid.
	 */
	SOCSResponse createCalendar(String calid, Properties calProps)
    throws SOCSException {
        SOCSResponse response;
        ArrayList  args  = new ArrayList();
        if(null != session.getID()) {
            args.add("id=" + session.getID());
        }
        
        args.add("calid=" + SOCSUtils.urlEncode(calid));
        if(null != calProps && !calProps.isEmpty()) {
            args.add("set_calprops=1");
            Enumeration keys = calProps.propertyNames();
            while(keys.hasMoreElements())
            {
                String k = (String)keys.nextElement();
                String v = calProps.getProperty(k);
                args.add( k + "=" + SOCSUtils.urlEncode(v));
            }
		}
			
		response = request("createcalendar.wcap", args);
		if (response.getErrorNum() != 0) {
			throw new SOCSException("createcalendar.wcap failed" , response.getErrorNum());
		}
        return response;
	}
    
	/**
	 * calid is URL-encoded, and only error number 0 counts as success.
	 */
	SOCSResponse deleteCalendar(String calid)
	throws SOCSException {
        SOCSResponse response; 
        ArrayList  args  = new ArrayList();
        if(null != session.getID()) {
            args.add("id=" + session.getID());
        }
        args.add("calid=" + SOCSUtils.urlEncode(calid));
        
        response = request("deletecalendar.wcap", args);
		if (response.getErrorNum() != 0) {
			throw new SOCSException( " deletecalendar.wcap failed" , response.getErrorNum());
		}
        return response;	
        
	}
	
   /**
    * Returns true when the two share any set bit. For example, mask 3 and bit 2 give 3 & 2 = 2,
    * which is true, while mask 4 and bit 1 give 0, which is false.
    */
   private boolean isBitSet( int mask, int bit ) {
        if ( 0 == (mask & bit ) ) {
            return false;
        }
   
        return true;
    }

    /**
     * The match is exact and case-sensitive. Null and THIS_INSTANCE both give 1, THIS_AND_FUTURE
     * gives 2, THIS_AND_PRIOR gives 3 and THIS_AND_ALL gives 4. Any other string throws code 105.
     */
    private int getModifierValue(String modifier) throws SOCSException {
        if ( null == modifier ) {
            return 1;
        } else if ( modifier.equals( "THIS_INSTANCE") ) {
            return 1;
        } else if ( modifier.equals( "THIS_AND_FUTURE") ) {
            return 2;
        } else if ( modifier.equals( "THIS_AND_PRIOR")) {
            return 3;
        } else if ( modifier.equals( "THIS_AND_ALL") ) {
            return 4;
        }
        throw new SOCSException(": recurrence modifier \""
                                + modifier 
                                + "\" found to be invalid",105);
    }
}

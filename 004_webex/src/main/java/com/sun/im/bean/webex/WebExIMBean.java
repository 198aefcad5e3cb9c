/*
 * Adds a meeting button to messenger conference and chat windows and, when pressed, sets up an
 * online meeting through a server's pages. The bean's init stores the app context, which the
 * listener later reads for credentials and service settings, so init must run before any button
 * action. getEventListener gives each conference container its own listener. On a click, the
 * listener confirms, asks for a meeting name, and posts to a create page to get a meeting key. It
 * then posts that key to a join page for a join URL, opens the host page in a browser, waits a
 * configured delay, and posts the join link into the conference.
 */
package com.sun.im.bean.webex;

import com.sun.im.desktop.MessengerActionListener;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerConferenceContainer;
import com.sun.im.desktop.MessengerConferenceListener;
import com.sun.im.desktop.MessengerContainer;
import com.sun.im.desktop.MessengerEventListener;
import com.sun.im.desktop.MessengerException;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class WebExIMBean extends MessengerBeanFactory {

	/**
	 * Loaded once per class and shared by every listener; all labels and dialog texts are looked
	 * up here by key.
	 */
	static ResourceBundle _bundle = ResourceBundle.getBundle("imwebex") ;
	MessengerAppContext _appContext = null ;

	
	public void init() {

		_appContext = MessengerAppContext.getAppContext() ;	
		System.out.println("Latest Code");
		System.out.println("Loaded WebEx Button");				
	}	
	
    
	public MessengerEventListener getEventListener(MessengerContainer container) {
		
		// Only conference containers get a listener; any other container gets null.
		if (container instanceof MessengerConferenceContainer)
			return new WebExIMBeanActionListener(this, (MessengerConferenceContainer) container) ;
		return null ;
	}

	public void removeEventListener(MessengerEventListener listener) {
	}
	

	public int getLocations() { 
		return MBEAN_LOCATION_CONFERENCE | MBEAN_LOCATION_CHAT ; 
	}

	
	static class WebExIMBeanActionListener extends MessengerActionListener implements MessengerConferenceListener {
	
		private final WebExIMBean bean;
			
		public WebExIMBeanActionListener(WebExIMBean bean, MessengerConferenceContainer container) {
			this.bean = bean;
			_container = container ;
			// Registers for conference callbacks, which are left empty below.
			_container.addConferenceListener(this) ;
		}
	
		public String getLabel() {
			return _bundle.getString("btn_label") ;
		}

		MessengerConferenceContainer _container ;
		
		public void sendMessage(String s) {
			try {
				// Failures are printed and swallowed, so callers cannot tell whether the text was
				// posted.
				_container.addTextMessage(s) ;
			} catch(MessengerException exp) {
				exp.printStackTrace() ;
			}
		}

		public String JMmessage(String s){
			return "<a href=\"" + s + "\">" + _bundle.getString("webex_meeting_message") + "</a>";
		}

		// Form-encodes a user-supplied value so it cannot add extra parameters to the request
		private static String encodeParam(String value) {
			try {
				// For example, "a&b c" becomes "a%26b+c", so an ampersand cannot start a new field
				// in the posted body.
				return URLEncoder.encode(value, "UTF-8");
			} catch(UnsupportedEncodingException e) {
				return value;
			}
		}
	
		public String processURL(String inputURL, String postData)
		{
	    	try
	        {
	        	URL url = null;
	       		try {
		    		url = new URL(inputURL);
		    	} catch(MalformedURLException me1) {
		    		me1.printStackTrace();
		    	}
				URLConnection connection = url.openConnection();
				// Enabling output makes an HTTP connection send the body as a POST request.
				connection.setDoOutput(true);
				connection.setDoInput(true);
				PrintWriter out = new PrintWriter(connection.getOutputStream());
				out.println(postData);
				out.close();

				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				String inputLine, retVal="";
    			// Lines are joined with no separator, so a reply of "abc" then "123" yields
    			// "abc123".
    			while ((inputLine = in.readLine()) != null) 
    				retVal = retVal + inputLine;
    			in.close();
	        	
    			return retVal;
    		} catch(Exception e1) {
	   			e1.printStackTrace();
	       	}
	       	// Any failure returns the literal "ERROR", which callers compare against to detect
	       	// failure.
	       	return "ERROR";
		}
	
	
		public void actionPerformed(ActionEvent action) {
	
			Component parent = _container.getComponent() ;
			String filename = "" ;
	
			int res = JOptionPane.showConfirmDialog(parent,
				_bundle.getString("create_warning"),
				_bundle.getString("webex_alert"),
				JOptionPane.YES_NO_OPTION, 
				JOptionPane.WARNING_MESSAGE);

			// Choosing No or closing the dialog ends the action before anything is sent.
			if (res != JOptionPane.YES_OPTION)
				return ;

			try {

				filename = JOptionPane.showInputDialog(_bundle.getString("enter_the_name_of_your_webex_meeting"));			
				// If the dialog is cancelled it returns null, the call on it throws, and the catch
				// below ends the action.
				if(filename.equals(null) || filename.equals("")) {
					filename = _bundle.getString("default_meeting_name");
				}				
			} catch(Exception e1) { 
				e1.printStackTrace(); 
				return; 
			}

			// The announcement is posted before any request, so it appears even if meeting
			// creation fails.
			sendMessage(_bundle.getString("webex_announcement"));
			
			String webexUser = bean._appContext.getProperty("webexuser");
			String webexPassword = bean._appContext.getProperty("webexpassword");
			String webexSiteID = bean._appContext.getProperty("webexsiteid");
			String webexPartnerID = bean._appContext.getProperty("webexpartnerid");
			String webexServiceURL = bean._appContext.getProperty("webexurl");
			String webexPHP = bean._appContext.getProperty("webexphpurl");
			String webexWaiInterval = bean._appContext.getProperty("WaitTime");
			String webexJSP = bean._appContext.getProperty("webeximjspurl");
			
			String meetingKey = "";

			// The whole reply body is taken as the meeting key; only user, password and meeting
			// name are encoded.
			meetingKey = processURL(webexJSP + "/WebExCM.jsp", "user=" + encodeParam(webexUser) + "&password=" + encodeParam(webexPassword) + "&siteid=" + webexSiteID + 
					"&partnerid=" + webexPartnerID + "&webexurl=" + webexServiceURL + "&webexMeetingName=" + encodeParam(filename)) ;
			if(meetingKey.equals("ERROR")) {
				JOptionPane.showMessageDialog(parent, _bundle.getString("error_message"));
				return;
			}

			// This request's failure is only checked after the host page has been opened.
			String joinMeetingURL = processURL(webexJSP + "/WebExJM.jsp", "user=" + encodeParam(webexUser) + "&password=" + encodeParam(webexPassword) + "&siteid=" + webexSiteID + 
					"&partnerid=" + webexPartnerID + "&webexurl=" + webexServiceURL + "&MK=" + meetingKey) ;
 			String hostMeetingURL = webexJSP + "/WebExHM.jsp";
			String hostQuery = "user=" + encodeParam(webexUser) + "&password=" + encodeParam(webexPassword) + "&webexPHPurl=" + webexPHP + "&MK=" + meetingKey + "&BU=" + webexJSP + "/WebExBU.jsp";

	        try {
				// An open failure is printed and the flow still goes on to post the join link.
				bean._appContext.showURL(hostMeetingURL + "?" + hostQuery, "_blank");
   			} catch(Exception e1) {
				e1.printStackTrace();
   			}
   			
			if(!joinMeetingURL.equals("ERROR")) {
				try {
					// WaitTime is in seconds, so "5" sleeps 5000 ms on the thread that delivered
					// the event; a non-numeric value throws and the link is not sent.
					Thread.currentThread().sleep(Integer.parseInt(webexWaiInterval) * 1000);
					sendMessage(JMmessage(joinMeetingURL));
				} catch (Exception et) {
					et.printStackTrace();
					System.out.println("Exception:" + et.getMessage());
				}
			}
		}

    	public void onTextMessageAdded(String from, String text) {
    	}

		@Override
		public void onEvent(String type, boolean tp) {
			
		}
	}

}

/*
 * Wraps the Java Web Start BasicService to find the application's code base and to open URLs in
 * the browser. It also keeps a static name-to-value parameter map that other code fills and reads.
 */
package com.meltatra.im.client.manager;

import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;

public class WebStartManager {	
	
	private static Properties _parameters;
	
	private static final String FILE_PROTOCOL_VALID 	= "file:///"; 
	private static final String FILE_PROTOCOL_INVALID	= "file:/"; 
	
	static {
		_parameters = new Properties();
	}
	
	/**
	 * Returns null if the service lookup or the code-base call throws, as happens when the
	 * application was not launched through Web Start.
	 */
	public static final URL getCodeBase() {
		URL u = null;
		try {      
			BasicService bs = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService"); 

			// look up web URL of this program
			u = bs.getCodeBase();
		}
		catch (Exception e) { 
			e.printStackTrace();
		}
		return u;
	}
	
	/**
	 * Returns false when the lookup fails, the string is not a valid URL, or the service declines
	 * to show the document.
	 */
	public static final boolean showURL(String u) {				
		boolean shown = false;
		try {
			Manager.Out("WebStartManager.showURL(): url: " + u);
			BasicService bs = (BasicService) ServiceManager.lookup ("javax.jnlp.BasicService");
			URL url = new URL(u);
			shown = bs.showDocument(url);			
		} catch (Exception e) {
			System.err.println(e);
		}	  				
		return shown;
	}	
	
	public static void setParameter(String name, String value) {
		_parameters.put(name,value);
	}
	
	public static String getParameter(String name) {
		return (String)_parameters.get(name);
	}
	
	public static Enumeration getParameterKeys() {
		return _parameters.keys();
	}
}

package com.meltatra.im.client.manager;

import com.sun.im.service.util.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Script and emoticon converter.  This converts strings using
 * the scripts property list to convert tags like :-(
 */
public class ScriptManager {
	
	private static String[] scripts;
	private static Properties props;
	
	public static boolean LOADED = false;
	

	/**
	 * Loads a given script property configuration from a properties file.
	 */
	public static final void loadScriptProperties(File f) {


		// Returns early and leaves any previously loaded props and scripts untouched.
		if(!f.exists()) {
			System.out.println(f);
			Manager.Out("Script Directory Does Not exist!!");
			return; 
		}
		props = new Properties();
		try {
			FileInputStream in = new FileInputStream(f);
			props.load(in);
			in.close();
			// LOADED is set only on a successful load. If loading fails, the key scan below runs
			// over an empty property set.
			LOADED = true;
		} catch (Exception e) {
			Manager.Out(f+" file not found");
		}

		Vector tmp = new Vector();

		// loop thru all the scripts
		for(Enumeration e = props.keys(); e.hasMoreElements();) {
			tmp.addElement((String) e.nextElement());
		}

		// set it here.
		if(tmp.size() != 0) {
			scripts = new String[tmp.size()];
			tmp.copyInto(scripts);
		}
		tmp = null;
	}
	
	/**
	 * For scripts that were loaded by the script property file.
	 * The procedure replaces any matched scripts found by
	 * the values in the property file.
	 * @param s String in.
	 * @return String the props script string.
	 */  
	public static String convertScripts(String s) {
		// Null and empty input both yield "", never null.
		if (s == null || s.length() ==0) 
			return "";
        

		if (scripts == null || scripts.length == 0)
			return s;

		if (props == null)
			return s;

		for (int n=0; n<scripts.length; n++)
			s = StringUtility.replaceString(scripts[n], props.getProperty(scripts[n], scripts[n]) , s);


		return s;

	}
}

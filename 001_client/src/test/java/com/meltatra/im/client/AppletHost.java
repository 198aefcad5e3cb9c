/*
 * Runs iIMApplet outside a browser, with the frame acting as both its stub and its context. The
 * constructor parses the arguments and installs the stub. start then calls init, sizes and shows
 * the frame, and starts the applet. Construct before start, because getParameter and getCodeBase
 * answer from what the constructor stored.
 */
package com.meltatra.im.client;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Does a browser's applet host's part for iIMApplet: a frame holding the applet, its parameters
 * (name=value arguments; codebase=URL sets code and document base) and the init/start calls.
 * Closing the frame stops and destroys the applet.
 */
public class AppletHost extends Frame implements AppletStub, AppletContext
{
	private Hashtable params = new Hashtable();
	private URL base;
	private Applet applet = new iIMApplet();

	public AppletHost( String[] args ) throws Exception
	{
		super("iIMApplet");
		// Code and document base default to the local host over HTTP until a codebase= argument
		// replaces them.
		base = new URL("http://127.0.0.1/");
		for (int i = 0; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			// codebase= is checked before the general split, so it never becomes a parameter. An
			// argument with no '=' or a leading '=' (eq <= 0) is ignored. "a=b=c" gives key "a"
			// and value "b=c", and a repeated key keeps its last value.
			if (args[i].startsWith("codebase="))
				base = new URL(args[i].substring(eq + 1));
			else if (eq > 0)
				params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		applet.setStub(this);
		add(applet);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing( WindowEvent e )
			{
				// The applet is stopped and then destroyed, in that order, before the frame is
				// disposed.
				applet.stop();
				applet.destroy();
				dispose();
			}
		});
	}

	public Applet start()
	{
		applet.init();
		appletResize(applet.getWidth(), applet.getHeight());
		setVisible(true);
		applet.start();
		return applet;
	}

	public static void main( String[] args ) throws Exception
	{
		new AppletHost(args).start();
	}

	// AppletStub
	public boolean isActive()					{ return true; }
	public URL getDocumentBase()				{ return base; }
	public URL getCodeBase()					{ return base; }
	public String getParameter( String name )	{ return (String)params.get(name); }
	public AppletContext getAppletContext()		{ return this; }
	/**
	 * Fixes the applet's preferred size and repacks the frame around it.
	 */
	public void appletResize( int w, int h )	{ applet.setPreferredSize(new Dimension(w, h)); pack(); }

	// AppletContext
	public AudioClip getAudioClip( URL url )	{ return Applet.newAudioClip(url); }
	public Image getImage( URL url )			{ return Toolkit.getDefaultToolkit().getImage(url); }
	/**
	 * Only one applet is hosted: getApplet finds none by name, while getApplets lists this one.
	 */
	public Applet getApplet( String name )		{ return null; }
	public Enumeration getApplets()				{ Vector v = new Vector(); v.add(applet); return v.elements(); }
	public void showDocument( URL url )			{ showDocument(url, null); }
	/**
	 * Documents and status messages are printed to standard output.
	 */
	public void showDocument( URL url, String target ) { System.out.println("showDocument " + url + " " + target); }
	public void showStatus( String status )		{ System.out.println(status); }
	public void setStream( String key, InputStream stream ) {}
	public InputStream getStream( String key )	{ return null; }
	public Iterator getStreamKeys()				{ return new Vector().iterator(); }
}

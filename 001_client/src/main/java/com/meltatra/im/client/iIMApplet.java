/*
 * Hosts the client inside a browser applet and shares one client across applet instances through a
 * static reference count. The first init marks Manager as running in applet mode and starts the
 * client, later inits only refresh the UI, and the last destroy exits the client.
 */
package com.meltatra.im.client;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.Manager;

import java.applet.Applet;
import java.awt.FlowLayout;

public class iIMApplet extends Applet
{
	private static int refCount = 0;

	public void init()
	{
		super.init();

		// refCount is static, so a second instance reuses the running client instead of starting
		// another.
		if( refCount == 0 )
		{
			System.out.println("*** Applet.init(), first time.");
	    	setLayout(new FlowLayout(1, 5, 5));
	        setSize(410, 179);

	        Manager._is_applet = true;
	        Manager._applet = this;
	       
			iIM.init( false );
			
		}
		else
		{
			System.out.println("*** Applet.init(), not the first time.");
			ApplicationManager.refresh();
		}

        refCount++;
	}


    public static void main( String[] argv )
    {
    }


	public void start()
	{
		System.out.println("****** STARTING APPLET NOW ******");
	}


    public void stop()
    {
        System.out.println("****** STOPPING APPLET NOW ******");

		// The client is exited in destroy, once the last instance goes away.
		super.stop();
    }


	public void destroy()
	{
        System.out.println("****** DESTROYING APPLET NOW ******");

		super.destroy();
		// The guard keeps a destroy without a matching init from driving the count below zero.
		if( refCount > 0 )
		{
			refCount--;
			if( refCount == 0 )
				iIM.exit( true );
		}
	}


    public void update()
    {
    	System.out.println("*** APPLET UPDATE ***");
		
	}
    
    public String getParameter( String key)
    {
        return super.getParameter(key);
        
    }
}

/*
 * Gates outgoing alerts and routes incoming alert messages to the Swing UI. The Client given to
 * the constructor is kept in a static field that both static AddMsg overloads read, so an Alert
 * must be constructed before either is called. An outgoing call checks the connection first and
 * then permissions, and opens an AddMsg window with the recipients as Vectors. Incoming handlers
 * either show an InstantMessageBar with a sound or a MsgStatus window.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.Sound;
import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;

import java.awt.Point;
import java.util.Vector;

public class Alert {
	
	static SafeResourceBundle alertBundle=new SafeResourceBundle("com.meltatra.im.client.swing.swing");
	
	/**
	 * Static, so the most recently constructed Alert decides which client every static method
	 * checks for a connection.
	 */
	private static Client parent;
	public Alert(Client c)
	{
		 parent=c;
	 }
	public void init()
	{
	}
	public void close()
	{
	}
	
	public static final void AddMsg(Message m)
	{
		// if not connected
		if(!parent.isConnected())
			return;
		// check access control
		if(!UserAccessControl.canSendAlerts()) {
			ApplicationManager.showMessageBox(iIM.ID_NO_PRIVILEGE);
			return;
		}

		int n;
		// Every buddy-list element becomes a candidate recipient for the AddMsg window; if the
		// manager returns null, va stays null and is passed on as is.
		CollaborationPrincipal[] au = BuddyListManager.getAllElements();
		Vector va = null;
		if(au != null) {
			va = new Vector(au.length);
			for(n=0; n<au.length ; n++)
				va.addElement(au[n]);
		}
		
		new AddMsg(m, va);
	}

	public static final void AddMsg(Vector v, Vector va, int type)
	{
		// if not connected
		if(!parent.isConnected()) 
			return;
			
		// check access for the news channels
		if(type == 0) {
			for(int i=0; i<v.size(); i++) {
				NewsChannel nc = (NewsChannel)v.elementAt(i);
				if(!UserAccessControl.hasPrivilege(nc, 4)) {
					ApplicationManager.showMessageBox(iIM.ID_NO_PRIVILEGE);
					return;
				}
			}
			new AddMsg(v, va, type);
			return;
		}
		
		// check access control
		if(!UserAccessControl.canSendAlerts()) {
			ApplicationManager.showMessageBox(iIM.ID_NO_PRIVILEGE);
			return;
		}
		new AddMsg(v, va, type);
	}
	
	/**
	 * Converts both arrays to Vectors and delegates to the static overload, so the same connection
	 * and access checks apply; neither array may be null.
	 */
	public final void AddMsg(CollaborationPrincipal[] nu, CollaborationPrincipal[] au, int type)
	{
		int n,m;
		Vector v = new Vector(nu.length);
		for(n=0; n<nu.length ; n++) 
			v.addElement( nu[n]);
		
		Vector va = new Vector(au.length);
		for(m=0; m<au.length ; m++) 
			va.addElement(au[m]);

		AddMsg(v, va, type);
	}

	public static final void handleAlertMsg( Message m, int type )
	{
	    // When receiving alerts is turned off, the message is dropped without a bar or a sound.
	    if( Manager.ALLOW_RECEIVE_ALERTS )
	    {
		new InstantMessageBar( m, type );
		Sound.play( 0 );
	    }
	}

	public static final void handleAlertMsg( Message m )
	{
	  // Uses type 1 when the caller gives none.
	  handleAlertMsg( m, 1 );
	}

	public static final void handleStatusAlert( Message m )
	{
	  new MsgStatus( new Point( 50, 50 ), m );
	}

	public static final void handleReplyMsg( Message m )
	{
	}

	public static final void handleMediaMsg( Message m )
	{
	  Manager.Out("   DEBUG: ****Getting Media MSG");
	}

	public static void handlePinkMsg( Message m )
	{
	}

	public static void handlePlugin( Message m )
	{
	}

	public static final void handleUpdateMsg( Message m )
	{
	  Manager.Out("   DEBUG: ****Getting Update Msg");
	}
}

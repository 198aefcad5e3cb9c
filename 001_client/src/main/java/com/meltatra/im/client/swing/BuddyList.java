/*
 * Owns the main Communicator window, which showBuddyList creates on first use, and forwards
 * connection, reconnect, status, font and buddy-group calls to it. Apart from the two
 * addUsersToBuddyListGroup methods, the forwarders skip the call while no Communicator exists.
 * Room creation and refresh go through RoomManager; list and room redraws are posted to the Swing
 * event thread, and the room refresh runs on Manager.worker. On Windows it can also show a tray
 * icon, built by initTrayIcon through DesktopIndicator, whose popup choices TrayIconListener turns
 * into show, settings and exit. close saves the buddy-list settings, removes the tray icon and
 * closes the Communicator, in that order.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.Sound;
import com.meltatra.im.client.iIM;
import com.meltatra.im.client.jni.DesktopIndicator;
import com.meltatra.im.client.jni.DesktopIndicatorListener;
import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.StorageManager;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.util.NetUtility;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.PlatformUtil;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;

import javax.swing.SwingUtilities;

public class BuddyList 
{
	static SafeResourceBundle buddyListBundle=new SafeResourceBundle("com.meltatra.im.client.swing.swing");
	/**
	 * Stays null if loading the brand bundle fails; the tray icon then takes its name from
	 * buddyListBundle.
	 */
	static SafeResourceBundle brandBundle = null;
	
	static {
		// Any exception is swallowed so that class initialization still succeeds.
		try
		{
			brandBundle=new SafeResourceBundle("com.sun.im.desktop.brand.brand","com.sun.im.desktop.default.brand.brand");
		} catch (Exception e) {}
    }
	
    
    /**
     * Null until the first showBuddyList that passes the access check, then kept for the life of
     * this object.
     */
    private Communicator communicator;
    
    private Client parent;
    
    /* Tray Icon data start */
    private DesktopIndicator _trayIcon = null;
    /**
     * Image handle from DesktopIndicator.loadImage, where -1 means not loaded; removeTrayIcon
     * frees it.
     */
    private int _trayIconInage = -1;
    private TrayIconListener _trayIconListener = null;
    /* Tray Icon data end */

    public BuddyList(Client c)
    {
    	parent = c;
    }
    
	/**
	 * On an existing Communicator this reloads it and restores the local status. The tray icon is
	 * created only on Windows, only if none exists yet, and only when the user's properties ask
	 * for it.
	 */
	public void init()
    {      
    	if(communicator != null) {
            Manager.Out("DEBUG: BuddyList.<init>: communicator is not null");
    		communicator.reLoad();
    		
    		Manager.Out("in BuddyList/init()");
                communicator.resetLocalStatus();
    	}
        if (_trayIcon == null && PlatformUtil.isWin()) {
            Boolean visible = iIMPropsUtil.getShowTrayIcon( CurrentUserManager.getCurrentUserProperties());
            if (visible) initTrayIcon();
        }
    }
    
   
    public void connectionLost()
    {
    	// Clears the buddy data first, then queues the redraw on the event thread so that it runs
    	// after the clear, and marks the window as reconnecting.
    	BuddyListManager.clear();
    	SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                 update(false);
               }
        });
    	if(communicator != null) {
            communicator.changeStatusReconnecting();
    	}
    }
    
    public void updateReconnectStatusLabel(String countStr) {
    	if(communicator != null) {
            communicator.updateReconnectStatusLabel(countStr);
    	}
    }
    
    /**
     * implementation to maintain the same looks & icons
     * of a user, after reconnect to server
     * is established. 
     */
    
    public void revertPreviousStatus () {
    	
    	if( communicator != null) {
    		Manager.Out("in revertPreviousStatus");
    		communicator.resetLocalStatus();
    	}
    }
    
    public void changeFont() {
    	if(communicator != null) {
    		communicator.changeFont();
    	}
    }
    
    public void close()
    {
    	if(communicator != null) {
    		communicator.saveBuddyListSettings();
    	}
        removeTrayIcon();
    	if(communicator != null) {
    		communicator.close();
    	}
    }
    
    /**
     * create a conference room and refresh the room list
     * @return true if the room was created
     */
    public final boolean addRoom(String id, 
                                 String name, 
                                 int access,
                                 boolean showUserList)
    {
            // Refuses while disconnected. A CollaborationException returns false with no message,
            // and any other exception is shown to the user as the room already existing.
            if(!parent.isConnected()) {
                            return false;
            }

            try {
                    RoomManager.createConferenceRoomAndUpdate(id,
                                                              name,
                                                              access,
							      null,
                                                              Communicator.getRoomListPanel());
            }
            catch(CollaborationException ce) {
                    ce.printStackTrace();
				    return false;
            } catch (Exception e)
            {
                e.printStackTrace();
                String msg = buddyListBundle.getString("BuddyList_Room_already_exists");
                ApplicationManager.showMessageBox(msg);
                return false;
            }
	    
            // Room models are refreshed only after a successful create, and later on the event
            // thread.
            updateChatRoomModels();
            return true;
    }
    
    public final void showBuddyList( boolean min ) {
    	// check access
    	Manager.Out("   DEBUG: showBuddyList()");
    	// Does nothing unless presence or room access is allowed. The sound plays only when this
    	// call created the Communicator, so showing an existing window again is silent.
    	if(Manager.ALLOW_PRESENCE_ACCESS || Manager.ALLOW_ROOM_ACCESS) {
                boolean play_sound = false;
                
      	        if (communicator == null) {
      	            Manager.Out("   DEBUG: new Communicator()");
      	            communicator = new Communicator();
                    play_sound = true;
      	        }
                
                ApplicationManager.refreshFrame(communicator, min, true);
    			
                if( play_sound ) Sound.play( 2 );
    	}    	
    }
    
    /**
     * Checks communicator when it runs, since it runs later on the event thread.
     */
    private final class UpdateRoomRunnable implements Runnable {
    	public void run() {
	    	if(communicator != null) 
	            communicator.refresh();
    	}
    }
    
    public final void updateChatRoomModels()
    {
    	SwingUtilities.invokeLater(new UpdateRoomRunnable());
    }

    /**
     * Unlike the other forwarders, these need showBuddyList to have created the Communicator
     * already.
     */
    public void addUsersToBuddyListGroup( String[] ids, String group) {
        communicator.addElementsToBuddyListGroup(ids, group);
    }
    
    public void addUsersToBuddyListGroup( CollaborationPrincipal[] ids, String group) {
        communicator.addElementsToBuddyListGroup(ids, group);
    }
    
    public void update( boolean connected )
    {
    	if( communicator != null )
    	    communicator.updateBuddylist( connected );
    }
    
    public Communicator getCommunicator()
    {
    	return communicator;
    }
    
    private static final class refreshRoomsRunnable implements Runnable
    {
	public void run()
	{
	    // refresh the Rooms
	    RoomManager.refreshRooms();
	}
    }
 	
    /**
     * Keeps the room refresh off the caller's thread by handing it to Manager.worker.
     */
    public final void refreshRooms() 
    {
        // do this in a separate thread.
        Manager.worker.addRunnable(new refreshRoomsRunnable());
    }

    /*
     * 
     * Methods for tray icon.
     * 
     */
    public void initTrayIcon() 
    {
        // Runs only while no icon exists, never in the applet, and only when the native library is
        // loaded; the branded icon resource is preferred over the default one.
        if (_trayIcon==null && !Manager._is_applet && JNILink.JNI_LOADED) {
            URL u = getClass().getResource("/com/sun/im/desktop/brand/tray_icon.ico");
            if (u==null) {
                u = getClass().getResource("/com/sun/im/desktop/default/brand/tray_icon.ico");
            }
            // The icon bytes are saved as a file in the user cache because
            // DesktopIndicator.loadImage is given a file path.
            byte b[] = NetUtility.loadUrlBytes(u, false);
            File f = new File(StorageManager.USER_CACHE);
            f = new File(f, "tray_icon.ico");
            FileUtility.save(f, b);
            Manager.Out(new StringBuffer().append("BuddyList.initTrayIcon(): tray icon ")
                                               .append("absolute path: ")
                                               .append(f.getAbsolutePath()).toString());
            
            _trayIconInage = DesktopIndicator.loadImage(f.getAbsolutePath());
            
            // On failure this returns before _trayIcon is set, so isTrayIconPresent stays false
            // and a later call tries again.
            if (_trayIconInage==-1) {
                System.err.println( new StringBuffer().append("Could not load the image file ")
                                                      .append(f.getAbsolutePath()).toString() );
                return;
            } else {
                Manager.Out( new StringBuffer().append("BuddyList.initTrayIcon(): image loaded: ").append(f.getAbsolutePath()).toString() );
            }
            String indicatorName = null;
            if (brandBundle!=null) {
               indicatorName = brandBundle.getString("messenger.name");
            } else {
               indicatorName = buddyListBundle.getString("IPlanet_Instant_Messenger");
            }
            // create the indicator
            Manager.Out("BuddyList.initTrayIcon(): Creating _trayIcon");
            _trayIcon = new DesktopIndicator( _trayIconInage, indicatorName );

            // add the listener
            Manager.Out("BuddyList.initTrayIcon(): Adding _trayIcon");
            _trayIconListener = new TrayIconListener();
            _trayIcon.addDesktopIndicatorListener( _trayIconListener );
            Manager.Out("BuddyList.initTrayIcon(): _trayIcon added");

            // Labels fill slots 0, 2 and 4 from the listener's constants, while slots 1 and 3 keep
            // "" and become separators, giving item, separator, item, separator, item. A bundle
            // entry that resolves to "" would also turn its slot into a separator.
            String[] menuLabels = { "", "", "", "", "" };
            int[] menuTypes = { 0, 0, 0, 0, 0 };
            
            menuLabels[TrayIconListener.MI_TRAYPOPUP_SHOWMESSENGER] = buddyListBundle.getString("mi_traypopup_ShowMessenger");
            menuLabels[TrayIconListener.MI_TRAYPOPUP_SETTINGS] = buddyListBundle.getString("mi_traypopup_Settings");
            menuLabels[TrayIconListener.MI_TRAYPOPUP_EXIT] = buddyListBundle.getString("mi_traypopup_Exit");
             
            // labelled entries become menu items (1), empty ones separators (2)
            for (int i = 0; i < menuTypes.length; i++) {
                if (menuLabels[i].length() > 0) {
                    menuTypes[i] = 1;
                } else {
                    menuTypes[i] = 2;
                }
            }

            // add the popup menu
            Manager.Out("BuddyList.initTrayIcon(): Calling setPopupMenu");
            _trayIcon.setPopupMenu(menuLabels, menuTypes, 0);
            Manager.Out("BuddyList.initTrayIcon(): setPopupMenu returned");
        }
    }
    
    public final boolean isTrayIconPresent() {
        return (_trayIcon!=null)?true:false;
    }

    /**
     * Has no effect off Windows; on Windows it creates or removes the icon only when its presence
     * differs from the request.
     */
    public final void setTrayIconVisible( boolean visible ) {
        if( PlatformUtil.isWin() ) {
            if (visible) {
                if (isTrayIconPresent()==false) {
                    Manager.Out("BuddyList.setTrayIconVisible(): Try to show tray icon");
                    initTrayIcon();
                }
            } else {
                // hide the tray icon
                if (isTrayIconPresent()==true) {
                    Manager.Out("BuddyList.setTrayIconVisible(): Try to hide tray icon");
                    removeTrayIcon();
                }
            }
        }
    }
    
    /**
     * Frees the image and detaches the listener before dropping the reference, so that a later
     * initTrayIcon builds a new icon.
     */
    public final void removeTrayIcon()
    {
        if( _trayIcon != null ) {
            DesktopIndicator.freeImage(_trayIconInage);
            _trayIcon.hide();
            _trayIcon.removeDesktopIndicatorListener( _trayIconListener );
            _trayIcon = null;
        }
    }
    /* end - tray icon methods */

    /*
     * 
     * Tray Icon Listener class
     * 
     */
    public class TrayIconListener implements DesktopIndicatorListener {

        private static final int MI_TRAYPOPUP_SHOWMESSENGER = 0;
        private static final int MI_TRAYPOPUP_SETTINGS = 2;
        private static final int MI_TRAYPOPUP_EXIT = 4;

        /**
         * Creates and shows the Communicator if needed, and returns false when the access rules in
         * showBuddyList prevented its creation.
         */
        private boolean ensureCommunicator()
        {
            if (communicator == null) showBuddyList(false);
            return communicator != null;
        }

        public final void onDesktopIndicatorMousePressed(ActionEvent event)
        {
            if( event.getActionCommand().equals( "Right" ) )
            {
            }
            
        }

        /**
         * Only a left double-click restores the window, taking it out of the iconified state.
         */
        public void onDesktopIndicatorMouseDblClicked(ActionEvent event)
        {
            if( event.getActionCommand().equals( "Left" ) && ensureCommunicator() ) {
                communicator.show();
                communicator.setState(Frame.NORMAL);
            }
        }

        /**
         * Show and Settings both bring the window up and restore it if iconified, and Settings
         * then opens the current principal's settings. Exit asks iIM.canExit first, closes the
         * window only if it exists, and exits the application either way.
         */
        public void onDesktopIndicatorPopupClicked(int menuItemID)
        {
            if( menuItemID == MI_TRAYPOPUP_SHOWMESSENGER ) {
                if (!ensureCommunicator()) return;
                communicator.show();
                if (communicator.getState()==Frame.ICONIFIED) {
                    communicator.setState(Frame.NORMAL);
                }
            } else if( menuItemID == MI_TRAYPOPUP_SETTINGS ) {
                if (!ensureCommunicator()) return;
                communicator.show();
                if (communicator.getState()==Frame.ICONIFIED) {
                	communicator.setState(Frame.NORMAL);
                }
                iIM.showSettings(CurrentUserManager.getCurrentPrincipal(), null);
            } else if( menuItemID == MI_TRAYPOPUP_EXIT ) {
                // make sure that exit is what the user really wants
                if( iIM.canExit( communicator ) ) {
                    // close the main frame
                    if (communicator != null) communicator.close(false);
                    // and exit the application
                    iIM.exit(communicator);
                }
            }
        }
    }
    /* end - Tray Icon Listener class */

}

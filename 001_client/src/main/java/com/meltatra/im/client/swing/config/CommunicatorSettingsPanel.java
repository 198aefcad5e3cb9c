/*
 * Builds a settings panel of check boxes in a GridBagLayout, then loads their states from a
 * Properties object in initProperties and writes them back in putProperties. On Windows with the
 * native library loaded, it adds rows for the start shortcut, tray icon and hide-when-minimized,
 * and pushes the rows below them further down. On other platforms those boxes are never placed,
 * and the miscellaneous section starts at row 5. A change listener enables hide-when-minimized
 * only while the tray icon box is selected. An item listener stops show-topic and show-buddy from
 * both being cleared. The constructor must have built the boxes before either properties method
 * runs.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.jni.WindowsNativeHandler;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.StorageManager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.util.PlatformUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CommunicatorSettingsPanel
	extends JPanel
	implements ChangeListener
{
   /**
    * One static bundle is shared by every instance and supplies all labels, tool tips and the
    * alert text.
    */
   static SafeResourceBundle communicatorSettingsPanelBundle =
	  new SafeResourceBundle("com.meltatra.im.client.swing.config.config");
   /**
    * A single listener serves both show-topic and show-buddy and routes each event by its source.
    */
   SymItem       symItem    = new SymItem(); 
	
  public CommunicatorSettingsPanel()
  {
	initComponents();
  }

  private void initComponents()
  {
	  
     // Loaded up front because both item handlers show it when the user clears the last of the two
     // view boxes.
     alert_msg = communicatorSettingsPanelBundle.getString("communicator_alert_msg");
	
     JPanel centerPanel = new JPanel();   
	 JLabel lblStartUPSettings    = new JLabel();
	 JLabel lblDesktopSettings   = new JLabel();
	 JLabel lblMisellaneousSettings    = new JLabel();
	
	 
	 // These boxes are created here so they are never null on platforms where the Windows branch
	 // does not replace them; initProperties and putProperties then still read and write their
	 // values through boxes that are never shown.
	 chkHideWhenMinimized   = new JCheckBox();
	 chkShowTrayIcon   = new JCheckBox();
	 
	 chkShowUserStatusChange = new JCheckBox();

     setLayout(new GridBagLayout());

	
	 lblStartUPSettings.setText(communicatorSettingsPanelBundle.getString(
                                                    "communicatorSettingsBorder_title"));	

	 lblDesktopSettings.setText(communicatorSettingsPanelBundle.getString(
                                                           "communicatorDesktopSettings_title"));
 
    
	 lblMisellaneousSettings.setText(communicatorSettingsPanelBundle.getString(
                                                            "communicatorMiscellaneousSettings_title"));

	 // An empty bundle string becomes null, which switches the tool tip off instead of showing an
	 // empty one.
	 centerPanel.setToolTipText(communicatorSettingsPanelBundle.getString("pnlBorderCommunicator_toolTipText").length() != 0?communicatorSettingsPanelBundle.getString("pnlBorderCommunicator_toolTipText"):null);

	 centerPanel.setLayout(new GridBagLayout());
     
     GridBagConstraints gridBagConstraints = new GridBagConstraints();
	
	 // One constraints object is reused for every row, so weightx, anchor and fill set here carry
	 // into each later add; only gridy, insets and weighty change afterwards.
	 gridBagConstraints.weightx = 1.0;
     gridBagConstraints.weighty = 1.0;
     gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
     gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
     
     // With weighty 1 and a north-west anchor, the center panel takes the spare height but stays
     // pinned to the top-left, stretching only horizontally.
     add(centerPanel,gridBagConstraints);
     
	 chkAutoLogon = SwingUtils.checkBoxItem(communicatorSettingsPanelBundle,
													   null,
													   "chkAutoLogon_text",
													   "chkAutoLogon_text_M",
													   "chkAutoLogon_toolTipText");

	
	 // weighty is reset to 0 so rows keep their natural height. Insets mark the nesting: section
	 // labels at 12, boxes at 24, and the dependent hide box at 40.
	 gridBagConstraints.weighty = 0.0;
     gridBagConstraints.insets = new Insets(12, 12, 0, 0);
	 centerPanel.add(lblStartUPSettings,gridBagConstraints);
	
	 gridBagConstraints.gridy    = 1;
     gridBagConstraints.insets = new Insets(0, 24, 0, 0);
	 centerPanel.add(chkAutoLogon,gridBagConstraints);

     chkShowBuddy = SwingUtils.checkBoxItem(communicatorSettingsPanelBundle,
													  null,
													  "chkShowBuddy_text",
													  "chkShowBuddy_text_M",
													  "chkShowBuddy_toolTipText");

	
	 gridBagConstraints.gridy    = 2;
	 centerPanel.add(chkShowBuddy,gridBagConstraints);
	

	 chkShowTopic = SwingUtils.checkBoxItem(communicatorSettingsPanelBundle,
													   null,
													   "chkShowTopic_text",
													   "chkShowTopic_text_M",
													   "chkShowTopic_toolTipText"); 																  

	 gridBagConstraints.gridy    = 3;
	 centerPanel.add(chkShowTopic,gridBagConstraints);
	
	 
	

	 // Windows rows run 4 to 10, or to 11 when email archiving is on. The shortcut and tray boxes
	 // exist only in this branch.
	 if (PlatformUtil.isWin() && JNILink.JNI_LOADED) {
	   
		   
	      chkShowIM = SwingUtils.checkBoxItem(communicatorSettingsPanelBundle,
													  null,
													  "chkShowIM_text",
													  "chkShowIM_text_M",
													  "chkShowIM_toolTipText"); 
	
		  gridBagConstraints.gridy   = 4;
		  centerPanel.add(chkShowIM,gridBagConstraints);
	   
	      gridBagConstraints.gridy    = 5;
		  gridBagConstraints.insets = new Insets(5, 12, 0, 0);
		  centerPanel.add(lblDesktopSettings,gridBagConstraints);
	
	      chkShowTrayIcon = SwingUtils.checkBoxItem(communicatorSettingsPanelBundle,
													  null,
													  "chkShowTrayIcon_text",
													  "chkShowTrayIcon_text_M",
													  "chkShowTrayIcon_toolTipText"); 
			  
	      gridBagConstraints.gridy    = 6;
          gridBagConstraints.insets = new Insets(0, 24, 0, 0);
		  centerPanel.add(chkShowTrayIcon,gridBagConstraints);			  
		  
	      // Routes tray icon changes to stateChanged, which enables or disables the hide box.
	      chkShowTrayIcon.addChangeListener(this);
	   
	      chkHideWhenMinimized = SwingUtils.checkBoxItem(communicatorSettingsPanelBundle,
													   null,
													   "chkHideWhenMinimized_text",
													   "chkHideWhenMinimized_text_M",
													   "chkHideWhenMinimized_toolTipText"); 
		  gridBagConstraints.gridy    = 7;
		  gridBagConstraints.insets = new Insets(0, 40, 0, 0);
		  centerPanel.add(chkHideWhenMinimized,gridBagConstraints);
		  // Sets the starting enabled state. When initProperties later selects the tray box, the
		  // change listener updates it again.
		  chkHideWhenMinimized.setEnabled(chkShowTrayIcon.isSelected());

	      gridBagConstraints.gridy    = 8;
		  gridBagConstraints.insets = new Insets(5, 12, 0, 0);
		  centerPanel.add(lblMisellaneousSettings,gridBagConstraints);
		  
	      // Row 9 holds the status-change box. If presence access is off, nothing is placed in it.
	      gridBagConstraints.gridy    = 9;
		  gridBagConstraints.insets = new Insets(0, 24, 0, 0);
	
		  chkOfflineStatus = SwingUtils.checkBoxItem(communicatorSettingsPanelBundle,
													  null,
													  "chkOfflineStatus_text",
													  "chkOfflineStatus_text_M",
													  "chkOfflineStatus_toolTipText"); 
	  
	  	  chkShowUserStatusChange = SwingUtils.checkBoxItem(communicatorSettingsPanelBundle,
													  null,
													  "chkShowUserStatusChange_text",
													  "chkShowUserStatusChange_text_M",
													  "chkShowUserStatusChange_toolTipText"); 
  		  // When presence access is off the box is hidden and disabled but still exists, so the
  		  // properties methods can read and write it without a null check.
  		  if (Manager.ALLOW_PRESENCE_ACCESS) {
			  centerPanel.add(chkShowUserStatusChange,gridBagConstraints);
		  }else {
			   chkShowUserStatusChange.setVisible(false);
			   chkShowUserStatusChange.setEnabled(false);
		  }
		  
	      gridBagConstraints.gridy = 10;
          chkTabChat = SwingUtils.checkBoxItem(
                communicatorSettingsPanelBundle, null,
                "Start_multiple",
                "Start_multiple_M", null);
          centerPanel.add(chkTabChat,gridBagConstraints);

          // chkEmailArchive is created only under this flag. Every later use checks the same flag,
          // because the field stays null otherwise.
          if (Manager.SERVER_EMAIL_ARCHIVE_ENABLED) {
             gridBagConstraints.gridy = 11;
             chkEmailArchive = SwingUtils.checkBoxItem(
                   communicatorSettingsPanelBundle, null,
                   "enable_email_archive",
                   "enable_email_archive_M", null);
             centerPanel.add(chkEmailArchive,gridBagConstraints);
          }
	   
	 }
	 else {
		  
	     // Without Windows native support the miscellaneous section starts at row 5, and tab chat
	     // and email archive move to rows 7 and 8.
	     gridBagConstraints.gridy    = 5;
         gridBagConstraints.insets = new Insets(5, 12, 0, 0);
	 
		  centerPanel.add(lblMisellaneousSettings,gridBagConstraints);
		
		  chkOfflineStatus = SwingUtils.checkBoxItem(communicatorSettingsPanelBundle,
													 null,
													 "chkOfflineStatus_text",
													 "chkOfflineStatus_text_M",
													 "chkOfflineStatus_toolTipText"); 
														  
		  chkShowUserStatusChange = SwingUtils.checkBoxItem(communicatorSettingsPanelBundle,
														  null,
														  "chkShowUserStatusChange_text",
														  "chkShowUserStatusChange_text_M",
														  "chkShowUserStatusChange_toolTipText"); 
		
		  if (Manager.ALLOW_PRESENCE_ACCESS) {
			   gridBagConstraints.gridy    = 6;
			   gridBagConstraints.insets = new Insets(0, 24, 0, 0);
			   centerPanel.add(chkShowUserStatusChange,gridBagConstraints);
		   } else {
			   chkShowUserStatusChange.setVisible(false);
			   chkShowUserStatusChange.setEnabled(false);
		  }

		  chkTabChat = SwingUtils.checkBoxItem(
                communicatorSettingsPanelBundle, null,
                "Start_multiple",
                "Start_multiple_M", null);
          gridBagConstraints.gridy = 7;
          centerPanel.add(chkTabChat,gridBagConstraints);

          if (Manager.SERVER_EMAIL_ARCHIVE_ENABLED) {
             gridBagConstraints.gridy = 8;
             chkEmailArchive = SwingUtils.checkBoxItem(
                   communicatorSettingsPanelBundle, null,
                   "enable_email_archive",
                   "enable_email_archive_M", null);
             centerPanel.add(chkEmailArchive,gridBagConstraints);
          }

   	 }		
	 // Both view boxes share symItem, so clearing either one runs the check that keeps at least
	 // one of them selected.
	 chkShowTopic.addItemListener(symItem);
	 chkShowBuddy.addItemListener(symItem);
  }


  /**
   * The auto-logon box is enabled only when auto-logon is already on, so from here it can be
   * turned off but not on. In a portal environment it is always disabled. Example: _auto_logon
   * false gives an unchecked, disabled box.
   */
  public final void initProperties(Properties p)
  {
    chkAutoLogon.setSelected(Manager._auto_logon);
	if (Manager._auto_logon)
		chkAutoLogon.setEnabled(true);
	else
		chkAutoLogon.setEnabled(false);
		
	if(Manager._is_portal_env)
	{
		chkAutoLogon.setEnabled(false);
	}
		  
	Manager.Out("DEBUG: CommunicatorSettings, initProperties p: " +  p);
    chkShowBuddy.setSelected(iIMPropsUtil.getShowBuddyWin(p));
	Manager.Out("DEBUG: CommunicatorSettings, Prop: " +  iIMPropsUtil.getShowTrayIcon(p));
    chkShowTrayIcon.setSelected(iIMPropsUtil.getShowTrayIcon(p));
    
	chkHideWhenMinimized.setSelected(iIMPropsUtil.getHideWhenMinimizedStatus(p));

	// The stored value is an integer: 1 means selected, and any other value means cleared.
	chkShowUserStatusChange.setSelected(iIMPropsUtil.getShowUserStatusWin(p) == 1);
	chkOfflineStatus.setSelected(iIMPropsUtil.getSetOfflineStatus(p));
	chkShowTopic.setSelected(iIMPropsUtil.getShowTopicEnabled(p));
      // The stored chat-tab flag is the inverse of the box. A stored true shows the box unchecked,
      // and putProperties inverts it back.
      chkTabChat.setSelected(!iIMPropsUtil.getChatTab(p));
      if (Manager.SERVER_EMAIL_ARCHIVE_ENABLED) {
         chkEmailArchive.setSelected(iIMPropsUtil.getEmailArchive(p));
      }

    // This box reflects whether the shortcut file exists on disk, not a stored property. Off
    // Windows, chkShowIM is null and is never touched.
    if (PlatformUtil.isWin() && JNILink.JNI_LOADED)
        chkShowIM.setSelected(WindowsNativeHandler.isShortcutAvailable(SHORTCUT_NAME).exists());
  }
                                                                          
					
  /**
   * Writes each box back through iIMPropsUtil, using the same inversion for chat tab and the 1/0
   * encoding for the status window.
   */
  public final void putProperties(Properties p)
  {
    iIMPropsUtil.setOfflineStatus(p,chkOfflineStatus.isSelected());
	iIMPropsUtil.setShowBuddyWin(p,chkShowBuddy.isSelected());
	iIMPropsUtil.setShowTrayIcon(p,chkShowTrayIcon.isSelected());
    iIMPropsUtil.setHideWhenMinimizedStatus(p,chkHideWhenMinimized.isSelected());
    iIMPropsUtil.setShowTopicEnabled(p,chkShowTopic.isSelected());
    iIMPropsUtil.setChatTab(p,!chkTabChat.isSelected());
    if(Manager.SERVER_EMAIL_ARCHIVE_ENABLED){
       iIMPropsUtil.setEmailArchive(p,chkEmailArchive.isSelected());
    } 
    iIMPropsUtil.setShowUserStatusWin(p,chkShowUserStatusChange.isSelected() ? 1 : 0);
	// Updates the global auto-logon flag from the box. When it is off, the saved NetLert
	// properties are rewritten through saveNetLertProperties.
	Manager._auto_logon = isAutoLogOn(); 

	if (!Manager._auto_logon) {
	   //no autologon, clear netlert info
       iIMPropsUtil.saveNetLertProperties(Manager.NetLertProperties,
                                          Manager._propFileName,
										  false, true); 
	}

  }
  
  /**
   * If this change leaves both view boxes cleared, the user is warned and the box is re-checked.
   * The re-check fires another item event, but the condition is then false, so there is no loop.
   */
  public void chkShowTopic_itemStateChanged(ItemEvent event)
  {
	  if(!chkShowTopic.isSelected() && !chkShowBuddy.isSelected()){
	  	JOptionPane.showMessageDialog(this, alert_msg);
	  	chkShowTopic.setSelected(true);
	  }
  }
  
  /**
   * Mirrors the show-topic handler. Here the buddy box is the one re-checked.
   */
  public void chkShowBuddy_itemStateChanged(ItemEvent event)
  {
	  if(!chkShowTopic.isSelected() && !chkShowBuddy.isSelected()){
	  	JOptionPane.showMessageDialog(this, alert_msg);
	  	chkShowBuddy.setSelected(true);
	  }
  }
     
  public final boolean isAutoLogOn()
  {	
	return chkAutoLogon.isSelected();
  } 	

  public final boolean isHideWhenMinimized()
  {	
	return chkHideWhenMinimized.isSelected();
  } 	

  
  public final boolean isShowCommunicatorSelected()
  {	
	return chkShowBuddy.isSelected();
  }

  public void setShowCommunicatorSelected(){
    chkShowBuddy.setSelected(true);
  }

  /**
   * Returns false off Windows or without the native library, before chkShowIM is read, because
   * that box is null there.
   */
  public final boolean isAutoStartIMSelected()
  {
	return (PlatformUtil.isWin() && JNILink.JNI_LOADED && chkShowIM.isSelected());
  }

  /**
   * Does nothing unless Windows native support is loaded. It uses tray_icon.ico in the user cache
   * and asks StorageManager to save it first if it is missing.
   */
  public void installShortcut() {
	if (PlatformUtil.isWin() && JNILink.JNI_LOADED) {
		File f = new File(StorageManager.USER_CACHE);
		String iconPath = f.getAbsolutePath() + File.separator + "tray_icon.ico";
		File ico_file = new File(iconPath);
	    if (!ico_file.exists()) {
			StorageManager.saveTryIcon(this);
			iconPath = f.getAbsolutePath() + File.separator + "tray_icon.ico";
		}

		// A shortcut named SHORTCUT_NAME is installed only when a document base is known. A
		// negative result from the native call is logged as an error.
		String urlString = Manager._documentBase;
		if (urlString != null) {
			String shortcutDes =
			   communicatorSettingsPanelBundle.getString("shortcut_des");
			int n = WindowsNativeHandler.installShortcut(null, SHORTCUT_NAME, shortcutDes, null, urlString, null, iconPath);
			if (n < 0)
			  Manager.debug("Error while installing shortcut:");
			else
			  Manager.debug("Shortcut installation successful:");
		}
		else
	       Manager.debug("Unable to determine document base. Shortcut not installed");
	}
  }

  /**
   * Returns true only when native support is present, the shortcut file exists and deleting it
   * succeeds. It returns false otherwise.
   */
  public boolean unInstallShortcut() {
	boolean remove = false;
    if (PlatformUtil.isWin() && JNILink.JNI_LOADED) {
    	File file = WindowsNativeHandler.isShortcutAvailable(SHORTCUT_NAME);
    	if (file.exists()) {
    		remove = file.delete();
    	}
    }
    return remove;
  }

  /**
   * Adds seven bundle entries to cmbIdle in a fixed order: the never option first, then the after
   * entries.
   */
  private final void  fillIdleCombo() 
  {
	cmbIdle.addItem(communicatorSettingsPanelBundle.getString("Never")); 
	cmbIdle.addItem(communicatorSettingsPanelBundle.getString("after5")); 
    cmbIdle.addItem(communicatorSettingsPanelBundle.getString("after10")); 
    cmbIdle.addItem(communicatorSettingsPanelBundle.getString("after15")); 
    cmbIdle.addItem(communicatorSettingsPanelBundle.getString("after20")); 
    cmbIdle.addItem(communicatorSettingsPanelBundle.getString("after30")); 
	cmbIdle.addItem(communicatorSettingsPanelBundle.getString("after1")); 
  
  }

    
  /**
   * Reacts only to the tray icon box, and keeps the hide-when-minimized box enabled exactly while
   * the tray icon is selected.
   */
  public void stateChanged(ChangeEvent e) 
  {
	  Object o = e.getSource();

	  if (o == chkShowTrayIcon) {
		 chkHideWhenMinimized.setEnabled(chkShowTrayIcon.isSelected()); 
	  }
  } 
  
  JCheckBox     chkAutoLogon;
  JCheckBox     chkShowBuddy;

  JCheckBox     chkHideWhenMinimized;
  JCheckBox     chkShowTrayIcon;

  JCheckBox     chkOfflineStatus;
  JCheckBox     chkShowUserStatusChange;
  
  JComboBox     cmbIdle;
  
  JComboBox     cmbFontSize;
  JComboBox     cmbFontColor;
   
  JCheckBox     chkShowTopic;
  JCheckBox     chkShowIM;  
  JCheckBox   chkTabChat;
  JCheckBox  chkEmailArchive;
  
  String alert_msg = null;

   /**
    * The same name is used to install the shortcut, to check whether it exists and to delete it.
    */
   static String SHORTCUT_NAME = "IM";
   
   /**
    * Routes item events to the matching handler by comparing the source with each box.
    */
   class SymItem implements ItemListener
   {
	public void itemStateChanged(ItemEvent event)
	{
	  Object	object = event.getSource();
	  
	  if (object == chkShowTopic)
		 chkShowTopic_itemStateChanged(event);
     if (object == chkShowBuddy)
        chkShowBuddy_itemStateChanged(event);

	}
   }

}

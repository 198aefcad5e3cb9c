/*
 * Builds the top-level window for chat rooms: a RoomViewContainer fills the center, and a menu bar
 * turns user commands into calls on that container. The constructor creates the container, builds
 * the menus, and then sets the toolbar, participant-list and timestamp check items from the
 * current user's stored properties. Toggling those items writes the properties back. Plain menu
 * clicks reach actionPerformed, which matches the event source against the stored items, while
 * Send and Attach use their own Action classes. Closing goes through the container's close(true);
 * close() saves the window location and either hides the frame or disposes of it.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.iIMFrame;
import com.meltatra.im.client.util.ColorFillIcon;
import com.meltatra.im.client.util.ComboUtility;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.util.PlatformUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyledEditorKit;

public class RoomFrame extends iIMFrame {

	/**
	 * Every label and mnemonic comes from this bundle. Each mnemonic is the first character of an
	 * "_M" entry, so an empty entry would make charAt(0) throw StringIndexOutOfBoundsException
	 * while the menus are built.
	 */
	static SafeResourceBundle chatBundle = Chat.chatPanelBundle;
	
	/**
	 * Set in the constructor when the chat-tab preference is off; close() then unregisters and
	 * disposes of the frame instead of only hiding it.
	 */
	boolean disposeOnClose = false;
	private RoomViewContainer _roomViewContainer;
	/**
	 * Guards addNotify so the inset and menu-bar padding is added to the frame size only once.
	 */
	boolean frameSizeAdjusted = false;
	private JMenu fileMenu;
	private JMenuItem sendItem;
	private JCheckBoxMenuItem enterSendItem;
	private JMenuItem inviteItem;
	private JMenuItem moderateItem;
	private JMenuItem subjectItem;
	private JMenuItem saveItem;
	private JMenuItem printItem;
	private JMenuItem exitChatItem;
	private JMenuItem exitItem;
	private JMenu editMenu;
	private JMenuItem cutItem;
	private JMenuItem copyItem;
	private JMenuItem pasteItem;

	private JMenu formatMenu;
	private JCheckBoxMenuItem boldItem;
	private JCheckBoxMenuItem underlineItem;
	private JCheckBoxMenuItem italicItem;
	private JMenu fontSizeMenu;
	private JMenu fontColorMenu;
	/**
	 * Scratch reference reused for every font-size and color radio item; after initMenuBar it
	 * points at the last color item created.
	 */
	private JRadioButtonMenuItem item;

	private JMenu viewMenu;
	private JCheckBoxMenuItem toolBarItem;
	private JCheckBoxMenuItem participantListItem;
	private JCheckBoxMenuItem timeStampItem;
	private JMenuItem clearItem;

	private JMenu toolsMenu;
	private JMenuItem chatItem;
	private JMenuItem alertItem;
	private JMenuItem addContactItem;
	private JMenuItem settingsItem;
	private JMenuItem viewSrcItem;
	private JMenuItem attachItem;

	private JMenu helpMenu;
	private JMenuItem helpItem;
	private JMenuBar menuBar;

	/**
	 * Remembered by setEditItemsEnabled and reported by isEditItemsEnabled; it does not touch the
	 * Copy item.
	 */
	private boolean _showEditItems = true;
	private SendAction sendAction;
	private AttachAction attachAction;
	
/**
 *  Creates a RoomFrame object.
 */

public RoomFrame() {
   // Closing is decided in windowClosing, which closes the frame only when the container's
   // close(true) returns true.
   setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
   // Must exist before initComponents, which adds it to the content pane.
   _roomViewContainer = new RoomViewContainer(this);
   initComponents();
   // Determine if the containing frame should be disposed when
   // it closes.
   if (!iIMPropsUtil.getChatTab(CurrentUserManager
               .getCurrentUserProperties())) {
      // With chat tabs turned off in the user's properties, close() will remove the frame from
      // Chat and dispose of it.
      disposeOnClose = true;
   }
}

private void initComponents() {
   // Goes through the overridden setVisible; with false it skips the location restore and pack and
   // just hides the frame.
   setVisible(false);
   // The menu bar has to be built first, because the select calls below dereference toolBarItem,
   // participantListItem and timeStampItem, which would still be null otherwise.
   initMenuBar();
   getContentPane().setLayout(new BorderLayout(0, 0));
   getContentPane().add("Center", _roomViewContainer);
   boolean bParticipant = iIMPropsUtil.getParticipantList(CurrentUserManager
               .getCurrentUserProperties());
   boolean bToolbar = iIMPropsUtil.getToolBarVisible(CurrentUserManager
               .getCurrentUserProperties());
   boolean bTimeStamp = iIMPropsUtil
               .getTimeStampVisible(CurrentUserManager
                           .getCurrentUserProperties());
   // setSelected on these items fires no ActionEvent, so actionPerformed does not write the same
   // preferences straight back.
   selectToolBarItem(bToolbar);
   selectParticipantListItem(bParticipant);
   selectTimeStampItem(bTimeStamp);
}

private void initMenuBar() {
   // ----- create File menu
   fileMenu = new JMenu(chatBundle.getString("Chat"));
   fileMenu.setMnemonic(chatBundle.getString("Chat_M").charAt(0));
   // sendAction is still null here, so getSendAction creates it. The item starts disabled until
   // setSendMenu enables it.
   sendAction = getSendAction();
   sendItem = new JMenuItem(sendAction);
   sendAction.setEnabled(false);
   enterSendItem = SwingUtils.checkBoxMenuItem(this, chatBundle,
               "sendmsg_enterkey", "sendmsg_enterkey_M", null);
   saveItem = SwingUtils
               .menuItem(this, chatBundle, "Save", "Save_M", null);
   printItem = SwingUtils.menuItem(this, chatBundle, "Print", "Print_M",
               null);
   exitChatItem = SwingUtils.menuItem(this, chatBundle,
               "Exit_Chat_Session", "Exit_Chat_Session_M", null);
   exitItem = SwingUtils.menuItem(this, chatBundle, "Exit", "Exit_M",
               "Exit_A");
   fileMenu.add(sendItem);
   fileMenu.add(enterSendItem);
   fileMenu.addSeparator();
   // The check state mirrors the stored enter-to-send preference.
   enterSendItem.setSelected(iIMPropsUtil
               .getChatEnterSend(CurrentUserManager
                           .getCurrentUserProperties()));
   // When invites are not allowed, inviteItem stays null, and the inviteItem branch in
   // actionPerformed can never match a real event source.
   if(Manager.ALLOW_INVITE_OTHERS) {
   inviteItem = SwingUtils.menuItem(this, chatBundle,
           "Invite_Others", "Invite_Others_M", "Invite_Others_A");
   fileMenu.add(inviteItem);
   }
   // The moderate item is always on the menu but starts disabled. setModeratedMenuItemEnabled and
   // setModeratedMenuItemText update it later.
   moderateItem = SwingUtils.menuItem(this, chatBundle,
           "ChatPanel_moderate", "ChatPanel_moderate_M", "ChatPanel_moderate_A");
   fileMenu.add(moderateItem);
   if(Manager.ALLOW_MODERATE) {
       moderateItem.setVisible(true);
   } 
   moderateItem.setEnabled(false);
   // Disabled until setSubjectMenuItemEnabled turns it on.
   subjectItem = SwingUtils.menuItem(this, chatBundle,
           "set_subject", "set_subject_M", null);
   subjectItem.setEnabled(false);
   fileMenu.add(subjectItem);
   fileMenu.addSeparator();
   fileMenu.add(saveItem);
   fileMenu.add(printItem);
   fileMenu.addSeparator();
   fileMenu.add(exitChatItem);
   fileMenu.add(exitItem);

   // ------ create Edit menu
   editMenu = new JMenu(chatBundle.getString("Edit"));
   editMenu.setMnemonic(chatBundle.getString("Edit_M").charAt(0));
   // DefaultEditorKit actions work on the text component that has focus, so one menu serves
   // whichever room editor is focused. The Ctrl accelerators are set here by hand.
   cutItem = editMenu.add(new DefaultEditorKit.CutAction());
   cutItem.setText(chatBundle.getString("Cut"));
   cutItem.setMnemonic(chatBundle.getString("Cut_M").charAt(0));
   cutItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X,
               ActionEvent.CTRL_MASK));
   copyItem = editMenu.add(new DefaultEditorKit.CopyAction());
   copyItem.setText(chatBundle.getString("Copy"));
   copyItem.setMnemonic(chatBundle.getString("Copy_M").charAt(0));
   copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C,
               ActionEvent.CTRL_MASK));
   pasteItem = editMenu.add(new DefaultEditorKit.PasteAction());
   pasteItem.setText(chatBundle.getString("Paste"));
   pasteItem.setMnemonic(chatBundle.getString("Paste_M").charAt(0));
   pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V,
               ActionEvent.CTRL_MASK));

   // ----- create Format menu
   formatMenu = new JMenu(chatBundle.getString("Format"));
   formatMenu.setMnemonic(chatBundle.getString("Format_M").charAt(0));
   // StyledEditorKit actions toggle the attribute in the focused styled editor. The check marks
   // are synced from the caret by the Format menu listener below.
   boldItem = new JCheckBoxMenuItem(new StyledEditorKit.BoldAction());
   boldItem.setText(chatBundle.getString("Bold"));
   boldItem.setMnemonic(chatBundle.getString("Bold_M").charAt(0));
   formatMenu.add(boldItem);
   underlineItem = new JCheckBoxMenuItem(
               new StyledEditorKit.UnderlineAction());
   underlineItem.setText(chatBundle.getString("Underline"));
   underlineItem
               .setMnemonic(chatBundle.getString("Underline_M").charAt(0));
   formatMenu.add(underlineItem);
   italicItem = new JCheckBoxMenuItem(
               new StyledEditorKit.ItalicAction());
   italicItem.setText(chatBundle.getString("Italic"));
   italicItem.setMnemonic(chatBundle.getString("Italic_M").charAt(0));
   formatMenu.add(italicItem);
   fontSizeMenu = new JMenu(chatBundle.getString("Font_Size"));
   fontSizeMenu.setMnemonic(chatBundle.getString("Font_Size_M")
               .charAt(0));
   formatMenu.add(fontSizeMenu);
   // The ButtonGroup keeps only one size selected. Each action name, such as "font-size-14", is
   // what the menu listener compares against to mark the caret's current size.
   ButtonGroup sizeGroup = new ButtonGroup();
   item = new JRadioButtonMenuItem(new StyledEditorKit.FontSizeAction(
               "font-size-10", 10));
   item.setText("10");
   sizeGroup.add(item);
   fontSizeMenu.add(item);
   item = new JRadioButtonMenuItem(new StyledEditorKit.FontSizeAction(
               "font-size-12", 12));
   item.setText("12");
   sizeGroup.add(item);
   fontSizeMenu.add(item);
   item = new JRadioButtonMenuItem(new StyledEditorKit.FontSizeAction(
               "font-size-14", 14));
   item.setText("14");
   sizeGroup.add(item);
   fontSizeMenu.add(item);
   item = new JRadioButtonMenuItem(new StyledEditorKit.FontSizeAction(
               "font-size-18", 18));
   item.setText("18");
   sizeGroup.add(item);
   fontSizeMenu.add(item);
   item = new JRadioButtonMenuItem(new StyledEditorKit.FontSizeAction(
               "font-size-24", 24));
   item.setText("24");
   sizeGroup.add(item);
   fontSizeMenu.add(item);
   item = new JRadioButtonMenuItem(new StyledEditorKit.FontSizeAction(
               "font-size-36", 36));
   item.setText("36");
   sizeGroup.add(item);
   fontSizeMenu.add(item);
   fontColorMenu = new JMenu(chatBundle.getString("Font_Color"));
   fontColorMenu.setMnemonic(chatBundle.getString("Font_Color_M").charAt(
               0));
   formatMenu.add(fontColorMenu);
   ButtonGroup colorGroup = new ButtonGroup();
   // Each color action is named "foreground-color-" plus the RGB hex without the alpha byte. For
   // opaque red, getRGB gives 0xFFFF0000, toHexString gives "ffff0000", and substring(2) leaves
   // "ff0000".
   for (int i = 0; i < ComboUtility.colorTextChatData.length; ++i) {
      item = new JRadioButtonMenuItem(new StyledEditorKit.ForegroundAction(
                  "foreground-color-"
                              + Integer.toHexString(
                                          ComboUtility.colorTextChatData[i]
                                                      .getColor().getRGB()).substring(
                                          2),
                  ComboUtility.colorTextChatData[i]
                              .getColor()));
      // The color item has no text; the icon taken from colorTextChatData shows the swatch.
      item.setText("");
      item.setIcon(ComboUtility.colorTextChatData[i]);
      colorGroup.add(item);
      fontColorMenu.add(item);
   }
   // Each time the Format menu opens, its bold, underline, italic, color and size marks are
   // refreshed from the caret in the active room's editor.
   formatMenu.addMenuListener(new MenuListener() {
      public void menuCanceled(MenuEvent e) {
      }

      public void menuDeselected(MenuEvent e) {
      }

      public void menuSelected(MenuEvent e) {
         int i = 0;
         String actionName = null;
         // Walks from the active room view down to its text editor. Only the final text pane is
         // checked for null.
         JTextPane jTP = _roomViewContainer.getActiveRoomView()
                     .getRoomEditorViewContainer().getBean()
                     .getTextEditorField();

         if (jTP != null) {
            boldItem.setSelected(EditorUtility.isCurrentCaretBold(jTP));
            underlineItem.setSelected(EditorUtility
                        .isCurrentCaretUnderline(jTP));
            italicItem.setSelected(EditorUtility.isCurrentCaretItalic(jTP));

            // The same hex conversion as when the items were built, so a caret color that is in
            // the palette produces an equal action name.
            String color = Integer.toHexString(
                        EditorUtility.getCurrentCaretFontColor(jTP)
                                    .getRGB()).substring(2);
            actionName = "foreground-color-" + color;

            // Linear search by Action.NAME. Selecting a match clears the rest through the
            // ButtonGroup; if nothing matches, the earlier selection stays.
            for (i = 0; i < fontColorMenu.getItemCount(); i++) {
               if (((String) ((JRadioButtonMenuItem) fontColorMenu
                           .getItem(i)).getAction().getValue(Action.NAME))
                           .equals(actionName)) {
                  ((JRadioButtonMenuItem) fontColorMenu.getItem(i))
                              .setSelected(true);

                  break;
               }
            }

            // For example, a caret size of 14 gives "font-size-14" and selects the "14" item. A
            // size not in the list, such as 16, matches nothing.
            actionName = "font-size-"
                        + EditorUtility.getCurrentCaretFontSize(jTP);

            for (i = 0; i < fontSizeMenu.getItemCount(); i++) {
               if (((String) ((JRadioButtonMenuItem) fontSizeMenu
                           .getItem(i)).getAction().getValue(Action.NAME))
                           .equals(actionName)) {
                  ((JRadioButtonMenuItem) fontSizeMenu.getItem(i))
                              .setSelected(true);

                  break;
               }
            }
         }
      }
   });

   // ----- create View menu
   viewMenu = new JMenu(chatBundle.getString("View"));
   viewMenu.setMnemonic(chatBundle.getString("View_M").charAt(0));
   toolBarItem = SwingUtils.checkBoxMenuItem(this, chatBundle,
               "Tool_Bar", "Tool_Bar_M", null);
   participantListItem = SwingUtils.checkBoxMenuItem(this, chatBundle,
               "Participant_List", "Participant_List_M", null);
   timeStampItem = SwingUtils.checkBoxMenuItem(this, chatBundle,
               "Show_Time_Stamp", "Show_Time_Stamp_M", null);
   clearItem = SwingUtils.menuItem(this, chatBundle, "Clear_Screen",
               "Clear_Screen_M", null);
   // Overwritten in initComponents by selectTimeStampItem with the stored preference.
   timeStampItem.setSelected(true);
   viewMenu.add(toolBarItem);
   viewMenu.add(participantListItem);
   viewMenu.add(timeStampItem);
   viewMenu.addSeparator();
   viewMenu.add(clearItem);
   // Each time the View menu opens, the toolbar toggle is enabled only if the room is moderated or
   // the user has write access.
   viewMenu.addMenuListener(new MenuListener() {
      public void menuCanceled(MenuEvent e) {
      }

      public void menuDeselected(MenuEvent e) {
      }

      public void menuSelected(MenuEvent e) {
         boolean isModerated = _roomViewContainer.isModetared();
         boolean hasWriteAccess = _roomViewContainer.hasWriteAccess();
         toolBarItem.setEnabled(isModerated || hasWriteAccess);
      }
   });

   // ------ create Tools menu
   toolsMenu = new JMenu(chatBundle.getString("Tools"));
   toolsMenu.setMnemonic(chatBundle.getString("Tools_M").charAt(0));
   // Side chat, alert and add-contact items exist only when their feature flag is on. They start
   // disabled until setToolsMenu(true).
   if (Manager.ALLOW_CHAT) {
       chatItem = SwingUtils.menuItem(this, chatBundle, "Side_Chat",
               "Side_Chat_M", null);
       chatItem.setEnabled(false);
       toolsMenu.add(chatItem);
   }
   if (Manager.ALLOW_SEND_ALERTS) {
       alertItem = SwingUtils.menuItem(this, chatBundle, "Alert", "Alert_M",
               "Alert_A");
       alertItem.setEnabled(false);
       toolsMenu.add(alertItem);
   }
   // The attach item is always created but is shown only when attachments are allowed.
   attachAction = getAttachAction();
   attachItem = new JMenuItem(attachAction);
   viewSrcItem = SwingUtils.menuItem(this, chatBundle, "View_Source",
               "View_Source_M", null);
   if (Manager.ALLOW_CONTACT_MANAGEMENT) {
       addContactItem = SwingUtils.menuItem(this, chatBundle,
               "Add_to_Contact_List", "Add_to_Contact_List_M", null);
       addContactItem.setEnabled(false);       
       toolsMenu.addSeparator();
       toolsMenu.add(addContactItem);
   }
   if(Manager.ALLOW_ATTACHMENTS) {
       toolsMenu.addSeparator();
       toolsMenu.add(attachItem);
   }
   toolsMenu.addSeparator();
   toolsMenu.add(viewSrcItem);
   if (Manager.ALLOW_SETTINGS_CHANGES) {
       settingsItem = SwingUtils.menuItem(this, chatBundle, "Settings",
               "Settings_M", "Settings_A");
       toolsMenu.addSeparator();
       toolsMenu.add(settingsItem);
   }
   toolsMenu.addMenuListener(new MenuListener() {
      public void menuCanceled(MenuEvent e) {
      }

      public void menuDeselected(MenuEvent e) {
      }

      public void menuSelected(MenuEvent e) {
      }
   });

   // ----- create Help menu
   helpMenu = new JMenu(chatBundle.getString("Help"));
   helpMenu.setMnemonic(chatBundle.getString("Help_M").charAt(0));
   helpItem = SwingUtils.menuItem(this, chatBundle, "Help_Topics",
               "Help_Topics_M", "Help_Topics_A");
   helpMenu.add(helpItem);

   // ------ add menus to menu bar
   menuBar = new JMenuBar();
   menuBar.add(fileMenu);
   menuBar.add(editMenu);
   menuBar.add(formatMenu); // text edit menu
   menuBar.add(viewMenu);
   menuBar.add(toolsMenu); // tools & view source & settings
   menuBar.add(helpMenu);
   setJMenuBar(menuBar);
}


/**
 * Created lazily and kept in the field, so AttachAction can change its own enabled state through
 * attachAction.
 */
public AttachAction getAttachAction() {
    if(attachAction ==  null) {
        attachAction = new AttachAction(chatBundle.getString("Attach_File"), null,
                chatBundle.getString("Attach_File_M"));
    }
    return attachAction;
}

/**
 * Attaches a file and keeps the action enabled only while nothing is attached.
 */
class AttachAction extends AbstractAction
{
    public AttachAction(String text, ImageIcon icon, String mnemonic)
    {
        super(text, icon);
        // The mnemonic is the first character of the string; a null or empty string leaves the
        // action without one.
        if (mnemonic != null  && !"".equals(mnemonic))
            putValue(this.MNEMONIC_KEY, new Integer(mnemonic.charAt(0)));
    }

    // Called when the user presses "Attach".
    public void actionPerformed(ActionEvent e)
    {
        // After an attach, the action is disabled if the editor now reports something attached.
        // For example, once a file is chosen, isNotAttached is false, so Attach stays disabled
        // until it is re-enabled.
        _roomViewContainer.attach();

        if(_roomViewContainer.getActiveRoomView().
                    getRoomEditorViewContainer().isNotAttached())
        {
            attachAction.setEnabled(true);
        }
        else
        {
            attachAction.setEnabled(false);
        }
    }
}

/**
 * Lazily created like the attach action; initMenuBar calls this once, while sendAction is still
 * null.
 */
public SendAction getSendAction() {
    if(sendAction == null) {
        sendAction = new SendAction(chatBundle.getString("Send"), chatBundle.getString("Send_M"),
                chatBundle.getString("Send_A"));
    }
    return sendAction;
}

class SendAction extends AbstractAction
{

    public SendAction(String text, String mnemonic, String accelerator)
    {
        super(text);
        if (mnemonic != null && !"".equals(mnemonic))
            super.putValue(this.MNEMONIC_KEY, new Integer(mnemonic.charAt(0)));
        // The first character of the accelerator string is passed as an int key code, which
        // matches the VK_ codes for uppercase letters and digits. The platform menu shortcut mask
        // makes it Ctrl or Command as appropriate.
        if (accelerator != null && !"".equals(accelerator))
            super.putValue(this.ACCELERATOR_KEY, KeyStroke.getKeyStroke(accelerator.charAt(0),
                            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    
    }
    
    // Called when the user presses "Send".
    public void actionPerformed(ActionEvent e)
    {
        // Sending is left entirely to the container.
        _roomViewContainer.sendMessage();
    }
}

public void selectToolBarItem(boolean b) {
   toolBarItem.setSelected(b);
}

public void selectParticipantListItem(boolean b) {
   participantListItem.setSelected(b);
}

public void selectTimeStampItem(boolean b) {
   timeStampItem.setSelected(b);
}

/**
 * Changes the item, not sendAction itself.
 */
public void setSendMenu(boolean b) {
   sendItem.setEnabled(b);
}

public void setToolsMenu(boolean b) {
    // Each item is touched only under the same flag that created it, since it is null otherwise.
    if(Manager.ALLOW_CHAT) {
        chatItem.setEnabled(b);
    }
    if(Manager.ALLOW_SEND_ALERTS) {
        alertItem.setEnabled(b);
    }
    if(Manager.ALLOW_CONTACT_MANAGEMENT) {
        addContactItem.setEnabled(b);
    }
}

public void close() {
   // The location is saved before hiding, so the next setVisible(true) reopens the window where it
   // was.
   iIMPropsUtil.setChatWindowPoint(CurrentUserManager
               .getCurrentUserProperties(), getLocation());
   this.setVisible(false);
   if (disposeOnClose) {
      // Unregisters this frame as its own window listener and removes it from Chat's list before
      // disposing of it.
      this.removeWindowListener(this);
      Chat.removeFrame(this);
      this.dispose();
   }
}

public RoomViewContainer getRoomViewContainer() {
   return _roomViewContainer;
}

/**
 *  Sets the visible attribute of the RoomFrame object
 * 
 * @param b
 *                The new visible value
 */

public void setVisible(boolean b) {
   // Only a hidden-to-visible change restores the saved point and packs the frame. Calling
   // setVisible(true) on a window that is already shown does not move or resize it.
   if (b && !isVisible()) {
      this.setLocation(iIMPropsUtil.getChatWindowPoint(CurrentUserManager
                  .getCurrentUserProperties(), 0));
      super.pack();
   }
   super.setVisible(b);
}

/** Called whenever this frame is added to a container. */

public void addNotify() {
   super.addNotify();

   // If we've never set the sizes before and we're on a non-Mac platform

   if (frameSizeAdjusted == false && PlatformUtil.isMac() == false) {
      frameSizeAdjusted = true;

      Dimension size = this.getSize();
      Insets insets = this.getInsets();

      // Determine the preferred height of the menu bar

      JMenuBar menuBar = this.getRootPane().getJMenuBar();
      int menuBarHeight = 0;

      if (menuBar != null) {
         menuBarHeight = menuBar.getPreferredSize().height;
      }

      // Setting the size of a frame includes the menu bar
      // and borders. To account for those, we can explicitly
      // calculate the frame size from the height of the menu bar,
      // the height of the title bar + borders, and the width
      // of the title bar + borders.

      setSize(insets.left + insets.right + size.width, insets.top
                  + insets.bottom + size.height + menuBarHeight);
   }

   return;
}

public void windowActivated(WindowEvent e) {
   Manager.Out("DEBUG: RoomFrame.windowActivated()");
   // Activating the window stops the blink on the active room view.
   this._roomViewContainer.setblinkActiveView(false);
   
}

public void windowClosed(WindowEvent e) {
}

public void windowClosing(WindowEvent e) {
   // The frame closes only if the container agrees to close.
   if (_roomViewContainer.close(true)) {
      close();
   }
}

public void windowDeactivated(WindowEvent e) {
}

public void windowDeiconified(WindowEvent e) {
}

public void windowIconified(WindowEvent e) {
}

public void windowOpened(WindowEvent e) {
}

public void actionPerformed(ActionEvent event) {
   Object object = event.getSource();
   // Stores the enter-to-send preference, then has every room's editor re-evaluate its Enter key
   // binding so the change applies right away.
   if (object == enterSendItem) {
      iIMPropsUtil.setChatEnterSend(CurrentUserManager
                  .getCurrentUserProperties(), enterSendItem.isSelected());
      Vector v = _roomViewContainer.getRoomViews();
      int size = v.size();
      for (int i = 0; i < size; i++) {
         RoomView rv = (RoomView) v.elementAt(i);
         rv.getRoomEditorViewContainer().getBean().evaluateEnterBinding();
      }
   } else if (object == inviteItem) {
         _roomViewContainer.inviteOthers();
   } else if ( object == subjectItem) {
       _roomViewContainer.setSubject();
   } else if (object == saveItem) {
      _roomViewContainer.save();
   } else if (object == printItem) {
      _roomViewContainer.print();
   } else if (object == chatItem) {
      _roomViewContainer.sideChat();
   } else if (object == alertItem) {
      _roomViewContainer.alert();
   } else if (object == addContactItem) {
      _roomViewContainer.addContacts();
   } else if (object == settingsItem) {
      iIM.showSettings(CurrentUserManager.getCurrentPrincipal(), null);
   } else if (object == exitChatItem) {
      _roomViewContainer.removeTab();
   } else if (object == exitItem) {
       Manager.Out("DEBUG RoomFrame :exitItem action calling  _roomViewContainer.close()");
       // Only the container is asked to close here; unlike windowClosing, the frame's own close()
       // is not called.
       _roomViewContainer.close(true);
   } else if (object == toolBarItem) {
      // The toolbar setting is applied to every room view and then saved.
      Vector v = _roomViewContainer.getRoomViews();
      int size = v.size();
      for (int i = 0; i < size; i++) {
         RoomView rv = (RoomView) v.elementAt(i);
         rv.showToolBar(toolBarItem.isSelected());
      }
      iIMPropsUtil.setToolBarVisible(CurrentUserManager
                  .getCurrentUserProperties(), toolBarItem.isSelected());
   } else if (object == participantListItem) {
      // This preference is only saved; open room views are not changed here.
      iIMPropsUtil.setParticipantList(CurrentUserManager
                  .getCurrentUserProperties(), participantListItem
                  .isSelected());
   } else if (object == timeStampItem) {
      // The timestamp setting is applied to every room view and then saved.
      Vector v = _roomViewContainer.getRoomViews();
      int size = v.size();
      for (int i = 0; i < size; i++) {
         RoomView rv = (RoomView) v.elementAt(i);
         rv.setShowTimeStamp(timeStampItem.isSelected());
      }
      iIMPropsUtil.setTimeStampVisible(CurrentUserManager
                  .getCurrentUserProperties(), timeStampItem.isSelected());
   } else if (object == clearItem) {
      _roomViewContainer.clearText();
   } else if (object == viewSrcItem) {
      _roomViewContainer.viewSource();
   } else if (object == helpItem) {
      HelpManager.showHelp("chat");
   } else if (object == moderateItem) {
       _roomViewContainer.moderate();
   }
}

public boolean isEditItemsEnabled() {
   return _showEditItems;
}

public void setEditItemsEnabled(boolean b) {
   // Cut and Paste follow the flag while Copy is left alone, so text can still be copied when
   // editing is off.
   _showEditItems = b;
   cutItem.setEnabled(b);
   pasteItem.setEnabled(b);
   menuBar.revalidate();
}

public void setCutItemEnabled(boolean b) {
   cutItem.setEnabled(b);
}

public void setCopyItemEnabled(boolean b) {
   copyItem.setEnabled(b);
}

public void setPasteItemEnabled(boolean b) {
   pasteItem.setEnabled(b);
}

public void setModeratedMenuItemEnabled( boolean b) {
    moderateItem.setEnabled(b);
}

public void setModeratedMenuItemText(String text) {
    moderateItem.setText(text);
}

public void setSubjectMenuItemEnabled( boolean b) {
    subjectItem.setEnabled(b);
}

// Closes the room views when Escape is pressed in this window

protected JRootPane createRootPane() {
   // Reads _roomViewContainer only when Escape is pressed. createRootPane runs from the JFrame
   // constructor, before the field is assigned in RoomFrame's constructor.
   ActionListener actionListener = new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
         _roomViewContainer.close(true);
      }
   };
    JRootPane rootPane = new JRootPane();
    KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child component has focus.
    rootPane.registerKeyboardAction(actionListener, stroke,
                                    JComponent.WHEN_IN_FOCUSED_WINDOW);
    return rootPane;
}

}

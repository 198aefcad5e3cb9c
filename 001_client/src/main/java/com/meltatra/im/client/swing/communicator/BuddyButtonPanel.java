/*
 * Builds a horizontal toolbar of icon buttons (chat, alert, add contact, conference) below the
 * contact view and forwards their clicks to the owning Communicator. Which buttons exist, show or
 * react depends on the static feature flags in Manager, checked both when building and when
 * handling events. After the constructor builds the toolbar, setView switches between a buddy-list
 * mode and a public-rooms mode, which changes the enabled buttons and the chat button's mnemonic
 * and tooltip. Mouse enter and exit on a button switch its border on and off as a rollover effect.
 * As a MessengerContainer it supplies the global client context and shows errors in a dialog.
 */
package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.AutoOrientationJPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.desktop.MessengerAppContext;
import com.sun.im.desktop.MessengerContainer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class BuddyButtonPanel extends AutoOrientationJPanel implements MouseListener, ActionListener, MessengerContainer
{

    /**
     * Owning Communicator; it receives every button action, and refresh asks it for the current
     * view type.
     */
    Communicator parent;

    /**
     * initComponents must run before the view setup, because setListView and setRoomView use
     * btnChat, which initComponents creates.
     */
    public BuddyButtonPanel(Communicator parent) {
        super();
        this.parent = parent;
        initComponents();
        // The starting mode comes from the presence flag rather than from the parent, so without
        // presence access the panel opens in room mode.
        if (Manager.ALLOW_PRESENCE_ACCESS)
          setListView();
        else
          setRoomView();
   }

    /**
     * Text, mnemonic, action command and tooltip are looked up in the panel's bundle by
     * SwingUtils.setupButton, whose argument order puts the mnemonic key before the action command
     * key, unlike this method's own parameters. The text is then centred beneath the icon.
     */
    private JButton setupButton(String key, String actionCommandKey, String toolTipKey,
                    String mnemonic, ImageIcon i)
    {
        Insets ins = new Insets(2, 2, 2, 2);

        JButton bt = new JButton();
        SwingUtils.setupButton(bt, buddyButtonPanelBundle, key, mnemonic,
                actionCommandKey, toolTipKey);

        bt.setIcon(i);

        bt.setHorizontalTextPosition(SwingConstants.CENTER);
        bt.setVerticalTextPosition(SwingConstants.BOTTOM);
        bt.setVerticalAlignment(SwingConstants.BOTTOM);

        return bt;
    }

    private void initComponents()
    {
        String val = buddyButtonPanelBundle.getString("BuddyButtonPanel_toolTipText");
        // An empty bundle value yields no tooltip at all rather than an empty one.
        setToolTipText((val.length() == 0) ? null : (val));

        setLayout(new GridBagLayout());

        toolBar.setFloatable(false);
        toolBar.setLayout(new GridBagLayout());
        toolBar.setOrientation(SwingConstants.HORIZONTAL);
        // The toolbar sits in one cell with weight 1, anchored west and not filled, so the buttons
        // stay at the left edge as the panel widens.
        add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Chat button
        btnChat = setupButton(null, "btnChat_actionCommand", "btnChat_toolTipText",
                        "btnChat_text_M", SwingImageManager.getIcon("/com/sun/im/desktop/brand/tb_chat.png",
                        "/com/sun/im/desktop/default/brand/tb_chat.png", this));

        // The chat button is always created, because other methods use it, but it joins the
        // toolbar only with chat plus presence access, or with room access; otherwise it is hidden
        // and disabled.
        if ((Manager.ALLOW_CHAT && Manager.ALLOW_PRESENCE_ACCESS) || Manager.ALLOW_ROOM_ACCESS) {
           toolBar.add(btnChat, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                           GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
                                           0, 0), 0, 0));
           btnChat.setBorderPainted(false);
           btnChat.setFocusPainted(false);
        } else {
           btnChat.setVisible(false);
           btnChat.setEnabled(false);
        }

        // btnAlert is created only here, so it stays null when alerts are off, and every later use
        // is guarded by the same flag.
        if (Manager.ALLOW_SEND_ALERTS) {
          btnAlert = setupButton(null, "btnAlert_actionCommand", "btnAlert_toolTipText",
                          "btnAlert_text_M", SwingImageManager.getIcon("/com/sun/im/desktop/brand/tb_alert.png",
                          "/com/sun/im/desktop/default/brand/tb_alert.png", this));
          btnAlert.setOpaque(false);

          toolBar.add(btnAlert, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0),
                          0, 0));
          btnAlert.setBorderPainted(false);
          btnAlert.setFocusPainted(false);
        }

        // Records whether the add-user button took grid column 2, so the conference button can
        // take the next free column.
        boolean addUserButtonAdded = false;
        if (Manager.ALLOW_CONTACT_MANAGEMENT) {
          // Add User button
          btnAddUser.setHorizontalTextPosition(SwingConstants.CENTER);
          btnAddUser.setVerticalTextPosition(SwingConstants.BOTTOM);
          btnAddUser.setVerticalAlignment(SwingConstants.BOTTOM);

          // Only the first character of the localized string becomes the mnemonic; a null or empty
          // value leaves none.
          String mnemonicStr = buddyButtonPanelBundle.getString("lstBuddy_add_user_M");
          if ((mnemonicStr != null) && (mnemonicStr.length() > 0))
          {
                  btnAddUser.setMnemonic(mnemonicStr.charAt(0));
          }

          // Set the icon
          btnAddUser.setIcon(SwingImageManager.getIcon("/com/sun/im/desktop/brand/tb_addcontacts.png",
                  "/com/sun/im/desktop/default/brand/tb_addcontacts.png", this));

          btnAddUser.setBorderPainted(false);
          btnAddUser.setFocusPainted(false);

          toolBar.add(btnAddUser, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0),
                          0, 0));

          addUserButtonAdded = true;

          btnAddUser.setRolloverEnabled(true);
          btnAddUser.addMouseListener(this);
          btnAddUser.addActionListener(this);
        }

        // Conference button
        if (Manager.ALLOW_ROOM_ACCESS) {
           btnSubscribeConf.setHorizontalTextPosition(SwingConstants.CENTER);
           btnSubscribeConf.setVerticalTextPosition(SwingConstants.BOTTOM);
           btnSubscribeConf.setVerticalAlignment(SwingConstants.BOTTOM);

          String mnemonicStr = buddyButtonPanelBundle.getString("btnSubscribe_text_M");
          if ((mnemonicStr != null) && (mnemonicStr.length() > 0))
            btnSubscribeConf.setMnemonic(mnemonicStr.charAt(0));

          btnSubscribeConf.setIcon(SwingImageManager.getIcon("/com/sun/im/desktop/brand/tb_conf.png",
                  "/com/sun/im/desktop/default/brand/tb_conf.png", this));

          btnSubscribeConf.setBorderPainted(false);
          btnSubscribeConf.setFocusPainted(false);

          // With contact management on, the conference button goes to column 3 after add-user;
          // without it, column 2, so no gap is left.
          int buttUpdX = addUserButtonAdded ? 3 : 2;
          toolBar.add(btnSubscribeConf, new GridBagConstraints(
                  buttUpdX, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                  GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

          btnSubscribeConf.setRolloverEnabled(true);
          btnSubscribeConf.addMouseListener(this);
          btnSubscribeConf.addActionListener(this);
        }

        // The chat and alert buttons get listeners only under the same flags that decide whether
        // they are shown.
        if (Manager.ALLOW_CHAT || Manager.ALLOW_ROOM_ACCESS)
           btnChat.addActionListener(this);
        if (Manager.ALLOW_SEND_ALERTS)
          btnAlert.addActionListener(this);

        // Mouse Listener for all JButtons on this panel
        if (Manager.ALLOW_SEND_ALERTS)
          btnAlert.addMouseListener(this);
        if (Manager.ALLOW_CHAT || Manager.ALLOW_ROOM_ACCESS)
           btnChat.addMouseListener(this);
       
    }

    /**
     * Hides only the toolbar; the panel itself stays in the layout.
     */
    public void setBarVisible(boolean visible)
    {
        toolBar.setVisible(visible);
    }


    /**
     * Detaches this panel's listeners under the same flags used when they were attached; call it
     * when the panel is discarded.
     */
    public void close()
    {
        removeMouseListener(this);
        if (Manager.ALLOW_SEND_ALERTS)
          btnAlert.removeActionListener(this);
        if (Manager.ALLOW_CHAT || Manager.ALLOW_ROOM_ACCESS)
           btnChat.removeActionListener(this);
        if (Manager.ALLOW_CONTACT_MANAGEMENT) {
          btnAddUser.removeMouseListener(this);
          btnSubscribeConf.removeMouseListener(this);
          btnAddUser.removeActionListener(this);
          btnSubscribeConf.removeActionListener(this);
        }
    }

    /**
     * Reloads the icons, then reapplies whichever mode the parent currently shows, so labels and
     * enabled states match it.
     */
    public void refresh()
    {
        initButtons();
        setView(parent.getCurrentViewType());
    }


    public JButton getChatButton()
    {
        return btnChat;
    }

    private void initButtons()
    {
       
        // Each icon lookup passes a brand path and a default brand path to SwingImageManager, with
        // this panel as the component.
        btnChat.setIcon(SwingImageManager.getIcon("/com/sun/im/desktop/brand/tb_chat.png",
                "/com/sun/im/desktop/default/brand/tb_chat.png", this));
  
        if (Manager.ALLOW_SEND_ALERTS) {
          btnAlert.setIcon(SwingImageManager.getIcon("/com/sun/im/desktop/brand/tb_alert.png",
                  "/com/sun/im/desktop/default/brand/tb_alert.png", this));
        }
    }

    /************************* Mouse Listener *******************************/
    private void onButtonOver(final ComponentEvent e)
    {
        // Only the first branch whose button matches the event source runs, and the border is
        // drawn only while the button is enabled.
        if ((Manager.ALLOW_CHAT || Manager.ALLOW_ROOM_ACCESS) && e.getSource() == btnChat && btnChat.isEnabled()) {
           btnChat.setBorderPainted(true);
        } else if (Manager.ALLOW_SEND_ALERTS && e.getSource() == btnAlert && btnAlert.isEnabled()) {
                btnAlert.setBorderPainted(true);
        } else if (Manager.ALLOW_CONTACT_MANAGEMENT && e.getSource() == btnAddUser && btnAddUser.isEnabled()) {
                // The add-user and conference tooltips are set on hover from the bundle, not when
                // the buttons are built.
                btnAddUser.setToolTipText(buddyButtonPanelBundle.getString("lstBuddy_add_user"));
                btnAddUser.setBorderPainted(true);
        } else if (Manager.ALLOW_CONTACT_MANAGEMENT && e.getSource() == btnSubscribeConf && btnSubscribeConf.isEnabled()) {
                btnSubscribeConf.
                    setToolTipText(buddyButtonPanelBundle.getString("btnSubscribe_toolTipText"));
                btnSubscribeConf.setBorderPainted(true);
        }
    }

    private void onButtonLeave(final ComponentEvent e)
    {
        // Unlike the enter handler, this does not check whether the button is enabled, so a button
        // disabled while under the pointer still loses its border.
        if ((Manager.ALLOW_CHAT || Manager.ALLOW_ROOM_ACCESS) && e.getSource() == btnChat) {
           btnChat.setBorderPainted(false);
        } else if (Manager.ALLOW_SEND_ALERTS && e.getSource() == btnAlert) {
                btnAlert.setBorderPainted(false);
        } else if (Manager.ALLOW_CONTACT_MANAGEMENT && e.getSource() == btnAddUser) {
              btnAddUser.setBorderPainted(false);
        } else if (Manager.ALLOW_CONTACT_MANAGEMENT && e.getSource() == btnSubscribeConf) {
              btnSubscribeConf.setBorderPainted(false);
        }
                
    }

    public void mouseClicked(final MouseEvent e)
    {
    }

    public void mousePressed(final MouseEvent e)
    {
    }

    public void mouseReleased(final MouseEvent e)
    {
    }

    public void mouseEntered(final MouseEvent e)
    {
        onButtonOver(e);
    }

    public void mouseExited(final MouseEvent e)
    {
        onButtonLeave(e);
        // Repaints after the border is cleared so the toolbar redraws without the rollover border.
        repaint();
    }

    // 0 = buddy list view, 1 = public rooms view
    public void setView(int z)
    {
        // Any value other than 0 or 1 is ignored and leaves the buttons as they are.
        switch (z) {
          case 0:
                setListView();
                break;
          case 1:
                setRoomView();
                break;
        }
    }

    private void setListView()
    {
        // List mode enables adding contacts and disables the conference button.
        btnAddUser.setEnabled(true);
        btnSubscribeConf.setEnabled(false);

        if (Manager.ALLOW_CHAT) {
           btnChat.setVisible(true);
           btnChat.setEnabled(true);
   
           // Resets the chat button's mnemonic and tooltip to the chat keys, since room mode
           // replaces them with the enter keys.
           SwingUtils.setupButton(btnChat, buddyButtonPanelBundle,
            null, "btnChat_text_M", null, "btnChat_toolTipText");
   
           btnChat.setIcon(SwingImageManager.getIcon("/com/sun/im/desktop/brand/tb_chat.png",
                   "/com/sun/im/desktop/default/brand/tb_chat.png", this));
        } else {
           btnChat.setVisible(false);
           btnChat.setEnabled(false);
        }

        if (Manager.ALLOW_SEND_ALERTS) {
           btnAlert.setEnabled(true);
           btnAlert.setVisible(true);
        }
        if (Manager.ALLOW_CONTACT_MANAGEMENT)
           btnAddUser.setVisible(true);
    }

    private void setRoomView()
    {
        // Debug trace through Manager.Out.
        Manager.Out("In setRoomView()");
        // Alert is used to send message to only single buddy.
        if (Manager.ALLOW_SEND_ALERTS)
          btnAlert.setEnabled(false);

        // When set currentview to public room, other methods of this class
        // are being called, so need to do the same for the buttons as well. 
        btnAddUser.setEnabled(false);

        if (Manager.ALLOW_ROOM_ACCESS) {
           btnChat.setVisible(true);
           btnChat.setEnabled(true);
           // In room mode the chat button is reused for entering a room, with its own mnemonic and
           // tooltip keys.
           SwingUtils.setupButton(btnChat, buddyButtonPanelBundle,
                  null, "btnChat_enter_M", null, "btnEnter_toolTipText");
           btnChat.setIcon(SwingImageManager.getIcon("/com/sun/im/desktop/brand/tb_chat.png",
                   "/com/sun/im/desktop/default/brand/tb_chat.png", this));
        } else
           btnChat.setEnabled(false);

        // This check runs after the flag branch and so sets the chat button's final enabled state:
        // no favorite rooms disables it, and at least one enables it.
        if (RoomManager.getFavorites().size() == 0) {
           btnChat.setEnabled(false);
        } else
           btnChat.setEnabled(true);

        // Room mode shows and enables the conference button only with room access, relabelling it
        // from the subscribe keys.
        if (Manager.ALLOW_ROOM_ACCESS) {
           btnSubscribeConf.setVisible(true);
           btnSubscribeConf.setEnabled(true);
           SwingUtils.setupButton(btnSubscribeConf, buddyButtonPanelBundle,
                   null, "btnSubscribe_text_M", null, "btnSubscribe_toolTipText");

           btnSubscribeConf.setIcon(SwingImageManager.getIcon("/com/sun/im/desktop/brand/tb_conf.png",
                   "/com/sun/im/desktop/default/brand/tb_conf.png", this));
        } else
           btnSubscribeConf.setEnabled(false);
    }

    /**
     * Public so other classes can reach them; btnChat is non-null once the constructor returns,
     * btnAlert only when alerts are allowed.
     */
    public JButton btnChat;
    public JButton btnAlert;

    private JToolBar toolBar = new JToolBar();
    private JButton btnAddUser = new JButton();
    private JButton btnSubscribeConf = new JButton();

    /**
     * One static bundle is shared by all instances and read for every label, mnemonic and tooltip.
     */
    static SafeResourceBundle buddyButtonPanelBundle =
       new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");

    public void actionPerformed(final ActionEvent ae)
    {
        // The wait cursor covers the synchronous parent call and is reset afterwards.
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        Object source = ae.getSource();
        // The alert button is checked first, and each branch checks its feature flag again before
        // calling the parent.
        if (Manager.ALLOW_SEND_ALERTS && source == btnAlert) {
            parent.sendAlert();
        } else if ((Manager.ALLOW_CHAT || Manager.ALLOW_ROOM_ACCESS) && source == btnChat) {
           Manager.Out("DEBUG: BuddyButtonPanel: calling parent.chat()");
           parent.chat();
        } else if (Manager.ALLOW_ROOM_ACCESS && source == btnSubscribeConf) {
            parent.startRoomSearch();
        } else if (Manager.ALLOW_CONTACT_MANAGEMENT && source == btnAddUser) {
            parent.startSearch();
        }
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * The messenger context is the global client instance held by iIM.
     */
    public MessengerAppContext getAppContext() {
        return iIM._client;
    }

    public Component getComponent() {
        return this;
    }

    public void outputError(String s)
    {
        // Errors are shown in a modal message dialog centred on this panel.
        JOptionPane.showMessageDialog(this, s);
    }
    public void setServerArchive(boolean flag){}
}

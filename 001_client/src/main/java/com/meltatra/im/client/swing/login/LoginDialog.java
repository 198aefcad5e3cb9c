/*
 * Builds and runs the Swing login window, in one of two layouts chosen at construction. In
 * auto-connect mode it shows only a "logging into server" label and a Cancel button. Otherwise it
 * shows user name, password, auto-logon, a collapsible tab pane for server, resource, priority,
 * SSL and proxy settings, and the dialog buttons. Clicks reach actionPerformed, which dispatches
 * to ok, close, help, registration, the details toggle or proxy enabling; ok validates input and
 * starts a thread that calls the inherited connect, then closes the dialog or shows the error back
 * on the event thread. Edits to the server field re-decide whether the SSL checkbox is enabled,
 * and closing by window, Escape or Cancel disposes the dialog and exits the application.
 */
package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.ImageLabel;
import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.CertificateRejectedException;
import com.sun.im.service.CollaborationSessionFactory;
import com.sun.im.service.CollaborationSessionProvider;
import com.sun.im.service.util.StringUtility;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * The dialog is its own action, window and document listener, so every registration in the init
 * methods, and every removal in removeListeners, passes this.
 */
public final class LoginDialog extends DefaultLoginDialog implements ActionListener, WindowListener, DocumentListener {

    /**
     * Also flushed from the icon cache in close; the splash label itself is loaded in
     * initComponents with this path written out plus a fallback path.
     */
    private static final String SPLASH_IMAGE = "/com/sun/im/desktop/brand/logo_sun.png";
    /**
     * Icons swapped on the details button by moreDetails: MORE_IMG while the tab pane is hidden,
     * LESS_IMG while it is shown.
     */
    private static final String MORE_IMG = "/com/meltatra/im/client/images/tb_more.png";
    private static final String LESS_IMG = "/com/meltatra/im/client/images/tb_less.png";
    /**
     * Footer logo placed in row 7 of the login panel, below the dialog buttons.
     */
    private static final String LOGO_LOGIN_FOOTER = "/com/sun/im/desktop/default/brand/logo_login_footer.png";
    /**
     * Icon for the warning shown by ok when the resource name is empty.
     */
    private static final String WARNING_ICON = "/com/meltatra/im/client/images/warning.png";

    private ImageLabel lblImage = null;

    /**
     * Created only in initControls, so it stays null when the dialog is built in auto-connect
     * mode.
     */
    private DialogButtonsPanel pnlButtons;

    /**
     * Fixed at construction; picks which layout initComponents builds and which control
     * requestDefaultFocus focuses.
     */
    private boolean _autoConnect = false;

    /**
     * The flag must be stored before initComponents runs, because initComponents branches on it.
     */
    public LoginDialog( boolean autoConnect ) {
        super();
        _autoConnect = autoConnect;
        initComponents();
    }

    private void initComponents() {
        // The same title string doubles as the accessible description read by assistive
        // technologies.
        setTitle(loginDialogBundle.getString("LoginDialog_title"));
        getAccessibleContext().setAccessibleDescription(loginDialogBundle.getString("LoginDialog_title"));

        setIconImage(SwingImageManager.getAppIcon(this).getImage());

        // Centers using the size the window has at this point, before any content is added or pack
        // is called.
        centerWindow();

        // Content pane rows: splash image in row 0 spanning two columns, auto-login panel in row
        // 1, full login panel in row 2; only one of the last two is added.
        getContentPane().setLayout(new GridBagLayout());

        pnlImage.setLayout( new GridBagLayout() );
        pnlImage.setRequestFocusEnabled(false);

        lblSplashImage = new JLabel();
        // The icon is kept in a field because moreDetailsTP derives its preferred width from it,
        // so it must be loaded before that pane is measured by pack.
        _splashImageIcon = SwingImageManager.getIcon("/com/sun/im/desktop/brand/logo_sun.png","/com/sun/im/desktop/default/brand/logo_sun.png",this);
        lblSplashImage.setIcon(_splashImageIcon);
        getContentPane().add(lblSplashImage,
                new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        if ( _autoConnect ) {
            // set the initial value on the ssl checkbox
            if ( Manager._use_ssl )
                chkSSL.setSelected(true);
            // In this mode the SSL checkbox is only preset from Manager and is not placed in the
            // layout; it keeps the instance created by the field initializer.
            initAutoControls();
        }
        else
            initControls();

        // Lets windowClosing route the window's close box to close(true), which exits the
        // application.
        addWindowListener(this);
    }


    /**
     * Builds the compact auto-login layout: a status label above a Cancel button, both in one
     * column.
     */
    private void initAutoControls () {

        pnlAutoLogin.setLayout( new GridBagLayout() );
        pnlAutoLogin.setRequestFocusEnabled(false);

        lblLogin.setText(loginDialogBundle.getString("LoginDialog_logging_into_server"));
        pnlAutoLogin.add(lblLogin,
                         new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                                GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(5, 2, 5, 2), 0, 0));

        // Cancel is made the default button, so pressing Enter during an automatic login cancels
        // it.
        SwingUtils.setupButton(btnCancel,
                               loginDialogBundle,
                               "LoginDialog_cancel", "LoginDialog_cancel_M", null, null);
        btnCancel.setDefaultCapable(true);
        getRootPane().setDefaultButton(btnCancel);
        pnlAutoLogin.add( btnCancel,
                          new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                                                 GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(2, 5, 2,5), 0, 0));

        getContentPane().add(pnlAutoLogin,
                             new GridBagConstraints(0, 1, 1, 1, 1.0,
                                                    0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,
                                                                                                                       0, 0, 0), 0, 0));

        // Register and Details get listeners here even though neither is added to the layout in
        // this mode; removeListeners detaches them again on close.
        btnCancel.addActionListener( this );
        btnRegister.addActionListener( this );
        btnDetails.addActionListener( this );

        btnCancel.requestFocus();
    }


    /**
     * Builds the full interactive form; it adds components and listeners on each call, so it is
     * meant to run once per dialog.
     */
    public void initControls() {

        pnlButtons = new DialogButtonsPanel(this);

        // The etched border is applied to regPanel, which gets a layout here but is not added to
        // any container in this method.
        regPanelBorder = BorderFactory.createEtchedBorder();

        pnlLogin.setLayout( new GridBagLayout() );
        pnlLessDetails.setLayout( new GridBagLayout() );
        regPanel.setLayout( new GridBagLayout() );
        pnlMoreDetails.setLayout( new GridBagLayout() );

        regPanel.setBorder(regPanelBorder);


        // The login panel fills row 2 of the content pane with 7-pixel side insets; everything
        // below is laid out inside it.
        getContentPane().add(pnlLogin,
                             new GridBagConstraints(0, 2, 1, 1,1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 7, 0, 7), 0, 0));

        lblUserName.setText(loginDialogBundle.getString("LoginDialog_username"));
        lblUserName.setLabelFor(txtUserName);
        // Mnemonics follow one pattern throughout: the first character of the bundle value, and a
        // null or empty value leaves the label without a mnemonic.
        String mnemonicStr = loginDialogBundle.getString("LoginDialog_username_M");
        if (mnemonicStr != null && mnemonicStr.length() > 0) {
            lblUserName.setDisplayedMnemonic(mnemonicStr.charAt(0));
        }

        // A gridy of -1 is GridBagConstraints.RELATIVE and a gridwidth of 0 is REMAINDER, so the
        // register button sits after the previous component and fills the rest of its row.
        pnlLogin.add( btnRegister,
                      new GridBagConstraints(1, -1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 5), 0, 0));

        pnlLogin.add(lblUserName,
                     new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 5, 2, 5), 0, 0));

        pnlLogin.add(txtUserName,
                     new GridBagConstraints(1, 1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 0, 2, 5), 0, 0));

        lblPassword.setText(loginDialogBundle.getString("LoginDialog_password"));

        lblPassword.setLabelFor(txtPassword);
        // VK_P is set first as a fallback and is replaced by the bundle's character when that
        // value is non-empty.
        lblPassword.setDisplayedMnemonic(KeyEvent.VK_P);
        mnemonicStr = loginDialogBundle.getString("LoginDialog_password_M");
        if (mnemonicStr != null && mnemonicStr.length() > 0){
            lblPassword.setDisplayedMnemonic(mnemonicStr.charAt(0));
        }

        pnlLogin.add(lblPassword,
                     new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2,5), 0, 0));

        pnlLogin.add(txtPassword,
                     new GridBagConstraints(1, 2, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2,5), 0, 0));


        // A Swing component has one parent, so adding chkAutoLogon to pnlLogin below takes it back
        // out of pnlOptions.
        pnlOptions.setLayout(new GridLayout());
        chkAutoLogon.setText(loginDialogBundle.getString("LoginDialog_autologon"));
        // Unlike the label mnemonics above, this reads charAt(0) directly, so the bundle value
        // must be non-empty.
        chkAutoLogon.setMnemonic(loginDialogBundle.getString("LoginDialog_autologon_M").charAt(0));
        pnlOptions.add(chkAutoLogon);
        pnlLogin.add(chkAutoLogon,
                     new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 2, 5), 0, 0));

        btnRegister.setText(loginDialogBundle.getString("LoginDialog_newuser"));
        btnRegister.setMnemonic(loginDialogBundle.getString("LoginDialog_newuser_M").charAt(0));

        // Replaces the checkbox made by the field initializer with one built from the bundle; from
        // here on chkSSL refers to this new instance.
        chkSSL = SwingUtils.checkBoxItem(loginDialogBundle, null, "LoginDialog_use_ssl", "LoginDialog_use_ssl_M", null);

        SwingUtils.setupButton(btnDetails,
                               loginDialogBundle,
                               "LoginDialog_moredetails", "LoginDialog_moredetails_M", null, null);
        // With the text placed LEADING, the arrow icon appears after the label text.
        btnDetails.setIcon(SwingImageManager.getIcon(MORE_IMG, this));
        btnDetails.setHorizontalTextPosition(SwingConstants.LEADING);
        btnDetails.setVerticalTextPosition(SwingConstants.CENTER);
        pnlDetails.setLayout(new GridLayout());
        pnlDetails.add(btnDetails);

        // As with chkAutoLogon, adding btnDetails here takes it back out of pnlDetails.
        pnlLogin.add(btnDetails,
                     new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 10, 2,
                                                                                                                                    5), 0, 0));

        // The server combo is editable, so users can type any host; the document listener on its
        // editor, registered at the end of this method, tracks that text.
        lblServer.setText(loginDialogBundle.getString("LoginDialog_server"));
        lblServer.setLabelFor(cmbServers);
        lblServer.setDisplayedMnemonic(KeyEvent.VK_S);
        mnemonicStr = loginDialogBundle.getString("LoginDialog_server_M");
        if (mnemonicStr != null && mnemonicStr.length() > 0){
            lblServer.setDisplayedMnemonic(mnemonicStr.charAt(0));
        }

        // Every row of the server tab uses gridy RELATIVE, with the label one column wide and the
        // field REMAINDER, so each label and field pair forms its own row in add order.
        pnlMoreDetails.add(lblServer,
                           new GridBagConstraints(0, -1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12,
                                                                                                                                     12, 0, 0), 0, 0));
        lblServer.setLabelFor(cmbServers);
        cmbServers.setEditable(true);
        // Disabling lightweight popups makes the drop-down list a heavyweight window; the same is
        // done for the resource and priority combos below.
        cmbServers.setLightWeightPopupEnabled(false);
        pnlMoreDetails.add(cmbServers,
                           new GridBagConstraints(1, -1, 0, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                                  new Insets(12,5,0,12),0,0));
        // resource
        lblResource.setText(loginDialogBundle.getString("LoginDialog_resource"));
        mnemonicStr = loginDialogBundle.getString("LoginDialog_resource_M");
        if (mnemonicStr != null && mnemonicStr.length() > 0){
            lblResource.setDisplayedMnemonic(mnemonicStr.charAt(0));
        }

        lblResource.setLabelFor(cmbResource);
        pnlMoreDetails.add(lblResource,
                           new GridBagConstraints(0, -1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 12, 0,
                                                                                                                                     0), 0, 0));
        pnlMoreDetails.add(cmbResource,
                           new GridBagConstraints(1, -1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                                  new Insets(10,5,0,12),0,0));


        lblPriority.setText(loginDialogBundle.getString("LoginDialog_priority"));
        mnemonicStr = loginDialogBundle.getString("LoginDialog_priority_M");
        if (mnemonicStr != null && mnemonicStr.length() > 0){
            lblPriority.setDisplayedMnemonic(mnemonicStr.charAt(0));
        }

        pnlMoreDetails.add(lblPriority,
                           new GridBagConstraints(0, -1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 12, 0,
                                                                                                                                0), 0, 0));

        pnlMoreDetails.add(cmbPriority,
                           new GridBagConstraints(1, -1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                                                  new Insets(10,5,0,12),0,0));

        lblPriority.setLabelFor( cmbPriority);
        // Fills and preselects the priority combo; getPriority maps the selected index back
        // through Manager, so item order must stay as Manager supplies it.
        initPriority();

        // The SSL checkbox takes column 1 of its own row under priority, aligned with the fields
        // rather than the labels.
        pnlMoreDetails.add(chkSSL, new GridBagConstraints(
            1,-1,1,1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE,new Insets(5,5,0,0),0,0));

        cmbResource.setEditable(true);
        cmbResource.setLightWeightPopupEnabled(false);
        cmbPriority.setLightWeightPopupEnabled(false);

        // The server tab panel is hidden here; it is placed into moreDetailsTP as tab 0 further
        // down.
        pnlMoreDetails.setVisible(false);

        pnlOKCancelHelp.setLayout(new GridBagLayout());
        // The buttons panel takes row 6 across both columns; row 5 is left free for the tab pane
        // that moreDetails inserts.
        pnlLogin.add(pnlButtons,
                     new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                            new Insets(17, 12, 10, 5), 0, 0));

        lblLoginLogo.setIcon(SwingImageManager.getIcon(LOGO_LOGIN_FOOTER, this));
        pnlLogin.add(lblLoginLogo,
                     new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                            new Insets(0, 5, 8, 0), 0, 0));

        // Makes OK the root pane's default button, so Enter in any field triggers ok through
        // actionPerformed.
        SwingUtils.setupButton(btnOK, loginDialogBundle, "LoginDialog_OK",null, null, null);
        getRootPane().setDefaultButton(btnOK);

        pnlOKCancelHelp.add(btnOK,
                            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                   new Insets(2,5,2,5), 0, 0));

        SwingUtils.setupButton(btnCancel, loginDialogBundle, "LoginDialog_cancel",null, null, null);

        pnlOKCancelHelp.add(btnCancel,
                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                   new Insets(2,5,2,5), 0, 0));

        pnlButtons.setDefaultButton( 4 );

        SwingUtils.setupButton(btnHelp, loginDialogBundle, "LoginDialog_help","LoginDialog_help_M",
                               null, null);

        pnlOKCancelHelp.add(btnHelp,
                            new GridBagConstraints(2, 0, 1,1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                   new Insets(2,5,2,5), 0, 0));

        // This list of five listeners is mirrored by removeListeners.
        btnCancel.addActionListener( this );
        btnOK.addActionListener( this );
        btnHelp.addActionListener( this );
        btnRegister.addActionListener( this );
        btnDetails.addActionListener( this );

        // hide the new user button
        btnRegister.setVisible(false);

        // set the initial value on the ssl checkbox
        if ( Manager._use_ssl )
            chkSSL.setSelected(true);

        // The new-user button, hidden just above, is shown only when Manager allows registration.
        if ( Manager._register )
            btnRegister.setVisible(true);

        if ( Manager._use_ssl_optional )
            chkSSL.setVisible(true);

        // proxy settings
        pnlProxy.setLayout( new GridBagLayout() );

        // The proxy tab: the checkbox spans four columns, and each label below is indented 36
        // pixels so it sits under the checkbox text.
        chkUseProxy = SwingUtils.checkBoxItem(loginDialogBundle, null, "LoginDialog_Use_Proxy","LoginDialog_Use_Proxy_M", null);
        pnlProxy.add(chkUseProxy,
                     new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                            GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));

        lblProxyHost = SwingUtils.makeLabelItem(loginDialogBundle, "LoginDialog_Proxy_Host","LoginDialog_Proxy_Host_M",
                                                txtProxyHost);
        pnlProxy.add(lblProxyHost,
                     new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                            GridBagConstraints.NONE, new Insets(5, 36, 0, 0), 0, 0));

        pnlProxy.add(txtProxyHost,
                     new GridBagConstraints(1, 1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 12), 0, 0));

        // The proxy type combo starts disabled; useProxy and setControlsEnabled enable it together
        // with the other proxy fields.
        comboProxyType.setEditable(false);
        comboProxyType.setEnabled(false);
        lblProxyType = SwingUtils.makeLabelItem(loginDialogBundle, "LoginDialog_Proxy_Type","LoginDialog_Proxy_Type_M",
                                                comboProxyType);
        pnlProxy.add(lblProxyType,
                     new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                            GridBagConstraints.NONE, new Insets(5, 36, 0, 0), 0, 0));

        // Row 2 holds two pairs: proxy type in columns 0 and 1, port label in column 2, and the
        // port field filling the remainder.
        pnlProxy.add(comboProxyType,
                     new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));

        lblProxyPort = SwingUtils.makeLabelItem(loginDialogBundle, "LoginDialog_Proxy_Port","LoginDialog_Proxy_Port_M",
                                                txtProxyPort);
        pnlProxy.add(lblProxyPort,
                     new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                            GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        pnlProxy.add(txtProxyPort,
                     new GridBagConstraints(3, 2, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 12), 0, 0));

        lblProxyUser = SwingUtils.makeLabelItem(loginDialogBundle, "LoginDialog_Proxy_User","LoginDialog_Proxy_User_M",
                                                txtProxyUser);
        pnlProxy.add(lblProxyUser,
                     new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                            GridBagConstraints.NONE, new Insets(5, 36, 0, 0), 0, 0));

        pnlProxy.add(txtProxyUser,
                     new GridBagConstraints(1, 3, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 12), 0, 0));

        lblProxyPassword = SwingUtils.makeLabelItem(loginDialogBundle, "LoginDialog_Proxy_Password","LoginDialog_Proxy_Password_M",
                                                    txtProxyPassword);
        pnlProxy.add(lblProxyPassword,
                     new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                            GridBagConstraints.NONE, new Insets(5, 36, 12, 0), 0, 0));

        pnlProxy.add(txtProxyPassword,
                     new GridBagConstraints(1, 4, 0, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                            GridBagConstraints.HORIZONTAL, new Insets(5, 5, 12, 12), 0, 0));

        // Tab 0 is the server panel and tab 1 the proxy panel; the pane starts hidden and is not
        // placed into pnlLogin until moreDetails first shows it.
        moreDetailsTP.insertTab(loginDialogBundle.getString("LoginDialog_Server_tab"), null,
                                pnlMoreDetails, null, 0);
        moreDetailsTP.insertTab(loginDialogBundle.getString("LoginDialog_Proxy_tab"), null,
                                pnlProxy, null, 1);
        moreDetailsTP.setVisible(false);

        chkUseProxy.addActionListener( this );

        // The default editor of an editable JComboBox is a JTextField; listening to its document
        // reports every keystroke, not only committed selections.
        cmbServersTxtComponent = (JTextField) cmbServers.getEditor().getEditorComponent();
        cmbServersTxtComponent.getDocument().addDocumentListener(this);

        // Always on top depending on platform support.
        JNILink.alwaysOnTop(this,true);

        // Sizes the window to preferred sizes; for example a 400-pixel-wide splash image makes
        // moreDetailsTP prefer a width of 376.
        pack();
    }

    /**
     * Copies Manager's priority list into the combo in list order, then selects the default by its
     * string value.
     */
    private void initPriority() {
        List list = Manager.getPriorityList();
        Iterator itr =list.iterator();

        while( itr.hasNext() ) {
            cmbPriority.addItem(itr.next());
        }

        Manager.Out("DEFAULT PRIORITY:  " + Manager.getDefaultPriorityString());
        // The combo is not editable, so if no item equals the default string the selection stays
        // on the first added item.
        cmbPriority.setSelectedItem(Manager.getDefaultPriorityString());
    }

    /**
     * Sets whether auto-logon may be changed, by portal environment, before the superclass loads
     * saved settings, then makes the SSL checkbox match the loaded server.
     */
    public void loadDefaultSettings() {
        if (Manager._is_portal_env) {
            chkAutoLogon.setEnabled(false);
        }
        else {
            chkAutoLogon.setEnabled(true);
        }

        super.loadDefaultSettings();

        // Reapplies the http:/https: rule to the server that the loaded settings left selected.
        cmbServerItemChanged((String)cmbServers.getSelectedItem());

        Toolkit.getDefaultToolkit().beep();
    }

    // accessors methods
    public String[] getServers() {

        // Copies the combo's items in list order; an empty combo yields a zero-length array, and
        // text typed but not added to the list is not included.
        int count           = cmbServers.getItemCount();
        Vector v            = new Vector();

        for( int n = 0; n < count; n++) {
            v.addElement(cmbServers.getItemAt( n ));
        }

        String[] tmp = new String[v.size()];
        v.copyInto(tmp);
        return tmp;
    }

    public String getServer() {
        // Reads the editor's current content rather than the selected item, so a host typed but
        // not yet in the list is returned; getAddressString turns null into "" and an InetAddress
        // into its numeric form.
        return getAddressString(cmbServers.getEditor().getItem());
    }

    public String getResource() {
        // Also taken from the editor, so a typed resource name counts; the cast expects the editor
        // to hold a String.
        return (String )cmbResource.getEditor().getItem();
    }

    public String[] getResources() {
        int count = cmbResource.getItemCount();
        Vector v  = new Vector();

        for( int n = 0; n < count; n++) {
            v.addElement(cmbResource.getItemAt( n ));
        }

        String[] tmp= new String[v.size()];
        v.copyInto(tmp);
        return tmp;
    }

    public String getUID() {
        return txtUserName.getText();
    }


    public String getPassword() {
        // The password characters are copied into a new String each call.
        return new String( txtPassword.getPassword() );
    }


    public int getPriority() {
        // Maps the selected position, not the displayed text, to a priority value through Manager.
        return Manager.getPriorityValue(cmbPriority.getSelectedIndex());
    }

    public void requestDefaultFocus() {
        // Deferred with invokeLater so the focus request runs after events already queued, such as
        // the window being shown; auto-connect mode focuses Cancel, the full form focuses the
        // password.
        SwingUtilities.invokeLater (new Runnable () {
                // overriden run() method
                public void run() {
                    if(_autoConnect)
                        btnCancel.requestFocus();
                    else
                        txtPassword.requestFocus();
                }
            });

    }

    public void setAllowSSL(boolean b) {
        // Changes only whether the box can be toggled; setUseSSL below also changes its state, so
        // setUseSSL(false) both clears and disables it.
        chkSSL.setEnabled(b);
    }

    public void setUseSSL(boolean b) {
        chkSSL.setEnabled(b);
        chkSSL.setSelected(b);
    }

    public boolean getUseSSL() {
        return chkSSL.isSelected();
    }

    public void setServers(String[] server) {
        // Appends to any existing items without clearing them; index 0 then selects the combo's
        // first item, which may be one added earlier, and an empty array leaves the selection
        // unchanged.
        for(int i = 0; i < server.length; i++) {
            cmbServers.addItem( server[i] );
        }
        if( server.length > 0 ) {
            cmbServers.setSelectedIndex( 0 );
        }
    }

    public void setResources(String[] resource) {

        // Same append-then-select-first behavior as setServers, applied to the resource combo.
        for(int i = 0; i < resource.length; i++) {
            cmbResource.addItem( resource[i] );
        }
        if( resource.length > 0 ) {
            cmbResource.setSelectedIndex( 0 );
        }
    }

    public void setUID(String uid) {

        txtUserName.setText(uid);

    }

    public boolean getAutoLogin() {
        return chkAutoLogon.isSelected();
    }

    public void setAllowAutoLogin( boolean b) {
        // Only toggles the checkbox's enabled state; loadDefaultSettings and setControlsEnabled
        // also change it.
        chkAutoLogon.setEnabled(b);
    }

    public String getProxyHost() {
        // An empty field is reported as null so callers have a single "no host" value; whitespace
        // is not trimmed, so " " is returned as is.
        String host = txtProxyHost.getText();
        if( "".equals(host) ) {
            host = null;
        }
        return host;
    }

    public void setProxyHost( String host ) {
        txtProxyHost.setText(host);
    }

    public int getProxyPort() {
        // Empty or non-numeric text gives 0; there is no range check here, so "70000" returns
        // 70000, while ok rejects anything outside 1 to 65535.
        int port = 0;
        try {
            port = Integer.parseInt( txtProxyPort.getText());
        }
        catch ( NumberFormatException nfe ) {
            port = 0;
        }
        return  port;
    }

    public void setProxyPort( int port ) {
        // Zero and negative ports leave the field's current text unchanged.
        if( port > 0 ) {
            txtProxyPort.setText( Integer.toString( port ));
        }
    }

    public ProxyType getProxyType() {
        // The cast expects the items added by setProxyTypes; null is returned when the combo is
        // empty.
        return (ProxyType )comboProxyType.getSelectedItem();
    }

    public void setProxyTypes( Vector types ) {
        // Appends the types in Vector order after any types already present.
        for( int i = 0; i < types.size(); ++i ) {
            comboProxyType.addItem(types.get(i));
        }
    }

    public String getProxyUser() {
        // An empty field becomes null, as with the host and password.
        String user = txtProxyUser.getText();
        if( "".equals( user ) ) {
            user = null;
        }
        return user;
    }

    public void setProxyUser( String user ) {
        txtProxyUser.setText( user );
    }

    public String getProxyPassword() {
        // The password characters are copied into a String; an empty value becomes null.
        String password = new String(txtProxyPassword.getPassword());
        if( "".equals( password ) ) {
            password = null;
        }
        return password;
    }

    public boolean getUseProxy() {
        return chkUseProxy.isSelected();
    }

    public void setUseProxy(boolean useProxy ) {
        // setSelected does not fire an ActionEvent, so useProxy is called directly to update
        // Manager and the proxy fields' enabled state.
        chkUseProxy.setSelected(useProxy);
        useProxy();
    }

    /**
     * implement javax.swing.event.DocumentListener
     */

    public final void changedUpdate(DocumentEvent de)
    {
        // Insert, remove and attribute changes all go to one handler, so every edit of the server
        // text is treated alike.
        docEventHandler(de);
    }


    /**
     * implement javax.swing.event.DocumentListener
     */

    public final void insertUpdate(DocumentEvent de)
    {
        docEventHandler(de);
    }

    /**
     * implement javax.swing.event.DocumentListener
     */

    public final void removeUpdate(DocumentEvent de)
    {
        docEventHandler(de);
    }

    // re-evaluates the SSL checkbox when the server field text changes
    private void docEventHandler(DocumentEvent de) {
        // Only the server editor's document is registered, but the source is still checked, so
        // other documents are ignored.
        Document doc = de.getDocument();
        if (doc == cmbServersTxtComponent.getDocument()) {
            try {
                // The whole current text is passed on each change; for example typing "http:" one
                // character at a time disables SSL once the colon is typed.
                cmbServerItemChanged(doc.getText(0,doc.getLength()));
            }
            catch (BadLocationException ble) {
                // should never occur
            }
        }
    }

    //--------------------------------
    // WindowListener interface
    //--------------------------------
    public final void windowClosed(WindowEvent e){}
    /**
     * Only the close request is handled; the other window events are ignored.
     */
    public final void windowIconified(WindowEvent e){}
    public final void windowOpened(WindowEvent e){}
    public final void windowDeiconified(WindowEvent e){}
    public final void windowActivated(WindowEvent e){}
    public final void windowDeactivated(WindowEvent e){}
    /**
     * The window's close box behaves like Cancel: the dialog is disposed and the application
     * exits.
     */
    public final void windowClosing(WindowEvent event) {
        close(true);
    }

    /**
     * Places the window in the middle of the screen, with an oversized window clamped to the
     * screen first so the origin is not negative; for example a 1280x1024 screen and a 400x300
     * window give (440, 362).
     */
    private void centerWindow() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        setLocation( (screenSize.width - frameSize.width) / 2,
                     (screenSize.height - frameSize.height) / 2);
    }

    private final String getAddressString( Object o)  {
        // Any non-null object that is not a String is cast to InetAddress, so a combo item of
        // another type would throw ClassCastException here.
        if( o == null ) {
            return "";
        }
        else if( o instanceof String ) {
            return (String)o;
        }
        else {
            return ((InetAddress)o).getHostAddress();
        }
    }

    // remove all of the listeners
    private final void removeListeners() {
        // Detaches the dialog from the buttons and the window it registered with in the init
        // methods; close calls this before dispose.
        btnCancel.removeActionListener( this );
        btnOK.removeActionListener( this );
        btnHelp.removeActionListener( this );
        btnRegister.removeActionListener( this );
        removeWindowListener(this);
        btnDetails.removeActionListener( this);
    }

    /***************** Default Button Actions ***********************************/

    /**
     * Connect to the specified server
     */

    public void ok() {
        // Checks run in order: the proxy port, only when the proxy checkbox is selected, then the
        // resource name; the connect thread is created first but started only if both checks pass.
        try {
            Thread connectThread = new Thread(new ConnectRunnable(this), "iIM-Connect-0");

            // The selected resource is trimmed, so a name made only of spaces counts as empty.
            String session = cmbResource.getSelectedItem().toString().trim();
            if( getUseProxy() ) {
                boolean error = false;
                int port = 0;
                try {
                    port = Integer.parseInt( txtProxyPort.getText());
                }
                catch ( NumberFormatException nfe ) {
                    error = true;
                }

                // Port "8080" passes; "abc", "0" or "70000" show an error and leave the dialog
                // open for correction.
                if( error || port < 1 || port > 65535 ) {
                    JOptionPane.showMessageDialog(this,
                                                  loginDialogBundle.getString("LoginDialog_Invalid_Port"),
                                                  "Error",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            if( session == null || session.length() == 0 ) {
                String msg = loginDialogBundle.getString("session_notnull");
                String title = loginDialogBundle.getString("LoginDialog_title");
                JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE, SwingImageManager.getIcon(WARNING_ICON, this));
                // set the focus on the session comboBox
                cmbResource.requestFocus();
            }
            else {
                // Connecting runs on its own thread, which keeps the event thread free while the
                // connection is attempted.
                connectThread.start();
            }
        }
        catch (Exception e) {
            // Any exception raised while preparing the connection is printed to standard output
            // and the dialog stays open.
            System.out.print("LoginDialog.ok(): Exception thrown at connect phase: "+e);
        }
    }


    /**
     * Held only while newUser runs; both fields are set back to null before it returns.
     */
    private CollaborationSessionFactory _factory;
    private CollaborationSessionProvider sessionProvider;


    /**
     * Registers a new account: reads the selected server, stores the current form values,
     * initializes Manager, and asks the session provider to register at the host named by the
     * "net.nms" property.
     */
    private void newUser() {
        String server = cmbServers.getSelectedItem().toString().trim();
        SelfUserRegistration selfUserRegistration = new SelfUserRegistration( this, server );
        // Store up to date properties
        super.updateProperties();

        try {
            Manager.initManager();
            _factory = Manager.getCollaborationSessionFactory();
            sessionProvider = _factory.getCollaborationSessionProvider();

            sessionProvider.register( Manager.NetLertProperties.getProperty(
                                          "net.nms"),selfUserRegistration);
        }
        catch (CertificateRejectedException cre) {
            // Nothing to do - just don't go further.
        }
        catch (Exception e) {
            e.printStackTrace();
            System.out.println("e "+e);
            sessionProvider = null;
            _factory = null;
            // The bundle message carries a __MACRO__ placeholder that is replaced by the server
            // name before it is shown.
            String msg = StringUtility.substitute(loginDialogBundle.getString("register_server_validation"), "__MACRO__",server);
            JOptionPane.showMessageDialog(null, msg);
        }

        // Cleared on every path, including success, so no provider outlives the registration
        // attempt.
        sessionProvider = null;
        _factory = null;
    }


    /**
     * Toggles the tab pane and swaps the button's text, mnemonic and icon between the "more" and
     * "less" forms, then packs so the window grows or shrinks to fit.
     */
    private void moreDetails() {
        // hide the details
        if( moreDetailsTP.isVisible() ) {
            moreDetailsTP.setVisible(false);
            btnDetails.setText(loginDialogBundle.getString("LoginDialog_moredetails"));
            String mnemonicStr = loginDialogBundle.getString("LoginDialog_moredetails_M");
            if (mnemonicStr != null && !"".equals(mnemonicStr)) {
                btnDetails.setMnemonic(mnemonicStr.charAt(0));
            }

            btnDetails.setIcon(SwingImageManager.getIcon(MORE_IMG, this));
            pack();
        }
        // display the details
        else {
            moreDetailsTP.setVisible(true);
            // Adding a component that is already in the container removes it first, so showing the
            // details again re-places the tab pane at row 5 without duplicating it.
            pnlLogin.add( moreDetailsTP,
                          new GridBagConstraints( 0, 5, 0, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                  new Insets(0,5,0,5), 0,0));
            btnDetails.setText(loginDialogBundle.getString("LoginDialog_lessdetails"));
            String mnemonicStr = loginDialogBundle.getString("LoginDialog_lessdetails_M");
            if (mnemonicStr != null && !"".equals(mnemonicStr)) {
                btnDetails.setMnemonic(mnemonicStr.charAt(0));
            }


            btnDetails.setIcon(SwingImageManager.getIcon(LESS_IMG,this));
            pack();
        }
    }

    private void useProxy() {
        // The choice is written to Manager as soon as the box is clicked, not only when
        // connecting; the five label and field pairs then follow the checkbox.
        Manager.useProxySettings = chkUseProxy.isSelected();
        lblProxyHost.setEnabled( Manager.useProxySettings );
        txtProxyHost.setEnabled( Manager.useProxySettings );
        lblProxyType.setEnabled( Manager.useProxySettings );
        comboProxyType.setEnabled( Manager.useProxySettings );
        lblProxyPort.setEnabled( Manager.useProxySettings );
        txtProxyPort.setEnabled( Manager.useProxySettings );
        lblProxyUser.setEnabled( Manager.useProxySettings );
        txtProxyUser.setEnabled( Manager.useProxySettings );
        lblProxyPassword.setEnabled( Manager.useProxySettings );
        txtProxyPassword.setEnabled( Manager.useProxySettings );
    }


    private void cmbServerItemChanged(String itemString) {
        itemString = itemString.trim();

        if (itemString.startsWith("https:") || itemString.startsWith("http:")) {
            chkSSL.setEnabled(false);
        }
        else {
            chkSSL.setEnabled(true);
        }
    }


    // private member - Connect Runnable
    private class ConnectRunnable implements Runnable {

        /**
         * The dialog, used as the owner of the error message shown when connecting fails.
         */
        private Component _parent = null;

        public ConnectRunnable(JFrame c) {
            _parent = c;
        }

        // overriden run method
        public void run() {
            // Runs on the connect thread: it records the SSL and proxy choices in Manager before
            // connecting so the connection uses what the form shows.
            Manager.Out("LoginDialog.ConnectRunnable.run(): Thread "+Thread.currentThread().getName()+" starting");
            Manager._use_ssl = chkSSL.isSelected();
            Manager.useProxySettings = getUseProxy();
            setControlsEnabled(false);
            // The inherited connect reports success as null; the follow-up runs on the event
            // thread, closing the dialog without exiting on success, or showing the returned
            // message and re-enabling the form otherwise.
            final String connectResult = connect();
            SwingUtilities.invokeLater (new Runnable () {
                    // overriden run() method
                    public void run() {
                        if( connectResult == null ) {
                            close(false);
                        }
                        else {
                            JOptionPane.showMessageDialog( _parent, connectResult);
                            setControlsEnabled(true);
                        }
                    }
                });
            Manager.Out("LoginDialog.ConnectRunnable.run(): Thread "+Thread.currentThread().getName()+" terminating");
        }
    }

    /**
     * Locks or unlocks the form around a connection attempt; unlocking re-enables SSL through
     * cmbServerItemChanged so http: and https: servers keep it disabled.
     */
    private void setControlsEnabled(boolean b) {
        txtUserName.setEnabled( b );
        txtPassword.setEnabled( b );
        pnlButtons.disableButtons( b );
        if ( chkAutoLogon != null ) {
            chkAutoLogon.setEnabled(b);
        }
        if ( chkSSL != null ) {
            if (!b) {
                chkSSL.setEnabled(b);
            }
            else {
                cmbServerItemChanged((String)cmbServers.getSelectedItem());
            }
        }

        // The register button is only touched when registration is allowed, so it stays untouched
        // otherwise.
        if ( Manager._register )
            btnRegister.setEnabled(b);

        btnOK.setEnabled( b );
        btnCancel.setEnabled(b);
        btnDetails.setEnabled(b);
        btnHelp.setEnabled(b);
        cmbServers.setEnabled(b);
        cmbResource.setEnabled(b);
        cmbPriority.setEnabled(b);
        chkUseProxy.setEnabled(b);
        // Proxy fields are enabled only when both b and the proxy checkbox are true; for example
        // unlocking with the proxy box cleared leaves them disabled.
        b &= chkUseProxy.isSelected();
        txtProxyHost.setEnabled(b);
        comboProxyType.setEnabled(b);
        txtProxyPort.setEnabled(b);
        txtProxyUser.setEnabled(b);
        txtProxyPassword.setEnabled(b);
    }

    public final void close(boolean exit) {
        // Hides, detaches listeners, drops the cached splash icon and disposes; only Cancel,
        // Escape and the window close box pass true, while a successful connection passes false so
        // the application keeps running.
        setVisible(false);
        removeListeners();
        SwingImageManager.flushIcon(SPLASH_IMAGE);
        dispose();
        if (exit) {
            // clean up resources and exit.
            iIM.exit(false);
        }
    }


    /***************** Class variables - display swing components ***********************************/

    private JPanel pnlImage =    new JPanel();
    private JPanel pnlLogin =        new JPanel();
    private JPanel pnlMoreDetails =  new JPanel();
    private JPanel pnlLessDetails =  new JPanel();
    private JPanel pnlOptions        = new JPanel();
    private JPanel pnlRegister       = new JPanel();
    private JPanel pnlOKCancelHelp = new JPanel();
    private JPanel pnlAutoLogin = new JPanel();

    private JFixedTextField txtUserName =   new JFixedTextField();

    private JButton btnOK            = new JButton();
    private JButton btnCancel        = new JButton();
    private JButton btnDetails       = new JButton();
    private JPanel pnlDetails        = new JPanel();

    private JLabel lblUserName       = new JLabel();
    private JLabel lblPassword       = new JLabel();
    private JPasswordField txtPassword = new JPasswordField();

    private JLabel lblServer         = new JLabel();
    private JLabel lblResource       = new JLabel();
    private JLabel lblPriority       = new JLabel();
    private JComboBox cmbPriority    = new JComboBox();
    private JLabel lblLogin          = new JLabel();
    private JLabel lblLoginLogo          = new JLabel();


    private JComboBox    cmbResource = new JComboBox();
    private JCheckBox        chkAutoLogon = new JCheckBox();
    private JCheckBox        chkRegister = new JCheckBox();
    private JButton        btnHelp = new JButton();
    private JCheckBox chkSSL        = new JCheckBox();

    private JComboBox    cmbServers = new JComboBox();

    private JButton        btnRegister = new JButton();
    private JPanel regPanel                   = new JPanel();

    private TitledBorder    titledBorder;
    private Border regPanelBorder;
    private JLabel lblSplashImage;
    private ImageIcon _splashImageIcon;
    /**
     * The tab pane's preferred width follows the splash image, 24 pixels narrower, while its
     * height comes from its contents; _splashImageIcon must be set before this pane is first
     * measured.
     */
    private JTabbedPane moreDetailsTP = new JTabbedPane() {
            public java.awt.Dimension getPreferredSize() {
                return new java.awt.Dimension(_splashImageIcon.getIconWidth()-24, super.getPreferredSize().height);
            }
        };
    private JPanel pnlProxy          = new JPanel();
    private JLabel lblProxyHost     = new JLabel();
    private JTextField txtProxyHost = new JTextField();
    private JLabel lblProxyType     = new JLabel();
    private JComboBox comboProxyType = new JComboBox();
    private JLabel lblProxyPort     = new JLabel();
    private JTextField txtProxyPort = new JTextField();
    private JLabel lblProxyUser     = new JLabel();
    private JTextField txtProxyUser = new JTextField();
    private JLabel lblProxyPassword     = new JLabel();
    private JPasswordField txtProxyPassword = new JPasswordField();
    private JCheckBox chkUseProxy;
    private JTextField cmbServersTxtComponent;



    // implement ActionListener
    public final void actionPerformed( ActionEvent event ) {

        // OK, Cancel and Help are recognized by their action command strings; the remaining
        // controls are recognized by the source object.
        Object object = event.getSource();
        String actionCommand = event.getActionCommand();

        if (actionCommand == "ok") {
            ok();
        }
        else if (actionCommand == "cancel" ) {
            close(true);
        }
        else if( actionCommand == "help" ) {
            HelpManager.showHelp( "logon");
        }
        else if( object == btnRegister ) {
            // The SSL choice is written to Manager before registering, so registration uses the
            // checkbox's current state.
            Manager._use_ssl = getUseSSL();
            newUser();
        }
        else if( object == btnDetails ) {
            moreDetails();
        }
        else if( object == chkUseProxy ) {
            useProxy();
        }
    }

    /**
     * Shared by every instance; all labels, mnemonics and messages in this class are looked up
     * here by key.
     */
    static SafeResourceBundle loginDialogBundle = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

    /**
     * JFrame's constructor obtains its root pane through this method, so the Escape binding is in
     * place before initComponents runs.
     */
    protected JRootPane createRootPane() {
        // Escape closes the dialog
        ActionListener actionListener = new ActionListener () {
                public void actionPerformed (ActionEvent actionEvent) {
                    close(true);
                }
            };
        
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component has focus; it calls
        // close(true), which exits the application just like Cancel.
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        return rootPane;
    }
    
} // LoginDialog

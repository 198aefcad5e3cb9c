/*
 * Builds a tabbed settings window for one user's profile. The constructor loads that user's
 * properties, initComponents lays out the tabs and buttons, and loadSettings then fills each panel
 * from those properties. Preference panels supplied by registered beans are added after the
 * built-in tabs and are loaded and saved along with them. The Apply, OK, Cancel and Help buttons
 * go through actionPerformed. There, save copies each panel's values back into the shared
 * Properties object, writes them through UserPropsManager and, when the profile is the logged-in
 * user, updates the live settings. A static flag records whether a settings window is open:
 * initComponents sets it and close clears it.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.Sound;
import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.MBeanManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserPropsManager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.desktop.MessengerBeanFactory;
import com.sun.im.desktop.MessengerPreferencesPanel;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

public class Settings
extends AutoOrientationJFrame
implements ActionListener
{

	/**
	 * Shared by every tab and returned by getSettingsBundle; loaded once when the class is
	 * initialised.
	 */
	static SafeResourceBundle settingsBundle = new SafeResourceBundle("com.meltatra.im.client.swing.config.config");

    private Vector memberListCheckAcl = new Vector(5);
    private SymWindow symWindow = new SymWindow();
    private static final String ID_NO_USERS =
        settingsBundle.getString("The_user_list_is_empty");

    /**
     * Static, so it reflects the most recent open or close across all instances rather than this
     * window alone.
     */
    private static boolean _isSettingsViewOpen = false;
    private AlertSettingsPanel alertPanel = new AlertSettingsPanel();
    private CommunicatorSettingsPanel communicatorPanel = new CommunicatorSettingsPanel();
    private ChatSettingsPanel chatPanel = new ChatSettingsPanel();
    private TopicSettingsPanel topicPanel = new TopicSettingsPanel();
    private SoundSettingsPanel soundPanel = new SoundSettingsPanel();
    private AdvancedPanel advancedPanel = new AdvancedPanel();
    /**
     * The only built-in panel constructed with a reference to this window.
     */
    private PrivacySettingsPanel privacyPanel = new PrivacySettingsPanel(this);
    /**
     * Preference panels from beans, kept in the same order as their tabs; both loadSettings and
     * save walk this list.
     */
    private LinkedList _mbeanPanels = new LinkedList(); // List<MessengerPreferencesPanel>
    /**
     * Both stay null with the no-arg constructor, which builds no tabs; save then shows the error
     * dialog and returns -1.
     */
    private PersonalProfile _user = null;
    private Properties _userProperties = null;

    public Settings() {
        super();
        
    }
    /**
     * puser must be non-null because its display name is read at once. The properties are loaded
     * before initComponents because it ends by passing them to loadSettings. setting picks the
     * first tab: it opens on Privacy only when it equals the localized Privacy label.
     */
    public Settings(PersonalProfile puser, java.lang.String setting) {
        super();
        Manager.Out(new StringBuffer("DEBUG: Settings.<init>: Opening settings for user: ").append(puser.getDisplayName()).toString());
        _user = puser;
        _userProperties = UserPropsManager.loadUserProperties(_user);

        _value = setting;
        initComponents();
    }


    public static final int SHOW_STATUS_NEVER = 0;
    public static final int SHOW_STATUS_ALWAYS = 1;
    public static final int SHOW_STATUS_MINIMIZED = 2;
    public static final String PRIVACY_TABKEY = "Privacy";

    private boolean _privacy;
    private String _value;

	JPanel pnlView = new JPanel();

    /**
     * Titles are assigned by position through the running index ix, so the tabs.add calls and the
     * setTitleAt calls must keep the same order and the same feature checks. For example, with
     * chat on and news and alerts off, General is 0, Chat 1, Sound 2, Privacy 3, Advanced 4, and
     * the first bean panel is 5.
     */
    private void initComponents() {


		pnlButtons = new DialogButtonsPanel( this, 15 );
		pnlView.setLayout( new GridBagLayout() );

		// window size depends on the platform
        if(PlatformUtil.isUnix()) {
        	this.setSize(520, 460);
        } else if (PlatformUtil.isMac()) {
        	this.setSize(550, 470);
        } else if(PlatformUtil.isWin()) {
        	this.setSize(400,425);
        }

        // The text with the display name put in place of __MACRO__ is used only as the accessible
        // description; the visible title is the fixed Settings_Title string.
        String Title = StringUtility.substitute( settingsBundle.getString("Settings_title_"), "__MACRO__",_user.getDisplayName());
	this.setTitle( settingsBundle.getString("Settings_Title") ); 
        	this.getAccessibleContext().setAccessibleDescription(Title);
        this.setIconImage( SwingImageManager.getAppIcon(this).getImage() );
        this.getContentPane().setLayout(new GridBagLayout());

        // Registered here and removed again in close.
        ApplicationManager.addActiveObject(this);
        _isSettingsViewOpen = true;

	// An empty tooltip string from the bundle becomes null, so no tooltip is shown instead of an
	// empty one.
	tabs.setToolTipText( settingsBundle.getString("tabs_toolTipText").length() != 0 ?
							     (settingsBundle.getString("tabs_toolTipText")) : null );


		pnlView.add( tabs, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(2, 2, 0, 2), 0, 0));

	this.getContentPane().add( pnlView, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

        this.getContentPane().add( pnlButtons, new GridBagConstraints( 0, 1, 1, 1, 0, 0,
		GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 17, 12, 12, 12 ), 0, 0 ) );
        pnlButtons.setDefaultButton(4);
        pnlButtons.setCancelButtonLabel(4);


        // Add all the panels as tabs
        tabs.add(communicatorPanel);
	if (Manager.ALLOW_CHAT) {
        	tabs.add(chatPanel);
	}
	if (Manager.ALLOW_NEWS_ACCESS) {
        	tabs.add(topicPanel);
	}
	if (Manager.ALLOW_SEND_ALERTS) {
        	// The alert panel also listens for tab changes, so it is hooked up only when its tab
        	// exists.
        	tabs.addChangeListener(alertPanel.getChangeListener());
        	tabs.add(alertPanel);
	}
        tabs.add(soundPanel);
	tabs.add(privacyPanel);
        tabs.add(advancedPanel);

        // A value other than the Privacy label selects nothing here, so the pane keeps its default
        // selection, the first tab added.
        if (_value != null) {
            if (_value.equals(settingsBundle.getString("Privacy"))) {
                tabs.setSelectedComponent(privacyPanel);
            }
        } else {
            tabs.setSelectedComponent(communicatorPanel);
        }

        int ix = 0;
	tabs.setTitleAt(ix++, settingsBundle.getString("General"));
	if (Manager.ALLOW_CHAT) {
		tabs.setTitleAt(ix++, settingsBundle.getString("Chat"));
	}
	if (Manager.ALLOW_NEWS_ACCESS) {
		tabs.setTitleAt(ix++, settingsBundle.getString("Topics"));
	}
	if (Manager.ALLOW_SEND_ALERTS) {
		tabs.setTitleAt(ix++, settingsBundle.getString("Alerts"));
	}
	tabs.setTitleAt(ix++, settingsBundle.getString("Sound"));
	tabs.setTitleAt(ix++, settingsBundle.getString("Privacy"));
	tabs.setTitleAt(ix++, settingsBundle.getString("Advanced"));

        // register panels for beans
        for (Iterator i = MBeanManager.getBeans().iterator(); i.hasNext(); ) {
            MessengerBeanFactory bean = (MessengerBeanFactory)i.next();
            MessengerPreferencesPanel panel = bean.getPreferencesPanel();
            if (panel != null) {
                _mbeanPanels.add(panel);
                tabs.add(panel);
                tabs.setTitleAt(ix++, panel.getTitle());
            }
        }
		

        // Closing the window goes through close, which removes this listener again.
        addWindowListener(symWindow);

        loadSettings(_userProperties);
    }

    /**
     * Shown with a null parent, so the dialog is not tied to this frame.
     */
    public static void displayNonAdminDialog() {
	String msg = settingsBundle.getString("User_settings_could_not_be_loaded");
        JOptionPane.showMessageDialog(null, msg);
    }

    /**
     * A null props shows the error dialog and leaves every panel as it was. Bean panels read the
     * _userProperties field rather than props; when called from initComponents these are the same
     * object.
     */
    public final void loadSettings(Properties props) {
        Manager.Out("DEBUG SETTINGS: Settings.loadSettings()");
        if (props == null) {
            displayNonAdminDialog();
            return;
        }

        // init each panel with the user properties
        topicPanel.initProperties(props);
        communicatorPanel.initProperties(props);
        chatPanel.initProperties(props);
        alertPanel.initProperties(props);
        soundPanel.initProperties(props);
        advancedPanel.initProperties(props);
        for (Iterator i = _mbeanPanels.iterator(); i.hasNext(); ) {
            MessengerPreferencesPanel panel = (MessengerPreferencesPanel)i.next();
            // Each bean is wrapped on its own, so one failing bean is logged and the rest still
            // load.
            try {
                panel.loadPreferences(_userProperties);
            } catch (Exception e) {
                Manager.Out(new StringBuffer("Settings.loadSettings(): An error has occured while trying to load preferences for a bean: ").append(e).toString());
            }
        }
    }



    /**
     * Returns 0 on success, -1 when no properties were loaded, or the nonzero code from
     * alertPanel.checkSettings. In the last two cases nothing is written.
     */
    private final int save() {
        int ret = 0;
        Manager.Out("DEBUG: Settings.save()");

        if (_userProperties == null) {
            displayNonAdminDialog();
            return -1;
        }

        // first, check for errors
        ret = alertPanel.checkSettings();
        if (ret != 0) {
            return ret;
        }
        // Set only after validation has passed.
        _userProperties.put("FIRST_TIME_IN", "false");

        // update user properties with the properties of each panels
        topicPanel.putProperties(_userProperties);
        communicatorPanel.putProperties(_userProperties);
        chatPanel.putProperties(_userProperties);
        alertPanel.putProperties(_userProperties, true);
        soundPanel.putProperties(_userProperties);
        advancedPanel.putProperties(_userProperties);
        // create or remove the desktop shortcut
        if(communicatorPanel.isAutoStartIMSelected()== true) {
        	communicatorPanel.installShortcut();
        }else {
        	communicatorPanel.unInstallShortcut();
        	
        }
        for (Iterator i = _mbeanPanels.iterator(); i.hasNext(); ) {
            MessengerPreferencesPanel panel = (MessengerPreferencesPanel)i.next();
            // A bean that throws is reported and skipped, so the remaining beans and the file
            // write still run.
            try {
                panel.savePreferences(_userProperties);
            } catch (Exception e) {
                System.err.println("Settings.save(): Exception while saving properties for bean");
            }
        }

        // save the update user properties
        UserPropsManager.saveUserSettings(_user, _userProperties, true);

        // Live state changes only when the edited profile belongs to the current user; for any
        // other user only the stored settings change.
        if (CurrentUserManager.isCurrentUserID(_user.getEntryId())) {
            CurrentUserManager.setCurrentUserProperties(_userProperties);

            // update sound manager with any [sound] properties set by user
            Sound.on = soundPanel.isSoundEnabled();

            iIM.refreshWindows();
        }

        return ret;
    }



    /**
     * Called from Cancel, from OK after a successful save, from closing the window and from
     * Escape. The listener is removed and the window deregistered before it is hidden and
     * disposed.
     */
    public void close() {
        Manager.Out("DEBUG: Settings.close()");
        removeListeners();
        topicPanel.close();
        ApplicationManager.removeActiveObject(this);
        _isSettingsViewOpen = false;
        setVisible(false);
        dispose();
        iIM.GarbageCollect();
    }



    private final void removeListeners() {
        removeWindowListener(symWindow);
    }


	class SymWindow
	extends WindowAdapter
	{
		public void windowClosing(WindowEvent event) {
			Settings.this.close();
		}
	}

    /**
     * The wait cursor covers every branch and is reset at the end. Apply leaves the window open
     * whatever save returns. OK closes only when save returns 0, so a failed alert check or
     * missing properties keep the window open.
     */
    public void actionPerformed( ActionEvent ev )
    {
        setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
	String cmd = ev.getActionCommand();
	
	if ( cmd == "apply" )
	{	
		this.save();
	}
	else if ( cmd == "ok" )
	{
		if ( this.save() == 0 ) {
			this.close();
		}
	}
	else if ( cmd == "cancel" )
	{
		this.close();
	}
	else if ( cmd == "help" )
	{
	        HelpManager.showHelp("usersettings");
	}

        setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
    }

    /**
     * Reads the static flag shared by all instances.
     */
    public static boolean isSettingsViewOpen() {
        return _isSettingsViewOpen;
    }

    public static SafeResourceBundle getSettingsBundle(){
	    return settingsBundle;
    }



    /**
     * Field initialisers run before the constructor body, so tabs exists when initComponents runs
     * even though it is declared lower in the class.
     */
    private JTabbedPane tabs = new JTabbedPane();
    /**
     * Created in initComponents, so it stays null with the no-arg constructor.
     */
    private DialogButtonsPanel pnlButtons;

    /**
     * Creates the root pane and registers the escape action at
     * WHEN_IN_FOCUSED_WINDOW
     */
    protected JRootPane createRootPane() {
        // Escape closes without saving, the same as Cancel.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                Settings.this.close();
            }
        };
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }

}

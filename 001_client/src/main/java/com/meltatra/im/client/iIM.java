/*
 * Bootstraps the messenger client, then acts as a static hub through which other code reaches the
 * open views. Startup reads parameters from the command line (main, then initArgs, which stores
 * them in WebStartManager) or from applet parameters (init, then initParams). It then loads the
 * per-user properties file, fills Manager's authentication properties, sets the look and feel and
 * opens the LoginDialog through startLogon. Once a session exists, loadNetLert builds the Client,
 * Alert, Chat, BuddyList, Topics and Poll views as Manager's ALLOW_* flags permit and keeps them
 * in static fields, and the forwarding methods act only when the matching field is set. exit saves
 * settings, publishes an offline status and hands shutdown to Manager.exit.
 */
package com.meltatra.im.client;

import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.MBeanManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.manager.UserStatusManager;
import com.meltatra.im.client.manager.WebStartManager;
import com.meltatra.im.client.swing.Alert;
import com.meltatra.im.client.swing.BuddyList;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.Client;
import com.meltatra.im.client.swing.Poll;
import com.meltatra.im.client.swing.SubscriptionListener;
import com.meltatra.im.client.swing.Topics;
import com.meltatra.im.client.swing.calendar.CalendarBean;
import com.meltatra.im.client.swing.chat.bean.RoomView;
import com.meltatra.im.client.swing.login.LoginDialog;
import com.meltatra.im.client.util.Orientation;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.ViewUtility;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.awt.ComponentOrientation;
import java.awt.Frame;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Every member is static, so the fields below are one shared state for the whole JVM.
 */
public class iIM{
	
	/**
	 * The three bundles stay null until initResources runs. Both startup paths call it only after
	 * the locale is applied, so any bundle lookup must come after initArgs or initParams.
	 */
	static SafeResourceBundle communicatorBundle;
	static SafeResourceBundle iIMBundle;
	static SafeResourceBundle brandBundle;

	/**
	 * Read from the brand bundle in initResources; main logs it at startup.
	 */
	public static String VERSION;
	/**
	 * Holds the localized "Unknown" text from the client bundle once initResources has run.
	 */
	public static String IPADDRESS;	
	public static final String FILEEXT="file:///";
	
	private static boolean SHOW_SPLASH=false;
	public static boolean GET_IP=false;
	public static boolean ENCODE_PW=true;
	/**
	 * When true, init skips initLAF and leaves Swing's current look and feel in place.
	 */
	public static boolean OPTIMIZE=false;
	/**
	 * Comes from the help_codebase parameter and is passed to HelpManager.init each time
	 * startLogon creates a LoginDialog; it stays null when the parameter is absent.
	 */
	private static String helpCodebase = null;

	/**
	 * main seeds these with "OPEN" and the localized Online text. setPresenceStatusString moves
	 * the old text into previousStatusStr before replacing it.
	 */
	private static String savedStatus;
	private static String savedStatusString;
	private static String  previousStatusStr;
	private static ImageIcon savedIcon;

	/**
	 * At most one login dialog is tracked: startLogon disposes the previous one before creating
	 * another, and exit closes it and clears the field.
	 */
	public static LoginDialog _login=null;

	/**
	 * These view fields are null until loadNetLert creates them, and closeMainViews closes and
	 * clears them again. The forwarding methods below test them before use.
	 */
	public static Client _client=null;
	public static Chat _chat=null;
	public static BuddyList _buddylist=null;

	public static Topics _topics=null;
	public static Alert _alert=null;
	public static Poll _poll=null;

	public static String ID_NO_PRIVILEGE;

	/**
	 * Chooses the logging configuration resource. A logconfig parameter wins: ALL, API, CLIENT and
	 * XMPPTRAFFIC (any case) map to bundled files, and any other text is used as the resource path
	 * itself. The debug parameter is read only when logconfig is absent; it also switches
	 * Orientation debugging. For example, debug=true selects the console file, while debug=false
	 * leaves res null so the default file is used.
	 */
	private static void initDebug() {

		String logConfig = null;
		String debug = null;

		logConfig = Manager.getParameter("logconfig", null);
		
		String res = null;
		if( logConfig != null ) {
			res = logConfig;
			if( "ALL".equalsIgnoreCase( logConfig )) {
				res = "com/sun/im/desktop/log/all_log.properties";
			} else if( "API".equalsIgnoreCase( logConfig )) {
				res = "com/sun/im/desktop/log/api_log.properties";
			} else if( "CLIENT".equalsIgnoreCase( logConfig )) {
				res = "com/sun/im/desktop/log/client_log.properties";
			} else if( "XMPPTRAFFIC".equalsIgnoreCase( logConfig )) {
				res = "com/sun/im/desktop/log/xmpptraffic_log.properties";
			}
		} else {
			debug = Manager.getParameter("debug", null);
			if( debug != null ) {
				boolean bDebug = false;
				try {
					// A value that getBoolean rejects is swallowed here, so it leaves bDebug
					// false.
					bDebug = StringUtility.getBoolean( debug );
				} catch( Exception ee ) {}

				Orientation.setDebugEnabled(bDebug);
				if( bDebug ) {
					res = "com/sun/im/desktop/log/all_console_log.properties";
				}
			}
		}

		// Covers both the case with no parameters at all and a logconfig made only of spaces.
		if( res == null || "".equals( res.trim() )) {
			res = "com/sun/im/desktop/log/default_log.properties";
		}

		// The property is set before createLogger is called, so the new logger is built with this
		// resource.
		System.setProperty("log4j.configuration", res);
		Manager.createLogger();
		Manager.debug( "Using log config : " + res );
	}


	/**
	 * On the applet path, debug and parameter setup run here. The standalone path has already done
	 * this in initArgs before main calls init. Auto logon is forced when the properties hold
	 * net.nms, net.password and net.user, whether these came from the saved file or from
	 * parameters.
	 */
	public static void init(boolean auto_connect) {
		boolean autologon = auto_connect;
		
		if (Manager._is_applet) {
			initDebug();
			initParams();
		}

		// This can replace Manager.NetLertProperties wholesale, so authProps must be fetched after
		// it and not before.
		loadLocalProperties();		
		Properties authProps = Manager.NetLertProperties;
		// A server parameter fills net.nms only when the saved file has none, so a saved server is
		// kept unless the full uid/server/token set below overrides it.
		if (!authProps.containsKey("net.nms") && Manager._server != null && !Manager._server.equals("")) {
			authProps.put("net.nms", Manager._server);		
		}
		// All three values must be non-empty before any of them is copied. For example, uid "a"
		// and server "s" with an empty token copy nothing, yet saved credentials in the file can
		// still trigger auto logon.
		if (Manager._uid != null && Manager._uid.length() > 0 &&
			Manager._server != null && Manager._server.length() > 0 &&
			Manager._token != null && Manager._token.length() > 0) {						
			authProps.put("net.user", Manager._uid);
			authProps.put("net.nms", Manager._server);
			authProps.put("net.password", Manager._token);
		}
		if (authProps.containsKey("net.nms") && authProps.containsKey("net.password") && authProps.containsKey("net.user")) {
			Manager.Out("Initiate Auto Logon");
			autologon = true;
		}					

		// The native link is set up before the look and feel and the login dialog are created.
		ApplicationManager.initJNI();

		if (! OPTIMIZE) {
			initLAF();
		}
		startLogon(autologon);
	}
	
	/**
	 * Any value that getBoolean accepts marks the portal environment, and only a true value also
	 * marks it secure. A value it rejects leaves both flags as they were.
	 */
	private static void initSecureOption(String secure) {
		Manager.Out("INIT secure:" + secure);
		try {
			if (StringUtility.getBoolean( secure ) == true)
			{
				Manager._is_portal_env = true;
				Manager._is_portal_secure = true;
			}
			else
			{
				Manager._is_portal_env = true;
				Manager._is_portal_secure = false;
			}
		} catch(Exception ex) {}

	}

	/**
	 * true makes SSL mandatory and false turns it off. Only when getBoolean throws is the text
	 * compared with "optional", which enables SSL with the optional flag. Any other rejected text
	 * leaves the previous settings.
	 */
	private static void initSSLOption(String usessl) {
		Manager.Out("INIT usessl: " + usessl);
		try {
			if ( StringUtility.getBoolean( usessl ) == true)
			{
				Manager._use_ssl = true;
				Manager._use_ssl_optional = false;
			}
			else
			{
				Manager._use_ssl = false;
				Manager._use_ssl_optional = false;
			}
		} catch(Exception ex) {
			if (usessl.equalsIgnoreCase("optional")) {
				Manager._use_ssl = true;
				Manager._use_ssl_optional = true;
			}
		}

	}

	/**
	 * A value getBoolean rejects keeps the previous _register setting.
	 */
	private static void initRegister(String regis) {
		Manager.Out("INIT register: " + regis);
		try {
			if ( StringUtility.getBoolean( regis ) == true)
			{
				Manager._register = true;
			}
			else
			{
				Manager._register = false;
			}
		} catch(Exception ex) {}

	}

	/**
	 * This method and the option setters that follow share one pattern. Each Manager flag is
	 * overwritten only when the value is non-null and parses; otherwise the flag keeps its
	 * previous value.
	 */
	private static void initModeratedChatOption(String moderatedchat) {
		Manager.Out("INIT moderatedchat:" + moderatedchat);
		try {
			if (moderatedchat != null)
				Manager.MODERATED_FEATURE = StringUtility.getBoolean(moderatedchat);

		} catch(Exception ex) {}
	}

	private static void initShowPostUserOption(String showpost) {
		Manager.Out("INIT showpostuser:" + showpost);
		try {
			if (showpost != null)
				Manager.SHOW_POSTED_USER = StringUtility.getBoolean(showpost);

		} catch(Exception ex) {}
	}
	
	private static void initTryLdapOption(String tryldap) {
		Manager.Out("INIT tryldap:" + tryldap);
		try {
			if (tryldap != null)
				Manager.TRY_LDAP_LOGIN = StringUtility.getBoolean(tryldap);
		} catch(Exception ex) {}
	}

	private static void initAllowAlertOnlyOption(String value) {
		Manager.Out("INIT allow_alert_only: " + value);
		try {
			if (value != null)
				Manager.ALLOW_ALERT_ONLY = StringUtility.getBoolean(value);
				
		} catch(Exception ex) {}
	}

	private static void initAllowAttachments(String value) {
		Manager.Out("INIT allow_attachments: " + value);
		try {
			if (value != null) {
				Manager.ALLOW_ATTACHMENTS = StringUtility.getBoolean(value);
			}
		} catch (Exception pe) {}
	}
	
	/**
	 * Only logs the value; no setting is changed.
	 */
	private static void initArchiveControl(String value) {
		Manager.Out("INIT archive_control: " + value);
	}

	/**
	 * Registers the calendar reminder factory unless the value parses to false. A null or
	 * unparsable value counts as enabled: "false" returns early, while null or "xyz" reaches
	 * addFactory.
	 */
	private static void initCalReminder(String value) {
		try {
			if (value != null) {
				if (!StringUtility.getBoolean(value)) {
					return;
				}
			}
		} catch (Exception pe) {}
		
		MBeanManager.addFactory(new CalendarBean());
		Manager.Out ("Loaded Calendar reminder listener");
	}

	/**
	 * Each comma-separated id, trimmed, is passed to RoomManager.addAutoJoin one by one. For
	 * example, "a, b" adds "a" and then "b". StringTokenizer skips empty tokens, so ",," adds
	 * nothing.
	 */
	private static void initAutoJoin(String value) {
		Manager.Out("INIT autojoin: " + value);
		StringTokenizer st = new StringTokenizer(value, ",");
		if (st != null) {
			List list = new LinkedList();
			while (st.hasMoreTokens()) {
				String uid = st.nextToken().trim();
				RoomManager.addAutoJoin(uid);

			}
		}
	}

	/**
	 * Unlike initAutoJoin, this gathers all trimmed ids into one list and passes it once. The call
	 * is skipped entirely when no tokens are found.
	 */
	private static void initAutoInvite(String value) {
		Manager.Out("INIT autoinvite: " + value);
		StringTokenizer st = new StringTokenizer(value, ",");
		if (st != null) {
			List list = new LinkedList();
			while (st.hasMoreTokens()) {
				String uid = st.nextToken().trim();
				list.add(uid);
			}
			if (!list.isEmpty()) {
				RoomManager.addAutoInvite(list);
			}
		}
	}

	/**
	 * Splits on underscores into language, country and variant, and ignores tokens beyond the
	 * third. For example, "fr_CA" gives Locale("fr","CA","") and "de" gives Locale("de","","").
	 * The result becomes the JVM default that the bundles loaded later use.
	 */
	private static void initLocale(String locale) {
		Manager.Out("INIT Locale: " + locale);
		if (locale == null)
		{
			return;
		}
		StringTokenizer tk = new StringTokenizer(locale, "_");
		String lang = "";
		String country = "";
		String variant = "";
		if (tk.hasMoreTokens())	{
			lang = tk.nextToken();
		}
		if (tk.hasMoreTokens()) {
			country = tk.nextToken();
		}
		if (tk.hasMoreTokens()) {
			variant = tk.nextToken();
		}
		Locale.setDefault(new Locale(lang, country, variant));
	}


	/**
	 * The brand bundle is given a second base name that SafeResourceBundle can fall back to. The
	 * static strings here are looked up once, so they keep the locale in force when this runs.
	 */
	private static void initResources() {
		communicatorBundle	= new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");
		iIMBundle	= new SafeResourceBundle("com.meltatra.im.client.client");
		brandBundle	= new SafeResourceBundle("com.sun.im.desktop.brand.brand","com.sun.im.desktop.default.brand.brand");

		VERSION = brandBundle.getString("messenger.version");
		IPADDRESS = iIMBundle.getString("Unknown");
		ID_NO_PRIVILEGE = iIMBundle.getString("You_do_not_have_the_proper_privilege");		
	}


	/**
	 * Only "rtl" and "ltr", in any case, change the orientation; any other non-null value is just
	 * logged. The state is logged before and after so the effect can be seen.
	 */
	private static void initForceOrientation(String orientation) {
		if (orientation == null)
		{
			return;
		}	
		Manager.Out("INIT force_orientation: " + orientation);
		
		Manager.Out("DEBUG: iIM.initForceOrientation(): Orientation.isLeftToRight(): " + Orientation.isLeftToRight());

		if (orientation.equalsIgnoreCase("rtl")) {
			Manager.Out("DEBUG: iIM.initForceOrientation(): forcing right to left");
			Orientation.forceOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		} else if (orientation.equalsIgnoreCase("ltr")) {
			Manager.Out("DEBUG: iIM.initForceOrientation(): forcing left to right");
			Orientation.forceOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		}
		
		Manager.Out("DEBUG: iIM.initForceOrientation(): Orientation.isLeftToRight(): " + Orientation.isLeftToRight());
	}
	
	/**
	 * With auto_connect, connect is tried at once with the stored properties, and a non-null
	 * result is an error text. Without it, the dialog is filled with default settings and
	 * Manager.initManager starts on a background thread, so the dialog does not wait for it;
	 * exceptions from that thread are ignored.
	 */
	public final static void startLogon(boolean auto_connect){
		Manager.Out("startLogon()");

		if(_login!=null){
			_login.dispose();
			_login=null;
		}
		_login = new LoginDialog(auto_connect);
		HelpManager.init(_login, helpCodebase);

		if (auto_connect) {
			String result =_login.connect(Manager.NetLertProperties);
			if (result != null) {
				// In a portal environment a failed automatic login is final: the dialog is hidden,
				// a localized message is shown and the client exits.
				if (Manager._is_portal_env) {
					_login.setVisible(false);
					String msg;
					if (Manager._is_portal_secure) {
						msg = iIMBundle.getString("login_failed_secure");
					}
					else {
						msg = iIMBundle.getString("login_failed");
					}
					JOptionPane.showMessageDialog(_login, msg, iIMBundle.getString("login_failed_title"), JOptionPane.ERROR_MESSAGE);
					// false skips saving settings to the server on the way out.
					exit(false);
				}
				else {
					JOptionPane.showMessageDialog(_login,result);
					_login.setVisible(false);
					_login.close(false);					
					// The replacement dialog is built with false, so after the error the user logs
					// in by hand, with default settings loaded.
					_login = new LoginDialog(false);
					HelpManager.init(_login, helpCodebase);
					_login.loadDefaultSettings();
				}
			}
			else { 
				// On success, _auto_logon is recorded only outside the portal environment, and the
				// dialog is hidden.
				if (!Manager._is_portal_env) {
					Manager._auto_logon = true;
				}
				_login.setVisible(false);					
			}
		}
		else {
			_login.loadDefaultSettings();
		}
		_login.requestDefaultFocus();

		if (!auto_connect) {

			Thread thread = new Thread(new Runnable(){
				public void run() {
					try{
						Manager.initManager();
					}catch (Exception ce) {}
				}
			});
			thread.start();

		}	
	}

	/**
	 * Builds the main views for an established session. If neither presence, room, alert nor news
	 * access is allowed, the user is told so and exit(true) is called. Any earlier client, tray
	 * icon and views are torn down before new ones are made, so this can run again after a
	 * relogin.
	 */
	public final static void loadNetLert(int flavor){

		Manager.Out("loadiIM()");		

		// Presence or room access needs a buddy list. Alerts or news on their own still justify
		// starting the client.
		boolean aReasonToShowTheBuddyList = Manager.ALLOW_PRESENCE_ACCESS || Manager.ALLOW_ROOM_ACCESS;
		boolean aReasonForAnything 		  = aReasonToShowTheBuddyList || Manager.ALLOW_RECEIVE_ALERTS || Manager.ALLOW_NEWS_ACCESS;
		if( !aReasonForAnything ){
			JOptionPane.showMessageDialog( null, iIMBundle.getString( "no_access_to_functionality" ),
										   iIMBundle.getString( "no_access_to_functionality_title" ),
										   JOptionPane.ERROR_MESSAGE);
			exit(true);
		}

		
		if (Manager._session == null) {
			System.out.println("Could not load messenger - No connection to server");
			exit(false);
		}
			
		// The tray icon and the previous client are stopped before closeMainViews clears the view
		// fields.
		if( _buddylist != null ) {
			_buddylist.removeTrayIcon();
		}
		
		if( _client != null) {
			_client.stop();
		}

		closeMainViews();

		// Client and Alert are always created here; chat, buddy list, news and polls depend on
		// their flags.
		_client = new Client(_login);
		_client.init();
		_alert=new Alert(_client);
		_alert.init();

		if(Manager.ALLOW_CHAT || Manager.ALLOW_ROOM_ACCESS){
			Manager.Out("iIM.loadNetLert(): Initialize chat");
			_chat=new Chat(_client);
		}
		
		if(Manager.ALLOW_PRESENCE_ACCESS || Manager.ALLOW_ROOM_ACCESS){
			Manager.Out("iIM.loadNetLert(): Initialize buddy list");
			_buddylist=new BuddyList(_client);
			_buddylist.init();
		}
		
		// A user with news but neither presence nor room access has no buddy list, so the topic
		// view is opened directly.
		if (Manager.ALLOW_NEWS_ACCESS && !Manager.ALLOW_PRESENCE_ACCESS && !Manager.ALLOW_ROOM_ACCESS){
			showTopicView();
		}

		if(Manager.ALLOW_POLLS){
			Manager.Out("iIM.loadNetLert(): Initialize poll");
			_poll=new Poll(_client);
			_poll.init();				
		}

		_client.showViews(flavor);
		
		// Check to see that we were able to open some windows
		if (!ApplicationManager.hasOpenWindows() && !Manager.ALLOW_ALERT_ONLY) {
			Manager.Out("No frame could be opened.  Exiting");
			Manager.exit(1, null, null);
		}

	}

	private final static void printOptions(){
		Manager.Out(".... EXTRA DEBUG OPTIONS - THESE OPTIONS ARE SUBJECT TO CHANGE AND MAY NOT BE SUPPORTED.....");
		Manager.Out("....Usage:   iIM -option1 [arg] -option2 [arg]");
		Manager.Out("    -p propfile.name   Name of property file to use");
		Manager.Out("    -nojni             do not load win32 dll");
		Manager.Out("    -debug             Turn ON Debugging Print-Outs");
		Manager.Out("    -chatbuffer size   Size of viewable Chat buffer (default 5000)");
		Manager.Out("    -nothreadedsound   Turn Off Threaded Sound");
		Manager.Out("    -nostrongsound     Turn Off New Strong Sound");
		Manager.Out("    -nochatattach      Turn Off Ability to send Chat attachments");
		Manager.Out("    -nomsgattach       Turn Off Ability to send Any attachments");
		Manager.Out("    -maxfilesize size  Max file of sendable file in KB");
		Manager.Out("    -jnifilename       name of jni library to load if different from clientjni");
		Manager.Out("    -nopwencoding      turn off password encoding");
		Manager.Out("    -autoclose         do not ask before closing client");
		Manager.Out("    -workercount       # of worker threads to create");
		Manager.Out("    -nosplash          turn of opening splash screen");
		Manager.Out("    -usejnipath        include path when loading jni dll");
		Manager.Out("    -splashurl         url of splash screen img");
		Manager.Out("    -backgroundurl     url of background img");
		Manager.Out("    -optimize          Optimize client by removing added view formatting");
		Manager.Out("\n");
	}

	/**
	 * Holds one name/value pair that getNextArg fills in.
	 */
	static class iIMArgument {
		public String parameter;
		public String value;
	}

	/**
	 * Accepts "name=value" in one element, or a name followed by its value in the next. It returns
	 * the index of the last element used, and the caller's loop increment moves past it. For
	 * example, ["server=s","uid","bob"] gives ("server","s") and returns 0, then ("uid","bob") and
	 * returns 2. A '=' at position 0 is not treated as a separator.
	 */
	private static int getNextArg(int index, String[] args, iIMArgument arg) {
		int equalIndex;

		if ((equalIndex = args[index].indexOf('=')) > 0) {
			arg.parameter = args[index].substring(0, equalIndex).trim();
			arg.value = args[index].substring(equalIndex + 1).trim();
			return index;
		}
		else if (args.length > index + 1) {
			arg.parameter = args[index].trim();
			arg.value = args[index + 1].trim();
			return index + 1;
		}
		else {
			// A lone final name has no value, so nulls are returned; initArgs takes a null
			// parameter as the end of parsing.
			arg.parameter = null;
			arg.value = null;
			return index + 1;
		}
	}

	/**
	 * Works in two passes. Every pair is first stored in WebStartManager, then initDebug runs,
	 * then each stored key is applied. A name with no value makes the method return at once,
	 * before initDebug, the second pass and initResources.
	 */
	private final static void initArgs( String argv[]){

		String param = null;
		// The calendar reminder is enabled by default and applied after the loop, so it does not
		// matter where its flag appears.
		String enableCalReminder = "true";
		
		for ( int n = 0; n < argv.length; n++) {
			iIMArgument arg = new iIMArgument();
			n = getNextArg(n, argv, arg);
			param = arg.parameter;
			if (param == null) {
				return;
			}
			WebStartManager.setParameter(param, arg.value);
		}

		initDebug();
		
		// Key order comes from WebStartManager's enumeration. initResources waits until after the
		// loop, so it still sees any locale change, wherever the locale key appears.
		Enumeration e = WebStartManager.getParameterKeys();
		while (e.hasMoreElements()) {
			param = (String)e.nextElement();
			String value = WebStartManager.getParameter(param);
			// server, resource and register are also accepted with a leading dash, as in "-server
			// host".
			if (param.equalsIgnoreCase("server") || param.equalsIgnoreCase("-server")) {
				Manager._server = value;
			}
			else if (param.equalsIgnoreCase("resource") || param.equalsIgnoreCase("-resource")) {
				Manager._resource = value;
			}
			else if (param.equalsIgnoreCase("locale")) {
				initLocale(value);
			}
			else if (param.equalsIgnoreCase("uid")) {
				Manager._uid = value;
			} else if (param.equalsIgnoreCase("domain")) {
				Manager._domain = value;
			}
			else if (param.equalsIgnoreCase("token")) {
				Manager._token = value;
			}
			else if (param.equalsIgnoreCase("secure")) {
				initSecureOption(value);
			} else if (param.equalsIgnoreCase("usessl")) {
				initSSLOption(value);
			}
			else if (param.equalsIgnoreCase("register") || param.equalsIgnoreCase("-register")) {
				initRegister(value);
			}
			else if (param.equalsIgnoreCase("modchat_maxtableitems")) {
				Manager.MAX_MODERATED_TABLE_ITEMS = Integer.parseInt(value);
			}
			else if (param.equalsIgnoreCase("modchat_enable")) {
				initModeratedChatOption(value);
			}
			else if (param.equalsIgnoreCase("modchat_showpostuser")) {
				initShowPostUserOption(value);
			}
			else if (param.equalsIgnoreCase("try_ldap_login")) {
				initTryLdapOption(value);
			}
			else if (param.equalsIgnoreCase("allow_alert_only")) {
				initAllowAlertOnlyOption(value);
			}
			else if (param.equalsIgnoreCase("allow_alert_only")) {
				initAllowAlertOnlyOption(value);
			}
			else if (param.equalsIgnoreCase("mbean")) {
				MBeanManager.init(value);
			}
			else if (param.equalsIgnoreCase("flavor")) {							
				Manager.initFlavor(value);
			}
			else if (param.equalsIgnoreCase("allow_attachments")) {							
				initAllowAttachments(value);
			}
			else if (param.equalsIgnoreCase("archive_control")) {							
				initArchiveControl(value);
			}
			else if (param.equalsIgnoreCase("calendar_alert")) {							
				enableCalReminder = value;
			}
			else if (param.equalsIgnoreCase("autoinvite")) {							
				initAutoInvite(value);
			}							
			else if (param.equalsIgnoreCase("autojoin")) {							
				initAutoJoin(value);
			}							
			else if (param.equalsIgnoreCase("help_codebase")) {							
				helpCodebase = value;
			}
			else if (param.equalsIgnoreCase("force_orientation")) {							
				initForceOrientation(value);
			}
			else if (param.equalsIgnoreCase("gateway_url")) {
				Manager.gateway_url = value;
			}
			else if (param.equalsIgnoreCase("proxy")) {
				Manager.proxyServer = value;
				// Proxy use is switched on whenever a proxy value is given.
				if (Manager.proxyServer != null)
					Manager.useProxySettings = true;
			}
			else if (param.equalsIgnoreCase("proxy_type")) {
				Manager.proxyType = value;
			}
			else if (param.equalsIgnoreCase("keepalive")) {
				// A non-numeric keepalive is ignored and the previous value kept.
				try {
					Manager.keepAlive = Integer.parseInt(value);
				}
				catch (NumberFormatException nfe) {
				}
			}
			else if (param.equalsIgnoreCase("document_base")) {
				Manager._documentBase = value;
			}
		}

		// must call this here because init resource must happen AFTER init locale
		initResources();
		initCalReminder(enableCalReminder);
	}


	/**
	 * Applet counterpart of initArgs, reading each option through Manager.getParameter. Options
	 * read with a "" default always reach their init method, while those read with a null default
	 * are skipped when absent.
	 */
	private final static void  initParams(){

		Manager._uid = Manager.getParameter("uid",null);
		Manager._domain = Manager.getParameter("domain",null);

		Manager._server = Manager.getParameter("server",null);
		if (Manager._server == null) {
			Manager._server = Manager.getParameter("-server",null);
		}

		Manager._resource = Manager.getParameter("resource",null);
		if (Manager._resource == null) {
			Manager._resource = Manager.getParameter("-resource",null);
		}

		Manager._token = Manager.getParameter("token",null);
		Manager.proxyServer = Manager.getParameter("proxy",null);
		if (Manager.proxyServer != null) {
	        Manager.useProxySettings = true;
	    }
		Manager.proxyType = Manager.getParameter("proxy_type",null);
		
		try {
			// A missing keepalive yields null, and Integer.parseInt(null) throws
			// NumberFormatException, which is caught, so the previous value stays.
			Manager.keepAlive = Integer.parseInt(Manager.getParameter("keepalive",null));
		}
		catch(NumberFormatException nfe) {			
		}
		
		String value = Manager.getParameter("locale",null);
		if (value != null)
		{
			initLocale(value);
		}

		// must call this here because init resource must happen AFTER init locale

		initResources(); 
		
		value = Manager.getParameter("secure","");
		initSecureOption(value);

		value = Manager.getParameter("usessl","");
		initSSLOption(value);

		value = Manager.getParameter("register","");
		initRegister(value);

		value = Manager.getParameter("modchat_maxtableitems", null);
		if (value != null)
			Manager.MAX_MODERATED_TABLE_ITEMS = Integer.parseInt(value);

		value = Manager.getParameter("modchat_enable","");
		initModeratedChatOption(value);

		value = Manager.getParameter("try_ldap_login","");
		initTryLdapOption(value);
		
		value = Manager.getParameter("modchat_showpostuser","");
		initShowPostUserOption(value);

		value = Manager.getParameter("allow_alert_only", null);
		initAllowAlertOnlyOption(value);
		
		value = Manager.getParameter("mbean", null);
		if (value != null) {
			MBeanManager.init(value);
		}
				
		value = Manager.getParameter("flavor", null);
		if (value != null)
			Manager.initFlavor(value);
		
		value = Manager.getParameter("allow_attachments", null);
		if (value != null)	{						
			initAllowAttachments(value);
		}
		
		value = Manager.getParameter("archive_control", null);
		if (value != null)	{						
			initArchiveControl(value);
		}
		
		value = Manager.getParameter("calendar_alert", null);	
		// Called even when the parameter is absent: null counts as enabled, so the reminder is
		// registered.
		initCalReminder(value);			
		
		value = Manager.getParameter("autoinvite", null);
		if (value != null)	{						
			initAutoInvite(value);
		}
		
		value = Manager.getParameter("autojoin", null);
		if (value != null)	{						
			initAutoJoin(value);
		}
		
		helpCodebase = Manager.getParameter("help_codebase", null);
		
		value = Manager.getParameter("force_orientation", "");
		initForceOrientation(value);

		Manager.gateway_url = Manager.getParameter("gateway_url",null);		

		// Records the applet page address as a string, or null when the applet reports none.
		URL url = Manager._applet.getDocumentBase();
		Manager._documentBase =  url != null ? url.toString() : null;
	}

	/**
	 * Main method
	 */
	public static void main( String argv[]){						
   		// Set before anything else so it is in place before any window exists.
   		System.setProperty("apple.mrj.application.growbox.intrudes", "false");
   		
   		loadMacMenubar();
		
		// Must run first: it sets the locale and loads the bundles that VERSION and the Online
		// text below rely on.
		initArgs(argv);

		Manager.Out("Starting messenger...");
		long time = System.currentTimeMillis();

		// Marks the standalone mode, so init does not repeat the applet-only setup.
		Manager._is_applet=false;

		Manager.Out("Messenger version: "+VERSION);
		Manager.Out("Protocol version:  "+iIMUtility.getNETVersion());		
		Manager.Out("JRE version:       "+PlatformUtil.getJavaVersion());
		Manager.Out("Operating System:  "+PlatformUtil.getOSName());
			
		// Extra socket setup happens only on the two oldest Windows releases that PlatformUtil
		// detects.
		if (PlatformUtil.is98() || PlatformUtil.is95()) {
			PlatformUtil.loadWinSock();
		}	

		savedStatus = "OPEN";
		savedIcon = null;

		savedStatusString = communicatorBundle.getString("Online");
		previousStatusStr = savedStatusString;

		//Since this is not an applet, pass false for autoLogon
		init(false);

		// Measures only the work done on this thread; the background initManager thread started by
		// startLogon may still be running.
		printElapsedTime(time);
		GarbageCollect();	
	}
	
	/**
	 * load mac menu bar
	 */
	public static void loadMacMenubar() {
		if(PlatformUtil.isMac()) {
			System.setProperty("com.apple.laf.useScreenMenuBar", "true");
		}
	}
	
	/**
	 * Loads the local property information.
	 */	
	private final static void loadLocalProperties() {		
		String filename = "messenger.properties";
		if (PlatformUtil.isOS2())
		{
			filename = "messenger.prp";
		}
		try {
			File tmpf = new File(PlatformUtil.getHomeDir(), ".sunmsgr");
			if ( ! tmpf.exists() ) tmpf.mkdir(); 
			FileUtility.setFilePermissions(tmpf, "0700");

			tmpf = new File(tmpf, filename);
			Manager._propFileName = tmpf.toString();

			Properties p = iIMPropsUtil.loadNLProperties(Manager._propFileName); 

			if (p != null) {
				Manager.NetLertProperties = p;
			}
		} catch (Exception e) {
			Manager.NetLertProperties = new Properties();
			Manager._propFileName = null;
		}
	}
	
	/**
	 * Logs the milliseconds since the given start time.
	 */
	private static final void printElapsedTime(long time){
		StringBuffer buf=new StringBuffer(" \n TIME TO LOAD: < ");
		buf.append(System.currentTimeMillis()-time);
		buf.append(" >\n");
		Manager.Out(buf.toString());
		buf=null;
	}
	
	/**
	 * Tries four sources in order: the user property for this OS, the user generic property, the
	 * brand bundle entry for this OS, and the brand generic entry. The first non-blank name that
	 * ViewUtility.setLAF accepts without an exception ends the search; failures are printed and
	 * the next source is tried. If none succeeds, non-Unix systems get the default look and Unix
	 * gets the Java look.
	 */
	public static final void initLAF(){
		String lafClassName;
		
		// Set before any look and feel is applied.
		UIManager.put("Button.textIconGap", new Integer(0)); 

		lafClassName = Manager.NetLertProperties.getProperty("messenger.lookandfeel."+PlatformUtil.getNoSpaceOSName());
		if (lafClassName != null) {
			lafClassName = lafClassName.trim();
			if (lafClassName.length() > 0)
			{
				try {
					ViewUtility.setLAF(lafClassName);
					return;
				} catch (Exception e) {
					System.out.println("Failed to set look and feel: "+lafClassName+" : "+e.toString());
				}
			}
		}
		lafClassName = Manager.NetLertProperties.getProperty("messenger.lookandfeel");
		if (lafClassName != null) {
			lafClassName = lafClassName.trim();
			if (lafClassName.length() > 0)
			{
				try {
					ViewUtility.setLAF(lafClassName);
					return;
				} catch (Exception e) {
					System.out.println("Failed to set look and feel: "+lafClassName+" : "+e.toString());
				}
			}
		}

		lafClassName = brandBundle.getString("messenger.lookandfeel."+PlatformUtil.getNoSpaceOSName());
		if ((lafClassName != null) ) {
			lafClassName = lafClassName.trim();
			if (lafClassName.length() > 0)
			{
				try {
					ViewUtility.setLAF(lafClassName);
					return;
				}
				catch(Exception e) {
					System.out.println ("Failed to set look and feel: "+lafClassName+" : "+e.toString());
				}
			}
		}
		lafClassName = brandBundle.getString("messenger.lookandfeel");
		if ((lafClassName != null) ) {
			lafClassName = lafClassName.trim();
			if (lafClassName.length() > 0)
			{
				try {
					ViewUtility.setLAF(lafClassName);
					return;
				}
				catch(Exception e) {
					System.out.println ("Failed to set look and feel: "+lafClassName+" : "+e.toString());
				}
			}				
		}

		if (! PlatformUtil.isUnix())
		{
			ViewUtility.setDefaultLAF();
		}
		else
		{
			ViewUtility.setJavaLAF();
		}
		
	}


	/**
	 * Both calls are only requests; the JVM decides when finalization and collection actually
	 * happen.
	 */
	public final static void GarbageCollect(){
		System.runFinalization();
		System.gc();
	}

	/**
	 * show buddy list.
	 * @param min will decide whether to show minimized.
	 */        
	public final static void showBuddyList( boolean min)
	{
		if( _buddylist != null)
			_buddylist.showBuddyList( min);
	}	
	
	/**
	 * Updates the chat room models of the buddy list.
	 */           
	public final static void updateChatRoomModels()	{
		if( _buddylist != null)
			_buddylist.updateChatRoomModels();
	}	



	/**
	 * The server argument is not passed on to the buddy list. false means no buddy list view
	 * exists.
	 */
	public final static boolean addRoom(String id, String name, String server,int access, boolean showUserList) {
		if ( _buddylist != null)
			return _buddylist.addRoom(id, name, access,showUserList);
		return false;
	}

	public final static void refreshRooms() {
		if( _buddylist != null)
			_buddylist.refreshRooms();
	}

	public final static void addUsersToBuddyListGroup(String[] items, String groupname)	{
		if( _buddylist != null)
		_buddylist.addUsersToBuddyListGroup(items, groupname);
	}

	public final static void addUsersToBuddyListGroup( CollaborationPrincipal[] users, String groupname)	{
		if( _buddylist != null)
			_buddylist.addUsersToBuddyListGroup( users, groupname);
	}

	/**
	 * Updates the buddy list view.
	 */
	public final static void updateBuddyList( boolean lazyload)
	{
		if( _buddylist != null)
			_buddylist.update(lazyload);
	}
	
	/**
	 * Reads BuddyListManager directly, so it works even when no buddy list view was created; the
	 * result is sorted.
	 */
	public static CollaborationPrincipal[] getAllUsersInBuddyList() {
		return (CollaborationPrincipal[])StringUtility.sort( BuddyListManager.getAllElements() );
	}

	/**
	 * Chat gets two local status lines: the connection loss and the inactive session.
	 */
	public static void connectionLost() {
		if( _buddylist != null) _buddylist.connectionLost();
		if( _chat != null) {
			_chat.localStatusMessage( iIMBundle.getString("Messenger_has_lost_connection"));
			_chat.localStatusMessage( iIMBundle.getString( "Chat_session_not_active"));
		}
	}

	public static void revertPreviousStatus () {
		if( _buddylist != null) _buddylist.revertPreviousStatus();
	}

	public static void changeFont()	{
		if( _buddylist != null) _buddylist.changeFont();
	}

	public final static void openTopicManager()	{
		if( _topics != null) _topics.openTopicManager();
	}		

	public final static void refreshTopicViews(boolean alert)	{
		if( _topics != null)
			_topics.refreshTopicViews(alert);
	}	

	/**
	 * The Topics methods called here are static, but the events are sent only after a Topics view
	 * exists.
	 */
	public final static void fireSubscriptionListeners(String id, int eventChn, String content)	{
		if( _topics != null) {
			Topics.fireSubscriptionListeners(id, eventChn, content);
		}
	}		

	public final static void removeSubscriptionListener( SubscriptionListener listener )	{
		if( _topics != null) {
			Topics.removeSubscriptionListener( listener);
		}
	}	

	public final static void deleteTopic(NewsChannel topic) {
		if( _topics != null) _topics.deleteTopic(topic);
	}		

	/**
	 * The Topics view is created lazily the first time it is needed, but only once both the client
	 * and the login dialog exist.
	 */
	public final static void showTopicView() {
		if (Manager.ALLOW_NEWS_ACCESS) {
			if (_topics == null && _client!= null && _login != null) {
				Manager.Out("iIM.loadNetLert(): Initialize news");
				_topics = new Topics(_client, _login);
				_topics.init();
			}
			_topics.showTopicView();
		} 
	}	

	public static void showTopicSubscription() {
		if( _topics != null) _topics.showTopicSubscription();
	}	

	public final static boolean addTopic(String id, String name, String server,int access) {
		if( _topics != null) return _topics.addTopic(id, name, server,access);
		else return false;
	}		

	public static void refreshTopics() {
		if( _topics != null) Topics.refreshTopics();
	}

	public final static void AddMsg( Message m)	{
		if( _alert != null) Alert.AddMsg( m);
	}

	public final static void AddMsg( Vector m, Vector allUsers,int type)	{
		if( _alert != null) Alert.AddMsg( m, allUsers,type);
	}

	/**
	 * Converts the arrays to Vectors for the Vector overload. A null m passes a null vector, and
	 * the call is made only when allUsers is non-null.
	 */
	public final static void AddMsg( CollaborationPrincipal[] m, CollaborationPrincipal[] allUsers,int type)	{
		Vector mvector = null;
		Vector allVector = null;
		if( m != null)	{
			mvector = new Vector( m.length);
			for( int n=0; n<m.length; n++) mvector.addElement( m[n]);
		}

		if( allUsers != null){
			int m2;
			allVector = new Vector(allUsers.length);
			for( m2=0; m2< allUsers.length; m2++) allVector.addElement(allUsers[m2]);
			AddMsg( mvector, allVector, type);
		}
	}

	public final static void Poll(Frame parent, Vector items, Vector others)	{
		if( _poll != null) _poll.Poll(parent, items, others);
	}

	public final static void startNewChat( CollaborationPrincipal[] nm)	{
		try
		{
			if( _chat != null) _chat.startNewChat( nm);
		}
		catch(CollaborationException e)
		{
			Manager.Out("Exception e: "+e);
		}
	}

	public final static void enterRoom(Conference r) 
	{
		if( _chat != null) _chat.enterRoom(r);
	}
	
        public final static RoomView getRoomViewFor(String roomUid)
        {
                if( _chat != null) return _chat.getRoomViewFor(roomUid);
		else return null;
        }

	public final static void receiveChatInvite( Conference r, InviteMessage m){
           	try
           	{
				if( _chat != null) Chat.receiveChatInvite( r, m);
			}
			catch(CollaborationException e)
			{
				Manager.Out("Exception e: "+e);
			}
	}

	public final static void handleModeratedChatMsg(Message m){
		try{
			if( _chat != null) _chat.attachModeratedMessageToConference(m);
		}
		catch(CollaborationException e)
		{
			Manager.Out("Exception e: "+e);
		}
	}
		
	/**
	 * These delegate to _client with no null check, so they assume loadNetLert has already created
	 * it.
	 */
	public final static void openDestinationAdmin( JFrame parent, int type) {    
		_client.openDestinationAdmin( parent, type);
	}            

	public final static void openDestinationAdmin( JFrame parent, int type, Conference selectedRoom) {    
		_client.openDestinationAdmin( parent, type, selectedRoom);
	}

	public final static void reLogOn(){
		_client.reLogOn();
	}

	public final static void openUserAdmin(){
		_client.openUserAdmin();
	}

	public final static void showSettings( CollaborationPrincipal user, String tab){
		Client.showSettings( user, tab);
	}
	
	/**
	 * Reapplies the current user's settings: font, tray icon visibility and the topic alert
	 * channel flag. Subscription listeners are then notified for the alert id, and the remaining
	 * windows are refreshed.
	 */
	public static void refreshWindows(){
		Properties currentUserProperties = CurrentUserManager.getCurrentUserProperties();
		changeFont();					
		if( _buddylist != null) _buddylist.setTrayIconVisible(iIMPropsUtil.getShowTrayIcon(currentUserProperties));
		TopicManager.setTopicAlertChannelEnabled(iIMPropsUtil.isTopicAlertChannelEnabled(currentUserProperties));
		Topics.fireSubscriptionListeners(TopicManager.ID_ALERT_ID, 5, null);
		ApplicationManager.refresh();		
	}

	/**
	 * The native window activation is queued on the event dispatch thread instead of running on
	 * the caller's thread.
	 */
	public static void setActiveWindow(long handle) {
		SwingUtilities.invokeLater(new SetActiveRunnable(handle));						
	}
	
	/**
	 * Carries the native window handle to the event dispatch thread for JNILink.
	 */
	private static class SetActiveRunnable implements Runnable {
		private long handle;
		
		/**
		 * Constructor for SetActiveRunnable.
		 * @param handle
		 */
		public SetActiveRunnable(long handle) {
			this.handle = handle;
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			JNILink.setActiveWindow(handle);
		}

	}
	

	/**
	 * ApplicationManager.NETLERT_CAN_EXIT blocks exit outright. The question is asked only when
	 * AUTO_CLOSE is off and a frame is given. JOptionPane's YES and OK options share one value, so
	 * Yes lets exit go ahead and any other answer cancels it.
	 */
	public final static boolean canExit(java.awt.Frame frame ) {
		if( ! ApplicationManager.NETLERT_CAN_EXIT ) return false;

		if( !ApplicationManager.AUTO_CLOSE && frame != null) {
			String msg = iIMBundle.getString( "Are_you_sure_you_want_to_exit" );
			Object message[] = new Object[2];
			message[0] = msg;
			int result = JOptionPane.showOptionDialog(frame,msg,
											 iIMBundle.getString( "Exit" ),
											 JOptionPane.YES_NO_OPTION,
											 JOptionPane.QUESTION_MESSAGE,
											 null,null,null);
			if (result != JOptionPane.OK_OPTION) return false;
		}

		return true;
	}

	/**
	 * Each view is closed, then its field cleared, so later forwarding calls see null; _client and
	 * _login are left alone.
	 */
	private final static void closeMainViews() {

		if (_chat != null ) { _chat.close(); _chat = null; }
		if (_buddylist != null ) { _buddylist.close(); _buddylist = null; }
		if (_topics != null ) { _topics.close(); _topics = null; }
		if (_alert != null ) { _alert.close(); _alert = null; }
		if (_poll != null ) { _poll.close(); _poll = null; }
	}
	
	/**
	 * Without a frame, no offline status prompt is shown.
	 */
	public final static void exit(final boolean save){
		exit(null, save);
	}
	
	public final static void exit(Frame frame){
		exit(frame, true);
	}
	
	/**
	 * Settings are saved to the server only when changes are allowed and save is true. If presence
	 * may be published, CLOSED is sent with the localized Offline reason. When a frame is given
	 * and the user's setting asks for it, a prompt can replace that reason; cancel or empty text
	 * keeps the default. Shutdown then goes to Manager.exit with a cleanup step that clears the
	 * applet cache, stops the worker and closes the login dialog.
	 */
	public final static void exit(final Frame frame,final boolean save){
		
		if(Manager.ALLOW_SETTINGS_CHANGES && save)
			Manager.saveAllPropertiesToServer(false, true);
		
		if(Manager.ALLOW_PRESENCE_PUBLISH){
			final String status="CLOSED";
			String reason=iIMBundle.getString("Offline");
			if(frame!=null && true==iIMPropsUtil.getSetOfflineStatus(CurrentUserManager.getCurrentUserProperties())){
				Manager.Out("   DEBUG: SET STATUS ");
				String msg=iIMBundle.getString("Enter_Your_Offline_Status");
				
				String tmp=JOptionPane.showInputDialog(frame, msg);
				if(tmp!=null && !tmp.equals("")) reason=tmp;									
																						
			}
			UserStatusManager.setCurrentUserStatusToServerNow(CurrentUserManager.getCurrentUserID(), status, reason);
			
		}

		Runnable runnable = new Runnable() {
			public void run() {
				Manager.exit(0, _login, new Runnable() {
					public void run() {
						if (Manager._is_applet) {
							Manager.clearCache();

						}
						if(Manager.worker!=null) {
							Manager.worker.stop();
							Manager.worker=null;
						}
						if(_login!=null){
							_login.close(false);
							_login=null;
						}

					}
				});
				// In an applet, the hosting browser window is asked to close after Manager.exit
				// returns.
				if (Manager._is_applet) {
					closeBrowser();
				}
			}
		};
		
		if (SwingUtilities.isEventDispatchThread()) {			
			// Run the shutdown off the event dispatch thread
			Thread thr = new Thread(runnable);
			thr.start();
		} else {
			runnable.run();
		}
	}
	
	/**
	 * Asks the applet context to run a window.close script in the parent frame; a malformed URL is
	 * ignored.
	 */
	private static void closeBrowser() {
		try {
			Manager._applet.getAppletContext().showDocument(new URL("javascript: window.close();"), "_parent");
		} catch (MalformedURLException e) {}
	}
	
	public static BuddyList getBuddyList() {
		return _buddylist;
	}
	
	public static Topics getTopics() {
		return _topics;
	}
	
	
	public static String getPresenceStatus() {
		return savedStatus;
	}
	
	public static String getPresenceStatusString() {
		return savedStatusString;
	}	
	
	public static ImageIcon getPresenceIcon() {
		return savedIcon;
	}

	public static String getPreviousStatusString() {
		return previousStatusStr;
	}
	
	public static void setPresenceStatus(String status) {
		savedStatus = status;
	}
	
	/**
	 * Moves the current text into the previous slot first. For example, with "Online" saved,
	 * setting "Busy" leaves previous "Online" and current "Busy".
	 */
	public static void setPresenceStatusString(String status) {
		setPreviousStatusString(savedStatusString);
		savedStatusString = status;
	}
	
	public static void setPresenceIcon(ImageIcon icon) {
		savedIcon = icon;
	}
	
	/**
	 * Sets the previous text directly, without touching the current one.
	 */
	public static void setPreviousStatusString(String status) {
		previousStatusStr = status;
	}
}

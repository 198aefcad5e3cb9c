/*
 * Static helpers that read and write the client's settings in a java.util.Properties object, each
 * setting stored as text under a fixed key, with a default applied on read. Booleans go through
 * StringUtility, and numbers and colors go through Integer parsing. Window positions go through
 * getValidPoint, which pulls them back onto the screen. loadNLProperties reads a file and decodes
 * stored passwords, while saveNetLertProperties clones the caller's properties and writes them now
 * or on Manager.worker, optionally dropping and encoding passwords first. Several readers also
 * consult static fields on Manager, so their result depends on that shared state as well as on the
 * argument, and numeric getters throw NumberFormatException on non-numeric stored text rather than
 * falling back to the default.
 */
package com.meltatra.im.client.util;

import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.net.ConnectionFactory;
import com.sun.im.service.util.HostPort;
import com.sun.im.service.util.StringConverter;
import com.sun.im.service.util.StringUtility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds only static members and keeps no instance state; every accessor takes the Properties
 * object to work on, so the caller decides which settings set is read or changed.
 */
public class iIMPropsUtil {
     public final static String ID_BUDDY_DESCRIPTOR   = "buddy.";
     public final static String ID_SET_OFFLINE_STATUS = "off.setstat";
     /**
      * The key strings below are the names written to the properties file; a value saved under an
      * old key name is not found by a renamed key and reads as the default.
      */
     private final static String ID_SHOW_LOGONSTATUS     = "splash.show";
     private final static String ID_SHOW_DEMO     = "demo.show";
     private final static String ID_USE_SOUND     = "sound.on";
     private final static String ID_PLAY_SOUND_ON_SEND_MESSAGE     = "sound.on.send.message";
     private final static String ID_PLAY_SOUND_ON_RECEIVE_MESSAGE  = "sound.on.receive.message";
     private final static String ID_PLAY_SOUND_ON_ALERT    = "sound.on.alert";
     private final static String ID_PLAY_SOUND_ON_STATUS_CHANGE = "sound.on.status.change";
     private final static String ID_PLAY_SOUND_ON_NEW_NEWS_MESSAGE  = "sound.on.new.news.message";
     private final static String ID_SHOW_UPDATE_CONFIRM     = "update.request";
     public final static String ID_SHOW_STATUS    = "show.stat.win";
     public final static String ID_USE_TRAY = "use.tray";
     private final static String ID_NEW_TOPIC_ALERTS = "topic.new.alert";
     private final static String ID_TAB_PLACEMENT = "topic.tab.pos";

     private final static String ID_SHOW_TOPIC_ALERTS= "topic.showalerts";
     private final static String ID_TOPIC_ALWAYS_ON_TOP= "topic.ontop";
     private final static String ID_SHOW_TOPIC= "startup.show.topic";
     private final static String ID_HIDE_TOPIC_TABS= "topic.hide.tab";
     private final static String ID_HIDE_TOPIC_TOOLS= "topic.hide.tool";
     private final static String ID_TOPIC_ALERT_CHANNEL= "topic.alert.channel";
     private final static String ID_TOPIC_POSX  = "topic.pos.x";
     private final static String ID_TOPIC_POSY  = "topic.pos.y";
     private final static String ID_TOPIC_HEIGHT  = "topic.pos.height";
     private final static String ID_TOPIC_WIDTH  = "topic.pos.width";
     private final static String ID_SCROLL_TOPIC = "topic.scroll";
     private final static String ID_ROTATE_TOPICS = "topic.rotate";
     private final static String ID_SCROLL_INTERVAL = "topic.scroll.interval";
     private final static String ID_STEP_INTERVAL = "topic.step.interval";
     private final static String ID_SLEEP_INTERVAL = "topic.sleep.interval";
     private final static String ID_LOCK_TOPIC_MOVE = "topic.lock.move";
     private final static String ID_LOCK_TOPIC_RESIZE = "topic.lock.resize";
     private final static String ID_LOCK_TOPIC_CLOSE = "topic.lock.close";
     private final static String ID_MAX_TOPICS_ALLOWED = "topic.max.win";
     /**
      * Default for getTopicScrollInterval when topic.scroll.interval is absent, passed through
      * Integer.toString so the getter always parses text.
      */
     private final static int SCROLL_INTERVAL = 10000;
     private final static int MAX_TOPICS_ALLOWED = -1;
     /**
      * Defaults used by getTopicWindowPoint and getTopicWindowDim when the position or size keys
      * are missing: origin (5, 400), size 700 by 240.
      */
     private final static int TOPIC_POSX = 5;
     private final static int TOPIC_POSY  = 400;
     private final static int TOPIC_WIDTH  = 700;
     private final static int TOPIC_HEIGHT  = 240;
     private final static String ID_BUDDY_WATCH_MAX = "comm.watch.max";

     private final static String ID_HIDE_BUDDY_TOOLS= "comm.hide.tools";
     private final static String ID_BUDDY_ALWAYS_ON_TOP= "comm.ontop";
     private final static String ID_SHOW_BUDDYLIST = "startup.show.comm";
     private final static String ID_BUDDYLIST_POSX  = "comm.pos.x";
     private final static String ID_BUDDYLIST_POSY  = "comm.pos.y";
     private final static String ID_BUDDYLIST_WIDTH  = "comm.pos.width";
     private final static String ID_BUDDYLIST_HEIGHT  = "comm.pos.height";
     private final static String ID_SHOW_USER_STATUS = "comm.showstatus";
     private final static String ID_HIDE_WHEN_MINIMIZED  = "comm.hide.when.minimized";
     private static final String ID_VIEW_SHOW_STATUSBAR  = "comm.show.statusbar";
     private static final String ID_VIEW_SHOW_STATUSBAR_ABOVE_CONTACTS  = "comm.show.statusbar.above.contacts";
     private static final String ID_VIEW_SHOW_TOOLBAR    = "comm.show.toolbar";
     private static final String ID_VIEW_SHOW_ONLY_ONLINE= "comm.show.only.online";
     private static final String ID_VIEW_SHOW_ONLY_OFFLINE= "comm.show.only.offline";
     private static final String ID_VIEW_SHOW_PENDING_CONTACTS= "comm.show.pending.contacts";
     /**
      * Defaults for the comm window read by getBuddyWindowPoint and getBuddyWindowDim: origin (5,
      * 5), size 240 by 410.
      */
     private final static int BUDDYLIST_POSX = 5;
     private final static int BUDDYLIST_POSY  = 5;
     private final static int BUDDYLIST_WIDTH = 240;
     private final static int BUDDYLIST_HEIGHT  = 410;
     private final static String ID_BUDDYLIST_FONT_SIZE  = "comm.font.size";
     private final static String ID_BUDDYLIST_FONT_COLOR  = "comm.font.color";

     private final static String ID_CONFIG_ACCESS    = "conf.access";
     private final static String ID_CP_ALWAYS_ON_TOP = "conf.ontop";
     private final static String ID_SHOW_CONTROLPANEL = "startup.show.config";
     private final static String ID_CONFIG_POSY  = "conf.pos.y";
     private final static String ID_CONFIG_POSX  = "conf.pos.x";
     /**
      * Defaults for getConfigWindowPoint when conf.pos.x or conf.pos.y is absent.
      */
     private final static int CONFIG_POSX  = 50;
     private final static int CONFIG_POSY  = 50;
     public final static String ID_FIRST_TIME_IN = "FIRST_TIME_IN";

     /**
      * Fixed origin returned by getDemoWinPoint, which never reads a property for it.
      */
     private final static int DEMO_POSX  = 225;
     private final static int DEMO_POSY  = 5;
     private final static String ID_SHOW_MSGSTATUS = "addmsg.show.status";

     private final static String ID_ADDMSG_POSY   = "addmsg.pos.y";
     private final static String ID_ADDMSG_POSX  = "addmsg.pos.x";
     /**
      * Defaults for getAddMsgWindowPoint when addmsg.pos.x or addmsg.pos.y is absent.
      */
     private final static int ADDMSG_POSX  = 10;
     private final static int ADDMSG_POSY  = 10;
     private final static String ID_ALERT_MINIMIZED   = "alert.minimize";
     private final static String ID_ALERT_ALWAYS_ON_TOP   = "alert.ontop";

     private final static String ID_ALERT_HEIGHT   = "alert.pos.height";
     private final static String ID_ALERT_WIDTH   = "alert.pos.width";
     private final static String ID_ALERT_POSX  = "alert.pos.x";
     private final static String ID_ALERT_POSY  = "alert.pos.y";
     private final static String ID_ALERT_REQUEST_DELIVERY_STATUS = "alert.request.delivery.status";
     /**
      * Defaults for getAlertWindowDim and getAlertWindowPoint: size 500 by 100 at (5, 5).
      */
     private final static int ALERT_HEIGHT = 100;
     private final static int ALERT_WIDTH = 500;
     private final static int ALERT_POSX  = 5;
     private final static int ALERT_POSY  = 5;

     private final static String ID_ALLOW_CUSTOM_ROOM_NAME = "chat.cust.room";
     private final static String ID_CHAT_POSX  = "chat.pos.x";
     private final static String ID_CHAT_POSY  = "chat.pos.y";
     /**
      * Defaults for getChatWindowPoint before any offset for additional chat windows is added.
      */
     private final static int CHAT_POSX  = 50;
     private final static int CHAT_POSY  = 50;
     private final static String ID_CHAT_TAB    = "chat.tab";
     private final static String ID_CHAT_PARTICIPANT_LIST    = "chat.participant.list";
     private final static String ID_CHAT_TOOLBAR_VISIBLE    = "chat.toolbar.visible";
     private final static String ID_CHAT_TOOLBAR    = "chat.toolbar";
     private final static String ID_CHAT_TIMESTAMP_VISIBLE = "chat.timestamp.visible";
     private final static String ID_CHAT_ENTER_SEND = "chat.enter.send";
     private final static String ID_CHAT_FONT_SIZE    = "chat.font.size";
     private final static String ID_CONTACT_FONT_SIZE    = "contact.font.size";
     private final static String ID_CHAT_FONT_COLOR    = "chat.font.color";
     private final static String ID_CONTACT_FONT_COLOR    = "contact.font.color";
     private final static String ID_BACKGROUND_TEXTURE    = "background.texture";
    private final static String ID_BACKGROUND_IMAGE    = "background.image";

    private final static String ID_BACKGROUND_RDBTEXTURE    = "background.rdb.texture";
   private final static String ID_BACKGROUND_RDBIMAGE    = "background.rdb.image";



     private final static String ID_CACHE_DELETE = "cache.delete";
     /**
      * Default cache.delete value that getCacheDeleteTime returns when the key is absent.
      */
     private final static int CACHE_DELETE = 14;
     private final static String ID_ALLOW_APP = "app.allow";
     private final static String ID_STORE_SERVER_CACHE = "cache.store.server";
     private final static String ID_STORE_LOCAL_CACHE = "cache.store.local";
     private final static String ID_ENCODED  = "client.password.encoded";
     private final static String ID_USER_CLICK_ACTION = "";
     /**
      * Int values for the user click action; the getter's default of 0 equals ACTION_CHAT.
      */
     public final static int ACTION_CHAT = 0;
     public final static int ACTION_ALERT= 1;

     private final static String ID_IDLE_TIME = "client.idle.wait";
     private final static String ID_AWAY_TIME = "client.away.wait";
     /**
      * encodeProperties and decodeProperties both pass this same value to StringConverter, so the
      * two stay paired.
      */
     private final static int _encode_value = 190;
     /**
      * Number of custom status slots; valid indexes are 0 to 4, checked by both
      * getCustomUserStatus and setCustomUserStatus.
      */
     private final static int ID_MAX_CUSTOM_STATUS = 5;
     private final static String ID_CUSTOM_STATUS  = "comm.custom.status";
     private final static String ID_CUSTOM_STATUS_SEPARATOR = "^";
     private final static String ID_EMAIL_ARCHIVE = "email.archive";
     private final static String ID_ARCHIVE_OPTIONS  = "archive.options";
     private static final String ID_ORPHANS_FOLDER = "orphans.folder";
     /**
      * Bit flags packed into the single archive.options integer; each is a distinct power of two,
      * so they combine with | and are tested with &.
      */
     public final static int ID_ARCHIVE_ENABLED = 1;
     public final static int ID_ARCHIVE_CONFERENCES_ENABLED =  2;
     public final static int ID_ARCHIVE_ALERTS_ENABLED= 4;
     public final static int ID_ARCHIVE_POLLS_ENABLED = 8;
     public final static int ID_ARCHIVE_NEWS_ENABLED = 16;
     /**
      * Evaluates to 30 (2|4|8|16); it leaves out ID_ARCHIVE_ENABLED, so the full default that
      * getArchiveOptions builds is 1|30 = 31.
      */
     public final static int ID_ARCHIVE_EVERYTHING = ID_ARCHIVE_CONFERENCES_ENABLED| ID_ARCHIVE_ALERTS_ENABLED| ID_ARCHIVE_POLLS_ENABLED| ID_ARCHIVE_NEWS_ENABLED;
     private static final String ID_CALENDAR_OPTIONS = "calendar.options";
     /**
      * Bits packed into calendar.options; only the reminder bit has accessors in this class.
      */
     public final static int ID_CALENDAR_REMINDER = 0x1;
     public final static int ID_CALENDAR_NOTIFICATION = 0x2;

     /**
      * Public keys for offline alert delivery and forwarding, each read and written by a matching
      * getter and setter pair further down.
      */
     public final static String DELIVER_OFFLINE_ALERTS = "alerts.offline.deliver";
     public final static String FORWARD_EMAIL = "forward.email";
     public final static String FORWARD_EMAIL_ADDR = "forward.email.addr";
     public final static String FORWARD_PAGER = "forward.pager";
     public final static String FORWARD_PAGER_ADDR = "forward.pager.addr";
     public final static String FORWARD_SMS = "forward.sms";
     public final static String FORWARD_SMS_ADDR = "forward.sms.addr";

     static SafeResourceBundle loginBundle = new SafeResourceBundle("com.meltatra.im.client.swing.login.login");

    /**
     * Resets each coordinate on its own to 5 when it is negative or within 100 pixels of the right
     * or bottom screen edge, so a position saved for a larger screen lands back on this one.
     * Example on a 1280x1024 screen: (1200, 300) becomes (5, 300) because 1200 >= 1180, and (-20,
     * 950) becomes (5, 5) because -20 < 0 and 950 >= 924.
     */
    public final static Point getValidPoint(int x, int y) {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

        if (x >= d.width-100 || x < 0)x = 5;
        if (y >= d.height-100 || y < 0)y = 5;

        return (new Point(x,y));
    }

    /**
     * Moves p so a window of size d ends at the right or bottom screen edge whenever it would come
     * within 10 pixels of it; the passed Point is changed in place and returned. Example with
     * screen width 1280: x 1000 and width 300 give 1310 > 1280, so x becomes 980. Left and top
     * edges aren't checked, and a window larger than the screen gets a negative coordinate.
     */
    public static final Point getValidLocation(Point p, Dimension d) {
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();

        if (p.x+d.width+10 > screenDim.width)
            p.x = screenDim.width - d.width;
        if (p.y+d.height+10 > screenDim.height)
            p.y = screenDim.height - d.height;

        return p;
    }


    /**
     * Same list as the two-argument form, without the network discovery step.
     */
    public final static Vector getServerListFromProperty(Properties p) {
        return getServerListFromProperty(p, null);
    }

    /**
     * Builds an ordered list of server addresses with no repeats after the first entry: the
     * net.nms value first, then net.nms0 to net.nms4 in order, then, when port is given, the host
     * addresses that ConnectionFactory.findServers reports on that port.
     */
    public final static Vector getServerListFromProperty(Properties p, String port) {
        Vector<String> v = new Vector<String>(5);
        //get default server
        String s = "127.0.0.1";

        // Manager._server replaces the loopback default, but a stored net.nms still wins over both
        // through getProperty's default argument.
        if (Manager._server != null)
            s = Manager._server;

        String server = p.getProperty("net.nms", s);

        // The primary entry is always added first; the contains checks below only keep later keys
        // from repeating anything already listed.
        v.addElement(server);

        // Only the suffixes 0 to 4 are read, so a net.nms5 key is ignored; gaps are fine, e.g.
        // net.nms0 and net.nms3 alone give three entries with the primary.
        for (int n=0; n<5; n++) {
            String num = new StringBuffer().append("net.nms").append(Integer.toString(n)).toString();

            if (p.containsKey(num)) {
                server = p.getProperty(num);
                if (v.contains(server) == false) {
                    v.addElement(server);
                }
            }
        }


        // port must parse as an int, or Integer.parseInt throws NumberFormatException to the
        // caller; discovered servers are compared as host address strings, so one already listed
        // by that address isn't added twice.
        if (port != null){
            InetAddress list[] = ConnectionFactory.findServers(Integer.parseInt(port));
            for (int i=0; i<list.length; i++) {
                if (v.contains(list[i].getHostAddress()) == false) {
                    v.addElement(list[i].getHostAddress());
                }
            }
            list = null;
        }

        return v;
    }

    /**
     * Mirrors getServerListFromProperty for resource names: net.resource, or Manager._resource, or
     * the local short host name first, then net.resource0 to net.resource4 without repeats; there
     * is no discovery step.
     */
    public final static Vector getResourceListFromProperty(Properties p) {
        Vector v = new Vector(5);
        String s = null;

        try {
            // Keeps only the part before the first dot, e.g. host name build7.lan becomes build7.
            // If the lookup fails, s stays null, and unless Manager._resource or net.resource
            // supply a value, the first list element is null.
            s = InetAddress.getLocalHost().getHostName();
            int i = s.indexOf('.');
            if(i!=-1) {
                s = s.substring(0,i);
            }
        } catch (UnknownHostException uhe) {
            uhe.printStackTrace();
        }

        // Manager._resource takes precedence over the host name default but not over a stored
        // net.resource.
        if (Manager._resource != null)
            s = Manager._resource;

        String resource = p.getProperty("net.resource", s);

        v.addElement(resource);

        for (int n=0; n<5; n++) {
            String num = new StringBuffer().append("net.resource").append(Integer.toString(n)).toString();

            if (p.containsKey(num)) {
                resource = p.getProperty(num);
                if (v.contains(resource) == false) {
                    v.addElement(resource);
                }
            }
        }

        return v;
    }

     /**
      * A missing key counts as the first time, so a fresh or missing settings file reports true
      * until setFirstTimeIn stores false.
      */
     public final static boolean isFirstTimeIn(Properties p) {
        String btemp;
        btemp = p.getProperty(ID_FIRST_TIME_IN ,"true");
        return(StringUtility.getBoolean(btemp));
     }

     public final static void setFirstTimeIn(Properties p, boolean b) {
        p.put(ID_FIRST_TIME_IN, StringUtility.getBooleanString(b));
    }

    public final static boolean getMinimizeAlerts(Properties p) {
        return (StringUtility.getBoolean(p.getProperty(ID_ALERT_MINIMIZED, "false")));
    }

    public final static void setMinimizeAlerts(Properties p, boolean b) {
        p.put(ID_ALERT_MINIMIZED, StringUtility.getBooleanString(b));
    }

    public final static int getUserClickAction(Properties p) {
        return (Integer.parseInt(p.getProperty(ID_USER_CLICK_ACTION, "0")));
    }

    public final static void setUserClickAction(Properties p, int n) {
        p.put(ID_USER_CLICK_ACTION, Integer.toString(n));
    }

     /**
      * Defaults to true, so the tray icon setting is on until false is stored.
      */
     public final static boolean getShowTrayIcon(Properties p) {
        return (StringUtility.getBoolean(p.getProperty(ID_USE_TRAY, "true")));
    }

     public final  static void setShowTrayIcon(Properties p, boolean b) {
        p.put(ID_USE_TRAY, StringUtility.getBooleanString(b));
    }

    public final static void setShowUserStatusWin(Properties p, int n) {
        p.put(ID_SHOW_STATUS, Integer.toString(n));
    }

    /**
     * Stored as an int rather than a boolean; 0 when unset.
     */
    public final static int getShowUserStatusWin(Properties p) {
      return (Integer.parseInt(p.getProperty(ID_SHOW_STATUS, "0")));
    }

    /**
     * Three sources in order. When net.user.property is present, its value names a JVM system
     * property whose value, or an empty string if that property is unset, replaces net.user in p
     * and is returned, overriding any stored user. Otherwise a stored net.user is returned; if
     * none exists, def is written into p and returned, so the call changes p and a later save
     * keeps def.
     */
    public final static String getStoredUserName(Properties p, String def) {
        if (p.containsKey("net.user.property")) {
            String tmp = System.getProperty(p.getProperty("net.user.property"));
            if (tmp == null) {
                tmp = "";
            }
            p.put("net.user", tmp);
            return tmp;
        }

        if (p.containsKey("net.user")) {
            return (p.getProperty("net.user"));
        } else {
            p.put("net.user", def);
            return def;
        }
    }

    /**
     * Returns the password as held in p, which loadNLProperties has already run through
     * decodeProperties; an empty string when the key is absent.
     */
    public final static String getStoredPassword(Properties p) {
         return (p.getProperty("net.password", ""));
    }

    /**
     * The presence check is made on p, but the value is taken from Manager.NetLertProperties.
     * Without net.proxy.host, Manager.proxyServer is parsed by HostPort with 8080 as its second
     * argument and only the host part is returned; with neither source available, def is returned.
     */
    public final static String getStoredProxyHost(Properties p, String def) {
        String host = def;

        if (p.containsKey("net.proxy.host")) {
            host = Manager.NetLertProperties.getProperty("net.proxy.host");
            return host;
        }
        else if (Manager.proxyServer != null){
            HostPort hostport = new HostPort (Manager.proxyServer,8080);
            return hostport.getHostName();
        }
        else
        return host;
    }

    /**
     * Needs both net.proxy.host and net.proxy.port in p; port text taken from
     * Manager.NetLertProperties that fails to parse is logged through Manager.warning and def is
     * returned. Otherwise, with Manager.proxyServer set, the port comes from HostPort built with
     * def as its second argument.
     */
    public final static int getStoredProxyPort(Properties p, int def) {
        String strp = "";
        int port = def;
        if (p.containsKey("net.proxy.host") && p.containsKey("net.proxy.port")) {
            strp = Manager.NetLertProperties.getProperty("net.proxy.port");
            try {
                port = Integer.parseInt(strp);
            } catch (NumberFormatException nfe) {
                Manager.warning("Invalid Proxy Port : " + strp);
            }
            return port;
        }
        else if (Manager.proxyServer != null){
             HostPort hostport = new HostPort (Manager.proxyServer,def);
             return hostport.getPort();
        }
        else
        return port;
    }

    /**
     * Same precedence as the host: a stored type counts only when a stored host exists too, then
     * Manager.proxyType, then def.
     */
    public final static String getStoredProxyType(Properties p, String def) {
        String type = def;

        if (p.containsKey("net.proxy.host") && p.containsKey("net.proxy.type")) {
            type = Manager.NetLertProperties.getProperty("net.proxy.type");
            return type;
        }
        else if (Manager.proxyType != null) {
            return Manager.proxyType;
        }
        else
           return type;
    }

    /**
     * Once p shows net.use.proxy exists, the value is read from Manager.NetLertProperties and
     * passed with def to the two-argument StringUtility.getBoolean; without the key, def is
     * returned unchanged.
     */
    public final static boolean getStoredUseProxyState(Properties p, boolean def) {

        boolean use = def;

        if (p.containsKey("net.use.proxy")) {
            use = StringUtility.getBoolean(Manager.NetLertProperties.getProperty("net.use.proxy"), def);
            return use;
        }
        else
            return use;
    }

    /**
     * A missing value is first stored as def, so p changes on the first read, just as in
     * getStoredUserName.
     */
    public final static String getShowInvisibleInfoDialog(Properties p, String def) {
        if (p.containsKey("net.infodialog.property")) {
            return p.getProperty("net.infodialog.property");
        } else {
            p.put("net.infodialog.property", def);
            return def;
        }
    }

    /**
     * Stores the password as given; encoding happens only at save time, inside
     * saveNetLertPropertiesNow.
     */
    public final static void setStoredPassword(Properties p, String pass) {
        p.put("net.password", pass);
    }

    public final static void setStoredUsername(Properties p, String user) {
        p.put("net.user", user);
    }

    public final static void setShowInvisibleInfoDialog(Properties p, String value) {
        p.put("net.infodialog.property", value);
    }

    /**
     * Undoes encodeProperties in place on p and returns the same object. It acts only when
     * client.password.encoded is exactly the string true; then net.password and
     * net.proxy.password, each when present, go through StringConverter.decode with _encode_value.
     * A file saved without encoding keeps the flag false, so its passwords are left as stored.
     */
    private final static Properties decodeProperties(Properties p) {
        String enc = p.getProperty(ID_ENCODED, "false");

        if (enc.equals("true") && p.containsKey("net.password")) {
            String tmp = (String)p.get("net.password");
            tmp = StringConverter.decode(tmp, _encode_value);
            p.put("net.password", tmp);
        }

        if (enc.equals("true") && p.containsKey("net.proxy.password")) {
            String dcpass = (String)p.get("net.proxy.password");
            dcpass = StringConverter.decode(dcpass, _encode_value);
            p.put("net.proxy.password", dcpass);
        }

        return p;
    }

    /**
     * Counterpart of decodeProperties, changing p in place and returning it. The encoded flag
     * becomes true only when net.password is present and false otherwise, so the flag follows
     * net.password alone; net.proxy.password is encoded whenever it is present.
     */
    private final static Properties encodeProperties(Properties p) {
        if (p.containsKey("net.password")) {
            String tmp = (String)p.get("net.password");
            tmp = StringConverter.encode(tmp, _encode_value);
            p.put("net.password", tmp);
            p.put(ID_ENCODED, "true");
        } else {
            p.put(ID_ENCODED, "false");
        }

        if (p.containsKey("net.proxy.password")) {
            String ecpass = (String)p.get("net.proxy.password");
            ecpass = StringConverter.encode(ecpass, _encode_value);
            p.put("net.proxy.password", ecpass);
        }

        return p;
    }

    /**
     * Runnable that carries one save request to Manager.worker; it holds the cloned Properties,
     * the file name and both flags until run hands them to saveNetLertPropertiesNow.
     */
    static class SavePropertiesThread implements Runnable {
        private Properties p;
        private String fname;
        boolean remember = true;
        boolean encode = false;

        public SavePropertiesThread(Properties p, String f, boolean b , boolean encode) {
            this.p =p;
            this.fname = f;
            this.remember = b;
            this.encode = encode;
        }

        public void run() {
            saveNetLertPropertiesNow( p,fname,remember,encode );
        }
    }

    /**
     * Saves a clone, never p itself, so removing or encoding the password changes only the copy,
     * and edits the caller makes after queuing can't change what gets written. With Manager.worker
     * present the write runs later on that worker and this returns at once; otherwise it runs on
     * the calling thread. A shallow clone suffices because keys and values are immutable strings.
     */
    public final static void saveNetLertProperties(Properties p, String fname, boolean remember, boolean encode) {
        if(Manager.worker!=null){
            Manager.worker.addRunnable(new SavePropertiesThread((Properties)p.clone(),fname,remember,encode));
        }
        else {
            saveNetLertPropertiesNow( (Properties)p.clone(),fname,remember,encode );
        }

    }

    /**
     * Order matters: the password is dropped before encoding, so with remember false no
     * net.password is written and encodeProperties stores the flag as false. Failures are reported
     * only through Manager.Out; the caller isn't told whether the file was written.
     */
    private static final void saveNetLertPropertiesNow(Properties p, String filename, boolean remember, boolean encode) {
        if (remember == false) {
            p.remove("net.password");
        }

        if (encode) {
            p = encodeProperties(p);
        }

        try {
            File f = new File(filename);

            // FileOutputStream truncates an existing file, so after a successful store the file
            // holds exactly the entries of this copy.
            FileOutputStream out = new FileOutputStream(f);

            p.store(out, null);
            out.flush();
            out.close();

            // Restores decoded passwords in the copy after writing; the caller's object was never
            // encoded because it is a different object.
            if (encode)
                p = decodeProperties(p); //reverse encoding

            Manager.Out("saved local properties file: "+filename);
        } catch (IOException e) {
            Manager.Out("..ERROR Could not save properties file "+filename);
        }
    }


    /**
     * Returns null on any exception while opening or reading, not only on a missing file, so
     * callers must check for null. On success the passwords are decoded before returning, so
     * callers see the decoded values.
     */
    public final static Properties loadNLProperties(String filename) {
        Properties p = new Properties();

        try {
            FileInputStream in = new FileInputStream(filename);
            p.load(in);
            in.close();
        } catch (Exception e) {
            Manager.Out(filename+" file not found");
            return null;
        }

        p = decodeProperties(p);

        return p;
    }

    /**
     * Default 14 from CACHE_DELETE when cache.delete is absent.
     */
    public final static int getCacheDeleteTime(Properties props) {
        String btemp = props.getProperty(ID_CACHE_DELETE, Integer.toString(CACHE_DELETE));
        return(Integer.parseInt(btemp));
    }

    public final static void setCacheDeleteTime(Properties p, int t) {
        setCacheDeleteTime(p, Integer.toString(t));
    }

    /**
     * Stores the text unchecked, so a later getCacheDeleteTime throws if the text isn't a number;
     * the int overload above converts first.
     */
    public final static void setCacheDeleteTime(Properties p, String b) {
        p.put(ID_CACHE_DELETE, b);
    }
    public final static void setTabPlacement(Properties p, String s){
       p.put(ID_TAB_PLACEMENT, s);
    }

    /**
     * Default placement text is Top when nothing has been stored.
     */
    public final static String getTabPlacement(Properties p){
        return(p.getProperty(ID_TAB_PLACEMENT, "Top"));
    }

    /**
     * Defaults to true, so offline alerts are delivered until false is stored.
     */
    public final static boolean getDeliverOldAlertStatus(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(DELIVER_OFFLINE_ALERTS, "true")));
    }

    public final static void setDeliverOldAlertStatus(Properties p, boolean b) {
        p.put(DELIVER_OFFLINE_ALERTS, StringUtility.getBooleanString(b));
    }

    /**
     * Email forwarding defaults to true, while the SMS and pager flags below default to false; the
     * address getters all default to an empty string.
     */
    public final static boolean getForwardEmailStatus(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(FORWARD_EMAIL, "true")));
    }

    public final static void setForwardEmailStatus(Properties p, boolean b) {
        p.put(FORWARD_EMAIL, StringUtility.getBooleanString(b));
    }

    public final static String getForwardEmailAddr(Properties props) {
        return(props.getProperty(FORWARD_EMAIL_ADDR, ""));
    }

    public final static void setForwardEmailAddr(Properties p, String s) {
        p.put(FORWARD_EMAIL_ADDR, s);
    }

    public final static boolean getForwardSMSStatus(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(FORWARD_SMS, "false")));
    }

    public final static void setForwardSMSStatus(Properties p, boolean b) {
        p.put(FORWARD_SMS, StringUtility.getBooleanString(b));
    }

    public final static String getForwardSMSAddr(Properties props) {
        return(props.getProperty(FORWARD_SMS_ADDR, ""));
    }

    public final static void setForwardSMSAddr(Properties p, String s) {
        p.put(FORWARD_SMS_ADDR, s);
    }

    public final static boolean getForwardPagerStatus(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(FORWARD_PAGER, "false")));
    }

    public final static void setForwardPagerStatus(Properties p, boolean b) {
        p.put(FORWARD_PAGER, StringUtility.getBooleanString(b));
    }

    public final static String getForwardPagerAddr(Properties props) {
        return(props.getProperty(FORWARD_PAGER_ADDR, ""));
    }

    public final static void setForwardPagerAddr(Properties p, String s) {
        p.put(FORWARD_PAGER_ADDR, s);
    }

    /**
     * Defaults to true when app.allow is absent.
     */
    public final static boolean getAllowAppStatus(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_ALLOW_APP, "true")));
    }

    public final static void setAllowAppStatus(Properties p, boolean b) {
        p.put(ID_ALLOW_APP, StringUtility.getBooleanString(b));
    }

    /**
     * Ignores p and returns a new Point at (225, 5) on every call.
     */
    public final static Point getDemoWinPoint(Properties p) {
        return(new Point(DEMO_POSX, DEMO_POSY));
    }

    /**
     * Defaults to true, so config access stays allowed until false is stored.
     */
    public final static boolean getConfigAccess(Properties p) {
        String btemp;
        btemp = p.getProperty(ID_CONFIG_ACCESS ,"true");
        return(StringUtility.getBoolean(btemp));
    }


    public final static void setConfigAccess(Properties p, boolean b) {
        p.put(ID_CONFIG_ACCESS, StringUtility.getBooleanString(b));
    }

    /**
     * Pairs with setOfflineStatus; both use the off.setstat key, default false.
     */
    public final static boolean getSetOfflineStatus(Properties p) {
        String btemp;
        btemp = p.getProperty(ID_SET_OFFLINE_STATUS ,"false");
        return(StringUtility.getBoolean(btemp));
    }


    public final static void setOfflineStatus(Properties p, boolean b) {
        p.put(ID_SET_OFFLINE_STATUS, StringUtility.getBooleanString(b));
    }

    public final static void setConfigWindowPoint(Properties props, Point p) {
        props.put(ID_CONFIG_POSX, Integer.toString(p.x));
        props.put(ID_CONFIG_POSY, Integer.toString(p.y));
    }


    /**
     * Reads saved x and y, defaulting to 50 and 50, and passes them through getValidPoint, so an
     * off-screen value comes back as 5.
     */
    public final static Point getConfigWindowPoint(Properties props) {
        String btemp;
        btemp = props.getProperty(ID_CONFIG_POSX ,Integer.toString(CONFIG_POSX));
        int x = Integer.parseInt(btemp);
        btemp = props.getProperty(ID_CONFIG_POSY ,Integer.toString(CONFIG_POSY));
        int y = Integer.parseInt(btemp);
        return(getValidPoint(x, y));
    }

    /**
     * Defaults to true when topic.new.alert is absent.
     */
    public final static boolean isTopicNewMsgAlertEnabled(Properties p) {
        String b = p.getProperty(ID_NEW_TOPIC_ALERTS , "true");
        return(StringUtility.getBoolean(b));
    }

    public final static void setTopicNewMsgAlertEnabled(Properties p, boolean b) {
        p.put(ID_NEW_TOPIC_ALERTS , StringUtility.getBooleanString(b));
    }

    public final static void setTopicWindowPoint(Properties props, Point p) {
        props.put(ID_TOPIC_POSX, Integer.toString(p.x));
        props.put(ID_TOPIC_POSY, Integer.toString(p.y));

    }

    /**
     * size counts topic windows. At 0 or below the saved point is returned unchecked; at 1 it is
     * only screen-checked; above 1, each window adds 20 pixels on both axes before the check.
     * Example with the defaults (5, 400) and size 3: (65, 460), which getValidPoint keeps on a
     * 1280x1024 screen because 65 < 1180 and 460 < 924.
     */
    public final static Point getTopicWindowPoint(Properties props, int size) {
        String btemp;

        btemp = props.getProperty(ID_TOPIC_POSX ,Integer.toString(TOPIC_POSX));
        int x = Integer.parseInt(btemp);
        btemp = props.getProperty(ID_TOPIC_POSY ,Integer.toString(TOPIC_POSY));
        int y = Integer.parseInt(btemp);

        //no topic windows yet
        if (size <= 0) {
            return(new Point(x, y));
        }

        //this topic window is the first one so show it using the
        //saved dimension
        if (size == 1) {
            return(getValidPoint(x, y));
        }

        //there are other topic windows so we use an offset
        return (getValidPoint(x+(size*20),y+(size*20)));
    }

    public final static void setTopicWindowDim(Properties props, Dimension d) {
        props.put(ID_TOPIC_WIDTH, Integer.toString(d.width));
        props.put(ID_TOPIC_HEIGHT, Integer.toString(d.height));
    }


    /**
     * Returns the saved size, default 700 by 240, without checking it against the screen.
     */
    public final static Dimension getTopicWindowDim(Properties props) {
        String btemp;
        btemp = props.getProperty(ID_TOPIC_WIDTH ,Integer.toString(TOPIC_WIDTH));
        int w = Integer.parseInt(btemp);
        btemp = props.getProperty(ID_TOPIC_HEIGHT ,Integer.toString(TOPIC_HEIGHT));
        int h = Integer.parseInt(btemp);
        return(new Dimension(w, h));
    }

    /**
     * Allows the first window unconditionally. Otherwise the stored maximum decides: 0, also the
     * default, means no limit, and any other value allows a new window only while opened is below
     * it. Example with a maximum of 3: opened 2 gives true, opened 3 gives false. A negative
     * stored maximum refuses every positive opened count.
     */
    public final static boolean canOpenTopicWindow(Properties p, int opened) {
        int num;

        if (opened == 0) {
            return(true);
        }

        //get the max # of topic windows allowed
        num = getTopicWindowMax(p);

        if (num == 0) {
            return(true);
        } else {
            return (opened < num);
        }

    }

    public final static void setIdleTime(Properties props, int minutes) {
        props.put(ID_IDLE_TIME, Integer.toString(minutes));
    }

    /**
     * Default 5 when client.idle.wait is absent; getAwayTime below defaults to 30.
     */
    public final static int getIdleTime(Properties props) {
        return(Integer.parseInt(props.getProperty(ID_IDLE_TIME, "5")));
    }

    public final static void setAwayTime(Properties props, int minutes) {
        props.put(ID_AWAY_TIME, Integer.toString(minutes));
    }

    public final static int getAwayTime(Properties props) {
        return(Integer.parseInt(props.getProperty(ID_AWAY_TIME, "30")));
    }

    public final static void setTopicWindowMax(Properties props, int num) {
        props.put(ID_MAX_TOPICS_ALLOWED, Integer.toString(num));
    }

    /**
     * Default 0, which canOpenTopicWindow reads as no limit.
     */
    public final static int getTopicWindowMax(Properties props) {
        return(Integer.parseInt(props.getProperty(ID_MAX_TOPICS_ALLOWED, "0")));
    }

    public final static void setBuddyWatchMax(Properties props, int n) {
        props.put(ID_BUDDY_WATCH_MAX, Integer.toString(n));
    }

    /**
     * Default 50 when comm.watch.max is absent.
     */
    public final static int getBuddyWatchMax(Properties p) {
        String tmp = p.getProperty(ID_BUDDY_WATCH_MAX, "50");
        return(Integer.parseInt(tmp));
    }

    public final static void setBuddyWindowPoint(Properties props, Point p) {
        props.put(ID_BUDDYLIST_POSX, Integer.toString(p.x));
        props.put(ID_BUDDYLIST_POSY, Integer.toString(p.y));
    }

    /**
     * Saved position, default (5, 5), pulled on screen by getValidPoint.
     */
    public final static Point getBuddyWindowPoint(Properties props) {
        String btemp;
        btemp = props.getProperty(ID_BUDDYLIST_POSX ,Integer.toString(BUDDYLIST_POSX));
        int x = Integer.parseInt(btemp);
        btemp = props.getProperty(ID_BUDDYLIST_POSY ,Integer.toString(BUDDYLIST_POSY));
        int y = Integer.parseInt(btemp);
        return(getValidPoint(x, y));
    }

    public final static void setBuddyWindowDim(Properties props, Dimension d) {
        props.put(ID_BUDDYLIST_WIDTH, Integer.toString(d.width));
        props.put(ID_BUDDYLIST_HEIGHT, Integer.toString(d.height));
    }


    /**
     * Saved size, default 240 by 410, returned unchecked.
     */
    public final static Dimension getBuddyWindowDim(Properties props) {
        String btemp;
        btemp = props.getProperty(ID_BUDDYLIST_WIDTH ,Integer.toString(BUDDYLIST_WIDTH));
        int w = Integer.parseInt(btemp);
        btemp = props.getProperty(ID_BUDDYLIST_HEIGHT ,Integer.toString(BUDDYLIST_HEIGHT));
        int h = Integer.parseInt(btemp);
        return(new Dimension(w, h));
    }

    public final static boolean getShowUserStatus(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_SHOW_USER_STATUS, "false")));
    }

    public final static void setShowUserStatus(Properties p, boolean b) {
        p.put(ID_SHOW_USER_STATUS, StringUtility.getBooleanString(b));
    }

    public final static boolean isHideTopicToolsEnabled(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_HIDE_TOPIC_TOOLS, "false")));
    }

    public final static void setHideTopicToolsEnabled(Properties p, boolean b) {
        p.put(ID_HIDE_TOPIC_TOOLS, StringUtility.getBooleanString(b));
    }

    public final static void setChatWindowPoint(Properties props, Point p) {
        props.put(ID_CHAT_POSX, Integer.toString(p.x));
        props.put(ID_CHAT_POSY, Integer.toString(p.y));
    }

    /**
     * Counts differently from getTopicWindowPoint. A negative size returns the saved point
     * unchecked, 0 means the first chat window and gets the saved point checked by getValidPoint,
     * and any larger size n adds n*20 on both axes before the check. Example with the defaults
     * (50, 50) and size 2: (90, 90).
     */
    public final static Point getChatWindowPoint(Properties props, int size) {
        String btemp;

        btemp = props.getProperty(ID_CHAT_POSX ,Integer.toString(CHAT_POSX));
        int x = Integer.parseInt(btemp);
        btemp = props.getProperty(ID_CHAT_POSY ,Integer.toString(CHAT_POSY));
        int y = Integer.parseInt(btemp);

        //return the saved position as is
        if (size < 0) {
            return(new Point(x, y));
        }

        //this is the first chat window
        if (size == 0) {
            return(getValidPoint(x, y));
        }

        //there are other chat windows so we use an offset
        return (getValidPoint(x+(size*20),y+(size*20)));
    }

    public final static void setAlertWindowPoint(Properties props, Point p) {
        props.put(ID_ALERT_POSX, Integer.toString(p.x));
        props.put(ID_ALERT_POSY, Integer.toString(p.y));
    }

    /**
     * Saved alert position, default (5, 5), pulled on screen by getValidPoint.
     */
    public final static Point getAlertWindowPoint(Properties props) {
        String btemp;
        btemp = props.getProperty(ID_ALERT_POSX ,Integer.toString(ALERT_POSX));
        int x = Integer.parseInt(btemp);
        btemp = props.getProperty(ID_ALERT_POSY ,Integer.toString(ALERT_POSY));
        int y = Integer.parseInt(btemp);
        return(getValidPoint(x, y));
    }

    public final static void setAlertWindowDim(Properties props, Dimension d) {
        props.put(ID_ALERT_WIDTH, Integer.toString(d.width));
        props.put(ID_ALERT_HEIGHT, Integer.toString(d.height));
    }


    /**
     * Saved alert size, default 500 by 100, returned unchecked.
     */
    public final static Dimension getAlertWindowDim(Properties props) {
        String btemp;
        btemp = props.getProperty(ID_ALERT_WIDTH ,Integer.toString(ALERT_WIDTH));
        int w = Integer.parseInt(btemp);
        btemp = props.getProperty(ID_ALERT_HEIGHT ,Integer.toString(ALERT_HEIGHT));
        int h = Integer.parseInt(btemp);
        return(new Dimension(w, h));
    }

    public final static void setAddMsgWindowPoint(Properties props, Point p) {
        props.put(ID_ADDMSG_POSX, Integer.toString(p.x));
        props.put(ID_ADDMSG_POSY, Integer.toString(p.y));
    }

    /**
     * Saved position, default (10, 10), pulled on screen by getValidPoint.
     */
    public final static Point getAddMsgWindowPoint(Properties props) {
        String btemp;
        btemp = props.getProperty(ID_ADDMSG_POSX ,Integer.toString(ADDMSG_POSX));
        int x = Integer.parseInt(btemp);
        btemp = props.getProperty(ID_ADDMSG_POSY ,Integer.toString(ADDMSG_POSY));
        int y = Integer.parseInt(btemp);
        return(getValidPoint(x, y));
    }

    /**
     * Defaults to true, so the demo window shows until false is stored.
     */
    public final static boolean getShowDemoStatus(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_SHOW_DEMO, "true")));
    }

    public final static void setShowDemoStatus(Properties p, boolean b) {
        p.put(ID_SHOW_DEMO, StringUtility.getBooleanString(b));
    }

    /**
     * sound.on defaults to true; the per-event getters below don't consult it, and each reads only
     * its own key, also defaulting to true.
     */
    public final static boolean isSoundEnabled(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_USE_SOUND , "true")));
    }

    public final static void setSoundEnabled(Properties p, boolean b) {
        p.put(ID_USE_SOUND , StringUtility.getBooleanString(b));
    }

    public final static boolean isPlaySoundOnSendMessageEnabled(Properties p) {
        return(StringUtility.getBoolean(p.getProperty(ID_PLAY_SOUND_ON_SEND_MESSAGE , "true")));
    }

    public final static void setPlaySoundOnSendMessageEnabled(Properties p, boolean b) {
        p.put(ID_PLAY_SOUND_ON_SEND_MESSAGE , StringUtility.getBooleanString(b));
    }

    public final static boolean isPlaySoundOnReceiveMessageEnabled(Properties p) {
        return(StringUtility.getBoolean(p.getProperty(ID_PLAY_SOUND_ON_RECEIVE_MESSAGE , "true")));
    }

    public final static void setPlaySoundOnReceiveMessageEnabled(Properties p, boolean b) {
        p.put(ID_PLAY_SOUND_ON_RECEIVE_MESSAGE, StringUtility.getBooleanString(b));
    }

    public final static boolean isPlaySoundOnAlertEnabled(Properties p) {
        return(StringUtility.getBoolean(p.getProperty(ID_PLAY_SOUND_ON_ALERT , "true")));
    }

    public final static void setPlaySoundOnAlertEnabled(Properties p, boolean b) {
        p.put(ID_PLAY_SOUND_ON_ALERT, StringUtility.getBooleanString(b));
    }

    public final static boolean isPlaySoundOnStatusChangeEnabled(Properties p) {
        return(StringUtility.getBoolean(p.getProperty(ID_PLAY_SOUND_ON_STATUS_CHANGE , "true")));
    }

    public final static void setPlaySoundOnStatusChangeEnabled(Properties p, boolean b) {
        p.put(ID_PLAY_SOUND_ON_STATUS_CHANGE, StringUtility.getBooleanString(b));
    }

    public final static boolean isPlaySoundOnNewNewsMessageEnabled(Properties p) {
        return(StringUtility.getBoolean(p.getProperty(ID_PLAY_SOUND_ON_NEW_NEWS_MESSAGE , "true")));
    }

    public final static void setPlaySoundOnNewNewsMessageEnabled(Properties p, boolean b) {
        p.put(ID_PLAY_SOUND_ON_NEW_NEWS_MESSAGE,
              StringUtility.getBooleanString(b));
    }

    /**
     * Defaults to false when chat.cust.room is absent.
     */
    public final static boolean getCustomRoomCreation(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_ALLOW_CUSTOM_ROOM_NAME, "false")));
    }

    public final static void setCustomRoomCreation(Properties p, boolean b) {
       p.put(ID_ALLOW_CUSTOM_ROOM_NAME, StringUtility.getBooleanString(b));
    }

    /**
     * The move, close and resize lock flags each default to false and are independent keys.
     */
    public final static boolean isTopicMoveLocked(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_LOCK_TOPIC_MOVE , "false")));
    }

    public final static void setTopicMoveLocked(Properties p, boolean b) {
        p.put(ID_LOCK_TOPIC_MOVE , StringUtility.getBooleanString(b));
    }

    public final static boolean isTopicCloseLocked(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_LOCK_TOPIC_CLOSE , "false")));
    }

    public final static void setTopicCloseLocked(Properties p, boolean b) {
        p.put(ID_LOCK_TOPIC_CLOSE , StringUtility.getBooleanString(b));
    }

    public final static boolean isTopicResizeLocked(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_LOCK_TOPIC_RESIZE , "false")));
    }

    public final static void setTopicResizeLocked(Properties p, boolean b) {
        p.put(ID_LOCK_TOPIC_RESIZE , StringUtility.getBooleanString(b));
    }

    /**
     * Defaults to false; the comm window flag below defaults to true instead.
     */
    public final static boolean getShowCPStatus(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_SHOW_CONTROLPANEL, "false")));
    }

    public final static void setShowCPStatus(Properties p, boolean b) {
        p.put(ID_SHOW_CONTROLPANEL, StringUtility.getBooleanString(b));
    }

    public final static boolean getShowBuddyWin(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_SHOW_BUDDYLIST, "true")));
    }

    public final static void setShowBuddyWin(Properties p, boolean b) {
        p.put(ID_SHOW_BUDDYLIST, StringUtility.getBooleanString(b));
    }

    /**
     * Reads the same key with the same default as getShowTopicEnabled, so the two always return
     * the same value.
     */
    public final static boolean isShowTopicEnabled(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_SHOW_TOPIC, "false")));
    }

    public final static boolean getShowTopicEnabled(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_SHOW_TOPIC, "false")));
    }

    public final static void setShowTopicEnabled(Properties p, boolean b) {
        p.put(ID_SHOW_TOPIC, StringUtility.getBooleanString(b));
    }

    /**
     * Defaults to true when topic.alert.channel is absent.
     */
    public final static boolean isTopicAlertChannelEnabled(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_TOPIC_ALERT_CHANNEL , "true")));
    }

    public final static void setTopicAlertChannelEnabled(Properties p, boolean b) {
        p.put(ID_TOPIC_ALERT_CHANNEL, StringUtility.getBooleanString(b));
    }

    public final static boolean isTopicOnTopEnabled(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_TOPIC_ALWAYS_ON_TOP , "false")));
    }

    public final static void setTopicOnTopEnabled(Properties p, boolean b) {
        p.put(ID_TOPIC_ALWAYS_ON_TOP, StringUtility.getBooleanString(b));
    }

    /**
     * Window on-top flags default to false for the comm and config windows and to true for the
     * alert window.
     */
    public final static boolean getBuddyOnTopStatus(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_BUDDY_ALWAYS_ON_TOP,
                                                          "false")));
    }

    public final static void setBuddyOnTopStatus(Properties p, boolean b) {
        p.put(ID_BUDDY_ALWAYS_ON_TOP, StringUtility.getBooleanString(b));
    }

    public final static boolean getCPOnTopStatus(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_CP_ALWAYS_ON_TOP,
                                                          "false")));
    }

    public final static void setCPOnTopStatus(Properties p, boolean b) {
        p.put(ID_CP_ALWAYS_ON_TOP, StringUtility.getBooleanString(b));
    }

    public final static boolean getAlertOnTopStatus(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_ALERT_ALWAYS_ON_TOP,
                                                          "true")));
    }

    public final static void setAlertOnTopStatus(Properties p, boolean b) {
        p.put(ID_ALERT_ALWAYS_ON_TOP, StringUtility.getBooleanString(b));
    }

    /**
     * Defaults to true; the rotate, scroll and hide-tab flags below default to false.
     */
    public final static boolean isShowTopicAlertEnabled(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_SHOW_TOPIC_ALERTS , "true")));
    }

    public final static void setShowTopicAlertEnabled(Properties p, boolean b) {
        p.put(ID_SHOW_TOPIC_ALERTS, StringUtility.getBooleanString(b));
    }

    public final static boolean isRotateTopicEnabled(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_ROTATE_TOPICS, "false")));
    }

    public final static void setRotateTopicEnabled(Properties p, boolean b) {
        p.put(ID_ROTATE_TOPICS, StringUtility.getBooleanString(b));
    }

    public final static boolean isScrollTopicEnabled(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_SCROLL_TOPIC, "false")));
    }

    public final static void setScrollTopicEnabled(Properties p, boolean b) {
        p.put(ID_SCROLL_TOPIC, StringUtility.getBooleanString(b));
    }

    public final static boolean isHideTopicTabEnabled(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_HIDE_TOPIC_TABS, "false")));
    }

    public final static void setHideTopicTabEnabled(Properties p, boolean b) {
        p.put(ID_HIDE_TOPIC_TABS, StringUtility.getBooleanString(b));
    }

    /**
     * Default 10000 from SCROLL_INTERVAL when topic.scroll.interval is absent.
     */
    public final static int getTopicScrollInterval(Properties props) {
        String btemp;
        btemp = props.getProperty(ID_SCROLL_INTERVAL, Integer.toString(SCROLL_INTERVAL));
        return(Integer.parseInt(btemp));
    }

    public final static void setTopicScrollInterval(Properties p, int interval) {
        p.put(ID_SCROLL_INTERVAL, String.valueOf(interval));
    }

    /**
     * Defaults to true; this class has no setter for update.request.
     */
    public final static boolean getUpdateRequestStatus(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_SHOW_UPDATE_CONFIRM, "true")));
    }


    /**
     * Defaults to true when addmsg.show.status is absent.
     */
    public final static boolean getShowMsgStatus(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_SHOW_MSGSTATUS, "true")));
    }

    public final static void setShowMsgStatus(Properties p, boolean b) {
        p.put(ID_SHOW_MSGSTATUS, StringUtility.getBooleanString(b));
    }

    /**
     * Both cache storage flags default to true and are stored under separate keys.
     */
    public final static boolean getStoreLocalCacheStatus(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_STORE_LOCAL_CACHE, "true")));
    }

    public final static void setStoreLocalCacheStatus(Properties p, boolean b) {
        p.put(ID_STORE_LOCAL_CACHE, StringUtility.getBooleanString(b));
    }

    public final static boolean getStoreServerCacheStatus(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_STORE_SERVER_CACHE, "true")));
    }

    public final static void setStoreServerCacheStatus(Properties p, boolean b) {
        p.put(ID_STORE_SERVER_CACHE, StringUtility.getBooleanString(b));
    }

    /**
     * Default 10 when comm.font.size is absent; the setter below stores text unchecked, so a
     * non-numeric size makes this throw.
     */
    public final static int getCommunicatorFontSize(Properties p) {
        return(Integer.parseInt(p.getProperty(ID_BUDDYLIST_FONT_SIZE, "10")));
    }

    public final static void setCommunicatorFontSize(Properties p, String s) {
        p.put(ID_BUDDYLIST_FONT_SIZE, s);
    }

    /**
     * Colors are stored as the signed int from getRGB, e.g. black as -16777216; new Color(int)
     * uses only the low 24 bits and sets alpha to 255, so any transparency is dropped on the round
     * trip.
     */
    public final static Color getCommunicatorFontColor(Properties p) {
        return (new Color(Integer.parseInt(p.getProperty(ID_BUDDYLIST_FONT_COLOR,
                                                         Integer.toString(Color.black.getRGB())))));
    }

    public final static void setCommunicatorFontColor(Properties p, Color c) {
        p.put(ID_BUDDYLIST_FONT_COLOR, Integer.toString(c.getRGB()));
    }

    /**
     * The chat display flags here and below default to true when absent.
     */
    public final static boolean getChatTab(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_CHAT_TAB, "true")));
    }

    public final static void setChatTab(Properties p, boolean b) {
        p.put(ID_CHAT_TAB, StringUtility.getBooleanString(b));
    }

    public final static boolean getEmailArchive(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_EMAIL_ARCHIVE, "true")));
    }

    public final static void setEmailArchive(Properties p, boolean b) {
        p.put(ID_EMAIL_ARCHIVE, StringUtility.getBooleanString(b));
    }

    public final static boolean getParticipantList(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_CHAT_PARTICIPANT_LIST, "true")));
    }

    public final static void setParticipantList(Properties p, boolean b) {
        p.put(ID_CHAT_PARTICIPANT_LIST, StringUtility.getBooleanString(b));
    }

    public final static boolean getToolBarVisible(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_CHAT_TOOLBAR_VISIBLE, "true")));
    }

    public final static void setToolBarVisible(Properties p, boolean b) {
        p.put(ID_CHAT_TOOLBAR_VISIBLE, StringUtility.getBooleanString(b));
    }

    public final static boolean getChatEnterSend(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_CHAT_ENTER_SEND, "true")));
    }

    public final static void setChatEnterSend(Properties p, boolean b) {
        p.put(ID_CHAT_ENTER_SEND, StringUtility.getBooleanString(b));
    }

    /**
     * Default 12 when chat.font.size is absent; setChatFontSize stores text unchecked.
     */
    public final static int getChatFontSize(Properties props) {
        return(Integer.parseInt(props.getProperty(ID_CHAT_FONT_SIZE, "12")));
    }

     public final static void setChatFontSize(Properties p, String s) {
        p.put(ID_CHAT_FONT_SIZE, s);
    }


    public final static boolean getTimeStampVisible(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_CHAT_TIMESTAMP_VISIBLE, "true")));
    }

    public final static void setTimeStampVisible(Properties p, boolean b) {
        p.put(ID_CHAT_TIMESTAMP_VISIBLE, StringUtility.getBooleanString(b));
    }

    /**
     * Same storage as the communicator color: getRGB int, default black, alpha dropped on read.
     */
    public final static Color getChatFontColor(Properties p) {
        return (new Color(Integer.parseInt(p.getProperty(ID_CHAT_FONT_COLOR, Integer.toString(Color.black.getRGB())))));
    }

    public final static void setChatFontColor(Properties p, Color c) {
        p.put(ID_CHAT_FONT_COLOR, Integer.toString(c.getRGB()));
    }

    public final static void setContactListSize(Properties p, String s) {
        p.put(ID_CONTACT_FONT_SIZE, s);
    }



    public final static void setContactListFontColor(Properties p, Color c) {
        p.put(ID_CONTACT_FONT_COLOR, Integer.toString(c.getRGB()));
    }

    /**
     * Default 12 when contact.font.size is absent.
     */
    public final static int getContactListSize(Properties p) {
        return (Integer.parseInt(p.getProperty(ID_CONTACT_FONT_SIZE, "12")));
    }

    /**
     * Empty string when no texture has been stored.
     */
    public final static String getBackgroundTexture(Properties p) {
        return (p.getProperty(ID_BACKGROUND_TEXTURE, ""));
    }

     public final static void setBackgroundRDBImage(Properties p, boolean b) {
        p.put(ID_BACKGROUND_RDBIMAGE, StringUtility.getBooleanString(b));
    }



    public final static void setBackgroundRDBTexture(Properties p, boolean b) {
        p.put(ID_BACKGROUND_RDBTEXTURE, StringUtility.getBooleanString(b));
    }



    /**
     * Both radio-button flags default to true when their keys are absent.
     */
    public final static boolean getBackgroundRDBTexture(Properties p) {
        return (StringUtility.getBoolean(p.getProperty(ID_BACKGROUND_RDBTEXTURE, "true")));
    }

    public final static boolean getBackgroundRDBImage(Properties p) {
        return (StringUtility.getBoolean(p.getProperty(ID_BACKGROUND_RDBIMAGE, "true")));
    }


    public final static void setBackgroundTexture(Properties p, String s) {
        p.put(ID_BACKGROUND_TEXTURE, s);
    }

    /**
     * Falls back to the name Sunset when no image has been stored.
     */
    public final static String getBackgroundImage(Properties p) {
        // The image is stored by name, as setBackgroundImage writes it.
        return (p.getProperty(ID_BACKGROUND_IMAGE, "Sunset"));
    }

    public final static void setBackgroundImage(Properties p, String s) {
        p.put(ID_BACKGROUND_IMAGE, s);
    }

    public final static String getOrphansFolder(Properties p){
        return p.getProperty(ID_ORPHANS_FOLDER);//null by default
    }

    /**
     * null removes the key instead of storing it, because Properties inherits Hashtable.put, which
     * throws NullPointerException on a null value; getOrphansFolder then returns null again.
     */
    public final static void setOrphansFolder(Properties p, String s){
        if(s==null){
            p.remove(ID_ORPHANS_FOLDER);
        }
        else{
            p.put(ID_ORPHANS_FOLDER, s);
        }

    }

    /**
     * Same storage as the chat color: getRGB int, default black, alpha dropped on read.
     */
    public final static Color getContactListFontColor(Properties p) {
        return (new Color(Integer.parseInt(p.getProperty(ID_CONTACT_FONT_COLOR, Integer.toString(Color.black.getRGB())))));
    }

    /**
     * Toolbar and status bar default to visible; the status bar sits below the contacts unless the
     * above-contacts flag is set.
     */
    public final static boolean getShowToolBar(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_VIEW_SHOW_TOOLBAR, "true")));
    }

    public final static void setShowToolBar(Properties props, boolean b) {
        props.put(ID_VIEW_SHOW_TOOLBAR, StringUtility.getBooleanString(b));
    }

    public final static boolean getShowStatusBar(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_VIEW_SHOW_STATUSBAR, "true")));
    }

    public final static void setShowStatusBar(Properties props, boolean b) {
        props.put(ID_VIEW_SHOW_STATUSBAR, StringUtility.getBooleanString(b));
    }

    public final static boolean getShowStatusBarAboveContacts(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_VIEW_SHOW_STATUSBAR_ABOVE_CONTACTS, "false")));
    }

    public final static void setShowStatusBarAboveContacts(Properties props, boolean b) {
        props.put(ID_VIEW_SHOW_STATUSBAR_ABOVE_CONTACTS, StringUtility.getBooleanString(b));
    }


    /**
     * Only-online defaults to false, while only-offline and pending contacts default to true.
     */
    public final static boolean getShowOnlyOnlineContacts(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_VIEW_SHOW_ONLY_ONLINE, "false")));
    }

    public final static void setShowOnlyOnlineContacts(Properties props, boolean b) {
        props.put(ID_VIEW_SHOW_ONLY_ONLINE, StringUtility.getBooleanString(b));
    }

    public final static boolean getShowOnlyOfflineContacts(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_VIEW_SHOW_ONLY_OFFLINE, "true")));
    }

    public final static void setShowOnlyOfflineContacts(Properties props, boolean b) {
        props.put(ID_VIEW_SHOW_ONLY_OFFLINE, StringUtility.getBooleanString(b));
    }

    public final static void setShowPendingContacts(Properties props, boolean b) {
        props.put(ID_VIEW_SHOW_PENDING_CONTACTS, StringUtility.getBooleanString(b));
    }

    public final static boolean getShowPendingContacts(Properties props) {
        return(StringUtility.getBoolean(props.getProperty(ID_VIEW_SHOW_PENDING_CONTACTS, "true")));
    }

    /**
     * Returns 5, the count of custom status slots.
     */
    public final static int getMaxCustomStatus() {
        return(iIMPropsUtil.ID_MAX_CUSTOM_STATUS);
    }

    /**
     * Returns the separator text; no method here splits or joins with it.
     */
    public final static String getCustomStatusSeparator() {
        return(iIMPropsUtil.ID_CUSTOM_STATUS_SEPARATOR);
    }

    /**
     * Slots live under comm.custom.status.N, e.g. index 2 reads comm.custom.status.2. Indexes
     * outside 0 to 4 and unset slots both return null.
     */
    public final static String getCustomUserStatus(Properties p, int i) {
        if ((i > -1) && (i < iIMPropsUtil.ID_MAX_CUSTOM_STATUS)) {
               return(p.getProperty(iIMPropsUtil.ID_CUSTOM_STATUS +"."+ i));
          }
        return(null);
    }

    /**
     * Returns true only when the message was stored: a null message or an index outside 0 to 4
     * leaves p unchanged and returns false. An empty string is stored like any other text.
     */
    public final static boolean setCustomUserStatus(Properties p, int i, String statusMsg) {
        if (statusMsg ==null) {
            return(false);
        }

        if ((i > -1) && (i < iIMPropsUtil.ID_MAX_CUSTOM_STATUS)) {
               p.put(iIMPropsUtil.ID_CUSTOM_STATUS +"."+ i, statusMsg);
               return(true);
          }
        return(false);
    }

    /**
     * Defaults to false when comm.hide.when.minimized is absent.
     */
    public final static boolean getHideWhenMinimizedStatus(Properties p) {
        return (StringUtility.getBoolean(p.getProperty(ID_HIDE_WHEN_MINIMIZED, "false")));
    }

    public final static void setHideWhenMinimizedStatus(Properties p, boolean b) {
        p.put(ID_HIDE_WHEN_MINIMIZED, StringUtility.getBooleanString(b));
    }

    /**
     * Defaults to false when alert.request.delivery.status is absent.
     */
    public final static boolean getRequestAlertDeliveryStatus(Properties p) {
        return (StringUtility.getBoolean(p.getProperty(ID_ALERT_REQUEST_DELIVERY_STATUS, "false")));
    }

    public final static void setRequestAlertDeliveryStatus(Properties p, boolean b) {
        p.put(ID_ALERT_REQUEST_DELIVERY_STATUS, StringUtility.getBooleanString(b));
    }

    /**
     * Tests bit 1 of archive.options, with 1 as the default, so archiving counts as on when the
     * key is absent. The stored -1 that getArchiveOptions treats as default has every bit set, so
     * it also reads as enabled.
     */
    public final static boolean isArchiveEnabled(Properties p) {
        return ((Integer.parseInt(p.getProperty(ID_ARCHIVE_OPTIONS, String.valueOf(ID_ARCHIVE_ENABLED))) & ID_ARCHIVE_ENABLED) != 0);
    }

    /**
     * Read-modify-write through getArchiveOptions, so an absent or -1 value is first expanded to
     * 31 and then written back explicitly. Example: stored 30 with enabling gives 31; stored 31
     * with disabling gives 30, keeping the other option bits.
     */
    public final static void setArchiveEnabled(Properties p, boolean b) {
        if (b) {
            p.put(ID_ARCHIVE_OPTIONS, String.valueOf(getArchiveOptions(p) | ID_ARCHIVE_ENABLED));
        } else {
            p.put(ID_ARCHIVE_OPTIONS, String.valueOf(getArchiveOptions(p) & ~ID_ARCHIVE_ENABLED));
        }
    }


    /**
     * A missing key and the value -1 both map to 31, every option plus the enabled bit. Otherwise
     * the stored number is returned as is; the default in the second getProperty can't apply there
     * because the key is known to exist.
     */
    public final static int getArchiveOptions(Properties p) {
	    if ((p.getProperty(ID_ARCHIVE_OPTIONS) == null) ||
	        (Integer.parseInt(p.getProperty(ID_ARCHIVE_OPTIONS)) == -1)) //-1 means use the default
	    {
		    return(ID_ARCHIVE_ENABLED | ID_ARCHIVE_EVERYTHING);
	    }
	    else {
               return (Integer.parseInt(p.getProperty(ID_ARCHIVE_OPTIONS, String.valueOf(ID_ARCHIVE_ENABLED | ID_ARCHIVE_EVERYTHING))));
        }
    }

    /**
     * option may be one flag or an OR of flags; values above 30 are ignored without change, which
     * also turns away 31. Example: with options 31, clearing ID_ARCHIVE_POLLS_ENABLED (8) stores
     * 23.
     */
    public final static void setArchiveOptionEnabled(Properties p, int option, boolean b) {
        if (option <= ID_ARCHIVE_EVERYTHING) {
            if (b) {
                p.put(ID_ARCHIVE_OPTIONS, String.valueOf(getArchiveOptions(p) | option));
            } else {
                p.put(ID_ARCHIVE_OPTIONS, String.valueOf(getArchiveOptions(p) & ~option));
            }
        }
    }

    /**
     * Every bit of option must be set. When the key is absent, the default is option itself, so
     * each option reads as enabled until a value is stored; a stored -1 isn't special-cased here
     * but passes because -1 has every bit set.
     */
    public final static boolean isArchiveOptionEnabled(Properties p, int option) {
        return ((Integer.parseInt(p.getProperty(ID_ARCHIVE_OPTIONS, String.valueOf(option))) & option) == option);
    }

    /**
     * Default 0, meaning no calendar bits set.
     */
    public final static int getCalendarOptions(Properties p) {
        String s = p.getProperty(ID_CALENDAR_OPTIONS, "0");
        return Integer.parseInt(s);
    }

    /**
     * Changes only bit 1, e.g. options 2 with reminder on become 3, and 3 with it off become 2, so
     * the notification bit is kept.
     */
    public final static void setCalendarReminder(Properties p, boolean b) {
        int current = getCalendarOptions(p);
        if( b ) {
            p.put(ID_CALENDAR_OPTIONS, String.valueOf(current | ID_CALENDAR_REMINDER));
        } else {
            p.put(ID_CALENDAR_OPTIONS, String.valueOf(current & ~ID_CALENDAR_REMINDER));
        }
    }

    /**
     * True when bit 1 is set; false for the default 0.
     */
    public final static boolean getCalendarReminder(Properties p) {
        return ( (getCalendarOptions(p) & ID_CALENDAR_REMINDER) != 0);
    }


        /**
         * Keys for automatic contact handling: two boolean flags and the folder name used by the
         * add-contact accessors below.
         */
        public final static String   ADVANCED_AUTOMATIC_APPROVE    = "advanced.automatic.approverequest" ;
        public final static String   ADVANCED_AUTOMATIC_NEWCONTACT = "advanced.automatic.addnewcontact" ;
        public final static String   ADVANCED_ADD_NEWCONTACT       = "advanced.add.newcontact";


           /**
            * Automatic approve and automatic add both default to false when their keys are absent.
            */
           public final static void setAutomaticApproveRequestEnabled(Properties p, boolean b) {
            p.put(ADVANCED_AUTOMATIC_APPROVE  , StringUtility.getBooleanString(b));
        }
           public final static boolean isAutomaticApproveRequestEnabled(Properties props) {
            return StringUtility.getBoolean(props.getProperty(ADVANCED_AUTOMATIC_APPROVE  , "false"));
        }

           public final static void setAutomaticAddContactEnabled(Properties p, boolean b) {
            p.put(ADVANCED_AUTOMATIC_NEWCONTACT, StringUtility.getBooleanString(b));
        }
           public final static boolean isAutomaticAddContactEnabled(Properties props) {
            return StringUtility.getBoolean(props.getProperty(ADVANCED_AUTOMATIC_NEWCONTACT,"false"));
        }


          public final static void setAddContactFolder(Properties p, String s) {
            p.put(ADVANCED_ADD_NEWCONTACT, s);
        }
         /**
          * Empty string when no folder has been stored.
          */
         public final static String getAddContactFolder(Properties props) {
            return props.getProperty(ADVANCED_ADD_NEWCONTACT, "");
        }

        //online priority
        public final static String ADVANCED_PRIORITY_ONLINE= "advanced.priority.online" ;//true/false
        /**
         * Each presence state has a pair of keys: an advanced.priority flag that says whether a
         * custom priority is in use, default false, and a session.priority integer that holds it,
         * default 0.
         */
        public final static String SESSION_PRIORITY_ONLINE= "session.priority.online" ;


            public final static boolean isOnlinePriorityEnabled(Properties props) {
            return StringUtility.getBoolean(props.getProperty(ADVANCED_PRIORITY_ONLINE, "false"));
        }

            public final static void setOnlinePriorityEnabled(Properties p, boolean b) {
            p.put(ADVANCED_PRIORITY_ONLINE, StringUtility.getBooleanString(b));
        }

            public final static void setOnlinePriority(Properties p, int i) {
            p.put(SESSION_PRIORITY_ONLINE, String.valueOf(i));
        }


         /**
          * Default 0 when session.priority.online is absent; non-numeric text throws.
          */
         public final static int getOnlinePriority(Properties props) {
          return(Integer.parseInt(props.getProperty(SESSION_PRIORITY_ONLINE ,"0")));

        }



        //IDLE priority
	    public final static String ADVANCED_PRIORITY_IDLE = "advanced.priority.idle" ;//true/false
        /**
         * Idle state uses the same flag and integer pair as online, with the same defaults.
         */
        public final static String SESSION_PRIORITY_IDLE  = "session.priority.idle" ;


            public final static boolean isIdlePriorityEnabled(Properties props) {
            return StringUtility.getBoolean(props.getProperty(ADVANCED_PRIORITY_IDLE , "false"));
        }

            public final static void setIdlePriorityEnabled(Properties p, boolean b) {
            p.put(ADVANCED_PRIORITY_IDLE , StringUtility.getBooleanString(b));
        }

            public final static void setIdlePriority(Properties p, int i) {
            p.put(SESSION_PRIORITY_IDLE, String.valueOf(i));
        }


            /**
             * Default 0 when session.priority.idle is absent.
             */
            public final static int getIdlePriority(Properties props) {
            return(Integer.parseInt(props.getProperty(SESSION_PRIORITY_IDLE ,"0")));

      }

        //AWAY priority
        public final static String ADVANCED_PRIORITY_AWAY = "advanced.priority.away" ;//true/false
        /**
         * Away state uses the same flag and integer pair, defaults false and 0.
         */
        public final static String SESSION_PRIORITY_AWAY  = "session.priority.away" ;

            public final static boolean isAwayPriorityEnabled(Properties props) {
            return StringUtility.getBoolean(props.getProperty( ADVANCED_PRIORITY_AWAY , "false"));
        }

            public final static void setAwayPriorityEnabled(Properties p, boolean b) {
            p.put(ADVANCED_PRIORITY_AWAY , StringUtility.getBooleanString(b));
        }

            public final static void setAwayPriority(Properties p, int i) {
            p.put(SESSION_PRIORITY_AWAY, String.valueOf(i));
        }


            /**
             * Default 0 when session.priority.away is absent.
             */
            public final static int getAwayPriority(Properties props) {
            return(Integer.parseInt(props.getProperty(SESSION_PRIORITY_AWAY ,"0")));

      }

        //DND priority

        public final static String ADVANCED_PRIORITY_DND = "advanced.priority.dnd" ;//true/false
        /**
         * Do-not-disturb state uses the same flag and integer pair, defaults false and 0.
         */
        public final static String SESSION_PRIORITY_DND  = "session.priority.dnd" ;


            public final static boolean isDNDPriorityEnabled(Properties props) {
            return StringUtility.getBoolean(props.getProperty( ADVANCED_PRIORITY_DND , "false"));
        }

            public final static void setDNDPriorityEnabled(Properties p, boolean b) {
            p.put(ADVANCED_PRIORITY_DND , StringUtility.getBooleanString(b));
        }

            public final static void setDNDPriority(Properties p, int i) {
            p.put(SESSION_PRIORITY_DND, String.valueOf(i));
        }


            /**
             * Default 0 when session.priority.dnd is absent; non-numeric text throws
             * NumberFormatException.
             */
            public final static int getDNDPriority(Properties props) {
            return(Integer.parseInt(props.getProperty(SESSION_PRIORITY_DND ,"0")));

      }
}

/*
 * Loads and caches the Swing icons the client shows. These are presence and folder icons chosen by
 * an int constant, the application icon, and background texture icons named in a
 * bgstyles.properties resource. Each lookup tries a branded classpath resource first and then a
 * path under a default directory. Icons are kept in static fields or in the _bgIcons map, so
 * repeated lookups of a found image reuse one instance. Background names, their file names and the
 * palette column and row preferences all come from one parse of the properties file, triggered by
 * the first background call.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.Manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * Manages the icon images used through out the application modules.
 */
public class SwingImageManager {
	/**
	 * Each cached icon stays null until the first getIcon(int, Object) call for its type loads it.
	 */
	private static ImageIcon iconOnline = null;
	private static ImageIcon iconJustOnline = null;
	private static ImageIcon iconOffline = null;
	private static ImageIcon iconJustOffline = null;
	private static ImageIcon iconFolder_Col = null;
	private static ImageIcon iconFolder_Exp = null;
	private static ImageIcon iconServerGroup = null;

	private static ImageIcon iconOfflineFwd = null;
	private static ImageIcon iconError = null;

	private static ImageIcon iconIdle = null;
	private static ImageIcon iconAway = null;

	private static ImageIcon iconPending = null;
	private static ImageIcon iconBusy = null;
	private static ImageIcon iconChat = null;

	/**
	 * Type codes for getIcon(int, Object). Code 11 is unused, and JUST_ONLINE, JUST_OFFLINE,
	 * OFFLINE_FWD and CHAT have no case there, so they get the offline icon.
	 */
	public static final int STATUS_ICON_ONLINE = 0;
	public static final int STATUS_ICON_JUST_ONLINE = 1;
	public static final int STATUS_ICON_OFFLINE = 2;
	public static final int STATUS_ICON_JUST_OFFLINE = 3;
	public static final int STATUS_ICON_OFFLINE_FWD = 4;

	public static final int STATUS_ICON_IDLE = 5;
	public static final int STATUS_ICON_AWAY = 6;

	public static final int USER_ICON_FOLDER_COL = 7;
	public static final int USER_ICON_FOLDER_EXP = 8;
	public static final int USER_SERVER_GROUP = 9;

	public static final int STATUS_ICON_PENDING = 10;
	public static final int STATUS_ICON_BUSY = 12;
	public static final int STATUS_ICON_CHAT = 13;

	/**
	 * Set when an icon path and its fallback are both missing and the blank placeholder is used
	 * instead; nothing in this class resets it.
	 */
	static boolean _errorIconLoaded = false;

	/**
	 * _bgPltTexIcons parallels _bgPltTextStylesList index by index. _bgStylesMap holds every
	 * name=value pair from bgstyles.properties, and _bgIcons caches loaded background icons by
	 * style name.
	 */
	private static ImageIcon _bgPltTexIcons[] = null;
    private static ArrayList _bgPltTextStylesList = null;
    private static HashMap _bgStylesMap = null;
    private static HashMap _bgIcons = new HashMap();
    
    /**
     * A palette texture name "bgplt_tex_X" maps to the full texture "bg_tex_X"; the cols and rows
     * keys hold the palette grid size as text.
     */
    private static final String PREFIX_BGPLT_TEX = "bgplt_tex_";
    private static final String PREFIX_BG_TEX = "bg_tex_";
    private static final String COLS_BGPLT_TEX = "cols_bgplt_tex";
    private static final String ROWS_BGPLT_TEX = "rows_bgplt_tex";

	/**
	 * The first call for a type resolves the branded and default paths against owner's class;
	 * later calls return the cached icon and ignore owner. The server group icon has no default
	 * path.
	 */
	public static final ImageIcon getIcon(int type, Object owner) {
		switch (type) {
			case STATUS_ICON_ONLINE:
				if (iconOnline == null)
					iconOnline = getIcon("/com/sun/im/desktop/presenceicons/cl_online.png", "/com/sun/im/desktop/default/presenceicons/cl_online.png", owner);
				return iconOnline;
			case STATUS_ICON_OFFLINE:
				if (iconOffline == null)
					iconOffline = getIcon("/com/sun/im/desktop/presenceicons/cl_offline.png", "/com/sun/im/desktop/default/presenceicons/cl_offline.png", owner);
				return iconOffline;
			case STATUS_ICON_IDLE:
				if (iconIdle == null)
					iconIdle = getIcon("/com/sun/im/desktop/presenceicons/cl_idle.png", "/com/sun/im/desktop/default/presenceicons/cl_idle.png", owner);
				return iconIdle;
			case STATUS_ICON_AWAY:
				if (iconAway == null)
					iconAway = getIcon("/com/sun/im/desktop/presenceicons/cl_away.png", "/com/sun/im/desktop/default/presenceicons/cl_away.png", owner);
				return iconAway;
			case USER_ICON_FOLDER_COL:
				if (iconFolder_Col == null)
					iconFolder_Col = getIcon("/com/sun/im/desktop/brand/cl_folder_closed.png", "/com/sun/im/desktop/default/brand/cl_folder_closed.png", owner);
				return iconFolder_Col;
			case USER_ICON_FOLDER_EXP:
				if (iconFolder_Exp == null)
					iconFolder_Exp = getIcon("/com/sun/im/desktop/brand/cl_folder_open.png", "/com/sun/im/desktop/default/brand/cl_folder_open.png", owner);
				return iconFolder_Exp;
			case USER_SERVER_GROUP:
				if (iconServerGroup == null)
					iconServerGroup = getIcon("/com/meltatra/im/client/images/sr_group.png", owner);
				return iconServerGroup;
			case STATUS_ICON_PENDING:
				if (iconPending == null)
					iconPending = getIcon("/com/sun/im/desktop/presenceicons/cl_pending.png", "/com/sun/im/desktop/default/presenceicons/cl_pending.png", owner);
				return iconPending;
			case STATUS_ICON_BUSY:
				if (iconBusy == null)
					iconBusy = getIcon("/com/sun/im/desktop/presenceicons/cl_dnd.png", "/com/sun/im/desktop/default/presenceicons/cl_dnd.png", owner);
				return iconBusy;
			default:
				if (iconOffline == null)
					iconOffline = getIcon("/com/sun/im/desktop/presenceicons/cl_offline.png", "/com/sun/im/desktop/default/presenceicons/cl_offline.png", owner);
				return iconOffline;
		}
	}

	public static final void flushIcon(String path) {
		// Builds an ImageIcon from a file path and flushes its image, releasing the resources held
		// for that image.
		ImageIcon icon = new ImageIcon(path);
		if (icon != null)
			icon.getImage().flush();
	}

	public static final ImageIcon getIcon(String path, Object owner) {
		return getIcon(path, null, owner);
	}

	/**
	 * Lookup order is path, then pathDefault if given, then the blank placeholder image. Paths are
	 * resolved through owner's class, and the leading "/" makes them absolute on the classpath. If
	 * even the placeholder is missing the result is null.
	 */
	public static final ImageIcon getIcon(String path, String pathDefault, Object owner) {

		URL u = owner.getClass().getResource(path);
		if (u == null && pathDefault != null)
			u = owner.getClass().getResource(pathDefault);
		if (u == null) {
			System.out.println("Error: icon not found: " + path + " [" + pathDefault + "]");
			_errorIconLoaded = true;
			URL uErr = owner.getClass().getResource("/com/meltatra/im/client/images/cp_blank.gif");
			return getIcon(uErr);
		}
		return getIcon(u);
	}
	
	/**
	 * Same two-step lookup as getIcon, but returns the URL itself, or null, with no placeholder
	 * and no error flag.
	 */
	public static final URL getImageURL(String path, String pathDefault, Object owner) {
        URL u = owner.getClass().getResource(path);
        if (u == null && pathDefault != null)
            u = owner.getClass().getResource(pathDefault);
		return u;
	}
	public static final ImageIcon getAppIcon( Object owner){
		return getIcon("/com/sun/im/desktop/brand/im_app_icon_16.png", "/com/sun/im/desktop/default/brand/sunIM.png", owner);
	}

	public static final ImageIcon getIcon(URL url) {
		if (url == null)
			return null;
		return new ImageIcon(url);
	}
    
    /**
     * Maps the style name to a file name through the properties map, then tries the branded
     * bgstyles directory before the default one. The name doubles as the icon's description.
     * Returns null for an unknown name or a missing file.
     */
    private static ImageIcon _loadBgIcon(String bgName) {
        if (_bgStylesMap == null) _initBgStyles();
        String fileName = (String) _bgStylesMap.get(bgName);
        if (fileName != null) {
            URL url = SwingImageManager.class.getResource("/com/sun/im/desktop/brand/bgstyles/" + fileName);
            if (url == null) {
                url = SwingImageManager.class.getResource("/com/sun/im/desktop/default/brand/bgstyles/" + fileName);
            }
            if ( url != null) {
                return new ImageIcon(url, bgName);
            }
        }
        return null;
    }
    
    public static ImageIcon[] getBgPltTexIcons() {
        // Built on the first call and returned as the same array afterwards, so all callers share
        // it.
        if (_bgPltTexIcons == null) _initBgPltTextIcons();
        return _bgPltTexIcons;
    }
    
    private static void _initBgPltTextIcons() {
        // Reading the properties here also fills the palette name list used below. Slots whose
        // image cannot be found stay null, which keeps the indexes aligned with the list.
        if (_bgPltTextStylesList == null) _initBgStyles();
        
        int size = _bgPltTextStylesList.size();
        _bgPltTexIcons = new ImageIcon[size];
        for (int i = 0; i < size; i++) {
            _bgPltTexIcons[i] = getBgIcon((String)_bgPltTextStylesList.get(i));
        }
    }
    
    public static ImageIcon getBgIcon(String bgName) {
        ImageIcon icon = (ImageIcon)_bgIcons.get(bgName);
        if (icon == null) {
            icon = _loadBgIcon(bgName);
            // A failed load stores null, which get() cannot tell apart from an absent key, so a
            // missing style is retried on every call.
            _bgIcons.put(bgName, icon);
        }
        return icon;
    }
    
    public static ImageIcon getBgPatternIcon(String patName) {
		ImageIcon icon = null;
        String patName2 = patName;
		// Example: "bgplt_tex_wood" first tries "bg_tex_wood" and falls back to "bgplt_tex_wood"
		// itself if that has no icon. Other names are looked up unchanged.
		if (patName.startsWith(PREFIX_BGPLT_TEX)) { // use the corresponding pattern
            patName2 = PREFIX_BG_TEX + patName2.substring(PREFIX_BGPLT_TEX.length());
            icon = SwingImageManager.getBgIcon(patName2);
            if (icon == null) icon = SwingImageManager.getBgIcon(patName);
        } else {
            icon = SwingImageManager.getBgIcon(patName2);
        }

        return icon;
    }
    
    public static int getPrefBgTexPltCols() {
        if (_bgStylesMap == null) _initBgStyles();
        String data = (String)_bgStylesMap.get(COLS_BGPLT_TEX);
        int cols = -1;
        // Integer.parseInt throws NumberFormatException for a null or non-numeric value, so a
        // missing or bad entry yields -1. The rows lookup below works the same way.
        try { cols = Integer.parseInt(data);} catch (NumberFormatException e){}
        return cols;
    }
    
    public static int getPrefBgTexPltRows() {
        if (_bgStylesMap == null) _initBgStyles();
        String data = (String)_bgStylesMap.get(ROWS_BGPLT_TEX);
        int rows = -1;
        try { rows = Integer.parseInt(data);} catch (NumberFormatException e){}
        return rows;
    }
    
    /**
     * Both collections are replaced before reading, so they are non-null afterwards even when the
     * file is missing or unreadable, and later calls do not parse it again.
     */
    private static void _initBgStyles() {
        _bgStylesMap = new java.util.HashMap();
        _bgPltTextStylesList = new ArrayList();
        
        InputStream in = SwingImageManager.class.getResourceAsStream("/com/sun/im/desktop/brand/bgstyles/bgstyles.properties");
        if (in != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            try {
                String data = null;
                while ((data = reader.readLine()) != null) {
                    data = data.trim();
                    if ("".equals(data)) continue;
                    if (data.startsWith("#")) continue;
                    // Splits at the first '=', so "a=b=c" gives name "a" and value "b=c". Spaces
                    // around the '=' stay in the name and value.
                    int equalIndex = data.indexOf("=");
                    if (equalIndex == -1) continue;
                    String name = data.substring(0, equalIndex);
                    String value = data.substring(equalIndex + 1);
                    if ("".equals(name) || "".equals(value)) continue;
                    // A repeated name overwrites its map value, but a repeated palette name is
                    // added to the list again.
                    _bgStylesMap.put(name, value);
                    
                    if (name.startsWith(PREFIX_BGPLT_TEX)) {
                        _bgPltTextStylesList.add(name);
                    }
                }
            } catch(IOException e) {
                Manager.warning("Exception happened while reading bgstyles.properties file " + e);
                // Returning here keeps whatever entries were read before the error.
                return;
            }
            if (_bgStylesMap.size() == 0)
                Manager.warning("No Entries in bgstyles.properties file");
            else if (_bgPltTextStylesList.size() == 0)
                Manager.warning("No Palatte icons in bgstyles.properties file");
        } else {
            Manager.warning("Unable to find the bgstyles.properties file");
        }
    }
}

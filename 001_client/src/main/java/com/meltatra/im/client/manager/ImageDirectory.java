/*
 * Holds the resource paths of the client's images as string constants, each built by joining one
 * of a few private root directories with a file name. Two trees are used: one under
 * iplanetImageRoot and one under sunImageRoot, which also holds a "default/" subtree. Most
 * constants that use sunImageRoot come in pairs, where the _Default twin names the same file under
 * the default subtree. Every value is a constant expression, so the compiler inlines it into the
 * classes that use it, and changing a path means recompiling those callers too.
 */
package com.meltatra.im.client.manager;

/**
 * <B>DO NOT USE this class externally. API may change</B>
 *
 * Application Images
 *
 * This is a static class with public static
 * resource paths of the images that the app needs,
 * so they may be accessed easily.
 *
 */
public class ImageDirectory {
    
    //image constants
    private static final String iplanetImageRoot = "/com/meltatra/im/client/images/";
    /**
     * Base of the presence-icon root and the brand root, and, through sunImageRootDefault, of the
     * whole default tree, so changing it moves every path in both trees except those under
     * iplanetImageRoot.
     */
    private static final String sunImageRoot = "/com/sun/im/desktop/";
    
    /**
     * Presence and buddy-list state icons are looked up under this folder; folder, toolbar and
     * logo icons use sunBrandRoot instead.
     */
    private static final String sunPresenceIconRoot = sunImageRoot + "presenceicons/";
    private static final String sunBrandRoot = sunImageRoot + "brand/";
    
    /**
     * The default tree sits inside sunImageRoot, so ID_iconStatusOff_Default resolves to
     * sunImageRoot + "default/presenceicons/sb_offline.png".
     */
    private static final String sunImageRootDefault = sunImageRoot + "default/";
    private static final String sunPresenceIconRootDefault =
            sunImageRootDefault + "presenceicons/";
    private static final String sunBrandRootDefault = sunImageRootDefault + "brand/";
    
    /**
     * Unlike the roots above, this one and its default twin are public and end in a slash, so
     * callers append a file name to them directly.
     */
    public static final String sunBrandBgstylesRoot = sunBrandRoot + "bgstyles/";
    public static final String sunBrandBgstylesRootDefault = sunBrandRootDefault +
            "bgstyles/";
    
    /**
     * The extensions differ between .png, .gif, .jpg and .ico, and a resource path must match the
     * file name exactly, extension included.
     */
    public static final String ID_iconWarning = iplanetImageRoot +
            "warning.png";
    public static final String ID_iconInformation = iplanetImageRoot +
            "information.gif";
    /**
     * ID_iconNull and ID_iconBlank name different files (cp_blank.gif and blankicon.gif), although
     * both sit under iplanetImageRoot.
     */
    public static final String ID_iconNull = iplanetImageRoot +
            "cp_blank.gif";
    
    /**
     * The question icon reuses the auth_pending.png file.
     */
    public static final String ID_iconQuestion = iplanetImageRoot +
            "auth_pending.png";
    public static final String ID_iconMore = iplanetImageRoot +
            "tb_more.png";
    public static final String ID_iconLess= iplanetImageRoot +
            "tb_less.png";
    
    /**
     * The tray icon is an .ico file, and its default twin uses the same file name under the
     * default brand folder.
     */
    public static final String ID_iconTaskBar = sunBrandRoot + "tray_icon.ico";
    public static final String ID_iconTaskBar_Default =
            sunBrandRootDefault + "tray_icon.ico";
    
    /* const String for the macOS application icon; the file
     * extension is left off.
     */
    public static final String ID_ICON_MACOS = sunBrandRoot + "sunIM_mac";
    
    public static final String ID_iconBullet = iplanetImageRoot +
            "bullet.gif";
    public static final String ID_iconSunLogo = sunBrandRoot +
            "logo_login_footer.png";
    public static final String ID_iconSunLogo_Default = sunBrandRootDefault +
            "logo_login_footer.png";
    /**
     * Unlike most pairs, ID_ICON and ID_ICON_Default name different files: im_app_icon_16.png
     * under the brand root and sunIM.png under the default brand root.
     */
    public static final String ID_ICON = sunBrandRoot + "im_app_icon_16.png";
    public static final String ID_ICON_Default = sunBrandRootDefault + "sunIM.png";
    /**
     * ID_iconAbout and ID_iconLogonSplash hold identical paths, so both show logo_sun.png, and the
     * same is true of their default twins.
     */
    public static final String ID_iconAbout = sunBrandRoot + "logo_sun.png";
    public static final String ID_iconAbout_Default = sunBrandRootDefault +
            "logo_sun.png";
    public static final String ID_iconLogonSplash = sunBrandRoot + "logo_sun.png";
    public static final String ID_iconLogonSplash_Default = sunBrandRootDefault +
            "logo_sun.png";
    public static final String ID_iconRegister = sunBrandRoot + "logo_register.png";
    public static final String ID_iconRegister_Default = sunBrandRootDefault +
            "logo_register.png";
    
    /**
     * The inactive and active user icons differ only in the sr_inactive and sr_active file names.
     */
    public static final String ID_iconUser = iplanetImageRoot +
            "sr_inactive.gif";
    public static final String ID_iconActiveUser = iplanetImageRoot +
            "sr_active.gif";
    public static final String ID_iconGroup = iplanetImageRoot +
            "groups15.png";
    public static final String ID_iconChatting = iplanetImageRoot +
            "cp_active.png";
    public static final String ID_iconTyping = iplanetImageRoot +
            "cp_typing.png";
    public static final String ID_iconBlank = iplanetImageRoot +
            "blankicon.gif";
    public static final String ID_iconClose = iplanetImageRoot +
            "chat_tabclose.gif";
    /**
     * The message alert icon is the only .jpg file in this class.
     */
    public static final String ID_iconMsgAlert = iplanetImageRoot +
            "chat_msgrcvd.jpg";
    public static final String ID_iconDArrow = iplanetImageRoot +
            "d_arrow.gif";
    
    // chat toolbar icons
    public static final String ID_iconInsertImage = iplanetImageRoot +
            "img15.png";
    /**
     * The chat toolbar icons below live only under iplanetImageRoot and have no _Default twin,
     * except the chat, alert, conference and add-user icons from ID_iconChat on.
     */
    public static final String ID_iconBold = iplanetImageRoot +
            "tb_bold.png";
    public static final String ID_iconItalic = iplanetImageRoot +
            "tb_italic.png";
    public static final String ID_iconUnderline = iplanetImageRoot +
            "tb_underline.png";
    public static final String ID_iconLink = iplanetImageRoot +
            "tb_addwebref.png";
    public static final String ID_iconAttach = iplanetImageRoot +
            "tb_attach.png";
    public static final String ID_iconAttached = iplanetImageRoot +
            "tb_attached.png";
    public static final String ID_iconRemoveAttach = iplanetImageRoot +
            "tb_removeattach.gif";
    public static final String ID_iconinvite  = iplanetImageRoot +
            "tb_invite.png";
    public static final String ID_iconleave = iplanetImageRoot +
            "tb_leavechat.png";
    public static final String ID_iconDelete = iplanetImageRoot +
            "delete.gif";
    /**
     * ID_iconPauseOn names tb_play.png and ID_iconPauseOff names tb_pause.png.
     */
    public static final String ID_iconPauseOn = iplanetImageRoot +
            "tb_play.png";
    public static final String ID_iconPauseOff = iplanetImageRoot +
            "tb_pause.png";
    /**
     * ID_iconleft and ID_iconright map to the tb_previous and tb_next files.
     */
    public static final String ID_iconleft = iplanetImageRoot +
            "tb_previous.png";
    public static final String ID_iconright = iplanetImageRoot + "tb_next.png";
    /**
     * This icon and the three after it use the brand root, so each one has a _Default twin in the
     * default brand folder.
     */
    public static final String ID_iconChat = sunBrandRoot + "tb_chat.png";
    public static final String ID_iconChat_Default = sunBrandRootDefault +
            "tb_chat.png";
    public static final String ID_iconAlert = sunBrandRoot + "tb_alert.png";
    public static final String ID_iconAlert_Default = sunBrandRootDefault +
            "tb_alert.png";
    public static final String ID_iconConference = sunBrandRoot + "tb_conf.png";
    public static final String ID_iconConference_Default = sunBrandRootDefault +
            "tb_conf.png";
    public static final String ID_iconAddUser = sunBrandRoot + "tb_addcontacts.png";
    public static final String ID_iconAddUser_Default = sunBrandRootDefault +
            "tb_addcontacts.png";
    
    
    //status icons
    public static final String ID_iconStatusOff = sunPresenceIconRoot +
            "sb_offline.png";
    /**
     * Status icons use the sb_ file prefix, and the buddy-list icons further down use cl_ for the
     * same states in the same folder.
     */
    public static final String ID_iconStatusOff_Default = sunPresenceIconRootDefault +
            "sb_offline.png";
    public static final String ID_iconStatusAway = sunPresenceIconRoot +
            "sb_away.png";
    public static final String ID_iconStatusAway_Default = sunPresenceIconRootDefault +
            "sb_away.png";
    public static final String ID_iconStatusBusy = sunPresenceIconRoot +
            "sb_dnd.png";
    public static final String ID_iconStatusBusy_Default = sunPresenceIconRootDefault +
            "sb_dnd.png";
    /**
     * ID_iconStatusChat and ID_iconStatusOn hold identical values (sb_online.png), and so do their
     * default twins.
     */
    public static final String ID_iconStatusChat = sunPresenceIconRoot +
            "sb_online.png";
    public static final String ID_iconStatusChat_Default = sunPresenceIconRootDefault +
            "sb_online.png";
    public static final String ID_iconStatusOn = sunPresenceIconRoot +
            "sb_online.png";
    public static final String ID_iconStatusOn_Default = sunPresenceIconRootDefault +
            "sb_online.png";
    /**
     * Idle is the one status icon whose file name, sb_idle.png, is not shared with another status
     * constant.
     */
    public static final String ID_iconStatusIdle = sunPresenceIconRoot +
            "sb_idle.png";
    public static final String ID_iconStatusIdle_Default = sunPresenceIconRootDefault +
            "sb_idle.png";
    
    // buddy list icons
    public static final String ID_iconBuddyListIdle = sunPresenceIconRoot +
            "cl_idle.png";
    /**
     * Each buddy-list icon's default twin takes the same cl_ file name under
     * sunPresenceIconRootDefault.
     */
    public static final String ID_iconBuddyListIdle_Default =
            sunPresenceIconRootDefault + "cl_idle.png";
    public static final String ID_iconBuddyListAway = sunPresenceIconRoot +
            "cl_away.png";
    public static final String ID_iconBuddyListAway_Default =
            sunPresenceIconRootDefault + "cl_away.png";
    /**
     * A pending icon exists only in the buddy-list set; no sb_ status constant has a pending file.
     */
    public static final String ID_iconBuddyListPending = sunPresenceIconRoot +
            "cl_pending.png";
    public static final String ID_iconBuddyListPending_Default =
            sunPresenceIconRootDefault + "cl_pending.png";
    public static final String ID_iconBuddyListBusy = sunPresenceIconRoot +
            "cl_dnd.png";
    public static final String ID_iconBuddyListBusy_Default =
            sunPresenceIconRootDefault + "cl_dnd.png";
    public static final String ID_iconBuddyListOnline = sunPresenceIconRoot +
            "cl_online.png";
    public static final String ID_iconBuddyListOnline_Default =
            sunPresenceIconRootDefault + "cl_online.png";
    public static final String ID_iconBuddyListOffline = sunPresenceIconRoot +
            "cl_offline.png";
    public static final String ID_iconBuddyListOffline_Default =
            sunPresenceIconRootDefault + "cl_offline.png";
    
    // active conference icons
    public static final String ID_iconActiveConference = sunPresenceIconRoot +
            "cl_activeconf.png";
    /**
     * The conference icons share the presence folder with the buddy-list icons rather than using
     * the brand folder.
     */
    public static final String ID_iconActiveConference_Default =
            sunPresenceIconRootDefault + "cl_activeconf.png";
    public static final String ID_iconInactiveConference = sunPresenceIconRoot +
            "cl_inactiveconf.png";
    public static final String ID_iconInactiveConference_Default =
            sunPresenceIconRootDefault + "cl_inactiveconf.png";
    
    // Folder icons
    public static final String ID_iconFolder_Col = sunBrandRoot +
            "cl_folder_closed.png";
    /**
     * Folder icons are taken from the brand folder, not the presence folder, so their default
     * twins sit under sunBrandRootDefault.
     */
    public static final String ID_iconFolder_Col_Default = sunBrandRootDefault +
            "cl_folder_closed.png";
    public static final String ID_iconFolder_Exp = sunBrandRoot +
            "cl_folder_open.png";
    public static final String ID_iconFolder_Exp_Default = sunBrandRootDefault +
            "cl_folder_open.png";
    
    /**
     * ID_iconServerGroup and ID_iconBuddyListGroup hold identical values, both sr_group.png.
     */
    public static final String ID_iconServerGroup = iplanetImageRoot +
            "sr_group.png";
    public static final String ID_iconBuddyListGroup = iplanetImageRoot +
            "sr_group.png";
    /**
     * The lock and archive icons have no default twin.
     */
    public static final String ID_iconLock = iplanetImageRoot +
            "sb_secure.png";
    public static final String ID_iconArchive = iplanetImageRoot +
            "sb_archive.png"; // archive
    
    /* emoticons */
    public static final String ID_iconEmo = sunImageRoot + "emoticons/";
    /**
     * Like ID_iconEmo, this is a directory path ending in a slash, not a single image, so callers
     * must append an emoticon file name to it.
     */
    public static final String ID_iconEmo_Default = sunImageRootDefault +
            "emoticons/";
    /**
     * Both smiley constants hold the same iplanetImageRoot path, so the _Default one does not
     * point into the default tree.
     */
    public static final String ID_iconEmoSmiley = iplanetImageRoot + "tb_smiley.png";
    public static final String ID_iconEmoSmiley_Default = iplanetImageRoot +
            "tb_smiley.png";
}

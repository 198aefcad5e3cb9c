/*
 * Plays short notification sounds for chat, presence, alert and news events, gated by the user's
 * sound settings and the client's permission flags. initSound must run first: it reads the master
 * switch into on and resolves each event's .wav resource. Under the Windows native link it also
 * copies that resource to local storage. play then checks the event's category and plays either
 * the saved file or the URL.
 */
package com.meltatra.im.client;

import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.StorageManager;
import com.meltatra.im.client.util.NetUtility;
import com.meltatra.im.client.util.SoundUtility;
import com.meltatra.im.client.util.iIMPropsUtil;

import java.net.URL;

public class Sound
{

	/**
	 * Event indices; each picks the same slot in names, defaultNames, soundURL and soundFile, so a
	 * new event needs an entry in all four.
	 */
	public static final int ALERT = 0;
	public static final int OFF = 1;
	public static final int ON = 2;
	public static final int SEND = 3;
	public static final int RECEIVE = 4;
	public static final int AWAY = 5;
	public static final int NEWTOPIC = 6;
	public static final int CHAT = 7;
	public static final int BUSY = 8;
	private static final String[] names = { "/com/sun/im/desktop/sounds/alert",
											"/com/sun/im/desktop/sounds/soundoff",
											"/com/sun/im/desktop/sounds/soundon",
											"/com/sun/im/desktop/sounds/send",
											"/com/sun/im/desktop/sounds/receive",
											"/com/sun/im/desktop/sounds/away",
											"/com/sun/im/desktop/sounds/alerttpc",
											"/com/sun/im/desktop/sounds/alerttpc",
											"/com/sun/im/desktop/sounds/alerttpc"
											};
	/**
	 * Fallbacks, tried when the matching entry in names has no resource.
	 */
	private static final String[] defaultNames = { "/com/sun/im/desktop/default/sounds/alert",
													"/com/sun/im/desktop/default/sounds/soundoff",
													"/com/sun/im/desktop/default/sounds/soundon",
													"/com/sun/im/desktop/default/sounds/send",
													"/com/sun/im/desktop/default/sounds/receive",
													"/com/sun/im/desktop/default/sounds/away",
													"/com/sun/im/desktop/default/sounds/alerttpc",
													"/com/sun/im/desktop/default/sounds/alerttpc",
													"/com/sun/im/desktop/default/sounds/alerttpc"
													};

	private static URL[] soundURL = new URL[ names.length ];
	private static String[] soundFile = new String[names.length ];
	/**
	 * False until initSound copies the user's setting in; play does nothing while it is false.
	 */
	public static boolean on = false;

	public static void play( int sound )
	{
		if( on )
		{
			// Only indices 0 to 8 exist; play(9) or play(-1) logs and returns.
			if( (sound < 0) || (sound >= names.length) )
			{
				Manager.Out( "INVALID SOUND");
				return;
			}

			// Each category needs both the permission flag in Manager and the user's own
			// preference; if either is off, nothing plays. ON, OFF, AWAY, BUSY and CHAT all follow
			// the status-change setting.
			switch (sound)
        	{
        	case ALERT:
        		if( !Manager.ALLOW_RECEIVE_ALERTS || !iIMPropsUtil.isPlaySoundOnAlertEnabled(CurrentUserManager.getCurrentUserProperties()))
        			return ;
        		break;
        	case SEND:
        		if( !Manager.ALLOW_CHAT || !iIMPropsUtil.isPlaySoundOnSendMessageEnabled(CurrentUserManager.getCurrentUserProperties()))
        			return ;
        		break;
        	case RECEIVE:
        		if( !Manager.ALLOW_CHAT || !iIMPropsUtil.isPlaySoundOnReceiveMessageEnabled(CurrentUserManager.getCurrentUserProperties()))
        			return ;
        		break;
        	case ON:
        	case OFF:
        	case AWAY:
        	case BUSY:
        		if( !Manager.ALLOW_PRESENCE_ACCESS || !iIMPropsUtil.isPlaySoundOnStatusChangeEnabled(CurrentUserManager.getCurrentUserProperties()))
        			return ;
        		break;
        	case CHAT:
        		if( !Manager.ALLOW_PRESENCE_ACCESS || !iIMPropsUtil.isPlaySoundOnStatusChangeEnabled(CurrentUserManager.getCurrentUserProperties()))
        			return ;
        		break;
        	case NEWTOPIC:
        		if( !Manager.ALLOW_NEWS_ACCESS || !iIMPropsUtil.isPlaySoundOnNewNewsMessageEnabled(CurrentUserManager.getCurrentUserProperties()))
        			return ;
        		
        		break;
        	
        	
        	}
			if (JNILink.USE_WIN_JNI)
			{
				SoundUtility.play( soundFile[sound] );
			}
			else
			{
				SoundUtility.play( soundURL[sound] );
			}

		}
	}


	public static final void initSound()
	{
		on = iIMPropsUtil.isSoundEnabled(CurrentUserManager.getCurrentUserProperties());
		for( int n=0; n<names.length; n++)
		{
			// Resolved through the running client's class, so iIM._client must be set first; for
			// SEND this tries /com/sun/im/desktop/sounds/send.wav, then the same name under
			// default/sounds.
			URL u = iIM._client.getClass().getResource( names[n] + ".wav" );
	   		if( u == null )
	   		{
	   			u = iIM._client.getClass().getResource( defaultNames[n] + ".wav" );
	   		}

			soundURL[n] = u;

	   		// The native player needs a real file, so the bytes are copied out under the last path
	   		// segment, e.g. send.wav; otherwise soundFile stays null.
	   		if( (u != null) && JNILink.USE_WIN_JNI )
	   		{
	   			byte[] b = NetUtility.loadUrlBytes( u, false );
	   			String tmp = u.getPath();
	   			tmp = tmp.substring( tmp.lastIndexOf("/") + 1 );
	   			Manager.Out( "[Sound] saving sound file locally: " + tmp);
	   			soundFile[n] = StorageManager.saveSoundFile( b, tmp );

	   		}
		}
	}


}

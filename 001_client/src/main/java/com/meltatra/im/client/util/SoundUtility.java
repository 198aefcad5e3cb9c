package com.meltatra.im.client.util;

import com.meltatra.im.client.jni.JNILink;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Toolkit;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.SwingUtilities;

public final class SoundUtility {

	public static boolean USE_STRONG_SOUND = true;

	/**
	 * Carries either a file path or a URL, never both; the one not set stays null.
	 */
	static class PlaySoundRunnable implements Runnable {
	    private String file;

	    private URL url;

	    public PlaySoundRunnable(String f) {
		file = f;
	    }

	    public PlaySoundRunnable(URL u) {
		url = u;
	    }

	    public void run() {
		// A path-built runnable uses the JNI link when enabled; otherwise the sound is
		// played as an audio clip from its file or URL.
		if (JNILink.USE_WIN_JNI && file != null) {
		    playWinSound(file);
		} else if (file != null) {
		    playAudioFile(file);
		} else {
		    playAudioFile(url);
		}
	    }
	}

	private static void playWinSound(String file_path) {
	    if (USE_STRONG_SOUND) {
		JNILink.playWinSoundStrong(file_path);
	    } else {
		JNILink.playWinSound(file_path);
	    }
	}

	// high level entry point to play a sound file given its file
	public static void play(String file_path) {
	    if (file_path == null) {
		return;
	    }

	    // Playback is queued on the event dispatch thread.
	    SwingUtilities.invokeLater(new PlaySoundRunnable(file_path));
	}

	// high level entry point to play a sound given its url
	public static void play(URL u) {
	    if (u == null) {
		return;
	    }
	    SwingUtilities.invokeLater(new PlaySoundRunnable(u));
	}
	
	// play a sound from a file
	private static void playAudioFile(String filename) {
	    // convert to and url and then play from file
	    File f = new File(filename);
	    try {
		URL u = f.toURL();
		playAudioFile(u);
	    } catch (MalformedURLException e) {
		System.out.println("PlaformUtil.playAudioFile(): exception thrown: " + e);
	    }
	}

	// play a sound from a url, beeping if it cannot be played
	private static void playAudioFile(URL u) {
	    // A missing URL gives an audible beep instead of silence.
	    if (u == null) {
		Toolkit.getDefaultToolkit().beep();
		return;
	    }

	    AudioClip clip = Applet.newAudioClip(u);
	    if (clip != null) {
		clip.play();
		clip = null;
	    } else {
		java.awt.Toolkit.getDefaultToolkit().beep();
	    }
	}

}

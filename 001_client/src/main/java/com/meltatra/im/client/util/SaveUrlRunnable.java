package com.meltatra.im.client.util;

import java.io.File;

/**
 * Downloads the link's bytes with NetUtility.loadUrl and writes them to the path, so the work can
 * run as a queued task.
 */
final class SaveUrlRunnable implements Runnable {

	private String link;

	private String path;

	private boolean use_cache = false;

	public SaveUrlRunnable(String link, String path, boolean b) {
		this.link = link;
		this.path = path;
		use_cache = b;
	}

	public void run() {
		EditorUtility.save(new File(path), NetUtility.loadUrl(link,
				use_cache));
	}
}

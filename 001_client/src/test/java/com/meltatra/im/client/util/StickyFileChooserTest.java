package com.meltatra.im.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.Assume;
import org.junit.Test;

public class StickyFileChooserTest {

	/**
	 * Shared with the chooser thread; "none" means no result yet, while null means the dialog was
	 * cancelled.
	 */
	static File[] chosen = new File[1];

	/** The file chooser of the dialog that shows while the caller waits in another thread. */
	static JFileChooser dialog(final String ext, final boolean save) throws Exception {
		chosen[0] = new File("none");
		// The chooser call blocks until the dialog closes, so it runs on its own thread while this
		// one looks for the dialog.
		new Thread() {
			public void run() {
				chosen[0] = save ? StickyFileChooser.chooseSaveFile(null, "notes", ext, "HTML")
					: StickyFileChooser.chooseOpenFile(null, ext, "Images");
			}
		}.start();
		// Polls for up to about 10 s (100 × 100 ms) and returns null if no dialog shows.
		for (int n = 0; n < 100; n++) {
			Thread.sleep(100);
			Window[] w = Window.getWindows();
			for (int i = 0; i < w.length; i++) {
				if (w[i] instanceof JDialog && w[i].isShowing()) {
					// Takes the chooser to be the first component of the dialog's content pane.
					return (JFileChooser)((JDialog)w[i]).getContentPane().getComponent(0);
				}
			}
		}
		return null;
	}

	static File choose(final JFileChooser fc, final File f) throws Exception {
		// The selection is changed on the event dispatch thread.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (f == null) {
					fc.cancelSelection();
				} else {
					fc.setSelectedFile(f);
					fc.approveSelection();
				}
			}
		});
		// Waits up to about 5 s for the chooser thread to store its result.
		for (int n = 0; n < 50 && "none".equals(String.valueOf(chosen[0])); n++) Thread.sleep(100);
		return chosen[0];
	}

	/**
	 * The filter shows directories and the files of the list's extensions in any case; a saved
	 * name without one gets the first; the next dialog opens where the last file was chosen.
	 */
	@Test
	public void extensionFilterOnSaveAndOpen() throws Exception {
		// Needs a display to show the dialog.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File dir = Files.createTempDirectory("sticky").toFile();
		JFileChooser fc = dialog(".html;.htm", true);
		FileFilter f = fc.getFileFilter();
		assertTrue(f.accept(dir) && f.accept(new File("a.HTM")) && f.accept(new File("b.html")));
		assertFalse(f.accept(new File("a.txt")) || f.accept(new File("html")));
		assertEquals(new File(dir, "notes.html"), choose(fc, new File(dir, "notes")));

		fc = dialog(".gif;.jpg;.jpeg", false);
		assertEquals(dir, fc.getCurrentDirectory());
		assertTrue(fc.getFileFilter().accept(new File("x.JPEG")));
		assertNull(choose(fc, null));
	}
}

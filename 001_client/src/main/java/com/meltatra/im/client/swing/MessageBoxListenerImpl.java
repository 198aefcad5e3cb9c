package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.dialogs.MessageBoxListener;
import com.meltatra.im.client.util.StickyFileChooser;
import com.sun.im.service.util.FileUtility;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This class implements the MessageBoxListener to handle the download
 * of files.
 */
class MessageBoxListenerImpl implements MessageBoxListener {
	File file;
	JFrame parent;
	
	/**
	 * Constructor.
	 * @param frame JFrame
	 * @param file java.io.File
	 */
	public MessageBoxListenerImpl(JFrame frame, File file) {
		this.file = file;
		this.parent = frame;
	}
	
	/* (non-Javadoc)
	 * @see com.meltatra.im.client.swing.dialogs.MessageBoxListener#actionPerformed(int)
	 */
	public boolean actionPerformed(int button) {
		// button 0 opens the file, button 1 saves it
		if (button == 0) {
			try {
				Manager.launchFile(file);
				return true;
			} catch (Exception x) {
				JOptionPane.showMessageDialog(parent, FileStreaming.bundle.getString("Could_not_open_attachment"));
				Manager.Out(x.getMessage());
				return saveFile();
			}
		} else if (button == 1) {
			return saveFile();
		}
		return true;
	}
	
	/**
	 * Saves the file on the client system.
	 * @return boolean. true for success, false for failure.
	 */
	private boolean saveFile() {
		// The suggested name is the attachment's own name, with no extension filter.
		File f = StickyFileChooser.chooseSaveFile(parent, file.getName(), null, null); 
		if (f == null) {
			return false;
		}
		FileUtility.copyFile(file, f);
		return true;
	}
	
}

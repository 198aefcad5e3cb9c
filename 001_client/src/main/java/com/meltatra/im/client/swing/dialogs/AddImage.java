/*
 * Lets the user pick a local image file or type an http or ftp address, then hands the choice to
 * the owning AddMsg window. The constructor builds the form and shows it modally, so it returns
 * only after the dialog closes. A key listener keeps the send checkbox enabled only while the path
 * looks like a URL, and the choose button fills the path from a file chooser. onOk validates the
 * path, works out the URL and send flags, calls the parent's doAddImage and closes.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.AddMsg;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.StickyFileChooser;
import com.meltatra.im.client.util.SwingUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class AddImage extends AutoOrientationJDialog implements
		ActionListener {
	/**
	 * Holds the chosen or typed path; onOk overwrites it from the text field.
	 */
	public String _imagePath = "";
	public boolean ISBACKIMAGE = false;
	/**
	 * Both flags are recomputed in onOk and passed to the parent; send is true only for a URL with
	 * the checkbox selected.
	 */
	private boolean _sendImage = false;
	private boolean _isURL = false;

	private AddMsg _parentFrame;

	DialogButtonsPanel pnlButtons;

	/**
	 * The parent must be an AddMsg; any other frame makes the cast throw ClassCastException.
	 */
	public AddImage(JFrame parentFrame) {
		super(parentFrame);
		Manager.Out("DEBUG: AddImage.<init>");
		_parentFrame = (AddMsg) parentFrame;
		initComponents();
	}

	private void initComponents() {
		// Places the dialog 10 pixels right of and below the parent's corner, at a fixed 390 by
		// 170 size.
		setLocation(_parentFrame.getLocation().x + 10, _parentFrame
				.getLocation().y + 10);
		setTitle(addImageBundle.getString("AddImage_title"));
		setModal(true);
		getContentPane().setLayout(new GridBagLayout());
		setSize(390, 170);

		pnlButtons = new DialogButtonsPanel(this, 6);

		pnlLocation.setToolTipText(addImageBundle.getString(
				"pnlLocation_toolTipText").length() != 0 ? addImageBundle
				.getString("pnlLocation_toolTipText") : null);
		pnlLocation.setLayout(new GridBagLayout());

		Border lineBorder = BorderFactory.createEtchedBorder();
		TitledBorder tb = new TitledBorder(lineBorder, addImageBundle
				.getString("Image_Location"));
		pnlLocation.setBorder(tb);

		// The location panel spans both columns of row 0 and takes all extra width.
		getContentPane()
				.add(pnlLocation,
						new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(5,
										5, 0, 5), 0, 0));

		txtPath.setText(addImageBundle.getString("txtPath_text"));
		txtPath
				.setToolTipText(addImageBundle.getString("txtPath_toolTipText")
						.length() != 0 ? addImageBundle
						.getString("txtPath_toolTipText") : null);

		pnlLocation.add(txtPath, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		SwingUtils.setupButton(btnChoose, addImageBundle, "btnChoose_text",
				"btnChoose_text_M", "btnChoose_actionCommand",
				"btnChoose_toolTipText");

		pnlLocation.add(btnChoose, new GridBagConstraints(1, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 4, 0, 4), 0, 0));

		chkSendImage = SwingUtils.checkBoxItem(addImageBundle,
				"chkSendImage_actionCommand", "chkSendImage_text",
				"chkSendImage_text_M", "chkSendImage_toolTipText");
		// Starts disabled; only the key listener below enables it.
		chkSendImage.setEnabled(false);
		pnlLocation.add(chkSendImage, new GridBagConstraints(0, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 4, 0, 2), 0, 0));

		chkCenter = SwingUtils.checkBoxItem(addImageBundle,
				"chkCenter_actionCommand", "chkCenter_text",
				"chkCenter_text_M", "chkCenter_toolTipText");

		pnlLocation.add(chkCenter, new GridBagConstraints(1, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 2, 0, 4), 0, 0));

		// gridx -1 is RELATIVE and gridwidth 0 is REMAINDER, so the buttons fill the rest of row
		// 1.
		getContentPane().add(pnlButtons,
				new GridBagConstraints(-1, 1, 0, 1, 1.0, 0.0,
						GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		pnlButtons.setDefaultButton(4);

		btnChoose.addActionListener(this);

		// The check is deferred with invokeLater so it runs after the typed character is in the
		// field; testing directly in keyTyped would still see the old text.
		txtPath.addKeyListener(new KeyAdapter() {
			public void keyTyped(KeyEvent e)
            {
				SwingUtilities.invokeLater(new Runnable()
                {
					public void run()
                    {
						chkSendImage.setEnabled(isPathUrl());
					}
				});
			}
		});

		// Showing a modal dialog blocks here until close hides it, so the constructor does not
		// return while the dialog is open.
		setVisible(true);
	}
	
	private final void loadFile() {		
		// Accepts the file only if the chooser returned one, it is a regular file and
		// ApplicationManager does not report it as too large; otherwise the path is left
		// unchanged.
		File file = StickyFileChooser.chooseOpenFile(_parentFrame,
				".gif;.jpg;.jpeg", addImageBundle.getString("AddImage_Image_Files"));

		if (file != null && file.isFile() && !ApplicationManager.isFileTooLarge(file)) {
			txtPath.setText(file.getPath());
			_imagePath = file.getPath();
		}
	}
	
	private final boolean isPathUrl () {
		String path = txtPath.getText().toLowerCase();
		
		if (!path.startsWith("http://") && !path.startsWith("ftp://")) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same deferred checkbox update as the listener installed in initComponents.
	 */
	private final void handleKeyTyped(KeyEvent ke)
    {
		SwingUtilities.invokeLater(new Runnable()
        {
			public void run()
            {
				chkSendImage.setEnabled(isPathUrl());
			}
		});
	}
	
	/**
	 * Overrides Dialog.setVisible
	 */
	public void setVisible(boolean b) {
		super.setVisible(b);
	}

	JPanel pnlLocation = new JPanel();

	JFixedTextField txtPath = new JFixedTextField();

	JButton btnChoose = new JButton();

	JCheckBox chkSendImage = new JCheckBox();

	JCheckBox chkCenter = new JCheckBox();

	public void actionPerformed(ActionEvent event) {
		// The choose button is matched by source, while OK and cancel are matched by action
		// command.
		Object o = event.getSource();
		String actionCommand = event.getActionCommand();

		if (o == btnChoose) {
			loadFile();
		} else if (actionCommand == "ok") {
			onOk(event);
		} else if (actionCommand == "cancel") {
			close();
		}
	}

	public final void close() {
		// Detaches this dialog from the choose button before disposing.
		btnChoose.removeActionListener(this);
		setVisible(false);
		dispose();
		iIM.GarbageCollect();
	}

	void onOk(ActionEvent event) {
		// The text field is read again, so a path typed after choosing a file wins.
		_imagePath = txtPath.getText();
		if (_imagePath.equals("")) {
			String msg = addImageBundle.getString("You_must_enter_a_valid_path");
			JOptionPane.showMessageDialog(this, msg);
			return;
		}
		// Local paths always clear the send flag, even if the checkbox was selected while the text
		// was a URL.
		if(_imagePath.toLowerCase().startsWith("http://")||_imagePath.toLowerCase().startsWith("ftp://")){
			_isURL = true;
			_sendImage = chkSendImage.isSelected();
		} else {
			_isURL =  false;
			_sendImage = false;
		}
		// The parent receives the result before the dialog closes; an empty path never reaches it.
		_parentFrame.doAddImage(_imagePath, _isURL, _sendImage);
		close();
	}

	static SafeResourceBundle addImageBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.dialogs.dialogs");
}

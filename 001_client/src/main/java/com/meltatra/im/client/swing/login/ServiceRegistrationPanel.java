/*
 * Shows a dialog that asks for a user name and password for an external service, with the service
 * name substituted into the title and header text. The buttons panel delivers the commands ok,
 * cancel and help to actionPerformed. Ok closes the dialog only when both fields are non-empty,
 * while cancel or closing the window sets the cancel flag before closing. The caller reads the
 * result through getValues once the dialog is hidden: null after a cancel, otherwise a map with
 * the keys username and password.
 */
package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.util.StringUtility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Registration panel which is used for registration with external service with
 * username and password
 * 
 */
public class ServiceRegistrationPanel extends javax.swing.JDialog
		implements ActionListener {
	/**
	 * Shared by every instance; supplies the title, header, both field labels and the two
	 * empty-field messages.
	 */
	static SafeResourceBundle service_register = new SafeResourceBundle(
			"com.meltatra.im.client.swing.login.login");

	private JPasswordField txtPasswd;

	private JTextField txtUID;
	
	/**
	 * getValues writes into and returns this same map, so repeated calls hand back one instance
	 * holding the latest field text.
	 */
	private Map returnfieldValuePairs = new HashMap();

	/**
	 * Set by the "cancel" command and by closing the window from its title bar.
	 */
	private boolean _cancelFlag = false;

	/** Creates new form ServiceRegistrationPanel */
	public ServiceRegistrationPanel(java.awt.Frame parent, boolean modal, 
			String service) {
	    super(parent, modal);
	    initComponents(service);
	    // pack runs after initComponents so the dialog is sized to the components just added.
	    pack();
	}
	
	/** This method is called from within the constructor to
	* initialize the form.
	*/
	@SuppressWarnings("deprecation")
	private void initComponents(String service) {
		DialogButtonsPanel pnlButtons;
        JPanel centerPanel;
        JLabel lblContacts;
		JLabel lblUID;
		JLabel lblText;

		centerPanel = new JPanel();
		pnlButtons = new DialogButtonsPanel(this);
		
		// The bundle text has __MACRO__ replaced by the service argument, so a template such as
		// "Register with __MACRO__" with service "Chat" gives the title "Register with Chat".
		String title = StringUtility.substitute(service_register
					.getString("service_register_title"),
					"__MACRO__",
					service);
		
		setTitle(title);
		
		lblContacts = new JLabel();
		lblUID = new JLabel();
		lblText = new JLabel();
		txtUID = new JTextField();
		txtPasswd = new JPasswordField();

		getContentPane().setLayout(new GridBagLayout());

		// Closing from the title bar goes through closeDialog, which marks the dialog cancelled,
		// so getValues then returns null just as after the cancel button.
		addWindowListener(new java.awt.event.WindowAdapter() {
					public void windowClosing(java.awt.event.WindowEvent evt) {
						closeDialog(evt);
					}
				});

		centerPanel.setLayout(new GridBagLayout());

		String header = StringUtility.substitute(service_register
						.getString("service_register_info"),
				"__MACRO__", service);
		
		lblText.setText(header);
		
		lblUID.setText(service_register.getString("new_user_username"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new java.awt.Insets(12, 10, 0, 12);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.weightx = 1.0;
		centerPanel.add(lblText, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new java.awt.Insets(12, 10, 0, 0);
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		centerPanel.add(lblUID, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 0, 10);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		centerPanel.add(txtUID, gridBagConstraints);

		lblContacts.setText(service_register.getString("new_user_password"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 0);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		centerPanel.add(lblContacts, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 2, 10);
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		centerPanel.add(txtPasswd, gridBagConstraints);

		// The inner panel fills row 0 of the content pane and, with weighty 1.0, takes any extra
		// height, while the buttons panel in row 2 has weighty 0.0 and keeps its own height.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;

		getContentPane().add(centerPanel, gridBagConstraints);
		getContentPane().add(
			pnlButtons,
			new GridBagConstraints(0, 2, 0, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(17, 12, 12, 12), 0, 0));

		pnlButtons.setDefaultButton(4);
	}

	/** Closes the dialog */
	private void closeDialog(java.awt.event.WindowEvent evt) {
		// The flag is set before dispose so any later getValues call reports the dialog as
		// cancelled.
		_cancelFlag = true;
		setVisible(false);
		dispose();
	}

	/**
	 * Returns null once cancelled; otherwise copies the current field text into the shared map,
	 * turning the password's char array into a String. An exception while reading is dropped and
	 * the map is returned as it stands.
	 */
	public Map getValues() {
		try {
			if (_cancelFlag) {
				return null;
			} else {
				returnfieldValuePairs.put("username", txtUID.getText().toString());
				returnfieldValuePairs.put("password", String.valueOf(txtPasswd.getPassword()));
			}

		} catch (Exception e) {
		}
		return returnfieldValuePairs;
	}

	public void actionPerformed(ActionEvent event) {
		event.getSource();
		String actionCommand = event.getActionCommand();
		if (actionCommand == "ok") {
			OK();
		} else if (actionCommand == "cancel") {
			_cancelFlag = true;
			close();
		} else if (actionCommand == "help") {
			help();
		}
	}

	private void help() {
		HelpManager.showHelp("addservice");
	}

	private void OK() {
		try {
			// When validation fails the dialog stays open with focus on the empty field; only a
			// passing check fills the map and closes.
			boolean valid = validTextfields();
			if (valid == true) {
				getValues();
				close();
			}
		} catch (Exception exp) {
		}
	}

	/**
	 * Checks the user name first and returns at the first empty field, so at most one message
	 * appears per press. Only a zero-length string counts as empty; a field holding only spaces
	 * passes.
	 */
	private boolean validTextfields() {
		boolean valid = true;
		// Check user name and password
		try {
			if (txtUID.getText().toString().compareTo("") == 0) {
				valid = false;
				JOptionPane.showMessageDialog(this, service_register
						.getString("user_name_empty"));
				txtUID.requestFocus();
				return valid;
			}
			if (String.valueOf(txtPasswd.getPassword()).compareTo("") == 0) {
				JOptionPane.showMessageDialog(this, service_register
						.getString("password_empty"));
				valid = false;
				txtPasswd.requestFocus();
				return valid;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valid;
	}

	private void close() {
		// Leaves the cancel flag untouched: the cancel path sets it before calling here, while the
		// ok path leaves it false so the entered values stay readable.
		setVisible(false);
		dispose();
	}
}

package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.util.StringUtility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Registration form with one text field per field name the server asks for. Like
 * ServiceRegistrationPanel, but the fields are not fixed: a field whose name holds "password"
 * gets a password field. The dialog is not shown by the constructor.
 */
public class GenaricRegPanel extends javax.swing.JDialog
		implements ActionListener {
	static SafeResourceBundle register_bundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.login.login");

	/**
	 * Field names, in the order of the text fields in _fields.
	 */
	private List _names = new ArrayList();

	/**
	 * The text component for each field name, at the same index as in _names.
	 */
	private List _fields = new ArrayList();

	/**
	 * Set only by the "cancel" command.
	 */
	private boolean _cancelFlag = false;

	/**
	 * Set by the "ok" command once every field is filled in.
	 */
	private boolean _okFlag = false;

	/** Creates new form GenaricRegPanel */
	public GenaricRegPanel(java.awt.Frame parent, String title, boolean modal,
			Set fieldNames) {
		super(parent, title, modal);
		initComponents(fieldNames);
		pack();
		setLocationRelativeTo(parent);
	}

	private void initComponents(Set fieldNames) {
		JPanel centerPanel = new JPanel();
		DialogButtonsPanel pnlButtons = new DialogButtonsPanel(this, DialogButtonsPanel.ID_OK_CANCEL);

		getContentPane().setLayout(new GridBagLayout());

		addWindowListener(new java.awt.event.WindowAdapter() {
					public void windowClosing(java.awt.event.WindowEvent evt) {
						// Closing the window counts as cancelling.
						_cancelFlag = true;
						close();
					}
				});

		centerPanel.setLayout(new GridBagLayout());

		int row = 0;
		// The iteration order of the Set fixes the order of the rows and of the empty-field check.
		for (Iterator i = fieldNames.iterator(); i.hasNext(); row++) {
			String name = (String) i.next();
			JTextComponent txt;
			// Any name containing "password" in any case, such as "Password" or "newpassword",
			// gets a masked field.
			if (name.toLowerCase().indexOf("password") >= 0) {
				txt = new JPasswordField(20);
			} else {
				txt = new JTextField(20);
			}
			_names.add(name);
			_fields.add(txt);

			JLabel lbl = new JLabel(getLabel(name));
			lbl.setLabelFor(txt);
			centerPanel.add(lbl, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(row == 0 ? 12 : 5, 10, 0, 0), 0, 0));
			centerPanel.add(txt, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
					new Insets(row == 0 ? 12 : 5, 5, 0, 10), 0, 0));
		}

		// A gridwidth of 0 is GridBagConstraints.REMAINDER: the panel fills the rest of its row.
		getContentPane().add(centerPanel, new GridBagConstraints(0, 0, 0, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		getContentPane().add(
			pnlButtons,
			new GridBagConstraints(0, 1, 0, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(17, 12, 12, 12), 0, 0));

		// OK is the default button, so Enter submits the form.
		pnlButtons.setDefaultButton(DialogButtonsPanel.ID_OK);
	}

	/**
	 * The user name and password fields take the labels of the new user form; any other field is
	 * shown by its name.
	 */
	private static String getLabel(String name) {
		if ("username".equalsIgnoreCase(name)) {
			return register_bundle.getString("new_user_username");
		} else if ("password".equalsIgnoreCase(name)) {
			return register_bundle.getString("new_user_password");
		}
		return name + ":";
	}

	/**
	 * @return each field name with the text entered, or null unless the form was completed with
	 *         OK
	 */
	public Map getValues() {
		// A cancel outweighs an OK, and a form closed before either is pressed gives null.
		if (_cancelFlag || !_okFlag) {
			return null;
		}
		Map values = new HashMap();
		for (int i = 0; i < _names.size(); i++) {
			JTextComponent txt = (JTextComponent) _fields.get(i);
			// The text is returned as typed, with no trimming.
			values.put(_names.get(i), txt.getText());
		}
		return values;
	}

	public void actionPerformed(ActionEvent event) {
		String actionCommand = event.getActionCommand();
		// DialogButtonsPanel gives the same literals, so == holds.
		if (actionCommand == DialogButtonsPanel.ID_OK_ACTION_COMMAND) {
			OK();
		} else if (actionCommand == DialogButtonsPanel.ID_CANCEL_ACTION_COMMAND) {
			_cancelFlag = true;
			close();
		}
	}

	private void OK() {
		if (validTextfields()) {
			_okFlag = true;
			close();
		}
	}

	/**
	 * Every field the server asks for is required. Stops at the first empty one, tells the user
	 * and puts the focus there.
	 */
	private boolean validTextfields() {
		for (int i = 0; i < _fields.size(); i++) {
			JTextComponent txt = (JTextComponent) _fields.get(i);
			// Only an empty field fails. A field holding just spaces counts as filled.
			if (txt.getText().length() == 0) {
				String msg = StringUtility.substitute(register_bundle.getString("field_empty"),
						"__MACRO__", (String) _names.get(i));
				JOptionPane.showMessageDialog(this, msg);
				txt.requestFocus();
				return false;
			}
		}
		return true;
	}

	private void close() {
		setVisible(false);
		// The text components stay in _fields after dispose, so getValues can still read them.
		dispose();
	}
}

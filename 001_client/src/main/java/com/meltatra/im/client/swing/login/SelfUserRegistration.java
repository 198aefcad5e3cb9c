package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.util.StringUtility;

import java.awt.Frame;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Registers a new user account on the server (the New User button of the login dialog). The
 * server's fields are asked for in a GenaricRegPanel; once the account exists its user name is
 * put into the login dialog.
 */
public class SelfUserRegistration implements RegistrationListener {

	static SafeResourceBundle register_bundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.login.login");

	private Frame _parent;

	private String _server;

	/**
	 * User name given in the form, null until it is filled in.
	 */
	private String _user;

	public SelfUserRegistration(Frame parent, String server) {
		_parent = parent;
		_server = server;
	}

	/**
	 * Shows the form and copies the values entered into fields.
	 * @return false when the user cancelled
	 */
	public boolean fillRegistrationInformation(Map fields, String server) {
		String title = StringUtility.substitute(register_bundle
				.getString("new_user_title"), "__MACRO__", _server);
		// Only the field names the server sent are shown. The dialog is modal, so getValues runs
		// after it closes.
		GenaricRegPanel panel = new GenaricRegPanel(_parent, title, true, fields.keySet());
		panel.setVisible(true);
		Map values = panel.getValues();
		// null means the form was cancelled or its window closed.
		if (values == null) {
			return false;
		}
		// Each value is written back into the server's map under the name it was asked for.
		for (Iterator i = values.keySet().iterator(); i.hasNext();) {
			Object name = i.next();
			fields.put(name, values.get(name));
		}
		// Only a field named exactly "username" is kept. Without one, _user stays null and
		// registered does not fill in the login dialog.
		_user = (String) values.get("username");
		return true;
	}

	public void registered(String server) {
		// __MACRO__ takes the user name and __MACRO1__ the server given to the constructor, not
		// the server argument.
		String msg = StringUtility.substitute(register_bundle
				.getString("new_user_registered"), "__MACRO__", _user);
		msg = StringUtility.substitute(msg, "__MACRO1__", _server);
		JOptionPane.showMessageDialog(_parent, msg);
		if (_user != null && _parent instanceof DefaultLoginDialog) {
			((DefaultLoginDialog) _parent).setUID(_user);
		}
	}

	public void registrationFailed(String server, String reason) {
		// The server given to the constructor is named, not the server argument.
		String msg = StringUtility.substitute(register_bundle
				.getString("new_user_failed"), "__MACRO__", _server);
		msg = StringUtility.substitute(msg, "__MACRO1__", reason);
		JOptionPane.showMessageDialog(_parent, msg, register_bundle
				.getString("LoginDialog_title"), JOptionPane.ERROR_MESSAGE);
	}
}

package com.meltatra.im.client.swing.login;

import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.util.StringUtility;

import java.awt.Frame;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Registers the user with a gateway (external service), or unregisters him. The account on the
 * service is asked for in a ServiceRegistrationPanel.
 */
public class ServiceRegistration implements RegistrationListener {

	static SafeResourceBundle service_register = new SafeResourceBundle(
			"com.meltatra.im.client.swing.login.login");

	private Frame _parent;

	private String _service;

	/**
	 * Set once the user has filled in the form; only then is success reported to him.
	 */
	private boolean _filled = false;

	public ServiceRegistration(Frame parent, String serviceName) {
		_parent = parent;
		_service = serviceName;
	}

	/**
	 * Asks for the user name and password on the service. Nothing is asked when the service
	 * wants no fields, as when unregistering.
	 * @return false when the user cancelled
	 */
	public boolean fillRegistrationInformation(Map fields, String server) {
		// No fields means no input is needed, as when unregistering. The request goes on without a
		// form, and _filled stays false, so no success message follows.
		if (fields.isEmpty()) {
			return true;
		}
		// Modal, so getValues is read only after the panel has closed.
		ServiceRegistrationPanel panel = new ServiceRegistrationPanel(_parent, true, _service);
		panel.setLocationRelativeTo(_parent);
		panel.setVisible(true);
		Map values = panel.getValues();
		// null means the panel was cancelled.
		if (values == null) {
			return false;
		}
		// Only the keys the service asked for are written. Values it did not ask for are dropped.
		if (fields.containsKey("username")) {
			fields.put("username", values.get("username"));
		}
		if (fields.containsKey("password")) {
			fields.put("password", values.get("password"));
		}
		_filled = true;
		return true;
	}

	public void registered(String server) {
		// Without a form, a success is not reported to the user.
		if (_filled) {
			String msg = StringUtility.substitute(service_register
					.getString("service_registered"), "__MACRO__", _service);
			JOptionPane.showMessageDialog(_parent, msg);
		}
	}

	/**
	 * A failure is reported whether or not a form was shown.
	 */
	public void registrationFailed(String server, String reason) {
		String msg = StringUtility.substitute(service_register
				.getString("service_register_failed"), "__MACRO__", _service);
		msg = StringUtility.substitute(msg, "__MACRO1__", reason);
		JOptionPane.showMessageDialog(_parent, msg, StringUtility.substitute(service_register
				.getString("service_register_title"), "__MACRO__", _service),
				JOptionPane.ERROR_MESSAGE);
	}
}

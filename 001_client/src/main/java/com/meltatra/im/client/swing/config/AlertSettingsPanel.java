/*
 * Builds a panel of alert options: check boxes for delivery status requests, delivering old
 * alerts, email and pager forwarding and calendar reminders, plus the email and pager address
 * fields. initProperties copies values from a Properties object into the controls, and
 * putProperties writes them back, writing the forwarding values only when asked. checkSettings
 * validates the pager address while pager forwarding is checked. The listener from
 * getChangeListener runs that check when a tabbed pane leaves this panel and reselects the panel
 * if the check fails. It casts the event source to JTabbedPane, so it fits only a tabbed pane's
 * listeners.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.util.StringUtility;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AlertSettingsPanel extends JPanel {

    /**
     * Created on first request and then reused, so every getChangeListener call returns the same
     * listener.
     */
    private ChangeListener _changeListener;
    /**
     * Tab the listener last recorded as selected; it stays null until the first change event, so
     * leaving this panel is checked only after a change event has recorded it.
     */
    private JComponent     _selectedComponent;
    
    public AlertSettingsPanel() {
        initComponents();
    }

    private void initComponents() {
        JPanel pnlSettings = new JPanel();
        txtEmail = new JFixedTextField();
        txtPager = new JFixedTextField();

        setLayout(new GridBagLayout());

        // An empty bundle string becomes null, which turns the tooltip off instead of showing an
        // empty one.
        pnlSettings.setToolTipText(alertSettingsPanelBundle.getString(
                "pnlForward_toolTipText").length() != 0 ? alertSettingsPanelBundle.getString(
                "pnlForward_toolTipText") : null); // NOI18N
        pnlSettings.setLayout(new GridBagLayout());

        // One constraints object is reused for every add; GridBagLayout keeps its own copy at each
        // add, so later edits leave earlier components unchanged.
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Weights of 1.0 with a NORTHWEST anchor pin the settings block to the top left, stretched
        // only horizontally.
        add(pnlSettings, gridBagConstraints);         

        chkRequestAlertDeliveryStatus = SwingUtils.checkBoxItem
            (alertSettingsPanelBundle,null,"chkRequestAlertDeliveryStatus_text",
             "chkRequestAlertDeliveryStatus_text_M",
             "chkRequestAlertDeliveryStatus_toolTipText");

        // Rows inside pnlSettings take no extra height; weightx stays 1.0 from above, and rows run
        // from gridy 1 to 7.
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(12, 12, 0, 0);
        gridBagConstraints.fill = GridBagConstraints.NONE;
        pnlSettings.add(chkRequestAlertDeliveryStatus, gridBagConstraints);

        chkDeliver = SwingUtils.checkBoxItem
            (alertSettingsPanelBundle,null,"chkDeliver_text",
             "chkDeliver_text_M",
             "chkDeliver_toolTipText");

        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(5, 12, 0, 0);
        pnlSettings.add(chkDeliver, gridBagConstraints);

        chkEmail = SwingUtils.checkBoxItem(alertSettingsPanelBundle,null,"chkEmail_text",
            "chkEmail_text_M",
            "chkEmail_toolTipText");

        gridBagConstraints.gridy = 3;
        pnlSettings.add(chkEmail, gridBagConstraints);

        txtEmail.setText(alertSettingsPanelBundle.getString("txtEmail_text")); // NOI18N
        txtEmail.setToolTipText(alertSettingsPanelBundle.getString(
                "txtEmail_toolTipText").length() != 0 ? alertSettingsPanelBundle.getString(
                "txtEmail_toolTipText") : null); // NOI18N

        gridBagConstraints.gridy = 4;
        // Text fields get a 15 pixel left and 12 pixel right inset and fill the row, so they sit
        // under their check boxes.
        gridBagConstraints.insets = new Insets(0, 15, 0, 12);
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        pnlSettings.add(txtEmail, gridBagConstraints);

        chkPager = SwingUtils.checkBoxItem(alertSettingsPanelBundle,null,"chkPager_text",
            "chkPager_text_M",
            "chkPager_toolTipText");

        gridBagConstraints.gridy = 5;
        gridBagConstraints.insets = new Insets(5, 12, 0, 0);
        gridBagConstraints.fill = GridBagConstraints.NONE;
        pnlSettings.add(chkPager, gridBagConstraints);

        txtPager.setText(alertSettingsPanelBundle.getString("txtPager_text")); // NOI18N
        txtPager.setToolTipText(alertSettingsPanelBundle.getString(
                "txtPager_toolTipText").length() != 0 ? alertSettingsPanelBundle.getString(
                "txtPager_toolTipText") : null); // NOI18N

        gridBagConstraints.gridy = 6;
        gridBagConstraints.insets = new Insets(0, 15, 0, 12);
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        pnlSettings.add(txtPager, gridBagConstraints);

        calReminder = SwingUtils.checkBoxItem(alertSettingsPanelBundle,null,"calReminder_text",
		  "calReminder_text_M",
		  "calReminder_toolTipText");

        gridBagConstraints.gridy = 7;
        gridBagConstraints.insets = new Insets(5, 12, 0, 0);
        gridBagConstraints.fill = GridBagConstraints.NONE;
        pnlSettings.add(calReminder, gridBagConstraints);
    }

    /**
     * Each control takes its state from p through the matching iIMPropsUtil getter; call it after
     * construction, once the fields exist.
     */
    public final void initProperties(Properties p) {
        txtEmail.setText(iIMPropsUtil.getForwardEmailAddr(p));
        txtPager.setText(iIMPropsUtil.getForwardPagerAddr(p));
        chkPager.setSelected(iIMPropsUtil.getForwardPagerStatus(p));
        chkEmail.setSelected(iIMPropsUtil.getForwardEmailStatus(p));
        chkRequestAlertDeliveryStatus.setSelected(iIMPropsUtil.getRequestAlertDeliveryStatus(p));
        chkDeliver.setSelected(iIMPropsUtil.getDeliverOldAlertStatus(p));
        calReminder.setSelected(iIMPropsUtil.getCalendarReminder(p));
    }

    /**
     * Returns 1 after showing a message dialog when pager forwarding is checked and the pager text
     * is neither a valid email address nor a valid phone number; otherwise returns 0. The email
     * field is never checked.
     */
    public final int checkSettings() {
        // first check pager address
        if (chkPager.isSelected()) {
            String addr = txtPager.getText();

            if (!StringUtility.isValidEmailAddress(addr)
                    && !StringUtility.isValidPhoneNumber(addr)) {
                String msg = alertSettingsPanelBundle.getString("Please_enter_a_valid_phone_address_to");
                JOptionPane.showMessageDialog(this, msg);
                return 1;
            }
        } // end pager address

        return 0;
    }

    /**
     * Old alert delivery, delivery status requests and the calendar reminder are always written;
     * the two addresses and two forwarding flags are written only when store_forward is true,
     * leaving any existing values in p otherwise.
     */
    public final void putProperties(Properties p, boolean store_forward) {
        iIMPropsUtil.setDeliverOldAlertStatus(p, chkDeliver.isSelected());
        if (store_forward) {
            iIMPropsUtil.setForwardEmailAddr(p, txtEmail.getText());
            iIMPropsUtil.setForwardPagerAddr(p, txtPager.getText());
            iIMPropsUtil.setForwardEmailStatus(p, chkEmail.isSelected());
            iIMPropsUtil.setForwardPagerStatus(p, chkPager.isSelected());
        }
        iIMPropsUtil.setRequestAlertDeliveryStatus(p, chkRequestAlertDeliveryStatus.isSelected());
        iIMPropsUtil.setCalendarReminder(p,calReminder.isSelected());
    }

    /**
     * Enables or disables both address fields together.
     */
    private final void refreshTxtBox(boolean b){
        txtEmail.setEnabled(b);
        txtPager.setEnabled(b);
    }



    public ChangeListener getChangeListener()
    {
        if (_changeListener == null) {
            _changeListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    JTabbedPane pane = (JTabbedPane)e.getSource();
                    // Get current tab
                    JComponent temp = (JComponent)pane.getSelectedComponent();
                    	
                    // Example: this panel is shown and the user picks tab B; the record becomes B,
                    // and if the check fails the pane is set back to this panel, firing this
                    // listener again, whose else branch records this panel once more.
                    if (_selectedComponent == AlertSettingsPanel.this) { 
                    	// leaving this panel: stay on it if the settings are invalid
                    	_selectedComponent = temp; 
                    	if (checkSettings() == 1) {
                    	    pane.setSelectedComponent(AlertSettingsPanel.this);
                    	    return;
                    	}
                    } else {
                    	_selectedComponent = temp;
                    }
                }
            };
        }
        return _changeListener;
    }

    /**
     * Package-private controls created in initComponents and read and written by the property
     * methods.
     */
    JCheckBox chkRequestAlertDeliveryStatus;
    JCheckBox chkDeliver;
    JCheckBox chkEmail;
    JFixedTextField txtEmail;
    JCheckBox chkPager;
    JFixedTextField txtPager;
    JCheckBox calReminder;

    /**
     * Shared by all instances for labels, tooltips and the validation message.
     */
    static SafeResourceBundle alertSettingsPanelBundle = new SafeResourceBundle("com.meltatra.im.client.swing.config.config");
}

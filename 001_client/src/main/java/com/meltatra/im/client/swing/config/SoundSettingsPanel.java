/*
 * Provides the sound tab: a master sound-enabled checkbox plus one checkbox per event.
 * initProperties reads each value from Properties through iIMPropsUtil, then refreshComponents
 * enables the event boxes only while the master box is checked; the master box's change listener
 * repeats this on each toggle. putProperties always writes the master flag, but writes each event
 * flag only when its Manager feature flag is on, so values for hidden features stay as stored. The
 * same feature flags decide in initComponents whether each box is shown or hidden and disabled.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SoundSettingsPanel extends JPanel {

    /**
     * Only builds the widgets; values arrive later through initProperties.
     */
    public SoundSettingsPanel() {
        initComponents();
    }

    /**
     * Returns the current checkbox state, not the saved property; Settings.save copies it into
     * Sound.on.
     */
    public boolean isSoundEnabled() {
        return chkSoundEnabled.isSelected();
    }

    /**
     * All six boxes are set, hidden ones included. refreshComponents runs afterwards so their
     * enabled state matches the master box.
     */
    public final void initProperties(Properties props) {
        chkSoundEnabled.setSelected(iIMPropsUtil.isSoundEnabled(props));
        chkOnSendMessage.setSelected(iIMPropsUtil.isPlaySoundOnSendMessageEnabled(props));
        chkOnReceiveMessage.setSelected(iIMPropsUtil.isPlaySoundOnReceiveMessageEnabled(props));
        chkOnAlert.setSelected(iIMPropsUtil.isPlaySoundOnAlertEnabled(props));
        chkOnNewNewsMessage.setSelected(iIMPropsUtil.isPlaySoundOnNewNewsMessageEnabled(props));
        chkOnStatusChange.setSelected(iIMPropsUtil.isPlaySoundOnStatusChangeEnabled(props));

        refreshComponents();
    }

    /**
     * For example, with ALLOW_CHAT off the send and receive keys are not written, so whatever
     * props already held for them is kept.
     */
    public final void putProperties(Properties props) {
        iIMPropsUtil.setSoundEnabled(props, chkSoundEnabled.isSelected());
        if (Manager.ALLOW_CHAT) {
        iIMPropsUtil.setPlaySoundOnSendMessageEnabled(props, chkOnSendMessage.isSelected());
        iIMPropsUtil.setPlaySoundOnReceiveMessageEnabled(props, chkOnReceiveMessage.isSelected());
        }
        if (Manager.ALLOW_SEND_ALERTS) {
        iIMPropsUtil.setPlaySoundOnAlertEnabled(props, chkOnAlert.isSelected());
        }
        if (Manager.ALLOW_PRESENCE_ACCESS) {
        iIMPropsUtil.setPlaySoundOnStatusChangeEnabled(props, chkOnStatusChange.isSelected());
	}
        if (Manager.ALLOW_NEWS_ACCESS) {
        iIMPropsUtil.setPlaySoundOnNewNewsMessageEnabled(props, chkOnNewNewsMessage.isSelected());
        }
    }

    /**
     * One GridBagConstraints object is reused and changed between adds. GridBagLayout keeps a copy
     * at each add, so later changes do not move earlier components. Rows are: master box 0,
     * heading label 1, receive 2, alert 3, status 4, send 5, news 6.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        pnlPlaySoundWhen = new JPanel();
        chkOnReceiveMessage = new JCheckBox();
        chkOnAlert = new JCheckBox();
        chkOnStatusChange = new JCheckBox();
        chkOnSendMessage = new JCheckBox();
        chkSoundEnabled = new JCheckBox();
        chkOnNewNewsMessage = new JCheckBox();
        chkEnableSounds=new JLabel();

        setLayout(new GridBagLayout());
        pnlPlaySoundWhen.setLayout(new GridBagLayout());

	// This label holds the heading text shown above the event boxes.
	chkEnableSounds.setText(settingsBundle.getString("pnlPlaySoundWhenBorder_text"));

	chkOnReceiveMessage.setText( settingsBundle.getString("chkOnReceiveMessage_text"));
	// The mnemonic is the first character of the matching _M entry; an empty entry makes charAt(0)
	// throw.
	chkOnReceiveMessage.setMnemonic( settingsBundle.getString("chkOnReceiveMessage_text_M").charAt(0));

        // 0, 0
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        // Weights of 1.0 and a NORTHWEST anchor let the inner panel take spare space while staying
        // at the top-left. weighty is reset to 0 before the inner rows are added.
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.anchor =  GridBagConstraints.NORTHWEST;
        gridBagConstraints1.fill =  GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(0, 0, 0, 0);
        add(pnlPlaySoundWhen, gridBagConstraints1);

	chkSoundEnabled.setText( settingsBundle.getString("chkSoundEnabled_text") );
	chkSoundEnabled.setMnemonic( settingsBundle.getString("chkSoundEnabled_text_M").charAt(0) );

        // Re-enables or disables the event boxes each time the master box changes.
        chkSoundEnabled.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                refreshComponents();
            }
        });

        // 0, 0
        gridBagConstraints1.weighty = 0;
        gridBagConstraints1.insets = new Insets(12, 12, 0, 0);
        pnlPlaySoundWhen.add(chkSoundEnabled, gridBagConstraints1);

        // 0, 1
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.insets = new Insets(5, 36, 0, 0);
        pnlPlaySoundWhen.add(chkEnableSounds, gridBagConstraints1);

        // 0, 2
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.insets = new Insets(5, 32, 0, 0);
        // When a feature is off, its box is not added and is disabled and hidden.
        // refreshComponents checks the same flag, so it never enables the box again.
        if (Manager.ALLOW_CHAT) 
        	pnlPlaySoundWhen.add(chkOnReceiveMessage, gridBagConstraints1);
        else {
        chkOnReceiveMessage.setEnabled(false);
        chkOnReceiveMessage.setVisible(false);
        }

        // 0, 3
        chkOnAlert.setText(settingsBundle.getString("chkOnAlert_text"));
        chkOnAlert.setMnemonic(settingsBundle.getString("chkOnAlert_text_M").charAt(0));
        gridBagConstraints1.gridy = 3;
        if (Manager.ALLOW_SEND_ALERTS)
        	pnlPlaySoundWhen.add(chkOnAlert, gridBagConstraints1);
        else {
        chkOnAlert.setEnabled(false);
        chkOnAlert.setVisible(false);
        }

        // 0, 4
        chkOnStatusChange.setText(settingsBundle.getString("chkOnStatusChange_text"));
        chkOnStatusChange.setMnemonic(settingsBundle.getString("chkOnStatusChange_text_M").charAt(0));
        gridBagConstraints1.gridy = 4;
        if (Manager.ALLOW_PRESENCE_ACCESS)
        	pnlPlaySoundWhen.add(chkOnStatusChange, gridBagConstraints1);
        else {
        chkOnStatusChange.setEnabled(false);
        chkOnStatusChange.setVisible(false);
        }

        // 0, 5
        chkOnSendMessage.setText(settingsBundle.getString("chkOnSendMessage_text"));
        chkOnSendMessage.setMnemonic(settingsBundle.getString("chkOnSendMessage_text_M").charAt(0));
        gridBagConstraints1.gridy = 5;
        if (Manager.ALLOW_CHAT)
        	pnlPlaySoundWhen.add(chkOnSendMessage, gridBagConstraints1);
        else {
        chkOnSendMessage.setEnabled(false);
        chkOnSendMessage.setVisible(false);

        }
        chkOnNewNewsMessage.setText(settingsBundle.getString("chkOnNewNewsMessage_text"));
        chkOnNewNewsMessage.setMnemonic(settingsBundle.getString("chkOnNewNewsMessage_text_M").charAt(0));
        gridBagConstraints1.gridy = 6;
        if (Manager.ALLOW_NEWS_ACCESS) 
        	pnlPlaySoundWhen.add(chkOnNewNewsMessage, gridBagConstraints1);
        else {
        chkOnNewNewsMessage.setEnabled(false);
        chkOnNewNewsMessage.setVisible(false);

        }
   }//GEN-END:initComponents

    /**
     * Touches only the boxes whose feature flag is on, the same checks used when they were added.
     */
    private void refreshComponents() {
        boolean enabled = chkSoundEnabled.isSelected();
        // 0, 0
        pnlPlaySoundWhen.setEnabled(enabled);
        if (Manager.ALLOW_CHAT) {
		chkOnSendMessage.setEnabled(enabled);
		chkOnReceiveMessage.setEnabled(enabled);
        }
        if (Manager.ALLOW_SEND_ALERTS)
		chkOnAlert.setEnabled(enabled);
        if (Manager.ALLOW_PRESENCE_ACCESS)
		chkOnStatusChange.setEnabled(enabled);
        if (Manager.ALLOW_NEWS_ACCESS)
		chkOnNewNewsMessage.setEnabled(enabled);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox chkOnSendMessage;
    private JCheckBox chkSoundEnabled;
    private JCheckBox chkOnAlert;
    private JLabel chkEnableSounds;
    private JCheckBox chkOnReceiveMessage;
    private JCheckBox chkOnStatusChange;
    private JCheckBox chkOnNewNewsMessage;
    private JPanel pnlPlaySoundWhen;
    // End of variables declaration//GEN-END:variables


	static SafeResourceBundle settingsBundle = new SafeResourceBundle("com.meltatra.im.client.swing.config.config");

}

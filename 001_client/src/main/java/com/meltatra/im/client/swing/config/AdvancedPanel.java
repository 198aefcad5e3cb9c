/*
 * Builds the advanced settings panel of the IM client and moves its values to and from a
 * Properties object. The constructor lays out the widgets, fills every combo and disables the
 * combos; initProperties then loads saved values into them, and putProperties writes the widget
 * state back. One SymItem listener is shared by all the check boxes; it sends each change to a
 * handler that enables or disables the paired combo. The idle and away timing rows are only placed
 * on screen when JNILink.JNI_LOADED is true, and they are only saved in that case.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.jni.JNILink;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AdvancedPanel extends JPanel implements ActionListener {


    /**
     * Loaded once in the static block and shared by every instance; each label, check box and
     * timing combo item gets its text from it by key.
     */
    static SafeResourceBundle advancedSettingBundle;
    
	static{
		advancedSettingBundle= new SafeResourceBundle("com.meltatra.im.client.swing.config.config");
	}
    /**
     * Turns on automatic approval of requests, and also controls whether the auto-add check box
     * and the contact group combo can be used.
     */
    private JCheckBox chkAApprove;

    private JCheckBox chkSessionAway;

    private JCheckBox chkSessionDND;

    private JComboBox cmbSessionDND;

    private JCheckBox chkSessionIdle;

    private JCheckBox chkSessionOnline;

    private JComboBox cmbSessionAway;

    private JComboBox cmbSessionIdle;

    private JComboBox cmbSessionOnline;

    /**
     * Holds the buddy list group names from BuddyListManager; the chosen name is saved as the
     * folder for automatically added contacts.
     */
    private JComboBox cmbContactGroup;

    private JCheckBox chkAAddContacgGroup;

    private JCheckBox chkAIdle;

    private JCheckBox chkAway;

    /**
     * Holds the idle delays in the order set by setMyStsIdle; initProperties and putProperties
     * read it by index, not by text.
     */
    private JComboBox cmbIdle;

    /**
     * Holds the away delays in the order set by setMyStsAway, which differs from cmbIdle's order,
     * so its index tables are kept separately.
     */
    private JComboBox cmbAway;

    /**
     * A single listener instance is registered on all the check boxes; it tells them apart by
     * event source.
     */
    private SymItem lSymItem = new SymItem();

    /**
     * Any exception from building the panel is printed and swallowed, so the panel can end up only
     * partly built and the constructor still returns normally.
     */
    public AdvancedPanel() {
        try {
            InitComponets();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates the widgets, places them in centerPanel on a two-column grid (check boxes in column
     * 0, combos in column 1), and then fills and wires them. Every widget is created even when its
     * row is never added to the panel, so the later methods can use each field without checking
     * for null.
     */
    void InitComponets() throws Exception { 
        JPanel centerPanel = new JPanel();
        GridBagLayout gridBagLayout = new GridBagLayout();
        JLabel lblPriority = new JLabel();
        JLabel lblRequest = new JLabel();
        JLabel lblIdleAway = new JLabel();
        chkAApprove = new JCheckBox();
        cmbContactGroup = new JComboBox();
        chkAAddContacgGroup = new JCheckBox();
        chkSessionAway = new JCheckBox();
        cmbSessionAway = new JComboBox();
        chkSessionDND = new JCheckBox();
        cmbSessionDND = new JComboBox();
        chkSessionIdle = new JCheckBox();
        cmbSessionIdle = new JComboBox();
        chkSessionOnline = new JCheckBox();
        cmbSessionOnline = new JComboBox();
        chkAIdle = new JCheckBox();
        cmbIdle = new JComboBox();
        chkAway = new JCheckBox();
        cmbAway = new JComboBox();
                
        setLayout(gridBagLayout);
        centerPanel.setLayout(gridBagLayout); 
        chkAApprove.setText(advancedSettingBundle.getString("Advanced_AAprove"));    
        chkSessionAway.setText(advancedSettingBundle.getString("Session_Away"));        
        chkSessionDND.setText(advancedSettingBundle.getString("Session_Donot_Disturb"));        
        chkSessionIdle.setText(advancedSettingBundle.getString("Session_Idle"));        
        lblRequest.setText(advancedSettingBundle.getString("Advanced_Request"));        
        chkSessionOnline.setText(advancedSettingBundle.getString("Session_Online"));        
        lblPriority.setText(advancedSettingBundle.getString("Priority_Current_Session"));        
        chkAAddContacgGroup.setText(advancedSettingBundle.getString("Advanced_AAdd"));        
        lblIdleAway.setText(advancedSettingBundle.getString("Advanced_IdleAway"));        
        chkAIdle.setText(advancedSettingBundle.getString("Advanced_Idle"));        
        chkAway.setText(advancedSettingBundle.getString("Advanced_Away"));                
        // Weights of 1 with a NORTHWEST anchor keep centerPanel at the top left of this panel,
        // stretched only horizontally; the same constraints object is then reset and reused for
        // centerPanel's own rows.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(centerPanel, gridBagConstraints); 
       
        // The idle and away rows are added only when the native link loaded. Without it the combos
        // still exist and are filled, but they never appear on screen.
        if (JNILink.JNI_LOADED) {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.weightx = 1;
            // With gridy RELATIVE, each component goes into the next row that is free in its
            // columns. A combo at gridx 1 therefore shares the row of the check box just added at
            // gridx 0.
            gbc.gridy = GridBagConstraints.RELATIVE;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridwidth = 2;
            // Insets of 12 mark section headings, a left inset of 24 indents their options, and
            // combos get a 5-pixel gap with a 12-pixel right margin; the rows below use the same
            // pattern.
            gbc.insets = new Insets(12, 12, 0, 0);
            centerPanel.add(lblIdleAway, gbc);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx = 0;
            gbc.gridwidth = 1;
            gbc.insets = new Insets(0, 24, 0, 0);
            gbc.weightx = 0;
            centerPanel.add(chkAIdle, gbc);
            gbc.insets = new Insets(0, 5, 0, 12);
            gbc.gridx = 1;
            gbc.weightx = 1;
            centerPanel.add(cmbIdle, gbc);
            gbc.weightx = 0;
            gbc.insets = new Insets(5, 24, 0, 0);
            gbc.gridx = 0;
            centerPanel.add(chkAway, gbc);
            gbc.insets = new Insets(5, 5, 0, 12);
            gbc.gridx = 1;
            gbc.weightx = 1;
            centerPanel.add(cmbAway, gbc);
            
        }

        // Shared constraints carry over from the panel-level add, so weighty, fill and gridx are
        // reset here before the main rows are laid out.
        gridBagConstraints.weighty = 0;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridy = GridBagConstraints.RELATIVE;
        gridBagConstraints.insets = new Insets(12, 12, 0, 0);
        centerPanel.add(lblRequest, gridBagConstraints);
        
        gridBagConstraints.insets = new Insets(0, 24, 0, 0);
        gridBagConstraints.weightx = 1;
        gridBagConstraints.gridwidth = 2;
        centerPanel.add(chkAApprove, gridBagConstraints);
    
        gridBagConstraints.weightx = 0;
        gridBagConstraints.gridwidth = 1;
        centerPanel.add(chkAAddContacgGroup, gridBagConstraints);
        gridBagConstraints.insets = new Insets(0, 5, 0, 12);
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 1;
        centerPanel.add(cmbContactGroup, gridBagConstraints);
        
        gridBagConstraints.insets = new Insets(5, 12, 0, 0);
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 2;
        centerPanel.add(lblPriority, gridBagConstraints);

        gridBagConstraints.insets = new Insets(0, 24, 0, 0);
        gridBagConstraints.weightx = 0;
        gridBagConstraints.gridwidth = 1;
        centerPanel.add(chkSessionOnline, gridBagConstraints);
        gridBagConstraints.insets = new Insets(0, 5, 0, 12);
        gridBagConstraints.weightx = 1;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.add(cmbSessionOnline, gridBagConstraints);

        gridBagConstraints.insets = new Insets(5, 24, 0, 0);
        gridBagConstraints.weightx = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridx = 0;
        centerPanel.add(chkSessionIdle, gridBagConstraints);
        gridBagConstraints.insets = new Insets(5, 5, 0, 12);
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 1;
        centerPanel.add(cmbSessionIdle, gridBagConstraints);
        
        gridBagConstraints.insets = new Insets(5, 24, 0, 0);
        gridBagConstraints.weightx = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridx = 0;
        centerPanel.add(chkSessionAway, gridBagConstraints);
        gridBagConstraints.insets = new Insets(5, 5, 0, 12);
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 1;
        centerPanel.add(cmbSessionAway, gridBagConstraints);

        // The last row gets a bottom inset of 12 so the panel does not end flush with the DND
        // combo.
        gridBagConstraints.insets = new Insets(5, 24, 12, 0);
        gridBagConstraints.weightx = 0;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridx = 0;
        centerPanel.add(chkSessionDND, gridBagConstraints);
        gridBagConstraints.insets = new Insets(5, 5, 12, 12);
        gridBagConstraints.weightx = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 1;
        centerPanel.add(cmbSessionDND, gridBagConstraints);

       

        // The combos are filled here, before any call to initProperties, because initProperties
        // selects items by value and by index and would find nothing in an empty combo.
        registerListener();

        // No check box is selected yet at this point, so cmbDisable leaves all combos disabled,
        // including the contact group controls. The item listeners enable them again later when
        // initProperties selects a box.
        cmbDisable();

        addCmbContact();

        setOnlineProperties();

        setAwayProperties();

        setIdleProperties();

        setDNDProperties();

        setMyStsIdle();

        setMyStsAway();

        chkAApprove.addItemListener(lSymItem);
    }

    /**
     * Replaces the combo's contents with the current group names; if there are no groups the combo
     * is left empty and nothing can be selected.
     */
    private void addCmbContact() {
        cmbContactGroup.removeAllItems();
        String[] buddyListGroups = BuddyListManager.getBuddyListGroups();
        for (int x = 0; x < buddyListGroups.length; x++) {
            cmbContactGroup.addItem(buddyListGroups[x]);
        }
    }

    public void actionPerformed(ActionEvent event) {
        Object object = event.getSource();
    }

    /**
     * Disables every combo so its check box decides whether it can be used. The contact group
     * controls instead follow chkAApprove's current state, the same way
     * chkAApprove_itemStateChanged does.
     */
    private void cmbDisable() {
        // intialize disabling the combo box
        cmbSessionDND.setEnabled(false);
        cmbSessionAway.setEnabled(false);
        cmbSessionIdle.setEnabled(false);
        cmbSessionOnline.setEnabled(false);

        if (chkAApprove.isSelected()) {
            chkAAddContacgGroup.setEnabled(true);
            cmbContactGroup.setEnabled(true);
        }
        if (!chkAApprove.isSelected()) {
            chkAAddContacgGroup.setEnabled(false);
            cmbContactGroup.setEnabled(false);
        }
        cmbIdle.setEnabled(false);
        cmbAway.setEnabled(false);
    }

    /**
     * Shows the current session priority in each priority combo whose box is unchecked, so a
     * disabled combo displays the value in effect rather than whatever item came first. A checked
     * combo keeps the value loaded from the properties.
     */
    private void cmbSelect() {
        String sPriority = Manager.getPriorityString(Manager.getSessionPriority());
        if (!chkSessionDND.isSelected())
            cmbSessionDND.setSelectedItem(sPriority);
        if (!chkSessionAway.isSelected())
            cmbSessionAway.setSelectedItem(sPriority);
        if (!chkSessionIdle.isSelected())
            cmbSessionIdle.setSelectedItem(sPriority);
        if (!chkSessionOnline.isSelected())
            cmbSessionOnline.setSelectedItem(sPriority);
    }

    private void registerListener() {

        chkAApprove.addItemListener(lSymItem);
        chkSessionAway.addItemListener(lSymItem);
        chkSessionDND.addItemListener(lSymItem);
        chkSessionIdle.addItemListener(lSymItem);
        chkSessionOnline.addItemListener(lSymItem);

        chkAAddContacgGroup.addItemListener(lSymItem);
        chkAIdle.addItemListener(lSymItem);
        chkAway.addItemListener(lSymItem);
    }

    /**
     * This method and the three after it fill one status's priority combo each, using the shared
     * list from Manager.getPriorityList.
     */
    private void setOnlineProperties() {
        setInitCMBProps(cmbSessionOnline);
    }

    private void setAwayProperties() {
        setInitCMBProps(cmbSessionAway);
    }

    private void setIdleProperties() {
        setInitCMBProps(cmbSessionIdle);
    }

    private void setDNDProperties() {
        setInitCMBProps(cmbSessionDND);
    }

    /**
     * The item order here sets the indexes that initProperties and putProperties use for idle
     * times: 5, 10 and 30 minutes first, then one and two hours.
     */
    private void setMyStsIdle() {
        cmbIdle.removeAllItems();
        cmbIdle.addItem(advancedSettingBundle.getString("after5"));
        cmbIdle.addItem(advancedSettingBundle.getString("after10"));
        cmbIdle.addItem(advancedSettingBundle.getString("after30"));
        cmbIdle.addItem(advancedSettingBundle.getString("after1"));
        cmbIdle.addItem(advancedSettingBundle.getString("after2"));
    }

    /**
     * This order differs from the idle combo's order, so the away tables in initProperties and
     * putProperties have indexes of their own.
     */
    private void setMyStsAway() {
        cmbAway.removeAllItems();
        cmbAway.addItem(advancedSettingBundle.getString("after30"));
        cmbAway.addItem(advancedSettingBundle.getString("after5"));
        cmbAway.addItem(advancedSettingBundle.getString("after10"));
        cmbAway.addItem(advancedSettingBundle.getString("after1"));
        cmbAway.addItem(advancedSettingBundle.getString("after2"));
    }

    /**
     * Copies stored settings into the widgets; it needs the combos already filled by the
     * constructor. A JCheckBox fires an item event only when setSelected changes its state, so
     * turning a box on here also enables its combo through SymItem.
     */
    public final void initProperties(Properties p) {
        chkAApprove.setSelected(iIMPropsUtil.isAutomaticApproveRequestEnabled(p));
        boolean enabled = iIMPropsUtil.isAutomaticAddContactEnabled(p);
        chkAAddContacgGroup.setSelected(enabled);
        if (enabled) {
            // setSelectedItem on a non-editable JComboBox leaves the selection unchanged when the
            // stored folder is not one of the current groups.
            cmbContactGroup.setSelectedItem(iIMPropsUtil.getAddContactFolder(p));
        }

        // Each priority is stored as a value and shown by its display string from
        // Manager.getPriorityString. The same four steps repeat for online, away, idle and DND.
        enabled = iIMPropsUtil.isOnlinePriorityEnabled(p);
        chkSessionOnline.setSelected(enabled);
        if (enabled)
            cmbSessionOnline.setSelectedItem(Manager.getPriorityString(iIMPropsUtil.getOnlinePriority(p)));

        enabled = iIMPropsUtil.isAwayPriorityEnabled(p);
        chkSessionAway.setSelected(enabled);
        if (enabled)
            cmbSessionAway.setSelectedItem(Manager.getPriorityString(iIMPropsUtil.getAwayPriority(p)));
        enabled = iIMPropsUtil.isIdlePriorityEnabled(p);
        chkSessionIdle.setSelected(enabled);
        if (enabled)
            cmbSessionIdle.setSelectedItem(Manager.getPriorityString(iIMPropsUtil.getIdlePriority(p)));
        enabled = iIMPropsUtil.isDNDPriorityEnabled(p);
        chkSessionDND.setSelected(enabled);
        if (enabled)
            cmbSessionDND.setSelectedItem(Manager.getPriorityString(iIMPropsUtil.getDNDPriority(p)));

        // Maps a stored idle time in minutes to the idle combo's items: 10, 30, 60, 120 select
        // indexes 1 to 4, and 5 or any other value the five-minute item at 0. A time of 0 also
        // turns the check box off.
        chkAIdle.setSelected(iIMPropsUtil.getIdleTime(p) != 0);
        // Worked case: a stored idle time of 45 checks the box and hits the default branch, so
        // index 0 (five minutes) is shown; saving without changes then writes 5 rather than 45.
        switch (iIMPropsUtil.getIdleTime(p)) {
        case 10:
            cmbIdle.setSelectedIndex(1);
            break;
        case 30:
            cmbIdle.setSelectedIndex(2);
            break;
        case 60:
            cmbIdle.setSelectedIndex(3);
            break;
        case 120:
            cmbIdle.setSelectedIndex(4);
            break;
        default:
            cmbIdle.setSelectedIndex(0);
            break;
        }

        // The away combo's items in its own order: 5, 10, 60, 120 select indexes 1 to 4, and 30 or
        // any other value the thirty-minute item at 0. A time of 0 also turns the check box off.
        chkAway.setSelected(iIMPropsUtil.getAwayTime(p) != 0);
        // Worked case: a stored away time of 0 leaves the box unchecked and selects index 0, the
        // thirty-minute item. Saving with the box still unchecked writes 0 again.
        switch (iIMPropsUtil.getAwayTime(p)) {
        case 5:
            cmbAway.setSelectedIndex(1);
            break;
        case 10:
            cmbAway.setSelectedIndex(2);
            break;
        case 60:
            cmbAway.setSelectedIndex(3);
            break;
        case 120:
            cmbAway.setSelectedIndex(4);
            break;
        default:
            cmbAway.setSelectedIndex(0);
            break;
        }
        // Runs last, after every priority box has its loaded state, because it only touches the
        // combos of boxes left unchecked.
        cmbSelect();
    }

    /**
     * Always writes each enabled flag, but writes the paired value only when its box is checked.
     * An unchecked option therefore leaves any value already in p as it was.
     */
    public final void putProperties(Properties p) {
        iIMPropsUtil.setAutomaticApproveRequestEnabled(p, chkAApprove.isSelected());
        iIMPropsUtil.setAutomaticAddContactEnabled(p, chkAAddContacgGroup.isSelected());
        if (chkAAddContacgGroup.isSelected())
            iIMPropsUtil.setAddContactFolder(p, (String) cmbContactGroup.getSelectedItem());

        iIMPropsUtil.setOnlinePriorityEnabled(p, chkSessionOnline.isSelected());
        if (chkSessionOnline.isSelected())
            iIMPropsUtil.setOnlinePriority(p, Manager.getPriorityValue(cmbSessionOnline.getSelectedIndex()));

        iIMPropsUtil.setIdlePriorityEnabled(p, chkSessionIdle.isSelected());
        if (chkSessionIdle.isSelected())
            iIMPropsUtil.setIdlePriority(p, Manager.getPriorityValue(cmbSessionIdle.getSelectedIndex()));

        iIMPropsUtil.setAwayPriorityEnabled(p, chkSessionAway.isSelected());
        if (chkSessionAway.isSelected())
            iIMPropsUtil.setAwayPriority(p, Manager.getPriorityValue(cmbSessionAway.getSelectedIndex()));

        iIMPropsUtil.setDNDPriorityEnabled(p, chkSessionDND.isSelected());
        if (chkSessionDND.isSelected())
            iIMPropsUtil.setDNDPriority(p, Manager.getPriorityValue(cmbSessionDND.getSelectedIndex()));

        if (JNILink.JNI_LOADED && cmbIdle.isVisible()) {
            // Maps the idle combo index to minutes: 0, 1, 2, 3, 4 give 5, 10, 30, 60, 120. An
            // unchecked box (-1) stores 0, which turns idle detection off. Any other index stores 5.
            switch (chkAIdle.isSelected() ? cmbIdle.getSelectedIndex() : -1) {
            case -1:
                iIMPropsUtil.setIdleTime(p, 0);
                break;
            case 0:
                iIMPropsUtil.setIdleTime(p, 5);
                break;
            case 1:
                iIMPropsUtil.setIdleTime(p, 10);
                break;
            case 2:
                iIMPropsUtil.setIdleTime(p, 30);
                break;
            case 3:
                iIMPropsUtil.setIdleTime(p, 60);
                break;
            case 4:
                iIMPropsUtil.setIdleTime(p, 120);
                break;
            default:
                iIMPropsUtil.setIdleTime(p, 5);
                break;
            }
            // This block sits inside the idle branch, so the away time is written only when the
            // idle conditions above also held; the JNI_LOADED test is repeated here.
            if (JNILink.JNI_LOADED && cmbAway.isVisible()) {
                // The away combo's own order: 0, 1, 2, 3, 4 give 30, 5, 10, 60, 120. An unchecked
                // box stores 0, and any other index stores 30.
                switch (chkAway.isSelected() ? cmbAway.getSelectedIndex() : -1) {
                case -1:
                    iIMPropsUtil.setAwayTime(p, 0);
                    break;
                case 0:
                    iIMPropsUtil.setAwayTime(p, 30);
                    break;
                case 1:
                    iIMPropsUtil.setAwayTime(p, 5);
                    break;
                case 2:
                    iIMPropsUtil.setAwayTime(p, 10);
                    break;
                case 3:
                    iIMPropsUtil.setAwayTime(p, 60);
                    break;
                case 4:
                    iIMPropsUtil.setAwayTime(p, 120);
                    break;
                default:
                    iIMPropsUtil.setAwayTime(p, 30);
                    break;
                }
            }
        }
    }

    /**
     * Mirrors chkAApprove onto the auto-add controls. Disabling them does not clear
     * chkAAddContacgGroup, so putProperties still saves its selected state and folder when
     * approval is off.
     */
    void chkAApprove_itemStateChanged(ItemEvent e) {
        if (chkAApprove.isSelected()) {
            chkAAddContacgGroup.setEnabled(true);
            cmbContactGroup.setEnabled(true);
        }
        else {
            chkAAddContacgGroup.setEnabled(false);
            cmbContactGroup.setEnabled(false);
        }

    }

    /**
     * Each of the item handlers from here on enables its combo when its box is checked and
     * disables it otherwise. The combo's selection is not changed.
     */
    void chkSessionAway_itemStateChanged(ItemEvent e) {
        if (chkSessionAway.isSelected())
            cmbSessionAway.setEnabled(true);
        else
            cmbSessionAway.setEnabled(false);
    }

    void chkSessionDND_itemStateChanged(ItemEvent e) {
        if (chkSessionDND.isSelected())
            cmbSessionDND.setEnabled(true);
        else
            cmbSessionDND.setEnabled(false);
    }

    void chkSessionIdle_itemStateChanged(ItemEvent e) {
        if (chkSessionIdle.isSelected())
            cmbSessionIdle.setEnabled(true);
        else
            cmbSessionIdle.setEnabled(false);
    }

    void chkSessionOnline_itemStateChanged(ItemEvent e) {
        if (chkSessionOnline.isSelected())
            cmbSessionOnline.setEnabled(true);
        else
            cmbSessionOnline.setEnabled(false);
    }

    void chkAIdle_itemStateChanged(ItemEvent e) {
        if (chkAIdle.isSelected())
            cmbIdle.setEnabled(true);
        else
            cmbIdle.setEnabled(false);
    }

    void chkAway_itemStateChanged(ItemEvent e) {
        if (chkAway.isSelected())
            cmbAway.setEnabled(true);
        else
            cmbAway.setEnabled(false);
    }

    /**
     * Dispatches an item event by comparing its source to each check box by identity. The separate
     * ifs allow at most one match, and an event from chkAAddContacgGroup matches none and does
     * nothing.
     */
    class SymItem implements ItemListener {
        public void itemStateChanged(java.awt.event.ItemEvent event) {
            Object object = event.getSource();
            if (object == chkAApprove)
                chkAApprove_itemStateChanged(event);

            if (object == chkSessionAway)
                chkSessionAway_itemStateChanged(event);

            if (object == chkSessionDND)
                chkSessionDND_itemStateChanged(event);

            if (object == chkSessionIdle)
                chkSessionIdle_itemStateChanged(event);

            if (object == chkSessionOnline)
                chkSessionOnline_itemStateChanged(event);

            if (object == chkAIdle)
                chkAIdle_itemStateChanged(event);

            if (object == chkAway)
                chkAway_itemStateChanged(event);
        }
    }

    /**
     * Appends the priority list's items without clearing the combo first, so calling it twice on
     * one combo would list each priority twice; InitComponets calls it once per priority combo.
     */
    private void setInitCMBProps(JComboBox cmb) {
        List list = Manager.getPriorityList();
        Iterator itr = list.iterator();
        while(itr.hasNext()) {
            cmb.addItem(itr.next());
        }
    }

}

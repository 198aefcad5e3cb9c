/*
 * Builds a settings panel of check boxes and a tab-placement combo box, and moves their state to
 * and from a Properties object through iIMPropsUtil getters and setters. The constructor fixes the
 * order of position IDs in tabPositions before initComponents fills the combo in that same order,
 * so a combo index maps straight to a stored position string. initProperties loads values into the
 * controls and putProperties writes them back. close detaches the item listener that ties the
 * hide-tabs box to the rotate box. All labels, mnemonics and tool tips come from one shared
 * resource bundle.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMPropsUtil;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TopicSettingsPanel  extends JPanel  {
	
	private Vector  scroll_values = new Vector(10);


	/**
	 * These IDs are the strings stored in the properties, while the combo shows translated text at
	 * the matching index.
	 */
	public static final String ID_POSITION_TOP = "Top";
	public static final String ID_POSITION_BOTTOM = "Bottom";
	public static final String ID_POSITION_RIGHT = "Right";
	public static final String ID_POSITION_LEFT = "Left";

	
	public TopicSettingsPanel() {


		// This order must match the addItem order in fillCombo: index 2 is "Right" in both, so
		// choosing the third combo entry stores "Right".
		String[] positions = {ID_POSITION_TOP, ID_POSITION_BOTTOM, ID_POSITION_RIGHT, ID_POSITION_LEFT};
		tabPositions = new LinkedList(Arrays.asList(positions));
		
		initComponents();
		
	}


	private void initComponents() {
		JPanel pnlCenter = new JPanel();
		this.chkTopicAlertNewMsg = new JCheckBox();
		JPanel pnlTabPlacement = new JPanel();
		JLabel lblTabPlacement = new JLabel();
		this.cmbTabPlacement = new JComboBox();
		
		setLayout(new GridBagLayout());
		// An empty bundle string yields null, which clears the tool tip instead of showing an
		// empty one; the label and combo tips below use the same pattern.
		pnlCenter.setToolTipText(
			topicSettingsPanelBundle.getString(
				"pnlBorderTopic_toolTipText").length() != 0 ?
				topicSettingsPanelBundle.getString("pnlBorderTopic_toolTipText") : null);
		
		pnlCenter.setLayout(new GridBagLayout());
		
		// One constraints object is reused for every row, so weightx, anchor, fill and insets
		// carry over unless reassigned, and later rows mostly change only gridy.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		add(pnlCenter, gridBagConstraints);
		
		chkRotateTopic = SwingUtils.checkBoxItem(topicSettingsPanelBundle, null,
			"chkRotateTopic_text", "chkRotateTopic_text_M", "chkRotateTopic_toolTipText");
		// weighty goes back to 0 for the rows inside pnlCenter, so the rows stack at the top
		// rather than spreading out; only the first row gets a top inset of 12, and later rows get
		// 5.
		gridBagConstraints.weighty = 0.0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(12, 12, 0, 0);
		pnlCenter.add(chkRotateTopic, gridBagConstraints);
		
		chkHideTopicTabs = SwingUtils.checkBoxItem(topicSettingsPanelBundle, null,
			"chkHideTopicTabs_text", "chkHideTopicTabs_text_M", "chkHideTopicTabs_toolTipText");
		gridBagConstraints.insets = new Insets(5, 12, 0, 0);
		gridBagConstraints.gridy = 2;
		pnlCenter.add(chkHideTopicTabs, gridBagConstraints);
		
		chkAlertChannel = SwingUtils.checkBoxItem(topicSettingsPanelBundle, null,
			"chkAlertChannel_text", "chkAlertChannel_text_M", "chkAlertChannel_toolTipText");
		gridBagConstraints.gridy = 3;
		pnlCenter.add(chkAlertChannel, gridBagConstraints);
		
		chkHideTopicTools = SwingUtils.checkBoxItem(topicSettingsPanelBundle, null,
			"chkHideTopicTools_text", "chkHideTopicTools_text_M", "chkHideTopicTools_toolTipText");
		gridBagConstraints.gridy = 4;
		pnlCenter.add(chkHideTopicTools, gridBagConstraints);
		
		pnlTabPlacement.setLayout(new FlowLayout(FlowLayout.LEADING));
		lblTabPlacement.setText(topicSettingsPanelBundle.getString("lblTabPlacement_text"));
		lblTabPlacement.setToolTipText(
			topicSettingsPanelBundle.getString(
				"lblTabPlacement_toolTipText").length() != 0 ?
				topicSettingsPanelBundle.getString("lblTabPlacement_toolTipText") : null);
		
		lblTabPlacement.setLabelFor(cmbTabPlacement);
		
		// charAt(0) needs a non-empty mnemonic value in the bundle; an empty string throws
		// StringIndexOutOfBoundsException.
		lblTabPlacement.setDisplayedMnemonic(topicSettingsPanelBundle.getString("lblTabPlacement_text_M").charAt(0));
		pnlTabPlacement.add(lblTabPlacement);
		
		cmbTabPlacement.setToolTipText(
			topicSettingsPanelBundle.getString(
				"cmbTabPlacement_toolTipText").length() != 0 ?
				topicSettingsPanelBundle.getString("cmbTabPlacement_toolTipText") : null);
				
		pnlTabPlacement.add(cmbTabPlacement);
		gridBagConstraints.gridy = 5;
		pnlCenter.add(pnlTabPlacement, gridBagConstraints);
		
		fillCombo();
		
		// The listener is attached only after the controls are built, so it is not fired while the
		// panel is being laid out.
		chkHideTopicTabs.addItemListener(lSymItem);
	}


	/**
	 * chkRotateTopic is set before chkHideTopicTabs; when the stored hide-tabs value is true,
	 * setSelected fires the listener, which forces rotation on and disables its box, overriding
	 * the stored rotate value.
	 */
	public final void initProperties(Properties p) {
		this.chkRotateTopic.setSelected(iIMPropsUtil.isRotateTopicEnabled(p));
		this.chkHideTopicTabs.setSelected(iIMPropsUtil.isHideTopicTabEnabled(p));
		this.chkAlertChannel.setSelected(iIMPropsUtil.isTopicAlertChannelEnabled(p));
		String pos = iIMPropsUtil.getTabPlacement(p);
		// A stored position that is not one of the four IDs leaves the combo on its current
		// selection, which is the first entry after fillCombo.
		if (tabPositions.indexOf(pos) > -1) {
			this.cmbTabPlacement.setSelectedIndex(tabPositions.indexOf(pos));
		}
		this.chkTopicAlertNewMsg.setSelected(iIMPropsUtil.isTopicNewMsgAlertEnabled(p));
		this.chkHideTopicTools.setSelected(iIMPropsUtil.isHideTopicToolsEnabled(p));
	}

	
	public final void putProperties(Properties p) {
		
		iIMPropsUtil.setHideTopicTabEnabled(p, this.chkHideTopicTabs.isSelected());
		iIMPropsUtil.setRotateTopicEnabled(p, this.chkRotateTopic.isSelected());
		// The topics view may not exist yet; when it does, its pause button is refreshed right
		// after the rotate flag has been written.
		if (iIM.getTopics() != null) {
			iIM.getTopics().updatePauseButton();
		}
		iIMPropsUtil.setTopicAlertChannelEnabled(p, this.chkAlertChannel.isSelected());
	
		// fillCombo adds four entries, so the selected index is 0 to 3 and picks the matching ID
		// from tabPositions.
		iIMPropsUtil.setTabPlacement(p, (String)tabPositions.get(this.cmbTabPlacement.getSelectedIndex()));
		
		iIMPropsUtil.setTopicNewMsgAlertEnabled(p, this.chkTopicAlertNewMsg.isSelected());
		iIMPropsUtil.setHideTopicToolsEnabled(p, this.chkHideTopicTools.isSelected());
	}


	/**
	 * Undoes the registration made in initComponents; call it once the panel is no longer used.
	 */
	public final void close() 
	{
		chkHideTopicTabs.removeItemListener(lSymItem);
	}


	/**
	  * Fill the tab placement combo
	  */
	private final void fillCombo()
	{		
		cmbTabPlacement.addItem(topicSettingsPanelBundle.getString("cmbTabPlacement_value_Top"));
		cmbTabPlacement.addItem(topicSettingsPanelBundle.getString("cmbTabPlacement_value_Bottom"));
		cmbTabPlacement.addItem(topicSettingsPanelBundle.getString("cmbTabPlacement_value_Right"));
		cmbTabPlacement.addItem(topicSettingsPanelBundle.getString("cmbTabPlacement_value_Left"));
	}

	JCheckBox chkShowTopic;
	JCheckBox chkRotateTopic;
	JCheckBox chkHideTopicTabs;
	JCheckBox chkTopicAlertNewMsg;
	JCheckBox chkAlertChannel;
	JCheckBox chkHideTopicTools;
	JComboBox cmbTabPlacement;

		
	public boolean isShowTopicSelected() {
		return this.chkShowTopic.isSelected();
	}
	
	/**
	 * When HideTopicTabs is selected, topic rotation is forced on and
	 * its check box is disabled; otherwise it is enabled again.
	 */
	void chkHideTopicTabs_itemStateChanged(ItemEvent event) {
		
		if (this.chkHideTopicTabs.isSelected()) {
			chkRotateTopic.setSelected(true);
			chkRotateTopic.setEnabled(false);
		} else {
			chkRotateTopic.setEnabled(true);
		}
	}


	/**
	 * Routes item events by their source; only chkHideTopicTabs is registered, so only that branch
	 * runs.
	 */
	class SymItem implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			Object object = event.getSource();
			if (object == chkHideTopicTabs)
				chkHideTopicTabs_itemStateChanged(event);
		}
	}
	
	private LinkedList tabPositions;
	/**
	 * Field initializers run before the constructor body, so this listener already exists when
	 * initComponents registers it.
	 */
	private SymItem lSymItem = new SymItem();
	
	/**
	 * The bundle is static, so it is loaded once when the class initializes and is shared by every
	 * instance.
	 */
	static  SafeResourceBundle topicSettingsPanelBundle = new SafeResourceBundle("com.meltatra.im.client.swing.config.config"); 
}

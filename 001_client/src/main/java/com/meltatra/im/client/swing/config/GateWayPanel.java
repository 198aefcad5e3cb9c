/*
 * Shows a titled list of three gateway names beside Register and UnRegister buttons, with the
 * panel itself handling both button clicks. Register requires a selected gateway and then opens a
 * GenaricRegPanel built with the parent frame and the field names held as hTable's keys.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.swing.login.GenaricRegPanel;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.SafeResourceBundle;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class GateWayPanel extends JPanel implements ActionListener{
	static SafeResourceBundle privacySettingBundle =
		       new SafeResourceBundle("com.meltatra.im.client.swing.config.config");
	
	private PrivacyEditorDialog privacyEditorDialog = null;	
	
	private JPanel getewayPanel = new JPanel();
	private JScrollPane gateWayScrollPane = new JScrollPane();
	private JList gateWayList = new JList();	
	private iIMListModel model;
	private iIMListRenderer renderer;
	private Frame _parent;
	
	private JButton btnRegister = new JButton();
	private JButton btnUnRegister = new JButton();
	
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private GridBagLayout gridBagLayout2 = new GridBagLayout();
	
	private boolean defaultList ;
	private boolean activeList ;
	
	private Border border1;
	private TitledBorder titledBorder1;
	private TitledBorder titledBorder;
	private Border border2;
	private TitledBorder titledBorder2;
	
	/**
	 * Supplies the list items through the list model built at the end of jbInit.
	 */
	private Vector sampleGateways = new Vector();
	/**
	 * Only the keys are used, as field names passed to the registration dialog. Every value is an
	 * empty string.
	 */
	private Hashtable hTable = new Hashtable();
	 
	 
	//Constructor
	public GateWayPanel(Frame parent) {
		_parent = parent;
		// Any failure while building is printed and swallowed, so the panel may be left partly
		// built.
		try {
			jbInit();

		}
		catch (Exception ex) {
			ex.printStackTrace();

		}		
     }
	//Component initialization
	void jbInit() throws  Exception
	{
		sampleGateways.add("Yahoo");
		sampleGateways.add("MSN");
		sampleGateways.add("AOL");
		
		hTable.put("UserName","");
		hTable.put("Password","");
		hTable.put("Re-Type Password","");
		hTable.put("E-mail","");
		hTable.put("First name","");
		hTable.put("Last name","");
		hTable.put("Full name","");
		// Putting E-mail a second time replaces the first entry, so the key set holds seven names.
		// A Hashtable key set does not follow insertion order.
		hTable.put("E-mail","");
	
				
		titledBorder= new TitledBorder("Gateways:");		
		
		
		this.setLayout(gridBagLayout2);
		
		btnRegister.addActionListener(this);
		btnUnRegister.addActionListener(this);
		
		getewayPanel.setLayout(gridBagLayout1);
        
		btnRegister.setText("Register...");
		btnUnRegister.setText("UnRegister");
		getewayPanel.setBorder(titledBorder);
		// The scroll pane starts at column 0, row 1, and spans 3 columns and 6 rows, stretching
		// both ways with internal padding of 200 by 10.
		getewayPanel.add(gateWayScrollPane,new GridBagConstraints(0, 1, 3, 6, 1.0, 1.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 200, 10));

		// gridx -1 is GridBagConstraints.RELATIVE and gridwidth 0 is REMAINDER. Each button
		// therefore follows the list in its row and takes the rest of that row.
		getewayPanel.add(btnRegister,new GridBagConstraints(-1, 1, 0, 1, 0.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 2, 0, 5), 0, 0));
		getewayPanel.add(btnUnRegister,new GridBagConstraints(-1, 3, 0, 1, 0.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 2, 0, 5), 0, 0));
		
		gateWayScrollPane.getViewport().add(gateWayList);
		this.add(getewayPanel,new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
			,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 100, 0), 250, 20));
		
		//gateway list
		model = new iIMListModel(gateWayList,sampleGateways);
		renderer = new iIMListRenderer(model);
		
		gateWayList.setModel(model);
		gateWayList.setCellRenderer(renderer);
		// Single selection means Register acts on at most one gateway.
		gateWayList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		
	}
	/**
	 * Chooses the action by comparing the event source with each button. The action command is
	 * only printed.
	 */
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		String cmd = e.getActionCommand();
		System.out.println("====gateways=="+cmd);
		if(o == btnRegister){
			registration();
		}else if(o ==btnUnRegister){
			unRegister();
		}
	}
	
	private void registration(){
		// Without a selected gateway the user gets a message and no dialog opens.
		if(gateWayList.isSelectionEmpty()){
			JOptionPane.showMessageDialog(this,"Please select gateway");
			return;
		}
		
		// The dialog receives hTable's key set as its field names.
		GenaricRegPanel rDialog = new GenaricRegPanel(_parent,"Register",true,hTable.keySet());
		rDialog.setVisible(true);
		rDialog.setModal(true);		
	
	}
	
	private void unRegister(){
		
	}
	
}//end class

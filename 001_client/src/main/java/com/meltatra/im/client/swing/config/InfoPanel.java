/*
 * Shows a dialog with a two-column, read-only table of name and value pairs: client version, local
 * host, operating system, JRE version, user name, home directory and working directory. The
 * constructor sizes the dialog and calls setDataToTable before building the layout, because that
 * method creates infoTable, which the layout then places in the scroll pane.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.util.PlatformUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class InfoPanel extends JDialog{
	
	private JPanel infoPanel = new JPanel();
	private BorderLayout borderLayout1 = new BorderLayout();	
	private JPanel infoCenterPanel = new JPanel();
	private GridLayout gridLayout1 = new GridLayout();
	private JScrollPane infoScrollPane = new JScrollPane();
	private JTable infoTable;
	private DefaultTableModel model;
	
	/**
	 * name and value are parallel lists. Each row's label and value are added in the same step, so
	 * both hold seven entries.
	 */
	private Vector name = new Vector();
	private Vector value = new Vector();
	private JLabel lblHeader = new JLabel();
	
	private Object [][] viewDialogData;
	private String [] colHeads ={"Name","Value"};
	
	
	public InfoPanel(Frame frame, String title, boolean modal) {
		super(frame,title,modal);
		try {
			initComponents();		
	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	private void initComponents() throws Exception{
		this.setSize(430,210);
		setDataToTable();
		infoPanel.setLayout(borderLayout1);	
		infoCenterPanel.setLayout(gridLayout1);
		lblHeader.setHorizontalAlignment(SwingConstants.CENTER);
		lblHeader.setText("Instant Messanger ");
		getContentPane().add(infoPanel);
		infoPanel.add(infoCenterPanel, BorderLayout.CENTER);		
		infoCenterPanel.add(infoScrollPane);
		infoScrollPane.getViewport().add(infoTable);
		infoPanel.add(lblHeader, BorderLayout.NORTH);
		
		
	}
	private void setDataToTable(){
		name.add("Sun ONE Instant Messenger Version");
		value.add(iIMUtility.getNMSVersion());
		
		name.add("IP Address: ");
		value.add(PlatformUtil.getLocalHost());
		
		name.add("Operating System:  ");
		value.add(PlatformUtil.getOSName());
		
		name.add("JRE Version:");
		value.add(PlatformUtil.getJavaVersion());
		
		name.add("System User Name:");
		value.add(PlatformUtil.getUserName());
		
		name.add("User Home:");
		value.add(PlatformUtil.getHomeDir());
	
		name.add("User Dir:");
		value.add(PlatformUtil.getUserDir());
		
		
		// Rows are counted from name, which is safe only while every name has a matching value.
		Object [][] tableValue = new Object[name.size()][2];
		
		// Column 0 takes the label at index i and column 1 takes the value at the same index.
		for(int i=0;i<tableValue.length;i++){
			for(int n=0;n<2;n++){
				if(n==0){
					tableValue[i][n]= name.elementAt(i);
				}
				 if(n==1){
				 	tableValue[i][n]= value.elementAt(i);
			 	}
			}
		}
		infoTable = new JTable(new customTableModel(tableValue,colHeads));
		
	}//setDataToTable.
	
	/**Table model that keeps every cell non-editable.
		**/
	class customTableModel extends DefaultTableModel{
		int col = 0;	

		public customTableModel(Object[][] data,Object[] columnnames){

			super(data,columnnames);
			
		}
		
		/**
		 * Returns false for every cell, so double-clicking never starts an edit.
		 */
		public boolean isCellEditable(int row,int col){
			
			return false;
		}
	}//customTableModel.
	
}

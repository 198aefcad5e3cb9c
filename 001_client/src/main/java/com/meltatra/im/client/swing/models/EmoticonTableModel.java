/*
 * Lays out emoticon icons in a table grid whose row and column counts come from the
 * smile.table.rows and smile.table.cols bundle keys. The constructor sizes three parallel grids
 * and fills them from EmoticonsManager's unique shortcuts in row-major order. As a result,
 * getValueAt, getShortCutAt and getTooltipAt return the icon, shortcut and tooltip of one emoticon
 * for the same cell. Cells beyond the last shortcut stay null.
 */
package com.meltatra.im.client.swing.models;

import com.meltatra.im.client.manager.EmoticonsManager;
import com.meltatra.im.client.util.SafeResourceBundle;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

public class EmoticonTableModel  extends AbstractTableModel{
	
	static SafeResourceBundle tableBundle = new SafeResourceBundle("com.sun.im.desktop.emoticons.emoticons");
	Object data[][] = null;
	int TABLE_ROWS;
	int TABLE_COLS;
	Object emotiShortcut[][] = null;
	Object emotiTooltip[][] = null;
	
	public EmoticonTableModel() 
	{
		// Integer.parseInt throws NumberFormatException if the bundle value is not a whole number.
		if(!(tableBundle.getString("smile.table.rows").trim().equals(null)))
			TABLE_ROWS = Integer.parseInt(tableBundle.getString("smile.table.rows"));
		if(!(tableBundle.getString("smile.table.cols").trim().equals(null)))
			TABLE_COLS = Integer.parseInt(tableBundle.getString("smile.table.cols"));
		emotiShortcut = new Object[TABLE_ROWS][TABLE_COLS];
		emotiTooltip = new Object[TABLE_ROWS][TABLE_COLS];
		initilizeIcons();
	}
	
	private void initilizeIcons() 
	{
		String[] emoticonsShortcuts = EmoticonsManager.getUniqueShortcuts();
		data = new Icon[TABLE_ROWS][TABLE_COLS];
		for (int k=0; k<emoticonsShortcuts.length; k++) {
			// Row-major placement: with 5 columns, k = 7 lands in row 7/5 = 1, column 7%5 = 2. The
			// shortcut count has to fit within rows times columns for the row index to stay in
			// range.
			data[k/TABLE_COLS][k%TABLE_COLS] = EmoticonsManager
							.getIconForShortcut(emoticonsShortcuts[k]);
			emotiShortcut[k/TABLE_COLS][k%TABLE_COLS] = emoticonsShortcuts[k];
			emotiTooltip[k/TABLE_COLS][k%TABLE_COLS] = EmoticonsManager.getToolTipForShortcut((String)emotiShortcut[k/TABLE_COLS][k%TABLE_COLS]);
		}
	}

	
	static Class iconClass;
	public Class getColumnClass(int column) {
		// Every column reports Icon, so a JTable renders the cells as icons; the Class is looked
		// up once and kept in the static field.
		return (iconClass == null) ? (iconClass = classForName("javax.swing.Icon")) : iconClass;
	}

	public int getColumnCount() {
		return TABLE_COLS;
	}

	public String getColumnName(int column) 
	{
		return null;
	}

	public int getRowCount() {
		return TABLE_ROWS;
	}

	public Object getValueAt(int row, int column) 
	{
		if(data.equals(null))
			return null;
		return data[row][column];
	}
	
	public Object getShortCutAt(int row, int column)
	{
		if(emotiShortcut == null)
			return null;
		return emotiShortcut[row][column];
	}

	public Object getTooltipAt(int row, int column)
	{
		if(emotiTooltip == null)
			return null;
		return emotiTooltip[row][column];
	}

	
	/**
   * Similar to <tt>Class.forName</tt> except that if the class
   * can't be found, a {@link NoClassDefFoundError} is thrown
   * instead of an exception.
   */
  static Class classForName(String className)  
  {
      try { 
          return Class.forName(className); 
      } catch (ClassNotFoundException cnfe) {
          throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe); 
      }
  }  

}

/*
 * Builds a Swing settings panel where the user picks a font size and color for the contact list
 * and for chat notifications from combo boxes, and a background texture from a popup grid of
 * icons. initProperties copies values from a Properties object into the controls, and
 * putProperties writes the current control values back, so the panel holds no settings of its own
 * beyond its widgets. The texture button's icon is the current texture choice. Clicking the button
 * builds the palette table and popup on first use, reuses them afterwards, and preselects the cell
 * whose icon matches the button's icon. A mouse release, Enter or Space copies the chosen cell's
 * icon onto the button and hides the popup.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.ColorFillIcon;
import com.meltatra.im.client.util.ComboUtility;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * UI for the chat setting panel
 *
 */
public class ChatSettingsPanel extends JPanel  {

	/**
	 * Color combos hold the ColorFillIcon entries of ComboUtility.colorTextChatData in array
	 * order, so a selected index is also an index into that array; size combos hold plain strings.
	 */
	JComboBox cmbConactListFontSize;
	JComboBox cmbConactListFontColor;
	JComboBox cmbChatNotifyFontSize;
	JComboBox cmbChatNotifyFontColor;
	JLabel lblContactListText;
	JLabel lblChatNotifyText;
	JLabel lblTextSettings;
	JLabel lblBackgroundTheames;
	/**
	 * Its icon is the selected background texture; putProperties reads that icon's description
	 * back out.
	 */
	JButton textureButton;
	/**
	 * Built once by _createBgTexPalTable on the first button click and then reused.
	 */
	JTable bgTexPalTable;
	JPopupMenu popupMenu;

	public ChatSettingsPanel() {
		initComponents();
	}

	private void initComponents() {
		// settings panes
		JPanel optionsPanel;

		lblTextSettings = new JLabel();
		optionsPanel = new JPanel();

		setLayout(new java.awt.GridBagLayout());

		// One constraints object and one Insets object are mutated and reused for each add;
		// GridBagLayout clones the constraints, insets included, when a component is added, so
		// later changes do not move components already placed.
		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.weightx = 1.0;
		java.awt.Insets inset = new java.awt.Insets(24, 24, 0, 24);
		gridBagConstraints.insets = inset;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		add(lblTextSettings, gridBagConstraints);

		gridBagConstraints.gridy = 1;
		inset.top = 12;
		inset.bottom = 24;
		// weighty 1.0 lets the options panel take the spare vertical space, which keeps both rows
		// pinned to the top.
		gridBagConstraints.weighty = 1.0;
		add(optionsPanel, gridBagConstraints);

		// create the combo box.
		cmbConactListFontSize = new JComboBox();
		cmbConactListFontColor = new JComboBox();
		cmbChatNotifyFontSize = new JComboBox();
		cmbChatNotifyFontColor = new JComboBox();
		lblContactListText = new JLabel();
		lblChatNotifyText = new JLabel();
		lblBackgroundTheames = new JLabel();

		// The button's text is an HTML img tag showing a down arrow; with TRAILING text position
		// the texture icon set by initProperties appears before the arrow.
		textureButton = new JButton("<html><img src =\""
				+ SwingImageManager.getImageURL("/com/meltatra/im/client/images/d_arrow.gif",
						"/com/meltatra/im/client/images/d_arrow.gif", this)
				+ "\">");
		textureButton.setVerticalAlignment(SwingConstants.CENTER);
		textureButton.setHorizontalAlignment(SwingConstants.CENTER);
		textureButton.setHorizontalTextPosition(SwingConstants.TRAILING);
		textureButton.setVerticalTextPosition(SwingConstants.CENTER);
		textureButton.setMargin(new Insets(1, 1, 1, 1));

		// label the components
		lblTextSettings.setText(chatSettingsPanelBundle.getString("Text_Settings"));

		lblBackgroundTheames.setText(chatSettingsPanelBundle.getString("Background_Themes"));

		// Only the first character of the mnemonic string is used; a null or empty value leaves
		// the label without a mnemonic.
		String mnemonic = chatSettingsPanelBundle.getString("Background_Themes_M");
		if (mnemonic != null && mnemonic.length() > 0) {
			lblBackgroundTheames.setDisplayedMnemonic(mnemonic.charAt(0));
		}
		// setup label associations
		lblBackgroundTheames.setLabelFor(textureButton);

		// label the components
		lblContactListText.setText(chatSettingsPanelBundle.getString("Contact_List_Text"));
		mnemonic = chatSettingsPanelBundle.getString("Contact_List_Text_M");
		if (mnemonic != null && mnemonic.length() > 0) {
			lblContactListText.setDisplayedMnemonic(mnemonic.charAt(0));
		}
		// setup label associations
		lblContactListText.setLabelFor(cmbConactListFontSize);

		// label the components
		lblChatNotifyText.setText(chatSettingsPanelBundle.getString("Chat_Notify_Text"));
		mnemonic = chatSettingsPanelBundle.getString("Chat_Notify_Text_M");
		if (mnemonic != null && mnemonic.length() > 0) {
			lblChatNotifyText.setDisplayedMnemonic(mnemonic.charAt(0));
		}
		// setup label associations
		lblChatNotifyText.setLabelFor(cmbChatNotifyFontSize);

		// add the options for each sub section of the options panel.
		optionsPanel.setLayout(new java.awt.GridBagLayout());

		// Rows 0 and 1 hold a label, a horizontally stretched size combo and a color combo with 24
		// pixels of right inset; row 2 holds the texture label and button.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		inset = new java.awt.Insets(0, 12, 0, 0);
		gridBagConstraints.insets = inset;
		optionsPanel.add(lblContactListText, gridBagConstraints);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		optionsPanel.add(cmbConactListFontSize, gridBagConstraints);

		gridBagConstraints.gridx = 2;
		inset.left = 5;
		inset.right = 24;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		optionsPanel.add(cmbConactListFontColor, gridBagConstraints);

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		inset.top = 5;
		inset.left = 12;
		inset.right = 0;
		optionsPanel.add(lblChatNotifyText, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		optionsPanel.add(cmbChatNotifyFontSize, gridBagConstraints);

		gridBagConstraints.gridx = 2;
		inset.left = 5;
		inset.right = 24;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		optionsPanel.add(cmbChatNotifyFontColor, gridBagConstraints);

		inset.top = 12;
		inset.left = 0;
		inset.bottom = 24;
		inset.right = 0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		optionsPanel.add(lblBackgroundTheames, gridBagConstraints);

		gridBagConstraints.gridx = 1;
		inset.left = 12;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// The first click creates the popup and table, and every click shows the popup directly
		// under the button.
		textureButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (null == popupMenu) {
					popupMenu = new JPopupMenu();
				}
				if (null == bgTexPalTable) {
					_createBgTexPalTable();
				}
				popupMenu.add(bgTexPalTable);
				popupMenu.show(textureButton, 0, textureButton.getHeight());
				// Finds the table cell whose icon description matches the button's icon. If
				// nothing matches, or the button holds a NullIcon, cell (0,0) is selected. The
				// break leaves only the inner loop, so when descriptions repeat, the match in the
				// last such row is kept. Cells past the last icon are null, hence the null check.
				Icon icon = textureButton.getIcon();
				int col = 0;
				int row = 0;
				if (icon instanceof ImageIcon) {
					ImageIcon imgIcon = (ImageIcon) icon;
					TableModel model = bgTexPalTable.getModel();
					int colCount = model.getColumnCount();
					int rowCount = model.getRowCount();
					for (int i = 0; i < rowCount; i++) {
						for (int j = 0; j < colCount; j++) {
							ImageIcon temp = (ImageIcon) model.getValueAt(i, j);
							if (temp != null && temp.getDescription().equals(imgIcon.getDescription())) {
								col = j;
								row = i;
								break;
							}
						}
					}
				}
				// Select icon if present on popup
				bgTexPalTable.setColumnSelectionInterval(col, col);
				bgTexPalTable.setRowSelectionInterval(row, row);
				bgTexPalTable.requestFocus();
			}
		});

		optionsPanel.add(textureButton, gridBagConstraints);
		fillContactListFontColorCombo();
		fillContactListFontSizeCombo();
		fillChatAlertFontSizeCombo();
		fillChatAlertFontColorCombo();
	}

	private final void fillContactListFontColorCombo() {
		for (int i = 0; i < ComboUtility.colorTextChatData.length; i++) {
			cmbConactListFontColor.addItem(ComboUtility.colorTextChatData[i]);
		}
	}

	/**
	 * Sizes are stored as strings, so initProperties must select them through String.valueOf, and
	 * getFontSize parses them back.
	 */
	private final void fillContactListFontSizeCombo() {
		cmbConactListFontSize.addItem("10");
		cmbConactListFontSize.addItem("12");
		cmbConactListFontSize.addItem("14");
		cmbConactListFontSize.addItem("18");
		cmbConactListFontSize.addItem("24");
		cmbConactListFontSize.addItem("36");
	}

	private final void fillChatAlertFontSizeCombo() {
		cmbChatNotifyFontSize.addItem("10");
		cmbChatNotifyFontSize.addItem("12");
		cmbChatNotifyFontSize.addItem("14");
		cmbChatNotifyFontSize.addItem("18");
		cmbChatNotifyFontSize.addItem("24");
		cmbChatNotifyFontSize.addItem("36");
	}

	private final void fillChatAlertFontColorCombo() {
		for (int i = 0; i < ComboUtility.colorTextChatData.length; i++) {
			cmbChatNotifyFontColor.addItem(ComboUtility.colorTextChatData[i]);
		}
	}

	/**
	 * Reads only the contact-list color. With no selection the index would be -1, which falls
	 * outside the array.
	 */
	public final java.awt.Color getFontColor() {
		// The selected index is used as a position in ComboUtility.colorTextChatData.
		ColorFillIcon icon = ComboUtility.colorTextChatData[cmbConactListFontColor.getSelectedIndex()];
		return icon.getColor();
	}

	/**
	 * Parses the contact-list size string; every item added to this combo is numeric.
	 */
	public final int getFontSize() {
		return Integer.parseInt((String) cmbConactListFontSize.getSelectedItem());
	}

	/**
	 * getTextColorIndex maps a stored color to its position in colorTextChatData. setSelectedItem
	 * on a non-editable JComboBox ignores a value that is not in its list, so a stored size such
	 * as 16 keeps the previous selection.
	 */
	public final void initProperties(Properties p) {
		//init the contact list font and color
		cmbConactListFontColor.setSelectedIndex(ComboUtility.getTextColorIndex(ComboUtility.colorTextChatData,
				iIMPropsUtil.getContactListFontColor(p)));
		cmbConactListFontSize.setSelectedItem(String.valueOf(iIMPropsUtil.getContactListSize(p)));

		//init the dialog font and color
		cmbChatNotifyFontColor.setSelectedIndex(ComboUtility.getTextColorIndex(ComboUtility.colorTextChatData,
				iIMPropsUtil.getChatFontColor(p)));
		cmbChatNotifyFontSize.setSelectedItem(String.valueOf(iIMPropsUtil.getChatFontSize(p)));

		// get the background texture descriptor
		Icon icon = SwingImageManager.getBgIcon(String.valueOf(iIMPropsUtil.getBackgroundTexture(p)));
		// When no icon matches the stored texture, an empty placeholder sized like the first
		// palette icon keeps the button the same size; with an empty palette it falls back to 18
		// by 18.
		if (null == icon) {
			//icon not found..use an empty icon sized like the palette icons
            ImageIcon icons[] = SwingImageManager.getBgPltTexIcons();
            if (icons.length > 0 ){
                icon = new NullIcon(icons[0].getIconWidth(),icons[0].getIconHeight());
            }
            else {
			    icon = new NullIcon();
            }
		}
		textureButton.setIcon(icon);
	}

	/**
	 * Texture is written only while the button holds an ImageIcon; with the placeholder icon or no
	 * icon, the existing texture property in p is left unchanged.
	 */
	public final void putProperties(Properties p) {
		//the contact list font and color
		iIMPropsUtil.setContactListFontColor(p, ((ColorFillIcon) cmbConactListFontColor.getSelectedItem()).getColor());
		iIMPropsUtil.setContactListSize(p, (String) cmbConactListFontSize.getSelectedItem());

		//the dialog font and color
		iIMPropsUtil.setChatFontColor(p, ((ColorFillIcon) cmbChatNotifyFontColor.getSelectedItem()).getColor());
		iIMPropsUtil.setChatFontSize(p, (String) cmbChatNotifyFontSize.getSelectedItem());

		//background texture descriptor
		Icon icon = textureButton.getIcon();
		if (icon instanceof ImageIcon) {
			iIMPropsUtil.setBackgroundTexture(p, ((ImageIcon) icon).getDescription());
		}
	}

	/**
	 * Grid size comes from the preferred column and row counts, where -1 means not set. For 10
	 * icons with cols 3 and rows -1, rows is 10/3 = 3, and the remainder 1 raises it to 4. With
	 * both unset, cols is ceil(sqrt(10)) = 4 and rows is 4, giving 16 cells, 6 of them empty.
	 */
	private void _createBgTexPalTable() {
		ImageIcon icons[] = SwingImageManager.getBgPltTexIcons();
		int cols = SwingImageManager.getPrefBgTexPltCols();
		int rows = SwingImageManager.getPrefBgTexPltRows();

		if (cols != -1) {
			if (rows == -1) {
				rows = icons.length / cols;
				if ((icons.length % cols) != 0) {
					rows++;
				}
			}
		}
		else {
			if (rows != -1) {
				cols = icons.length / rows;
				if ((icons.length % rows) != 0) {
					cols++;
				}
			}
			else {
				cols = (int) Math.ceil(Math.sqrt(icons.length));
				rows = cols;
			}
		}

		// Fills the grid row by row and stops once the icons run out, leaving the remaining cells
		// null.
		final ImageIcon tmp[][] = new ImageIcon[rows][cols];
		int k, i = 0;
		outerloop: for (int j = 0; j < rows; j++) {
			for (k = 0; k < cols; k++) {
				if (i < icons.length) {
					tmp[j][k] = icons[i++];
				}
				else {
					break outerloop;
				}
			}
		}
		// Final copies let the anonymous model capture the computed dimensions.
		final int modelCols = cols, modelRows = rows;

		TableModel model = new AbstractTableModel() {
			public int getRowCount() {
				return modelRows;
			}

			public int getColumnCount() {
				return modelCols;
			}

			public Object getValueAt(int row, int column) {
				return tmp[row][column];
			}

			// Declaring ImageIcon as the column class makes JTable's default renderer paint the
			// cells as images; the Class is looked up once and cached in the static field.
			public Class getColumnClass(int col) {
				//cells are rendered as icons
				return (null == imageIconClass) ? (imageIconClass = classForName("javax.swing.ImageIcon")) : imageIconClass;
			}
		};

		bgTexPalTable = new JTable(model);
		bgTexPalTable.setShowGrid(false);
		bgTexPalTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		bgTexPalTable.setBorder(null);
		bgTexPalTable.setCellSelectionEnabled(true);

		// Enter and Space both trigger the same commit action, and Escape only closes the popup.
		InputMap map = bgTexPalTable.getInputMap(JTable.WHEN_FOCUSED);
		Object key = "EnterAction";
		map.put(KeyStroke.getKeyStroke("pressed ENTER"), key);
		map.put(KeyStroke.getKeyStroke("pressed SPACE"), key);

		Action enterAction = new AbstractAction() {
			// Copies the selected cell's icon onto the button; an empty cell yields null, which
			// clears the button's icon.
			public void actionPerformed(ActionEvent e) {
				int col = bgTexPalTable.getSelectedColumn();
				int row = bgTexPalTable.getSelectedRow();
				if ((row != -1) && (col != -1)) {
					ImageIcon icon = (ImageIcon) bgTexPalTable.getModel().getValueAt(row, col);
					textureButton.setIcon(icon);
				}
				popupMenu.setVisible(false);
			}
		};

		bgTexPalTable.getActionMap().put(key, enterAction);
		map.put(KeyStroke.getKeyStroke("pressed ESCAPE"), "EscapeAction");
		bgTexPalTable.getActionMap().put("EscapeAction", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				popupMenu.setVisible(false);
			}
		});

		// Sizes every cell from the first icon plus 10 pixels of padding, so a 32 by 32 icon gives
		// a row height and preferred column width of 42.
		if (icons.length > 0) {
			//set the same height and width to all the cells
			ImageIcon icon = (ImageIcon) bgTexPalTable.getModel().getValueAt(0, 0);
			int height = icon.getIconHeight() + 10;
			bgTexPalTable.setRowHeight(height);
			int width = icon.getIconWidth() + 10;

			TableColumnModel colModel = bgTexPalTable.getColumnModel();
			for (i = 0; i < colModel.getColumnCount(); i++) {
				colModel.getColumn(i).setPreferredWidth(width);
			}
		}

		// Press, hover and drag only move the highlighted cell, while release commits that cell to
		// the button and closes the popup, matching the keyboard path.
		MouseInputAdapter adapter = new MouseInputAdapter() {
			private void _changeSelection(MouseEvent e) {
				Point p = e.getPoint();
				int row = bgTexPalTable.rowAtPoint(p);
				if (row != -1) {
					int col = bgTexPalTable.columnAtPoint(p);
					if (col != -1) {
						bgTexPalTable.setColumnSelectionInterval(col, col);
						bgTexPalTable.setRowSelectionInterval(row, row);
					}
				}
			}

			public void mousePressed(MouseEvent e) {
				_changeSelection(e);
			}

			public void mouseReleased(MouseEvent e) {
				Point p = e.getPoint();
				int row = bgTexPalTable.rowAtPoint(p);
				if (row != -1) {
					int col = bgTexPalTable.columnAtPoint(p);
					if (col != -1) {
						ImageIcon icon = (ImageIcon) bgTexPalTable.getModel().getValueAt(row, col);
						textureButton.setIcon(icon);
						popupMenu.setVisible(false);
					}
				}
			}

			public void mouseEntered(MouseEvent e) {
				_changeSelection(e);
			}

			public void mouseDragged(MouseEvent e) {
				_changeSelection(e);
			}

			public void mouseMoved(MouseEvent e) {
				_changeSelection(e);
			}
		};

		// Registered twice because move and drag events reach only a motion listener.
		bgTexPalTable.addMouseListener(adapter);
		bgTexPalTable.addMouseMotionListener(adapter);
	}

	/**
	 * Paints nothing and only reserves space on the button, 18 by 18 unless sized otherwise; since
	 * it is not an ImageIcon, putProperties skips it.
	 */
	private class NullIcon implements Icon {
		private int _width = 18;
		private int _height = 18;

		NullIcon(int width, int height) {
			_width = width;
			_height = height;
		}

		NullIcon() {
		}

		public int getIconHeight() {
			return _height;
		}

		public int getIconWidth() {
			return _width;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
	 * the original as its cause.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	/**
	 * Shared by all instances; label texts and mnemonic keys are read from it.
	 */
	static SafeResourceBundle chatSettingsPanelBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.config.config");
	static Class imageIconClass;
}

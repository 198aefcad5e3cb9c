/*
 * Builds the input area of a chat room: a formatting toolbar sits above a RoomEditorViewBean,
 * which owns the text editor. Toolbar buttons and combos route through one SymAction listener,
 * which applies StyledEditorKit actions, looked up by name in _commands, to the editor and then
 * returns focus to it. An emoticon table is shown in a popup; hovering, arrow keys, a mouse
 * release or Enter select a cell, and its shortcut text is inserted into the editor. A single file
 * can be attached or removed through the attach button, which keeps attach_file, the attachment
 * list and the send and attach actions in step. Caret events from the bean call back into this
 * panel so the toolbar mirrors the attributes at the caret.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.manager.EmoticonsManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.swing.models.EmoticonTableModel;
import com.meltatra.im.client.util.ColorFillIcon;
import com.meltatra.im.client.util.ComboUtility;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SmartJPopupMenu;
import com.meltatra.im.client.util.StickyFileChooser;
import com.sun.im.service.util.StringUtility;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableColumnModel;
import javax.swing.text.StyledEditorKit;

/**
 * Panel that places the toolbar and editor bean in a GridBag layout and listens both to editor
 * events and to the emoticon popup's visibility.
 */
public class RoomEditorViewContainer extends javax.swing.JPanel implements RoomEditorUIListener, 
																		  PopupMenuListener {

	private static SafeResourceBundle chatPanelBundle = Chat.chatPanelBundle;
	private static SafeResourceBundle chatBundle = Chat.chatBundle;
	/**
	 * Supplies the emoticon table column count under the key smile.table.cols, read once in
	 * initComponents.
	 */
	static SafeResourceBundle emotiBundle = new SafeResourceBundle("com.sun.im.desktop.emoticons.emoticons");
			        
	private RoomEditorViewBean bean;
	/**
	 * Holds the currently attached file; null means nothing is attached, which
	 * btnAttach_actionPerformed uses to choose between attaching and removing.
	 */
	public File attach_file = null;

	public JPanel pnlBeans = new JPanel();
	JToolBar toolBar = new JToolBar();
	JComboBox cmbFontSize = new javax.swing.JComboBox();
	JComboBox cmbFontColor = new javax.swing.JComboBox();
	JButton btnInvite = new JButton();
    JToggleButton btnBold  = new JToggleButton();
    JToggleButton btnItalic = new JToggleButton();
    JToggleButton btnUnderline = new JToggleButton();
	JButton btnAttach = new JButton();
	JButton btnEmoticons = new JButton();
    /**
     * Hidden until a file is attached; it then shows the file name through attachModel and
     * attachListRenderer.
     */
    JList lstAttach = new JList();
        
	private SmartJPopupMenu popup;
	private EmoticonTableModel dataModel = new EmoticonTableModel();
	private JTable table = new JTable();
	/**
	 * Column count taken from emotiBundle; each column index below it must exist in dataModel's
	 * column model, because setColumnWidth looks columns up by index.
	 */
	private int Emoti_Table_Cols;
	RoomFrame.SendAction sendAction;
	RoomFrame.AttachAction attachAction;
	private CustomTableCellRenderer tableCellRenderer;
	SymAction lSymAction = new SymAction();
	/**
	 * Shared with attachModel, which reads its size and elements directly, so attachFile and
	 * removeAttachment change the list contents through this vector.
	 */
	private Vector attachments = new Vector(1);
	private AttachListModel attachModel;
	/**
	 * Filled only when EmoticonsManager reports at least one emoticon; otherwise it stays null and
	 * the loops over getEmoticonsCount() do not touch it.
	 */
	private Emoticon[] emoticons;
	SymKey sysKey = new SymKey();
	
    private JFrame _parentFrame;
	/**
	 * Maps each editor Action's NAME to the Action, so formatting commands such as "font-size-12"
	 * can be found by building their names as strings.
	 */
	private Hashtable _commands = null;
	    		
	/**
	 * The frame must be a RoomFrame, because initComponents casts it to fetch the send and attach
	 * actions.
	 */
	public RoomEditorViewContainer(JFrame f, RoomView rv) {		
		_parentFrame = f;
    	// The bean is created first, since the command table, the combo initialisation and the
    	// focus request all read from it.
    	bean = new RoomEditorViewBean(_parentFrame,this,rv);		
		// Registering this panel makes caret-update events reach newRoomEditorEvent, which
		// re-syncs the toolbar.
		bean.addRoomEditorUIListener(this);
		
		// init the action commands hashtable
		_commands = new Hashtable();
		// getActions on a text component returns its editor kit's actions, so with a
		// StyledEditorKit the font-size, bold and similar commands are among the entries.
		Action[] actions = getBean().getTextEditorField().getActions();
		for (int i = 0; i < actions.length; i++) {
			Action a = actions[i];
			_commands.put(a.getValue(Action.NAME), a);
		}
		Manager.Out("RoomEditorViewContainer.<init>");
		
		// Runs after _commands is filled, so the font combos can already resolve their commands
		// once their listeners are attached.
		initComponents();		
		bean.requestDefaultFocus();
		table.setBackground(SystemColor.control);
			
	}
		
	/**
	 * Init compnents of the panel
	 */
	private void initComponents() {
		// Motion listener that tracks the hovered emoticon cell for the renderer and keeps the
		// table selection on it.
		SymMouse sysMouse = new SymMouse();
		sendAction = ((RoomFrame)_parentFrame).getSendAction();
		attachAction = ((RoomFrame)_parentFrame).getAttachAction();
		tableCellRenderer = new CustomTableCellRenderer();
		// Release listener that commits the selected emoticon through OK().
		SysMouseClick mouseClick = new SysMouseClick();			                                                                                      
        table.addMouseMotionListener(sysMouse);                                                                                      
        table.addMouseListener(mouseClick); 
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);                                                                                  
        table.setModel(dataModel);                                                                                      
        try {                                                                                              
        	// The custom renderer is tied to cells whose column class is ImageIcon, so only those
        	// cells use it.
        	table.setDefaultRenderer(Class.forName("javax.swing.ImageIcon"),                                                                                                      
        	tableCellRenderer);                                                                                      
        } catch (ClassNotFoundException ex) {                                                                                              
        	System.out.println("ClassNotFoundException");                                                                                  
        }                                                                                                                                          
        // Set the properties                                                                                      
        table.setShowGrid(false);                                                                                      
        table.setShowHorizontalLines(false);                                                                                      
        table.setShowVerticalLines(false);                                                                                      
        table.setRowHeight(30);                                                                                      
        table.setRowMargin(5);
        // Number of columns in a row comes from the resource bundle
        if(!emotiBundle.getString("smile.table.cols").trim().equals(null))  
        	Emoti_Table_Cols = Integer.parseInt(emotiBundle.getString("smile.table.cols"));      
        for (int i = 0; i < Emoti_Table_Cols; i++) {                                                                              
        	// Each column gets 30 pixels, matching the 30-pixel row height so emoticon cells come
        	// out square.
        	setColumnWidth(i, 30);                                                                                      
        }                                                                                                                                          
        table.updateUI();                                                                                              
        table.getSelectionModel();                                                                                          
        try {                                                                                              
        	table.setEditingColumn(0);                                                                                      
        	table.setEditingRow(table.getSelectedRow());                                                                                
        	// Cell selection lets a row and a column together pick one emoticon instead of a whole
        	// row or column.
        	table.setCellSelectionEnabled(true);                                                                                      
        } catch (Exception e1) {                                                                                      
        }                                                                                  
		popup = new SmartJPopupMenu();
		
		this.setLayout(new GridBagLayout());
		
		toolBar.setFloatable(false);
		//add the tool bar
    	this.add(toolBar, new GridBagConstraints(GridBagConstraints.RELATIVE,0,1,1,1.0,0,
							    	GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));

    	//add RoomEditorViewBean
    	this.add(bean, new GridBagConstraints(0,GridBagConstraints.RELATIVE,0,1,1.0f,1.0f,
							    	GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

/*** tool bar related stuff ****/
    	toolBar.setLayout(new GridBagLayout());
		// One constraints object is reused for every toolbar child, so each later field change
		// carries over to the following components until it is reset.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
    	gridBagConstraints.weightx = 0;
    	gridBagConstraints.weighty = 0;
    	gridBagConstraints.insets = new Insets(2, 2, 0, 0);
		btnInvite.setBorderPainted(false);
        btnInvite.setToolTipText(chatPanelBundle.getString("ChatPanel_inviteothers")); //$NON-NLS-1$
        btnInvite.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_invite.png",this)); 
        btnInvite.setText(null);
        toolBar.add(btnInvite, gridBagConstraints);
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridx = 2;
        // Column 2 holds a vertical separator that fills the toolbar height; fill is set back to
        // NONE right after so the buttons keep their natural size.
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.insets = new Insets(2, 5, 0, 0);
        toolBar.add(new JSeparator(SwingConstants.VERTICAL), gridBagConstraints);
        
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.gridx = 3;
        // setAction copies properties from the Action onto the button, so the tooltip, icon and
        // empty text are set afterwards to override what the action would supply.
        btnBold.setAction(new StyledEditorKit.BoldAction());
        btnBold.setToolTipText(chatPanelBundle.getString("ChatPanel_bold"));
        btnBold.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_bold.png",this)); 
        btnBold.setText(null);
    	toolBar.add(btnBold, gridBagConstraints);

        gridBagConstraints.gridx = 4;
 	gridBagConstraints.insets = new Insets(2, 2, 0, 0);
        btnUnderline.setAction(new StyledEditorKit.UnderlineAction());
        btnUnderline.setToolTipText(chatPanelBundle.getString("Underline"));
    	btnUnderline.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_underline.png",this)); 
        btnUnderline.setText(null);
		toolBar.add(btnUnderline, gridBagConstraints);
        		
        gridBagConstraints.gridx = 5;
        btnItalic.setAction(new StyledEditorKit.ItalicAction());
    	btnItalic.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_italic.png",this)); 
        btnItalic.setToolTipText(chatPanelBundle.getString("ChatPanel_italic"));
        btnItalic.setText(null);
	   	toolBar.add(btnItalic, gridBagConstraints);
	    
	   	gridBagConstraints.gridx = 6;
        cmbFontColor.setToolTipText(chatPanelBundle.getString("Font_Color"));
        toolBar.add(cmbFontColor, gridBagConstraints);
            
        gridBagConstraints.gridx = 7;
        cmbFontSize.setToolTipText(chatPanelBundle.getString("Font_Size"));
        toolBar.add(cmbFontSize,gridBagConstraints);
            
        gridBagConstraints.gridx = 8;
        btnEmoticons.setBorderPainted(false);
        btnEmoticons.setToolTipText(chatPanelBundle.getString("Emoticons"));
        btnEmoticons.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_smiley.png", "/com/meltatra/im/client/images/tb_smiley.png",this)); 
        // The emoticon button and the emoticons array exist only when at least one emoticon is
        // defined; each entry pairs a unique shortcut with a menu item showing its icon.
        if (EmoticonsManager.getEmoticonsCount() > 0) {
        	toolBar.add(btnEmoticons, gridBagConstraints);
        	String[] emoticonsShortcuts = EmoticonsManager.getUniqueShortcuts();
        	emoticons = new Emoticon[EmoticonsManager.getEmoticonsCount()];
        	for (int i = 0; i < EmoticonsManager.getEmoticonsCount(); i++) {
        		emoticons[i] = new Emoticon();
        		emoticons[i].menuItem = new JMenuItem(EmoticonsManager.getIconForShortcut(emoticonsShortcuts[i]));
        		emoticons[i].menuItem.addActionListener(lSymAction);
        		emoticons[i].shortcut = emoticonsShortcuts[i];
        	}
        }
        
        // Attachment controls are added only when attachments are allowed; otherwise btnAttach is
        // never placed and attachModel stays null.
        if (Manager.ALLOW_ATTACHMENTS) {
        	gridBagConstraints.gridx = 9;
            btnAttach.setBorderPainted(false);
            btnAttach.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_attach.png",this));
            btnAttach.setToolTipText(chatPanelBundle.getString("btnAddLink_toolTipText"));
            toolBar.add(btnAttach, gridBagConstraints);
            
            gridBagConstraints.gridx = 10;
            // The attachment list takes the rest of the row and all extra space, so a file name
            // can stretch across the toolbar.
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.weightx = 1.0;
    		gridBagConstraints.weighty = 1.0;
    		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            toolBar.add(lstAttach, gridBagConstraints);
            lstAttach.setVisible(false);
        }
            
        // The combos are filled before their listeners are added, so setting their initial
        // selection does not fire SymAction and restyle the text.
        initFontSizeCombo();
        initFontColorCombo();
	    cmbFontSize.addActionListener(lSymAction);
	    cmbFontColor.addActionListener(lSymAction);
	    btnInvite.addActionListener(lSymAction);
	    btnBold.addActionListener(lSymAction);
	    btnItalic.addActionListener(lSymAction);
	    btnUnderline.addActionListener(lSymAction);
	    btnEmoticons.addActionListener(lSymAction);

	    popup.addPopupMenuListener(this);
        if (Manager.ALLOW_ATTACHMENTS) {
            btnAttach.addActionListener(lSymAction);

		    // The model shares the attachments vector, and the renderer reads names through the
		    // model.
		    attachModel = new AttachListModel(lstAttach,attachments);
	        lstAttach.setModel(attachModel);
	        attachListRenderer attachRenderer = new attachListRenderer(attachModel);
		    lstAttach.setCellRenderer(attachRenderer);
        }
		
	}


    public void setAttachmentEnabled(boolean b) {
    	if (btnAttach != null)
	    	btnAttach.setEnabled(b);
    }
   	
	public JToolBar getToolBar() {
		return toolBar;
	}
    
	/**
	 * Sets the preferred width of one column of the emoticon table; pColumn must be a valid index
	 * in its column model.
	 */
	public void setColumnWidth(int pColumn, int pWidth) {
    	TableColumnModel colModel = table.getColumnModel();
    	colModel.getColumn(pColumn).setPreferredWidth(pWidth);
    }
    
	public void showToolBar( boolean b)
    {
    	toolBar.setVisible(b);
    }

	public JButton getDefaultButton()
	{
		return bean.getDefaultButton();
	}

	public boolean isToolBarVisible() {
		return toolBar.isVisible();
	}

	public int getToolBarHeight() {
		return toolBar.getHeight();
	}

public RoomEditorViewBean getBean() {
	return bean;
}

	/**
	 * Only the emoticon button opens a popup; the table is added again on each show because
	 * popupMenuWillBecomeInvisible empties the popup.
	 */
	private final void showPopup(Component c) {
		if (c == btnEmoticons) {
			popup.add(table);
			popup.show(btnEmoticons, new Point(20, 10));
			table.addKeyListener(sysKey);
			// Starting the selection at cell 0,0 gives arrow keys and Enter a cell to work from
			// before the mouse moves.
			table.setColumnSelectionInterval(0, 0);
			table.setRowSelectionInterval(0, 0);
		}
	}
    
	/**
	 * Detaches SymAction from the emoticon items and toolbar controls and this panel from the
	 * popup, so the closed panel stops reacting to them.
	 */
	private void removeListeners()
	{
		for (int i = 0; i < EmoticonsManager.getEmoticonsCount(); i++) {
			emoticons[i].menuItem.removeActionListener(lSymAction);
		}
		popup.removePopupMenuListener(this);	
	    cmbFontSize.removeActionListener(lSymAction);
	    cmbFontColor.removeActionListener(lSymAction);
	    btnBold.removeActionListener(lSymAction);
	    btnItalic.removeActionListener(lSymAction);
	    btnUnderline.removeActionListener(lSymAction);
	    btnInvite.removeActionListener(lSymAction);
	    btnEmoticons.removeActionListener(lSymAction);
	}

	/**
	 * Listeners are removed before the bean is closed, so no toolbar event reaches a closed bean.
	 */
	public void close() {
		removeListeners();
		bean.close();
	}
    
    /** This method is to initialize the fontsize combo box
     */
    private final void initFontSizeCombo() {
        // Each size has a matching StyledEditorKit action named font-size-N, which SymAction looks
        // up by that name in _commands.
        cmbFontSize.addItem("10"); //$NON-NLS-1$
        cmbFontSize.addItem("12"); //$NON-NLS-1$
        cmbFontSize.addItem("14"); //$NON-NLS-1$
        cmbFontSize.addItem("18"); //$NON-NLS-1$
        cmbFontSize.addItem("24"); //$NON-NLS-1$
        cmbFontSize.addItem("36"); //$NON-NLS-1$
        // On a non-editable JComboBox, a value not in the list leaves the selection unchanged, so
        // a bean size of 16, for example, keeps the first item shown.
        cmbFontSize.setSelectedItem(String.valueOf(bean.getFontSize()));
    }
	
    /** This method is to initialize the color combo box
     */
    private final void initFontColorCombo() {
        // Combo items are the ColorFillIcon entries themselves in array order, so a combo index is
        // also an index into ComboUtility.colorTextChatData.
        for (int i = 0; i < ComboUtility.colorTextChatData.length; i++) {
            cmbFontColor.addItem(ComboUtility.colorTextChatData[i]);
        }
        cmbFontColor.setSelectedIndex(ComboUtility.getTextColorIndex(ComboUtility.colorTextChatData,bean.getFontColor()));
    }
    
    public boolean isNotAttached() {
    	if (attach_file == null)
    		return true;
    	return false;
    }
    
	/**
	 * Lets the user choose a file and, if it is a regular file, records it as the attachment and
	 * switches the attach button into its remove state.
	 */
	public final void attachFile() 
	{
		File file = null;
        try {
		 // Any exception from the chooser is swallowed and leaves file null, which counts the same
		 // as a cancelled dialog.
		 file = StickyFileChooser.chooseFile(this, null,  null, chatBundle.getString("ChooserDialog_title"), chatBundle.getString("btnAttach_text"),chatBundle.getString("btnAttach_text_M"));
		} catch(Exception e) {}
        if (file != null && file.isFile()) {
			bean.startTyping();
			attach_file = file;
			// An attachment alone is enough to send, so send is enabled even with an empty editor,
			// while the attach action is disabled until the file is removed.
			sendAction.setEnabled(true);
			attachAction.setEnabled(false);
			btnAttach.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_removeattach.gif",this));
			// The bundle text carries a __MACRO__ placeholder that is replaced with the file name,
			// so the tooltip names the file that would be removed.
			String toolTipStr = StringUtility.substitute(chatPanelBundle.getString("btnRemoveLink_toolTipText"), "__MACRO__", file.getName());
		    btnAttach.setToolTipText(toolTipStr);
		    lstAttach.setVisible(true);
		    toolTipStr = StringUtility.substitute(chatPanelBundle.getString("AttachFileToolTip"), "__MACRO__", file.getName());
		    lstAttach.setToolTipText(toolTipStr);
		    attachments.addElement(file.getName());
		    // The vector changed behind the model's back, so the list must be told to refresh
		    // before it shows the new name.
		    attachModel.changed();
		    bean.requestDefaultFocus();
        }
	}
	  
	/**
	 * Reverses attachFile: restores the attach icon and tooltip, empties the attachment list and
	 * clears attach_file.
	 */
	private void removeAttachment() {
        btnAttach.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_attach.png",this));
        btnAttach.setToolTipText(chatPanelBundle.getString("btnAddLink_toolTipText"));
        lstAttach.clearSelection();
		attachments.removeAllElements();
		// Send is disabled only when the editor holds no text, so typed text can still be sent
		// after the file is removed.
		if (bean.getTextEditorField().getDocument().getLength() <= 0)
		  	sendAction.setEnabled(false);

		attachAction.setEnabled(true);
		bean.requestDefaultFocus();
		lstAttach.setVisible(false);
		toolBar.updateUI();
		// attach_file is cleared last, so the next attach-button click chooses a file instead of
		// asking to remove one.
		attach_file = null;
	}
		
    /* Model for attached Files */
	public final class AttachListModel extends AbstractListModel {
		
		private JList list;
		private Vector v;
		
		public AttachListModel(JList list, Vector v) {
			this.v = v;
			this.list = list;
		}
		
		public final int getSize() {
		 	return v.size();
		}
		
		final String getName(Object o) {
		    return o.toString();
		}
		
		public final Object getElementAt(int i) {
		    return v.elementAt(i);
		}
		
		public final void changed() {
		    // Reports index 0 as changed, which covers the single entry that attachFile adds for
		    // each attachment.
		    fireContentsChanged(list, 0, 0); 
		}
		
		/**
		 * Swaps in a different backing vector and refreshes the list against it.
		 */
		public final void changed(Vector v) {
		   this.v = v;
		   fireContentsChanged(list, 0, 0);
		}
	}

	/* Cell Renderer for the attached Files List box */
	public final class attachListRenderer extends JLabel implements ListCellRenderer {
	    private AttachListModel model;
	    
	    public attachListRenderer(AttachListModel m) {
	       model = m;
	       // Must be opaque so the background colours set in getListCellRendererComponent are
	       // painted.
	       setOpaque(true);
	    }
			
	    public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	        setText(model.getName(value));
   	        setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_attach.png",this));
	        if (isSelected) {
	            setForeground(list.getSelectionForeground());
	            setBackground(list.getSelectionBackground());
	        }
	        else {
	            setForeground(list.getForeground());
	            setBackground(list.getBackground());
	        }
	        return this;
	    }
	}
	
	/** This method is used to change the font size of the selected text
	 */
	private final void changeFontSize() {								
		// The selected size, for example "14", becomes the action name "font-size-14", which
		// _commands resolves to the editor's matching font-size action.
		String action = new StringBuffer().append("font-size-").append((String)cmbFontSize.getSelectedItem()).toString();
		((StyledEditorKit.StyledTextAction)_commands.get(action)).actionPerformed(
				new ActionEvent(cmbFontSize, ActionEvent.ACTION_PERFORMED, action));
		bean.requestDefaultFocus();
	}

	/** This method is used to change the font Color of the selected text
	 */
	private final void changeFontColor() {
		// Index -1 means nothing is selected; then only focus is restored.
		int selectedIndex = cmbFontColor.getSelectedIndex();
		if (selectedIndex > -1) {
			// Colours are taken from the same array that filled the combo, so the combo index
			// selects the matching colour.
			ColorFillIcon icon = ComboUtility.colorTextChatData[selectedIndex];
			bean.setFontColor(icon.getColor());
		}
		bean.requestDefaultFocus();
	}
	
	/**
	 * Mirrors the bold, italic, underline, colour and size at the caret onto the toolbar controls.
	 */
	public final void showFontAttributes() {
   		btnBold.setSelected(EditorUtility.isCurrentCaretBold(bean.getTextEditorField()));
    	btnItalic.setSelected(EditorUtility.isCurrentCaretItalic(bean.getTextEditorField()));
    	btnUnderline.setSelected(EditorUtility.isCurrentCaretUnderline(bean.getTextEditorField()));
    	// SymAction is detached while the combos are set from code, so mirroring the caret does
    	// not fire a size or colour change back into the text; it is re-attached right after.
    	cmbFontColor.removeActionListener(lSymAction);
    	cmbFontColor.setSelectedIndex(ComboUtility.getTextColorIndex(ComboUtility.colorTextChatData,EditorUtility.getCurrentCaretFontColor(bean.getTextEditorField())));
    	cmbFontColor.addActionListener(lSymAction);
    	cmbFontSize.removeActionListener(lSymAction);
    	cmbFontSize.setSelectedItem(String.valueOf(EditorUtility.getCurrentCaretFontSize(bean.getTextEditorField())));
    	cmbFontSize.addActionListener(lSymAction);
	}
	
	/**
	 * Resets the attachment state through removeAttachment, restoring the attach button and send
	 * state.
	 */
	public void validateView() {
		removeAttachment();
	}
	
	/* 
	 * Refreshes the font attributes shown in the tool bar for event types 3 and 7
	 */
	public void newRoomEditorEvent(RoomEditorUIEvent evt) {
		// Event types not listed fall through the switch and are ignored.
		switch(evt.getType()) {
			
            case RoomEditorUIEvent.EV_SEND:
            case RoomEditorUIEvent.EV_TYPING_OFF:
            case RoomEditorUIEvent.EV_TYPING_ON:
            case RoomEditorUIEvent.EV_FOCUS_GAINED:
            case 6:
            	break;
            	
            case 3:
            	showFontAttributes();
            	break;
            // Caret moves re-sync the toolbar with the attributes at the new caret position.
            case RoomEditorUIEvent.EV_CARET_UPDATE:
            	showFontAttributes();
            	break;
		}
	}

	/** 
	 * Event Handler class for all action event Occured
	 */
	class SymAction implements java.awt.event.ActionListener {
		public void actionPerformed(java.awt.event.ActionEvent event) {
			Object object = event.getSource();
			if (object == btnBold)
			    btnBold_actionPerformed(event);
			else if (object == btnItalic)
			    btnItalic_actionPerformed(event);
			else if (object == btnUnderline)
			    btnUnderline_actionPerformed(event);
			else if (object == btnAttach)
				btnAttach_actionPerformed(event);
			else if (object == btnInvite)
				inviteOthers();
			else if (object == cmbFontSize)
				{
					// Same lookup as changeFontSize, but the original combo event is forwarded to
					// the editor action.
					String action = new StringBuffer().append("font-size-").append((String)cmbFontSize.getSelectedItem()).toString();
					((StyledEditorKit.StyledTextAction)_commands.get(action)).actionPerformed(event);
					bean.requestDefaultFocus();
				}
			else if (object == cmbFontColor)
			    changeFontColor();
			else if (object == btnEmoticons)
				btnEmoticon_actionPerformed(event);
		}
	}
	
	/**
	 * Opens the bean's invite UI and then returns focus to the editor.
	 */
	void inviteOthers() {	
	    bean.showInvite();
		bean.requestDefaultFocus();
	}
	
	/** This method is used to make the text typed bold or remove the boldness.
	 * use the bold attribute for the text to be typed
	 * @param event - Action Event
	 */
	void btnBold_actionPerformed(ActionEvent event) {
		bean.requestDefaultFocus();
	}

	/** This method is used to make the text typed italic or remove the italic attribute.
	 * use the italic attribute for the text to be typed
	 * @param event - Action Event
	 */
	void btnItalic_actionPerformed(ActionEvent event) {
		bean.requestDefaultFocus();
	}

	/** This method is used to make the text typed underline or remove the underline.
	 * use the underline attribute for the text to be typed
	 * @param event - Action Event
	 */
	void btnUnderline_actionPerformed(ActionEvent event) {
		bean.requestDefaultFocus();
	}

    /** This method shows the emoticon panel
     */
    void btnEmoticon_actionPerformed(ActionEvent event) {
	    showPopup(btnEmoticons);
    }

     /** This method is used to set the attachment Status of the Send Message
      */
    void btnAttach_actionPerformed(ActionEvent event) {
		if(attach_file == null)
        	attachFile();
        else {
			String title = chatPanelBundle.getString("chatPanel_Confirm_Remove");
        	// The confirmation message has __MACRO__ replaced with the attached file's name.
        	String msg = StringUtility.substitute(chatPanelBundle.getString("chatPanel_Remove_Attachment"),"__MACRO__",attach_file.getName());
                            
			int opt = JOptionPane.showConfirmDialog(this, msg, title, JOptionPane.YES_NO_OPTION);
            if(opt == JOptionPane.YES_OPTION)
                removeAttachment();
	 	}
    }
	
	/**
	 * Listeners are registered on the bean, which fires the editor events.
	 */
	public final void addRoomEditorUIListener(RoomEditorUIListener l) {
		bean.addRoomEditorUIListener(l);
	}
	/**
	 * Removes the given listener and also this panel's own registration, so afterwards caret
	 * events no longer update the toolbar.
	 */
	public final void removeRoomEditorUIListener(RoomEditorUIListener l) {
		bean.removeRoomEditorUIListener(l);
		bean.removeRoomEditorUIListener(this);
	}
	
	
	/**
	 * Forwards to the bean, so events raised here reach the same listeners as the editor's own.
	 */
	public final void fireRoomEditorUIListeners(Object src,
			                                int type, 
			                               String message) {
		bean.fireRoomEditorUIListeners(src,type,message);
	}
	
	public boolean requestDefaultFocus() {
		return bean.requestDefaultFocus();
	}
	/**
	 * Pairs an emoticon's shortcut text with the menu item that shows its icon.
	 */
	private class Emoticon {
		public String shortcut;
		public JMenuItem menuItem;
	}
	
	 /**
	  * A mouse release anywhere on the emoticon table commits the cell that mouseMoved last
	  * selected.
	  */
	 class SysMouseClick extends MouseAdapter 
     {	          
		 public void mouseReleased(MouseEvent event)
		 {
			 OK();
		 }
     }
     
     /**
      * Registered only as a motion listener, so hovering drives the highlighted and selected cell.
      */
     class SymMouse extends MouseMotionAdapter                                                                          
     {
    	public void mouseClicked(MouseEvent event)
         {
    		popup.setVisible(true);
         	if(event.getClickCount() >= 1)
        		popup.setVisible(false);
        	else
        		popup.setVisible(true);
       
        }
    	
        public void mouseMoved(MouseEvent e)                                                                                      
        {	
        	// Finds the cell under the pointer; rowAtPoint and columnAtPoint return -1 when the
        	// point lies outside the rows or columns.
        	int row = table.rowAtPoint(new Point(e.getX(), e.getY()));                                                                                      
        	int col = table.columnAtPoint(new Point(e.getX(), e.getY()));                                                                                                                                                                             
        	boolean repaint = false;                                                                                      
        	if (tableCellRenderer.mouseCol != col || tableCellRenderer.mouseRow != row) {                                                                                              
        		repaint = true;                                                                                              
        		// Repaints the previously hovered cell so its hover highlight is cleared before
        		// the renderer's coordinates move.
        		table.repaint(table.getCellRect(tableCellRenderer.mouseRow, tableCellRenderer.mouseCol, true));                                                                                      
        	}                                                                                      
        	tableCellRenderer.mouseCol = col;                                                                                     
        	tableCellRenderer.mouseRow = row;                                                                                                                 
             
        	if (repaint) { 
        		// The tooltip joins the cell's tooltip and shortcut with a space, and the hovered
        		// cell is selected so a release or Enter inserts this emoticon.
        		table.setToolTipText((String)dataModel.getTooltipAt(row, col)+" "+(String)dataModel.getShortCutAt(row,col));                                                                                              
        		table.setColumnSelectionInterval(col, col);                                             
        		table.setRowSelectionInterval(row, row);                                                                                      
        	}                                                                                      
        		
        	// Move events carry a click count of 0, so hovering keeps the popup shown.
        	if(e.getClickCount() >= 1)
        		popup.setVisible(false);
        	else
           	   	popup.setVisible(true);
        	   	}
             
        public void mousePressed(MouseEvent e){}
      }	       
       
       /**
        * Inserts the shortcut text of the selected emoticon into the editor, then clears the
        * selection, hides the popup and refocuses the editor.
        */
       private void OK()
       {
       	    int row = table.getSelectedRow();
    		int col = table.getSelectedColumn();
        	// With no selection getSelectedRow returns -1 and isRowSelected(-1) is false, so
        	// nothing is inserted.
        	if(table.isRowSelected(table.getSelectedRow()))
               bean.insertText((String)dataModel.getShortCutAt(row,col));
            table.clearSelection();
        	popup.setVisible(false);
            bean.requestDefaultFocus();
       }
       
       /**
        * Hides the popup without inserting; popupMenuWillBecomeInvisible then empties it.
        */
       private void Close()
       {
       	   popup.setVisible(false);
       }
       
       /**
        * Keyboard handling for the emoticon table while the popup is open: Enter commits, Escape
        * closes and arrow keys re-sync the hover cell.
        */
       class SymKey extends java.awt.event.KeyAdapter                                                                                 
       {
       	public void keyPressed(
               java.awt.event.KeyEvent event)
           {
       	   // The popup is forced visible first, so Enter and Escape, which hide it, take effect
       	   // after this.
       	   popup.setVisible(true);
              	   
           if(event.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER)
		        OK();
		   if(event.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE)
				Close();
			// JTable's own key bindings move the selection on arrow keys, and keyDowns copies the
			// new cell to the renderer; it runs on both press and release so the highlight catches
			// up.
			if(event.getKeyCode() == java.awt.event.KeyEvent.VK_DOWN
				|| event.getKeyCode() == java.awt.event.KeyEvent.VK_UP
				|| event.getKeyCode() == java.awt.event.KeyEvent.VK_LEFT
				|| event.getKeyCode() == java.awt.event.KeyEvent.VK_RIGHT)
		    	    keyDowns(event);
		    
           }
              
          public void keyReleased(
             KeyEvent e) 
          {
			   if(e.getKeyCode() == java.awt.event.KeyEvent.VK_DOWN
					|| e.getKeyCode() == java.awt.event.KeyEvent.VK_UP
					|| e.getKeyCode() == java.awt.event.KeyEvent.VK_LEFT
					|| e.getKeyCode() == java.awt.event.KeyEvent.VK_RIGHT)
		    	    keyDowns(e);
			    if(e.getKeyCode() == java.awt.event.KeyEvent.VK_ESCAPE)
					Close();
		    }
          
		  public void keyTyped(KeyEvent e){
		  	
		  }
       }
       
       /**
        * Copies the table's selected cell into the renderer's hover coordinates so keyboard and
        * mouse highlighting agree.
        */
       private void keyDowns(KeyEvent e) {                                                                                      
    			   int row = table.getSelectedRow();
    			   int col = table.getSelectedColumn();
    			   boolean repaint = false;                                                                                      
    			   if (tableCellRenderer.mouseCol != col || tableCellRenderer.mouseRow != row){                                                                                              
    			   repaint = true;                                                                                              
    			   }                                                                                      
    			   tableCellRenderer.mouseCol = col;                                                                                     
    			   tableCellRenderer.mouseRow = row;                                                                                                                 
                
    				// Selection is reapplied only when the cell changed and both indices are
    				// valid, since -1 means no selection.
    				if (repaint && row >= 0 && col >= 0) { 
    				   table.setColumnSelectionInterval(col, col);                                             
    				   table.setRowSelectionInterval(row, row);                                                                                      
    			}                                                                                      
         } 

	public void popupMenuCanceled(PopupMenuEvent popupMenuEvent) {
		
	}

	/**
	 * Removes the table when the popup closes, which is why showPopup adds it back before each
	 * show.
	 */
	public void popupMenuWillBecomeInvisible(PopupMenuEvent popupMenuEvent) {
		// Removing all the items from the popup
		popup.removeAll();
		
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent popupMenuEvent) {
				
	}

}

/*
 * Swing frame for composing a formatted HTML message with a subject, recipients, file attachments,
 * inline images and links, and sending it either to users or to a news channel. Each constructor
 * chains to the base constructor, which sets `_type` and builds the widgets through
 * `initComponents`. The constructor then fills `destinations` and calls `doInit`, which binds the
 * list models and shows the frame; the forwarding and editing constructors then load a message
 * with `initMessageKit`. User actions arrive through `actionPerformed` and `keyPressed`.
 * `sendMessage` builds the message via `getMessage`, addresses it, sends it and attachments, then
 * calls `close`. Caret moves copy the style at the caret into the formatting fields, and
 * `setTxtFormat` writes them back after Enter, image insertion or combo changes.
 */
package com.meltatra.im.client.swing;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.StorageManager;
import com.meltatra.im.client.swing.dialogs.AddImage;
import com.meltatra.im.client.swing.dialogs.InviteUsers;
import com.meltatra.im.client.swing.dialogs.MessageBox;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.ColorFillIcon;
import com.meltatra.im.client.util.ComboUtility;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.IMHTMLEditorKit;
import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.JFixedTextPane;
import com.meltatra.im.client.util.NetUtility;
import com.meltatra.im.client.util.Orientation;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.StickyFileChooser;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.HtmlUtility;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyledEditorKit;

/**
 * One instance handles its own events: it registers itself as the action, key, caret, window and
 * mouse listener on its components, and branches inside each handler on the event source.
 */
public final class AddMsg extends AutoOrientationJFrame
    implements ChangeListener, ActionListener, WindowListener, ListSelectionListener, CaretListener, KeyListener, MouseListener {

	private Point position;
	/**
	 * Entries shown in the To list, either `CollaborationPrincipal` users or `NewsChannel`
	 * channels. `sendMessage` branches on each element's type, and for any `_type` other than 1
	 * the first element is cast to `NewsChannel` to create the message. `inviteUsers` replaces
	 * this reference, so `toModel.changed` must be called afterwards.
	 */
	private Vector destinations;
	/**
	 * Files attached to the message, created in `doInit`. `attachFile` adds a file only if it is
	 * not already present. `getHtmlMessage` and `sendMessage` both read this list when sending.
	 */
	private Vector attacheFiles;
	/**
	 * Candidate users offered in the `InviteUsers` dialog; the constructors make sure it is never
	 * null.
	 */
	private Vector allUsers;
	/**
	 * Image dialog currently open, if any. `close()` shuts it when visible, and `doAddImage`
	 * clears the reference.
	 */
	private AddImage _imageAddDialog = null;
	/**
	 * Cache copies of local images inserted into the body, filled by `storeFileImage`.
	 * `getHtmlMessage` attaches them first, starting at index 0, and `sendMessage` sends them
	 * after the attachment files.
	 */
	private List _images  = new LinkedList();
	/**
	 * Chooses the window title and the sending path. 1 creates the message from the shared message
	 * session and may track delivery status; any other value creates it from the first destination
	 * channel. It is -1 only until the base constructor assigns it.
	 */
	private int 		_type = -1;
	/**
	 * Message being replaced; when set, `sendMessage` first removes it from the first destination
	 * channel.
	 */
	private Message editMsg = null;
	
	/**
	 * Models bound in `doInit` to `destinations` and `attacheFiles`. After mutating either vector,
	 * callers call `changed()` so the list repaints.
	 */
	private iIMListModel toModel, attachModel;
	/**
	 * `doInit` reassigns this to the attachment list's renderer, so after initialization it no
	 * longer refers to `lstTo`'s renderer.
	 */
	private iIMListRenderer toRenderer;
	
	public static final String ID_HELP_PUBLISH = "add_topic_message_dialog_box_htm";

	private boolean SOURCE_WAS_VIEWED = false;

	//////////////////////////////////////////////////////////////////////////////
	/* private formatting attributes */
	
	private boolean 		_bold 		= false;
	/**
	 * Remembered text style. `caretUpdate` copies the style at the caret into these fields through
	 * `saveTxtFormat`, and `setTxtFormat` writes them back so new text keeps that style after a
	 * line break or an inserted image.
	 */
	private boolean 		_underline = false;
	private boolean 		_italic		= false;

	/**
	 * Size and color start from the user's chat preferences, so a fresh message matches chat
	 * formatting until the user changes it.
	 */
	private int				_fontSize	= iIMPropsUtil.getChatFontSize(CurrentUserManager.getCurrentUserProperties());	// normalized font size
	private Color 			_fgColor	= iIMPropsUtil.getChatFontColor(CurrentUserManager.getCurrentUserProperties());	// text color
	/**
	 * Applied to the whole pane with `setBackground`, not to a run of text.
	 */
	private Color 			_bgColor 	= Color.white;				// background color
	private String			_fontFamily	= "SansSerif";

	/**
	 * PATH header of a forwarded message. When set, `initMessageKit` rewrites that prefix in the
	 * body to the local download folder, and `getHtmlMessage` adds a PATH header to the outgoing
	 * message even if no new image was inserted.
	 */
	private String _path = null;
	/**
	* Creates new add message form
	* @param t 		message type
	*/

	public AddMsg(int t) {
		// Base constructor that every other constructor chains to. It builds the widgets but
		// leaves the frame hidden and without list models; only `doInit` binds models and shows
		// it.
		super();
		Manager.Out("DEBUG: AddMsg.<init>");
		_type = t;
		// `destinations` and `allUsers` have no initializer, so they are null here; the
		// placeholders keep them non-null until a chaining constructor replaces them.
		if (destinations == null) {
			destinations = new Vector(2);
		}

		if (allUsers == null) {
			allUsers = new Vector(2);
		}
		initComponents();
		// Even when hiding, the `setVisible` override applies orientation and packs the frame.
		setVisible(false);
		// `close()` removes this registration again.
		ApplicationManager.addActiveObject(this);
	}

	/**
	 * Opens with preselected recipients `v` and candidate users `va`; a null vector becomes an
	 * empty one.
	 */
	public AddMsg(Vector v,Vector va, int t) {
		this(t);
		if (v == null) {
			v = new Vector(2);
		}
		destinations = v;

		if (va == null) {
			va = new Vector(2);
		}
		allUsers = va;

		// `doInit` must follow the assignments because it binds the To list model to the current
		// `destinations` vector.
		doInit();
	}

	/**
	 * Forwards message `m` to users as type 1. The recipient picker opens modally before the frame
	 * is shown, then the subject, body and attachments are copied from `m`.
	 */
	public AddMsg(Message m, Vector va) {
		this(1);
		
		destinations = new Vector(5);
		
		if (va == null) {
			va = new Vector(2);
		}

		allUsers = va;
		
	 	// `inviteUsers` blocks until the dialog closes and replaces `destinations` with the
	 	// selection, so `doInit` then binds the chosen users.
	 	inviteUsers();
	 	doInit();
		// This must run after `doInit`, because it fills `attacheFiles` and refreshes
		// `attachModel`, both of which `doInit` creates.
		initMessageKit(m, 1);
	}

	/**
	 * Edits message `m` already posted to channel `t`, as type 0. The forwarded-style subject set
	 * by `initMessageKit` is overwritten with `m`'s own subject header. Setting `editMsg` makes
	 * `sendMessage` remove the old message before posting.
	 */
	public AddMsg(Message m, NewsChannel t) {
		this(0);
		
		destinations = new Vector(1);
		destinations.addElement(t);
		
		doInit();
		
		initMessageKit( m, 0);
		editMsg = m;
		txtSubject.setText(m.getHeader("subject"));
	}
		
	/**
	 * Binds both lists to their vectors, applies the remembered style, sets the title and shows
	 * the frame. Constructors call it once `destinations` is final.
	 */
	private final void doInit() {

		toModel = new iIMListModel(lstTo, destinations);
		toRenderer = new iIMListRenderer(toModel);
		lstTo.setCellRenderer(toRenderer);
		lstTo.setModel(toModel);
		toModel.changed(destinations);

		attacheFiles = new Vector(2);
		attachModel = new iIMListModel(attachList, attacheFiles);
		toRenderer = new iIMListRenderer(attachModel);
		attachList.setCellRenderer(toRenderer);
		attachList.setModel(attachModel);
		attachModel.changed(attacheFiles);
		// Any change to the attachment model re-chooses the layout, so the single visible row
		// shows several files side by side.
		attachModel.addListDataListener(new ListDataListener(){
			public void intervalAdded(ListDataEvent e) {
				setAttachListWrap();
			}
			public void intervalRemoved(ListDataEvent e) {
				setAttachListWrap();
			}
			public void contentsChanged(ListDataEvent e) {
				setAttachListWrap();
			}
		});

		// Pushes the remembered fields onto the caret first, so the toolbar sync that follows
		// shows those values.
		setTxtFormat();
		showFontAttributes();


		// Replaces the generic title from `initComponents` for types 0, 1, 4 and 5; any other type
		// keeps the generic title.
		initTitles();
		// Showing moves the frame to the saved window point and packs it.
		setVisible(true);

			Manager.Out( "DEBUG: AddMsg.doInit()");
			EditorUtility.setFontColor(txtMessage,iIMPropsUtil.getChatFontColor(CurrentUserManager.getCurrentUserProperties()));
			EditorUtility.setFontSize(txtMessage,iIMPropsUtil.getChatFontSize(CurrentUserManager.getCurrentUserProperties()));
			txtMessage.requestFocus();

	}
	
	/**
	 * The title is also used as the accessible description, so assistive tools announce the same
	 * text.
	 */
	public void setTitle(String title) {
		super.setTitle(title);
		super.getAccessibleContext().setAccessibleDescription(title);
	}

	/**
	 * Picks the layout from the entry count: one file gives `VERTICAL`, two or more give
	 * `HORIZONTAL_WRAP`.
	 */
	private void setAttachListWrap() {
		if (attachModel.getSize() > 1) {
			attachList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		} else {
			attachList.setLayoutOrientation(JList.VERTICAL);
		}
	}
	
	/**
	* Defines and initializes the components in the dialog
	*/
	private void initComponents() {
		addKeyListener(this);

		pnlButtons = new DialogButtonsPanel(this, 7);
		pnlButtons.setOkButtonLabel(2);
		
		setTitle(addMsgBundle.getString("AddMsg_title"));
		setIconImage(SwingImageManager.getAppIcon(this).getImage());
		// The close box does nothing by itself; `windowClosing` calls `close()` so the position is
		// saved and listeners are removed.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
		tbFormat.setLayout(new GridBagLayout());
		tbFormat.setOrientation(SwingConstants.HORIZONTAL);
		getContentPane().setLayout(new GridBagLayout());

		pnlHeaders.setLayout(new GridBagLayout());
		lblTo.setText(addMsgBundle.getString("AddMsg_To"));
		lblTo.setLabelFor(scrollTo);
        // The recipients button is added only when `_type` is not 0, so a channel message has no
        // picker; its list can still lose entries through the Delete key.
        if(_type != 0){
            SwingUtils.setupButton(btnRecipients, addMsgBundle,"AddMsg_To","AddMsg_To_M", null, "AddMsg_editRecipients_toolTipText");
            pnlHeaders.add(btnRecipients, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        }

		lstTo.setVisibleRowCount(2);
		scrollTo.setViewportView(lstTo);
		pnlHeaders.add(scrollTo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

		lblSubject.setText(addMsgBundle.getString("JLabel1_text"));
		// `charAt(0)` requires the mnemonic resource to be non-empty.
		lblSubject.setDisplayedMnemonic(addMsgBundle.getString("JLabel1_text_M").charAt(0));
		lblSubject.setLabelFor(txtSubject);
		pnlHeaders.add(lblSubject, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

		pnlHeaders.add(txtSubject, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));

		lblAttachment.setText(addMsgBundle.getString("btn_attachments"));
		lblAttachment.setDisplayedMnemonic(addMsgBundle.getString("btn_attachments_M").charAt(0));
		pnlHeaders.add(lblAttachment, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		// Both scroll bars are disabled, so the attachment row never scrolls; `setAttachListWrap`
		// wraps entries instead.
		attachscrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		attachscrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		lblAttachment.setLabelFor(attachList);
		attachList.setVisibleRowCount(1);
		attachscrollPane.setViewportView(attachList);
		pnlHeaders.add(attachscrollPane, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0
				,GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

		getContentPane().add(pnlHeaders, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
				,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(12, 12, 0, 12), 0	, 0));

		// Each toggle wraps a standard `StyledEditorKit` action, which changes the style on the
		// focused text pane. The listener added later only returns focus to the editor.
		btnBold = new JToggleButton(new StyledEditorKit.BoldAction());
		btnBold.setText(addMsgBundle.getString("btnBold_text"));
		btnBold.setActionCommand(addMsgBundle.getString("btnBold_actionCommand"));
		btnBold.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_bold.png",this));
		tbFormat.add(btnBold, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

		btnUnderline = new JToggleButton(new StyledEditorKit.UnderlineAction());
		btnUnderline.setText(addMsgBundle.getString("btnUnderline_text"));
		btnUnderline.setActionCommand(addMsgBundle.getString("btnUnderline_actionCommand"));
		btnUnderline.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_underline.png",this));
		tbFormat.add(btnUnderline, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

		btnItalic = new JToggleButton(new StyledEditorKit.ItalicAction());
		btnItalic.setText(addMsgBundle.getString("btnItalic_text"));
		btnItalic.setActionCommand(addMsgBundle.getString("btnItalic_actionCommand"));
		btnItalic.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_italic.png",this));
		tbFormat.add(btnItalic, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

		// Combo order must match `ComboUtility`'s arrays, because `actionPerformed` and the color
		// handlers index those arrays by the selected index.
		for (int i = 0; i < ComboUtility.colorComboData.length; i++) {
			cmbBGColor.addItem(ComboUtility.colorComboData[i]);
		}
		cmbBGColor.setActionCommand(addMsgBundle.getString("cmbBackColor_actionCommand"));
		cmbBGColor.setMaximumRowCount(10);
		// An empty resource string yields null, which leaves the combo without a tooltip rather
		// than with an empty one.
		cmbBGColor.setToolTipText(addMsgBundle.getString("cmbBackColor_toolTipText").length() != 0 ? addMsgBundle.getString("cmbBackColor_toolTipText") : null);
		tbFormat.add(cmbBGColor, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

		for (int i = 0; i < ComboUtility.colorTextComboData.length; i++) {
			cmbFontColor.addItem(ComboUtility.colorTextComboData[i]);
		}
		cmbFontColor.setActionCommand(addMsgBundle.getString("cmbFontColor_actionCommand"));
		cmbFontColor.setMaximumRowCount(10);
		cmbFontColor.setToolTipText(addMsgBundle.getString("cmbFontColor_toolTipText").length() != 0 ? addMsgBundle.getString("cmbFontColor_toolTipText") : null);
		tbFormat.add(cmbFontColor, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

		// Sizes are stored as strings and parsed with `Integer.parseInt` in `actionPerformed`, so
		// every item must be an integer.
		cmbFontSize.addItem("10");
		cmbFontSize.addItem("12");
		cmbFontSize.addItem("14");
		cmbFontSize.addItem("18");
		cmbFontSize.addItem("24");
		cmbFontSize.addItem("36");
		cmbFontSize.setActionCommand(addMsgBundle.getString("cmbFontSize_actionCommand"));
		cmbFontSize.setMaximumRowCount(5);
		cmbFontSize.setToolTipText(addMsgBundle.getString("cmbFontSize_toolTipText").length() != 0 ? addMsgBundle.getString("cmbFontSize_toolTipText") : null);
		tbFormat.add(cmbFontSize, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

		// Adding Font family in the combo
		String fontFamilies[] = (txtMessage).getToolkit().getFontList();
		// `Toolkit.getFontList` returns the logical AWT font names, so only those appear as
		// choices.
		for (int i=0; i<fontFamilies.length; i++)  {
			cmbFontFamily.addItem(fontFamilies[i]);
		}
		cmbFontFamily.setMaximumRowCount(10);
		cmbFontFamily.setActionCommand(addMsgBundle.getString("cmbFontFamily_actionCommand"));
		cmbFontFamily.setToolTipText(addMsgBundle.getString("cmbFontFamily_toolTipText").length() != 0 ? addMsgBundle.getString("cmbFontFamily_toolTipText") : null);
		tbFormat.add(cmbFontFamily, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

		btnAddImage.setBorderPainted(false);
		btnAddImage.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/img15.png",this));
		tbFormat.add(btnAddImage, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

		btnAddLink.setActionCommand(addMsgBundle.getString("btnAddLink_actionCommand"));
		btnAddLink.setToolTipText(addMsgBundle.getString("btnAddLink_toolTipText"));
		btnAddLink.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_addwebref.png",this));
		btnAddLink.setBorderPainted(false);
		tbFormat.add(btnAddLink, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));

        // When attachments are not allowed, the image button stays in the toolbar but disabled,
        // and the attach button is never added.
        if (Manager.ALLOW_ATTACHMENTS) {
    		btnAttach.setBorderPainted(false);
    		btnAttach.setIcon(SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_attach.png",this));
    		tbFormat.add(btnAttach, new GridBagConstraints(9, 0, 1, 1, 0.0, 0.0
    				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 2, 0, 0), 0, 0));
        } else {
        	btnAddImage.setEnabled(false);
        	btnAttach.setEnabled(false);
        }
        tbFormat.setFloatable(false);


        Dimension dim = SwingUtils.getComponentSize(txtMessage, 50, 10);
        txtMessage.setPreferredSize(dim);

		getContentPane().add(tbFormat, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 12, 0, 12), 0, 0));

		getContentPane().add(scrollView, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 12, 0, 12), 0, 0));
		// The content type is set before the custom kit; installing `IMHTMLEditorKit` gives the
		// pane that kit's HTML document.
		txtMessage.setContentType("text/html");
		txtMessage.setEditorKit(new IMHTMLEditorKit());
		
		// Enter is bound explicitly to insert-break so it splits the paragraph. `keyPressed`
		// separately reapplies the remembered style on Enter.
		txtMessage.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "insert-break");
        if(PlatformUtil.isJDK1_3()){
			// on JDK 1.3, reapply the text format after a line break
			txtMessage.getActionMap().put("insert-break",
				new DefaultEditorKit.InsertBreakAction() {
					public void actionPerformed(final ActionEvent e) {
						super.actionPerformed(e);
						setTxtFormat();
					}			
				}
			);
        }
        
		// Adding to the viewport makes the text pane the scrolled view.
		scrollView.getViewport().add(txtMessage);

        // The mouse listeners serve only to set tooltips on hover, and are registered only when
        // attachments are allowed.
        if(Manager.ALLOW_ATTACHMENTS) {
        	registerMouseListener();
        }
        int tabIndex = 0;
        // `chkStatus` is replaced by a configured checkbox only when `_type` is not 0. Otherwise
        // the field keeps its plain, unadded instance, which `sendMessage` reads as unselected.
        if(_type != 0){
            chkStatus = SwingUtils.checkBoxItem(addMsgBundle,"chkStatus_actionCommand", "chkStatus_text", "chkStatus_text_M", null);
            chkStatus.setSelected(iIMPropsUtil.getRequestAlertDeliveryStatus(CurrentUserManager.getCurrentUserProperties()));
            getContentPane().add(chkStatus, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 12, 0, 12), 0, 0));
        }

        getContentPane().add(pnlButtons, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(17, 12, 12, 12), 0, 0));
		
		pnlButtons.setDefaultButton(4);

        // `windowClosing` is the only window event that does anything; it routes the close box
        // through `close()`.
        addWindowListener(this);
		btnAddImage.addActionListener(this);
		cmbBGColor.addActionListener(this);
		cmbFontColor.addActionListener(this);
		cmbFontSize.addActionListener(this);
		cmbFontFamily.addActionListener(this);
		btnAddLink.addActionListener(this);
		// The style toggles get this listener only to refocus the editor; the style change itself
		// comes from their wrapped actions.
		btnBold.addActionListener(this);
		btnUnderline.addActionListener(this);
		btnItalic.addActionListener(this);
		btnAttach.addActionListener(this);
		txtSubject.addKeyListener(this);
		btnSave.addActionListener(this);
		btnRecipients.addActionListener(this);
		txtMessage.addKeyListener(this);
		txtMessage.addCaretListener(this);
		lstTo.addKeyListener(this);
		attachList.addKeyListener(this);
	}

	/**
	 * Copies `m` into the editor: a forwarded subject built from the bundle macro, the HTML of the
	 * first part, and attachments resolved through `FileStreaming`. With a PATH header, image
	 * references under that prefix are pointed at the local download folder and loaded with
	 * caching enabled.
	 */
	private final void initMessageKit(Message m, int type) {
		txtSubject.setText(StringUtility.substitute( addMsgBundle.getString("AddMsg_Forward_Subject"),"__MACRO__",ClientMessageFactory.getSubject(m)));
		MessagePart parts[] = m.getParts();
		// Only the first part supplies the body, so `m` must have at least one part.
		String body = ClientMessageFactory.getHTMLContent(parts[0]);
		_path = m.getHeader("PATH");
		boolean cache_image = false;
		if( _path != null ){
			String with = FileStreaming.getInstance().getDefaultDir().getAbsolutePath();			
			// A separator is appended so the substituted prefix joins file names. For example,
			// prefix `P/` in `P/pic.png` with default folder `D` becomes `D/pic.png`.
			if(!with.endsWith(File.separator))
				with += File.separator;
			body = StringUtility.replaceString(_path,with, body);
			cache_image = true;
		}
		EditorUtility.overwriteHtmlDocumentText(null,
							body,txtMessage,true,cache_image);
        FileStreaming fs = FileStreaming.getInstance();
		// Each attachment name is looked up in `FileStreaming` and appended to the list created by
		// `doInit`.
		Iterator itr = ClientMessageFactory.getAttachmentList(m).iterator();
		while (itr.hasNext()) {
			attacheFiles.add(fs.getFile((String)itr.next()));
		}
		attachModel.changed(attacheFiles);
        // Both callers pass the same type they already chained with, so this re-assignment leaves
        // `_type` unchanged.
        _type = type;
	}

	/**
	* Sets the dialog header according to the dialog's use
	*/
	private final void initTitles() {
		if (_type == 0) {
			setTitle(addMsgBundle.getString("AddMsg_title_1"));
		} else if (_type == 1) {
			setTitle(addMsgBundle.getString("AddMsg_title_2"));
		} else if (_type == 5) {
			setTitle(addMsgBundle.getString("AddMsg_title_3"));
		} else if (_type == 4) {
			setTitle(addMsgBundle.getString("AddMsg_title_4"));
		}
	}
	
	/* Overrides Component.setVisible() to position and pack the form
	* before showing or hiding it
	*/
	public final void setVisible(boolean b) {
		// Orientation is applied both when showing and when hiding. Only showing moves the frame
		// to the saved point, and `pack` runs in both cases.
		Orientation.apply(this);
		if(b){
			setLocation(iIMPropsUtil.getAddMsgWindowPoint(Manager.userSettings));
		}

		pack();

		super.setVisible(b);
	}

	private final String storeFileImage( String sub ){
		Manager.Out("DEBUG: AddMsg.storeFileImage(): sub:"+sub);
		File file = new File( sub );
		File dest = new File( StorageManager.USER_CACHE, file.getName() );
		FileUtility.copyFile(file,dest);
		_images.add(dest);
		return dest.getName();
	}

	/**
	 * Downloads the link into `USER_CACHE`, named after the text following its last slash; a link
	 * ending in `/img/logo.png` is saved as `logo.png`.
	 */
	private final String storeUrlImage(String link){
		Manager.Out("   DEBUG ADDMSG: STORING URL IMAGE: "+link);
        	String fname = link.substring( link.lastIndexOf("/")+1,link.length());
		NetUtility.SaveUrl(link,
			StorageManager.USER_CACHE+File.separator+fname,
				   false,
				   Manager.worker);
		return fname;
	}

	/**
	 * Suggests the subject, or the untitled text when the subject is blank, plus `.html`; for
	 * example, subject `Plan` suggests `Plan.html`. On OS/2 the name is first passed through
	 * `formatLongString`.
	 */
	private final void saveHtmlFile(){
		Manager.Out("   DEBUG ADDMSG: saveFile()");
		String name = txtSubject.getText();
		if(name.equals(""))
			name = addMsgBundle.getString("untitled");
		if(PlatformUtil.isOS2())
			name = EditorUtility.formatLongString(name);
		name = name + ".html";
		File f = StickyFileChooser.chooseSaveFile(AddMsg.this,name,".html", addMsgBundle.getString("HTML_Files"));
		// A new or existing file is written; a directory is refused.
		if(f != null && !f.isDirectory()){
			FileUtility.save(f,EditorUtility.getHtmlDocumentText(txtMessage),Manager.worker);
		}
	}

	private final String loadHtmlFile() {
		Manager.Out("   DEBUG ADDMSG: loadFile()");
		File f = StickyFileChooser.chooseOpenFile(this,".html;.htm",addMsgBundle.getString("HTML_Files"));
		if(f != null && f.isFile()){
			return f.getPath();
		}
		return null;
	}

	/**
	 * A file that is oversized, missing or not a regular file is dropped with only a console
	 * message. A file already in the list is not added twice, though the model is refreshed either
	 * way.
	 */
	private final void attachFile(){
		Manager.Out("DEBUG AddMsg.attachFile()");
		File file = StickyFileChooser.chooseFile(this,null,null,addMsgBundle.getString("ChooserDialog_title"),
			addMsgBundle.getString("btnAttach_text"),addMsgBundle.getString("btnAttach_text_M"));
		if( file != null && file.isFile() ){
			if( ApplicationManager.isFileTooLarge(file) ){
				System.err.println("AddMsg.attachFile(): File is too large to be attached.");
				return;
			}
			if( !attacheFiles.contains(file) ) {
				attacheFiles.add(file);
			}
			attachModel.changed(attacheFiles);
		} else {
			System.err.println("AddMsg.attachFile(): File is null or not a file");
		}
	}

	/**
	* Sets the text in the message box to the specified page
	*/
	private final void setPage( String page ) {
		Manager.Out("   DEBUG ADDMSG: setPage()");
		txtMessage.setEditable(false);
		pnlFormat.setVisible(false);
		if(NetUtility.isImageUrl(page)){
			String s = HtmlUtility.createImageTag(page,"image");
			EditorUtility.overwriteHtmlDocumentText(null,s,txtMessage,true,false);
		}else{
			NetUtility.setPage(txtMessage,page);
		}
	}

	/**
	* Display a dialog to get a url path
	*/
	private final String getUrlPath() {
		// Returns null when the dialog is cancelled or left empty; otherwise returns the text
		// normalized by `formatUrl`.
		String path = JOptionPane.showInputDialog(this,addMsgBundle.getString("URL_Name"));
		if( (path != null) && !path.equals("") ){
			return HtmlUtility.formatUrl(path);
		}
		return null;
	}

	/**
	* Add a link to the current page
	*/
	private final void addLink() {
		String link = getUrlPath();
		if (link == null)
			return;

		// Trims the link, then encodes spaces. For example, ` my doc ` becomes `my%20doc`, and
		// that string is used as both the link text and the target.
		link = link.trim();
		link = StringUtility.replaceString(" ", "%20", link);	// encode spaces in the link
		EditorUtility.insertDocumentText(
				txtMessage.getCaretPosition(),
				HtmlUtility.createLink(link,link),
				txtMessage,false);
		EditorUtility.removeHtmlStartTags(txtMessage);
	}

	/**
	* Returns a message containing the url in string format
	*/
	private final Message getUrlMessage(String subj) {
		// Builds the `application/x-iim-url` message from the URL field. The `URL` object is
		// created only to validate the text; on failure a dialog names the bad input and null is
		// returned.
		try {
			String type = "application/x-iim-url";
			Manager.Out("type = " + type);
			URL u = null;
		 	try {
                u = new URL(HtmlUtility.formatUrl(txtUrl.getText()));
            } catch (Exception e) {
                 String msg = addMsgBundle.getString("Invalid_URL");
                 JOptionPane.showMessageDialog(this, msg + txtUrl.getText());
                 Manager.Out(e);
                 return null;
            }

            Message m = null;
            // Type 1 takes the message from the shared session; other types take it from the first
            // destination channel.
            if (_type == 1) {
				m = Manager._messageSession.createMessage();
				ClientMessageFactory.updateMessage(m, HtmlUtility.formatUrl(txtUrl.getText()), type, subj);
			} else {
					type = "application/x-iim-url";
					NewsChannel nc = (NewsChannel)destinations.get(0);
					m = nc.createMessage();
					ClientMessageFactory.updateMessage(m, HtmlUtility.formatUrl(txtUrl.getText()), type, subj);
			}
           return m;
		} catch (CollaborationException e) {
            e.printStackTrace();
			return null;
		}
	}

	/**
	* Returns a message containing html format
	*/
	private final Message getHtmlMessage(String subj) {
		// Builds a `text/html` message from the editor's HTML, running `convertLinks` on it only
		// while the pane is editable.
		try {
			String tmp = EditorUtility.getHtmlDocumentText(txtMessage);
			if (txtMessage.isEditable()) {
				tmp = HtmlUtility.convertLinks(tmp);
			}
			String msgType = "text/html";
			Message m = null;
			if (_type == 1) {
				m = Manager._messageSession.createMessage();
			} else {
					NewsChannel nc = (NewsChannel)destinations.get(0);
					m = nc.createMessage();
			}
			ClientMessageFactory.updateMessage(m, tmp, msgType, subj);

			// Images are attached from index 0 and files after them at `_images.size()`; for
			// example, two images take 0 and 1 and the first file takes 2. The PATH header records
			// the cache folder that `initMessageKit` rewrites when the message is forwarded.
			if(_images.size() > 0 || _path != null) {
				ClientMessageFactory.addAttachments(m,_images,0);
				m.setHeader("PATH",
					StorageManager.USER_CACHE + File.separator);
			}
			if (attacheFiles.size() > 0) {
                ClientMessageFactory.addAttachments(m,attacheFiles,_images.size());
			}
			return m;
		} catch (CollaborationException e) {
            e.printStackTrace();
            return null;
		}
	}

	/**
	* Returns either a url message or an html message
	*/
	private final Message getMessage() {
		// A blank subject becomes the `No_Subject` text. A non-empty URL field takes precedence
		// over the HTML body.
		String subject = txtSubject.getText();
		if (subject.equals("")) {
			subject= addMsgBundle.getString("No_Subject");
		}
		if (!txtUrl.getText().equals("")) {
			return getUrlMessage(subject);
		} else {
			return getHtmlMessage(subject);
		}
	}
	
	/**
	* Sends the message to the recipients or news channel
	*/
	private final void sendMessage() {
		// Proceeds when the URL field is empty, or when the editor counts as empty and there are
		// no attachments; otherwise it only shows the not-sent warning. With no destinations it
		// warns and keeps the window open. A null message shows an error and also keeps the window
		// open.
		MsgStatus status = null;
		
		Manager.Out("DEBUG:  AddMsg.sendMessage()");
		
		if ((emptyMessage() && attacheFiles.size() <= 0) || txtUrl.getText().equals("")) {
			if (destinations.size() > 0) {
				Message m = getMessage();
				if (m == null) {
					String msg =  addMsgBundle.getString("Error_Creating_Message");
					JOptionPane.showMessageDialog(this, msg);
				} else {
				   Manager.Out("message content type is " + m.getContentType());
				   // A status tracker is created only for type 1 with the checkbox on; it is
				   // handed to `sendAlertPollMsg`.
				   if ((chkStatus.isSelected()) && (_type == 1)) {
					   status = new MsgStatus(new Point(10,10), m, destinations);
				   }

				  // When editing, the old channel message is removed first. If removal fails the
				  // user gets a warning box: a clicked-button value of 1 returns without sending,
				  // and any other value continues.
				  if(editMsg!=null) {
					try {
					  ((NewsChannel)destinations.elementAt(0)).removeMessage(editMsg.getMessageId());

					} catch (CollaborationException ne) {
						String msg = addMsgBundle.getString("While_editing_this_message__the_original");
						MessageBox box = new MessageBox(
											this, 
											getLocation(),
											addMsgBundle.getString("Warning"),
											msg,
											addMsgBundle.getString("OK"),
											addMsgBundle.getString("Cancel"),
											null, true);

						if( box.getClickedButton() == 1) {
							return;
						} 
					}
				  }
				try {
					// `rcpt` is filled in step with `destinations`. Users are added as recipients
					// by UID, while each channel gets the message immediately through
					// `sendNewsMsg`; a destination of any other type leaves its slot null.
					String[] rcpt = new String[destinations.size()];
 					for (int i=0;i<destinations.size();i++) {
 						Object o = destinations.get(i);
						if (o instanceof CollaborationPrincipal) {
							rcpt[i] = ((CollaborationPrincipal)o).getUID();
							m.addRecipient(rcpt[i]);
						} else if (o instanceof NewsChannel) {
							ClientMessageFactory.sendNewsMsg(m, (NewsChannel)o);
							rcpt[i] = ((NewsChannel)o).getDestination();
						}
					}
					// For type 1 the message goes out after the loop together with the status
					// tracker, and the checkbox state is stored in the user settings.
					if (_type == 1) {
						ClientMessageFactory.sendAlertPollMsg(m, status);
						iIMPropsUtil.setShowMsgStatus(Manager.userSettings,chkStatus.isSelected());
					}
					// Attachment files are sent to every entry in `rcpt`, then the cached inline
					// images.
					ClientMessageFactory.sendAttachments(rcpt, attacheFiles, false);
					ClientMessageFactory.sendAttachments(rcpt, _images, false);
				} catch (CollaborationException e) {
					Manager.Out(e);
					JOptionPane.showMessageDialog(this, addMsgBundle.getString("Error_Creating_Message"));
					return;
				}
				// Reached only when sending succeeded; a failed send keeps the window open so
				// the message is not lost.
				ClientMessageFactory.printMessage(m);
				close();
			}
			} else {
					String msg = addMsgBundle.getString("The_Recipients_List_is_Empty");
					JOptionPane.showMessageDialog(this, msg);
			}
		} else {
			JOptionPane.showMessageDialog(this, addMsgBundle.getString("Msg_Attachments_Not_Sent"));
		}
	}

	/**
	* This method pops up a dialog for inviting other users into this
	* participant list. Applicable only for Instant Messaging service
	*/
	private final void inviteUsers() {
		// The dialog is modal, so `setVisible` blocks until it closes. `destinations` is then
		// replaced by a new vector built from the selection.
		InviteUsers iv = new InviteUsers(this, destinations, allUsers, true);
		iv.setTitle(addMsgBundle.getString("AddMsg_inviteUsersTitle"));
		iv.setModal(true);
		iv.setLocationRelativeTo(this);
		iv.setVisible(true);

		destinations =  Manager.getVectorFromArray(iv.getUserSelectionList());
	}
	
	/**
	* Displays a dialog to add an image to the message
	* If the chosen image is a local file, it will be copied
	* to the cache folder and loaded to the document as if it was
	* hosted on a web server
	*/
	private final void addImage() {
		Manager.Out("DEBUG AddMsg.addImage()");
		// Only the reference to the new dialog is kept, so that `close()` can shut it if it is
		// still visible.
		_imageAddDialog = null;
		_imageAddDialog = new AddImage(this);
	}

	public final void doAddImage(String imagePath, boolean isURL, boolean sendImage ) {
		if(imagePath != null && imagePath.length() > 0){
			String fname = "";
			if(isURL){
				if(sendImage){
					fname = "file:///" + StorageManager.USER_CACHE + File.separator + storeUrlImage(imagePath);
				} else {
					fname = imagePath;
				}
			}else{
				fname = "file:///" + StorageManager.USER_CACHE + File.separator + storeFileImage(imagePath);
			}
			HtmlUtility.insertImage(txtMessage.getDocument(), txtMessage.getCaretPosition(),fname,"image");
			setTxtFormat();
		}
		_imageAddDialog = null;
	}

	private final void changeFontSize() {
		EditorUtility.setFontSize(txtMessage,
									Integer.parseInt((String)cmbFontSize.getSelectedItem()));
		refresh();
	}
	private final void changeFont() {
		EditorUtility.setFontFamily(txtMessage,(String)cmbFontFamily.getSelectedItem());
		refresh();
	}
	private final void changeBackColor() {
		ColorFillIcon icon = ComboUtility.colorComboData[cmbBGColor.getSelectedIndex()];
		txtMessage.setBackground(icon.getColor());
		refresh();
	}
	private final void changeFontColor() {
		ColorFillIcon icon = ComboUtility.colorTextComboData[cmbFontColor.getSelectedIndex()];
		EditorUtility.setFontColor(txtMessage,icon.getColor());
		refresh();
	}

	private final void removeListeners() {
		btnAddImage.removeActionListener(this);
		cmbBGColor.removeActionListener(this);
		cmbFontColor.removeActionListener(this);
		cmbFontSize.removeActionListener(this);
		cmbFontFamily.removeActionListener(this);
		btnAddLink.removeActionListener(this);
		btnAttach.removeActionListener(this);
		txtSubject.removeKeyListener(this);
		lstTo.removeKeyListener(this);
		btnSave.removeActionListener(this);
		btnRecipients.removeActionListener(this);
		txtMessage.removeKeyListener(this);
		txtMessage.removeCaretListener(this);
		btnAddLink.removeKeyListener(this);
		removeWindowListener(this);
	}

	/**
	* Saves the window position, removes listeners, closes the
	* image dialog and disposes of the window.
	*/
	public void close() {
		Manager.Out("   DEBUG ADDMSG: Close() ",true);
		// The position is saved before hiding, so the next frame opens at the same place through
		// `setVisible`.
		iIMPropsUtil.setAddMsgWindowPoint(Manager.userSettings, getLocation());
		ApplicationManager.removeActiveObject(this);
		
		removeListeners();

		// An open image dialog is closed with this frame so it does not outlive it.
		if( _imageAddDialog != null ){
			if(_imageAddDialog.isVisible() ){
				_imageAddDialog.close();
			}
			_imageAddDialog = null;
		}
		setVisible(false);
		dispose();
	}

	/**
	* Refreshes the main text component
	*/
	private final void refresh() {
    	txtMessage.repaint();
    	txtMessage.requestFocus();
	}

	////////////////////////////////////////////////////////////
	///	    *****				Listeners Section 				*****
	////////////////////////////////////////////////////////////
	public void stateChanged(ChangeEvent event) {
			
	}

	/**
	 * Each `mouseEntered` sets the hovered button's tooltip from the bundle through
	 * `onButtonOver`; the other mouse callbacks do nothing.
	 */
	private void registerMouseListener() {
		btnBold.addMouseListener(this);
		btnUnderline.addMouseListener(this);
		btnItalic.addMouseListener(this);
		btnAttach.addMouseListener(this);
		btnAddImage.addMouseListener(this);
		btnAddLink.addMouseListener(this);
	}

	private void unregisterMouseListener() {
		btnBold.removeMouseListener(this);
		btnUnderline.removeMouseListener(this);
		btnItalic.removeMouseListener(this);
		btnAttach.removeMouseListener(this);
		btnAddImage.removeMouseListener(this);
		btnAddLink.removeMouseListener(this);
	}
	
	public void mouseClicked(MouseEvent e) {
	}
	
	public void mousePressed(MouseEvent e) {
	}
	
	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
		onButtonOver(e);
	}
	
	public void mouseExited(MouseEvent e) {
	}
	
	private void onButtonLeave(ComponentEvent e) {
		if(e.getSource() == btnAttach) {
			btnAttach.setBorderPainted(false);
		}
		if(e.getSource() == btnAddLink) {
			btnAddLink.setBorderPainted(false);
		}
		if(e.getSource() == btnAddImage) {
			btnAddImage.setBorderPainted(false);
		}
	}

	private void onButtonOver(ComponentEvent e) {
		if(e.getSource() == btnAttach) {
			btnAttach.setToolTipText(addMsgBundle.getString("btnAttach_toolTipText"));
		}
		if(e.getSource() == btnAddLink) {
			btnAddLink.setToolTipText(addMsgBundle.getString("btnAddLink_toolTipText"));
		}
		if(e.getSource() == btnAddImage){
			btnAddImage.setToolTipText(addMsgBundle.getString("btnAddImage_toolTipText"));
		}
		
		if(e.getSource() == btnBold){
			btnBold.setToolTipText(addMsgBundle.getString("btnBold_toolTipText"));
		}
		if(e.getSource() == btnItalic){
			btnItalic.setToolTipText(addMsgBundle.getString("btnItalic_toolTipText"));
		}
		if(e.getSource() == btnUnderline){
			btnUnderline.setToolTipText(addMsgBundle.getString("btnUnderline_toolTipText"));
		}
	}

	/**
	 * The `ok` command is tested first, then the component identity branches, then the `help` and
	 * `cancel` commands. Commands are compared with `==`, so they match only when the event
	 * carries the identical String instance as these literals.
	 */
	public void actionPerformed(ActionEvent event) {
		Object object = event.getSource();
		String actionCommand = event.getActionCommand();
		if (actionCommand=="ok") {
			sendMessage();
		}else
		if (object == btnAddImage) {
			addImage();
		}else
		if (object == btnAddLink) {
			addLink();
		}else
		if ( (object == btnBold) || (object == btnUnderline) || (object == btnItalic) )	{
			// return focus to the editor after toggling a style
			txtMessage.requestFocus();
		}else
		if (object == btnAttach) {
			attachFile();
		}else
		if (object == btnSave) {
			saveHtmlFile();
		}else
		if (object == btnRecipients) {
			// `inviteUsers` swaps the `destinations` vector, so the model is re-fed with the new
			// one.
			inviteUsers();
			toModel.changed(destinations);
		}else
		if (actionCommand=="help") {
			HelpManager.showHelp("sendalert_publishtopic");			
		}else
		if (actionCommand=="cancel") {
			close();
		}else
		if ( (object == cmbFontSize) || (object == cmbBGColor) || (object == cmbFontColor) || (object == cmbFontFamily) ) {
			Manager.Out( "AddMsg.actionPerformed(): Action performed on Combo");
			_bgColor = ComboUtility.colorComboData[cmbBGColor.getSelectedIndex()].getColor();
			_fgColor = ComboUtility.colorTextComboData[cmbFontColor.getSelectedIndex()].getColor();
			_fontFamily =(String)cmbFontFamily.getSelectedItem();
			_fontSize = Integer.parseInt((String)cmbFontSize.getSelectedItem());
			setTxtFormat();
			txtMessage.requestFocus();
		}
	}

	private final void handleDelete() {
        // `getSelectedIndices` is ascending, so after `n` removals each later index has shifted
        // down by `n`. For example, selection [1,3] removes index 1, then index 3-1=2, which is
        // the element originally at 3.
        int [] rem = lstTo.getSelectedIndices();

        for(int n = 0; n<rem.length; n++) {
            destinations.removeElementAt(rem[n]-n);
        }
        lstTo.clearSelection();
        toModel.changed(destinations);
	}

	private final void handleAttachDelete() {
        // Uses the same shift-by-count removal as `handleDelete`, applied to the attachment list.
        int [] rem = attachList.getSelectedIndices();

        for(int n = 0; n<rem.length; n++) {
            attacheFiles.removeElementAt(rem[n]-n);
        }
        attachList.clearSelection();
        attachModel.changed(attacheFiles);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	//
	//							*** GUI VARIABLES *** 
	//
	//////////////////////////////////////////////////////////////////////////////
	JLabel 				lblTo = new JLabel();
	JList 				lstTo = new JList();
	JScrollPane 		scrollTo = new JScrollPane();
	JScrollBar 			toScrollBar = new JScrollBar();
	JScrollPane 		attachscrollPane = new JScrollPane();
	JList 				attachList = new JList();
	JPanel 				pnlHeaders = new JPanel();
	JLabel 				lblSubject = new JLabel();
	JLabel 				lblAttachment = new JLabel();
	JButton 			btnRecipients = new JButton();
	JPanel 				pnlView = new JPanel();
	JPanel 				pnlFormat = new JPanel();
	JComboBox 			cmbFontColor = new JComboBox();
	JComboBox 			cmbFontFamily = new JComboBox();
	JComboBox 			cmbFontSize = new JComboBox();
	JComboBox 			cmbBGColor = new JComboBox();
	JToolBar 			tbFormat = new JToolBar();
	JToggleButton 		btnBold;			// created in initComponents()
	JToggleButton 		btnUnderline;		// created in initComponents()
	JToggleButton 		btnItalic;			// created in initComponents()
	JButton 			btnAttach = new JButton();
	JButton 			btnAddImage = new JButton();
	JButton 			btnAddLink = new JButton();
	JButton 			btnSave = new JButton();
	JScrollPane 		scrollView = new JScrollPane();
	JFixedTextPane 		txtMessage = new JFixedTextPane();
	JLabel 				lblUrl = new JLabel();
	JFixedTextField 	txtSubject = new JFixedTextField();
	JFixedTextField 	txtUrl = new JFixedTextField();
	JPanel 				pnlSend = new JPanel();
	JCheckBox 			chkStatus = new JCheckBox();
	
	/**
	 * Created at the start of `initComponents`, before the layout adds it in the last row.
	 */
	DialogButtonsPanel	pnlButtons;

	////////////////////////////////////////////////////////////
	///			IMPLEMENTED LISTENER METHODS					////
	////////////////////////////////////////////////////////////
	// WindowListener
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}

	// Window Closing - method in WindowListener;
	public void windowClosing(WindowEvent event) {
		// Same path as Cancel and Escape, so every way of closing saves the position and
		// unregisters the frame.
		close();
	}

	// KeyListener
	public void keyPressed(KeyEvent event) {
		// Enter in the subject sends at once, and Enter in the body reapplies the remembered
		// style. Delete removes the selected entries from whichever list has focus.
		Object o = event.getSource();
		int k = event.getKeyCode();
		event.getModifiers();
		
		if ((o == txtSubject) && (k == KeyEvent.VK_ENTER)) {
			sendMessage();
		}else
		if ((o == txtMessage) && (k == KeyEvent.VK_ENTER) ) {
			Manager.Out( "AddMsg.java: keyPressed: calling setTxtFormat() on enter key");
			Manager.Out( "font size reset to: " + _fontSize);
			setTxtFormat();
		}else
		if ((o == lstTo) &&  k == KeyEvent.VK_DELETE) {
			handleDelete();
		}else
		if ((o == attachList) && k == KeyEvent.VK_DELETE) {
			handleAttachDelete();
		} else if(o == txtMessage && k == KeyEvent.VK_BACK_SPACE && txtMessage.getCaretPosition() == 1) {
			txtMessage.removeCaretListener(this);
			try {
				txtMessage.setCaretPosition(2);
				txtMessage.setCaretPosition(1);
			} catch (Exception e) {
				resetTxtView();
				setTxtFormat();
			}
			txtMessage.addCaretListener(this);
		}
	}
	
	public void keyReleased(KeyEvent keyEvent) {
		if (keyEvent.getKeyCode() == KeyEvent.VK_SPACE) {
		}
	}
	
	public void keyTyped(KeyEvent keyEvent) {
	}

	/**
	 * Judged only by the caret: true exactly while the caret sits at 0, whatever text is elsewhere
	 * in the document.
	 */
	public boolean emptyMessage() {
		return ( txtMessage.getCaretPosition() == 0 );
	}

	// List Selection Event
	public void  valueChanged(ListSelectionEvent e) {

	}
	
	/**
	 * Syncs the toggles and combos to the style at the caret. The combo listeners are removed
	 * meanwhile so that setting a selection does not fire `actionPerformed` and reapply styles. A
	 * size missing from the list, such as 16, leaves the previous selection in place.
	 */
	public void showFontAttributes() {
		btnBold.setSelected(EditorUtility.isCurrentCaretBold(txtMessage));
		btnItalic.setSelected(EditorUtility.isCurrentCaretItalic(txtMessage));
		btnUnderline.setSelected(EditorUtility.isCurrentCaretUnderline(txtMessage));
		cmbFontFamily.removeActionListener(this);
		cmbFontColor.removeActionListener(this);
		cmbFontSize.removeActionListener(this);
		
		cmbFontFamily.setSelectedItem(           
			EditorUtility.getCurrentCaretFontFamily(txtMessage));

		cmbFontColor.setSelectedIndex( 
				ComboUtility.getTextColorIndex(
					ComboUtility.colorTextComboData,
					EditorUtility.getCurrentCaretFontColor(txtMessage)));
	
		cmbFontSize.setSelectedItem(String.valueOf(          
				EditorUtility.getCurrentCaretFontSize(txtMessage)));

		cmbFontSize.addActionListener(this);
		cmbFontColor.addActionListener(this);
		cmbFontFamily.addActionListener(this);

	}
        	
	/**
	 * Runs on every caret move in the body, so the fields always describe the style at the last
	 * caret position.
	 */
	private final void saveTxtFormat() {
		_bold = EditorUtility.isCurrentCaretBold(txtMessage);
		_underline = EditorUtility.isCurrentCaretUnderline(txtMessage);
		_italic= EditorUtility.isCurrentCaretItalic(txtMessage);
		_fontSize = EditorUtility.getCurrentCaretFontSize(txtMessage);
		_fgColor = EditorUtility.getCurrentCaretFontColor(txtMessage);
		_bgColor = txtMessage.getBackground();
		_fontFamily = EditorUtility.getCurrentCaretFontFamily(txtMessage);

	}
		
	/**
	 * Writes the remembered attributes back at the caret; the background is applied to the whole
	 * pane.
	 */
	private final void setTxtFormat() {
		EditorUtility.setTextBold(txtMessage,_bold);
		EditorUtility.setTextUnderline(txtMessage,_underline);
		EditorUtility.setTextItalic(txtMessage,_italic);
		EditorUtility.setFontSize(txtMessage,_fontSize);
		EditorUtility.setFontColor(txtMessage,_fgColor);
		EditorUtility.setFontFamily(txtMessage,_fontFamily);
		txtMessage.setBackground(_bgColor);
	}

	private final void resetTxtView() {
		// On JDK 1.3 and 1.4 a fresh document from the kit replaces the old one; on later JDKs the
		// text is cleared in place.
		if(PlatformUtil.isJDK1_3() || PlatformUtil.isJDK1_4()) {
			txtMessage.setDocument(txtMessage.getEditorKit().createDefaultDocument());
		} else {
			txtMessage.setText("");
		}
	}
    
	/**
	 * Each caret move in the body copies the style at the new position and updates the toolbar to
	 * match.
	 */
	public void caretUpdate(CaretEvent e) {
		Object o = e.getSource();
		if( o == txtMessage ) {
			saveTxtFormat();
			showFontAttributes();
		}
	}

    /**
     * Escape anywhere in the focused window closes the frame through `close()`, the same as the
     * close box.
     */
    protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close();
            }
        };
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
	/**
	 * Shared by every instance and initialized when the class loads, before any constructor reads
	 * resource strings from it.
	 */
	static SafeResourceBundle addMsgBundle = new SafeResourceBundle("com.meltatra.im.client.swing.swing"); 

}

/*
 * Shows the user's contact list as a JTree inside a scroll pane whose viewport paints a background
 * texture, and turns mouse, key, drag-and-drop and property-change events into tree updates and
 * manager calls. The tree model is a DefaultTreeModel rooted at a RootTreeNode; a reload asks that
 * root to rebuild its children and then tells the model the structure changed. Node visitors walk
 * the current selection to collect principals for chat, alert, poll, delete, drag and drop. Group
 * changes go to BuddyListManager, and most edits end with Manager.saveAllPropertiesToServer.
 * During a drag, dragOver records the drop action in ACTION_MOVE_COPY, and drop later reads it to
 * choose between move and copy.
 */
package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserInfo;
import com.meltatra.im.client.manager.UserPropsManager;
import com.meltatra.im.client.manager.UserStatusManager;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.swing.model.BuddyListTreeModel;
import com.meltatra.im.client.util.AutoOrientationJPanel;
import com.meltatra.im.client.util.ImagePaintingViewport;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGateway;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class BuddyListPanel  extends AutoOrientationJPanel 
implements ActionListener, MouseListener, DragSourceListener, DragGestureListener, DropTargetListener, KeyListener, PropertyChangeListener {
	/**
	 * Resource bundle shared by all instances; supplies the messages for the duplicate-group
	 * dialogs.
	 */
	static SafeResourceBundle buddyListPanelBundle = new SafeResourceBundle(
			"com.meltatra.im.client.swing.communicator.communicator");
	private Communicator parent;
	private BuddyButtonPanel buttonPanel;
	/**
	 * Principals collected from the selection by the most recent drag gesture; replaced on every
	 * gesture.
	 */
	private Object[] _draggedValues;
	/**
	 * Drop action from the latest dragOver event. Starts as ACTION_NONE, and drop reads it instead
	 * of the drop event's own action.
	 */
	private int ACTION_MOVE_COPY = DnDConstants.ACTION_NONE;
	/**
	 * Holds the most recent mouse-release event.
	 */
	private MouseEvent firstMouseEvent = null;
	/**
	 * One visitor shared by the chat, alert and poll handlers, so each of them resets it before
	 * traversing.
	 */
	private ChatTreeNodeVisitor _chatTreeNodeVisitor;
	TreeNode dragTarget;
	/**
	 * The last drag-over event, overwritten on each dragOver call.
	 */
	DropTargetDragEvent dropTarget;
	private JScrollPane buddyScroll = new JScrollPane();
	private ImagePaintingViewport imagePaintingVP;
	private BuddyListTree tree;
	private BuddyListTreeCellRenderer treeCellRenderer = null;

	/**
	 * initComponents must run first, because the drag recognizer and the drop target both attach
	 * to the tree it creates.
	 */
	public BuddyListPanel(Communicator parent, BuddyButtonPanel p) {
		super();
		Manager.Out("DEBUG: BuddyListPanel.<init>");
		this.parent = parent;
		this.buttonPanel = p;
		initComponents();
		// Drag and drop is set up unless the platform is Mac and the JDK is 1.3 at the same time.
		if( !PlatformUtil.isMac() || !PlatformUtil.isJDK1_3()) {
			DragSource dragSource = DragSource.getDefaultDragSource();
			dragSource.createDefaultDragGestureRecognizer(tree,
					DnDConstants.ACTION_COPY_OR_MOVE, this);
			// The DropTarget registers itself with the tree when it is built, so no reference to
			// it is kept.
			new DropTarget(tree, this);
		}
	}

	/**
	 * Takes the renderer's own font, or Dialog plain 10 if it has none, then derives a plain font
	 * at the contact-list size from the user's properties. For example, a size of 12 gives a 12.0f
	 * point font. The same color is used for selected and unselected text. This reads the tree
	 * field, so it can only run after the tree exists.
	 */
	private void setupRendererFont(BuddyListTreeCellRenderer tcr) {
		Font f;
		if (tcr.getFont() == null) {
			Manager.Out("treeCellRenderer.getFont() was null");
			f = new Font("Dialog", Font.PLAIN, 10);
			Manager.Out("treeCellRenderer.getFont() 1: "
					+ treeCellRenderer.getFont());
		} else
			f = tcr.getFont();
		Properties p = CurrentUserManager.getCurrentUserProperties();
		Integer i = new Integer(iIMPropsUtil.getContactListSize(p));
		f = f.deriveFont(Font.PLAIN, i.floatValue());
		Color col = iIMPropsUtil.getContactListFontColor(p);
		tcr.setTextSelectionColor(col);
		tcr.setTextNonSelectionColor(col);
		tcr.setFont(f);

		// Reset the renderer so the tree picks up the new font.
		tree.setCellRenderer(null);
		tree.setCellRenderer(tcr);
	}

	/**
	 * The order matters: the tree is built, then the shared visitor is bound to it, then the model
	 * is replaced by one rooted at a RootTreeNode, and the renderer is configured before the tree
	 * is put into the scroll pane.
	 */
	private void initComponents() {

		tree = new BuddyListTree(new BuddyListTreeModel());

		_chatTreeNodeVisitor = new ChatTreeNodeVisitor(tree);

		tree.setModel(_createTreeModel(tree));
		tree.addKeyListener(this);

		_addTreeWillExpandListener();

		treeCellRenderer = new BuddyListTreeCellRenderer();
		setupRendererFont(treeCellRenderer);

		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);

		Insets buddyPanelInsets = new Insets(0, 2, 0, 2);

		this.imagePaintingVP = new ImagePaintingViewport();
		this.buddyScroll.setViewport(imagePaintingVP);
		// The texture must be loaded after both the viewport and the tree exist, because it sets
		// the viewport icon and the tree's opacity.
		_loadBgTexIcon();
		// Registers for user-property changes so the texture can be reloaded; close() removes this
		// listener.
		UserPropsManager.addPropertyChangeListener(this);
		buddyScroll.setOpaque(true);

		// base panel for the list
		add(buddyScroll, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				new Insets(2, 2, 2, 2), 0, 0));
		tree.setCellRenderer(treeCellRenderer);

		buddyScroll.setViewportView(tree);
		tree.addMouseListener(this);

		// The vertical scroll bar also reports to this panel's mouse handlers, which check for a
		// JScrollBar source and handle it separately.
		buddyScroll.getVerticalScrollBar().addMouseListener(this);
	}

	/**
	 * LDAP group nodes load their children lazily. On the first expansion the node loads, and
	 * nodeStructureChanged makes the tree see the new children. The loaded flag stops later
	 * expansions from loading again. Collapse is never vetoed.
	 */
	private void _addTreeWillExpandListener() {
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event)
					throws ExpandVetoException {
				TreePath path = event.getPath();
				Object o = path.getLastPathComponent();

				if (o instanceof LDAPGroupTreeNode) {
					LDAPGroupTreeNode node = (LDAPGroupTreeNode) o;
					if (!node.isLoaded()) {
						node.load();
						((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
					}
				}
			}

			public void treeWillCollapse(TreeExpansionEvent event)
					throws ExpandVetoException {
			}
		});
	}

	/**
	 * Each call builds a fresh root, so installing the result drops every existing node.
	 */
	private DefaultTreeModel _createTreeModel(JTree tree) {
		return new DefaultTreeModel(new RootTreeNode(tree));
	}

	/**
	 * Assumes the root is a BaseTreeNode. The root rebuilds its own children, and
	 * nodeStructureChanged on the root makes the view redraw from the rebuilt children.
	 */
	private void _reload() {
		DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
		BaseTreeNode root = (BaseTreeNode) model.getRoot();
		root.reload();
		model.nodeStructureChanged(root);
	}

	/**
	 * Removes the key and property listeners added in initComponents; the mouse listeners stay
	 * attached.
	 */
	public void close() {
		tree.removeKeyListener(this);
		UserPropsManager.removePropertyChangeListener(this);
	}

	/**
	 * Empties the tree first, then asks BuddyListManager to reload the list.
	 */
	public void reload() {
		this.clear();
		BuddyListManager.reload(true);
	}

	/**
	 * Clears the selection before swapping in an empty model, so no selection path is left
	 * pointing at removed nodes.
	 */
	public void clear() {
		if (tree != null) {
			tree.clearSelection();
			tree.setModel(this._createTreeModel(tree));
		}
	}

	public void refresh() {
	}

	public void changeFont() {
		Manager
				.Out(
						"BuddyListPanel.changeFont(): iIMPropsUtil.getCommunicatorFontSize(CurrentUserManager.getCurrentUserProperties()): "
								+ iIMPropsUtil
										.getCommunicatorFontSize(CurrentUserManager
												.getCurrentUserProperties()));
		Manager
				.Out(
						"BuddyListPanel.changeFont(): iIMPropsUtil.getCommunicatorFontColor(CurrentUserManager.getCurrentUserProperties()): "
								+ iIMPropsUtil
										.getCommunicatorFontColor(
												CurrentUserManager
														.getCurrentUserProperties())
										.toString());
		setupRendererFont(treeCellRenderer);
		updateBuddyList(false);
	}

	/**
	 * Sorts the manager's elements with StringUtility.sort. The cast requires the sorted result to
	 * be a CollaborationPrincipal array at runtime.
	 */
	public CollaborationPrincipal[] getAllElements() {
		return (CollaborationPrincipal[]) StringUtility
				.sort(BuddyListManager.getAllElements());
	}

	public String getSelectedID() {
		if (tree != null)
			return tree.getSelectedID();
		return null;
	}

	/**
	 * Only the first selection path is examined, even when several nodes are selected; the same
	 * holds for the other selection queries below.
	 */
	public BaseTreeNode getSelectedNode() {
		if (!tree.isSelectionEmpty()) {
			TreePath path = tree.getSelectionPath();
			return (BaseTreeNode) path.getLastPathComponent();
		}
		return null;
	}

	public String getSelectedContactID() {
		if (!tree.isSelectionEmpty()) {
			TreePath path = tree.getSelectionPath();
			Object o = path.getLastPathComponent();

			if (o instanceof ContactTreeNode) {
				return ((ContactTreeNode) o).getPrincipal().getUID();
			}
		}
		return null;
	}

	/**
	 * Both contact nodes and LDAP group nodes yield a principal; any other node, or no selection,
	 * gives null.
	 */
	public CollaborationPrincipal getSelectedPrincipal() {
		if (!tree.isSelectionEmpty()) {
			TreePath path = tree.getSelectionPath();
			Object o = path.getLastPathComponent();

			if (o instanceof ContactTreeNode) {
				return ((ContactTreeNode) o).getPrincipal();
			}
                        else if(o instanceof LDAPGroupTreeNode) {
				return ((LDAPGroupTreeNode)o).getPrincipal();
			}
		}
		return null;
	}

	public boolean isContactSelected() {
		if (!tree.isSelectionEmpty()) {
			TreePath path = tree.getSelectionPath();
			return path.getLastPathComponent() instanceof ContactTreeNode;
		}
		return false;
	}
	/**
	 * Cache for the ContactFolderTreeNode class, looked up by name on first use.
	 */
	static Class contactFolderTreeNodeClass;
	/**
	 * Compares the exact class rather than using instanceof, so a subclass of
	 * ContactFolderTreeNode does not count as a contact folder.
	 */
	public boolean isContactFolderSelected() {
		if (!tree.isSelectionEmpty()) {
			TreePath path = tree.getSelectionPath();
			return path.getLastPathComponent().getClass() == (contactFolderTreeNodeClass == null ? (contactFolderTreeNodeClass = classForName("com.meltatra.im.client.swing.communicator.ContactFolderTreeNode")) : contactFolderTreeNodeClass); 
		}
		return false;
	}

	public boolean isLDAPGroupSelected() {
		if (!tree.isSelectionEmpty()) {
			TreePath path = tree.getSelectionPath();
			return path.getLastPathComponent() instanceof LDAPGroupTreeNode;
		}
		return false;

	}

	public boolean isServiceFolderSelected() {
		if (!tree.isSelectionEmpty()) {
			TreePath path = tree.getSelectionPath();
			return path.getLastPathComponent() instanceof ServicesFolderTreeNode;
		}
		return false;
	}

	public boolean isGatewaySelected() {
		if (!tree.isSelectionEmpty()) {
			TreePath path = tree.getSelectionPath();
			return path.getLastPathComponent() instanceof GatewayTreeNode;
		}
		return false;
	}

	public PersonalGateway getSelectedGateway() {
		if (!tree.isSelectionEmpty()) {
			TreePath path = tree.getSelectionPath();
			if (path.getLastPathComponent() instanceof GatewayTreeNode) {
				GatewayTreeNode node = (GatewayTreeNode) path
						.getLastPathComponent();
				return node.getGateway();
			}
		}
		return null;
	}

	/**
	 * Returns false when there is no tree or no selection.
	 */
	public boolean getSelectionExpansionState() {
		if (tree != null && tree.getSelectionPath() != null) {
			return tree.isExpanded(tree.getSelectionPath());
		}
		return false;
	}

	/**
	 * Does nothing when no path is selected.
	 */
	public void setSelectedGroupExpansion(boolean expand) {
		// expand or collapse the selected path depending on the param
		TreePath path = tree.getSelectionPath();
		if (path != null) {
			if (expand) {
				tree.expandPath(path);
			} else {
				tree.collapsePath(path);
			}
		}
	}

	/**
	 * Collects the selected principals through the shared visitor and opens a single chat with all
	 * of them.
	 */
	public void handleListChat() {
		Manager.Out("BuddyListPanel.handleListChat(): Starting new chat");
		_chatTreeNodeVisitor.reset();
		_chatTreeNodeVisitor.traverse(true);
		iIM.startNewChat(_chatTreeNodeVisitor.getCollaborationPrincipals());
	}

	/**
	 * Sends the selected principals, together with every sorted contact, to iIM.AddMsg with mode
	 * 1.
	 */
	public void handleListAlert() {
		Manager.Out("DEBUG BuddyListPanel.handleListAlert()");
		_chatTreeNodeVisitor.reset();
		_chatTreeNodeVisitor.traverse(true);
		CollaborationPrincipal[] nu =
		_chatTreeNodeVisitor.getCollaborationPrincipals();
		CollaborationPrincipal[] au = getAllElements();

		iIM.AddMsg(nu, au, 1);
	}

	/**
	 * Copies both arrays into Vectors for iIM.Poll. For example, 2 selected out of 5 contacts
	 * gives v of size 2 and a of size 5. v stays null when nothing is selected, and a stays null
	 * when getAllElements returns null.
	 */
	public void handleListPoll() {
		CollaborationPrincipal[] au = getAllElements();
		Vector v = null;
		Vector a = null;

		_chatTreeNodeVisitor.reset();
		_chatTreeNodeVisitor.traverse(true);
		CollaborationPrincipal[] nu = _chatTreeNodeVisitor.getCollaborationPrincipals();
		if (nu.length > 0) {
			v = new Vector(nu.length);
			for (int n = 0; n < nu.length; n++) {
				v.addElement(nu[n]);
			}
		}
		if (au != null) {
			a = new Vector(au.length);
			for (int m = 0; m < au.length; m++) {
				a.addElement(au[m]);
			}
		}
		iIM.Poll(parent, a, v);
	}

	// KeyListener interface
	public void keyTyped(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Delete or Backspace removes the selected items, then reloads the list and saves the
	 * properties to the server.
	 */
	public void keyPressed(KeyEvent e) {
		int code = e.getKeyCode();
		if (code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE) {
			deleteSelectedItems();
			// as File, Delete does
			updateBuddyList(true);
		}
	}

	/**
	 * Focus goes to the tree before the source is checked, so a click on the scroll bar also
	 * focuses the tree.
	 */
	public void mouseClicked(MouseEvent e) {
		// Only handle dblclick on contact
		Object o = e.getSource();
		// sets focus to tree.
		tree.requestDefaultFocus();
		tree.requestFocus();
		if (o instanceof JScrollBar)
			return;
		else if (o == tree) {
			if (tree.isSelectionEmpty()) {
				return;
			}
			// Runs only when something is selected, so the empty-selection return above also skips
			// the menu update.
			parent.setUserGroupMenu();
                        tree.requestDefaultFocus();
                        tree.requestFocus();
			// A double click acts on the lead selection only when it is a contact. A user click
			// action of 1 opens an alert, and any other value opens a chat.
			if (e.getClickCount() > 1) { // If more than one click for this event
				TreePath treePath = tree.getLeadSelectionPath();
				if (treePath.getLastPathComponent() instanceof ContactTreeNode) {
					if (iIMPropsUtil
							.getUserClickAction(CurrentUserManager
									.getCurrentUserProperties()) == 1) {
						handleListAlert();
					} else {
						handleListChat();
					}
				}
			}
		}
	}

	/**
	 * Scroll-bar releases only repaint, which redraws the painted viewport. A popup is shown only
	 * for a right-button or popup-trigger release on the tree.
	 */
	public void mouseReleased(MouseEvent e) {
		Object o = e.getSource();
		firstMouseEvent = e;
		if (o instanceof JScrollBar) {
			repaint();
			return;
		}

		if (!SwingUtilities.isRightMouseButton(e)
				&& !e.isPopupTrigger()) {
			return;
		}

		if (o != tree)
			return;

		int x = e.getX();
		int y = e.getY();

		// If nothing is selected, select the node under the pointer.
		if (tree.isSelectionEmpty()) {
			// If the pointer is over no row, getPathForLocation returns null and the selection
			// stays empty.
			tree.setSelectionPath(tree.getPathForLocation(x, y));
		}

		// The point is converted from tree coordinates to this panel's coordinates before it is
		// passed to the popup.
		Point p = SwingUtilities.convertPoint(this.tree, e.getPoint(),
				BuddyListPanel.this);
		this.parent.showListPopup(this.tree, p);
	}

	public void mouseEntered(MouseEvent e) {
		// needed for MouseListener interface
	}

	public void mouseExited(MouseEvent e) {
		// needed for MouseListener interface
	}

	/** mouseListener interface */
	public void mousePressed(MouseEvent mouseEvent) {
	}

	/** actionListener interface */
	public void actionPerformed(ActionEvent actionEvent) {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	public void updateBuddyList() {
		updateBuddyList(false);
	}

	/**
	 * Reloads every group that contains the uid, so a contact that belongs to two groups reloads
	 * both.
	 */
	private void loadBuddyGroups(String uid) {
		String[] groups = BuddyListManager.getBuddyListGroups();
		for (int i = 0; i < groups.length; i++) {
			if (BuddyListManager.isElementInGroup(uid, groups[i])) {
				updateBuddyListGroup(groups[i]);
			}
		}
	}

	/**
	 * Decides between rebuilding groups and repainting rows. When showOffline is false, a previous
	 * or current status of CLOSED or Invisible triggers a reload; when pending contacts are
	 * hidden, PENDING does the same. For example, with showOffline false, a change from ONLINE to
	 * CLOSED sets load. Both runnables are queued on the event thread, and the reload is queued
	 * first.
	 */
	public void notifyContactInfoChanged(final String uid) {
		Properties p = CurrentUserManager.getCurrentUserProperties();
		boolean showOffline = iIMPropsUtil.getShowOnlyOfflineContacts(p);
		boolean showPending = iIMPropsUtil.getShowPendingContacts(p);
		boolean load = false;
		if (!showOffline || !showPending) {
			UserInfo ui = UserStatusManager.getUserInfoObject(uid);
			if (ui != null) {
				String prevStatus = ui.getPrevStatus();
				String curStatus = ui.getCurrentStatus();
				if (!showOffline) {
					if ("CLOSED".equals(prevStatus)
							|| "Invisible".equals(prevStatus)
							|| "CLOSED".equals(curStatus)
							|| "Invisible".equals(curStatus)) {
						load = true;
					}
				}
				if (!load && !showPending) {
					if ("PENDING".equals(prevStatus)
							|| "PENDING".equals(curStatus)) {
						load = true;
					}
				}
				if (load) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							loadBuddyGroups(uid);
						}
					});
				}
			}
		}
		// A final copy is needed so the anonymous Runnable can read the flag.
		final boolean tmpLoad = load;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree
						.getModel().getRoot();
				int count = node.getChildCount();

				// Without a reload, matching rows under every top-level node are repainted. With a
				// reload, only the services folders are repainted, because the rebuilt groups are
				// redrawn anyway.
				if (!tmpLoad) {
					for (int i = 0; i < count; i++) {
						updateTreeNode((DefaultMutableTreeNode) node
								.getChildAt(i), uid);
					}
				} else {
					for (int i = 0; i < count; i++) {
						BaseTreeNode child = (BaseTreeNode) node.getChildAt(i);
						if (child instanceof ServicesFolderTreeNode) {
							updateTreeNode(child, uid);
						}
					}
				}
			}
		});
	}

	/**
	 * Looks only at direct children. Contacts are matched by principal UID and gateways by entry
	 * id, and nodeChanged repaints just that row without rebuilding it.
	 */
	private void updateTreeNode(DefaultMutableTreeNode node, String uid) {
		int count = node.getChildCount();
		for (int i = 0; i < count; i++) {
			Object o = node.getChildAt(i);
			if (o instanceof ContactTreeNode) {
				ContactTreeNode contact = (ContactTreeNode) o;
				if (uid.equals(contact.getPrincipal().getUID())) {
					((DefaultTreeModel) tree.getModel()).nodeChanged(contact);
				}
			} else if (o instanceof GatewayTreeNode) {
				GatewayTreeNode gtwNode = (GatewayTreeNode) o;
				if (gtwNode.getGateway().getEntryId().equals(uid)) {
					((DefaultTreeModel) tree.getModel()).nodeChanged(gtwNode);
				}
			}
		}
	}

	public void updateBuddyListGroup(String groupName) {
		tree.reloadBuddyListGroup(groupName);
	}

	/**
	 * Reloads every named group and then saves once, instead of saving after each group.
	 */
	public void updateBuddyListGroups(String[] groupNames) {
		for (int i = 0; i < groupNames.length; i++) {
			updateBuddyListGroup(groupNames[i]);
		}
		Manager.saveAllPropertiesToServer(true, false);
	}

	/**
	 * When presence access is not allowed, this returns before reloading, so nothing is saved
	 * either. After the reload, groups are expanded again.
	 */
	public void updateBuddyList(boolean save) {
		// Dont load buddy list if it is not allowed to!
		if (!Manager.ALLOW_PRESENCE_ACCESS)
			return;
		this._reload();
		tree.expandGroups();
		
		if (save) {
			Manager.saveAllPropertiesToServer(true, false);
		}
	}

	public void updateElement(PersonalStoreEntry element) {
	}

	/**
	 * Uses a new visitor, so the shared one used by the chat, alert and poll handlers is left
	 * untouched.
	 */
	public CollaborationPrincipal[] getSelectedUsers() {
		ChatTreeNodeVisitor v = new ChatTreeNodeVisitor(tree);
		v.traverse(true);
		return v.getCollaborationPrincipals();

	}

	public void deleteSelectedItems() {
		DeleteTreeNodeVisitor v = new DeleteTreeNodeVisitor(tree);
		v.deleteSelectedItems(this);
	}

	public void expandGroups() {
		tree.expandGroups();
	}

	public boolean createBuddyListGroup(String buddyListGroupName) {
		return createBuddyListGroup(buddyListGroupName, false, true);
	}

	/**
	 * An existing name makes this return false: quietly when quiet is set, otherwise after showing
	 * a dialog. The manager's list is updated before the tree node is added.
	 */
	public boolean createBuddyListGroup(String buddyListGroupName,
			boolean quiet, boolean saveImmediately) {
		if (BuddyListManager.isBuddyListGroup(buddyListGroupName)) {
			if (quiet)
				return false;
			String msg = buddyListPanelBundle
					.getString("A_contact_group_with_that_name_already");
			JOptionPane.showMessageDialog(this, msg);
			return false;
		}

		DefaultTreeModel treeModel = (DefaultTreeModel) tree.getModel();

		// add to internal list
		BuddyListManager.addBuddyListGroup(buddyListGroupName);

		ContactFolderTreeNode node = new ContactFolderTreeNode(buddyListGroupName);

		TreeNode root = (TreeNode) treeModel.getRoot();
		int childCount = root.getChildCount();
		// The insertion index comes from sorting the existing top-level nodes together with the
		// new one. If the sort orders by name, then Family and Work plus a new Friends group puts
		// Friends at index 1.
		Vector nodes = new Vector(childCount + 1);

		for (int i = 0; i < childCount; i++) {
			nodes.add(root.getChildAt(i));
		}

		nodes.add(node);
		// sort
		StringUtility.sort(nodes);

		// insert the node into the tree
		treeModel.insertNodeInto(node, (MutableTreeNode) treeModel.getRoot(),
				nodes.indexOf(node));

		if (saveImmediately) {
			Manager.saveAllPropertiesToServer(true, false);
		}

		return true;
	}

	/**
	 * Refuses a name that is already in use and shows a dialog. Otherwise the manager renames the
	 * group and the properties are saved to the server.
	 */
	public boolean renameBuddyListGroup(String oldName, String newName) {
		// make sure a list with this name does not exist
		if (BuddyListManager.isBuddyListGroup(newName)) {
			String msg2 = buddyListPanelBundle
					.getString("A_contact_group_with_that_name_already_1");
			JOptionPane.showMessageDialog(this, msg2);
			return false;
		}

		BuddyListManager.renameBuddyListGroup(oldName, newName);

		tree.getSelectionPath().getLastPathComponent();

		Manager.saveAllPropertiesToServer(true, false);
		return true;
	}

	/**
	 * Returns a name only when the last selected node is a contact folder; any other node gives
	 * null.
	 */
	public String getCurrentBuddyListGroup() {
		Object lastSelectedPathComponent = tree.getLastSelectedPathComponent();
		if (lastSelectedPathComponent instanceof ContactFolderTreeNode) {
			ContactFolderTreeNode buddyListTreeNode = (ContactFolderTreeNode) lastSelectedPathComponent;
			return buddyListTreeNode.getName();
		}
		return null;
	}

	/**
	 * Looks up the selected contact's entry, of type "contact", in the personal store session. It
	 * returns null when no contact is selected or when the lookup throws a CollaborationException,
	 * which is logged.
	 */
	public PersonalContact getCurrentSelectedUser() {
		try 
                {
                    String id = getSelectedContactID();
                    if(id == null)
                        return null;
                    return (PersonalContact)Manager._personalStoreSession.getEntry("contact", id);
                } catch(CollaborationException e) { Manager.Out(e); e.printStackTrace(); }
		return null;
	}

	// Drag and Drop Support
	/**
	 * Transferable holding the dragged store entries and group names. It
	 * offers no data flavors.
	 */
	class BuddyListTransferable implements Transferable {
		/**
		 * Puts store entries and group-name strings into separate lists and skips anything else. A
		 * null array leaves both lists empty. The field initializers below run before this
		 * constructor body, so the lists already exist here.
		 */
		public BuddyListTransferable(Object[] objects) {
			if (objects == null)
				return;

			for (int i = 0; i < objects.length; i++) {
				if (objects[i] instanceof PersonalStoreEntry) {
					_elements.add(objects[i]);
				} else if (objects[i] instanceof String) {
					_buddyListGroups.add(objects[i]);
				}
			}
		}

		public DataFlavor[] getTransferDataFlavors() {
			return _flavors;
		}

		/**
		 * With an empty flavor array this always returns false.
		 */
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return Arrays.asList(_flavors).contains(flavor);
		}

		public synchronized Object getTransferData(DataFlavor flavor) {
			return null;
		}

		private DataFlavor[] _flavors = new DataFlavor[0];
		private LinkedList _elements = new LinkedList();
		private LinkedList _buddyListGroups = new LinkedList();
	}

	public void dragDropEnd(DragSourceDropEvent dragSourceDropEvent) {

	}

	public void dragEnter(DragSourceDragEvent dragSourceDragEvent) {
	}

	public void dragExit(DragSourceEvent dragSourceEvent) {
	}

	/** For DragGestureListener interface * */
	public void dragGestureRecognized(DragGestureEvent dragGestureEvent) {
		Point nodeLocation = dragGestureEvent.getDragOrigin();
		TreePath treePath = tree.getPathForLocation(nodeLocation.x,
				nodeLocation.y);
		TreeNode treeNode = null;
		if (treePath != null) {
			treeNode = (TreeNode) treePath.getLastPathComponent();
		}
		DragTreeNodeVisitor v = new DragTreeNodeVisitor(tree);
		v.traverse();
		_draggedValues = v.getCollaborationPrincipals();
		if (_draggedValues == null || _draggedValues.length == 0)
			return;

		if (treeNode != null) {
			if (isDragableNode(treeNode, dragGestureEvent.getDragAction())) {
				Transferable transferable = new BuddyListTransferable(
						_draggedValues);

				dragGestureEvent.startDrag(null,
						transferable, this);
			}
		}
	}

	/**
	 * Finds the node closest to the pointer and asks the drop visitor which nodes can drop there.
	 * If there are none, the drag is rejected. Otherwise only the action recorded as ACTION_COPY
	 * or ACTION_MOVE is accepted, and any other action is rejected. The returned Vector is always
	 * empty; the effect of this method is the accept or reject call.
	 */
	public Vector getDontMoveComponents(DropTargetDragEvent dropTargetDragEvent) {
		boolean value = true;
		Vector elements = new Vector();

		Point p2 = dropTargetDragEvent.getLocation();
		TreePath tp = tree.getClosestPathForLocation((int) p2.getX(), (int) p2
				.getY());

		DropTreeNodeVisitor v = new DropTreeNodeVisitor(tree);
		BaseTreeNode[] nodes = v.getDropableNodes((BaseTreeNode)tp.getLastPathComponent());
		if(nodes.length == 0) {
			dropTargetDragEvent.rejectDrag();
		} else {
			// allows move or copy
			if( ACTION_MOVE_COPY == DnDConstants.ACTION_COPY) {
				dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_COPY);				
			} else if( ACTION_MOVE_COPY == DnDConstants.ACTION_MOVE) {
				dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_MOVE);				
			} else {
				dropTargetDragEvent.rejectDrag();				
			}
		}
		
		return elements;
	}

	public void dragOver(DragSourceDragEvent dragSourceDragEvent) {
	}

	public void dropActionChanged(DragSourceDragEvent dragSourceDragEvent) {
	}

	public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {
		dropTargetDragEvent.getSource();
	}

	public void dragExit(DropTargetEvent dropTargetEvent) {
	}

	/**
	 * Called repeatedly while dragging over the tree. The last recorded action is the one drop
	 * will use.
	 */
	public void dragOver(DropTargetDragEvent dropTargetDragEvent) {
		ACTION_MOVE_COPY = dropTargetDragEvent.getDropAction();
		dropTarget = dropTargetDragEvent;
		getDontMoveComponents(dropTargetDragEvent);

	}

	/**
	 * Handles only drops whose DropTarget component is the tree. A recorded move or copy runs
	 * through its visitor and completes the drop. For any other action the drop is neither
	 * completed nor rejected, but the list is still reloaded and saved.
	 */
	public void drop(DropTargetDropEvent dropTargetDropEvent) {
		Object source = dropTargetDropEvent.getSource();

		buddyListPanelBundle
				.getString("contact_list_featching_error");

		Manager
				.Out("BuddyListPanel.drop(): dropTargetDropEvent.getSource().getClass(): "
						+ source.getClass().getName());
		// A source that is not a DropTarget falls through with no accept, reject or completion.
		if (source instanceof DropTarget) {
			Component dropTargetComponent = ((DropTarget) source)
					.getComponent();
			if (dropTargetComponent == tree) {
				Point p2 = dropTargetDropEvent.getLocation();
				TreePath tp = tree.getClosestPathForLocation(
						(int) p2.getX(), (int) p2.getY());

				BaseTreeNode target = (BaseTreeNode)tp.getLastPathComponent();
				DropTreeNodeVisitor v = new DropTreeNodeVisitor(tree);
				BaseTreeNode[] nodes = v.getDropableNodes(target);
				if( ACTION_MOVE_COPY == DnDConstants.ACTION_MOVE) {
					MoveTreeNodeVisitor mv = new MoveTreeNodeVisitor(target,nodes);
					mv.move();
					dropTargetDropEvent.dropComplete(true);				
				} else if(ACTION_MOVE_COPY == DnDConstants.ACTION_COPY) {
					CopyTreeNodeVisitor cv = new CopyTreeNodeVisitor(target,nodes);
					cv.copy();
					dropTargetDropEvent.dropComplete(true);				
				}
				updateBuddyList(true);
			} else {
				dropTargetDropEvent.rejectDrop();
				return;
			}
		}
	}

	public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
	}

	/**
	 * True only when the event's DropTarget belongs to this tree.
	 */
	public boolean isDragAcceptable(DropTargetEvent dropTargetEvent) {
		Object source = dropTargetEvent.getSource();

		if (source instanceof DropTarget) {
			Component dropTargetComponent = ((DropTarget) source)
					.getComponent();
			if (dropTargetComponent == tree)
				return true;
			else if (dropTargetComponent == tree)
				return true;
		}
		return false;
	}

	/**
	 * Accepts every node and every action.
	 */
	protected boolean isDragableNode(TreeNode node, int dragAction) {
		return true;
	}

	/**
	 * True only when the event's DropTarget belongs to this tree.
	 */
	public boolean isDropAcceptable(DropTargetEvent dropTargetEvent) {
		Object source = dropTargetEvent.getSource();

		if (source instanceof DropTarget) {
			Component dropTargetComponent = ((DropTarget) source)
					.getComponent();
			if (dropTargetComponent == tree)
				return true;
		}
		return false;
	}

	/**
	 * Every property change, whatever its name, reloads the background texture.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		this._loadBgTexIcon();
	}

	/**
	 * Reads freshly loaded properties for the current profile. The tree is made non-opaque when
	 * there is an icon, so the viewport's image shows through, and opaque when there is none.
	 */
	private void _loadBgTexIcon() {
		Properties p = UserPropsManager.loadUserProperties(CurrentUserManager
				.getCurrentProfile());
		String name = iIMPropsUtil.getBackgroundTexture(p);
		ImageIcon icon = SwingImageManager.getBgPatternIcon(name);
		this.imagePaintingVP.setIcon(icon);
		this.tree.setOpaque(icon == null);
	}

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the original as
     * its cause, so the lookup can be used inside an expression.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}

/*
 * Runs a dialog in which the user searches for contacts, gathers the picked principals into one
 * sorted result list, chooses a buddy-list group, and adds the whole list to that group. An
 * embedded FindContact panel reports picks through a listener that merges them into the shared
 * result vector, which the list model displays; the Remove button and the Delete key take selected
 * rows back out of that vector. Pressing OK hands every collected principal, not just the selected
 * rows, to the parent Communicator, or to iIM when the parent is some other frame, and then closes
 * the dialog. refresh() needs the model to exist already, because it pushes the emptied result
 * into it.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.ServerGroupManager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.util.PlatformUtil;
import com.sun.im.service.util.StringUtility;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class AddContact extends AutoOrientationJDialog implements ActionListener,KeyListener{
    static SafeResourceBundle addContactBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
    private Frame _parentFrame;
    /**
     * Principals collected so far. The list model, the FindContact listener, the remove paths and
     * the OK path all read or change this one vector, and the second constructor and
     * refresh(String, ...) replace it with a different vector.
     */
    private Vector result = new Vector(20);
    private String[] servers = null;
    private iIMListModel model;
    private iIMListRenderer renderer;
    /**
     * Static, so one flag is shared by every AddContact instance rather than held per dialog.
     */
    private static boolean _isSearching = false;
    /**
     * Read only by ResetView, where it chooses the "more matches" text over the match count.
     */
    private boolean limitWasExceeded = false;
    private FindContact findContact;
    /**
     * When true, getSelectedUsers replaces each selected group with its members fetched from the
     * server.
     */
    private boolean _expandGroupsOnAdd = false;
    private ButtonGroup bg = new ButtonGroup();
    private String[] serverList;

    Frame _p;

    /**
     * The parent frame decides where the dialog is placed, and whether adding and closing go
     * through a Communicator.
     */
    public AddContact(Frame p ,boolean expand_groups){
        super(p) ;
        _p = p;
        Manager.Out("DEBUG: AddContact.<init>");
        _parentFrame = p;
        _expandGroupsOnAdd = expand_groups;
        initComponents();
    }

    /**
     * Lays the dialog out in six grid rows: search panel, separator, group label and combo, list
     * header, result list, and buttons. A gridwidth of 0 is GridBagConstraints.REMAINDER, so those
     * components span to the end of their row.
     */
    private void initComponents() {
        pnlButtons = new DialogButtonsPanel(this,7);
        pnlButtons.setOkButtonLabel(3);

		
		String title;
        title = addContactBundle.getString("AddContact_title");
        setTitle(title);
        
        getAccessibleContext().setAccessibleDescription(title);
        getContentPane().setLayout(new GridBagLayout());
        lstResult.addKeyListener(this);

        if (PlatformUtil.isUnix()) {
            setSize(460,430);
        } else if (PlatformUtil.isMac()) {
            setSize(470,430);
        } else {
            setSize(400,400);
        }
        // The model wraps both the list and the result vector. It is created before the refresh()
        // call at the end of this method, which depends on it.
        model = new iIMListModel(lstResult,result);
        findContact =
                new FindContact(this, addContactBundle.getString("Contact_Title"));

        // Merges the principals picked in FindContact into result and skips any that equals()
        // finds already present, so picking the same contact twice keeps one row. A null array
        // adds nothing, but the list is still re-sorted and redrawn.
        findContact.addSelectRecipientsListener(
                new FindContact.SelectRecipientsListener(){
                    public void selectedRecipients(CollaborationPrincipal[] selectedElements) {
                        if(selectedElements != null) {
                            for (int n = 0; n < selectedElements.length; n++) {
                                if(!result.contains(selectedElements[n])) {
                                    result.addElement(selectedElements[n]);
                                }
                            }
                        }

                        model.changed(StringUtility.sort(result));
                    }
                });

        getContentPane().add(
                findContact,
                new GridBagConstraints(
                        0,0,5,1,1.0d,0.0d,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH,
                        new Insets(0,0,0,0),0,0));

        findContact.setSearchButton(addContactBundle.getString("us_find"));
        findContact.setDefaultButton();

        //Separator
        getContentPane().add(
                makeSeparator(),
                new GridBagConstraints(
                        0,1,0,1,1.0,.0,
                        GridBagConstraints.NORTH,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(11,12,11,12),0,0));

        lblAddToGroup = SwingUtils.makeLabelItem(
                addContactBundle,
                "AddContact_addLabel",
                "AddContact_addLabel_M",
                cmbAddToGroup);

        getContentPane().add(
                lblAddToGroup,
                new GridBagConstraints(
                        0,2,1,1,0.0d,0.0d,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE,
                        new Insets(5,12,0,0),0,0));

        getContentPane().add(
                cmbAddToGroup,
                new GridBagConstraints(
                        1,2,0,1,1d,0.0d,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE,
                        new Insets(5,5,0,12),0,0));

        lblSearchHeader.setText(addContactBundle.getString("Contact_Header"));
        getContentPane().add(lblSearchHeader,
                new GridBagConstraints(
                        0,3,1,1,0.0d,.0d,
                        GridBagConstraints.WEST,
                        GridBagConstraints.BOTH,
                        new Insets(5,12,0,0),0,0));


        // ipadx 250 and ipady 110 pad the scroll pane's minimum size, so the list keeps a usable
        // area when the dialog is small.
        getContentPane().add(
                scrResult,
                new GridBagConstraints(
                        0,4,0,1,1d,1d,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH,
                        new Insets(5,12,0,12),250,110));

        scrResult.setViewportView(lstResult);

        getContentPane().add(
                pnlButtons,
                new GridBagConstraints(
                        0,5,0,1,0d,0.0d,
                        GridBagConstraints.EAST,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(17,12,12,12),0,0));
		
		// Places the dialog 100 pixels right of and below the parent, but pulls it back so that a
		// 450 by 454 area plus that 100 pixel margin fits on screen. For example, on a 1280 pixel
		// wide screen with the parent at x = 900, 900 + 100 + 450 = 1450 exceeds 1280, so pointX
		// becomes 1280 - 450 - 100 = 730.
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		int pointX;
		if (_parentFrame.getX() + 100 + 450 > d.getWidth()) {
			pointX = ((int)d.getWidth()) - 450 - 100;
		} else {
			pointX = _parentFrame.getX() + 100;
		}
		int pointY;
		if (_parentFrame.getY() + 100 + 454 > d.getHeight()) {
			pointY = ((int)d.getHeight()) - 454 - 100;
		} else {
			pointY = _parentFrame.getY() + 100;
		}

        setLocation(pointX, pointY);

        // Registers this dialog for Remove clicks. setRequestFocusEnabled(false) keeps a mouse
        // click on the button from pulling focus away from the list.
        btnRemove.addActionListener(this);
        btnRemove.setRequestFocusEnabled(false);	

        renderer = new iIMListRenderer(model);
        lstResult.setCellRenderer(renderer);
        lstResult.setModel(model);	
        Manager.Out("AddContact.initComponents(): before calling refresh()");

        refresh();

    }
	
	/**
	 * Preloads the dialog with a given list of principals. this(...) runs refresh(), which empties
	 * the original result, so the passed vector then becomes result and goes to the model. It is
	 * shown in the given order, not sorted, and later adds and removes change the caller's own
	 * vector.
	 */
	public AddContact(Frame p, Vector users ,boolean expand_groups){
		this(p, expand_groups);
        result = users;
		model.changed(result);
	}

    public JTextField getTxtSearchPattern() {
        return findContact.getTxtSearchPattern();
    }

    private JSeparator makeSeparator() {
        JSeparator separator = new JSeparator();
        separator.setPreferredSize(new Dimension(0,2));
        separator.setMinimumSize(new Dimension(0,2));
        separator.setEnabled(false);
        return separator;
    }

    /**
     * Rebuilds the group combo from the current buddy-list groups and preselects the parent
     * Communicator's current group. If nothing ended up selected it falls back to the first group;
     * with no groups the combo stays empty. It also clears every collected principal, which resets
     * the dialog for a new use.
     */
    public void refresh(){
        cmbAddToGroup.removeAllItems();
        String[] buddyListGroups = BuddyListManager.getBuddyListGroups();
        Manager.Out("AddContact.refresh(): buddyListGroups.length: "+buddyListGroups.length);
        for ( int x=0; x < buddyListGroups.length; x++) {
            cmbAddToGroup.addItem(buddyListGroups[x]);
        }
        if (_parentFrame instanceof Communicator) {
            cmbAddToGroup.setSelectedItem(((Communicator)_parentFrame).getCurrentBuddyListGroup());
        }
        if (cmbAddToGroup.getSelectedIndex() == -1 && cmbAddToGroup.getItemCount() > 0) {
            cmbAddToGroup.setSelectedIndex(0);
        }
        result.removeAllElements();
        model.changed(result);       
    }

    public void addGroup(String g) {
        cmbAddToGroup.addItem(g);
        cmbAddToGroup.revalidate();
    }
    public void removeGroup(String g) {
        cmbAddToGroup.removeItem(g);
        cmbAddToGroup.revalidate();
    }

    /**
     * Resets the dialog, then shows the given principals sorted and selects the named group;
     * searchFor is not used. The combo is filled a second time here, replacing what refresh() put
     * in, so the Communicator's current group chosen there does not carry over.
     */
    public void refresh(String searchFor,CollaborationPrincipal[] u, String group){
        refresh();
        result = Manager.getVectorFromArray(u);
        model.changed(StringUtility.sort(result));
        cmbAddToGroup.removeAllItems();
        String grps[] = BuddyListManager.getBuddyListGroups();
        int sel =0;
        for (int x=0; x< grps.length; x++) {
            // If no group name equals the requested group, sel stays 0 and the first group is
            // selected. Nothing is selected if there are no groups at all.
            if (grps[x].equals(group)) {
                sel= x;
            }
            cmbAddToGroup.addItem(grps[x]);
        }
        if (grps.length > 0) {
            cmbAddToGroup.setSelectedIndex(sel);
        }
    }

    /**
     * Clears the search flag and the list selection, then writes a status text. It uses
     * No_Matches_Found when result is empty and More_matches_exist when limitWasExceeded is set.
     * Otherwise it uses Matches_found with __MACRO__ replaced by the count, so 3 matches puts "3"
     * in its place.
     */
    class ResetView implements Runnable {
        public void run() {
            _isSearching = false;
            if(lstResult != null) {
                lstResult.clearSelection();
            }

            int matchesFound = result.size();

            if (matchesFound == 0) {
                String msg = addContactBundle.getString("No_Matches_Found");
                lblResult.setText(msg);
                return;
            }

            String msg;
            if (limitWasExceeded) {
                msg = addContactBundle.getString("More_matches_exist");
            } else {

                msg = StringUtility.substitute(
                        addContactBundle.getString("Matches_found"),
                        "__MACRO__",
                        Integer.toString(matchesFound));
            }

            lblResult.setText(msg);
        }
    }

    /**
     * Returns every collected principal in vector order, not only the rows selected in the list.
     * An empty result gives an empty array, never null.
     */
    public CollaborationPrincipal[] getUserSelectionList() {
        CollaborationPrincipal[] ret = new CollaborationPrincipal[result.size()];
        result.copyInto(ret);
        return ret;
    }

    /**
     * Returns the principals behind the selected rows, or null when no row is selected or any step
     * throws. With _expandGroupsOnAdd set, a group row is replaced by its members from the server,
     * and a group whose fetch returns null adds nothing, so the array can be shorter or longer
     * than the selection.
     */
    private CollaborationPrincipal[] getSelectedUsers() {
        try {
            String[] uids = null;
            int[] sel = lstResult.getSelectedIndices();
            Vector tmp = new Vector();

            if(sel.length <= 0) {
                return null;
            }

            // For each selected entry in the list:
            //   a) if "_expandGroupsOnAdd" flag is not set, 
            //      then add the object as it is.
            //   b) Otherwise, expand groups into their members from the server
            //      and add those; other entries are added as they are.
            for (int n=0; n<sel.length; n++) {
                CollaborationPrincipal ip = (CollaborationPrincipal)result.elementAt(sel[n]);

                if(!_expandGroupsOnAdd) {
                    tmp.addElement(ip);
                } else if(ip instanceof CollaborationGroup) {
                    CollaborationPrincipal[] u = ServerGroupManager.getCollaborationPrincipalsInGroupFromServer(ip.getUID());
                    if (u != null) {
                        for(int x=0; x< u.length; x++){
                            tmp.addElement(u[x]);
                        }
                    }
                } else {
                    tmp.addElement(ip);
                }
            }

            CollaborationPrincipal[] ret = new CollaborationPrincipal[tmp.size()];
            tmp.copyInto(ret);
            return ret;

        } catch (Exception e) {
            Manager.Out(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds all collected principals to the named group and closes the dialog. With an empty result
     * it shows the no-contacts message and the dialog stays open.
     */
    private void addElementsToBuddyListGroup(String grp) {
        com.meltatra.im.client.swing.communicator.Communicator c=null;

        if (_parentFrame instanceof com.meltatra.im.client.swing.communicator.Communicator) {
            c = (com.meltatra.im.client.swing.communicator.Communicator) _parentFrame;
        }
        if (result.size() != 0) {
            Vector tmp = new Vector();
            CollaborationPrincipal[] sel = getUserSelectionList();
            if(sel == null) {
                String msg = addContactBundle.getString("AddContact_noContacts");
                JOptionPane.showMessageDialog( this,
                        msg,
                        addContactBundle.getString( "Search_Message_Title" ),
                        JOptionPane.INFORMATION_MESSAGE );
                return;
            }
            for(int n=0; n<sel.length; n++) {

                // For a group, this creates a personal-store group entry from its display name,
                // with its UID as the distinguished name. It then looks up the members and has the
                // Communicator update their status. An exception while creating the entry is
                // ignored, which leaves g null.
                if(sel[n] instanceof CollaborationGroup) {
                    Manager.Out( "DEBUG group: "+sel[n]);
                    tmp.addElement("g:"+sel[n].getUID());
                    PersonalGroup g = null ;
                    try {
                        g = (PersonalGroup) 
                            Manager._personalStoreSession.createEntry("group" , sel[n].getDisplayName());
                        g.setDistinguishedName(sel[n].getUID());

                    } catch(Exception e){}
                    PersonalContact[] usersInGroup = 
                        ServerGroupManager.getUsersInGroup(g) ;
                    
                    if(usersInGroup!=null) {
                        Vector v = Manager.getVectorFromArray(
						UserCache.getUIDsFromUsers(
						Manager.getVectorFromArray(usersInGroup))) ;

                        if(v!=null) {
                            // The array is sized to match v, so toArray fills it rather than
                            // allocating a new one.
                            String[] ids = new String[v.size()];
                            if(c!=null) {
                                c.updateUserStatus((String[])v.toArray(ids),true);
                            }
                        }
                    }
                } else {
                    tmp.addElement(sel[n].getUID());
                }
            }

            String[] ret = new String[tmp.size()];

            tmp.copyInto(ret);
            // With a Communicator parent, the group is also marked expanded and the buddy list is
            // redrawn. Otherwise the static iIM path adds the users and updates its own buddy
            // list.
            if(c!=null) {
                c.addElementsToBuddyListGroup(sel,grp);
                BuddyListManager.setBuddyListGroupExpanded(grp);
                c.updateBuddylist(false);
            } else {
                iIM.addUsersToBuddyListGroup(sel,grp);
                iIM.getBuddyList().update(false);
            }

            close();
        } else {
            String msg = addContactBundle.getString("AddContact_noContacts");
            JOptionPane.showMessageDialog( this,
                    msg,
                    addContactBundle.getString( "Search_Message_Title" ),
                    JOptionPane.INFORMATION_MESSAGE );
        }
    }

    public void removeListeners() {
        btnRemove.removeActionListener(this);
    }

    /**
     * Every exit through close() drops the Remove listener and resets the parent Communicator's
     * user-search flags before disposing the dialog.
     */
    public void close() {
        setVisible(false);
        removeListeners();
        if (_parentFrame instanceof Communicator) {
            ((Communicator)_parentFrame).startUserSearch   = true;
            ((Communicator)_parentFrame).updateUserSearch = false;
        }
        dispose();
    }

    JPanel        pnlTop          = new JPanel();
    JLabel        lblResult       = new JLabel();
    JLabel        lblSearchHeader = new JLabel();

    JScrollPane   scrResult       = new JScrollPane();
    JList         lstResult       = new JList();
    JButton       btnRemove       = new JButton();

    JPanel        pnlAddToGroup   = new JPanel();
    JLabel        lblAddToGroup;
    JComboBox     cmbAddToGroup = new javax.swing.JComboBox();
    DialogButtonsPanel  pnlButtons;

    /**
     * Shows a wait cursor for the whole handling and restores the default one at the end,
     * including on the empty-selection return. The ok, cancel and help branches match on the
     * action command; any other event is matched by its source being btnRemove.
     */
    public void actionPerformed(ActionEvent event) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        Object object          = event.getSource();
        String actionCommand   = event.getActionCommand();

        if ( actionCommand == "ok" ) {

            addElementsToBuddyListGroup((String)cmbAddToGroup.getSelectedItem());

        } else if ( actionCommand == "cancel" ) {
            close();

        } else if ( actionCommand == "help" ) {
            HelpManager.showHelp("addnewcontact");

        } else if ( object == btnRemove ) {
            int[] sel = lstResult.getSelectedIndices() ;
            if (sel.length == 0) {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return ;
            } 
                
            // Relies on ascending indices: each earlier removal shifts the later rows down by one,
            // so subtracting n still reaches the intended element. Selecting rows 1 and 3 removes
            // index 1 first, then index 3 - 1 = 2, which held the original row 3. removeElement
            // drops the first entry equal to u.
            for(int n=0; n<sel.length; n++) {
                CollaborationPrincipal u = (CollaborationPrincipal)result.elementAt(sel[n]-n);
                result.removeElement(u);		
            }
            model.changed(result);
            lstResult.getSelectionModel().clearSelection();			
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }


    public void keyPressed(java.awt.event.KeyEvent event) {
        Object o = event.getSource();
        int k = event.getKeyCode();
        int modifiers = event.getModifiers();

        if(o == lstResult && k==KeyEvent.VK_DELETE) {
            selectedDelete();
        }
    }

    public void keyReleased(java.awt.event.KeyEvent keyEvent) {}
    public void keyTyped(java.awt.event.KeyEvent keyEvent) {}
	
    /**
     * Uses the same index shift as the Remove button. With rows 0 and 2 selected,
     * removeElementAt(0) and then removeElementAt(2 - 1) remove the original rows 0 and 2. An
     * empty selection only clears and redraws.
     */
    private final void selectedDelete() {
        int[] rem = lstResult.getSelectedIndices();
        for(int n=0; n<rem.length; n++) {
            result.removeElementAt(rem[n]-n);
        }
        lstResult.clearSelection();
        model.changed(result);		
    }

    /**
     * Binds Escape anywhere in the dialog to hiding it. Unlike close(), this does not remove the
     * Remove listener, reset the Communicator flags or dispose the dialog.
     */
    protected JRootPane createRootPane()
    {

        ActionListener actionListener = new ActionListener()
                {
                    public void actionPerformed(ActionEvent actionEvent)
                    {
                        AddContact.this.setVisible(false);
                    }
                };
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke   = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        return rootPane;
    }

}

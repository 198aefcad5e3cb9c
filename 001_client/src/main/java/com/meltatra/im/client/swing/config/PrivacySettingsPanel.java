/*
 * Shows the user's privacy lists in a Swing panel and lets the user create, edit, delete, activate
 * and set the default list, and view watchers. The list names are loaded once through
 * UserAccessControl into the plistNames Vector. That same Vector backs the list model and is
 * passed to PrivacyEditorDialog. Each button press goes through actionPerformed to a handler that
 * works on the selected name, calls UserAccessControl, and then calls model.changed() so that the
 * default and active markers are redrawn. Selection changes call applyUIRestrictions to enable
 * only the buttons that apply, and the static activatePrivacyList also switches the user's shown
 * status when the invisible-to-all list is entered or left.
 */
package com.meltatra.im.client.swing.config;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserAccessControl;
import com.meltatra.im.client.manager.UserInfo;
import com.meltatra.im.client.manager.UserStatusManager;
import com.meltatra.im.client.swing.communicator.Communicator;
import com.meltatra.im.client.swing.dialogs.AlertDialog;
import com.meltatra.im.client.swing.dialogs.WatcherStatusDialog;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.PrivacyItem;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.util.StringUtility;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class  PrivacySettingsPanel extends JPanel
        implements ActionListener
{
    /**
     * Static so that the static append helpers can share it with every instance; templates
     * containing __MACRO__ get a list name substituted before display.
     */
    static private SafeResourceBundle privacySettingBundle = new SafeResourceBundle(
            "com.meltatra.im.client.swing.config.config"); //NOI18N
            
    /**
     * Holds the editor opened by the latest edit() or newProfile() call; both read its result
     * after the modal dialog returns, so it must not be replaced in between.
     */
    private PrivacyEditorDialog privacyEditorDialog = null;

    private JList privacyList = new JList();
    private iIMListModel model;
    private iIMListRenderer renderer;
    /**
     * Shared with the model and the editor dialog, so any add or remove here shows in the list
     * only after model.changed() is called.
     */
    private Vector plistNames;
    private java.awt.Frame _parent;
    private JButton btnNew = null;
    private JButton btnDefault = null;
    private JButton btnEdit = null;
    private JButton btnActivate = null;
    private JButton btnViewUser = null;    
    private JButton btnDelete = null;
   
    static {
        // Runs once when the class loads: if no list is stored under the localized
        // invisible-to-all name, setPrivacyList is called with that name and a null list. A
        // failure is only printed, so loading the class still completes.
        try {
            if(UserAccessControl.getPrivacyList(
                    UserAccessControl.localizedInvisibleToAll)==null)
                UserAccessControl.setPrivacyList(
                    UserAccessControl.localizedInvisibleToAll, null);
        }
        catch (CollaborationException ce) {
            ce.printStackTrace();
        }
    }

    /**
     * The frame is kept as the owner of the dialogs the handlers open; all building happens in
     * initComponents.
     */
    public PrivacySettingsPanel(java.awt.Frame parent) {
        _parent = parent;
        initComponents();
    }

    /**
     * The buttons must exist before setupButton fills their texts and before this panel registers
     * as their listener. The list names must be loaded before the model is built from them.
     */
    private void initComponents() {
        btnNew = new javax.swing.JButton();
        btnDefault = new javax.swing.JButton();
        btnEdit = new javax.swing.JButton();
        btnActivate = new javax.swing.JButton();
        btnViewUser= new javax.swing.JButton();
        btnDelete= new javax.swing.JButton();
        javax.swing.JPanel profileTopPanel = new javax.swing.JPanel();
        JScrollPane privacyScrollPane = new JScrollPane();
        JLabel lblShow = new JLabel();
        JLabel lblHeading = new JLabel();       
        java.awt.GridBagLayout gridBagLayout = new java.awt.GridBagLayout();
        JLabel lblPrivacyHeader = new JLabel();
        setLayout(gridBagLayout);

        java.awt.GridBagConstraints gridBagConstraints;

        // The same GridBagLayout object lays out both this panel and the nested profileTopPanel.
        profileTopPanel.setLayout(gridBagLayout);

        SwingUtils.setupButton(btnNew, privacySettingBundle,
        		"Privacy_New","Privacy_New_M",null,null);
    
		SwingUtils.setupButton(btnViewUser, privacySettingBundle,
				"Privacy_View_Users","Privacy_View_Users_M",null,null);
		
		SwingUtils.setupButton(btnDefault, privacySettingBundle,
				"Privacy_Default","Privacy_Default_M",null,null);
		
		SwingUtils.setupButton(btnEdit, privacySettingBundle,
				"Privacy_Edit","Privacy_Edit_M",null,null);
        
        SwingUtils.setupButton(btnActivate, privacySettingBundle,
				"Privacy_Activate","Privacy_Activate_M",null,null);        
        
		
		// Wrapping the bundle text in html lets the JLabel break a long message across lines.
		String lblViewTxt= "<html>"+privacySettingBundle.getString("view_others")+"</html>"; //NOI18N
  		lblShow.setText(lblViewTxt);
  		
  		String labelText="<html>"+privacySettingBundle.getString("privacy_msg")+"</html>"; //NOI18N
  		lblHeading= new javax.swing.JLabel(labelText);
		
		SwingUtils.setupButton(btnDelete, privacySettingBundle,
				 "Privacy_Delete","Privacy_Delete_M",null,null);

        lblPrivacyHeader.setText(privacySettingBundle.getString("Privacy_Header")); //NOI18N

        
        btnNew.addActionListener(this);
        btnDefault.addActionListener(this);
        btnViewUser.addActionListener(this);
        btnEdit.addActionListener(this);
        btnActivate.addActionListener(this);
        btnDelete.addActionListener(this);

        // One GridBagConstraints object is reused for every add, and each add copies its current
        // values. Fields not reset carry over: the weightx of 1.0 set for the heading also applies
        // to the header and the nested panel rows.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 12, 0, 12);
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(lblHeading, gridBagConstraints);
  
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        add(lblPrivacyHeader, gridBagConstraints);
		
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new Insets(0, 0, 12, 12);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(profileTopPanel, gridBagConstraints);
        
		//Add everything to profileTopPanel
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0.0;
        gridBagConstraints.gridy = 0;
        // The scroll pane spans rows 0 to 4 of the first column, so the five buttons stacked in
        // column 1 line up beside it. Fill BOTH lets the list take the whole height.
        gridBagConstraints.gridheight = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);
        profileTopPanel.add(privacyScrollPane, gridBagConstraints);
		
        // Buttons go in column 1 with gridheight 1. Between buttons only gridy changes, so the
        // insets, anchor and fill set here apply to all five.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridheight = 1;
        gridBagConstraints.insets = new Insets(0, 11, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        profileTopPanel.add(btnNew, gridBagConstraints);
		
        // A top inset of 5 spaces each button after the first from the one above it.
        gridBagConstraints.insets = new Insets(5, 11, 0, 0);
        gridBagConstraints.gridy = 1;
        profileTopPanel.add(btnEdit, gridBagConstraints);
        
		
        gridBagConstraints.gridy = 2;
        profileTopPanel.add(btnDelete, gridBagConstraints);
        gridBagConstraints.gridy = 3;
        profileTopPanel.add(btnActivate, gridBagConstraints);
        		
        gridBagConstraints.gridy = 4;
        profileTopPanel.add(btnDefault, gridBagConstraints);
        
        
        
        
		
        // The separator spans every remaining column on row 5, below the list and buttons.
        // gridwidth is reset to 1 afterwards so the label and button on row 6 each take one cell.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 12, 0, 0);
        profileTopPanel.add(makeSeparator(), gridBagConstraints);
		
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new Insets(5, 12, 0, 0);
        profileTopPanel.add(lblShow, gridBagConstraints);
       
        gridBagConstraints.gridx = 1;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 11, 0, 0);
        profileTopPanel.add(btnViewUser, gridBagConstraints);
        

        // Adding the JList to the viewport makes it the view that scrolls.
        privacyScrollPane.getViewport().add(privacyList);
        
        //the list-specific buttons stay disabled until a list is selected
        btnDefault.setEnabled(false);
        btnEdit.setEnabled(false);
        btnActivate.setEnabled(false);
        btnDelete.setEnabled(false);


        try {
            // If loading fails, an empty Vector is used instead, so the tooltip table and the
            // model below can still be built and the panel opens with no entries.
            plistNames = UserAccessControl.initPrivacyLists();
        } catch (CollaborationException ce) {
            Manager.debug( "Failed to intialized PrivacySettings Panel");
            ce.printStackTrace();
            plistNames = new Vector();
        }

        //Set tootip for two dummy lists
		Hashtable tooltips = new Hashtable(plistNames.size()); 
        // Tooltips are keyed by the two localized fixed list names. The list count is only the
        // table's starting capacity.
        tooltips.put(UserAccessControl.localizedInvisibleToAll,  
        		privacySettingBundle.getString("privacySettings_tooltip_invisibletoall"));        
        tooltips.put(UserAccessControl.localizedVisibleToAll,  
        		privacySettingBundle.getString("privacySettings_tooltip_visibletoall"));                
        // The anonymous subclass overrides getName to give each entry its display text, while the
        // entry itself stays the plain name.
        model = new iIMListModel(privacyList, plistNames, tooltips) {
                    public String getName(Object object) {
                    	
                        StringBuffer ret = new StringBuffer();
                        try {						
                            Object o = v.elementAt(v.indexOf(object));
                            String name=null;
                            // A null entry is shown as an empty string.
                            if (o == null){
                                return ""; //NOI18N
                            }
                            else name = o.toString();
                            //mark the default and active lists in the displayed name
                            boolean defaultList=false;
                            boolean activeList=false;
                            boolean default_activeList=false;
                            // Default and active are tested separately so both can hold at once. A
                            // list that is both default and active gets the
                            // Privacy_Default_Active_List template with its name filled in, not
                            // either single label.
                            if(UserAccessControl.isDefaultPrivacyList(name)){
                                defaultList=true;
                            }
                            if(UserAccessControl.isActivePrivacyList(name)){
                                if(defaultList)default_activeList=true;
                                activeList=true;
                            }

                            if(default_activeList)appendDefaultActive(ret,name);
                            else if(defaultList)appendDefault(ret,name);
                            else if (activeList) appendActive(ret,name);                            
                            else ret.append(name);
                      
                          
                        } catch (CollaborationException ce) {
                        	 // The lookups that throw run before anything is appended, so a
                        	 // failure returns an empty string and the entry shows blank.
                        	 ce.printStackTrace();
                        }
                        return ret.toString();
                    }
                };

        renderer = new iIMListRenderer(model);
        privacyList.setModel(model);
        privacyList.setCellRenderer(renderer);
        // Single selection means getSelectedValue and getSelectedIndex in each handler refer to
        // exactly one list.
        privacyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Each selection change re-evaluates which list buttons are enabled.
        privacyList.addListSelectionListener(
            new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
                try {
                    applyUIRestrictions();
                }
                catch (CollaborationException ce) {
                    ce.printStackTrace();
                }
            }
        });
    }

    class RenamePrivListRunnable implements Runnable {
        String oldName;
        String newName;

        class UpdateUIRunnable implements Runnable {
            public void run() {
                plistNames.remove( oldName );
                plistNames.add( newName );
                model.changed();
            }
        }

        public RenamePrivListRunnable( String oldName, String newName ) {
            this.oldName = oldName;
            this.newName = newName;
        }
        public void run() {
            try {
                UserAccessControl.renamePrivacyList( oldName, newName );
            } catch (CollaborationException ce) {
                ce.printStackTrace();
                return;
            }
            javax.swing.SwingUtilities.invokeLater( new UpdateUIRunnable() );
        }
    }

	
    public void actionPerformed(ActionEvent event) {
        // The handler is chosen by comparing the source to each button by identity; a source
        // matching no button is ignored.
        Object object = event.getSource();

        if (object == btnNew) {
            newProfile();
        }
        else if (object == btnEdit) {
            edit();
        }
        else if (object == btnDefault) {
            setDefault();
        }
        else if (object == btnActivate) {
            activate();
        }
        else if(object == btnDelete){
            delete();
        }
        else if(object == btnViewUser){
            viewWatchers();
        }
    }

    public boolean privacyListExists( String name ) {
        // Beyond the loaded names, this also matches the two fixed list names held in
        // visibleToAllPrivListName and invisibleToAllPrivListName, so a name equal to either
        // counts as taken.
        if (plistNames.contains(name) ||
            UserAccessControl.visibleToAllPrivListName.equals(name) ||
            UserAccessControl.invisibleToAllPrivListName.equals(name)) {
            return true;
        }
        return false;
    }

    private void edit() {
        // Passing true makes a missing selection produce a message dialog before returning.
        if( ! validateIndex( true )) return;
        // The selected value is the plain name stored in plistNames, not the decorated text built
        // by getName.
        String pListName = (String)privacyList.getSelectedValue(); //Fix me:get the original name and put it to title

        String pName = pListName;
        if (pName != null) {
            try {
                PrivacyList plist =
                    UserAccessControl.getPrivacyList(pName);

                // The dialog is modal, so setVisible blocks until it closes, and the checks after
                // it see the user's final choice.
                if(plist != null) {
                    String privacyEditProfileStr = privacySettingBundle.getString("Privacy_Edit_Profile");
                    privacyEditProfileStr = StringUtility.substitute(privacyEditProfileStr,"__MACRO__",pName);
                    privacyEditorDialog = new
                        PrivacyEditorDialog(_parent, this, privacyEditProfileStr, true, pName, plist, plistNames);
                    privacyEditorDialog.setModal(true);
                    privacyEditorDialog.setVisible(true);
                }
                else{
                    // A null list means nothing is stored under that name; the name is substituted
                    // into both the warning and the title.
                    String warning =privacySettingBundle.getString("Privacy_doesnot_exists");
                    String title=privacySettingBundle.getString("Privacy_Edit_Profile");

                    warning=StringUtility.substitute(warning,"__MACRO__",pName);
                    title=StringUtility.substitute(title,"__MACRO__",pName);
                    AlertDialog warnDialog =new AlertDialog(_parent,title,title,warning,null);
					warnDialog.setLocationRelativeTo(this);
                    warnDialog.setModal(true);
                    warnDialog.setVisible(true);
                }

                // Testing plist first skips reading privacyEditorDialog when no editor was opened
                // in this call.
                if (plist != null && privacyEditorDialog.changesApplied()) {
                    String newName = privacyEditorDialog.getPrivacyProfileName();

                    //First write if it can be written
                    //Change the vector if changes where applied by the user
                    if(newName.equals(pName))
                        UserAccessControl.setPrivacyList(pName, plist);
                    else{ //same as creating new privacy
                        // A new name is handled as delete plus create. For example, renaming
                        // "Work" to "Office" deletes "Work", saves the edited list as "Office",
                        // and swaps the name in plistNames so the display follows.
                        UserAccessControl.deletePrivacyList(pName);
                        UserAccessControl.setPrivacyList(newName, plist);
                        plistNames.remove(pName);
                        plistNames.add(newName);
                    }
                    model.changed();
                }
            } catch (CollaborationException ce) {
                ce.printStackTrace();
            }
        }
    }

    private void viewWatchers(){
        // The dialog is placed relative to this panel before it is shown.
        WatcherStatusDialog watcherStatusDialog =new
                WatcherStatusDialog(_parent,privacySettingBundle.getString("watchers_title"),true);
		watcherStatusDialog.setLocationRelativeTo(this);
        watcherStatusDialog.setVisible(true);
        watcherStatusDialog.setModal(true);
    }

    private void newProfile() {
        try {
            String new_Msg = privacySettingBundle.getString("Privacy_New_MSG");

            // Null name and list make the editor start blank for a new profile; it is given
            // plistNames along with them.
            privacyEditorDialog = new PrivacyEditorDialog(_parent, this, new_Msg,
                true, null, null, plistNames );
            privacyEditorDialog.setModal(true);
            privacyEditorDialog.setVisible(true);
            // The name and list are read from the dialog only after it closes, and are used only
            // if changesApplied reports true.
            String pListName = privacyEditorDialog.getPrivacyProfileName();
            PrivacyList plist = privacyEditorDialog.getPrivacyList();


            //Change the vector if changes where applied by the user
            if(privacyEditorDialog.changesApplied()) {
                //add to the vector
                plistNames.add(pListName);
                // The view is refreshed as soon as the name is added, before the list is saved.
                model.changed();
                //save the privacy list
                UserAccessControl.setPrivacyList(pListName, plist);
            }
        } catch (CollaborationException ce) {
            ce.printStackTrace();
        }

    }

    private void setDefault() {
        // Passing true shows the select-a-list message when nothing is selected.
        if( ! validateIndex( true )) return;
        String pListName = (String)privacyList.getSelectedValue();

        try {
           // The button is disabled at once because the selected list is about to become the
           // default, the same state applyUIRestrictions would set. model.changed then redraws the
           // default marker on its new entry.
           btnDefault.setEnabled(false);
           UserAccessControl.setDefaultPrivacyList(pListName);
           model.changed();
        } catch (CollaborationException ce) {
            ce.printStackTrace();
        }
    }

    private void delete(){
        try{// getting the selected privacy list for deleting it
            if( ! validateIndex( true )) return;
            String pListName = (String)privacyList.getSelectedValue();

            // The name leaves plistNames only when deletePrivacyList returns true; otherwise the
            // entry stays in the list.
            if(UserAccessControl.deletePrivacyList(pListName)){
                plistNames.remove(pListName);
                model.changed();
            }
            // Buttons are re-evaluated afterwards. With no selection left, applyUIRestrictions
            // returns without changing them.
            applyUIRestrictions();
        }
        catch(CollaborationException ce){
            ce.printStackTrace();

        }
    }

    private void rename(){
        String msg = privacySettingBundle.getString("Privacy_Enter");
        String pListName = (String)privacyList.getSelectedValue();
        String newName = JOptionPane.showInputDialog(this,msg, msg, JOptionPane.QUESTION_MESSAGE);
        if(newName == null || newName.equals("")){
            JOptionPane.showMessageDialog(this,privacySettingBundle.getString("Privacy_Enter_List")); //NOI18N
            return;
        }
        if(newName != null && plistNames.contains(newName)){
            JOptionPane.showMessageDialog(this,privacySettingBundle.getString("Privacy_cannot_rename")); //NOI18N
            return;
        }
            Manager.worker.addRunnable( new RenamePrivListRunnable( pListName, newName ));

    }

    private void activate(){
        try{
            if( ! validateIndex( true )) return;
            String pListName = (String)privacyList.getSelectedValue();
            // Disabled because the selected list is about to become the active one. The status and
            // active-list work is done by the shared static method, and model.changed moves the
            // active marker.
            btnActivate.setEnabled(false);
            activatePrivacyList( pListName );
            model.changed();
        }
        catch(CollaborationException ce){
            ce.printStackTrace();
        }
    }

    private String[] getPrivacySummary(String name) throws CollaborationException{
        String [] privacyInfo =  new String[2]; //0 presence,1 for message
        PrivacyList plist= Manager._session.getPrivacyList(name);
        if(plist==null)return null;
        Collection c = plist.getPrivacyItems();
        int messageIndex =1;
        int presenceIndex =0;

        // resource 4 is message, 2 is presence; access 1 is allow
        Iterator itr = c.iterator();
        while(itr.hasNext()){
            PrivacyItem pitem =(PrivacyItem)itr.next();
            String type = pitem.getType(); //null indicates everyone
            if (type != null) {
            	if(type.equals("group")) {
					if (pitem.getResource()==4) {
						privacyInfo[messageIndex]=privacySettingBundle.getString("Privacy_Edit_rdbBlockAll"); //NOI18N
					}
					else if (pitem.getResource()==2) {
						privacyInfo[presenceIndex]=privacySettingBundle.getString("Privacy_UsersContactFolder"); //NOI18N
					}
				}
            	else if(type.equals("jid")) {
					if (pitem.getResource()==4) {
						privacyInfo[messageIndex]=privacySettingBundle.getString("Privacy_Edit_rdbBlock"); //NOI18N
					}
					else if (pitem.getResource()==2) {
						privacyInfo[presenceIndex]=privacySettingBundle.getString("Privacy_Edit_rdbBlock"); //NOI18N
					}
				}
            	else if(type.equals("subscription")) {
					if (pitem.getResource() == 4) {
						privacyInfo[messageIndex]=privacySettingBundle.getString("Privacy_Edit_rdbBlockanyone"); //NOI18N
					}
					else if (pitem.getResource() == 2) {
						privacyInfo[presenceIndex]=privacySettingBundle.getString("Privacy_UsersContact"); //NOI18N
					}
				}
            } 
            else {
                if((pitem.getResource()==2) && (pitem.getAccess()==1)){
                    privacyInfo[presenceIndex]=privacySettingBundle.getString("Privacy_UsersAll"); //NOI18N
                }
            }
        }

        return privacyInfo;
    }

    public static void appendDefault(StringBuffer buf, String name){
        // The bundle template gets the list name in place of __MACRO__ and is appended to buf. The
        // two helpers below do the same with the active and default-plus-active templates.
        String defaultString = privacySettingBundle.getString("Privacy_Default_List"); //NOI18N
        defaultString = StringUtility.substitute(defaultString,"__MACRO__",name); //NOI18N
        buf.append(defaultString);

    }
    public static void appendActive(StringBuffer buf, String name){
        String activeString = privacySettingBundle.getString("Privacy_Active_List"); //NOI18N
        activeString = StringUtility.substitute(activeString,"__MACRO__",name); //NOI18N
        buf.append(activeString);

    }
    public static void appendDefaultActive(StringBuffer buf, String name){
        String activeString = privacySettingBundle.getString("Privacy_Default_Active_List"); //NOI18N
        activeString = StringUtility.substitute(activeString,"__MACRO__",name); //NOI18N
        buf.append(activeString);

    }
    /**Activates the given privacy list, restoring or switching to the invisible status as needed.
     */
    public static final void activatePrivacyList(final String pListName) throws CollaborationException
    {
        // The active list is read before any change, so the code can tell whether the user is
        // leaving invisible-to-all.
        String currActivePrivList = UserAccessControl.getActivePrivacyList();

        if(UserAccessControl.localizedInvisibleToAll.equals(currActivePrivList)) {
//          here the current user is invisible to all. So current user should
//          see his previous status.
            UserInfo ui = UserStatusManager.getUserInfoObject(
                            CurrentUserManager.getCurrentUserID());
            // The saved previous status is restored only when both the user info and the saved
            // resource info exist; otherwise the shown status is left as it is.
            if (ui != null) {
                UserInfo.ResourceInfo ri =
                        UserStatusManager.getCurrUsersPrevResourceInfo();
                if(ri != null) {
                    String prevStatus = ri.getStatus();
                    String prevStatusMsg = ri.getReason();
                    System.out.println("Setting something else: "+ri.getStatus()+ri.getReason()); //NOI18N
                    Communicator commWindow = iIM.getBuddyList().getCommunicator();
                    // The icon for the restored status comes from the communicator window, which
                    // is also the one told to show that status.
                    final ImageIcon icon = UserStatusManager.getIcon(prevStatus,commWindow);

                    commWindow. setCurrentStatus(prevStatus, prevStatusMsg, icon,true);
                }
            }
        }


        // Entering invisible-to-all from another list first saves the current resource info as the
        // previous one, so the block above can restore it later. For example, a user who is away
        // switches to this list, the away status is saved, and activating another list later
        // brings it back.
        if (pListName.equals(UserAccessControl.localizedInvisibleToAll)
          && (!UserAccessControl.isActivePrivacyList(pListName))){
                Communicator commWindow = iIM.getBuddyList().getCommunicator();
                final ImageIcon icon = UserStatusManager.getIcon(
                                        "CLOSED",commWindow);
                UserInfo ui = UserStatusManager.getUserInfoObject(
                                CurrentUserManager.getCurrentUserID());
                UserInfo.ResourceInfo ri = ui.getResourceInfo(
                    CurrentUserManager.getCurrUsrUIDWithResource());
                if (ri != null) {
                    UserStatusManager.setCurrUsersPrevResourceInfo(ri);
                }

                commWindow. setCurrentStatus("Invisible" ,
                    Communicator.getCommBundle().getString(
                    "mi_status_invisibleMenuItem"),icon ,true);
        }

        // The active list is recorded only after the status work above; if any earlier call
        // throws, the active list stays unchanged.
        UserAccessControl.setActivePrivacyList(pListName);
    }

    private void applyUIRestrictions() throws CollaborationException {
        // Passing false keeps selection changes from popping up a dialog when nothing is selected.
        if( ! validateIndex( false )) return;
        String str = (String)privacyList.getSelectedValue();
        // The fixed dummy profiles can be neither edited nor deleted. Activate and default are
        // disabled when the selected list already holds that role. The view-users button does not
        // depend on the selection, so it is never changed here.
        if (UserAccessControl.isDummyPrivacyProfile(str)) {
            btnEdit.setEnabled(false);
            btnDelete.setEnabled(false);
        } else {
            btnEdit.setEnabled(true);
            btnDelete.setEnabled(true);
        }
        if (UserAccessControl.isActivePrivacyList(str)) {
            btnActivate.setEnabled(false);
        } else {
            btnActivate.setEnabled(true);
        }
        if (UserAccessControl.isDefaultPrivacyList(str)) {
            btnDefault.setEnabled(false);
        } else {
            btnDefault.setEnabled(true);
        }

    }


    private boolean validateIndex( boolean showDialog ) {
        int selIndex = privacyList.getSelectedIndex();
        // An index of -1 means no selection. The upper bound also rejects an index at or beyond
        // the model size, for example one left over after an entry was removed.
        if ( ( selIndex < 0 ) ||
            ( selIndex >= privacyList.getModel().getSize() )) {

            if( showDialog ) {
                String msg = privacySettingBundle.getString("select_value");
                JOptionPane.showMessageDialog(this, msg);
            }
            return false;
        }
        return true;
    }

 	private JSeparator makeSeparator()
	{
		JSeparator lbl = new JSeparator();
		// A minimum height of 2 keeps GridBagLayout from shrinking the separator's row to nothing.
		lbl.setMinimumSize(new Dimension(0,2));
		return lbl;
	}
}

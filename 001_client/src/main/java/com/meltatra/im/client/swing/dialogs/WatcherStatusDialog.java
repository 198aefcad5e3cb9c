/*
 * Shows the users watching the current user's presence and lets the user either subscribe back to
 * a selected watcher or deny that watcher. InitComponents stacks a header label, a scrolling
 * single-selection list, a two-button row and a dialog button panel, and passes the watchers
 * vector from BuddyListManager to the list model. Add and deny both remove the selected entry from
 * that vector, call model.changed so the list redraws, and then repair the selection. Escape,
 * cancel and OK all close the dialog.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.PersonalStoreEntry;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings({"unchecked", "unused"})
public class WatcherStatusDialog extends JDialog implements ActionListener 
{   
    // Static, so every instance shares it; it supplies the button texts and mnemonics and the
    // header text.
    static SafeResourceBundle watchersBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
    private JList statusList = new JList();
    // Read by the list model and changed in place by add and deny, so the list shows what remains.
    private Vector watchers = null;
    private JButton btnAdd = new JButton();
    private JButton btnDeny = new JButton();
    private iIMListModel model;
    private iIMListRenderer renderer; 

    public WatcherStatusDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        InitComponents(modal);
        pack();
    }

    private void InitComponents(boolean modal) {
        setModal(modal);
        JPanel p = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();        
        // One row with any number of columns and a 5-pixel horizontal gap, so the two buttons
        // share the width equally.
        GridLayout gl = new GridLayout(1,0,5,0);
        p.setLayout(gl);
        
        SwingUtils.setupButton(btnAdd,watchersBundle,"Add_To_Contact_List","Add_To_Contact_List_M",null, null);
        SwingUtils.setupButton(btnDeny,watchersBundle,"Deny_User_Access","Deny_User_Access_M",null, null);
        btnAdd.addActionListener(this);
        btnDeny.addActionListener(this);
        p.add(btnAdd);
        p.add(btnDeny);
        
        DialogButtonsPanel pnlButtons = new DialogButtonsPanel(this);
        JScrollPane statusScrollPane = new JScrollPane();
        JLabel label = new JLabel();
        String labelString = watchersBundle.getString("view_others_header");
        // The html wrapper lets the JLabel wrap long header text over several lines.
        labelString = "<html>" + labelString + "</html>";
        label.setText(labelString);
        watchers = BuddyListManager.getWatchers();

        getContentPane().setLayout(gridbag);
        GridBagConstraints gbc = new GridBagConstraints();
    
        gbc.weightx = 1.0;
        gbc.insets = new Insets(12,12,0,12);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(label,gbc);
        
        // Only the list row gets vertical weight, so it alone grows when the dialog is resized.
        gbc.weighty = 1.0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.BOTH;       
        getContentPane().add(statusScrollPane,gbc);

        gbc.gridy = 2;
        // The constraints object is reused, so weight and fill must be reset for the rows below
        // the list.
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(p,gbc);
        
        gbc.gridy = 3;
        // A larger top inset sets the dialog buttons apart from the add and deny row.
        gbc.insets = new Insets(17,12,12,12);       
        getContentPane().add(pnlButtons, gbc);
        
        model = new iIMListModel(statusList, watchers);
        renderer = new iIMListRenderer(model);
        statusList.setModel(model);
        statusList.setCellRenderer(renderer);
        statusList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
               
        statusScrollPane.getViewport().setView(statusList);
        // An empty list has no selection to act on, so both buttons start disabled; otherwise the
        // first row is selected so they start enabled.
        if(statusList.getModel().getSize() > 0) {
            statusList.setSelectionInterval(0,0);
        } else {
            btnAdd.setEnabled(false);
            btnDeny.setEnabled(false);
        }
        
        // Keeps the buttons enabled only while a row is selected, because getSelectedIndex returns
        // -1 when none is.
        statusList.addListSelectionListener( new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                boolean bntSelection = (statusList.getSelectedIndex()>=0);
                btnAdd.setEnabled(bntSelection);
                btnDeny.setEnabled(bntSelection);
            }
        });
      
        pnlButtons.setDefaultButton(4);
    }
    
    public void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        String actionCommand = evt.getActionCommand();
        // The string commands are checked first, and any other event is matched by its source
        // button.
        if (actionCommand == "ok") {
            OK();
        } else if (actionCommand == "cancel") {
            close();
        } else if (actionCommand == "help") { 
            help();
        } else if (source ==  btnAdd) {
            addToContactList();
        } else if (source ==  btnDeny) {
            denyUsers();
        }
    }
            
    // Nothing is pending to apply, because add and deny take effect at once.
    private void OK() {
        close();
    }

    private void close() {
        setVisible(false);
        // Hiding alone would keep the window's native resources; dispose releases them.
        dispose();
    }
    
    private void help() {
        HelpManager.showHelp("watchers");
    }

    private void addToContactList()
    {
        // Captured before the removal so the selection can be repaired once the list has shrunk.
        int selIndex = statusList.getSelectedIndex();
        PersonalStoreEntry pse = (PersonalStoreEntry)statusList.getSelectedValue();
        if(pse == null) return;
        
        // Subscribe to the watcher's presence, as a member of the default group.
        Manager.debug("uid = "+pse.getEntryId());
        BuddyListManager.addBuddyListGroupMember(
            BuddyListManager.getDummyFolderName(), pse.getEntryId());
        // remove this pse from the list
        watchers.remove(pse);
        model.changed();
        int listSize = model.getSize();
        // If the removed row was the last one, the old index is now past the end, so selection
        // moves back. For example, with three entries and index 2 selected, the size drops to 2
        // and index 1 is selected.
        if(selIndex > (listSize - 1)) {
            statusList.setSelectedIndex((listSize - 1));
        }
        // With nothing left, the selection is cleared so the selection listener can disable both
        // buttons.
        if(listSize == 0) {
            statusList.clearSelection();
        }
        // Refreshes the main buddy list so the new member appears there.
        iIM.getBuddyList().update(false);    
    }
    
    private void denyUsers() {
        int selIndex = statusList.getSelectedIndex();
        // The deny button is enabled only while a row is selected, so a selected value is expected
        // here.
        PersonalStoreEntry pse = (PersonalStoreEntry)statusList.getSelectedValue();
        watchers.remove(pse);
        model.changed();
        int listSize = model.getSize();
        if(selIndex > (listSize - 1)) {
            statusList.setSelectedIndex((listSize - 1));
        }
        if(listSize == 0) {
            statusList.clearSelection();
        }
        // Access is withdrawn by entry id only after the dialog's own list has been updated.
        BuddyListManager.removeWatcher(pse.getEntryId());
    }
    
    // Binding Escape on the root pane closes the dialog from any focused component, just as cancel
    // does.
    protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close();           
            }
        };                                     
        JRootPane rootpane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootpane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootpane;
    }
    
}

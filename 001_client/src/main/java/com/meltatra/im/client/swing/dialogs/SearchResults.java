/*
 * Dialog that lists collaboration principals and returns the user's pick, and it can replace
 * picked groups by their members. The constructor keeps the list as returned by
 * StringUtility.sort. initComponents centres the 380x350 window and hands the same vector to an
 * iIMListModel and its renderer, which are shown in a JList. OK or a double-click closes with the
 * selection kept, Cancel clears it first, and Help opens the selectcontacts topic. After closing,
 * the caller reads getSelectedUsers, which may fetch group members from the server, or
 * getUserSelectionList for every entry.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.ServerGroupManager;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SearchResults
  extends AutoOrientationJDialog
  implements ActionListener, MouseListener
{
  static SafeResourceBundle searchResultsBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
  private Frame _parentFrame;
  private Vector _recipientList;
  private String _label1 = null;
  private String _label2 = null;
  
  private iIMListModel recptModel;
  
  private iIMListRenderer recptRenderer;
  
  /**
   * When true, getSelectedUsers replaces each selected CollaborationGroup by its members fetched
   * from the server.
   */
  private boolean _expandGroupsOnAdd = false;
  
  public SearchResults(Frame p, Vector list, boolean expand_groups, String label1, String label2)
  {
    super(p);
    this._parentFrame = p;
    this._label1 = label1;
    this._label2 = label2;
    // Selection indices are later looked up in this same vector, the one the model is given.
    this._recipientList = StringUtility.sort(list);
    this._expandGroupsOnAdd = expand_groups;
    initComponents();
  }
  
  private void initComponents()
  {
    this.pnlButtons = new DialogButtonsPanel(this);
    
    setTitle(searchResultsBundle.getString("SearchResults_title"));
    getContentPane().setLayout(new GridBagLayout());
    setSize(380, 350);
    // Must follow setSize, since centerWindow centres using the current size.
    centerWindow();
    this.pnlTop.setLayout(new GridBagLayout());
    getContentPane().add(this.pnlTop, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(2, 5, 2, 5), 383, 203));
    
    // The buttons take the rest of the row, anchored east without stretching, with 17 pixels above
    // and 12 on the other sides.
    getContentPane().add(this.pnlButtons, new GridBagConstraints(0, 1, 0, 1, 1.0D, 0.0D, 13, 0, new Insets(17, 12, 12, 12), 0, 0));
    
    this.pnlButtons.setDefaultButton(4);
    
    this.lblRecipients.setText(this._label1);
    // gridx RELATIVE with gridwidth REMAINDER gives each label a full row of its own above the
    // scrolling list.
    this.pnlTop.add(this.lblRecipients, new GridBagConstraints(-1, 0, 0, 1, 1.0D, 0.0D, 17, 2, new Insets(2, 5, 2, 5), 0, 0));
    
    this.lblRecipients2.setText(this._label2);
    this.lblRecipients2.setLabelFor(this.lstRecipients);
    this.pnlTop.add(this.lblRecipients2, new GridBagConstraints(-1, 1, 0, 1, 1.0D, 0.0D, 17, 2, new Insets(2, 5, 2, 5), 0, 0));
    

    this.pnlTop.add(this.scrRecipients, new GridBagConstraints(0, 2, 2, 3, 1.0D, 1.0D, 10, 1, new Insets(2, 5, 2, 5), 216, 168));
    

    this.scrRecipients.setViewportView(this.lstRecipients);
    this.lstRecipients.addMouseListener(this);
    
    this.recptModel = new iIMListModel(this.lstRecipients, this._recipientList);
    
    this.recptRenderer = new iIMListRenderer(this.recptModel);
    this.lstRecipients.setCellRenderer(this.recptRenderer);
    this.lstRecipients.setModel(this.recptModel);
    this.recptModel.changed(this._recipientList);
  }
  
  /**
   * Returns null, not an empty array, when nothing is selected, as after Cancel; otherwise it
   * returns the selected entries in ascending index order, with groups expanded when
   * _expandGroupsOnAdd is set.
   */
  public CollaborationPrincipal[] getSelectedUsers()
  {
    String[] uids = null;
    int[] sel = this.lstRecipients.getSelectedIndices();
    Vector tmp = new Vector();
    if (sel.length > 0)
    {
      for (int n = 0; n < sel.length; n++)
      {
        CollaborationPrincipal ip = (CollaborationPrincipal)this._recipientList.elementAt(sel[n]);
        
        if (!this._expandGroupsOnAdd)
        {
          tmp.addElement(ip);
        }
        else if ((ip instanceof CollaborationGroup))
        {
          // A selected group contributes its members in place of itself, with one server call per
          // group; a null answer adds nothing, so the group drops out. Selecting a three-member
          // group plus one user gives four results.
          CollaborationPrincipal[] u = ServerGroupManager.getCollaborationPrincipalsInGroupFromServer(ip.getUID());
          if (u != null) {
            for (int x = 0; x < u.length; x++) {
              tmp.addElement(u[x]);
            }
          }
        }
        else
        {
          tmp.addElement(ip);
        }
      }
      CollaborationPrincipal[] ret = new CollaborationPrincipal[tmp.size()];
      tmp.copyInto(ret);
      return ret;
    }
    return null;
  }
  
  /**
   * Copies every entry into an array and logs the vector through Manager.Out; an element that is
   * not a CollaborationPrincipal makes copyInto throw ArrayStoreException.
   */
  public CollaborationPrincipal[] getUserSelectionList()
  {
    CollaborationPrincipal[] ret = new CollaborationPrincipal[this._recipientList.size()];
    this._recipientList.copyInto(ret);
    Manager.Out(this._recipientList);
    return ret;
  }
  
  public void close()
  {
    setVisible(false);
    dispose();
  }
  
  JPanel pnlTop = new JPanel();
  DialogButtonsPanel pnlButtons;
  JLabel lblRecipients = new JLabel();
  JLabel lblRecipients2 = new JLabel();
  JScrollPane scrRecipients = new JScrollPane();
  JList lstRecipients = new JList();
  
  /**
   * A double-click closes the dialog like OK, leaving the selection for getSelectedUsers.
   */
  public void mouseClicked(MouseEvent e)
  {
    if (e.getClickCount() > 1) {
      close();
    }
  }
  
  public void mousePressed(MouseEvent e) {}
  
  public void mouseReleased(MouseEvent e) {}
  
  public void mouseEntered(MouseEvent e) {}
  
  public void mouseExited(MouseEvent e) {}
  
  public void actionPerformed(ActionEvent event)
  {
    // Wait cursor (3) while the command runs, default cursor (0) afterwards.
    setCursor(new Cursor(3));
    event.getSource();
    String actionCommand = event.getActionCommand();
    if (actionCommand == "ok")
    {
      close();
    }
    else if (actionCommand == "cancel")
    {
      // Clearing first means getSelectedUsers returns null after Cancel.
      this.lstRecipients.clearSelection();
      close();
    }
    else if (actionCommand == "help")
    {
      // Help keeps the dialog open.
      HelpManager.showHelp("selectcontacts");
    }
    setCursor(new Cursor(0));
  }
  
  /**
   * Places the window in the middle of the screen and treats a window larger than the screen as
   * screen-sized, so the location never goes negative. A 380x350 window on a 1920x1080 screen
   * lands at (770, 365); a window wider than the screen gets x = 0.
   */
  private void centerWindow()
  {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = getSize();
    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }
    setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
  }
}

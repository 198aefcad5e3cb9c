/*
 * Dialog that lists Conference entries and lets the user pick some of them. The constructor keeps
 * the list as returned by StringUtility.sort. initComponents hands that same vector to an
 * iIMListModel and its renderer, which are shown in a JList. OK or a double-click closes with the
 * selection kept, Cancel clears it first, and Help opens the selectcontacts topic. After closing,
 * the caller reads getSelectedUsers for the picked entries or getUserSelectionList for all of
 * them.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.Conference;
import com.sun.im.service.util.StringUtility;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class RoomSearchResults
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
   * Stored from the constructor; getSelectedUsers adds each selected entry as is, whichever way it
   * is set.
   */
  private boolean _expandGroupsOnAdd = false;
  
  public RoomSearchResults(Frame p, Vector list, boolean expand_groups, String label1, String label2)
  {
    super(p);
    this._parentFrame = p;
    this._label1 = label1;
    this._label2 = label2;
    // The list indices read later in getSelectedUsers are looked up in this vector, the one the
    // model is given.
    this._recipientList = StringUtility.sort(list);
    this._expandGroupsOnAdd = expand_groups;
    initComponents();
  }
  
  private void initComponents()
  {
    this.pnlButtons = new DialogButtonsPanel(this);
    
    setTitle(searchResultsBundle.getString("RoomSearchResults_title"));
    getContentPane().setLayout(new GridBagLayout());
    // Fixed 380x350 size; the dialog stays hidden until the caller shows it.
    setSize(380, 350);
    setVisible(false);
    this.pnlTop.setLayout(new GridBagLayout());
    // The top panel fills the centre and grows both ways with 383x203 internal padding; the
    // buttons sit below, anchored south and stretched without taking extra height.
    getContentPane().add(this.pnlTop, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(2, 5, 2, 5), 383, 203));
    
    getContentPane().add(this.pnlButtons, new GridBagConstraints(0, 1, 1, 1, 1.0D, 0.0D, 15, 1, new Insets(0, 0, 0, 0), 0, 0));
    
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
   * Returns null, not an empty array, when nothing is selected, as after Cancel. Otherwise it
   * returns the entries in ascending index order: selecting rows 2 and 0 yields the vector's first
   * and third elements.
   */
  public Conference[] getSelectedUsers()
  {
    String[] uids = null;
    int[] sel = this.lstRecipients.getSelectedIndices();
    Vector tmp = new Vector();
    if (sel.length > 0)
    {
      for (int n = 0; n < sel.length; n++)
      {
        Conference ip = (Conference)this._recipientList.elementAt(sel[n]);
        
        if (!this._expandGroupsOnAdd)
        {
          tmp.addElement(ip);

        }
        else
        {
          tmp.addElement(ip);
        }
      }
      Conference[] ret = new Conference[tmp.size()];
      tmp.copyInto(ret);
      return ret;
    }
    return null;
  }
  
  /**
   * Copies every entry into an array and prints the vector to standard output; an element that is
   * not a Conference makes copyInto throw ArrayStoreException.
   */
  public Conference[] getUserSelectionList()
  {
    Conference[] ret = new Conference[this._recipientList.size()];
    this._recipientList.copyInto(ret);
    System.out.println(this._recipientList);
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
      // Clearing before close makes a later getSelectedUsers return null, so the caller can tell
      // Cancel from OK.
      this.lstRecipients.clearSelection();
      close();
    }
    else if (actionCommand == "help")
    {
      // Help leaves the dialog open.
      HelpManager.showHelp("selectcontacts");
    }
    setCursor(new Cursor(0));
  }
}

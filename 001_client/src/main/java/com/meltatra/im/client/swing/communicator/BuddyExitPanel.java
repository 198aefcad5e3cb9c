/*
 * Shows a Help button and an Exit button in the communicator window. Help opens the help topic
 * named "mainview". Exit asks iIM whether the parent may exit and, if so, closes the parent before
 * calling iIM.exit. A mouse press on the panel's background hides the parent's popup, and close
 * detaches the listeners the constructor added.
 */
package com.meltatra.im.client.swing.communicator;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.util.SafeResourceBundle;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class BuddyExitPanel extends JPanel implements MouseListener, ActionListener
{
  Communicator parent;

	public BuddyExitPanel(Communicator parent)
  {
		super();
    this.parent = parent;

    String val = buddyExitPanelBundle.getString("BuddyExitPanel_toolTipText");
    // An empty bundle value gives no tooltip rather than an empty one.
    setToolTipText((val.length() == 0) ? null : (val));

    // Setup layout
    setLayout(new GridBagLayout());
    setSize(200,50);

    btnHelp.setHorizontalTextPosition(SwingConstants.CENTER);
    btnHelp.setVerticalTextPosition(SwingConstants.BOTTOM);
    btnHelp.setVerticalAlignment(SwingConstants.BOTTOM);
    btnHelp.setText(buddyExitPanelBundle.getString("btnHelp_text"));
    btnHelp.setActionCommand(buddyExitPanelBundle.getString("btnHelp_actionCommand"));
    // Help fills column 1, while Exit sits in column 0, which takes all extra width and anchors
    // east, so both buttons sit at the right edge.
    add(btnHelp,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                               GridBagConstraints.BOTH,
                               new Insets(2, 2, 5, 2), 0, 0));

    btnExit.setHorizontalTextPosition(SwingConstants.CENTER);
    btnExit.setVerticalTextPosition(SwingConstants.BOTTOM);
    btnExit.setVerticalAlignment(SwingConstants.BOTTOM);

    btnExit.setText(buddyExitPanelBundle.getString("btnExit_text"));
    btnExit.setActionCommand(buddyExitPanelBundle.getString("btnExit_actionCommand"));

    add(btnExit ,
        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
                               GridBagConstraints.NONE,
                               new Insets(2, 2, 5, 2), 0, 0));

    // The mouse listener is on the panel, not on the buttons, so only presses on the background
    // reach mousePressed.
    addMouseListener(this);
	  btnExit.addActionListener(this);
	  btnHelp.addActionListener(this);
  }

	public void close()
	{
	  removeMouseListener(this);
	  btnExit.removeActionListener(this);
	  btnHelp.removeActionListener(this);
  }

	public void mouseClicked(final MouseEvent e)
	{
	  //invoked when the mouse button has been clicked (pressed and released)
  }

	public void mousePressed(final MouseEvent e)
	{
	  // Any press on the panel closes the parent's popup.
	  parent.hidePopup();
  }

	public void mouseReleased(final MouseEvent e)
	{
	  //invoked when a mouse button has been released
  }

	public void mouseEntered(final MouseEvent e)
	{
  }

	public void mouseExited(final MouseEvent e)
	{
	  repaint();
  }

  JButton btnHelp = new JButton();
  JButton btnExit = new JButton();

	static SafeResourceBundle buddyExitPanelBundle =
		new SafeResourceBundle("com.meltatra.im.client.swing.communicator.communicator");

	public void actionPerformed(final ActionEvent ae)
	{
	  setCursor(new Cursor(Cursor.WAIT_CURSOR));
	  Object source = ae.getSource();
	  if (source == btnHelp)
	  {
		  // Launch iIM Help
		  HelpManager.showHelp("mainview");
	  }
	  else if (source == btnExit)
	  {
		  // Exit proceeds only if iIM allows it; the parent is closed before the application
		  // exits.
		  if (iIM.canExit(parent))
		  {
			  parent.close(false);
			  iIM.exit(parent);
		  }
	  }
	  // The wait cursor set above is reset once the help or exit handling returns.
	  setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
}

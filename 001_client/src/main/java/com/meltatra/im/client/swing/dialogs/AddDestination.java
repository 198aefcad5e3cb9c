/*
 * Collects a destination id, display name and default access level, and keeps them for the caller
 * to read once the dialog closes. initComponents builds the label and field grid and the access
 * combo from the shared resource bundle, and setVisible positions the dialog and focuses it.
 * actionPerformed routes button commands to ok, close or help. ok validates the id, copies the
 * form into the private fields and closes; the getters then return those fields, and
 * hasOkBeenPressed tells the caller whether they came from the form or are still the initial
 * defaults.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.ServerGroupManager;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AddDestination extends AutoOrientationJDialog implements ActionListener
{
	/**
	 * Result fields start at defaults that the getters return if the dialog is cancelled: empty id
	 * and name, access 4 (the WRITE value from getAccess) and the current user's server.
	 */
	private String _destinationId = "";
        private String _destinationName = "";
        private int    _access = 4;
        private String _server = CurrentUserManager.getCurrentUserServer();

	private boolean _showUserList = true;

	/**
	 * Set only by ok, and only after the id passes validation; cancel and help leave it false.
	 */
	private boolean _ok = false;

	/**
	 * Zero selects the first title variant in initComponents; any other value selects the second.
	 */
	private int _type = 0;

	/**
	 * Combo entries in index order WRITE, READ, NONE, matching the constants below. The static
	 * bundle is initialized when the class loads, so it is ready for this instance initializer
	 * although it is declared at the end.
	 */
	private final String defaults[] =
	{
	    addDestinationBundle.getString("WRITE"),
	    addDestinationBundle.getString("READ"),
	    addDestinationBundle.getString("NONE")
	};

	/**
	 * These are combo indexes, not access values; getAccess translates them.
	 */
	private static final int WRITE = 0;
	private static final int READ = 1;
	private static final int NONE = 2;

	DialogButtonsPanel pnlButtons;

	/**
	 * type picks the title variant; pack sizes the dialog to the laid-out components, so it must
	 * follow initComponents.
	 */
	public AddDestination(JFrame parent, int type)
	{
		super(parent);
		_type = type;


		initComponents();
		pack();
	}

	private void initComponents()
	{
		DialogButtonsPanel pnlButtons = new DialogButtonsPanel(this);
		String title = addDestinationBundle.getString("AddDestination_title");
		setTitle(title);
		getAccessibleContext().setAccessibleDescription(title);

		getContentPane().setLayout(new GridBagLayout());

		// An empty bundle string becomes null so no empty tooltip is shown; the other tooltips
		// follow the same pattern.
		pnlLocation.setToolTipText(addDestinationBundle.getString("pnlLocation_toolTipText").length() != 0 ? addDestinationBundle.getString("pnlLocation_toolTipText") : null);

		lblDestinationId = SwingUtils.makeLabelItem(addDestinationBundle, null, null, txtDestinationId);

		txtDestinationId.setText(addDestinationBundle.getString("txtRoom_text"));
		txtDestinationId.setToolTipText(addDestinationBundle.getString("txtRoom_toolTipText").length() != 0 ? addDestinationBundle.getString("txtRoom_toolTipText") : null);

		lblDestinationName = SwingUtils.makeLabelItem(addDestinationBundle, null, null, txtDestinationName);

		lblDefaultAccess = SwingUtils.makeLabelItem(addDestinationBundle, "AddDestination_lblDefaultAccess_text", "AddDestination_lblDefaultAccess_text_M", cmbDefaultAccess);

		for(int i = 0; i < defaults.length; i++)
		{
		    cmbDefaultAccess.addItem(defaults[i]);
		}

                // READ is preselected, so pressing OK without touching the combo yields access 2.
                cmbDefaultAccess.setSelectedIndex(READ);
		cmbDefaultAccess.setToolTipText(addDestinationBundle.getString("AddDestination_cmbDefaultAccess_toolTipText").length() != 0 ? addDestinationBundle.getString("AddDestination_cmbDefaultAccess_toolTipText") : null);

		// Rows 0 to 2 each place a label in column 0 and its field in column 1, with the fields
		// stretching horizontally.
		getContentPane().add(lblDestinationId, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));

		getContentPane().add(txtDestinationId, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(12, 11, 0, 12), 0, 0));

		getContentPane().add(lblDestinationName, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 12, 0, 0), 0, 0));

		getContentPane().add(txtDestinationName, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 11, 0, 12), 0, 0));

		getContentPane().add(lblDefaultAccess, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 12, 0, 0), 0, 0));

		getContentPane().add(cmbDefaultAccess, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 11, 0, 12), 0, 0));

		// gridwidth 0 is GridBagConstraints.REMAINDER, so the button panel spans the whole last
		// row.
		getContentPane().add(pnlButtons, new GridBagConstraints(0, 3, 0, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(17, 12, 12, 12), 0, 0));

		pnlButtons.setDefaultButton(4);

		if(_type == 0)
		{
			setTitle(addDestinationBundle.getString("AddDestination_title_1"));
		}
		else
		{
			setTitle(addDestinationBundle.getString("AddDestination_title_2"));
		}

		// Label texts are replaced after the layout, overriding whatever makeLabelItem produced
		// from null keys.
		lblDestinationId.setText(addDestinationBundle.getString("lblType_text_2"));
		lblDestinationName.setText(addDestinationBundle.getString("lblType_text_3"));

		String mnemonic = addDestinationBundle.getString("lblType_text_2_M");

		// A mnemonic is applied only when its bundle entry is non-empty, and only its first
		// character is used.
		if( (mnemonic != null) && (mnemonic.length() > 0))
		{
			lblDestinationId.setDisplayedMnemonic(mnemonic.charAt(0));
		}

		mnemonic = addDestinationBundle.getString("lblType_text_1_M");

		if( (mnemonic != null) && (mnemonic.length() > 0))
		{
			lblDestinationName.setDisplayedMnemonic(mnemonic.charAt(0));
		}
	}

	/**
	 * Overrides Dialog.setVisible
	 */
	public void setVisible(boolean b)
	{
		// Showing places the dialog at the parent's top-left corner and asks for focus on the id
		// field before the window appears.
		if(b)
		{
			setLocation(getParent().getLocation());
			txtDestinationId.requestFocus();
		}

		super.setVisible(b);
        }

	JPanel pnlLocation = new JPanel();
	JPanel pnlDestinationName = new JPanel();
	JPanel pnlDefaultAccess = new JPanel();

	JLabel lblDestinationId = new JLabel();
	JFixedTextField txtDestinationId = new JFixedTextField(15);

	JLabel lblDefaultAccess = null;
	JComboBox cmbDefaultAccess = new JComboBox();
	JCheckBox chkAllAccess = new JCheckBox();

	JLabel lblDestinationName = new JLabel();

	JTextField txtDestinationName = new JTextField();

	private final void close()
	{
		// Hides and disposes the window; the stored fields stay readable through the getters
		// afterwards.
		setVisible(false);
		dispose();
		iIM.GarbageCollect();
	}

	private final void ok()
	{
		// Only a completely empty id is rejected, leaving the dialog open and nothing stored;
		// whitespace-only text passes.
		if(txtDestinationId.getText().equals(""))
		{
			String msg = addDestinationBundle.getString("You_must_enter_a_valid_Name");
			JOptionPane.showMessageDialog(this, msg);
			return;
		}

		_ok = true;
                // The server comes from the first entry of the server group list, replacing the
                // value read at construction.
                _server = ServerGroupManager.getServerList()[0];
                _destinationId = txtDestinationId.getText();
                _destinationName = txtDestinationName.getText();
                _access = getAccess(cmbDefaultAccess.getSelectedIndex());
		close();
        }

    // Maps the selected combo box index (WRITE, READ, NONE) to its access value
    private final int getAccess(int index)
    {
        // Example: index 0 (WRITE) falls to the default and gives 4, index 1 gives 2, index 2
        // gives 1; an index of -1 (no selection) also gives 4.
        switch(index)
        {
        case READ: return 2;
        case NONE: return 1;
        default: return 4;
        }
    }

	public void actionPerformed(ActionEvent event)
	{
		String actionCommand = event.getActionCommand();

		// "ok" stores the form and closes, "cancel" closes without setting _ok, and "help" opens
		// the createroom topic and leaves the dialog open.
		if(actionCommand == "ok")
		{
			ok();
		}
		else if(actionCommand == "cancel")
		{
			close();
		}
		else if(actionCommand == "help")
		{
			HelpManager.showHelp("createroom");
		}
	}

        public String getServer()
        {
            return _server;
        }
        
	public String getDestinationId()
	{
		return _destinationId;
	}

        public String getDestinationName()
        {
            return _destinationName;
        }
        
        /**
         * Updates both the stored name and the text field, so a later ok reads the same value
         * unless the user edits it.
         */
        public void setDestinationName(String name)
        {
            _destinationName = name;
            txtDestinationName.setText(name);
        }

	/**
	 * Check this before using the other getters, since a cancelled dialog leaves them at their
	 * defaults.
	 */
	public boolean hasOkBeenPressed()
	{
		return _ok;
	}

	public boolean isShowUserListSelected()
	{
		return _showUserList;
	}

    public int getAccess()
    {
        return _access;
    }

	/**
	 * Uses the same bundle base name as AddImage in this package.
	 */
	static SafeResourceBundle addDestinationBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
}

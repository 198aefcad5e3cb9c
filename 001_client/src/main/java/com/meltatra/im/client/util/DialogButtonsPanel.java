/*
 * Builds a row of dialog buttons aligned to the trailing edge, adding Apply, OK, Cancel and Help
 * in that order, each only when its bit is set in the constructor's mask. Each added button takes
 * its text and mnemonic from the util resource bundle, gets a fixed action command string and
 * reports to the single listener passed in, so the listener tells buttons apart by action command.
 * Buttons left out of the mask are still created, so later label or enable calls on them do not
 * fail but have no visible effect.
 */
package com.meltatra.im.client.util;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;

public class DialogButtonsPanel extends JPanel {
     /**
      * Label IDs for the int setters such as setOkButtonLabel. They are plain counters, unlike the
      * bit-valued button IDs below, so the two sets must not be mixed.
      */
     public static final int  ID_OK_LABEL = 1;
     public static final int  ID_SEND_LABEL = 2;
     public static final int  ID_ADD_CONTACTS_LABEL = 3;
     public static final int  ID_CLOSE_LABEL = 4;
     public static final int  ID_APPLY_CHANGES_LABEL = 5;
     public static final int  ID_ADD_ROOMS_LABEL = 6;
    
    public static final String           ID_APPLY_ACTION_COMMAND  = "apply";
    public static final String           ID_OK_ACTION_COMMAND     = "ok";
    public static final String           ID_CANCEL_ACTION_COMMAND = "cancel";
    public static final String           ID_HELP_ACTION_COMMAND   = "help";
    /**
     * Button IDs are single bits so they can be ORed into a mask. ID_OK_CANCEL is 0x04 | 0x02 =
     * 0x06, and ID_ALL is 0x0F.
     */
    public static final int              ID_APPLY                 = 0x08;
    public static final int              ID_OK                    = 0x04;
    public static final int              ID_CANCEL                = 0x02;
    public static final int              ID_HELP                  = 0x01;
    public static final int              ID_ALL                   = ID_APPLY | ID_OK | ID_CANCEL | ID_HELP;
    public static final int              ID_OK_CANCEL = ID_OK | ID_CANCEL; 

    private static SafeResourceBundle    _bundle                  = new SafeResourceBundle("com.meltatra.im.client.util.util");

    private ActionListener               _listener                = null;
    private int                          _buttonMask              = ID_OK | ID_CANCEL | ID_HELP;

    /**
     * Field initializers have already run when initComponents is called, so every button exists by
     * then. A mask of 0 yields an empty panel.
     */
    public DialogButtonsPanel(ActionListener listener, int buttonMask) {
        super();
        _listener = listener;
        _buttonMask = buttonMask;
        initComponents();
    }
    

    public DialogButtonsPanel(ActionListener listener) {
        this(listener, ID_OK | ID_CANCEL | ID_HELP);
    }

    private void setButton(JButton button, String labelKey, String mnemonicKey, String actionCommand) {
        SwingUtils.setupButton(button, _bundle, labelKey, mnemonicKey, null, null);
        button.setActionCommand(actionCommand);
        pnlButtons.add(button);
        button.addActionListener(_listener);
    }

    private void initComponents() {
        // Trailing flow alignment keeps the grid at its preferred size against the trailing edge
        // instead of stretching it. The default GridLayout is one row, so the buttons share one
        // width with 5 pixel gaps.
        setLayout(new FlowLayout(FlowLayout.TRAILING, 0, 0));
        pnlButtons = new JPanel();
        GridLayout grid = new GridLayout();
        grid.setHgap(5);
        pnlButtons.setLayout(grid);

        // Each test checks one bit. With mask ID_OK_CANCEL, 0x06 & 0x08 is 0, so Apply is skipped
        // and OK and Cancel are added, in that order.
        if ((_buttonMask & ID_APPLY) == ID_APPLY) {
            setButton(btnApply, "DialogButtonsPanel_btnApply_text", "DialogButtonsPanel_btnApply_text_M", ID_APPLY_ACTION_COMMAND);
        }
        if ((_buttonMask & ID_OK) == ID_OK) {
            setButton(btnOk, "DialogButtonsPanel_btnOk_text", null, ID_OK_ACTION_COMMAND);
        }
        if ((_buttonMask & ID_CANCEL) == ID_CANCEL) {
            setButton(btnCancel, "DialogButtonsPanel_btnCancel_text", null, ID_CANCEL_ACTION_COMMAND);
        }
        if ((_buttonMask & ID_HELP) == ID_HELP) {
            setButton(btnHelp, "DialogButtonsPanel_btnHelp_text", "DialogButtonsPanel_btnHelp_text_M", ID_HELP_ACTION_COMMAND);
        }
        add(pnlButtons);
    }

    /**
     * Only a single button bit matches a case, so a combined mask such as ID_OK_CANCEL falls to
     * default and changes nothing. getRootPane returns null until the panel is inside a window, so
     * call this after adding the panel.
     */
    public void setDefaultButton(int buttonID) {
        switch(buttonID) {
            case ID_APPLY :
                getRootPane().setDefaultButton(btnApply);
                break;
            case ID_OK :
                getRootPane().setDefaultButton(btnOk);
                break;
            case ID_CANCEL :
                getRootPane().setDefaultButton(btnCancel);
                break;
            case ID_HELP :
                getRootPane().setDefaultButton(btnHelp);
                break;
            default :
        }
    }

    public boolean isApplyButtonEnabled() {
        if(btnApply == null) {
            return false;
        }
        return btnApply.isEnabled();
    }

    public void setApplyButtonEnabled(boolean enabled) {
        if(btnApply == null) {
            return;
        }
        btnApply.setEnabled(enabled);
    }
    
    public void setApplyButtonLabel(int labelID) {
        setButtonLabel(btnApply, labelID);
    }

    public void setOkButtonLabel(int labelID) {
        setButtonLabel(btnOk, labelID);
    }

    public void setCancelButtonLabel(int labelID) {
        setButtonLabel(btnCancel, labelID);
    }

    public void setOkButtonLabel(String okButtonLabel) {
        btnOk.setText(okButtonLabel);
    }

    public void setCancelButtonLabel(String cancelButtonLabel) {
        btnCancel.setText(cancelButtonLabel);
    }

    public void setHelpButtonLabel(String cancelButtonLabel) {
        btnHelp.setText(cancelButtonLabel);
    }

    /**
     * Sets the text from the bundle and, for every ID except ID_OK_LABEL, a mnemonic taken from
     * the first character of a second entry. ID_OK_LABEL keeps the current mnemonic, an empty
     * mnemonic entry would make charAt(0) throw, and an unknown ID leaves the button unchanged.
     */
    private void setButtonLabel(AbstractButton  btn, int labelID)
    {
        switch(labelID)
        {
            case ID_OK_LABEL :
                btn.setText(_bundle.getString("DialogButtonsPanel_btnOk_text"));
                break;                
            case ID_SEND_LABEL :
                btn.setText(_bundle.getString("DialogButtonsPanel_btnSend_text"));
                btn.setMnemonic(_bundle.getString("DialogButtonsPanel_btnSend_text_M").charAt(0));
                break;
            case ID_ADD_CONTACTS_LABEL : 
                btn.setText(_bundle.getString("DialogButtonsPanel_btnAddContacts_text"));
                btn.setMnemonic(_bundle.getString("DialogButtonsPanel_btnAddContacts_text_M").charAt(0));                
                break;                
            case ID_CLOSE_LABEL:                
                btn.setText(_bundle.getString("DialogButtonsPanel_btnClose_text"));
                btn.setMnemonic(_bundle.getString("DialogButtonsPanel_btnClose_text_M").charAt(0));                                
                break;
            case ID_APPLY_CHANGES_LABEL :
                btn.setText(_bundle.getString("DialogButtonsPanel_apply_changes"));
                btn.setMnemonic(_bundle.getString("DialogButtonsPanel_apply_changes_M").charAt(0));                                
                break;
            case ID_ADD_ROOMS_LABEL :
                btn.setText(_bundle.getString("DialogButtonsPanel_add_rooms"));
                btn.setMnemonic(_bundle.getString("DialogButtonsPanel_add_rooms_M").charAt(0));                                
                break;
        }
    }

    /**
     * The argument goes straight to setEnabled, so false disables OK, Cancel and Help and true
     * enables them. Apply is not touched.
     */
    public void disableButtons(boolean value) {
        btnOk.setEnabled(value);
        btnCancel.setEnabled(value);
        btnHelp.setEnabled(value);
    }

    JPanel  pnlButtons  = null;
    JButton btnApply    = new JButton();
    JButton btnOk       = new JButton();
    JButton btnCancel   = new JButton();
    JButton btnClose    = new JButton();
    JButton btnHelp     = new JButton();

}

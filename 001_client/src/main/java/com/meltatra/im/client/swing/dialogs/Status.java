/*
 * Lets the user choose between away and online and type a custom status message of up to 1024
 * characters. The constructor stores the current status, builds the radio pair, message field and
 * button row, sizes the window, then preselects a radio and fills in the message. An "ok" command
 * with a non-blank message sets OK and writes AWAY or OPEN into STATUS before closing. Cancel, the
 * window close box and Escape dismiss the dialog without touching either field, so callers can
 * read OK, STATUS and getMessage afterwards.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.JTextFieldLimit;
import com.meltatra.im.client.util.SafeResourceBundle;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * Status Dialog
 */
public class Status extends AutoOrientationJDialog implements ActionListener {

    /**
     * Set to true only by ok(), so it stays false after any cancel or Escape dismissal.
     */
    public boolean OK = false;

    /**
     * Replaced by the constructor's cur_stat and, on ok, by AWAY or OPEN.
     */
    public String STATUS = "NOSTATUS";

    public static final int INDEX_AWAY = 0;

    public static final int INDEX_ON = 1;

    private DialogButtonsPanel pnlButtons;

    private JRadioButton chkAway;
    private JRadioButton chkOnline;
    private JFixedTextField txtStatus;


    /**
     * Creates new Status dialog
     */
    public Status(Frame parent, String cur_stat, String msg, ActionListener listener) {
        super(parent);
        // Must be assigned before initStatus, which reads it to choose the radio button.
        this.STATUS = cur_stat;
        initComponents(listener);
        // pack runs before the message text is set, so the window size comes from the empty
        // 30-column field rather than the saved message.
        pack();
        initStatus(msg);
    }

    private void initComponents(ActionListener listener) {
        // When the caller passes a listener, button events go to it instead of this dialog's
        // actionPerformed, and that caller must then run the validation and call ok or cancel
        // itself.
        this.pnlButtons = new DialogButtonsPanel( listener != null ? listener : this, 6);
        JPanel pnlStatus = new JPanel();
        ButtonGroup statusGroup = new ButtonGroup();
        this.chkAway = new JRadioButton();
        this.chkOnline = new JRadioButton();
        this.txtStatus = new JFixedTextField(30);

        String acc_status = statusBundle.getString("acc_txtStatus");
        // The accessible name is set only when the bundle returns a non-empty string.
        if (acc_status != null && !"".equals(acc_status) ) {
            this.txtStatus.getAccessibleContext().setAccessibleName(acc_status);
        }
        this.setTitle(statusBundle.getString("Status_title"));

        getContentPane().setLayout(new GridBagLayout());

        pnlStatus.setLayout(new GridLayout(1, 0, 5, 0));

        this.chkAway.setText(statusBundle.getString("chkAway_text"));
        statusGroup.add(this.chkAway);
        pnlStatus.add(this.chkAway);

        this.chkOnline.setText(statusBundle.getString("chkOnline_text"));
        statusGroup.add(this.chkOnline);
        pnlStatus.add(this.chkOnline);

        int rdbMargin = this.chkAway.getMargin().left;

        GridBagConstraints gbConstraints = new GridBagConstraints();
        gbConstraints.weightx = 1.0;
        gbConstraints.anchor = GridBagConstraints.WEST;
        // The left inset is reduced by the radio button's own margin so its indicator lines up
        // with the field below; with a margin of 2 the inset is 10.
        gbConstraints.insets = new Insets(12, 12 - rdbMargin, 0, 0);
        getContentPane().add(pnlStatus, gbConstraints);

        // The document caps typed or pasted text at MAX_STATUS_LENGTH characters.
        this.txtStatus.setDocument(new JTextFieldLimit(MAX_STATUS_LENGTH));

        gbConstraints.gridy = 1;
        gbConstraints.fill = GridBagConstraints.HORIZONTAL;
        gbConstraints.insets = new Insets(11, 12, 0, 12);
        getContentPane().add(txtStatus, gbConstraints);

        gbConstraints.gridy = 2;
        gbConstraints.insets = new Insets(17, 12, 12, 12);
        getContentPane().add(pnlButtons, gbConstraints);
        pnlButtons.setDefaultButton(4);

        this.setResizable(false);

        this.addWindowListener(new WindowAdapter() {

            // Closing through the window frame goes through cancel, so OK stays false.
            public void windowClosing(WindowEvent event) {
                cancel();
            }
        });
    }


    private final void initStatus(String reason) {
        // Only an exact "AWAY" selects Away; "OPEN", "NOSTATUS" or any other value selects Online.
        if (this.STATUS.equals("AWAY")) {
            this.chkAway.setSelected(true);
        } else {
            this.chkOnline.setSelected(true);
        }
        this.txtStatus.setText(reason);
    }

    public final void close() {
        this.chkAway.removeActionListener(this);
        this.chkOnline.removeActionListener(this);
        setVisible(false);
        dispose();
    }

    /**
     * @return String custom message value
     */
    public String getMessage() {
        return (this.txtStatus.getText());
    }


    /**
     * @return String custom message status
     */
    public String getStatus() {
        // Reads the current radio selection directly, so it can differ from STATUS until ok()
        // runs.
        return (this.chkAway.isSelected() ? "AWAY" : "OPEN");
    }

    public void ok() {
        this.OK = true;
        this.STATUS = (this.chkAway.isSelected() ? "AWAY" : "OPEN");
        this.close();
    }

    public void cancel() {
        this.close();
    }

    /**
     * Performs the same blank-message check as the "ok" branch of actionPerformed, for callers
     * that supply their own listener; whitespace-only text counts as empty and shows the warning.
     */
    public boolean validateEmptyMessage() {
        String msg = statusBundle.getString("custom_status_title");

        if (this.getMessage().trim().equals("")) {
            JOptionPane.showMessageDialog(this, msg, null, JOptionPane.WARNING_MESSAGE, SwingImageManager.getIcon("/com/meltatra/im/client/images/warning.png", Status.this));
            return false;
        } else {
            return true;
        }
    }

    public void setEnableComponents(boolean bEnabled) {
        this.chkAway.setEnabled(bEnabled);
        this.chkOnline.setEnabled(bEnabled);
        this.txtStatus.setEnabled(bEnabled);
        pnlButtons.disableButtons(bEnabled);
    }

    public void actionPerformed(ActionEvent event) {
        String ac = event.getActionCommand();

        if (ac == "ok") {
            String msg = statusBundle.getString("custom_status_title");

            // A blank message keeps the dialog open and leaves OK and STATUS unchanged.
            if (this.getMessage().trim().equals("")) {
                JOptionPane.showMessageDialog(this, msg, null, JOptionPane.WARNING_MESSAGE, SwingImageManager.getIcon("/com/meltatra/im/client/images/warning.png", Status.this));
            } else {
                ok();
            }
        } else if (ac == "cancel") {
            cancel();
        }
    }

    static SafeResourceBundle statusBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");

    private static final int MAX_STATUS_LENGTH = 1024;

    /**
     * Escape is bound for the whole focused window and only hides the dialog; it neither calls
     * close nor sets OK.
     */
    protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                setVisible(false);
            }
        };
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}

/*
 * Shows a message window with an icon, a bold header, an HTML-wrapped message, an optional extra
 * component and a button panel, all on one grid. Both constructors funnel into initComponents and
 * then call pack, so the window opens at its preferred size. The "ok" action command reaching
 * actionPerformed hides and disposes the window. Pressing Escape, bound in the root pane, only
 * hides it.
 */
package com.meltatra.im.client.swing.dialogs;

import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.AutoOrientationJDialog;
import com.meltatra.im.client.util.DialogButtonsPanel;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class AlertDialog extends AutoOrientationJDialog
    implements ActionListener {

    
    /**
     * Delegates with a null icon, which makes initComponents fall back to the warning image.
     */
    public AlertDialog( Frame f, String title,String headerMsg,String msg,JComponent component) {
        this(f,title,headerMsg,msg,component,null);
    }

    public AlertDialog( Frame f, String title,String headerMsg,String msg,JComponent component,Icon icon) {
        super(f);
	initComponents(title,headerMsg,msg,component,icon);
        pack();
    }

    /**
     * Column 0 holds the icon spanning rows 0 and 1. Column 1 stacks the header, the message, the
     * optional component in row 2 and the buttons in row 3. With no component, row 2 simply stays
     * empty.
     */
    private void initComponents(String title,String headerMsg,String msg,JComponent component,Icon icon) {
        DialogButtonsPanel pnlButtons = new DialogButtonsPanel(this, 4);
	pnlButtons.setOkButtonLabel(4);

        JLabel lblHeader = new javax.swing.JLabel();
        JLabel lblMessage = new javax.swing.JLabel();
        JLabel lblImgIcon = new javax.swing.JLabel();
        GridBagLayout gridBagLayout = new GridBagLayout();

        setTitle(title);
        lblHeader.setText(headerMsg);
	// Wrapping the text in html tags makes the JLabel render it as HTML, so it can wrap and carry
	// markup; msg is inserted unchanged.
	StringBuffer sb = new StringBuffer("<html>").append(msg).append("</html>");
	String message = sb.toString();
        lblMessage.setText(message);

        if(icon == null) {
            icon = SwingImageManager.getIcon("/com/meltatra/im/client/images/warning.png", this);  //NOI18N
        }
        lblImgIcon.setIcon(icon);

        // deriveFont keeps the label's default family and size and changes only the style to bold.
        Font font = lblHeader.getFont().deriveFont(Font.BOLD);
        lblHeader.setFont(font);

        getContentPane().setLayout(gridBagLayout);
        getContentPane().add(lblImgIcon, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 12, 0, 0), 0, 0));
        getContentPane().add(lblHeader, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 11, 0, 12), 0, 0));
        getContentPane().add(lblMessage, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 11, 0, 12), 0, 0));
        if (component != null)
            getContentPane().add(component,new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 12), 0, 0));
        getContentPane().add(pnlButtons, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(17, 11, 12, 12), 0, 0));
        pnlButtons.setDefaultButton(4);
    }

    public void actionPerformed(ActionEvent event) {
        String actionCommand = event.getActionCommand();
        if ("ok" == actionCommand) {  //NOI18N
            ok();
        }
    }

    /**
     * Hides and then disposes, releasing the window's native resources; the Escape handler below
     * only hides.
     */
    private void ok() {
        setVisible(false);
        dispose();
    }

    /**
     * JDialog calls this while it is being constructed, so the Escape binding exists before
     * initComponents runs. WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus.
     */
    protected javax.swing.JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                setVisible(false);
            }
        };
        JRootPane rootPane = new javax.swing.JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}

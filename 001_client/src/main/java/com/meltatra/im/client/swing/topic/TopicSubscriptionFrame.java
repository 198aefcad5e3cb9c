/*
 * Hosts a TopicSubscriptionPanel above a Close and Help button row in a frame that starts hidden
 * and centred. The frame registers itself with ApplicationManager and raises the static _OPEN flag
 * while it exists. The Close button, the window close box and the Escape key all go through close,
 * then dispose, which lowers the flag, closes the panel, detaches the listeners and unregisters
 * the frame in turn.
 */
package com.meltatra.im.client.swing.topic;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.swing.Fonts;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.SafeResourceBundle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * The frame for topic subscription
 */
public class TopicSubscriptionFrame extends AutoOrientationJFrame implements
        WindowListener, ActionListener {

    /**
     * Becomes true at the end of construction and false at the start of dispose, so other code can
     * tell whether a subscription frame is live.
     */
    public static boolean _OPEN = false;

    static SafeResourceBundle topicSubscriptionFrameBundle = new SafeResourceBundle(
            "com.meltatra.im.client.swing.topic.topic");

    private TopicSubscriptionPanel pnl = new TopicSubscriptionPanel();

    public TopicSubscriptionFrame() {
        getContentPane().setLayout(new BorderLayout(0, 0));
        setSize(524, 379);
        // Must follow setSize because centerWindow reads getSize; for a 1280x800 screen the frame
        // goes to x=(1280-524)/2=378 and y=(800-379)/2=210.
        centerWindow();
        // The constructor leaves the frame hidden, so the caller decides when to show it.
        setVisible(false);

        String title = topicSubscriptionFrameBundle
                .getString("TopicSubscription_title");
        setTitle(title);
        getAccessibleContext().setAccessibleDescription(title);
        
        // pnlTop, pnlBottom and the buttons are initialised by their field declarations, which run
        // before this constructor body even though they appear lower in the class.
        pnlTop.setLayout(new GridBagLayout());
        getContentPane().add("Center", pnlTop);

        // gridx and gridy of -1 are GridBagConstraints.RELATIVE, placing each component after the
        // previous one.
        pnlTop.add(pnl, new GridBagConstraints(-1, -1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));

        pnlBottom.setLayout(new GridBagLayout());
        getContentPane().add("South", pnlBottom);

        btnClose.setText(topicSubscriptionFrameBundle
                .getString("TopicSubscription_close"));
        // The mnemonic is the first character of the bundle string, so that entry must not be
        // empty.
        btnClose.setMnemonic(topicSubscriptionFrameBundle.getString(
                "TopicSubscription_close_M").charAt(0));
        // Close takes all spare width with weightx 1.0 while anchored EAST, which pushes it and
        // the zero-weight Help button to the right edge.
        pnlBottom.add(btnClose, new GridBagConstraints(-1, -1, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2,
                        2, 5, 2), 0, 0));
        Fonts.dialogBold12(btnClose);

        btnHelp.setText(topicSubscriptionFrameBundle
                .getString("TopicSubscription_help"));
        btnHelp.setMnemonic(topicSubscriptionFrameBundle.getString(
                "TopicSubscription_help_M").charAt(0));
        pnlBottom.add(btnHelp, new GridBagConstraints(-1, -1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2,
                        2, 5, 2), 0, 0));
        Fonts.dialogBold12(btnHelp);

        setIconImage(SwingImageManager.getAppIcon(this).getImage());

        addWindowListener(this);
        btnHelp.addActionListener(this);
        btnClose.addActionListener(this);
        ApplicationManager.addActiveObject(this);

        _OPEN = true;
    }

    public void refresh() {
        pnl.refresh();
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * Closing from the window frame follows the same path as the Close button.
     */
    public void windowClosing(WindowEvent event) {
        close();
    }

    public void close() {
        setVisible(false);
        dispose();
    }

    @Override
	public void dispose() {
        // The steps undo the constructor's registrations, and the panel is closed before the frame
        // itself is released.
        _OPEN = false;
        pnl.close();
        removeWindowListener(this);
        btnHelp.removeActionListener(this);
        btnClose.removeActionListener(this);
        ApplicationManager.removeActiveObject(this);
        super.dispose();
    }

    JPanel pnlTop = new JPanel();

    JPanel pnlBottom = new JPanel();

    JButton btnClose = new JButton();

    JButton btnHelp = new JButton();

    public final void actionPerformed(java.awt.event.ActionEvent e) {
        Object o = e.getSource();
        if (o == btnClose) close();
        else if (o == btnHelp) HelpManager.showHelp("topicsubscriptions");
    }

    /**
     * Binds Escape anywhere in the focused window to close; the listener calls close only when the
     * key is pressed, well after construction has finished.
     */
    @Override
	protected JRootPane createRootPane() {
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close();
            }
        };
        JRootPane rootPane = new JRootPane();
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(actionListener, stroke,
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }

    /**
     * The frame size is clamped to the screen first, so an oversized frame is placed at 0 rather
     * than at a negative offset.
     */
    private void centerWindow() {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = getSize();

        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }

        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }

        setLocation((screenSize.width - frameSize.width) / 2,
                (screenSize.height - frameSize.height) / 2);
    }

}

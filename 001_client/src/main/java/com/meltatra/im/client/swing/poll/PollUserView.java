/*
 * Shows a poll taken from an incoming message and sends the chosen or typed answer back to its
 * sender. The constructor reads the poll from the message's first part through PollHelper and
 * copies its answers into answerList. initComponents must run after that, because it reads the
 * question, answerList and ALLOW_CUSTOM while it builds the window. OK sends a reply through
 * getAnswer and sendReply, and Cancel, OK and window close all end in dispose, which detaches the
 * listeners that initComponents attached.
 */
package com.meltatra.im.client.swing.poll;

import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.swing.iIMFrame;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.JFixedTextPane;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.StyleUtility;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.PollHelper;
import com.sun.im.service.util.StringUtility;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Window that shows a received poll and sends the user's answer back.
 */
public class PollUserView extends iIMFrame {

    /**
     * Created in initComponents and kept so dispose can remove the same listener instance it
     * added.
     */
    private SymMouse aSymMouse;

    private PollListModel answerModel;

    private Vector answerList;

    private Message message;

    private PollHelper helper = null;

    /**
     * Set when the poll permits a free answer or carries no answers at all; it decides whether the
     * custom text panel is built and whether getAnswer reads it.
     */
    private boolean ALLOW_CUSTOM = false;

    /**
     * Guards the mouse-entry marking so it runs at most once per window.
     */
    private boolean markedRead = false;

    /**
     * On the first time the pointer enters the frame, it stops the blinking and marks the message
     * once; later entries only stop the blinking.
     */
    class SymMouse extends MouseAdapter {
        @Override
		public void mouseEntered(MouseEvent event) {
            Object object = event.getSource();
            if (object == PollUserView.this) {
                setFrameBlinking(false);
                if (!markedRead) {
                    ClientMessageFactory.markMessage(message, 7);
                    markedRead = true;
                }
            }
        }
    }

    /**
     * The window blinks from the start until the pointer enters it.
     */
    public PollUserView(Point p, Message m) {

        try {
            setFrameBlinking(true);
            setLocation(p);

            message = m;
            // The poll text is read from the first part only, so the message must have at least
            // one part.
            MessagePart[] parts = m.getParts();

            helper = new PollHelper(parts[0].getContent());

            answerList = new Vector<>();
            int noOfAnswers = helper.countAnswers();
            for (int i = 0; i < noOfAnswers; i++) {
                Manager.Out(i + " " + helper.getAnswer(i));
                answerList.add(helper.getAnswer(i));
            }

            // A poll with zero answers still gets the text field, so the user has something to
            // answer with.
            if (helper.isCustomAnswerAllowed() || answerList.size() == 0) {
                ALLOW_CUSTOM = true;
            }

            initComponents();
            ClientMessageFactory.markMessage(message, 1);

        } catch (CollaborationException ce) {
            ce.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private JScrollPane scrollQuestion;

    private JFixedTextPane txtQuestion;

    private JLabel lblAnswers;

    private JScrollPane scrollAnswers;

    private JList lstAnswers;

    private JPanel pnlCustom;

    private JLabel lblCustom;

    private JFixedTextField txtCustom;

    private JPanel pnlButtons;

    private JButton btnOk, btnCancel, btnHelp;

    private void initComponents() throws CollaborationException {

        scrollQuestion = new JScrollPane();
        txtQuestion = new JFixedTextPane();
        lblAnswers = new JLabel();
        scrollAnswers = new JScrollPane();
        lstAnswers = new JList();
        pnlCustom = new JPanel();
        lblCustom = new JLabel();
        txtCustom = new JFixedTextField();
        pnlButtons = new JPanel();
        btnOk = new JButton();
        btnCancel = new JButton();
        btnHelp = new JButton();

        getContentPane().setLayout(new GridBagLayout());
        // Enter in the window triggers OK and sends the reply.
        getRootPane().setDefaultButton(btnOk);

        setIconImage(SwingImageManager.getAppIcon(this).getImage());
        setTitle(StringUtility.substitute(pollUserViewBundle
                .getString("PollUserView_Poll_from_"), "__MACRO__", UserCache
                .getDisplayName(message.getOriginator())));
        addWindowListener(new WindowAdapter() {
            @Override
			public void windowClosing(WindowEvent evt) {
                dispose();
            }
        });

        txtQuestion.setEditable(false);
        txtQuestion.setLogicalStyle(StyleUtility.getPlainStyle());
        txtQuestion.setText(helper.getQuestion());
        scrollQuestion.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollQuestion.setViewportView(txtQuestion);
        // Both the question (row 0) and the answer list (row 2) have weighty 1.0, so they split
        // the spare height between them.
        getContentPane().add(scrollQuestion, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                new Insets(2, 5, 2, 5), 0, 0));

        lblAnswers.setText(pollUserViewBundle.getString("PollUserView_select"));
        lblAnswers.setLabelFor(scrollAnswers);
        // gridwidth 0 is GridBagConstraints.REMAINDER, so the label ends its row.
        getContentPane().add(lblAnswers, new GridBagConstraints(0, 1, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 2, 5), 0, 0));

        answerModel = new PollListModel(lstAnswers, answerList);
        lstAnswers.setModel(answerModel);
        // 0 is ListSelectionModel.SINGLE_SELECTION, so getAnswer sees at most one index; selecting
        // index 0 on an empty list leaves the selection empty.
        lstAnswers.setSelectionMode(0);
        lstAnswers.setSelectedIndex(0);
        scrollAnswers.setViewportView(lstAnswers);
        getContentPane().add(scrollAnswers, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(2, 5, 2, 5), 0, 0));

        // Without custom answers, row 3 stays empty and the buttons in row 4 sit directly below
        // the list.
        if (ALLOW_CUSTOM) {
            pnlCustom.setLayout(new GridBagLayout());
            lblCustom.setText(pollUserViewBundle.getString("PollUserView_custom"));
            lblCustom.setLabelFor(txtCustom);
            pnlCustom.add(lblCustom, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(2, 0, 2, 0), 0, 0));
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            pnlCustom.add(txtCustom, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                    new Insets(2, 0, 2, 0), 0, 0));
            getContentPane().add(pnlCustom, new GridBagConstraints(0, 3, 0, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                    new Insets(2, 5, 2, 5), 0, 0));
        }

        pnlButtons.setLayout(new GridBagLayout());
        SwingUtils.setupButton(btnOk, pollUserViewBundle, "btnOk_text", "btnOk_text_M", null, null);
        pnlButtons.add(btnOk, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2, 0, 2, 5), 0, 0));
        SwingUtils.setupButton(btnCancel, pollUserViewBundle, "btnCancel_text", "btnCancel_text_M", null, null);
        pnlButtons.add(btnCancel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2, 5, 2, 5), 0, 0));

        SwingUtils.setupButton(btnHelp, pollUserViewBundle, "btnHelp_text", "btnHelp_text_M", null, null);
        pnlButtons.add(btnHelp, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(2, 5, 2, 0), 0, 0));

        getContentPane().add(pnlButtons, new GridBagConstraints(0, 4, 0, 1, 1.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL,
                new Insets(2, 5, 2, 5), 0, 0));

        // pack computes preferred sizes, but the fixed size that follows replaces it.
        pack();

        Dimension screenSize = Toolkit.getDefaultToolkit()
                .getScreenSize();
        // The window is centred using the fixed size; on a 1280x800 screen it lands at
        // x=(1280-385)/2=447 and y=(800-230)/2=285. This replaces the point given to the
        // constructor.
        setSize(new Dimension(385, 230));
        setLocation((screenSize.width - 385) / 2,
                (screenSize.height - 230) / 2);

        setResizable(false);

        //Add Listeners..
        btnOk.addActionListener(this);
        btnCancel.addActionListener(this);
        btnHelp.addActionListener(this);

        // Listeners are attached only after the layout is complete, and removeListeners detaches
        // exactly these four.
        aSymMouse = new SymMouse();
        addMouseListener(aSymMouse);

        setVisible(true);
        toFront();
        startBlinkThread();
    }

    /**
     * Typed text takes priority over the list selection when custom answers are on; otherwise the
     * selected answer is returned, and with no selection or no answers the literal "EMPTY" is
     * sent.
     */
    private final String getAnswer() {
        //if custom entered, send custom
        if (ALLOW_CUSTOM && !txtCustom.getText().equals("")) {
            return txtCustom.getText();
        }
        //else return selected answer
        else {
            if (!lstAnswers.isSelectionEmpty() && answerList.size() != 0) {
                int n = lstAnswers.getSelectedIndex();
                return (String) answerList.elementAt(n);
            } else {
                return "EMPTY";
            }
        }
    }

    private final void sendReply() {

        try {
            // The reply is addressed to the poll's originator and carries a single part holding
            // the response that helper builds from the chosen answer.
            Message reply = Manager._messageSession.createMessage(message
                    .getOriginator());
            reply.setContentType("application/x-iim-poll-reply");
            MessagePart part = reply.newPart();
            part.setContent(helper.createResponse((getAnswer())));
            reply.addPart(part);
            message.sendReply(reply);
            // The window closes only after the send succeeds; on a CollaborationException it stays
            // open, so the user can retry.
            dispose();

        } catch (CollaborationException e) {
            e.printStackTrace();
        }
    }

    private final void removeListeners() {
        removeMouseListener(aSymMouse);
        btnOk.removeActionListener(this);
        btnCancel.removeActionListener(this);
        btnHelp.removeActionListener(this);
    }

    @Override
	public final void dispose() {
        removeListeners();
        this.setVisible(false);
        super.dispose();
    }

    @Override
	public void actionPerformed(ActionEvent event) {

        if (event.getSource() == btnOk) {
            sendReply();
        } else if (event.getSource() == btnCancel) {
            dispose();
        } else if (event.getSource() == btnHelp) {
            HelpManager.showHelp("pollfrom");
        }
    }

    /**
     * Being static, the bundle is loaded with the class and is ready before any constructor calls
     * initComponents.
     */
    private static SafeResourceBundle pollUserViewBundle = new SafeResourceBundle(
            "com.meltatra.im.client.swing.poll.poll");

}

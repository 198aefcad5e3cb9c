/*
 * Provides a frame for composing a poll, with a recipient list, a question field, an editable
 * answer list that starts with yes and no, and a custom-answer checkbox. The userList vector backs
 * the recipient list model and the answersVector backs the answer list model, so every edit
 * changes the vector first and then calls the model's changed method to repaint. The add, remove
 * and recipient buttons, the Delete key on the recipient list and the ok, cancel and help commands
 * all run through actionPerformed. On ok, sendMsg checks the input, builds a Poll, wraps it in a
 * message addressed to every recipient and sends it. The frame closes only when that succeeds, and
 * close unregisters the frame and its listeners.
 */
package com.meltatra.im.client.swing.poll;

import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.swing.MsgStatus;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.swing.dialogs.InviteUsers;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.AutoOrientationJFrame;
import com.meltatra.im.client.util.ClientMessageFactory;
import com.meltatra.im.client.util.DialogButtonsPanel;
import com.meltatra.im.client.util.JFixedTextField;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Message;
import com.sun.im.service.Poll;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionListener;

public class PollUserCreation extends AutoOrientationJFrame
	implements ActionListener
{
	/**
	 * Lets the Delete key remove the selected recipients; keys on any other component are ignored.
	 */
	final class SymKey extends java.awt.event.KeyAdapter
	{
		public void keyPressed(java.awt.event.KeyEvent event)
		{
			Object object = event.getSource();
			
			if (object == lstRecipients && event.getKeyCode() == KeyEvent.VK_DELETE)
			{	
				handleDelete();
			}
		}
	}
	
	/**
	 * One instance is kept so that removeListeners can detach the same listener it attached.
	 */
	private SymKey aSymKey = new SymKey();
	private PollListModel answerListModel;
	private iIMListModel recipientListModel;
	private iIMListRenderer recipientListRenderer;
	/**
	 * Rebuilt from answersVector on every send, so it always holds plain answer strings rather
	 * than InstallData objects.
	 */
	private Vector answerList = new Vector(5);
	/**
	 * Backs both the answer JList and answerListModel; defaults are stored with the flag false and
	 * user-added answers with true.
	 */
	private Vector answersVector =new Vector(2);
	/**
	 * Recipients shown in lstRecipients; replaced after the invite dialog closes and edited in
	 * place by handleDelete.
	 */
	private Vector userList = null;
	/**
	 * Candidate principals offered in the invite dialog.
	 */
	private Vector allList = null;	
	
	/**
	 * Null arguments become empty vectors so the size and remove calls later never meet null.
	 * Non-null vectors are kept as they are, so deleting recipients also changes the caller's
	 * users vector.
	 */
	public PollUserCreation(final Vector allPrincipals, final Vector users)
	{
		super();
		
		if (allPrincipals == null)
			allList = new Vector(20);
		else
			allList = allPrincipals;
			
		if (users == null)
			userList = new Vector(20);
		else
			userList = users;
			
		initComponents();
		// Paired with removeActiveObject in close, so every path that closes the frame must go
		// through close.
		ApplicationManager.addActiveObject(this);
	}
	
	private void initComponents()
	{
		// The default answers must be in the vector before the JList and PollListModel are built
		// on it below.
		answersVector.addElement(new InstallData(pollUserCreationBundle.getString("common_answer_yes"), false));
	    answersVector.addElement(new InstallData(pollUserCreationBundle.getString("common_answer_no"), false));
		
		lblRecipients = new JLabel();
		scrollRecipients = new JScrollPane();
		lstRecipients = new JList();
		btnEditRecipients = new JButton();
		txtPollQuestion = new JFixedTextField();
		lblPollAnswers = new JLabel();
		scrollPollAnswers = new JScrollPane();
		lstPollAnswers = new JList(answersVector);
		pnlAnswerActions = new JPanel();
		btnAddAnswer = new JButton();
		btnRmvAnswer = new JButton();
		chkCustom = new JCheckBox();
        
        
		pnlButtons = new DialogButtonsPanel(this);
		pnlButtons.setOkButtonLabel(2);
        getContentPane().setLayout(new java.awt.GridBagLayout());
        String title =  pollUserCreationBundle.getString("PollUserCreation_title");
        setTitle(title);
        getAccessibleContext().setAccessibleDescription(title);
        // Closing the window goes through close so the active-object entry and the listeners are
        // removed as well.
        addWindowListener(new java.awt.event.WindowAdapter()
		{
            public void windowClosing(WindowEvent evt)
            {
                close();
            }
        });
        lblRecipients.setText(pollUserCreationBundle.getString("lblRecipients_text"));
        lblRecipients.setLabelFor(lstRecipients);
        SwingUtils.setupButton(btnEditRecipients, pollUserCreationBundle, "btnEditRecipients_text", "btnEditRecipients_text_M", null, null);
        scrollRecipients.setPreferredSize(new Dimension(300, 40));
        // In these constraints -1 is RELATIVE for gridx, 0 for gridwidth is REMAINDER, and 18 and
        // 17 are the NORTHWEST and WEST anchors.
        getContentPane().add(btnEditRecipients, new GridBagConstraints(-1, 0, 1, 1, 0.0, 0.0, 18, 0, new Insets(12, 12, 0, 0), 0, 0));
        scrollRecipients.setViewportView(lstRecipients);
        // The 25 pixels of internal padding are added to the 40-pixel preferred height so several
        // recipients stay visible.
        getContentPane().add(scrollRecipients, new GridBagConstraints(-1, 0, 0, 1, 1.0, 0.0, 17, 2, new Insets(12, 5, 0, 12), 0, 25));
        
        lblPollQuestion = SwingUtils.makeLabelItem(pollUserCreationBundle, "lblPollQuestion_text", "lblPollQuestion_text_M", txtPollQuestion);
        // An empty bundle string gives a null tooltip, which shows none at all rather than an
        // empty popup.
        lblPollQuestion.setToolTipText(pollUserCreationBundle.getString("lblPollQuestion_toolTipText").length() != 0 ? pollUserCreationBundle.getString("lblPollQuestion_toolTipText") : null);
        getContentPane().add(lblPollQuestion, new GridBagConstraints(0, 1, 0, 1, 0.0, 0.0, 17, 2, new Insets(5, 12, 0, 12), 0, 0));
        txtPollQuestion.setToolTipText(pollUserCreationBundle.getString("txtPoll_toolTipText").length() != 0 ? pollUserCreationBundle.getString("txtPoll_toolTipText") : null);
        getContentPane().add(txtPollQuestion, new GridBagConstraints(-1, 2, 0, 1, 0.0, 0.0, 17, 2, new Insets(5, 12, 0, 12), 0, 0));
        lblPollAnswers.setText(pollUserCreationBundle.getString("lblPollAnswers_text"));
        lblPollAnswers.setLabelFor(lstPollAnswers);
        getContentPane().add(lblPollAnswers, new GridBagConstraints(0, 3, 0, 1, 0.0, 0.0, 17, 2, new Insets(5, 12, 0, 12), 0, 0));
        // This replaces the Vector-based model the JList constructor made, so later changes to
        // answersVector are announced through answerListModel.changed.
        answerListModel = new PollListModel(lstPollAnswers, answersVector);
        lstPollAnswers.setModel(answerListModel);
        lstPollAnswers.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        lstPollAnswers.setToolTipText(pollUserCreationBundle.getString("lstAnswers_toolTipText").length() != 0 ? pollUserCreationBundle.getString("lstAnswers_toolTipText") : null);
        scrollPollAnswers.setViewportView(lstPollAnswers);
        getContentPane().add(scrollPollAnswers, new GridBagConstraints(-1, 4, 0, 1, 1.0, 1.0, 10, 1, new Insets(5, 12, 0, 12), 0, 0));
        pnlAnswerActions.setLayout(new GridLayout(1, 0, 5, 0));
        SwingUtils.setupButton(btnAddAnswer, pollUserCreationBundle, "btnAddAnswer_text", "btnAddAnswer_text_M", "btnAddAnswer_actionCommand", "btnAddAnswer_toolTipText");
        pnlAnswerActions.add(btnAddAnswer);
        SwingUtils.setupButton(btnRmvAnswer, pollUserCreationBundle, "btnRmvAnswer_text", "btnRmvAnswer_text_M", "btnRmvAnswer_actionCommand", "btnRmvAnswer_toolTipText");
        pnlAnswerActions.add(btnRmvAnswer);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(2, 5, 2, 5);
        gridBagConstraints.weightx = 1.0;
	
        getContentPane().add(pnlAnswerActions, new GridBagConstraints(-1, 5, 0, 1, 1.0, 0.0, 17, 2, new Insets(11, 12, 0, 12), 0, 0));
        chkCustom.setActionCommand(pollUserCreationBundle.getString("chkCustom_actionCommand"));
   		// Each checkbox property is applied only when its bundle string is non-empty; the mnemonic
   		// is the first character of the text.
   		String chkStr = pollUserCreationBundle.getString("chkCustom_text_M");
   		if (chkStr != null && chkStr.length() > 0)
   		{
   			chkCustom.setMnemonic(chkStr.charAt(0));
   		}
   		
   		chkStr = pollUserCreationBundle.getString("chkCustom_toolTipText");
   		if(chkStr != null && chkStr.length() > 0)
   		{
   			chkCustom.setToolTipText(chkStr);
   		}
   		
		chkStr = pollUserCreationBundle.getString("chkCustom_text");
   		if(chkStr != null && chkStr.length() > 0)
   		{
   			chkCustom.setText(chkStr);
   		} 
        getContentPane().add(chkCustom, new GridBagConstraints(-1, 6, 0, 1, 1.0, 0.0, 17, 2, new Insets(5, 12, 0, 0), 0, 0));
        getContentPane().add(pnlButtons, new GridBagConstraints(-1, 7, 0, 1, 0.0, 0.0, 13, 0, new Insets(17, 12, 12, 12), 0, 0));
        pnlButtons.setDefaultButton(4);
        setResizable(false);
        setIconImage(SwingImageManager.getAppIcon(this).getImage());
        // The size is fixed at 400 by 360 because setResizable(false) above stops the user from
        // changing it.
        this.setSize(new Dimension(400, 360));

		btnAddAnswer.addActionListener(this);
		btnRmvAnswer.addActionListener(this);
		lstRecipients.addKeyListener(aSymKey);
		btnEditRecipients.addActionListener(this);
		// Shares userList with the model, so any change to the vector is followed by
		// changed(userList) to show it.
		recipientListModel = new iIMListModel(lstRecipients, userList);
		recipientListRenderer = new iIMListRenderer(recipientListModel);
		lstRecipients.setCellRenderer(recipientListRenderer);
		lstRecipients.setModel(recipientListModel);
		recipientListModel.changed(userList);
		// select the first answer
		lstPollAnswers.setSelectionInterval(0, 0);
		// Added after the first answer is selected, so it starts tracking only later selection
		// changes; it disables Remove whenever nothing is selected.
		lstPollAnswers.addListSelectionListener(new ListSelectionListener()
		{
            public void valueChanged(javax.swing.event.ListSelectionEvent event)
			{
				if (lstPollAnswers.getSelectedIndex() < 0)
				{
					btnRmvAnswer.setEnabled(false);			
				}
				else
				{
					btnRmvAnswer.setEnabled(true);
				}
				
			}
		});		
	}
	
	//load Answers
	public void loadAnswers()
	{   
		ListModel model = lstPollAnswers.getModel();
		int total = 0;
		
		for (int k = 0; k < model.getSize(); k++)
		{
			InstallData data = (InstallData)model.getElementAt(k);								  
		}
	}

	private final void handleAdd()
	{
		String msg = pollUserCreationBundle.getString("Enter_an_Answer");
		String tmp = JOptionPane.showInputDialog(this, msg);
		// Blank or whitespace-only input and a cancelled dialog (null) add nothing.
		if (tmp == null || tmp.trim().equals(""))
		{
			//don't add nothing
		}
		else
		{
			// Added answers are flagged true, unlike the built-in yes and no.
			answersVector.add(new InstallData(tmp, true));
			answerListModel.changed();
			// make remove button enabled
			btnRmvAnswer.setEnabled(true);
		}
	}
	
	/**
	 * Removes the selected answer and keeps a valid selection: with 3 answers and index 2 removed,
	 * the size becomes 2, so index 1 is selected.
	 */
	private final void handleRemove()
	{
		int selIndx = lstPollAnswers.getSelectedIndex();
		if (selIndx < 0)
		{
			return;
		}
		// The vector is changed before the size is read, so listSize already counts the removal.
		answersVector.removeElementAt(selIndx);
			
			// set the value accordingly.
			int listSize = lstPollAnswers.getModel().getSize();
			if (selIndx >= listSize-1)
			{
				lstPollAnswers.setSelectedIndex(listSize-1);
			}
			// The last answer is gone, so there is nothing left to remove.
			if(listSize == 0)
			{
				btnRmvAnswer.setEnabled(false);
			}
			answerListModel.changed();
	}
	
	/**
	 * The dialog is modal, so setVisible blocks until it closes and the selection is read only
	 * after the user finishes.
	 */
	private final void handleAddUsers()
	{
		Manager.Out("viewing Recipients");
		InviteUsers iv = new InviteUsers(this, userList, allList, true);
		iv.setTitle(pollUserCreationBundle.getString("titleAddRecipients"));
		iv.setLocationRelativeTo(this);
		iv.setModal(true);
		iv.setVisible(true);
		// Swaps in a new vector built from the dialog's selection; the model is pointed at it on
		// the next line.
		userList = Manager.getVectorFromArray(iv.getUserSelectionList());
		recipientListModel.changed(userList);		
	}
	
	private final void handleDelete()
	{
		int[] rem = lstRecipients.getSelectedIndices();
		// getSelectedIndices is ascending and each removal shifts later items down by one, so
		// subtracting n keeps the index right: selecting [1, 3] removes 1, then 3-1=2, which was
		// the old index 3.
		for (int n = 0; n < rem.length; n++) userList.removeElementAt(rem[n]-n);
		recipientListModel.changed(userList);
	}


	

	/**
	 * Returns true only when the poll was sent; on a validation message or a
	 * CollaborationException it returns false and the frame stays open.
	 */
	private final boolean sendMsg()
	{
		try
		{
			// Recipients are checked before the question, so an empty list is reported first.
			if (userList.size() == 0)
			{
				String msg = (pollUserCreationBundle.getString("There_are_no_users_in_the_Recipient_List"));
                JOptionPane.showMessageDialog(this, msg);
				return false;
			}
			
			String question = txtPollQuestion.getText();
			if (question == null || "".equals(question))
			{
				String msg = (pollUserCreationBundle.getString("poll_question_empty"));
                JOptionPane.showMessageDialog(this, msg); 
				return false;
			}
			
			// Collected in list order, so the poll's answers keep the order shown in the dialog.
			answerList = new Vector(5);
			for(int i = 0; i < answersVector.size(); i++)
			{
			   InstallData answer = (InstallData)answersVector.get(i);
			   answerList.add(answer.toString());
			}
			
			
			Manager.Out(new StringBuffer().append("question = ").append(question).toString());
			Message m;
			Poll p;

			int mask;
			boolean doArchive;
			String access;
			
			
			mask = iIMPropsUtil.getArchiveOptions(CurrentUserManager.getCurrentUserProperties());
			// Both the 8 bit and the 1 bit must be set: a mask of 9 gives "public", while 8 or 1
			// alone gives "none".
			doArchive = (mask & 8) != 0 && (mask & 1) != 0;
	
			if (doArchive) {
				access = "public";
			} else {
				access = "none";
			}


			// The current time in milliseconds, as a decimal string, is the poll's identifier.
			p = new Poll(Long.toString(System.currentTimeMillis()), question,
					answerList, chkCustom.isSelected(), "open", access);
			
			m = Manager._messageSession.createMessage();
			// The whole poll goes in as text through p.toString() in one part of the message.
			ClientMessageFactory.addPart(m, "application/x-iim-poll", p.toString());
		
			for (int i = 0; i < userList.size(); i++) 
			{
				
				// Every element must be a CollaborationPrincipal, or the cast throws
				// ClassCastException.
				m.addRecipient(((CollaborationPrincipal)userList.get(i)).getUID());
			}
			
					
			// The message, recipients, answers and poll all go to the status window created with
			// the send.
			ClientMessageFactory.sendAlertPollMsg(m, new MsgStatus(new java.awt.Point(10,10), m, userList, answerList, p));
			   
			return true;
		}
		catch (CollaborationException e)
		{
			// Only the stack trace is printed; the false result keeps the frame open.
			e.printStackTrace();
			return false;
		}
	}

	
	private final void removeListeners()
	{
		btnAddAnswer.removeActionListener(this);
		btnRmvAnswer.removeActionListener(this);
		btnEditRecipients.removeActionListener(this);
		lstRecipients.removeKeyListener(aSymKey);
	}
	
	/**
	 * Safe to reach from the window close event, the Escape key, cancel or a successful ok.
	 */
	public final void close()
	{		
		ApplicationManager.removeActiveObject(this);
		removeListeners();
		setVisible(false);
		dispose();
	}
	
	/**
	 * Buttons are matched by source first; the ok, cancel and help commands come from the dialog
	 * buttons panel.
	 */
	public void actionPerformed(java.awt.event.ActionEvent event)
	{
		Object object = event.getSource();
		String actionCommand = event.getActionCommand();
		if (object == btnAddAnswer)
		{
			handleAdd();
		}
		else if (object == btnRmvAnswer)
		{
			handleRemove();
		}
		else if (actionCommand == "ok")
		{
			// The frame closes only after the poll was sent.
			if (sendMsg())
			{
				close();
			}
		}
		else if (actionCommand == "cancel")
		{
				close();
		}
		else if (actionCommand == "help")
		{
			HelpManager.showHelp("polluser");
		}
		else if (object == btnEditRecipients)
		{
			handleAddUsers();
		}		
	}
	/**
	   Install data
   */
   class InstallData
   {
      /**
       * Shown as the answer text, because the list displays toString.
       */
      protected String   m_name;
      protected boolean  m_selected;
      public InstallData(String name, boolean selected) 
      {
         m_name = name;
         m_selected = selected;
      }
      public String getName()
	   {
	      return m_name;
	   }
	
	   public void setSelected(boolean selected)
	   {
	      m_selected = selected;
	   }
	
	   public void  invertSelected()
	   {
	      m_selected = !m_selected;
	   }
	
	   public boolean isSelected()
	   {
	      return m_selected;
	   }
     
      /**
       * Returns the answer text, which is both what the list shows and what sendMsg puts into the
       * poll.
       */
      public String toString()
      {
         return m_name;
      }
   }
	
	
    /**
     * JFrame calls this while it is being built, before this class's fields are set, so the
     * listener refers only to the frame.
     */
    protected JRootPane createRootPane()
    {
        java.awt.event.ActionListener actionListener = new java.awt.event.ActionListener()
	{
            public void actionPerformed(java.awt.event.ActionEvent actionEvent)
	    {
                PollUserCreation.this.close();
            }
        };
	
        JRootPane rootPane = new JRootPane();
        javax.swing.KeyStroke stroke = javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0);
        // Escape anywhere in the focused window closes the frame through close.
        rootPane.registerKeyboardAction(actionListener, stroke, javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
	

	private JPanel pnlContent;
	private javax.swing.JButton btnRmvAnswer;
	private javax.swing.JCheckBox chkCustom;
	private javax.swing.JList lstPollAnswers;
	private javax.swing.JScrollPane scrollPollAnswers;
	private javax.swing.JList lstRecipients;
	private javax.swing.JScrollPane scrollRecipients;
	private DialogButtonsPanel pnlButtons;
	private javax.swing.JLabel lblPollAnswers;
	private javax.swing.JButton btnEditRecipients;
	private javax.swing.JLabel lblPollQuestion;
	private com.meltatra.im.client.util.JFixedTextField txtPollQuestion;
	private javax.swing.JPanel pnlAnswerActions;
	private JLabel lblRecipients;
	private javax.swing.JButton btnAddAnswer;
	
	private static SafeResourceBundle pollUserCreationBundle = new SafeResourceBundle("com.meltatra.im.client.swing.poll.poll");


}

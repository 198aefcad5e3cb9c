/*
 * Builds a two-list Swing panel for choosing news channels: available topics on the left,
 * subscribed topics on the right, and add and remove buttons between them. The constructor lays
 * out the components from resource-bundle strings, loads the subscriptions from the server, puts
 * the alert topic id first, then builds the list models. refresh rebuilds the available list from
 * TopicManager's topics minus those already subscribed, and pushes both vectors into their models.
 * Buttons and double-clicks call addSubscription or removeSubscription, which update the shared
 * subscriptions vector, TopicManager and the subscription listeners, then call refresh.
 */
package com.meltatra.im.client.swing.topic;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.TopicManager;
import com.meltatra.im.client.swing.models.iIMListModel;
import com.meltatra.im.client.swing.models.iIMListRenderer;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SwingUtils;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.NewsChannel;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class
TopicSubscriptionPanel extends JPanel implements ActionListener {

	/**
	 * Entries are NewsChannel objects or the alert topic id; getChannelId turns either kind into
	 * an id string.
	 */
	private Vector subscriptions = new Vector(10);

	private iIMListModel subscriptionModel;

	private iIMListRenderer subscriptionListRenderer;

	/**
	 * Built by refresh, so it stays null until the constructor's first refresh call.
	 */
	private Vector topicList;

	private TopicSubscriptionPanel.SymMouse aSymMouse = new TopicSubscriptionPanel.SymMouse();

	private iIMListModel topicModel;

	private iIMListRenderer topicListRenderer;
    
	public
	TopicSubscriptionPanel() {
	
        // An empty bundle value becomes null, so Swing shows no tooltip instead of an empty one;
        // the same pattern repeats for each component below.
        setToolTipText( topicSubscriptionPanelBundle.getString( "TopicSubscriptionPanel_toolTipText" ).length() != 0 ? topicSubscriptionPanelBundle.getString( "TopicSubscriptionPanel_toolTipText" ) : null );
        this.setLayout(new GridBagLayout());
		setSize(384,344);
        pnlTopics.setToolTipText( topicSubscriptionPanelBundle.getString( "pnlTopics_toolTipText" ).length() != 0 ? topicSubscriptionPanelBundle.getString( "pnlTopics_toolTipText" ) : null );
        pnlTopics.setLayout(new GridBagLayout());
		add(pnlTopics, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 0), 0, 0));
		lblTopics.setLabelFor(lstTopics);
		// charAt(0) needs a non-empty mnemonic string in the bundle, or construction throws
		// StringIndexOutOfBoundsException.
		lblTopics.setDisplayedMnemonic( topicSubscriptionPanelBundle.getString( "lblTopics_text_M" ).charAt( 0 ) );
		lblTopics.setText( topicSubscriptionPanelBundle.getString( "lblTopics_text" ));
		lblTopics.setToolTipText( topicSubscriptionPanelBundle.getString( "lblTopics_toolTipText" ).length() != 0 ? topicSubscriptionPanelBundle.getString( "lblTopics_toolTipText" ) : null );
        lblTopics.setLabelFor(lstTopics);
		pnlTopics.add(lblTopics, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
		scrTopics.setOpaque(true);
		scrTopics.setToolTipText( topicSubscriptionPanelBundle.getString( "scrTopics_toolTipText" ).length() != 0 ? topicSubscriptionPanelBundle.getString( "scrTopics_toolTipText" ) : null );
        pnlTopics.add(scrTopics, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
		lstTopics.setToolTipText( topicSubscriptionPanelBundle.getString( "lstTopics_toolTipText" ).length() != 0 ? topicSubscriptionPanelBundle.getString( "lstTopics_toolTipText" ) : null );
        scrTopics.setViewportView(lstTopics);
		lstTopics.setBounds(0, 0, 118, 310);
        pnlButtons.setToolTipText( topicSubscriptionPanelBundle.getString( "pnlButtons_toolTipText" ).length() != 0 ? topicSubscriptionPanelBundle.getString( "pnlButtons_toolTipText" ) : null );
        pnlButtons.setLayout(new GridBagLayout());
		add(pnlButtons, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 2, 0, 2), 0, 0));
		// remove button
		SwingUtils.setupButton(btnRemoveTopic, topicSubscriptionPanelBundle, "btnRemoveTopic_text", "btnRemoveTopic_text_M", "btnRemoveTopic_actionCommand", "btnRemoveTopic_toolTipText");
		pnlButtons.add(btnRemoveTopic, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// add button
		SwingUtils.setupButton(btnAddTopic, topicSubscriptionPanelBundle, "btnAddTopic_text", "btnAddTopic_text_M", "btnAddTopic_actionCommand", "btnAddTopic_toolTipText");		
        pnlButtons.add(btnAddTopic, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
        pnlSubscribe.setToolTipText( topicSubscriptionPanelBundle.getString( "pnlSubscribe_toolTipText" ).length() != 0 ? topicSubscriptionPanelBundle.getString( "pnlSubscribe_toolTipText" ) : null );
        pnlSubscribe.setLayout(new GridBagLayout());
		add(pnlSubscribe, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0, 0));
		lblSubscribe.setText( topicSubscriptionPanelBundle.getString( "lblSub_text" ) );
        lblSubscribe.setLabelFor(lstSubscribed);
		lblSubscribe.setDisplayedMnemonic( topicSubscriptionPanelBundle.getString( "lblSub_text_M" ).charAt( 0 ) );
		lblSubscribe.setToolTipText( topicSubscriptionPanelBundle.getString( "lblSub_toolTipText" ).length() != 0 ? topicSubscriptionPanelBundle.getString( "lblSub_toolTipText" ) : null );
        lblSubscribe.setLabelFor(lstSubscribed);
		pnlSubscribe.add(lblSubscribe, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
		scrSubscribe.setOpaque(true);
		scrSubscribe.setToolTipText( topicSubscriptionPanelBundle.getString( "scrSub_toolTipText" ).length() != 0 ? topicSubscriptionPanelBundle.getString( "scrSub_toolTipText" ) : null );
        pnlSubscribe.add(scrSubscribe, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));
		lstSubscribed.setToolTipText( topicSubscriptionPanelBundle.getString( "lstSubscribed_toolTipText" ).length() != 0 ? topicSubscriptionPanelBundle.getString( "lstSubscribed_toolTipText" ) : null );
        scrSubscribe.setViewportView(lstSubscribed);
		lstSubscribed.setBounds(0, 0, 148, 310);

		// Replaces the empty vector the field was created with.
		subscriptions = Manager.getVectorFromArray(TopicManager.getSubscribedTopicsFromServer(""));
		// The alert id goes in at index 0, so it heads the subscribed list.
		subscriptions.add(0, TopicManager.ID_TOPIC_ALERT_ID);

		// Vector.clone is shallow: the snapshot has its own list but shares its elements with
		// subscriptions.
		old_list=(Vector)subscriptions.clone();
		
		// Runs before either model exists; refresh's null checks skip the model updates here, and
		// it sets topicList, which the topic model below needs.
		refresh();

		subscriptionModel = new iIMListModel(lstSubscribed, subscriptions);
		subscriptionListRenderer = new iIMListRenderer(subscriptionModel);
		lstSubscribed.setCellRenderer(subscriptionListRenderer);
        lstSubscribed.setModel(subscriptionModel);

		topicModel = new iIMListModel(lstTopics, topicList);
		topicListRenderer = new iIMListRenderer(topicModel);
		lstTopics.setCellRenderer(topicListRenderer);
        
		lstTopics.setModel(topicModel);
		lstTopics.addMouseListener(aSymMouse);
		lstSubscribed.addMouseListener(aSymMouse);

		
		
		btnRemoveTopic.addActionListener(this);
		btnAddTopic.addActionListener(this);
		
		Insets ins = new Insets(0, 0, 0, 0);
		btnRemoveTopic.setMargin(ins);
		btnAddTopic.setMargin(ins);

		lstSubscribed.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		lstTopics.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// The server fetch is queued on Manager.worker, so the panel first shows whatever
		// TopicManager already holds.
		Manager.worker.addRunnable(new RefreshTopicsThread());
        
	}

	public final void
	refresh()   {

	  lstSubscribed.getSelectionModel().clearSelection();
      lstTopics.getSelectionModel().clearSelection();

	
	  // Uses the topics TopicManager holds now; only RefreshTopicsThread fetches new ones from the
	  // server.
	  NewsChannel []tmp = TopicManager.getTopics();

      topicList = Manager.getVectorFromArray(tmp);

      Vector subscriptionsWithoutAlert = new Vector(subscriptions);
      // Vector.remove returns true only when the alert id was present, which decides where the
      // alert entry belongs.
      boolean subscribed_to_alert = subscriptionsWithoutAlert.remove(TopicManager.ID_TOPIC_ALERT_ID);

      // drop topics that are already subscribed from the available list
      for (int n=0; n<tmp.length; n++) {
        Iterator i = subscriptionsWithoutAlert.iterator();
        while (i.hasNext())  {
          // The cast needs every remaining subscription to be a NewsChannel, since the alert id
          // was taken out above.
          NewsChannel c = (NewsChannel) i.next();
          if (c.getDestination().equals(tmp[n].getDestination())) {
            // Removes the subscribed object, not tmp[n], so the available list drops an entry only
            // if it holds an element equal to that object.
            topicList.remove(c);
            break;
          }
        }
      }

      // The alert id is offered at the top of the available list only while it isn't subscribed.
      if (!subscribed_to_alert)  {
        topicList.add(0, TopicManager.ID_TOPIC_ALERT_ID);
      }

	  
	  if (topicModel != null)  {
        topicModel.changed(topicList);
	  }

      if (subscriptionModel != null) {
        subscriptionModel.changed(subscriptions);
      }

	}

	class
	RefreshTopicsThread implements Runnable {

		public void
		run() {
			TopicManager.getTopicsFromServer(CurrentUserManager.getCurrentUserServer());
			// refresh touches Swing components, so it is posted to the event dispatch thread once
			// the fetch is done.
			SwingUtilities.invokeLater(new Runnable() {

				public void
				run() {

					refresh();

				}

			});
		}
	}

	private final void
	addSubscription() {

		if (lstTopics.isSelectionEmpty()) {
			return;
		}

		// getSelectedIndex returns -1 when nothing is selected, which the second guard catches.
		int n = lstTopics.getSelectedIndex();
		if (n < 0) return;

		Object   topic   = topicModel.getElementAt(n);

		String displayName = getChannelId(topic);

		// Compares by channel id, not by object. For example, if a subscribed entry has
		// destination "a" and the selected topic also has "a", the method does nothing.
		boolean isSubscribed=false;
		Iterator i = subscriptions.iterator();
		for (; i.hasNext();) {
			String tmp = getChannelId(i.next());
			if (tmp.equals(displayName)) {
                isSubscribed=true;
				break;
			}
		}
		if(!isSubscribed){

		// The vector is updated before the server call, so the catch block must undo it.
		subscriptions.addElement(topic);
		topicList.remove(topic);
        // Starts empty so the failure message has a value even if the id lookup never finishes.
        String topicName = "";
        try  {
          topicName = getChannelId(topic);
          TopicManager.addSubscribedTopic(topicName);
          subscriptionModel.changed();
          // Type 0 marks an add here; removeSubscription uses 1.
          iIM.fireSubscriptionListeners(topicName, 0, null);
        } catch (CollaborationException e)  {
          System.out.println("Failed to subscribe to topic: "+topicName+" - "+e.getMessage());
          e.printStackTrace();
          // Undoes the add on failure. topicList isn't restored by hand because the refresh below
          // rebuilds it.
          subscriptions.remove(topic);
          TopicManager.clearCachedTopic(topicName);
          JOptionPane.showMessageDialog(this, topicSubscriptionPanelBundle.getString( "This_topic_has_been_removed"));
        }

		refresh();

		}

	}

	private final void
	removeSubscription() {

		if (lstSubscribed.isSelectionEmpty())   {
			return;
		}

		int n = lstSubscribed.getSelectedIndex();
		if (n < 0) return;

		// Indexes subscriptions directly, so the list's display order must match the vector's
		// order.
		Object o = subscriptions.elementAt(n);

		String topicID = getChannelId(o);
		// Listeners are told before the entry leaves the vector and TopicManager.
		iIM.fireSubscriptionListeners(topicID,1,null);

		subscriptions.removeElementAt(n);

		TopicManager.removeSubscribedTopic(topicID);


		refresh();

	}

	public final void
	close() {
		// Detaches every listener this panel added, so after close its buttons and lists no longer
		// change subscriptions.
		btnRemoveTopic.removeActionListener(this);
		btnAddTopic.removeActionListener(this);
		lstTopics.removeMouseListener(aSymMouse);
		lstSubscribed.removeMouseListener(aSymMouse);
	}

	/**
	 * Returns one id per entry, in list order, including the alert id while it is subscribed.
	 */
	public String []
	getSubscriptions() {
		String [] ret = new String[subscriptions.size()];
		for (int i=0; i<subscriptions.size(); i++) {
			ret[i] = getChannelId(subscriptions.get(i));
		}
		return ret;
	}

	/**
	 * A NewsChannel gives its destination. Any other value is cast to String, so non-String
	 * entries throw ClassCastException and null returns null.
	 */
	private String
	getChannelId(Object channel) {
		if (channel instanceof NewsChannel) {
			return ((NewsChannel) channel).getDestination();
		}
		return (String) channel;
	}
	JPanel pnlTopics = new JPanel();

	JLabel lblTopics = new JLabel();

	JScrollPane scrTopics = new JScrollPane();

	JList lstTopics = new JList();

	JPanel pnlButtons = new JPanel();

	JButton btnRemoveTopic = new JButton();

	JButton btnAddTopic = new JButton();

	JPanel pnlSubscribe = new JPanel();

	JLabel lblSubscribe = new JLabel();

	JScrollPane scrSubscribe = new JScrollPane();

	JList lstSubscribed = new JList();

	@Override
	public void
	actionPerformed(ActionEvent event) {
		// The wait cursor covers the whole call, including the server requests, which run on the
		// event thread.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		if (event.getSource() == btnRemoveTopic) {
			removeSubscription();
		} else if (event.getSource() == btnAddTopic) {
			addSubscription();
		}
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	class
	SymMouse extends java.awt.event.MouseAdapter {

		@Override
		public void
		mouseClicked(java.awt.event.MouseEvent event) {
			if (event.getSource() == lstSubscribed) {
				// The first click of a double-click selects the row, so the shared methods find a
				// selection.
				if (event.getClickCount() > 1)   {
					removeSubscription();
				}
			} else if (event.getSource() == lstTopics)   {
				if (event.getClickCount() > 1)  {
					addSubscription();
				}
			}
		}
	}
	
	Vector old_list= new Vector();

    /**
     * Static, so every panel shares one bundle, and it is ready before any constructor reads
     * tooltips and labels.
     */
    static SafeResourceBundle topicSubscriptionPanelBundle = new SafeResourceBundle( "com.meltatra.im.client.swing.topic.topic" );
}

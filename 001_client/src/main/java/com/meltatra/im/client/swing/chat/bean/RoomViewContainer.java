/*
 * Hosts each open chat room as a tab in a RoomFrame. It keeps the tab pane, the views vector and
 * the room_ids vector in step, so that one index names the same room in all three. Rooms enter
 * through addNewRoom or addNewChatRoom and leave through removeTab, which may ask the user to
 * confirm and hands off to close once the last tab is gone. Frame actions are forwarded to the
 * selected tab's RoomView. RoomView reports back through newRoomViewEvent, which drives tab
 * alerts, title refreshes, new chats and incoming attachments. Tab switches arrive at
 * stateChanged, which resyncs the frame's title, default button and menu state.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.iIM;
import com.meltatra.im.client.manager.ApplicationManager;
import com.meltatra.im.client.manager.BuddyListManager;
import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.HelpManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.AddMsg;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.dialogs.MessageBox;
import com.meltatra.im.client.swing.dialogs.MessageBoxListener;
import com.meltatra.im.client.util.CloseButtonTabbedPane;
import com.meltatra.im.client.util.Orientation;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.StickyFileChooser;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.util.FileUtility;
import com.sun.im.service.util.StringUtility;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RoomViewContainer extends JPanel
  implements RoomViewUIListener, ChangeListener, ActionListener, PropertyChangeListener {

  static SafeResourceBundle chatPanelBundle = Chat.chatPanelBundle;
  /**
   * Parallel to room_ids and to the tab order: index i holds the RoomView whose conference address
   * is room_ids[i]. Every add and remove touches all three at the same index.
   */
  private Vector views = new Vector(5);
  /**
   * Conference destination strings, searched with indexOf to turn a room id into a tab index; -1
   * means the room has no tab here.
   */
  private Vector room_ids = new Vector(5);

  private JFrame _parentFrame;
  private RoomFrame _roomFrame;
  /**
   * Tab to flag with an alert. newRoomViewEvent writes it just before queuing
   * _msgReciveAlertRunnable, and that runnable reads it later on the event thread.
   */
  private int tabIndex;
  private MsgReciveAlertRunnable _msgReciveAlertRunnable;
  private final int NUM_TITLE = 3;
  /**
   * Attachment messages held back while MESSAGE_OPEN is set. checkMessageQueue takes them out one
   * per call, oldest first.
   */
  public Vector msgQueue = new Vector(2);
  public boolean MESSAGE_OPEN = false;



  /** Creates new form RoomViewContainer */
  public RoomViewContainer(JFrame _parentFrame) {
    this._parentFrame = _parentFrame;
    // The parent must be a RoomFrame; any other JFrame fails this cast.
    this._roomFrame = (RoomFrame) _parentFrame;
    initComponents ();
  }

  CloseButtonTabbedPane tabs;

  private void initComponents () {
    tabs = new CloseButtonTabbedPane();
    // Close requests from the tab pane arrive as a "close" property change and are handled in
    // propertyChange.
    tabs.addPropertyChangeListener("close", this);
    tabs.getAccessibleContext().setAccessibleDescription(com.meltatra.im.client.swing.chat.bean.RoomViewContainer.chatPanelBundle.getString("Tabs_labelled_With_Room_Names"));

        setLayout(new BorderLayout(0, 0));

        setSize(405, 270);
        add("Center", tabs);
        tabs.addChangeListener(this);
	Orientation.apply(this);
	}

  /**
   * Acts on whichever tab is currently selected, through removeTab(), which asks for confirmation.
   */
  public void propertyChange( PropertyChangeEvent pce ) {
	      if ("close".equals(pce.getPropertyName())) {
		removeTab();
	      }
  }

  public RoomFrame getRoomFrame () {
    return _roomFrame;
  }

  public void setInviteList (CollaborationPrincipal inv[], String roomid) {
    RoomView v;
    // Unknown room ids are ignored. Otherwise the invite list is set and then the tab title and
    // the frame title are refreshed.
    int n = room_ids.indexOf(roomid);
    if (n<0) return;

    v = (RoomView)views.elementAt(n);
    v.setInviteList (inv);
    updateTabAt(n);
  }

  public void showInviteMsg (String rid, Message m)
  throws CollaborationException {
    RoomView v = getRoomViewFromConfID (rid);
    v.showInviteMsg (m);
  }

  private RoomView getRoomViewFromConfID (String confAddress) {
    // Returns null when the address has no tab, for example after the room was removed.
    int n = room_ids.indexOf(confAddress);
    if (n<0) return null;
    return (RoomView)views.elementAt(n);
  }

  private RoomView getSelectedRoomView () {
    // Relies on the tab index equalling the views index; -1 means no tab is selected.
    int sel = tabs.getSelectedIndex();
    if (sel < 0) return null;
    RoomView pnl = (RoomView)views.elementAt(sel);
    return pnl;
  }

  /**
   * Sets the frame title
   *
   */
  private void setRoomFrameTitle (String title) {
    _parentFrame.setTitle (title);
	_parentFrame.getAccessibleContext().setAccessibleDescription(title);
	this.getAccessibleContext().setAccessibleDescription(title);
  }

  /**
   * Adds a tab for the given conference name
   */
  public void addNewRoom(Conference conf, boolean is_conf, Message inviteMsg)
  throws CollaborationException {
    Manager.Out ("RoomViewContainer.addNewRoom() called: " + conf.getDestination() );
    RoomView rv = new RoomView(_parentFrame, this, conf, is_conf,
    inviteMsg);
    rv.addRoomViewUIListener (this);
    String title = rv.getRoomTitle();
    // The view is appended to both vectors before tabs.add. A change event raised while the tab is
    // added can then already find it at the selected index in stateChanged.
    views.addElement(rv);
    room_ids.addElement(conf.getDestination());
    tabs.add(rv, title);
    setRoomFrameTitle(title);
    setVisible(true);
    _parentFrame.setVisible(true);
    // init runs only after the tab is in place and the frame has been made visible.
    rv.init();
  }

    public void addNewRoom(Conference conf, boolean is_conf)
    throws CollaborationException {
	addNewRoom(conf, is_conf, null);
    }

    public Conference addNewChatRoom(String server, boolean is_conf) throws CollaborationException {
	// A null conference lets RoomView create its own. That conference is read back to key room_ids
	// and returned to the caller. Unlike addNewRoom, this method leaves the frame title unchanged.
	RoomView rv = new RoomView(_parentFrame, this, null, is_conf, null);
	rv.addRoomViewUIListener (this);
	Conference conf = rv.getConference();


	String title = rv.getRoomTitle();
	views.addElement(rv);
	room_ids.addElement(conf.getDestination());
	tabs.add(rv, title);
	setVisible(true);
	_parentFrame.setVisible(true);
	rv.init();

	return conf;
    }


  public Vector getRoomViews () {
    return views;
  }

  /**
   * Returns the room view of the selected tab
   */
  public RoomView getActiveRoomView() {
    if (tabs.getSelectedIndex() > -1 ) {
      return (RoomView) views.get(tabs.getSelectedIndex());
    }
    else {
      return null;
    }
  }

  /**
   * Informs all room views of a new local message
   */
  public void localStatusMessage (String msg) {
    for (int i = 0; i < views.size(); i++) {
      RoomView pnl = (RoomView)views.elementAt(i);
      pnl.displayMessage (msg);
    }
  }

  public void setRoomFocus (String id) {
   int n = room_ids.indexOf(id);
   // Unknown ids leave the selection unchanged.
   if (n < 0) return;

   tabs.setSelectedIndex (n);
  }

  public void setblinkActiveView(boolean blink){
      // Reads the view from the tab pane rather than from views; both hold the same object at the
      // same index.
      if(tabs.getSelectedIndex() >-1){
          ((RoomView)tabs.getComponentAt(tabs.getSelectedIndex())).setBlink(blink);
      }
  }

  /**
   * Asks the user to confirm closing the chat
   * @return true if the user declined
   */
  private boolean showConfirmDialog(){
	  String msg = chatPanelBundle.getString("Are_you_sure_you_want_to_close_chat");
	  String title = chatPanelBundle.getString("close_chat_title");
	  int k = JOptionPane.showConfirmDialog(this, msg, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	  // Any answer but Yes counts as declined, including closing the dialog.
	  if (k!=JOptionPane.YES_OPTION){
	      return true;
	  }
	  return false;

  }

  /**
   * Removes one tab
   * @return true if the tab has been removed
   */
  public boolean removeTab(RoomView pnl, boolean confirm) {
    int index = views.indexOf(pnl);
    Manager.Out ("RoomViewContainer.removeTab(): About to remove tab: " + index);
    // A view that is not in this container counts as already removed, so the method reports
    // success.
    if (index < 0) return true;

    if (confirm) {
      // if user is active or send button enabled, show confirmation dialog
      if ((pnl.isActive() && pnl.getParticipantList().length >= 2) ||
	pnl.getRoomEditorViewContainer().getBean().isSendButtonEnabled()) {

	if (showConfirmDialog()){
	    return false;
	  }
	// else attempt to close
      }
      // check whether another participant is still typing
      else if (pnl.isSomeoneElseThanMeTyping()) {
	// Only an explicit No keeps the tab. Yes, or closing the dialog, goes on to close it.
	int n = JOptionPane.showConfirmDialog(this,chatPanelBundle.getString("A_user_may_still_be_typing"),
					      chatPanelBundle.getString("User_Still_Typing"), JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
	// if user selects no, return without doing anything
	if (n == JOptionPane.NO_OPTION){
	  Manager.Out ("RoomViewContainer: NO_OPTION chosen");
	  return false;
	}
      }
    }
    // The room is closed before its entries go, and the same index is then removed from both
    // vectors and the tabs.
    pnl.close();
    views.removeElementAt(index);
    room_ids.removeElementAt(index);
    tabs.removeTabAt (index);

    // Removing the last view hands off to close(false), which finds no views left, hides and
    // unregisters the frame, and returns true.
    if (views.size() < 1) {
      return close(false);
    }
    else {
      // The tab that is now selected is marked as read, gets the frame's default button and
      // supplies the frame title.
      tabs.setAlertAt(tabs.getSelectedIndex(), false);
      if (tabs.getSelectedComponent() instanceof RoomView) {
	RoomView rv = (RoomView)tabs.getSelectedComponent();
	_parentFrame.getRootPane().setDefaultButton(rv.getRoomEditorViewContainer().getDefaultButton());
        try {
		setRoomFrameTitle (rv.getRoomFrameTitle());
	}
	catch (com.sun.im.service.CollaborationException e) {
		// A failure reading the title is printed, and the previous frame title stays in place.
		e.printStackTrace();
	}
      }
    }

    return true;
  }



  /**
   * Updates the current selected tab
   */
  private final void updateSelectedTab () {
    int index = tabs.getSelectedIndex ();
    if (index < 0) return;
    updateTabAt (index);
  }

  private final void updateTabAt (int index) {
    try {
      // Skipped while the container is hidden. Any exception from the view is logged and
      // swallowed, so a title refresh never throws to its caller.
      if (!isVisible()) return;
      if (index < 0) return;
      RoomView pnl = null;
      // An index past the end of views leaves pnl null, and the method returns.
      if ( index < views.size() )
	pnl = (RoomView)views.elementAt(index);

      if (pnl == null) return;
      String title = pnl.getRoomTitle();
      tabs.setTitleAt(index, title);
      setRoomFrameTitle (pnl.getRoomFrameTitle());
    }
    catch (Exception e) {
      Manager.Out("Exception e:" + e);
    }
  }



  public final void changeModeratedTabTitleOn ( RoomView rv) {

     // Appends the localized moderated marker to both the frame title and rv's tab title. The tab
     // is renamed only when iIMPropsUtil.getChatTab is true for the current user's properties. The
     // frame title changes only when rv's tab is selected.
     int index = views.indexOf(rv);
     StringBuffer title = new StringBuffer(_parentFrame.getTitle());
     StringBuffer tabTitle = new StringBuffer(tabs.getTitleAt(index));
     title.append(chatPanelBundle.getString("ChatFrame_Moderated"));
     tabTitle.append(chatPanelBundle.getString("ChatFrame_Moderated"));
     if (iIMPropsUtil.getChatTab(CurrentUserManager.getCurrentUserProperties())) {
       tabs.setTitleAt(index, tabTitle.toString());
     }
     if (index == tabs.getSelectedIndex()) {
       setRoomFrameTitle(title.toString());
     }
  }

  public final void changeModeratedTabTitleOff (  Conference r, RoomView rv) {
     // Sets both titles back to the conference's display name, under the same two conditions as
     // changeModeratedTabTitleOn.
     int index = views.indexOf(rv);
    String title = r.getDisplayName();
    String tabTitle = r.getDisplayName();

    if (iIMPropsUtil.getChatTab(CurrentUserManager.getCurrentUserProperties())) {
      tabs.setTitleAt(index, tabTitle);

    }
    if (index == tabs.getSelectedIndex()) {
      setRoomFrameTitle(title);
    }
  }





  /**
   * Closes the chat frames
   *
   */
  public synchronized boolean close(boolean validate) {
    Manager.Out("   DEBUG CHAT: Closing Chat Frame", true);
    // A single room goes through removeTab, so validate gives the per-room checks. Removing that
    // room re-enters close(false), which does the cleanup. The cleanup below then runs again on
    // the vectors, which are already empty.
    if (views.size() == 1) {
      RoomView rv = (RoomView)views.get(0);
      if (!removeTab(rv, validate) ) return false;
    }
    else {
      // With several rooms, one close-all prompt replaces the per-room checks, and removeTab is
      // then called with confirmation off.
      if (validate) {
	String msg = chatPanelBundle.getString("Are_you_sure_you_want_to_close_all_chat");
	String title = chatPanelBundle.getString("Close_All_Sessions");
	int op = JOptionPane.showConfirmDialog(this, msg,title, JOptionPane.YES_NO_OPTION);
	if ( op !=JOptionPane.YES_OPTION ){
	  return false;
	}
      }

      //loop the views and remove them
      RoomView[] tmp = new RoomView[views.size()];
      // A copy is taken because removeTab deletes from views, which would shift the indexes under
      // a loop over views itself.
      views.copyInto(tmp);
      for (int n = 0 ; n < tmp.length ; n++)
      {
        RoomView p = tmp[n];
        // The last removal empties views, so it also runs close(false) before this loop ends.
        removeTab(p,false);
      }
      tmp = null;
    }

    // cleanup
    views.removeAllElements();
    room_ids.removeAllElements();
    setVisible(false);
    _parentFrame.setVisible(false);
    ApplicationManager.removeActiveObject(_parentFrame);

    // close the frame itself when chats are not shown in tabs
    if(!iIMPropsUtil.getChatTab(CurrentUserManager.getCurrentUserProperties())){
      _roomFrame.close();
    }
    return true;
  }

  /**
   * Starts a new chat with the given users
   */
  private final void handleChat(String uids[]) {

    try {
      // Ids that cannot be resolved give null, and the request is dropped. A failure to start the
      // chat is printed and logged.
      CollaborationPrincipal nu[] = UserCache.getPrincipal(uids);
      if (nu == null) return;


      iIM._chat.startNewChat (nu);

    }
    catch (CollaborationException e) {
      e.printStackTrace();
      Manager.Out("Exception e:" + e);
    }
  }



  private final void handleAlert(String uids[]){
      CollaborationPrincipal nu[] = UserCache.getPrincipal(uids);
      if (nu == null) return;
      // AddMsg receives, as Vectors, the chosen users and the principals for every buddy list ID.
      CollaborationPrincipal allUsers[] = UserCache.getPrincipal(BuddyListManager.getAllElementsIDs());
      new AddMsg(Manager.getVectorFromArray(nu),Manager.getVectorFromArray(allUsers),1);


  }

  public void actionPerformed (ActionEvent ev) {
    String actionCommand = ev.getActionCommand();
    // "cancel" closes every room after confirmation; "help" opens the chat help topic.
    if (actionCommand == "cancel") {
      close(true);
    }

    else if (actionCommand == "help") {
      HelpManager.showHelp("chat");
    }
  }

  /**
   * From here to setShowTimeStamp, each method forwards to the selected tab's RoomView. With no
   * tab selected it does nothing, or returns false, or null for getModerateText.
   */
  public void sendMessage () {
    RoomView pnl = getSelectedRoomView();
    if (pnl != null) pnl.sendMessage();
  }

  public void inviteOthers () {
    try {
      RoomView pnl = getSelectedRoomView();
      if (pnl != null) pnl.showInviteDialog();
    }
    catch (CollaborationException e) {
      Manager.Out("Exception e:" + e);
    }
  }

  public void setSubject () {
    RoomView pnl = getSelectedRoomView();
    if (pnl != null) pnl.setSubject();
  }

  public void save() {
  	RoomView pnl = getSelectedRoomView();
    if (pnl != null) pnl.save();
  }


  public void print() {
  	RoomView pnl = getSelectedRoomView();
    if (pnl != null) pnl.print();
  }

  public void viewSource() {
  	RoomView pnl = getSelectedRoomView();
    if (pnl != null) pnl.viewSource();
  }

  public void sideChat() {
  	RoomView pnl = getSelectedRoomView();
    if (pnl != null) pnl.handleChat();
  }


  public void alert() {
  	RoomView pnl = getSelectedRoomView();
    if (pnl != null) pnl.handleAlert();
  }

  public boolean hasWriteAccess() {
  	RoomView pnl = getSelectedRoomView();
    if (pnl != null) return pnl.hasWriteAccess();
    return false;
  }
  public boolean isModetared() {
  	RoomView pnl = getSelectedRoomView();
    if (pnl != null) return pnl.isModetared();
    return false;
  }


  public boolean removeTab(){
  	RoomView pnl = getSelectedRoomView();
    if (pnl != null) return removeTab(pnl, true);
    return false;
  }

  public boolean isToolBarVisible() {
    RoomView pnl = getSelectedRoomView();
    if (pnl != null) return pnl.isToolBarVisible();
    return false;
  }

  public boolean isModerateEnabled(){
    RoomView pnl = getSelectedRoomView();
    if (pnl != null) return pnl.isModerateEnabled();
    return false;
  }

  public String getModerateText(){
    RoomView pnl = getSelectedRoomView();
    if (pnl != null) return pnl.getModeratedText();
    return null;
  }


  public void showToolBar(boolean b) {
    RoomView pnl = getSelectedRoomView();
    if (pnl != null){
      pnl.showToolBar(b);
    }
  }

  public void showParticipantList(boolean b) {
    RoomView pnl = getSelectedRoomView();
    if (pnl != null){
      pnl.showParticipantList(b);
    }
  }

  public void moderate() {
    RoomView pnl = getSelectedRoomView();
    if (pnl != null){
      pnl.moderate();
    }
  }

  public void clearText(){
    RoomView pnl = getSelectedRoomView();
    if (pnl != null){
      pnl.clearText();
    }
  }

  public boolean  isSelected(){
    RoomView pnl = getSelectedRoomView();
    if (pnl != null){
      return pnl.isSelected();
    }
   return false;
  }

  public void addContacts(){
    RoomView pnl = getSelectedRoomView();
    if (pnl != null){
      pnl.addContacts();
    }
  }

  public void attach(){
    RoomView pnl = getSelectedRoomView();
    if (pnl != null){
      pnl.attach();
    }
  }

  public void setShowTimeStamp(boolean b){
  	RoomView pnl = getSelectedRoomView();
    if (pnl != null){
      pnl.setShowTimeStamp(b);
    }
   
  }
  
  

  /**
   * Runs on each tab selection change. It refreshes the titles, clears the new tab's alert, moves
   * the frame's default button to that room's editor and resets its send button. It also
   * recomputes the Tools, moderate and subject menu states and turns the edit items off on every
   * switch.
   */
  public void stateChanged (ChangeEvent event) {
    updateSelectedTab();
    boolean enable = isSelected();
    
    _roomFrame.setToolsMenu(enable);
    _roomFrame.setEditItemsEnabled(false);
    int selecetedIndex = tabs.getSelectedIndex();
    if (selecetedIndex >= 0) {
      tabs.setAlertAt(selecetedIndex, false);
    }
    if (tabs.getSelectedComponent() instanceof JComponent) {
	((JComponent)tabs.getSelectedComponent()).requestDefaultFocus();


      if (tabs.getSelectedComponent() instanceof RoomView) {
	RoomView rv = (RoomView)tabs.getSelectedComponent();
	
	_parentFrame.getRootPane().setDefaultButton(rv.getRoomEditorViewContainer().getDefaultButton());
	rv.getRoomEditorViewContainer().getBean().resetSendButton();
	_roomFrame.setModeratedMenuItemEnabled(isModerateEnabled());
	_roomFrame.setModeratedMenuItemText(getModerateText());	
	// Subject editing needs both a conference room and write access in it.
	_roomFrame.setSubjectMenuItemEnabled(rv.isConference() && hasWriteAccess());
      }
    }
  }

  public void newRoomViewEvent (RoomViewUIEvent ev) {
      switch (ev.getType()) {
	  // Both blink events schedule an alert icon for the source tab on the event thread; the
	  // runnable skips it when that tab is selected. Only EV_START_BLINK also flashes the frame.
	  case RoomViewUIEvent.EV_STOP_BLINK :
	    tabIndex = tabs.indexOfComponent((RoomView)ev.getSource());
	      if(_msgReciveAlertRunnable == null){
		_msgReciveAlertRunnable = new MsgReciveAlertRunnable();
	      }
	      SwingUtilities.invokeLater(_msgReciveAlertRunnable);
	      break;

	case RoomViewUIEvent.EV_START_BLINK :
	    tabIndex = tabs.indexOfComponent ((RoomView) ev.getSource());
	    if(_msgReciveAlertRunnable == null){
		_msgReciveAlertRunnable = new MsgReciveAlertRunnable();
	    }
	    SwingUtilities.invokeLater (_msgReciveAlertRunnable);
	    _roomFrame.flashOnce();
	    break;

	case RoomViewUIEvent.EV_EXIT_ROOM :
	    // exit chat room
	    RoomView rv = (RoomView)ev.getSource();
	    removeTab(rv, true);
	    break;

	case RoomViewUIEvent.EV_UPDATE_VIEW :
	    // update view
	    int n = room_ids.indexOf(ev.getRoomId());
	    // Rooms that are no longer present end the method without an update.
	    if (n<0) return;
	    updateTabAt(n);
	    break;

	case RoomViewUIEvent.EV_NEW_CHAT :
	    // handle new chat request
	    handleChat(ev.getUserList());
	    break;

	case RoomViewUIEvent.EV_ALERT :
	    handleAlert(ev.getUserList());
	    break;

	case RoomViewUIEvent.EV_RECEIVE_ATTACHMENT :
	    // Attachments are handled only when Manager.ALLOW_ATTACHMENTS is set, and the event's
	    // object must be a Message.
	    if (Manager.ALLOW_ATTACHMENTS) handleAttachment ((Message) ev.getMsgObject());
	    break;
      }
  }

  private final synchronized void handleAttachment (Message m) {
  	try {
    	MessagePart[] mp = m.getParts();

    	// Messages with at most one part are skipped, as are messages sent by the current user.
    	// While MESSAGE_OPEN is set, further messages wait in msgQueue for checkMessageQueue. Any
    	// exception is logged and dropped.
    	if (mp.length <= 1) {
        	return;
        }

    	if (CurrentUserManager.isCurrentUserID(m.getOriginator())) return;

    	Manager.Out("   DEBUG CHAT: handleAttachment ", true);
    	if (MESSAGE_OPEN) {
        	msgQueue.addElement(m);
        } else {
            MESSAGE_OPEN = true;
            queueEmbeddedFile(m);
            MESSAGE_OPEN = false;
        }
    } catch (Exception e) {
    	Manager.Out("Exception e:" + e);
    }
  }

  public final void queueEmbeddedFile(Message m) throws Exception {
  }

/*Takes the first queued message out of the queue and processes it*/
  public final synchronized void checkMessageQueue()
  {
    Message m=null;
    try{
      // An empty queue returns at once. Each call takes only the oldest message, so draining the
      // queue takes one call per message.
      if(msgQueue.size()==0)
	return ;

      m = (Message) msgQueue.firstElement();
      msgQueue.removeElementAt(0);

      queueEmbeddedFile(m);

    }catch(Exception exp){
	  Manager.Out("Exception e:" + exp);
    }
  }

  //wrapper class holding the file data needed when a button of the
  //handleEmbeddedFile message box is pressed
  class MessageBoxListenerImpl implements MessageBoxListener
  {
    String file;
    byte[] content;

    public MessageBoxListenerImpl(String file , byte[] content)
    {
      this.file = file;
      this.content = content;
    }

    /**
     * Button 0 launches the file and falls back to the save dialog if launching throws. Button 1
     * saves the file. Any other button returns true. False comes back only when the save chooser
     * is cancelled.
     */
    public boolean actionPerformed(int button)
    {
      if(button==0)
      {
	try
	{
		Manager.launchFile(file,content);
	}
	catch(Exception x)
	{
	    JOptionPane.showMessageDialog(_parentFrame, RoomViewContainer.chatPanelBundle.getString("Could_not_open_attachment"));
	    Manager.Out(x.getMessage());
	  return saveEmbeddedFile(file,content);
	}
	return true;
      }

      if(button==1)
	return saveEmbeddedFile(file,content);

      return true;
    }

  }

  /**
   * The localized texts use __MACRO__ for the sender's display name, and the message text also
   * uses __MACRO1__ for the file name. The Open button is offered only when
   * Manager.isFileLaunchable accepts the name; otherwise null is passed in its place.
   */
  public final void handleEmbeddedFile(String s, byte b[], CollaborationPrincipal cp){
    Manager.Out("   DEBUG CHAT: handleEmbeddedFile ");
    String msg = chatPanelBundle.getString("You_have_been_sent_the_file");

    // Modify the warning message to contain the name of the person who sent the attachment
    msg = StringUtility.substitute(msg, "__MACRO__", cp.getDisplayName());

    //Set the title also to the sender's name
    String title = chatPanelBundle.getString("Received_a_file_from_");
    title = StringUtility.substitute(title, "__MACRO__", cp.getDisplayName());



    String save = chatPanelBundle.getString("Save");
    String ignore = chatPanelBundle.getString("Ignore");
    String open = chatPanelBundle.getString("Open");
    MessageBox mb = null;

    // The frame is brought to the front, and the box is placed at this panel's location.
    _parentFrame.toFront();
    Point p = getLocation();

    //Creating a MessageBoxListener inorder to communicate with MessageBox
    MessageBoxListenerImpl msgBoxListener = new MessageBoxListenerImpl(s , b);


    if (Manager.isFileLaunchable(s))
      mb = new MessageBox(_parentFrame, p, title, StringUtility.substitute(msg,"__MACRO1__", s), open, save, ignore, true, msgBoxListener);
    else
      mb = new MessageBox(_parentFrame, p, title, StringUtility.substitute(msg,"__MACRO1__", s), null, save, ignore, true, msgBoxListener);

  }

  public final boolean saveEmbeddedFile(String s, byte[] b)
  {
    Manager.Out("   DEBUG CHAT: save Embedded file");
    // A cancelled chooser returns false and writes nothing. Otherwise the bytes go to the chosen
    // file through FileUtility.save.
    File f = StickyFileChooser.chooseSaveFile(_parentFrame, s, null, null);
    if (f == null){
      return false;
    }
    FileUtility.save(f, b);
    return true;
  }

  /*
   * Runnable class for setting alert icon on message receive
   */
  private final class MsgReciveAlertRunnable implements Runnable {
    public void run() {
      // Reads tabIndex at the time it runs, so several pending runs all use the value from the
      // latest event. The selected tab never gets the alert.
      if(tabIndex != tabs.getSelectedIndex()) {
	tabs.setAlertAt(tabIndex, true);
      }
    }
  }
}

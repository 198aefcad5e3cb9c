/*
 * Shows a chat room's message history as read-only HTML in a JEditorPane, inside a scroll pane
 * whose viewport can paint a background texture. Callers pass messages to displayMessage. It
 * either appends them at once through doDisplayMessage or, while the vertical scroll bar is held,
 * queues them in three parallel vectors that updateMessages drains on release. doDisplayMessage
 * builds a styled header from the sender name, the optional time stamp and a delimiter, then
 * appends the body with emoticons and links converted, and moves the caret. A lazily built popup
 * menu, caret tracking and focus events pass state to the enclosing RoomFrame and to registered
 * RoomMsgUIListeners.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.manager.CurrentUserManager;
import com.meltatra.im.client.manager.EmoticonsManager;
import com.meltatra.im.client.manager.Manager;
import com.meltatra.im.client.manager.UserPropsManager;
import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.swing.models.iIMLinkListener;
import com.meltatra.im.client.util.EditorUtility;
import com.meltatra.im.client.util.IMHTMLEditorKit;
import com.meltatra.im.client.util.ImagePaintingViewport;
import com.meltatra.im.client.util.Orientation;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.meltatra.im.client.util.SmartJPopupMenu;
import com.meltatra.im.client.util.StickyFileChooser;
import com.meltatra.im.client.util.SwingUtils;
import com.meltatra.im.client.util.iIMPropsUtil;
import com.meltatra.im.client.util.iIMUtility;
import com.sun.im.service.util.HtmlUtility;
import com.sun.im.service.util.StringUtility;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.html.HTML;

public class RoomMsgViewBean extends JPanel implements RoomViewBean, PropertyChangeListener, CaretListener
{

	/**
	 * Shares the chat panel's bundle for the menu labels and the file-write error text.
	 */
	static SafeResourceBundle chatPanelBundle = Chat.chatPanelBundle;

	/**
	 * Supplies the header style strings and the name delimiter used by doDisplayMessage.
	 */
	static SafeResourceBundle brandBundle;
	static
	{
		brandBundle = null;
		// If loading throws, the exception is swallowed and brandBundle stays null.
		try
		{
			brandBundle = new SafeResourceBundle("com.sun.im.desktop.brand.brand",
				"com.sun.im.desktop.default.brand.brand");
		} catch (Exception e)
		{
		}
	}

	/**
	 * The parent frame is expected to be a RoomFrame.
	 */
	public RoomMsgViewBean(JFrame parentFrame)
	{
		_parentFrame = parentFrame;
		// The cast throws ClassCastException unless the frame is a RoomFrame; caretUpdate uses the
		// cast reference to mirror the copy state.
		_roomFrame = (RoomFrame)_parentFrame;
		initComponents();
	}

//------------------- Initliaze components ---------------------------------------------------------------//  

	private void initComponents()
	{
		// The custom viewport and txtView must both exist before _loadBgTexIcon runs, because that
		// call sets the viewport's icon and the pane's opacity.
		scrollPane = new JScrollPane();
		imagePaintingVP = new ImagePaintingViewport();
		scrollPane.setViewport(imagePaintingVP);
		txtView = new JEditorPane();
		_loadBgTexIcon();
		// Registers for user property changes so the texture is reloaded; close removes this
		// registration.
		UserPropsManager.addPropertyChangeListener(this);

		pnlView = new JPanel();
		setLayout(new BorderLayout(0, 0));

		scrollPane.setAutoscrolls(true);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		scrollPane.setOpaque(true);
		// While the scroll bar is held, incoming messages are queued and shown on release
		scrollPane.getVerticalScrollBar().addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent e)
			{
			}
		
			public void mouseEntered(MouseEvent e)
			{
			}
		
			public void mouseExited(MouseEvent e)
			{
			}
		
			// Setting the flag makes displayMessage queue new messages instead of appending them
			// while the user drags the bar.
			public void mousePressed(MouseEvent e)
			{
				synchronized(lock)
				{
					queueMessages = true;
				}
			}
		
			public void mouseReleased(MouseEvent e)
			{	
				synchronized(lock)
				{
					// Holding displayLock while the flag is cleared and the queue is drained stops
					// a concurrent displayMessage from adding to the vectors mid-drain. Queued
					// messages therefore appear in arrival order, before any new one.
					synchronized(displayLock)
					{
						queueMessages = false;
						updateMessages();
					}
				}
			}
		});
		add("Center", scrollPane);

		txtView.setContentType( "text/html" );
		txtView.setEditable( false );
		scrollPane.setViewportView( txtView );
		// The kit is set after the content type, so IMHTMLEditorKit replaces the default HTML kit
		// and supplies the document that messages are appended to.
		txtView.setEditorKit( aEditorKit );
		txtView.addMouseListener( aSymMouse );
		txtView.addCaretListener( this );
		// Focus changes are reported to room listeners as EV_FOCUS_GAINED or EV_FOCUS_LOST, with
		// txtView as the source.
		txtView.addFocusListener( new FocusListener() {
				public final void focusGained(FocusEvent e) {
					fireRoomMsgUIListeners(txtView, RoomMsgUIEvent.EV_FOCUS_GAINED);
				}

				public final void focusLost(FocusEvent e) {
					fireRoomMsgUIListeners(txtView, RoomMsgUIEvent.EV_FOCUS_LOST);
				}
			});
		
		Dimension dim = SwingUtils.getComponentSize(txtView, 70, 6);
		txtView.setPreferredSize(dim); 
		// Handles hyperlink events from the pane, including those on links in message bodies.
		chatLinkListener = new iIMLinkListener();
		txtView.addHyperlinkListener( chatLinkListener );
		Orientation.apply(txtView);
	}

	public boolean usingTimeStamp()
	{
		return _showTimeStamp;
	}

	/**
	 * Builds the popup on the first right click. Cut and paste stay disabled because the pane is
	 * read-only, and copy starts disabled until caretUpdate sees a selection.
	 */
	private void createMenu()
	{
		popup = new SmartJPopupMenu();

		// The DefaultEditorKit actions act on the focused text component; their labels are
		// replaced from the bundle.
		cutItem = popup.add(new javax.swing.text.DefaultEditorKit.CutAction());
		copyItem = popup.add(new javax.swing.text.DefaultEditorKit.CopyAction());
		pasteItem = popup.add(new javax.swing.text.DefaultEditorKit.PasteAction());
		cutItem.setText(chatPanelBundle.getString("Cut"));
		copyItem.setText(chatPanelBundle.getString("Copy"));
		pasteItem.setText(chatPanelBundle.getString("Paste"));

		source = new JMenuItem( chatPanelBundle.getString( "View_Source" ) );
		print = new JMenuItem( chatPanelBundle.getString( "Print" ) );
		save = new JMenuItem( chatPanelBundle.getString( "Save" ) );

		source.addActionListener( lSymAction );
		print.addActionListener( lSymAction );
		save.addActionListener( lSymAction );

		cutItem.setEnabled(false);
		copyItem.setEnabled(false);
		pasteItem.setEnabled(false);
	}

	/**
	 * A selection exists when mark and dot differ. Dragging from offset 10 to 25 gives mark 10 and
	 * dot 25, so copy is enabled; a plain click gives equal values and disables it. The popup item
	 * is only touched once showPopup has created it, but the frame's copy item and textSelected
	 * are always updated.
	 */
	public void caretUpdate( CaretEvent e )
	{
		int mark = e.getMark();
		int dot = e.getDot();
		if (popup != null)
			copyItem.setEnabled(mark != dot);
		_roomFrame.setCopyItemEnabled(mark != dot);
		textSelected = (mark != dot);
	}
	
	public boolean isCopyItemSelected()
	{
		return textSelected;
	}

	public void setFocus() {
		txtView.requestFocus();
	}

	/**
	 * The first call creates the menu and appends view source, print and save after the edit
	 * items; later calls reuse it. The coordinates are relative to txtView.
	 */
	private final void showPopup( int x, int y )
	{
		if ( popup == null )
		{
			createMenu();

			popup.add( source );
			popup.add( print );
			popup.add( save );
		} 

		popup.show( txtView, new Point( x, y ) );
	}

	/**
	 * Call when the room closes, so that later property changes stop reloading this bean's
	 * texture.
	 */
	public void close()
	{
    UserPropsManager.removePropertyChangeListener(this);
	}

	public String getHtmlSource()
	{
		return EditorUtility.getHtmlDocumentText( txtView );
	}

	public JEditorPane getTextPane() {
		return txtView;
	}

	public void setShowTimeStamp( boolean b )
	{
		_showTimeStamp = b;
	}

	/**
	 * Builds H:MM:SS in 12-hour form with no AM or PM. Hours above 12 lose 12, so 15:04:07 gives
	 * 3:04:07, while hours 0 and 12 stay as they are, so just after midnight gives 0:05:09.
	 * Minutes and seconds below 10 get a leading zero.
	 */
	public final String getTimeStamp()
	{
		Calendar c = Calendar.getInstance();
		StringBuffer ret = new StringBuffer();

		// hour
		if (c.get( Calendar.HOUR_OF_DAY ) > 12)
		{
			ret.append( c.get( Calendar.HOUR_OF_DAY ) - 12 );
		} else
		{
			ret.append( c.get( Calendar.HOUR_OF_DAY ) );
		}

		ret.append( ":" );

		// minute
		if (c.get( Calendar.MINUTE ) < 10)
			ret.append( "0" );

		ret.append( c.get( Calendar.MINUTE ) );
		ret.append( ":" );

		// second
		if (c.get( Calendar.SECOND ) < 10)
			ret.append( "0" );

		ret.append( c.get( Calendar.SECOND ) );

		return ret.toString();
	}

	private final String colorDefaultUser( String user, String trueUser )
	{
		StringBuffer buff = new StringBuffer();
		return buff.toString();
	}

	/**
	 * Shows a line with no sender, which doDisplayMessage styles with the anonymous-user header.
	 */
	public final void displayMessage( String body ) 
	{
		displayMessage( false, body, null );
	}


	/**
	 * Replays queued messages in arrival order, reading the three vectors at the same index, then
	 * empties all three. The release handler calls this while holding both locks, so the vectors
	 * stay aligned.
	 */
	private void updateMessages()
	{
	        for ( int i = 0; i < messageBodies.size(); i++ )
                {
		        Boolean b = (Boolean)messageFlags.get( i );
			doDisplayMessage( b.booleanValue(), (String)messageBodies.get( i ), (String)messageNames.get( i ) );
		}
		messageFlags.removeAllElements();
		messageBodies.removeAllElements();
		messageNames.removeAllElements();
	}

        public final synchronized void displayMessage( boolean is_me, String body, String name )
	{
	        displayMessage(is_me, body, name, null);
	}

        /**
         * Synchronized on the bean and on displayLock, so each message is either queued or fully
         * appended before the next call runs.
         */
        public final synchronized void displayMessage( boolean is_me, String body, String name, String format )
	{
		synchronized(displayLock)
			{
			// While the scroll bar is pressed, the message is stored for updateMessages instead of
			// being appended.
			if ( queueMessages )
				{
					messageFlags.add( new Boolean( is_me ) );
					messageBodies.add( body );
					messageNames.add( name );
				}
				else
				{
					doDisplayMessage( is_me, body, name, format );
			}
		}
	}

	private void doDisplayMessage( boolean is_me, String body, String name )
	{
		doDisplayMessage(is_me, body, name, null);
	}

	/**
	 * Builds one HTML paragraph. It opens a font element whose style comes from the brand bundle:
	 * anonymous when name is null, otherwise current user when is_me is true, otherwise other
	 * user. The escaped name, the optional time stamp, the delimiter and the closing font tag
	 * follow, then the body.
	 */
	private void doDisplayMessage( boolean is_me, String body, String name, String format )
	{
		StringBuffer buf = new StringBuffer();
		buf.append( "<" + HTML.Tag.P + ">" );
		buf.append( "<" + HTML.Tag.FONT + " " + HTML.Attribute.STYLE + "='" );
		if(name == null) {
			buf.append( brandBundle.getString("message.header.style.anonymous-user") );
		}
		else if (is_me)
		{
			buf.append( brandBundle.getString("message.header.style.current-user") );
		} else
		{
			buf.append( brandBundle.getString("message.header.style.other-user") );
		}

		buf.append( "'>" );

		if( !(name == null) )
		{
			// The sender name is escaped, so characters such as the less-than sign show literally
			// in the header.
			buf.append( escapeText( name ) );
			buf.append( " " );
		}

		if ( _showTimeStamp )
		{
			buf.append( getTimeStamp() );
			buf.append(" ");
		}

		buf.append( brandBundle.getString("messanger_username_delimeter") );
		buf.append(" ");

		buf.append( "</" + HTML.Tag.FONT + ">" );

		// Emoticon substitution and link conversion both run on the whole body before it is split.
		body = EmoticonsManager.substituteHTMLEmoticons( body );
		body = HtmlUtility.convertLinks(body);
		StringBuffer contents = new StringBuffer(); 
		// When a split result comes back, only the first part has its spaces turned into
		// non-breaking space entities and stays inside the header's paragraph; the rest goes after
		// the closing P tag. For example, "a  b" keeps both spaces instead of collapsing to one.
		// When the result is null, the whole body goes inside the paragraph unchanged.
		String msgParts[] = HtmlUtility.splitFirstParagraph(body, HTML.Tag.P);
		if(msgParts == null)
		{
			contents.append(body);
		}
		else
		{
			String str = HtmlUtility.substitute(msgParts[0], " ", "&nbsp;"); 
			contents.append(str);
		}
		contents.append( "</" + HTML.Tag.P + ">" );

		if(msgParts != null && msgParts[1] != null && msgParts[1].length() > 0)
		{
			contents.append(msgParts[1]); 
		}
		// Each __MACRO__ in the format is replaced by the paragraph contents, so "x__MACRO__y"
		// gives x, then the contents, then y. The header is always left outside the format.
		if(format != null)
		{
			buf.append(StringUtility.substitute(format, "__MACRO__", contents.toString()));
		}
		else
		{
			buf.append(contents);
		}
		Manager.Out( "doDisplayMessage: " + buf.toString() );

		try
		{
			// A failed append is only printed, and setValidLineView still runs afterwards.
			EditorUtility.appendToDocument( buf.toString(), txtView );
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		setValidLineView(); // set intial valid viewport word
	}

	/**
	 * Replaces ampersand, less-than, greater-than, double quote and apostrophe with their HTML
	 * entities and passes all other characters through, so "a<b" gives a, the lt entity, then b. A
	 * null input returns null.
	 */
	private static String escapeText( String s )
	{
		if ( s == null )
			return null;
		StringBuffer sb = new StringBuffer( s.length() );
		for ( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt( i );
			switch ( c )
			{
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}

	public void clearText() 
	{
		StringBuffer buf = new StringBuffer();
		// A fresh document from the pane's editor kit replaces the old one, dropping all history
		// at once.
		txtView.setDocument(txtView.getEditorKit().createDefaultDocument());
	}

	/**
	 * Moves the caret to the start for short documents, otherwise to the end.
	 */
	public final void setValidLineView()
	{
		// Under 65 characters the caret goes to offset 0, so a length of 40 selects 0 to 0.
		// Otherwise it goes to length minus 1, so a length of 300 selects 299 to 299, which keeps
		// the view at the newest text.
		int length = txtView.getDocument().getLength();
		if ( length < 65 )
		{
			txtView.select( 0, 0 );
		} else
		{
			txtView.select( length - 1, length - 1 );
		}
	}

    public final void print()
	{
		iIMUtility.printDoc( _parentFrame, _parentFrame.getTitle(), txtView );
	}

	public final void viewSource() 
	{
		EditorUtility.viewSource( EditorUtility.getHtmlDocumentText( txtView ), "Source" );
	}

	/**
	 * Save a chat history (current html document) to a file.
	 */
	public final void saveChat2File()
	{
		File file = null;
		try
		{
			// Chooser errors are printed and handled like a cancel: file stays null and nothing is
			// saved.
			file = StickyFileChooser.chooseSaveFile( _parentFrame, null, ".html", null );
		} catch (Exception e)
		{
			e.printStackTrace();
		} 
		if ( file == null )
			return;
		try
		{
			// Writes the document's HTML source; any write error shows the bundle's error dialog
			// instead.
			PrintWriter out = new PrintWriter( new FileWriter( file ) );
			out.print( EditorUtility.getHtmlDocumentText( txtView ) );
			out.close();
		} catch (Exception e)
		{
			JOptionPane.showMessageDialog( _parentFrame, chatPanelBundle.getString("error_writing_to_file" ) );
		}
	}

	/**
	 * Insert a HTML text to the current text view, at a given position.
	 * @param text A HTML text
	 * @param pos the position in the document to insert at
	 */
	public final void insertDocumentText ( int pos, String text ) 
	{
		try
		{
			BufferedReader bufin = new BufferedReader( new StringReader( text ) );
			// The editor kit parses the HTML into the existing document at pos, which must be a
			// valid offset. Errors are printed and not rethrown.
			txtView.getEditorKit().read( bufin, txtView.getDocument(), pos );
			bufin.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			System.out.println( e );
		} 
	}

	public void copy()
	{
		txtView.copy();
	}
	
	public final void addRoomMsgUIListener( RoomMsgUIListener l )
	{
		// A listener that is already registered is ignored. fireRoomMsgUIListeners calls listeners
		// in registration order.
		if ( !chatListeners.contains( l ) )
			chatListeners.add( l );
	}

	public final void removeRoomMsgUIListener( RoomMsgUIListener l )
	{
		if ( chatListeners != null )
			chatListeners.remove( l );
	}

	public final void fireRoomMsgUIListeners( Object src, int type )
	{
		// Builds one event and hands it to each registered listener on the calling thread.
		RoomMsgUIEvent event = new RoomMsgUIEvent( src, type );
		for ( Iterator i = chatListeners.iterator(); i.hasNext(); )
		{
			RoomMsgUIListener listener = (RoomMsgUIListener)i.next();
			listener.newRoomMsgEvent( event );
		}
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		// Any user property change reloads the texture, whichever property changed.
		_loadBgTexIcon();
	} 

	/**
	 * Looks up the current profile's texture name and its icon. The pane is opaque only when there
	 * is no icon, so a texture painted by the viewport shows through the text.
	 */
	private void _loadBgTexIcon()
	{
		String name =
		    iIMPropsUtil.getBackgroundTexture(UserPropsManager.loadUserProperties(CurrentUserManager.getCurrentProfile()));
		ImageIcon icon = SwingImageManager.getBgPatternIcon(name);
		imagePaintingVP.setIcon(icon);
		txtView.setOpaque((icon == null));
	}

// ---------------------- Data Member Variables ---------------------------------------------------------------//	
	IMHTMLEditorKit aEditorKit = new IMHTMLEditorKit();

	private SmartJPopupMenu popup;
	private JMenuItem cutItem;
	private JMenuItem copyItem;
	private JMenuItem pasteItem;
	private JMenuItem source;
	private JMenuItem print;
	private JMenuItem save;
	/**
	 * True when the last caret event had mark and dot apart.
	 */
	private boolean textSelected = false;

	// Create listener objects ... 
	private SymAction lSymAction = new SymAction();
	private SymMouse aSymMouse = new SymMouse();

	private LinkedList chatListeners = new LinkedList();

	/**
	 * Guards writes to queueMessages from the scroll bar handler.
	 */
	private Object lock = new Object();
	/**
	 * True between a press and a release on the vertical scroll bar.
	 */
	private boolean queueMessages = false;
	/**
	 * The three vectors are parallel: index i holds the is_me flag, the body and the sender name
	 * of the same queued message.
	 */
	private Vector messageFlags = new Vector();
	private Vector messageBodies = new Vector();
	private Vector messageNames = new Vector();

	/**
	 * Taken by displayMessage and by the release handler, so queuing and draining cannot
	 * interleave.
	 */
	private Object displayLock = new Object();

// --------------- Class inner Variables --------------------------------------------------------------------//		
	private RoomFrame _roomFrame;

// iIM Chat Link Listener..
	private iIMLinkListener chatLinkListener;

	private JFrame _parentFrame;

	/**
	 * Time stamps are shown by default; setShowTimeStamp only affects messages displayed
	 * afterwards.
	 */
	private boolean _showTimeStamp = true;
	private Hashtable _commands = null;

	private class Emoticon 
	{
		public JMenuItem menuItem;
		public String shortCut;
		public String convShortCut;
		public String icon;
		public String imageTag;

		public Emoticon()
		{
		}
	}

/********************************************************************************************************
* Handles the actions of the popup menu items. 
********************************************************************************************************/

	class SymAction implements java.awt.event.ActionListener
	{
		public void actionPerformed( java.awt.event.ActionEvent event )
		{
			// Do the appropriate action ... 
			Object object = event.getSource();

			// Dispatches by comparing the identity of the menu item that fired.
			if ( object == source )
			{
				// View Source
				EditorUtility.viewSource( EditorUtility.getHtmlDocumentText( txtView ), "Source" );
			} 
			else if ( object == print )
			{
				iIMUtility.printDoc( _parentFrame, _parentFrame.getTitle(), txtView );
			} 
			else if ( object == save )
			{
				saveChat2File();
			}
		}
	}

/********************************************************************************************************
* Shows the popup menu on a right click or popup trigger in the text view. 
********************************************************************************************************/

	final class SymMouse extends java.awt.event.MouseAdapter
	{
		public void mouseReleased( java.awt.event.MouseEvent event )
		{
			// Also checks isPopupTrigger on release, because Swing sets the popup trigger flag on
			// press or release depending on the platform.
			if ( javax.swing.SwingUtilities.isRightMouseButton( event ) || event.isPopupTrigger() )
			{
				showPopup( event.getX(), event.getY() );
			}
		}
	}

//-------------------Variables Declarations ---------------------------------------------------------------// 
	private JScrollPane scrollPane;
	private JEditorPane txtView;
        private ImagePaintingViewport imagePaintingVP;
	private JPanel pnlView;
}

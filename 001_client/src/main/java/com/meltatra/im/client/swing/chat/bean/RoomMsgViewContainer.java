/*
 * Wraps a RoomMsgViewBean in a panel and turns room events such as joins, leaves and subject
 * changes into escaped, bundle-formatted lines for it. Listener registration, close and message
 * display are passed straight to the bean.
 */
package com.meltatra.im.client.swing.chat.bean;

import com.meltatra.im.client.swing.Chat;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.util.StringUtility;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Container holding the chat history view.
 * <P>
 */

public class RoomMsgViewContainer extends JPanel
{
   static SafeResourceBundle chatPanelBundle = Chat.chatPanelBundle;

   /**
   *  construction should always be done via constructor with parameter
   * <P> 
   *@param parentFrame the parent frame
   */
   public RoomMsgViewContainer( JFrame parentFrame) {
      _parentFrame = parentFrame;
      setLayout( new BorderLayout() );
      bean = new RoomMsgViewBean( _parentFrame);
      add( "Center", bean );
      setVisible(true);
   }
   public boolean isFocusTraversable()
   {
	// Returning false keeps the container itself out of focus traversal.
	return false;
   }
   public RoomMsgViewBean getBean() {
   	return bean;
   }

   public final void addRoomMsgUIListener( RoomMsgUIListener l )
   {
      bean.addRoomMsgUIListener( l );
   }

   public final void removeRoomMsgUIListener( RoomMsgUIListener l )
   {
      bean.removeRoomMsgUIListener( l );
   }

   public void close() {
      bean.close();
   }

   public void displayUserLeftMsg( String userName ) {
      // The bundle text has __MACRO__ where the escaped user name goes. If the text were
      // "__MACRO__ has left", Ann would give "Ann has left", shown as a line with no sender.
      String msg = StringUtility.substitute(chatPanelBundle.getString("_has_left"), "__MACRO__", escapeText(userName));
      bean.displayMessage( msg );
   }

   public void displayUserJoinedMsg( String userName ) {
      String msg = StringUtility.substitute(chatPanelBundle.getString("_has_joined"), "__MACRO__", escapeText(userName));
      bean.displayMessage( msg );
   }

   public void displaySubjectChanged( String user, String sub ) {
      String msg = chatPanelBundle.getString( "subject_changed" );
      // An empty bundle string turns subject notices off, and nothing is displayed.
      if( "".equals( msg ) )
         return;
      // The escaped user fills __MACRO__ and the escaped subject fills __MACRO1__.
      msg = StringUtility.substitute(msg, "__MACRO__", escapeText(user));
      msg = StringUtility.substitute(msg, "__MACRO1__", escapeText(sub));
      bean.displayMessage( msg );
   }

   public void displayMessage( boolean is_me, String msg, String display ){
      bean.displayMessage( is_me, msg, display );
   }

   /**
    * Uses the same entity escaping as the bean's own helper.
    */
   private static String escapeText( String s ) {
      if ( s == null )
         return null;
      StringBuffer sb = new StringBuffer( s.length() );
      for ( int i = 0; i < s.length(); i++ ) {
         char c = s.charAt( i );
         switch ( c ) {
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

   private RoomMsgViewBean bean;
	
   private JFrame	_parentFrame;
	

   public void displayMessage( String msg )
   {
      bean.displayMessage(false, msg, null) ;
   }
   /**
    * The format must contain __MACRO__ to place the message; the bean wraps only the body with it.
    */
   public void displayMessage( String msg, String format )
   {
      bean.displayMessage(false, msg, null, format) ;
   }
}

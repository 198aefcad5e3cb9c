/*
 * Backs a JList with a caller-supplied Vector and an optional tooltip table, and supplies
 * per-element display text and icons chosen by the element's type. Display formats are read once
 * into static fields from the dialogs and brand bundles, with built-in fallbacks. Conference text
 * and icons depend on participant counts from RoomManager, falling back to a per-model cache
 * filled from the server. Callers that change the Vector must call changed so the list repaints.
 */
package com.meltatra.im.client.swing.models;

import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.FileStreaming;
import com.meltatra.im.client.swing.SwingImageManager;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.util.StringUtility;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.JList;

public class iIMListModel extends AbstractListModel {
	private JList list;

	protected Vector v;

	private Hashtable tooltips;
	
	  static SafeResourceBundle dialogsBundle = 
      new SafeResourceBundle("com.meltatra.im.client.swing.dialogs." +
                             "dialogs");
      
    static String searchResultFormat = null;
    static String searchResultGroupFormat = null;
    static String conference_display_format = 
    			dialogsBundle.getString("conference_display_format");
    
    static String corrupted_file_display_format = 
    		dialogsBundle.getString("corrupted_file_display_format");
    
    static String file_display_format = 
    	    dialogsBundle.getString("file_display_format");
    static {
       SafeResourceBundle brandBundle = new SafeResourceBundle("com.sun.im.desktop.brand.brand", "com.sun.im.desktop.default.brand.brand");
          // Precedence for the user format: the brand key, then the dialogs key
          // searchresults_format, then the built-in literal, each later source used only when the
          // earlier one is null or empty.
          searchResultFormat = brandBundle.getString("messenger.searchresult.format");
        if ((searchResultFormat == null) || (searchResultFormat.length() == 0))
        {
            searchResultFormat = dialogsBundle.getString("searchresults_format");
            if ((searchResultFormat == null) || "".equals(searchResultFormat))
               searchResultFormat = "{displayname} <${attr:uid}@{domainname}>";
        }
          // The group format has only two sources, the brand key and then the literal.
          searchResultGroupFormat = brandBundle.getString("messenger.searchresult.group.format");
          if ((searchResultGroupFormat == null) || "".equals(searchResultGroupFormat))
                   searchResultGroupFormat = "{domainname}/${attr:dn}";
    }
                                  
	public iIMListModel(JList list, Vector v) {
		// The Vector is kept by reference, so the caller's later edits show through once changed
		// is called.
		this.v = v;
		this.list = list;
	}

	public iIMListModel(JList list, Vector v, Hashtable tooltips) {
		this(list, v);
		this.tooltips = tooltips;
	}

	public String getToolTips(Object obj) {
		if (tooltips != null)
			return (String) tooltips.get(obj);
		else
			return null;
	}

	public final int getSize() {
		return v.size();
	}

	public final Object getElementAt(int index) {
		return v.elementAt(index);
	}

	public Object getIndexId(int index) {
		return getElementAt(index);
	}

	public final void changed() {
		fireContentsChanged(list, 0, 0);
	}

	public final void changed(Vector v) {
		this.v = v;
		fireContentsChanged(list, 0, 0);
	}

	/**
	 * Created on first need in getRoomParticipants; maps a conference destination to the
	 * participant count fetched from the server.
	 */
	private Hashtable roomParticipantCache = null;
	
	public String getName(Object object) 
	{
		// Resolves the stored element equal to the argument; if none is in the Vector, indexOf
		// gives -1 and elementAt throws ArrayIndexOutOfBoundsException.
		Object element = v.elementAt(v.indexOf(object));
		StringBuffer ret = new StringBuffer();
		if (element instanceof CollaborationPrincipal) 
		{
			CollaborationPrincipal nu = (CollaborationPrincipal) element;
		   	String displayFormat = UserCache.formatUserGroupDisplay(nu, searchResultFormat, searchResultGroupFormat);
		   	ret.append(displayFormat); 
	    } else if (element instanceof Conference) {
			((Conference) element).getDestination();
			String displayName = null;
			displayName= ((Conference) element).getDisplayName();
			// An empty format shows the bare name. Otherwise __MACRO__ and __MACRO2__ become the
			// display name and __MACRO1__ the participant count, so "__MACRO__ (__MACRO1__)" for
			// room "Lobby" with 3 participants reads "Lobby (3)".
			if("".equals(conference_display_format))
        		ret.append(displayName);
        	else {
    			String str = StringUtility.substitute(conference_display_format,
                      "__MACRO__",displayName);
    			str = StringUtility.substitute(str,
                      "__MACRO1__",Integer.toString(getRoomParticipants((Conference)element)));
    			str = StringUtility.substitute(str,
                      "__MACRO2__", displayName);
	    		ret.append(str);
         }
		
		} else if (element instanceof PersonalStoreEntry) {
			ret.append(((PersonalStoreEntry) element).getDisplayName());
		}
    else if(element instanceof File) {
      String name = ((File)element).getName();
      String msg;
      // Files flagged bad by FileStreaming use the corrupted-file format; an empty format in
      // either case leaves just the file name.
      if(FileStreaming.getInstance().isBadFile(name))
        msg = corrupted_file_display_format;
      else
        msg = file_display_format;
      if("".equals(msg))
        ret.append(name);
      else
        ret.append(StringUtility.substitute(msg, "__MACRO__",name));
    }
		else
		{
	      String name = null;
	      if (element == null)
	          return "";
	      name = element.toString();
	      ret.append(name);
	    }
		return ret.toString();		
	}
	
	public final Icon getIcon(Object object) {
		// Groups are tested before principals, so an object that is both gets the group icon.
		// Unlike getName, this inspects the argument directly instead of looking it up in the
		// Vector.
		if (object instanceof CollaborationGroup) {
			return SwingImageManager.getIcon("/com/meltatra/im/client/images/groups15.png", this);
    }
    else if (object instanceof CollaborationPrincipal) {
      if (UserCache.isActiveUser((CollaborationPrincipal)object))
        return SwingImageManager.getIcon("/com/meltatra/im/client/images/sr_active.gif", this);
      else
        return SwingImageManager.getIcon("/com/meltatra/im/client/images/sr_inactive.gif", this);
    }
    else if (object instanceof Conference) {
      // A conference with zero participants gets the inactive icon, any other count the active
      // one.
      if(getRoomParticipants((Conference)object) == 0)
          return SwingImageManager.getIcon(
        	"/com/sun/im/desktop/presenceicons/cl_inactiveconf.png",
        	"/com/sun/im/desktop/default/presenceicons/cl_inactiveconf.png",
        	this);
      else
          return SwingImageManager.getIcon(
        	"/com/sun/im/desktop/presenceicons/cl_activeconf.png",
    		"/com/sun/im/desktop/default/presenceicons/cl_activeconf.png",
    		this);
		}
		else if (object instanceof File) {
			return SwingImageManager.getIcon("/com/meltatra/im/client/images/tb_attached.png", this);
    
		}
		else if (object instanceof String || 
		         object instanceof PersonalStoreEntry) {
			// Strings and personal store entries get no icon, while unmatched types fall through
			// to the blank image.
			return null;
		}
		else
			return SwingImageManager.getIcon("/com/meltatra/im/client/images/cp_blank.gif", this);
	}
  
  /**
   * A -1 from RoomManager.getParticipants means there is no local count, so the cache is tried
   * next, and only on a miss is the server asked and the result stored. For example, a first -1
   * for destination d fetches 4 from the server and caches it, and a second -1 for d returns 4
   * without a server call.
   */
  private int getRoomParticipants(Conference c) {
    String dest = c.getDestination();
    int participants = RoomManager.getParticipants(dest);
    if(participants == -1) {
      if(roomParticipantCache != null) {
        Integer i = (Integer)roomParticipantCache.get(dest);
        if(i != null)
          return i.intValue();
      }
      else
        roomParticipantCache = new Hashtable();
      participants = RoomManager.getParticipantsFromServer(c);
      roomParticipantCache.put(dest, new Integer(participants));
    }
    return participants;
  }
}

/*
 * Renders list cells whose text, icon and base tooltip come from an iIMListModel, then replaces
 * the tooltip according to the value's runtime type. Principals get a tooltip saying whether
 * UserCache lists them as active. Conferences get one built from their destination and
 * RoomManager's participant count. Files get one from a resource format, chosen by FileStreaming's
 * bad-file check. An optional font color and size set through the setters apply to every cell, and
 * with no model the plain DefaultListCellRenderer output is used.
 */
package com.meltatra.im.client.swing.models;

import com.meltatra.im.client.manager.RoomManager;
import com.meltatra.im.client.manager.UserCache;
import com.meltatra.im.client.swing.FileStreaming;
import com.meltatra.im.client.util.SafeResourceBundle;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Conference;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.util.StringUtility;

import java.awt.Color;
import java.awt.Component;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ToolTipManager;

/**
   Renderer for list cells, showing the name, icon and tooltip supplied by an iIMListModel.
*/
public class iIMListRenderer extends DefaultListCellRenderer
{
      /**
         iIMListModel for this renderer
      */
      private iIMListModel _model = null;
      /**
       * Foreground for unselected cells; null keeps the look-and-feel color.
       */
      private Color _fontColor = null;
      /**
       * Point size for cell fonts; 0 or any negative value keeps the list's own font size.
       */
      private int _fontSize = 0;
   
  	/**
  	 * Shared by all instances; supplies the tooltip texts and formats used below.
  	 */
  	static SafeResourceBundle dialogsBundle = new SafeResourceBundle("com.meltatra.im.client.swing.dialogs.dialogs");
      public iIMListRenderer(iIMListModel model)
      {
         super();
         _model = model;
         this.setOpaque(true);
      }
   
      public void setFontColor(Color fontColor)
      {
         _fontColor = fontColor;
      }
   
      public void setFontSize(int fontSize)
      {
         _fontSize = fontSize;
      }
      
      /**
       * Integer.parseInt throws NumberFormatException for text such as "12pt", so callers must
       * pass plain digits.
       */
      public void setFontSize(String fontSize)
      {
         setFontSize(Integer.parseInt(fontSize));
      }
      /**
       * Return icon and name of object
       * @param list list using this renderer
       * @param value the value returned by list.getModel().getElementAt(index);
       * @param index The cells index
       * @param isSelected is selected
       * @param cellHasFocus has the focus
       * @return Component self
       */
      public Component getListCellRendererComponent(JList list, Object value, int index, 
         boolean isSelected, boolean cellHasFocus) 
      {
             
         // The model is the only source of names and icons, so without one the cell falls back to
         // the default rendering.
         if (_model != null)
         {
            // DefaultListCellRenderer configures and returns itself, so lbl and the returned
            // 'this' are one object and the label settings below show up in the result.
            JLabel lbl = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            lbl.setText(_model.getName(value));
            lbl.setIcon(_model.getIcon(value));
            lbl.setToolTipText(_model.getToolTips(value));
            // The renderer itself is never added to the list, so the list must be registered with
            // the tooltip manager for per-cell tooltips to appear.
            ToolTipManager.sharedInstance().registerComponent(list);
            // Each branch below overwrites the tooltip the model supplied; other value types keep
            // the model's tooltip.
            if (value instanceof CollaborationPrincipal)
            {
				CollaborationPrincipal principal = (CollaborationPrincipal)value;
               if(UserCache.isActiveUser((CollaborationPrincipal)value)) {
					lbl.setToolTipText(new StringBuffer().append(principal.getDisplayName()).append(" ").append(dialogsBundle.getString("Search_used_user_tooltip")).toString());
               } else {
					lbl.setToolTipText(new StringBuffer().append(principal.getDisplayName()).append(" ").append(dialogsBundle.getString("Search_never_used_user_tooltip")).toString());
				}
               
            }
            else if(value instanceof Conference)
            {
			    // Tested inside the Conference branch, so a value that is both shows only its
			    // destination, with no active or inactive label.
			    if(value instanceof NewsChannel){
				   lbl.setToolTipText(((NewsChannel)value).getDestination());
			    }
			    else if(RoomManager.getParticipants(((Conference)value).getDestination())==0){
                   lbl.setToolTipText(new StringBuffer().append(dialogsBundle.getString("txt_inactive_conf_tooltip")).append(": ").append(((Conference)value).getDestination()).toString());
			    }
                else{
                   lbl.setToolTipText(new StringBuffer().append(dialogsBundle.getString("txt_active_conf_tooltip")).append(": ").append(((Conference)value).getDestination()).toString());
			   }
            } else if (value instanceof File)
            {                
              String nm = ((File)value).getName();  
              String mt;
              // A file flagged as bad gets the corrupted-file format instead of the normal one.
              if (FileStreaming.getInstance().isBadFile(nm))
                  mt = dialogsBundle.getString("corrupted_file_tooltip_format");
              else
                  mt = dialogsBundle.getString("file_tooltip_format");
              
              // An empty format means the file name alone; otherwise the name goes in at the
              // __MACRO__ token of the format.
              if ("".equals(mt))
                  lbl.setToolTipText(nm);
              else
                  lbl.setToolTipText(StringUtility.substitute(mt, "__MACRO__", nm));
            }
   
            // Skipped for selected cells so the selection foreground stays readable.
            if (_fontColor != null && !isSelected)
            {
               lbl.setForeground(_fontColor);
            }
   
            // deriveFont needs a float size; passing the int would pick the style overload
            // instead.
            if (_fontSize > 0)
            {
               lbl.setFont(lbl.getFont().deriveFont((float)_fontSize));
            }
            // Returning this is the same as returning lbl, as set by the super call above.
            return this;
         }
         else
         {
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
         }
      }
   
}

package com.meltatra.im.client.swing.poll;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JList;

/*
	Lists using this model are not sorted, and the model will not use this tool to sort
*/ 
public class PollListModel extends AbstractListModel
{
    private JList _list = null;
    private Vector _vector = null;
    
    /**
     * The model reads the caller's vector directly; edits to it show only after changed() is
     * called.
     */
    public PollListModel(JList list, Vector v)
   	{
       _list = list;
       _vector = v;
   	}
   
   public int getSize()
   	{
       return _vector.size();
   	}
   public Object getElementAt(int index)
   {
       return _vector.elementAt(index);
   }
   
   
   /**
      List data changed, tell list data changed to display new data
   */
   public void changed()
   {
      // Reports every row as changed. With an empty vector the range is 0 to -1.
      fireContentsChanged(_list, 0, _vector.size()-1);
   }
}

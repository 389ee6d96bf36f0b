/*
 * Array adapter whose item list can be replaced in place: refreshItemList empties and refills the
 * list it was built on, then asks attached views to redraw.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class ExtendedSpinnerAdapter<T> extends ArrayAdapter<T> {
	  private final Context context;
	  private List<T> itemList;

	  public ExtendedSpinnerAdapter(Context context, int resourceId, List<T> items) {
	    super(context, resourceId, items);
	    this.context = context;
	    this.itemList = items;
	  }
	  	
	  public void refreshItemList(List<T> items){
		  itemList.clear();
		  itemList.addAll(items);
		  notifyDataSetChanged();
	  }
}

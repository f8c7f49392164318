/*
 * SimpleAdapter that binds the history maps to row views, then hides the reward view for entries
 * whose type is not reward and hides the place view for entries with an empty place.
 */
package com.zenderen.ChopInkMerchant;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class HistoryAdapter extends SimpleAdapter{
	 Context context2;
	 
	 public HistoryAdapter(Context context, List<? extends Map<String, String>> data, int resource, String[] from, int[] to) 
	 {
	 
	  super(context, data, resource, from, to);
	 
	  // context2 stays null only when a null context is passed, and getView then skips the
	  // visibility changes.
	  if(context!=null)
	  {
	    this.context2=context;
	  }
	 }
	 
	 @Override
	 public View getView(final int position, final View convertView, final ViewGroup parent) {
		 View v = super.getView(position, convertView, parent);
		 
		 if(context2!=null)
	  {

			 TextView txt = (TextView) v.findViewById(R.id.history_reward);
			 TextView txtPlace =(TextView) v.findViewById(R.id.history_place);
			 // Every map must hold type and place, because an absent key gives null and the equals
			 // calls below would throw.
			 String type = ((Map<String, String>) getItem(position)).get("type");
			 String place = ((Map<String, String>) getItem(position)).get("place");

			 // Both branches set the visibility because convertView may be a reused row that an
			 // earlier entry left hidden.
			 if(type.equals("reward")) txt.setVisibility(View.VISIBLE);
			 else txt.setVisibility(View.GONE);
				 
		
			 if(place.equals("")) txtPlace.setVisibility(View.GONE);
			 else txtPlace.setVisibility(View.VISIBLE);}
		
	  return v;
		 
		 
	 }

}

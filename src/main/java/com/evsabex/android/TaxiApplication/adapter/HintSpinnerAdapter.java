package com.evsabex.android.TaxiApplication.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.R;

/**
 * Spinner adapter for strings whose last element is a hint shown only in the closed spinner.
 */
public class HintSpinnerAdapter extends ArrayAdapter<String> {
	
	
	public HintSpinnerAdapter(Context context, int textViewResourceId,
			String[] objects) {
		super(context, textViewResourceId, objects);
	}
	
	/**
	 * An empty array stays at 0 rather than going to -1; three strings give a count of 2.
	 */
	@Override
	public int getCount() {
		int count = super.getCount();

		/*
		 * The last item holds the hint, so it is left out of the count and
		 * never shown in the drop-down.
		 */
		return count > 0 ? count - 1 : count;
	}
	
	
	/**
	 * Drop-down rows reuse getView, so the layout must hold a spinnertext view; the text is set to
	 * black at 20 scaled pixels.
	 */
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
	    View view = super.getView(position, convertView, parent);
	    TextView tv = (TextView)view.findViewById(R.id.spinnertext);
	     tv.setTextColor(Color.BLACK);
	     tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
	   
	     return view;
	}
}

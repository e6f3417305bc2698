/*
 * Lists strings in a spinner, drawing both the closed spinner and its drop-down rows with the
 * spinner_layout row.
 */
package com.evsabex.android.TaxiApplication.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evsabex.android.TaxiApplication.R;

import java.util.ArrayList;

public class OtherServiceSpinnerAdapter extends ArrayAdapter<String> {
	
	
	
	
    public OtherServiceSpinnerAdapter(Context cntxt, ArrayList<String> serviceList) {
        super(cntxt,R.layout.spinner_layout, serviceList);
    }

  
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Reusing getView makes the drop-down rows look the same as the closed spinner.
        View view = super.getView(position, convertView, parent);
        return view;
    }

    @Override
    public int getCount() {
        // For example 4 strings report 3, so the fourth is never offered; an empty list stays at
        // 0.
        int count = super.getCount();
       
        // the last item holds the hint and is not counted
        return count > 0 ? count - 1 : count;
    }
    
}

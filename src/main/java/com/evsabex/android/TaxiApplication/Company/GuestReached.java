/*
 * Shows the guest_reached layout, using the shared back-press handling from BackPressActivity and
 * adding no other behavior.
 */
package com.evsabex.android.TaxiApplication.Company;

import android.os.Bundle;

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.R;

public class GuestReached extends BackPressActivity{
	
	 @Override 
	    protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.guest_reached);
	 
	 }

}

package com.evsabex.android.TaxiApplication;

import android.os.Bundle;


public class Guest_Track_Driver extends BackPressFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guest_track_driver);
	}
}

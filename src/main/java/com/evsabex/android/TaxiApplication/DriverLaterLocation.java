package com.evsabex.android.TaxiApplication;

import android.os.Bundle;


public class DriverLaterLocation extends BackPressFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_later_location);
	}
}

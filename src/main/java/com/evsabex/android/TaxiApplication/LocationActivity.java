package com.evsabex.android.TaxiApplication;

import android.os.Bundle;


public class LocationActivity extends BackPressFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_activity);
	}
}

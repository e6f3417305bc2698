package com.evsabex.android.TaxiApplication;

import android.os.Bundle;


public class FindLocation extends BackPressActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_location);
	}
}

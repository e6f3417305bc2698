package com.evsabex.android.TaxiApplication.Driver;

import android.os.Bundle;

import com.evsabex.android.TaxiApplication.BackPressFragmentActivity;
import com.evsabex.android.TaxiApplication.R;

public class DriverLocationActivity extends BackPressFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_location);
	}
}

package com.evsabex.android.TaxiApplication.Company;

import android.os.Bundle;

import com.evsabex.android.TaxiApplication.BackPressFragmentActivity;
import com.evsabex.android.TaxiApplication.R;

public class GuestLocationActivity extends BackPressFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guest_location);
	}
}

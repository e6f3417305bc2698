package com.evsabex.android.TaxiApplication;

import android.os.Bundle;


public class FullPassOnboard extends BackPressFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_pass_onboard);
	}
}

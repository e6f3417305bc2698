package com.evsabex.android.TaxiApplication;

import android.os.Bundle;


public class CallHandelingActivity extends BackPressActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_handeling);
	}
}

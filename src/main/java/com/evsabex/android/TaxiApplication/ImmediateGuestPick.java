package com.evsabex.android.TaxiApplication;

import android.os.Bundle;


public class ImmediateGuestPick extends BackPressActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.immediate_guest_pick);
	}
}

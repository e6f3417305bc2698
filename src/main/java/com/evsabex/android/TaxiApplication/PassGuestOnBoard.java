package com.evsabex.android.TaxiApplication;

import android.os.Bundle;


public class PassGuestOnBoard extends BackPressFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pass_guest_on_board);
	}
}

package com.evsabex.android.TaxiApplication;

import android.os.Bundle;


public class FullDrivOnBoard extends BackPressFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_driv_on_board);
	}
}

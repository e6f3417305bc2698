package com.evsabex.android.TaxiApplication.Driver;

import android.os.Bundle;

import com.evsabex.android.TaxiApplication.BackPressFragmentActivity;
import com.evsabex.android.TaxiApplication.R;

public class DriversOnBoard extends BackPressFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drivers_on_board);
	}
}

package com.evsabex.android.TaxiApplication.otherServices;

import android.os.Bundle;

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.R;

public class AddCheckupPoint extends BackPressActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_checkup_point);
	}
}

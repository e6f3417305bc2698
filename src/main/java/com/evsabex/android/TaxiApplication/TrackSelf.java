package com.evsabex.android.TaxiApplication;

import android.os.Bundle;


public class TrackSelf extends BackPressFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_self);
	}
}

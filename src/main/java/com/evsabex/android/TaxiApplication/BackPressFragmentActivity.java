package com.evsabex.android.TaxiApplication;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;

/**
 * Base of the app's map screens (support fragments): the same connection check as BackPressActivity.
 */
public class BackPressFragmentActivity extends FragmentActivity {

	protected ConnectionDetector cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is set only here, so a subclass must call super.onCreate before it uses cd.
		cd = new ConnectionDetector(this);
	}
}

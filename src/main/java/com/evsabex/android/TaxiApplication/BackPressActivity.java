package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.os.Bundle;

import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;

/**
 * Base of the app's plain screens: sets up the connection check its subclasses use as {@code cd}.
 */
public class BackPressActivity extends Activity {

	protected ConnectionDetector cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is set only here, so a subclass must call super.onCreate before it uses cd.
		cd = new ConnectionDetector(this);
	}
}

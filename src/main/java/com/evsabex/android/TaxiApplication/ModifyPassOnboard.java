/*
 * Displays the activity_modify_pass_onboard layout; onCreate only inflates it and adds no input
 * handling.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.os.Bundle;

public class ModifyPassOnboard extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pass_onboard);
	}

}

/*
 * Shows the vehicle profile layout with its header text set to "Vehicle Profile", starts a
 * BugSense session, and supplies an options menu from its menu resource.
 */
package com.evsabex.android.TaxiApplication;

import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.bugsense.trace.BugSenseHandler;

public class VehicleProfile extends BackPressActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_profile);
		BugSenseHandler.initAndStartSession(VehicleProfile.this, Constant.BugSenseID);
		((TextView) findViewById(R.id.txtheader)).setText("Vehicle Profile");
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_vehicle_profile, menu);
		// Returning true lets the inflated menu be displayed.
		return true;
	}

}

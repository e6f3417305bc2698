package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Company.GuestLocationActivity;

/**
 * The guest's side of a private driver's pickup (from RideDetails or the last reminder of RideGuestLaterPick): the
 * driver ("id") coming on the map, with the NON_PASS_* preferences; on board leads to PassGuestOnBoard.
 */
public class Guest_Track_Driver extends GuestLocationActivity {

	{
		// Set in an initializer so the values are in place before the superclass's onCreate runs.
		prefix = "NON_PASS_";
		otherName = "Driver";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.txtheader)).setText("Track Driver");
		((Button) findViewById(R.id.btnonBoard)).setText("On Board");
	}

	@Override
	protected void next() {
		// The status is committed before PassGuestOnBoard opens. finish() keeps this screen off
		// the back stack.
		getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE).edit().putString(prefix + "RIDE_STATUS", "2").commit();
		startActivity(new Intent(this, PassGuestOnBoard.class));
		finish();
	}
}

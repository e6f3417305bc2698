package com.evsabex.android.TaxiApplication.Company;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.NonComDestinationReached;
import com.evsabex.android.TaxiApplication.R;

/** The guest on board the private driver's car (ride status "2"): the same map, until the destination is reached. */
public class GuestOnBoard extends GuestLocationActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The whole parent setup runs, map and 9 s follow included. Only the header and the button
		// are relabelled.
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.txtheader)).setText("Guest On Board");
		((Button) findViewById(R.id.btnonBoard)).setText("Destination Reached");
	}

	@Override
	protected void next() {
		// This replaces the parent's next, so ride status "2" is not written again and the screen
		// goes straight to the destination step.
		startActivity(new Intent(this, NonComDestinationReached.class));
		finish();
	}
}

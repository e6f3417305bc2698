package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

/** The guest on board (ride status "2"): the driver's car on the map, until the destination is reached. */
public class PassGuestOnBoard extends Guest_Track_Driver {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.txtheader)).setText("On Board");
		((Button) findViewById(R.id.btnonBoard)).setText("Destination Reached");
	}

	@Override
	protected void next() {
		// The trip ends on NonComDestinationReached; finishing keeps this screen out of the back
		// stack.
		startActivity(new Intent(this, NonComDestinationReached.class));
		finish();
	}
}

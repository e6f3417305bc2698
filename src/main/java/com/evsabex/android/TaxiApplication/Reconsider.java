/*
 * Shows a fixed header and a message saying no pick-up contract was entered, with two buttons. One
 * returns to VehicleSelection and the other opens ExitGuideHelp; both then finish this screen.
 */
package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;

public class Reconsider extends BackPressActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reconsider);
		BugSenseHandler.initAndStartSession(Reconsider.this, "BUGSENSE_API_KEY");

		TextView txt = (TextView) findViewById(R.id.txtheader);
		txt.setText("Reconsider");

		TextView message = (TextView) findViewById(R.id.text);
		message.setText("You have not preferred to take a pick-up service and therefore you have not entered into any contract");

		findViewById(R.id.btnmistake).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent mIntent = new Intent(Reconsider.this,
								VehicleSelection.class);
						// CLEAR_TOP with SINGLE_TOP returns to an existing VehicleSelection and
						// drops the screens above it, rather than stacking a new copy.
						mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(mIntent);
						Reconsider.this.finish();
					}
				});

		findViewById(R.id.btnexit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(Reconsider.this,
						ExitGuideHelp.class);
				startActivity(mIntent);
				// Finishing here keeps Reconsider off the back stack behind ExitGuideHelp.
				Reconsider.this.finish();
			}
		});

	}

}

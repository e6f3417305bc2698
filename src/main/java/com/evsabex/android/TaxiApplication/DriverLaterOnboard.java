package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Driver.DriverHome;
import com.evsabex.android.TaxiApplication.Driver.DriverLocationActivity;
import com.evsabex.android.TaxiApplication.Driver.DriversOnBoard;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.httputil.HttpUtils;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's ride booked for later, in progress: its route from the pickup to the destination, its fare and a
 * radio call to the passenger. Reached ends it on the server (modify status "5", which the passenger's
 * LaterPassOnboard polls), clears the ride's COM_DRIV_* prefs and goes home. Started by DriverLaterLocation, by
 * the splash (ride status "2") and by BootReceiver ("type" fullpass/fulldriv): the prefs give the ride.
 */
public class DriverLaterOnboard extends BackPressFragmentActivity {

	/**
	 * LATER unless a subclass replaces it. FullDrivOnBoard does that in an instance initializer,
	 * which runs before onCreate.
	 */
	Object[] kind = DriverLaterLocation.LATER;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drivers_on_board);
		((TextView) findViewById(R.id.txtheader)).setText("On Board");
		// The new-journey button of the shared layout has no use on this screen.
		findViewById(R.id.newJourney).setVisibility(View.GONE);
		// Constant is filled before the fare and the route below read it.
		DriverLaterLocation.restore(this, kind);
		((TextView) findViewById(R.id.txtFare1)).setText(Constant.fare);
		new DriversOnBoard.Route(((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap(),
				Constant.origin, Constant.destination).execute();
		findViewById(R.id.radio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DriverLocationActivity.radioCall(DriverLaterOnboard.this, Constant.RadioId);
			}
		});
		findViewById(R.id.reached).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new End().execute();
			}
		});
	}

	@Override
	public void onBackPressed() {
		Toast.makeText(this, "Back pressed is disable", Toast.LENGTH_SHORT).show();
	}

	/** Ends the ride on the server; then the ride's prefs go and the driver's home opens. */
	class End extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... none) {
			return DriversOnBoard.post("updatemodifyTripStatus", "5");
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// The prefs are cleared only when the server returns "1". On a failed end the ride
				// stays saved and this screen stays open for another try.
				if (HttpUtils.getValueFromJObj(new JSONObject(result), "status").equals("1")) {
					DriverLaterLocation.clear(DriverLaterOnboard.this, kind);
					// CLEAR_TOP with SINGLE_TOP closes whatever sits above an existing DriverHome
					// and reuses that instance instead of stacking a new one.
					startActivity(new Intent(DriverLaterOnboard.this, DriverHome.class)
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
					finish();
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Toast.makeText(DriverLaterOnboard.this, "Could not end the ride", Toast.LENGTH_SHORT).show();
		}
	}
}

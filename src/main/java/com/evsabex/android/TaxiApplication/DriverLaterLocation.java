package com.evsabex.android.TaxiApplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Driver.DriverLocationActivity;
import com.evsabex.android.TaxiApplication.Driver.DriversOnBoard;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
import com.evsabex.httputil.HttpUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver on the way to the pickup of a ride booked for later ("type" later) or for full days ("full"): the
 * pickup and the driver on the map, a radio call to the passenger, and the "on board" step that starts the ride
 * (the passenger's LocationActivity then sees it running). Started by SoundAlert and FullAdvanceBooking ("origin",
 * "type") once they saved the ride in the COM_DRIV_* or COM_DRIV_MORE_* prefs; after a restart (ride status "1")
 * those prefs give the ride and its kind.
 */
public class DriverLaterLocation extends BackPressFragmentActivity {

	/**
	 * The same preferences file every ride screen reads and writes; its name is repeated in the
	 * other screens.
	 */
	static final String PREFS = "com.evsabex.android.TaxiApplication";
	/** Per kind: the prefix of its prefs, its ride-status key and its on-board screen. */
	static final Object[] LATER = {"COM_DRIV_", "COM_DRIV_RIDE_STATUS", DriverLaterOnboard.class},
			FULL = {"COM_DRIV_MORE_", "COM_DRIV_RIDE_MORE_STATUS", FullDrivOnBoard.class};
	/** What SoundAlert and FullAdvanceBooking keep of a ride, after the kind's prefix. */
	static final String[] KEPT = {"DESTINATION", "ORIGIN", "FARE", "RADIO_ID", "BOOKING_ID", "LAST_ALARM", "TYPE",
			"NO_DAYS", "DRIV_ID", "RETURN_DATE", "PICKUP_DATE", "RETURN_TIME"};
	/**
	 * Set once in onCreate and read by OnBoard, so both work on the same prefs prefix and status
	 * key.
	 */
	Object[] kind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_location);
		((TextView) findViewById(R.id.txtheader)).setText("Passenger Location");
		// A restart brings no "type" extra. A later ride whose status is "1" then picks LATER, and
		// any other status picks FULL.
		String type = getIntent().getStringExtra("type");
		boolean later = type == null ? getSharedPreferences(PREFS, MODE_PRIVATE).getString((String) LATER[1], "").equals("1")
				: type.equals("later");
		kind = later ? LATER : FULL;
		// Must run before the map code, because the pickup marker reads Constant.origin.
		restore(this, kind);
		GoogleMap googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// May be null, for instance when no origin was saved ("" by default). Then there is no
		// pickup marker and the camera stays where it is.
		LatLng pickup = DriverLocationActivity.point(Constant.origin);
		if (pickup != null) {
			googleMap.addMarker(new MarkerOptions().position(pickup).title("Pickup"));
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pickup, 14));
		}
		GPSTracker gps = new GPSTracker(this);
		// The driver's own marker appears only when GPSTracker has a fix. It is never moved
		// afterwards.
		if (gps.canGetLocation()) {
			googleMap.addMarker(new MarkerOptions().position(new LatLng(gps.getLatitude(), gps.getLongitude())).title("You"));
		}
		findViewById(R.id.radio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DriverLocationActivity.radioCall(DriverLaterLocation.this, Constant.RadioId);
			}
		});
		findViewById(R.id.btnonBoard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new OnBoard().execute();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed, so this screen can be left only through a successful on-board step.
		Toast.makeText(this, "Back pressed is disable", Toast.LENGTH_SHORT).show();
	}

	/** Tells the server the passenger is on board (status "2"), then the kind's ride screen (ride status "2"). */
	class OnBoard extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... none) {
			return DriversOnBoard.post("updatemodifyTripStatus", "2");
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (HttpUtils.getValueFromJObj(new JSONObject(result), "status").equals("1")) {
					// Ride status "2" is committed before the next screen opens, so a restart from
					// here on resumes the ride rather than the pickup.
					getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString((String) kind[1], "2").commit();
					startActivity(new Intent(DriverLaterLocation.this, (Class<?>) kind[2]));
					// Finished so that the pickup screen is not left underneath the ride.
					finish();
					return;
				}
			} catch (JSONException | RuntimeException e) {
				e.printStackTrace();
			}
			Toast.makeText(DriverLaterLocation.this, "Could not start the ride", Toast.LENGTH_SHORT).show();
		}
	}

	/** The ride of the kind, as its reminder screen saved it, back into Constant. */
	static void restore(Context context, Object[] kind) {
		SharedPreferences pref = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		String prefix = (String) kind[0];
		Constant.origin = pref.getString(prefix + "ORIGIN", "");
		Constant.destination = pref.getString(prefix + "DESTINATION", "");
		Constant.fare = pref.getString(prefix + "FARE", "");
		Constant.RadioId = pref.getString(prefix + "RADIO_ID", "");
		Constant.bookingid = pref.getString(prefix + "BOOKING_ID", "");
	}

	/** The ride of the kind is over: its prefs go, so that the next launch opens the driver's home. */
	static void clear(Context context, Object[] kind) {
		// Removes the status key and every KEPT key under the kind's prefix. commit() writes
		// synchronously, before the caller moves on.
		SharedPreferences.Editor edit = context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove((String) kind[1]);
		for (String key : KEPT) {
			edit.remove(kind[0] + key);
		}
		edit.commit();
	}
}

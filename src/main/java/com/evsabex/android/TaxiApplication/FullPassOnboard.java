/*
 * Shows a full-day ride from the passenger's side. onCreate marks the ride as running, copies the
 * saved ride from the COM_PASS_MORE_* prefs into Constant, and draws the route from the saved
 * start point. While the screen is visible, a single loop in poll makes three server calls off the
 * UI thread. It then updates the figures, checks whether the ride is over, and moves the driver
 * marker. The loop posts its next run only after the current response is handled. The shared
 * polling flag and handler stop it on pause. Modify asks the server to change the trip.
 */
package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Driver.DriverLocationActivity;
import com.evsabex.android.TaxiApplication.Driver.DriversOnBoard;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.httputil.HttpUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The passenger's full-day ride in progress, the twin of LaterPassOnboard on the COM_PASS_MORE_* prefs: the route,
 * the driver and the ride's figures (asked every 10 s), a radio call to the company, and Modify (modify status
 * "1", then FullModifyPlan picks another destination). The ride ends when the driver has reached it (modify status
 * "5"): DestinationReached "full". Started by LocationActivity (the start point saved), by FullModifyPlan once the
 * driver took the new destination ("frlat", "frlong", which becomes the ride's) and by the splash (ride status "2").
 */
public class FullPassOnboard extends BackPressFragmentActivity {

	static final String PREFS = "com.evsabex.android.TaxiApplication";
	private final Handler handler = new Handler();
	private boolean polling;
	private GoogleMap googleMap;
	private Marker driver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_pass_onboard);
		((TextView) findViewById(R.id.txtheader)).setText("Ride");
		SharedPreferences pref = getSharedPreferences(PREFS, MODE_PRIVATE);
		Intent in = getIntent();
		// This is written on every create, so the status holds no matter which caller opened the
		// screen.
		SharedPreferences.Editor edit = pref.edit().putString("COM_PASS_RIDE_MORE_STATUS", "2");
		// The destination is replaced only when "frlat" is present and "FROM" is absent. For
		// example, frlat "12.9" and frlong "77.5" store "12.9,77.5".
		if (in.hasExtra("frlat") && !in.hasExtra("FROM")) {
			edit.putString("COM_PASS_MORE_DESTINATION", in.getStringExtra("frlat") + "," + in.getStringExtra("frlong"));
		}
		edit.commit();
		Constant.origin = pref.getString("COM_PASS_MORE_ORIGIN", "");
		Constant.destination = pref.getString("COM_PASS_MORE_DESTINATION", "");
		Constant.fare = pref.getString("COM_PASS_MORE_FARE", "");
		Constant.driverid = pref.getString("COM_PASS_MORE_DRIV_ID", "");
		// The booking id is kept as an int, defaulting to 0. It is later sent as text in the
		// "bookId" fields.
		Constant.bookingID = pref.getInt("COM_PASS_MORE_BOOKING_ID", 0);
		Constant.Cmpny_RadioId = pref.getString("COM_PASS_MORE_CMPNY_RADIO_ID", "");
		Constant.retun_date = pref.getString("COM_PASS_MORE_RETURN_DATE", "");
		Constant.return_time = pref.getString("COM_PASS_MORE_RETURN_TIME", "");
		// The route starts at the saved start point, not at ORIGIN. If neither part was saved,
		// start is just ",".
		String start = pref.getString("COM_PASS_MORE_FROM_LAT", "") + "," + pref.getString("COM_PASS_MORE_FROM_LNG", "");
		((TextView) findViewById(R.id.txtFare1)).setText(Constant.fare);
		googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		new DriversOnBoard.Route(googleMap, start, Constant.destination).execute();

		findViewById(R.id.radio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DriverLocationActivity.radioCall(FullPassOnboard.this, Constant.Cmpny_RadioId);
			}
		});
		findViewById(R.id.btnModify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Modify().execute();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		polling = true;
		// The first poll runs right away. Later polls wait 10 s each.
		handler.post(poll);
	}

	@Override
	protected void onPause() {
		super.onPause();
		polling = false;
		// This removes any poll that is waiting to run. A request already in flight is dropped by
		// the polling check when its result comes back.
		handler.removeCallbacks(poll);
	}

	@Override
	public void onBackPressed() {
		Toast.makeText(this, "Back pressed is disable", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends a form with the task and one extra pair to the API and returns the raw response text,
	 * which the callers parse as JSON.
	 */
	static String post(String task, String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("task", task);
		map.put(key, value);
		return HttpUtils.doPost(map, Constant.REGISTER_API);
	}

	/** The ride's figures, the driver's position and the booking's modify status; "5" ends the ride. */
	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			new AsyncTask<Void, Void, String[]>() {
				@Override
				protected String[] doInBackground(Void... none) {
					// The three calls run one after another on the background thread. Their order
					// fixes the indexes: 0 is the ride figures, 1 is the driver position, 2 is the
					// modify status.
					return new String[] {post("getonboardtracking", "driverid", Constant.driverid),
							post("getLatLong", "userId", Constant.driverid),
							post("getmodifyTripStatus", "bookId", "" + Constant.bookingID)};
				}

				@Override
				protected void onPostExecute(String[] result) {
					// After a pause the result is ignored and no new poll is posted, so onResume
					// starts exactly one new loop.
					if (!polling) {
						return;
					}
					try {
						JSONObject ride = new JSONObject(result[0]);
						int[] views = {R.id.txtStandTime, R.id.txtdistRem, R.id.txtspeed, R.id.txtFare1, R.id.txtTotaldist};
						String[] fields = {"waitingtime", "distanceremaining", "speed", "fare", "totaldistance"};
						// The views and field names are paired by index. If the response has a
						// "status" key, it carries no figures and all five views keep their old
						// text.
						for (int i = 0; i < views.length && !ride.has("status"); i++) {
							((TextView) findViewById(views[i])).setText(HttpUtils.getValueFromJObj(ride, fields[i]));
						}
						// This is checked before the position is parsed, so a bad position
						// response cannot delay the end of the ride.
						if (HttpUtils.getValueFromJObj(new JSONObject(result[2]), "modify_status").equals("5")) {
							Constant.distanceTracker = "";
							startActivity(new Intent(FullPassOnboard.this, DestinationReached.class).putExtra("type", "full"));
							finish();
							return;
						}
						JSONObject at = new JSONObject(result[1]);
						LatLng here = new LatLng(at.getDouble("latitude"), at.getDouble("longitude"));
						// The marker is added on the first good position and moved after that, so
						// the map keeps only one driver marker.
						if (driver == null) {
							driver = googleMap.addMarker(new MarkerOptions().position(here).title("Driver"));
						} else {
							driver.setPosition(here);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The next poll is timed from this response, so two rounds never overlap.
					handler.postDelayed(poll, 10000);
				}
			}.execute();
		}
	};

	/** Tells the server (modify status "1", which the driver's FullDrivOnBoard polls), then FullModifyPlan. */
	class Modify extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... none) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "updatemodifyTripStatus");
			// The booking id is sent as its decimal text, for example 0 becomes "0".
			map.put("bookId", "" + Constant.bookingID);
			map.put("status", "1");
			return HttpUtils.doPost(map, Constant.REGISTER_API);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// On success this screen stays under FullModifyPlan without finishing, and its
				// polling pauses with it.
				if (HttpUtils.getValueFromJObj(new JSONObject(result), "status").equals("1")) {
					startActivity(new Intent(FullPassOnboard.this, FullModifyPlan.class).putExtra("driverid", Constant.driverid));
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Toast.makeText(FullPassOnboard.this, "You could not able to Modify", Toast.LENGTH_SHORT).show();
		}
	}
}

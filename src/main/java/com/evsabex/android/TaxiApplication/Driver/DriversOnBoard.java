/*
 * Runs the driver's side of a ride in progress. onCreate takes the ride from its extras and saves
 * it, or restores it from preferences, then works out the two ends of the route and draws it with
 * Route. While the screen is resumed, poll asks getmodifyTripStatus every 5 s and hands off to
 * ModifyTrip on "1". Both end buttons run End, which posts modify status 5 and then opens the next
 * screen. Every step writes its COM_NOW_DRIV_RIDE_STATUS, so a restart can tell where the ride
 * stands.
 */
package com.evsabex.android.TaxiApplication.Driver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.BackPressFragmentActivity;
import com.evsabex.android.TaxiApplication.DestinationReached;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.Util.CommonClass;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.routeParser;
import com.evsabex.httputil.HttpUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's ride now in progress: its route, its fare and a radio call to the passenger. Every 5 s it asks
 * whether the passenger wants another destination (modify status "1": ModifyTrip, ride status "3"). The ride
 * ends (modify status "5", which the passenger's OnBoardMap polls) at DestinationReached (status "5"), or at
 * NewJourney (status "4") when the passenger goes on after a wait. Started with the ride's extras
 * (DriverLocationActivity, ModifyTrip, NewJourney); without them (ModifyTrip's way back, a restart) the
 * COM_NOW_DRIV_* prefs give the ride.
 */
public class DriversOnBoard extends BackPressFragmentActivity {

	private final Handler handler = new Handler();
	/**
	 * Needed besides removeCallbacks: a request already running when the screen pauses still
	 * delivers its reply, and this flag makes that reply drop itself.
	 */
	private boolean polling;
	/** Where the route starts and ends ("lat,lng"), as OnBoardMap reads the ride's type. */
	String from, to;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drivers_on_board);
		((TextView) findViewById(R.id.txtheader)).setText("On Board");
		SharedPreferences pref = getSharedPreferences(DriverLocationActivity.PREFS, MODE_PRIVATE);
		Intent in = getIntent();
		String type, frlat, frlong;
		if (in.hasExtra("frlat")) {
			type = in.getStringExtra("type");
			frlat = in.getStringExtra("frlat");
			frlong = in.getStringExtra("frlong");
			// The booking id and fare come from Constant and are saved with the extras, so the
			// else branch can later rebuild this screen without any extras.
			pref.edit().putString("COM_NOW_DRIV_TYPE", type).putString("COM_NOW_DRIV_FROM_LAT", frlat)
					.putString("COM_NOW_DRIV_FROM_LNG", frlong).putString("COM_NOW_DRIV_BOOKING_ID", Constant.bookingid)
					.putString("COM_NOW_DRIV_FARE", Constant.fare).commit();
		} else {
			// restore fills Constant, including origin, destination, bookingid and fare, from the
			// same preference file the if branch writes.
			DriverLocationActivity.restore(this);
			type = pref.getString("COM_NOW_DRIV_TYPE", "");
			frlat = pref.getString("COM_NOW_DRIV_FROM_LAT", "");
			frlong = pref.getString("COM_NOW_DRIV_FROM_LNG", "");
		}
		// From the start point to the destination; a changed destination is the end point instead.
		boolean started = type.equals("location") || type.equals("NewJourney");
		// For example, type "location" with frlat "12.9" and frlong "77.6" gives from "12.9,77.6"
		// and to Constant.destination. Any other type gives from Constant.origin and to
		// "12.9,77.6".
		from = started ? frlat + "," + frlong : Constant.origin;
		to = started ? Constant.destination : frlat + "," + frlong;
		((TextView) findViewById(R.id.txtFare1)).setText(Constant.fare);
		new Route(((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap(), from, to).execute();

		findViewById(R.id.radio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DriverLocationActivity.radioCall(DriversOnBoard.this, Constant.RadioId);
			}
		});
		findViewById(R.id.reached).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new End(false).execute();
			}
		});
		findViewById(R.id.newJourney).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new End(true).execute();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Written on every resume, so coming back from ModifyTrip also replaces ride status "3"
		// with "2".
		getSharedPreferences(DriverLocationActivity.PREFS, MODE_PRIVATE).edit()
				.putString("COM_NOW_DRIV_RIDE_STATUS", "2").commit();
		polling = true;
		// The first poll runs 5 s after resume, not at once.
		handler.postDelayed(poll, 5000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		polling = false;
		handler.removeCallbacks(poll);
	}

	@Override
	public void onBackPressed() {
		Toast.makeText(this, "Back pressed is disable", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Every request concerns Constant.bookingid. A null status leaves the status field out. The
	 * request runs on the caller's thread, which is why both callers use it from doInBackground.
	 */
	public static String post(String task, String status) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("task", task);
		map.put("bookId", Constant.bookingid);
		if (status != null) {
			map.put("status", status);
		}
		return HttpUtils.doPost(map, Constant.REGISTER_API);
	}

	/** Asks for the booking's modify status; "1" opens ModifyTrip with the fare (0 when on the meter). */
	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... none) {
					return post("getmodifyTripStatus", null);
				}

				@Override
				protected void onPostExecute(String result) {
					// A reply that arrives after onPause is dropped without posting again;
					// onResume starts a new cycle.
					if (!polling) {
						return;
					}
					try {
						if (HttpUtils.getValueFromJObj(new JSONObject(result), "modify_status").equals("1")) {
							float fare;
							try {
								// For example, "250.5" gives 250.5, while "" or "On Actual Basis"
								// gives 0.
								fare = Float.parseFloat(Constant.fare);
							} catch (NumberFormatException e) {
								fare = 0;
							}
							getSharedPreferences(DriverLocationActivity.PREFS, MODE_PRIVATE).edit()
									.putString("COM_NOW_DRIV_RIDE_STATUS", "3").commit();
							startActivity(new Intent(DriversOnBoard.this, ModifyTrip.class).putExtra("From", "yes")
									.putExtra("fare", fare));
							// Returns without posting again, so polling stops while ModifyTrip is
							// in front. This screen is not finished, and onResume starts polling
							// again when it comes back.
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reached for any modify status other than "1" and for a reply that does not
					// parse, so polling goes on in both cases.
					handler.postDelayed(poll, 5000);
				}
			}.execute();
		}
	};

	/** Ends the ride on the server, then DestinationReached, or NewJourney from the ride's end point. */
	class End extends AsyncTask<Void, Void, String> {
		final boolean goOn;

		End(boolean goOn) {
			this.goOn = goOn;
		}

		@Override
		protected String doInBackground(Void... none) {
			return post("updatemodifyTripStatus", "5");
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A status other than "1" shows a toast, while a reply that does not parse is only
				// logged. In both cases the screen stays and nothing is saved.
				if (!HttpUtils.getValueFromJObj(new JSONObject(result), "status").equals("1")) {
					Toast.makeText(DriversOnBoard.this, "Could not end the ride", Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			SharedPreferences.Editor edit = getSharedPreferences(DriverLocationActivity.PREFS, MODE_PRIVATE).edit();
			if (goOn) {
				// The new leg starts where this route ends, which is to, as worked out in
				// onCreate.
				LatLng end = DriverLocationActivity.point(to);
				// For example, "250" or "250.5" is kept, while "", "250." or ".5" becomes "On
				// Actual Basis".
				String amount = Constant.fare.matches("[0-9]+(\\.[0-9]+)?") ? Constant.fare : "On Actual Basis";
				// The same point and amount are written to preferences and sent as extras,
				// together with ride status "4".
				edit.putString("COM_NOW_DRIV_NEW_LAT", "" + end.latitude).putString("COM_NOW_DRIV_NEW_LNG", "" + end.longitude)
						.putString("COM_NOW_DRIV_AMOUNT", amount).putString("COM_NOW_DRIV_RIDE_STATUS", "4").commit();
				startActivity(new Intent(DriversOnBoard.this, NewJourney.class).putExtra("From", "yes")
						.putExtra("LAT", end.latitude).putExtra("LNG", end.longitude).putExtra("Amount", amount));
			} else {
				edit.putString("COM_NOW_DRIV_RIDE_STATUS", "5").commit();
				startActivity(new Intent(DriversOnBoard.this, DestinationReached.class).putExtra("type", "now"));
			}
			// Finishing in both branches means Back from the next screen cannot return to a ride
			// that has ended.
			finish();
		}
	}

	/** Draws the route between two "lat,lng" points, with a marker at each. */
	public static class Route extends AsyncTask<Void, Void, String> {
		final GoogleMap googleMap;
		final LatLng start, end;

		/**
		 * Both points are parsed right away on the calling thread, and either one may be null.
		 */
		public Route(GoogleMap googleMap, String from, String to) {
			this.googleMap = googleMap;
			start = DriverLocationActivity.point(from);
			end = DriverLocationActivity.point(to);
		}

		@Override
		protected String doInBackground(Void... none) {
			// When either point did not parse, null is returned and onPostExecute draws nothing,
			// not even the markers.
			return start == null || end == null ? null
					: new routeParser().getJSONFromUrl(CommonClass.makeURL(start.latitude, start.longitude, end.latitude, end.longitude));
		}

		@Override
		protected void onPostExecute(String json) {
			if (json != null) {
				CommonClass.drawPath(json, googleMap);
				// The markers and the camera move come only after the path is drawn, and the
				// camera centres on the start at zoom 14.
				googleMap.addMarker(new MarkerOptions().position(start).title("Source"));
				googleMap.addMarker(new MarkerOptions().position(end).title("Destination"));
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(start, 14));
			}
		}
	}
}

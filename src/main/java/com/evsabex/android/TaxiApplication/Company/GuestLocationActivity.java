package com.evsabex.android.TaxiApplication.Company;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.BackPressFragmentActivity;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.CallHandelingService;
import com.evsabex.android.TaxiApplication.Util.CommonClass;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.httputil.HttpUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;

/**
 * The private driver on the way to a guest (push 44, or the last reminder of a later pickup): the pickup, the
 * destination and the road between them, the driver's own position, sent to the server every 9 s for the guest
 * to follow, and the guest's, when the guest is a user. The extras id (the guest's user id, "no_id" for a guest
 * who is none), frlat, frlong, tolat and tolong give the ride, or the NON_DRIV_* preferences when the splash
 * reopens it. Guest_Track_Driver is the guest's side of the same screen (NON_PASS_*, the driver's id).
 */
public class GuestLocationActivity extends BackPressFragmentActivity {

	/**
	 * This is the same preference file that DriverLocationActivity.PREFS and CompanyRegistration
	 * use. The NON_DRIV_ and NON_PASS_ keys live there.
	 */
	static final String PREFS = "com.evsabex.android.TaxiApplication";
	/** This side's preferences, and what the other party is called on the map. */
	protected String prefix = "NON_DRIV_", otherName = "Guest";
	GoogleMap googleMap;
	Marker self, other;
	LatLng from, to;
	String otherId, radioId;
	GPSTracker gps;
	final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guest_location);
		((TextView) findViewById(R.id.txtheader)).setText("Guest Location");
		((Button) findViewById(R.id.btnonBoard)).setText("Guest On Board");
		SharedPreferences pref = getSharedPreferences(PREFS, MODE_PRIVATE);
		Intent in = getIntent();
		// extras[i] pairs with saved[i], in the order from-lat, from-long, to-lat, to-long, which
		// is the order ride[] is read in.
		String[] extras = { "frlat", "frlong", "tolat", "tolong" }, saved = { "FRLAT", "FRLNG", "TOLAT", "TOLNG" };
		double[] ride = new double[4];
		// Without an id extra, the saved id under this side's prefix is used. The key is DRIV_ID
		// on both sides.
		otherId = in.hasExtra("id") ? in.getStringExtra("id") : pref.getString(prefix + "DRIV_ID", "");
		// The radio id always comes from preferences, never from the intent.
		radioId = pref.getString(prefix + "RAD_ID", "");
		gps = new GPSTracker(this);
		googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		try {
			for (int i = 0; i < 4; i++) {
				// A value missing from both the extra and the preferences gives "", which
				// parseDouble rejects. Then no markers or route are drawn, and from and to stay
				// null.
				ride[i] = Double.parseDouble(in.hasExtra(extras[i]) ? in.getStringExtra(extras[i]) : pref.getString(prefix + saved[i], ""));
			}
			from = new LatLng(ride[0], ride[1]);
			to = new LatLng(ride[2], ride[3]);
			googleMap.addMarker(new MarkerOptions().position(from).title("Pickup"));
			googleMap.addMarker(new MarkerOptions().position(to).title("Destination"));
			new Route().execute(CommonClass.makeURL(ride[0], ride[1], ride[2], ride[3]));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		findViewById(R.id.radio).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AbtoPhone phone = ((AbtoApplication) getApplication()).getAbtoPhone();
				try {
					// The call starts first, so getActiveCallId below refers to this call.
					phone.startCall(radioId, SaveSharedPreference.getACC_ID(GuestLocationActivity.this));
					startService(new Intent(GuestLocationActivity.this, CallHandelingService.class)
							.putExtra("send_video", phone.isVideoCall()).putExtra("incoming", false)
							.putExtra("call_id", phone.getActiveCallId())
							.putExtra("remote_contact", String.format("<sip:%1$s@%2$s>", radioId, "taxiapp.example")));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		findViewById(R.id.btnonBoard).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				next();
			}
		});
	}

	/** On board: the ride status becomes "2" (what the splash reopens) and the on-board screen follows. */
	protected void next() {
		// commit writes synchronously, so the status is stored before this screen finishes.
		getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(prefix + "RIDE_STATUS", "2").commit();
		startActivity(new Intent(this, GuestOnBoard.class));
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Follow runs at once on resume and then every 9 s. onPause ends the chain.
		handler.post(follow);
	}

	@Override
	protected void onPause() {
		// This only stops future ticks. A Follow already running still finishes and updates the
		// map.
		handler.removeCallbacks(follow);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// GPS is released only here, so it keeps running while the screen is paused.
		gps.stopUsingGPS();
		super.onDestroy();
	}

	final Runnable follow = new Runnable() {

		@Override
		public void run() {
			if (cd.isConnectingToInternet()) {
				new Follow().execute();
			}
			// The next tick is scheduled whether or not a request went out, and a slow Follow may
			// still be running when the next one starts.
			handler.postDelayed(follow, 9000);
		}
	};

	private class Route extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url) {
			return HttpUtils.doGet(url[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			CommonClass.drawPath(result, googleMap);
		}
	}

	/** Shows and sends this phone's position, then fetches the other party's (getLatLong). */
	private class Follow extends AsyncTask<Void, Void, String> {
		/**
		 * here stays null without a GPS fix. Then no position is sent and the bounds leave it out.
		 */
		LatLng here;
		int userId;

		@Override
		protected void onPreExecute() {
			// These values are read on the UI thread, so doInBackground uses only the captured
			// here and userId.
			userId = SaveSharedPreference.getUserId(GuestLocationActivity.this);
			if (gps.canGetLocation()) {
				here = new LatLng(gps.getLatitude(), gps.getLongitude());
				if (self == null) {
					self = googleMap.addMarker(new MarkerOptions().position(here).title("You"));
				}
				self.setPosition(here);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			HashMap<String, String> pairs = new HashMap<String, String>();
			if (here != null) {
				pairs.put("task", "updateLocation");
				pairs.put("latitude", "" + here.latitude);
				pairs.put("longitude", "" + here.longitude);
				pairs.put("userId", "" + userId);
				HttpUtils.doPost(pairs, Constant.REGISTER_API);
			}
			// With "" (no saved id) or "no_id" (a guest who is no user), no position is asked for.
			// The empty result then fails the parse below, and only the bounds are refreshed.
			if (otherId.equals("") || otherId.equals("no_id")) {
				return "";
			}
			// The same map is reused, so the update's keys must go before the second request.
			pairs.clear();
			pairs.put("task", "getLatLong");
			pairs.put("userId", otherId);
			return HttpUtils.doPost(pairs, Constant.REGISTER_API);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jb = new JSONObject(result);
				LatLng there = new LatLng(jb.getDouble("latitude"), jb.getDouble("longitude"));
				if (other == null) {
					other = googleMap.addMarker(new MarkerOptions().position(there).title(otherName));
				}
				other.setPosition(there);
			} catch (JSONException e) {
				// no position known (yet)
			}
			LatLngBounds.Builder bounds = new LatLngBounds.Builder();
			// The camera frames the pickup, the destination, this phone and the other party, and
			// skips any that are unknown.
			for (LatLng point : new LatLng[] { from, to, here, other == null ? null : other.getPosition() }) {
				if (point != null) {
					bounds.include(point);
				}
			}
			try {
				// 50 is the padding in pixels. build() throws IllegalStateException when no point
				// was included, and that is ignored here.
				googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
			} catch (IllegalStateException nothingToShow) {
			}
		}
	}
}

/*
 * Keeps the driver's map for a ride now. onCreate takes the pickup from the origin extra. With no
 * From extra, it first copies the saved ride into Constant through restore. While the screen is
 * resumed, track moves the driver's marker to the GPS fix and asks getLatLong for
 * Constant.passDrivId, posting itself again 5 s after each reply. OnBoard posts status 2 for
 * Constant.bookingid. The static helpers restore, point and radioCall are also used by
 * DriversOnBoard.
 */
package com.evsabex.android.TaxiApplication.Driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.BackPressFragmentActivity;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.CallHandelingService;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.httputil.HttpUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;

/**
 * The driver on the way to the pickup of a ride now: the pickup, the driver and the passenger (asked every 5 s)
 * on the map, a radio call to the passenger, and the "on board" step that starts the ride (the server then
 * tells the passenger's phone). Started by PickupDetails ("origin", "From"); after a restart (ride status "1")
 * it reads what BookingRequest saved.
 */
public class DriverLocationActivity extends BackPressFragmentActivity {

	/**
	 * The same preference file CompanyRegistration writes. The ride-now keys in it are prefixed
	 * COM_NOW_DRIV_.
	 */
	static final String PREFS = "com.evsabex.android.TaxiApplication";
	private final Handler handler = new Handler();
	private GoogleMap googleMap;
	private GPSTracker gps;
	private Marker passenger, driver;
	/**
	 * Needed besides removeCallbacks: a getLatLong request already running when the screen pauses
	 * would otherwise post track again from its reply.
	 */
	private boolean tracking;
	String origin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_location);
		((TextView) findViewById(R.id.txtheader)).setText("Passenger Location");
		// Only the presence of From decides the branch. A From extra without origin leaves origin
		// null, point(null) returns null, and no pickup marker is drawn.
		if (getIntent().hasExtra("From")) {
			origin = getIntent().getStringExtra("origin");
		} else {
			restore(this);
			// restore has just set Constant.origin, so both branches give a "lat,lng" string or an
			// empty one.
			origin = Constant.origin;
		}
		gps = new GPSTracker(this);
		googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// For example, "12.97,77.59" puts a Pickup marker at that point and zooms the camera to
		// 14. "" gives null and skips both.
		LatLng pickup = point(origin);
		if (pickup != null) {
			googleMap.addMarker(new MarkerOptions().position(pickup).title("Pickup"));
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pickup, 14));
		}
		findViewById(R.id.radio).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				radioCall(DriverLocationActivity.this, Constant.RadioId);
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
	protected void onResume() {
		super.onResume();
		tracking = true;
		// post with no delay, so the first position and request happen right away on each resume.
		handler.post(track);
	}

	@Override
	protected void onPause() {
		// Removes a tick that has not run yet; the tracking flag handles a request already in
		// progress.
		super.onPause();
		tracking = false;
		handler.removeCallbacks(track);
	}

	@Override
	public void onBackPressed() {
		// Back is consumed and only shows a toast, so this screen can be left only through On
		// Board.
		Toast.makeText(this, "Back pressed is disable", Toast.LENGTH_SHORT).show();
	}

	/** Moves the driver to the GPS fix and the passenger to the position the server has, every 5 s. */
	private final Runnable track = new Runnable() {
		@Override
		public void run() {
			if (gps.canGetLocation()) {
				LatLng here = new LatLng(gps.getLatitude(), gps.getLongitude());
				// The marker is created once and then moved, so the map never shows more than one
				// "You" marker.
				if (driver == null) {
					driver = googleMap.addMarker(new MarkerOptions().position(here).title("You"));
				} else {
					driver.setPosition(here);
				}
			}
			// A new task each tick. The next tick is posted only from its reply, so requests never
			// overlap, and a reply that is not JSON is logged and still schedules the next tick.
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... none) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("task", "getLatLong");
					map.put("userId", Constant.passDrivId);
					return HttpUtils.doPost(map, Constant.REGISTER_API);
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						JSONObject jb = new JSONObject(result);
						LatLng at = new LatLng(jb.getDouble("latitude"), jb.getDouble("longitude"));
						if (passenger == null) {
							passenger = googleMap.addMarker(new MarkerOptions().position(at).title("Passenger"));
						} else {
							passenger.setPosition(at);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// After onPause, a reply that arrives late does not start the loop again;
					// onResume starts it instead.
					if (tracking) {
						handler.postDelayed(track, 5000);
					}
				}
			}.execute();
		}
	};

	/** Tells the server the passenger is on board (status "2") and goes on to the ride. */
	class OnBoard extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... none) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "updatemodifyTripStatus");
			map.put("bookId", Constant.bookingid);
			map.put("status", "2");
			return HttpUtils.doPost(map, Constant.REGISTER_API);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Only a status of "1" goes on. Any other value, or a reply that does not parse,
				// ends at the toast below.
				if (HttpUtils.getValueFromJObj(new JSONObject(result), "status").equals("1")) {
					// Ride status "2" is saved before leaving, so the COM_NOW_DRIV_* state shows
					// the passenger on board even if the next screen never opens.
					getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("COM_NOW_DRIV_RIDE_STATUS", "2").commit();
					// For example, origin "12.97,77.59" gives frlat "12.97" and frlong "77.59". An
					// origin without a comma throws ArrayIndexOutOfBoundsException, which the
					// RuntimeException catch turns into the toast.
					String[] at = origin.split(",");
					// type "location" makes DriversOnBoard draw the route from this pickup to
					// Constant.destination. The frlat extra makes it save the ride rather than
					// restore it.
					startActivity(new Intent(DriverLocationActivity.this, DriversOnBoard.class).putExtra("frlat", at[0])
							.putExtra("frlong", at[1]).putExtra("type", "location").putExtra("From", "yes")
							.putExtra("driverid", "" + SaveSharedPreference.getUserId(DriverLocationActivity.this)));
					finish();
					return;
				}
			} catch (JSONException | RuntimeException e) {
				e.printStackTrace();
			}
			Toast.makeText(DriverLocationActivity.this, "Could not start the ride", Toast.LENGTH_SHORT).show();
		}
	}

	/** The ride now that BookingRequest (and the screens after it) saved, back into Constant. */
	public static void restore(Context context) {
		// Every key falls back to "" or 0 when missing, and Constant's earlier values are always
		// overwritten, even by those defaults.
		SharedPreferences pref = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		Constant.waitingfare = pref.getString("COM_NOW_DRIV_WAITING_FARE", "");
		Constant.passDrivId = pref.getString("COM_NOW_DRIV_PASS_ID", "");
		Constant.destination = pref.getString("COM_NOW_DRIV_DESTINATION", "");
		Constant.origin = pref.getString("COM_NOW_DRIV_ORIGIN", "");
		Constant.RadioId = pref.getString("COM_NOW_DRIV_RADIO_ID", "");
		Constant.Cmpny_RadioId = pref.getString("COM_NOW_DRIV_COMPANY_RADIO_ID", "");
		Constant.pasBasic = pref.getInt("COM_NOW_DRIV_PASS_BASIC", 0);
		Constant.pasFare = pref.getInt("COM_NOW_DRIV_PASS_FARE", 0);
		Constant.fare = pref.getString("COM_NOW_DRIV_FARE", "");
		Constant.bookingid = pref.getString("COM_NOW_DRIV_BOOKING_ID", "");
	}

	/** "lat,lng" as a map point, or null. */
	public static LatLng point(String text) {
		// Any failure returns null: null text, no comma, or a part that is not a number. For
		// example, "12.5,77.25" gives (12.5, 77.25), "12.5" gives null and "a,b" gives null.
		try {
			String[] at = text.split(",");
			return new LatLng(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Radio call to the given radio id, with the call screen's service told of it. */
	public static void radioCall(Context context, String radioId) {
		// The application context must be an AbtoApplication, otherwise this cast throws.
		AbtoPhone phone = ((AbtoApplication) context.getApplicationContext()).getAbtoPhone();
		try {
			// If startCall throws RemoteException, the service is not started and the failure is
			// only logged.
			phone.startCall(radioId, SaveSharedPreference.getACC_ID(context));
			// isVideoCall and getActiveCallId are read after startCall, so the service gets the
			// data of the call that was just started.
			context.startService(new Intent(context, CallHandelingService.class).putExtra("send_video", phone.isVideoCall())
					.putExtra("incoming", false).putExtra("call_id", phone.getActiveCallId())
					.putExtra("remote_contact", String.format("<sip:%1$s@%2$s>", radioId, "sip.example")));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}

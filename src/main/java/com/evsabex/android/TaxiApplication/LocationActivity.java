package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.Constant;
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

/**
 * The passenger waits for the driver of an accepted ride: the pickup and the driver (asked every 5 s) on the map.
 * Once the driver has the passenger on board, getonboardtracking answers a running ride (a reply without
 * "status"), and the ride's own screen opens from the pickup: OnBoardMap (type "now"), LaterPassOnboard
 * ("later") or FullPassOnboard ("full"). Started by ConfirmBookNow1, ConfirmBookNow and FullConfirmBooking
 * ("origin", "destination", "type"); after a restart the ride kind is the pref COM_PASS_TYPE they write.
 */
public class LocationActivity extends BackPressFragmentActivity {

	/**
	 * Per ride kind: its pref keys for the origin, destination, driver, booking id (int), fare and company radio
	 * id that its booking screen saved, the keys of the start point the ride's screen reads, and that screen.
	 */
	static final Object[][] KINDS = {
			{"now", "COM_NOW_PASS_ORIGIN", "COM_NOW_PASS_DESTINATION", "COM_NOW_PASS_DRIVER_ID", "COM_NOW_PASS_BOOKING_ID",
					"COM_NOW_PASS_FARE", "COM_NOW_PASS_COMPANY_RAD_ID", "COM_NOW_PASS_FROM_LAT", "COM_NOW_PASS_FROM_LNG", OnBoardMap.class},
			{"later", "COM_PASS_ORIGIN", "COM_PASS_DESTINATION", "COM_PASS_DRIV_ID", "COM_PASS_BOOK_ID",
					"COM_PASS_PRICE", "COM_PASS_CMPNY_RADIO_ID", "COM_PASS_FROM_LAT", "COM_PASS_FROM_LNG", LaterPassOnboard.class},
			{"full", "COM_PASS_MORE_ORIGIN", "COM_PASS_MORE_DESTINATION", "COM_PASS_MORE_DRIV_ID", "COM_PASS_MORE_BOOKING_ID",
					"COM_PASS_MORE_FARE", "COM_PASS_MORE_CMPNY_RADIO_ID", "COM_PASS_MORE_FROM_LAT", "COM_PASS_MORE_FROM_LNG", FullPassOnboard.class}};

	private final Handler handler = new Handler();
	private GoogleMap googleMap;
	private Marker driver;
	private boolean tracking;
	/**
	 * Defaults to the "now" row, which stays when the type matches no row, for example "" when the
	 * pref was never written.
	 */
	Object[] kind = KINDS[0];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_activity);
		((TextView) findViewById(R.id.txtheader)).setText("Driver Location");
		SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		Intent in = getIntent();
		// The intent's type wins; the pref is read only when the screen was started without
		// extras.
		String type = in.hasExtra("type") ? in.getStringExtra("type") : pref.getString("COM_PASS_TYPE", "");
		for (Object[] k : KINDS) {
			if (k[0].equals(type)) {
				kind = k;
			}
		}
		// Only origin and destination come from the intent; the driver id, booking id, fare and
		// company id in Constant are left as they are.
		if (in.hasExtra("origin")) {
			Constant.origin = in.getStringExtra("origin");
			Constant.destination = in.getStringExtra("destination");
		} else {
			// Indexes 1 to 6 of the row are that kind's pref keys, in the order of the KINDS
			// comment.
			Constant.origin = pref.getString((String) kind[1], "");
			Constant.destination = pref.getString((String) kind[2], "");
			Constant.driverid = pref.getString((String) kind[3], "");
			Constant.bookingID = pref.getInt((String) kind[4], 0);
			Constant.fare = pref.getString((String) kind[5], "");
			Constant.Cmpny_RadioId = pref.getString((String) kind[6], "");
		}
		googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The origin is "lat,lng", e.g. "12.97,77.59" splits into two numbers.
		String[] pickup = Constant.origin.split(",");
		// A bad or one-part origin only costs the pickup marker; RuntimeException covers both
		// NumberFormatException and ArrayIndexOutOfBoundsException.
		try {
			LatLng at = new LatLng(Double.parseDouble(pickup[0]), Double.parseDouble(pickup[1]));
			googleMap.addMarker(new MarkerOptions().position(at).title("Pickup"));
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(at, 14));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// removeCallbacks cannot stop a request already running, so its reply checks this flag.
		tracking = true;
		// The first poll runs at once; every later one is scheduled by the previous reply, 5 s
		// after it.
		handler.post(track);
	}

	@Override
	protected void onPause() {
		super.onPause();
		tracking = false;
		handler.removeCallbacks(track);
	}

	@Override
	public void onBackPressed() {
		// Back does nothing here; the screen is left only through onBoard.
		Toast.makeText(this, "Back pressed is disable", Toast.LENGTH_SHORT).show();
	}

	/** Asks for the driver's position and whether the ride has started. */
	private final Runnable track = new Runnable() {
		@Override
		public void run() {
			new AsyncTask<Void, Void, String[]>() {
				@Override
				protected String[] doInBackground(Void... none) {
					HashMap<String, String> map = new HashMap<String, String>();
					// Two posts run one after the other on the same background thread: position
					// first, then the ride state.
					map.put("task", "getLatLong");
					map.put("userId", Constant.driverid);
					String position = HttpUtils.doPost(map, Constant.REGISTER_API);
					map = new HashMap<String, String>();
					map.put("task", "getonboardtracking");
					map.put("driverid", Constant.driverid);
					return new String[] {position, HttpUtils.doPost(map, Constant.REGISTER_API)};
				}

				@Override
				protected void onPostExecute(String[] result) {
					// A reply that lands after onPause is dropped and schedules nothing; onResume
					// starts the loop again.
					if (!tracking) {
						return;
					}
					try {
						// A position reply that is not valid JSON is only logged, and the ride
						// check below still runs.
						JSONObject jb = new JSONObject(result[0]);
						LatLng at = new LatLng(jb.getDouble("latitude"), jb.getDouble("longitude"));
						// The driver marker is added once and only moved afterwards.
						if (driver == null) {
							driver = googleMap.addMarker(new MarkerOptions().position(at).title("Driver"));
						} else {
							driver.setPosition(at);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The ride has started when the reply is a JSON object with no "status"
					// anywhere in its text; any other reply polls again.
					if (result[1].startsWith("{") && !result[1].contains("status")) {
						onBoard();
					} else {
						handler.postDelayed(track, 5000);
					}
				}
			}.execute();
		}
	};

	/** The ride has started at the pickup: its screen takes over, with the start point also kept for a restart. */
	void onBoard() {
		// The start point is the pickup, split as in onCreate.
		String[] start = Constant.origin.split(",");
		SharedPreferences.Editor edit = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE).edit();
		// Indexes 7 and 8 are the start-point keys that the ride's screen reads.
		edit.putString((String) kind[7], start[0]).putString((String) kind[8], start[1]);
		Intent in = new Intent(this, (Class<?>) kind[9]).putExtra("FROM", "yes").putExtra("driverid", Constant.driverid)
				.putExtra("frlat", start[0]).putExtra("frlong", start[1]);
		// Comparing references works because kind is always one of the KINDS rows.
		if (kind == KINDS[0]) {
			edit.putString("COM_NOW_PASS_TYPE", "location");
			in.putExtra("type", "location");
		}
		// Committed before the next screen starts, so it can read the start point.
		edit.commit();
		startActivity(in);
		// Finishing keeps this screen out of the back stack.
		finish();
	}
}

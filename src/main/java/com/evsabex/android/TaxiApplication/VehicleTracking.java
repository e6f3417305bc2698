/*
 * Shows a company's vehicles as markers on a map and keeps them refreshed. onCreate and onResume
 * call initilizeMap, which acts only while googleMap is null: it takes the map from the fragment,
 * sets a marker click listener and starts a getVehicleList post. onPostExecute redraws all markers
 * from the reply and fills five index-aligned lists. On the first reply it zooms in and schedules
 * MyTimerTask to repeat the fetch every 30 seconds. A marker click opens TrackFriend with that
 * vehicle and the full lists.
 */
package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.IconGenerator;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleTracking extends BackPressFragmentActivity {
	private GoogleMap googleMap;
	String UserID;
	private String radio;
	MyTimerTask myTimerTask;
	Timer timer;
	String Name;
	String Place;
	JSONObject job1, job2;
	JSONArray jsonarr;
	Double lat, lng;
	ArrayList<Double> arlat = new ArrayList<Double>();
	ArrayList<Double> arlang = new ArrayList<Double>();
	ArrayList<String> arName = new ArrayList<String>();
	ArrayList<String> arId = new ArrayList<String>();
	ArrayList<String> radiolist = new ArrayList<String>();
	ArrayAdapter<String> adp;
	ArrayList<LatLng> markerPoints;
	LatLngBounds bounds;
	int posit;
	LatLng pos;
	/**
	 * Static, so every instance of this screen shares it. onCreate sets it to true, and the first
	 * reply that finds it true starts the timer and clears it.
	 */
	static boolean start = true;
	ArrayList<Marker> markerlist;
	double lati, longLat;
	CameraUpdate cu;
	/**
	 * Never reset, so each build() covers every position included since onCreate, not just those
	 * in the latest reply.
	 */
	LatLngBounds.Builder builder;
	boolean otherService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_screen_road);
		BugSenseHandler.initAndStartSession(VehicleTracking.this,
				Constant.BugSenseID);
		((TextView) findViewById(R.id.txtheader))
				.setText("Master Tracking On Road");
		findViewById(R.id.radio).setVisibility(View.GONE);
		findViewById(R.id.linearLayout1)
				.setVisibility(View.GONE);

		// Defaults to false and is only passed on to TrackFriend.
		otherService = getIntent().getBooleanExtra("OTHERS", false);

		markerlist = new ArrayList<Marker>();
		// The adapter holds arName itself, so clearing and refilling the list in onPostExecute
		// shows through it.
		adp = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, arName);
		markerPoints = new ArrayList<LatLng>();
		builder = new LatLngBounds.Builder();
		try {
			initilizeMap();
			start = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because initilizeMap acts only while googleMap is null, a resume after the map exists
		// starts no second fetch or listener.
		initilizeMap();
	}

	/** The refresh timer stops with the screen. */
	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private void initilizeMap() {
		try {
			if (googleMap == null) {
				SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map);
				// If this gives null, a toast is shown and the next onResume tries again.
				googleMap = fm.getMap();
				// check if map is created successfully or not
				if (googleMap == null) {
					Toast.makeText(getApplicationContext(),
							"Sorry! unable to create maps", Toast.LENGTH_SHORT)
							.show();
				}
				if (googleMap != null) {
					googleMap.getUiSettings().setScrollGesturesEnabled(true);
					googleMap.getUiSettings().setZoomControlsEnabled(false);
					googleMap.getUiSettings().setMapToolbarEnabled(true);
					centerMapOnMyLocation();
				}
			}
		} catch (NullPointerException e) {

			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void centerMapOnMyLocation() {
		try {
			ConnectionDetector cd = new ConnectionDetector(
					VehicleTracking.this);
			// With no connection nothing is fetched, and since only onPostExecute starts the
			// timer, this screen then never refreshes.
			if (cd.isConnectingToInternet())
				new getVehicleList().execute();
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The listener is set whether or not the fetch started.
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				Intent in = new Intent(VehicleTracking.this,
						TrackFriend.class);
				// marker title is "plate,userId,radio"
				String titleParts[] = marker.getTitle().split(",");
				int userid = Integer.parseInt(titleParts[1]);
				String Name = titleParts[0];
				String radio = titleParts[2];
				Bundle b = new Bundle();

				b.putDouble("lat", marker.getPosition().latitude);
				b.putDouble("long", marker.getPosition().longitude);
				b.putString("Name", Name);
				b.putString("USERID", "" + userid);
				b.putString("radio", "" + radio);
				in.putExtras(b);
				// The whole lists are sent, so TrackFriend gets every vehicle, with the same index
				// in each list naming the same vehicle.
				in.putStringArrayListExtra("arName", arName);
				in.putExtra("arlat", arlat);
				in.putExtra("arlang", arlang);
				in.putExtra("arId", arId);
				in.putExtra("radiolist", radiolist);
				in.putExtra("OTHERS", otherService);
				in.putExtra("VEHICLE", true);
				startActivity(in);
				// Returning true consumes the click, so the map's default marker behaviour does
				// not run.
				return true;
			}
		});

	}

	private class getVehicleList extends AsyncTask<String, String, String> {
		String res = "";

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "getVehicleList");
			// The company is identified by the user id saved in SaveSharedPreference.
			map.put("company_userid",
					"" + SaveSharedPreference.getUserId(VehicleTracking.this));
			res = HttpUtils.doPost(map, Constant.REGISTER_API);
			return res;
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// Old markers leave the map before parsing. If the reply is not valid JSON, the
				// exception comes before the lists are cleared, so the map stays empty while the
				// lists keep the previous data.
				if (markerlist.size() > 0) {
					for (int l = 0; l < markerlist.size(); l++) {
						markerlist.get(l).remove();
					}
				}
				job1 = new JSONObject(result);

				jsonarr = job1.getJSONArray("fields");
				arlat.clear();
				arlang.clear();
				arName.clear();
				arId.clear();
				markerlist.clear();
				radiolist.clear();
				for (int i = 0; i < jsonarr.length(); i++) {
					job2 = jsonarr.getJSONObject(i);
					// optDouble gives NaN for a JSON null, the text "null", an empty or a
					// non-numeric value, so vehicles without a position that reads are skipped.
					// The five lists get entries together, which keeps them index-aligned.
					if (!Double.isNaN(job2.optDouble("latitude")) && !Double.isNaN(job2.optDouble("longitude"))) {

						arlat.add(job2.optDouble("latitude"));
						arlang.add(job2.optDouble("longitude"));
						arName.add(job2.optString("plate_number"));
						radiolist.add(job2.optString("radio_talk_id"));
						arId.add(job2.optString("user_id"));
					}
				}

				// One marker per kept vehicle, reading the k-th entry of each aligned list.
				for (int k = 0; k < arlat.size(); k++) {

					lati = arlat.get(k);
					longLat = arlang.get(k);
					Place = arName.get(k);
					UserID = arId.get(k);
					radio = radiolist.get(k);
					System.out.println(Place);

					pos = new LatLng(lati, longLat);

					IconGenerator factory = new IconGenerator(
							VehicleTracking.this);

					factory.setStyle(IconGenerator.STYLE_BLUE);
					factory.makeIcon(Place);
					Bitmap icon = factory.makeIcon();

					MarkerOptions options = new MarkerOptions();
					options.position(pos);
					// Packs plate, user id and radio id for the click listener to split back
					// apart.
					options.title(Place + "," + UserID + "," + radio);
					options.icon(BitmapDescriptorFactory.fromBitmap(icon));
					markerlist.add(googleMap.addMarker(options));
					builder.include(pos);

				}

				// build() throws IllegalStateException if no position has ever been included. The
				// generic catch below takes it.
				bounds = builder.build();

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {

				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}

			// first load: zoom to the vehicles and start periodic refresh (not for a screen
			// closed before its first reply, whose timer nothing would cancel)
			if (start && !isFinishing()) {

				// pos is the last vehicle placed, and it stays set from an earlier reply if this
				// one had none. The camera zooms to level 6 on it.
				if (pos != null) {
					googleMap.animateCamera(CameraUpdateFactory
							.newLatLngZoom(pos, 6));
				}
				timer = new Timer();
				myTimerTask = new MyTimerTask();
				// First run after 1 second, then every 30 seconds until onDestroy cancels the
				// timer.
				timer.schedule(myTimerTask, 1000, 30000);
				start = false;
			}
		}

	}

	class MyTimerTask extends TimerTask {

		@Override
		public void run() {

			try {
				ConnectionDetector cd = new ConnectionDetector(
						VehicleTracking.this);
				// Each tick starts a new fetch. Its reply replaces the markers and lists as on
				// first load. Because start is false by then, no extra timer is started.
				if (cd.isConnectingToInternet())
					new getVehicleList().execute();
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

}

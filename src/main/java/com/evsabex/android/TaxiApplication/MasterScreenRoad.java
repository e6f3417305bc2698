/*
 * Shows the company's drivers as labelled markers on a Google map and keeps them refreshed. Once
 * the map exists, getDriverList posts the saved user id. Its reply replaces all markers and
 * rebuilds five parallel lists of names, ids, radio ids and coordinates. The first reply centres
 * the camera and starts a Timer whose MyTimerTask repeats the request, and onDestroy cancels that
 * timer. Tapping a marker opens TrackFriend with that driver's details plus the full lists.
 */
package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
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

public class MasterScreenRoad extends FragmentActivity {
	MyTimerTask myTimerTask;
	ConnectionDetector cd;
	ArrayAdapter<String> adp;
	ArrayList<LatLng> markerPoints;
	Timer timer;
	JSONObject job1,job2;
	JSONArray jsonarr;
	/**
	 * Static, so all instances share it; onCreate sets it back to true so each new screen's first
	 * reply starts its own timer.
	 */
	static boolean start = true;
	/**
	 * arlat, arlang, arName, arId and radiolist are index-aligned: entry k in each describes the
	 * same driver, and markerlist holds the markers built from them.
	 */
	ArrayList<Double> arlat = new ArrayList<Double>();
	ArrayList<Double> arlang = new ArrayList<Double>();
	ArrayList<String> arName = new ArrayList<String>();
	ArrayList<String> arId = new ArrayList<String>();
	ArrayList<String> radiolist = new ArrayList<String>();
	ArrayList<Marker> markerlist;
	LatLng pos;
	String Place, UserID;
	double lati, longLat;
	int posit;
	Double lat;
	Double lng;
	boolean otherService;
	String Name;
	// Google Map
	private GoogleMap googleMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_screen_road);
		BugSenseHandler.initAndStartSession(MasterScreenRoad.this, "YOUR_BUGSENSE_API_KEY");
		cd = new ConnectionDetector(MasterScreenRoad.this);
		TextView header = (TextView) findViewById(R.id.txtheader);
		header.setText("Master Tracking On Road");
		// Passed on unchanged to TrackFriend when a marker is tapped.
		otherService = getIntent().getBooleanExtra("OTHERS", false);
		findViewById(R.id.radio).setVisibility(View.GONE);
		findViewById(R.id.linearLayout1).setVisibility(View.GONE);
		markerlist = new ArrayList<Marker>();
		adp = new ArrayAdapter<String>(MasterScreenRoad.this, android.R.layout.simple_dropdown_item_1line, arName);

		markerPoints = new ArrayList<LatLng>();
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
		// Does nothing once googleMap is set; if the map could not be obtained earlier, it retries
		// on each resume.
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

	/**
	 * If the fragment yields no map, googleMap stays null, only the toast shows, and no request or
	 * click listener is set up.
	 */
	private void initilizeMap() {
		if (googleMap == null) {
			SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			googleMap = fm.getMap();

			// check if map is created successfully or not
			if (googleMap == null) {
				Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
			}
			if (googleMap != null) {
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.getUiSettings().setScrollGesturesEnabled(true);
				googleMap.getUiSettings().setMapToolbarEnabled(true);
				centerMapOnMyLocation();

			}
		}

	}

	private void centerMapOnMyLocation() {

		try {
			if (cd.isConnectingToInternet()) {
				// This is the first load; later loads come from the timer that the reply starts.
				new getDriverList().execute();
			}
		} catch (RejectedExecutionException e) {

			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				try {
					if (cd.isConnectingToInternet()) {
						Intent in = new Intent(MasterScreenRoad.this, TrackFriend.class);
						// marker title is "name,userId,radioId"
						String[] titleParts = marker.getTitle().split(",");
						// The parts are read by position, so a name containing a comma shifts
						// them; parseInt then throws, the catch swallows it, and nothing opens.
						int userid = Integer.parseInt(titleParts[1]);
						String name = titleParts[0];
						String radioId = titleParts[2];

						Bundle b = new Bundle();
						b.putDouble("lat", marker.getPosition().latitude);
						b.putDouble("long", marker.getPosition().longitude);
						b.putString("Name", name);
						b.putString("USERID", "" + userid);
						b.putString("radio", radioId);
						in.putExtras(b);
						// The full lists go along, so the tracking screen has every listed driver
						// and not only the tapped one.
						in.putStringArrayListExtra("arName", arName);
						in.putExtra("arlat", arlat);
						in.putExtra("arlang", arlang);
						in.putExtra("arId", arId);
						in.putExtra("radiolist", radiolist);
						in.putExtra("VEHICLE", false);
						in.putExtra("OTHERS", otherService);
						startActivity(in);

					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning true consumes the tap, so the map's default info window and camera
				// move do not happen.
				return true;
			}
		});

	}

	/**
	 * Runs on the Timer's own thread every 13 s and starts a request only when a connection
	 * exists.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				if (cd.isConnectingToInternet()) {
					new getDriverList().execute();
				}
			} catch (RejectedExecutionException e) {

				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Posts task getDriverList with the id from SaveSharedPreference and returns the raw reply,
	 * which onPostExecute parses on the main thread.
	 */
	private class getDriverList extends AsyncTask<String, String, String> {
		String res = "";

		@Override
		protected String doInBackground(String... arg0) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "getDriverList");
			map.put("company_userid", "" + SaveSharedPreference.getUserId(MasterScreenRoad.this));
			res = HttpUtils.doPost(map, Constant.REGISTER_API);
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Old markers leave the map before the reply is parsed, so a reply that fails to
				// parse leaves the map empty until the next refresh.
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
				// Example: a fields array of three drivers whose second has a null latitude yields
				// two entries in each list and two markers.
				for (int i = 0; i < jsonarr.length(); i++) {
					job2 = jsonarr.getJSONObject(i);
					// Drivers without a position that reads as numbers (optDouble gives NaN for
					// a JSON null, the text "null", an empty or a non-numeric value) are skipped,
					// so the five lists stay index-aligned and the other drivers still show.
					if (!Double.isNaN(job2.optDouble("latitude")) && !Double.isNaN(job2.optDouble("longitude"))) {
						arName.add(job2.optString("user_name"));
						arId.add(job2.optString("driver_id"));
						radiolist.add(job2.optString("radio_talk_id"));
						arlat.add(job2.optDouble("latitude"));
						arlang.add(job2.optDouble("longitude"));
					}
				}
				for (int k = 0; k < arlat.size(); k++) {
					lati = arlat.get(k);
					longLat = arlang.get(k);
					Place = arName.get(k);
					UserID = arId.get(k);

					pos = new LatLng(lati, longLat);
					IconGenerator factory = new IconGenerator(MasterScreenRoad.this);
					factory.setStyle(IconGenerator.STYLE_BLUE);
					factory.makeIcon(Place);
					Bitmap icon = factory.makeIcon();
					MarkerOptions option = new MarkerOptions();
					option.position(pos);
					// The title packs name, driver id and radio id in the order the marker click
					// splits them.
					option.title(Place + "," + UserID + "," + radiolist.get(k));
					option.icon(BitmapDescriptorFactory.fromBitmap(icon));
					Marker myFriend = googleMap.addMarker(option);
					markerlist.add(myFriend);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only the first reply centres the camera on the last marker at zoom 6 and starts
			// polling: first run 1 s later, then every 13 s.
			// A screen closed before its first reply starts no timer that nothing would cancel.
			if (start && !isFinishing()) {
				if (pos != null) {
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 6.0f));
				}
				timer = new Timer();
				myTimerTask = new MyTimerTask();
				timer.schedule(myTimerTask, 1000, 13000);
				start = false;
			}
		}
	}
}

/*
 * Keeps the device's own position on a map and reports it. A GPSTracker started in onCreate
 * supplies fixes. The follow runnable, started on resume and cancelled on pause, reads the latest
 * fix every 9 s, moves a single marker and the camera there, and posts the fix to the server with
 * SendLocation when cd.isConnectingToInternet() is true. The tracker's updates stop only in
 * onDestroy, so they keep running while the screen is paused.
 */
package com.evsabex.android.TaxiApplication;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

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

/**
 * The private driver's own position on the map (from NonComDriver), kept current as FollowRoute keeps its own
 * marker: every 9 s the marker moves to the latest fix, which is also sent to the server (NonComDriver's own
 * heartbeat stops while it is covered).
 */
public class TrackSelf extends BackPressFragmentActivity {

	GoogleMap googleMap;
	/**
	 * Created on the first fix and only moved after that, so the map holds one marker.
	 */
	Marker marker;
	GPSTracker gps;
	final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_self);
		((TextView) findViewById(R.id.txtheader)).setText("Track Self");
		gps = new GPSTracker(this);
		googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs one pass at once; each pass schedules the next, so the loop lasts from here until
		// onPause removes it.
		handler.post(follow);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(follow);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		gps.stopUsingGPS();
		super.onDestroy();
	}

	final Runnable follow = new Runnable() {

		@Override
		public void run() {
			// With no enabled provider nothing is drawn or sent, but the pass still reschedules
			// itself below.
			if (gps.canGetLocation()) {
				LatLng here = new LatLng(gps.getLatitude(), gps.getLongitude());
				if (marker == null) {
					marker = googleMap.addMarker(new MarkerOptions().position(here).title("You"));
				}
				marker.setPosition(here);
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(here, 16));
				if (cd.isConnectingToInternet()) {
					new SendLocation().execute(here);
				}
			}
			handler.postDelayed(follow, 9000);
		}
	};

	private class SendLocation extends AsyncTask<LatLng, Void, String> {
		/**
		 * Read when the task is built on the main thread, before doInBackground runs.
		 */
		final int userId = SaveSharedPreference.getUserId(TrackSelf.this);

		@Override
		protected String doInBackground(LatLng... here) {
			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("task", "updateLocation");
			pairs.put("latitude", "" + here[0].latitude);
			pairs.put("longitude", "" + here[0].longitude);
			pairs.put("userId", "" + userId);
			return HttpUtils.doPost(pairs, Constant.REGISTER_API);
		}
	}
}

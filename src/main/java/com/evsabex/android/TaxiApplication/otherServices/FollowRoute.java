/*
 * Shows a taxi trip's checkpoint route on a map and reports this device's location to the server
 * while the screen is open. On create, getPlateNo makes three chained posts to REGISTER_API (plate
 * number, trip search, checkpoints) and fills loclist and markerTitle; its completion starts
 * connectAsyncTask, which stores total distance and endpoints in static Constant fields and draws
 * legs and titled markers. When drawing finishes, a 9-second Handler loop begins: mRunnable
 * launches FollowRoutes, which moves the own marker, posts updateLocation and schedules the next
 * run until onBackPresses is set by back or onDestroy. The radio button starts a SIP call and
 * hands it to CallHandelingService.
 */
package com.evsabex.android.TaxiApplication.otherServices;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.BackPressFragmentActivity;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.CallHandelingService;
import com.evsabex.android.TaxiApplication.Util.CommonClass;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
import com.evsabex.android.TaxiApplication.Util.IconGenerator;
import com.evsabex.android.TaxiApplication.Util.ImageLoader_HighQuality;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.Util.routeParser;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowRoute extends BackPressFragmentActivity {

	/**
	 * Set once the screen is left; checked by FollowRoutes so the polling chain stops rescheduling
	 * itself.
	 */
	private boolean onBackPresses = false;
	private GoogleMap googleMap;
	/**
	 * Last position read in centerMapOnMyLocation.
	 */
	private double latitude, longitude;
	String plateNo, res, bookid, fare, distanceremaining, speed,
			totaldistance;
	/**
	 * Collects every checkpoint marker position so the camera can be fitted to all markers shown
	 * so far.
	 */
	LatLngBounds.Builder builder;
	/**
	 * Flat list of coordinate strings alternating latitude and longitude, so pair k sits at
	 * indexes 2k and 2k+1; stays null when no trip is found or a request fails.
	 */
	List<String> loclist;
	/**
	 * One title per coordinate pair, in the same order as the pairs.
	 */
	List<String> markerTitle;
	int userID, callId, driverID;
	private AbtoPhone abtoPhone;
	private Handler mHandler;
	private String activeRemoteContact;
	GPSTracker gps;
	ConnectionDetector cd;
	/**
	 * The device's own marker, created once and then moved on each poll.
	 */
	Marker currentMark;
	/**
	 * Sampled on the UI thread in FollowRoutes.onPreExecute and read by its background step.
	 */
	double currentLat, currentLng, destReached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.follow_route);

		BugSenseHandler.initAndStartSession(FollowRoute.this, "YOUR_BUGSENSE_API_KEY");

		// Must run before polling starts, since userID is sent with every updateLocation post.
		loadPref();
		abtoPhone = ((AbtoApplication) getApplication()).getAbtoPhone();
		builder = new LatLngBounds.Builder();
		gps = new GPSTracker(FollowRoute.this);
		cd = new ConnectionDetector(FollowRoute.this);
		mHandler = new Handler();

		// Without a connection no trip is fetched and the route and polling chain never start.
		try {
			if (cd.isConnectingToInternet()) {
				new getPlateNo().execute();
			}
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}

		try {
			initilizeMap();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Calls the company radio ID from the configured account and hands the call to
		// CallHandelingService.
		findViewById(R.id.radio).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int callingID = SaveSharedPreference
						.getCompRadioID(FollowRoute.this);
				try {
					abtoPhone.startCall("" + callingID,
							SaveSharedPreference.getACC_ID(FollowRoute.this));

					// Read immediately after startCall so the service receives the id of the call
					// just placed.
					callId = abtoPhone.getActiveCallId();

					activeRemoteContact = String.format("<sip:%1$s@%2$s>",
							"" + callingID, "sip.example");

					startAV(false);
				} catch (ExceptionInInitializerError e) {
					e.printStackTrace();
				} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Does nothing after a successful first call, because initilizeMap only acts while
		// googleMap is null.
		initilizeMap();
	}

	/**
	 * Sets up the map once and centres it on the device; any failure is only logged, leaving
	 * googleMap null so a later onResume retries.
	 */
	private void initilizeMap() {
		try {
			if (googleMap == null) {
				SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map);
				googleMap = fm.getMap();
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.getUiSettings().setMapToolbarEnabled(true);
				if (googleMap == null) {
					Toast.makeText(getApplicationContext(),
							"Sorry! unable to create maps", Toast.LENGTH_SHORT)
							.show();
				}
				if (googleMap != null) {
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
			// A fresh tracker replaces the field, so FollowRoutes later reads positions from this
			// one.
			gps = new GPSTracker(FollowRoute.this);

			// check if GPS enabled
			if (gps.canGetLocation()) {

				latitude = gps.getLatitude();
				longitude = gps.getLongitude();
				LatLng myLocation = new LatLng(latitude, longitude);

				googleMap.getUiSettings().setZoomControlsEnabled(false);

				// The custom marker is built only once; later calls just move the camera.
				if (currentMark == null) {

					View marker = null;

					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					marker = inflater.inflate(R.layout.custom_marker_layout,
							null);
					TextView numTxt = (TextView) marker
							.findViewById(R.id.txt_marker);
					ImageView imgMarker = (ImageView) marker
							.findViewById(R.id.img_marker);
					imgMarker.setImageBitmap(ImageLoader_HighQuality
							.drawableToBitmap(FollowRoute.this, getResources()
									.getDrawable(R.drawable.ic_launcher)));
					imgMarker.setVisibility(View.VISIBLE);
					// Only the launcher image shows; the text view is hidden, and the inflated
					// view is turned into a bitmap for the marker icon.
					numTxt.setVisibility(View.GONE);

					currentMark = googleMap.addMarker(new MarkerOptions()
							.position(myLocation).icon(
									BitmapDescriptorFactory
											.fromBitmap(CommonClass
													.createDrawableFromView(
															FollowRoute.this,
															marker))));
				}

				googleMap.getUiSettings().setMyLocationButtonEnabled(false);
				// Zoom level 16 is reused by every poll in FollowRoutes.
				googleMap.animateCamera(CameraUpdateFactory
						.newLatLngZoom(myLocation, 16));

			} else {
				showDialogToSettings();
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDialogToSettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(FollowRoute.this);
		builder.setTitle("Location Services Not Active");
		builder.setMessage("Please enable Location Services and GPS");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Show location settings when the user acknowledges the
						// alert dialog
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// Opens the system location settings with request code 1.
						startActivityForResult(intent, 1);
					}
				});
		builder.setNegativeButton("CANCEL",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
		Dialog alertDialog = builder.create();
		// Touching outside does not dismiss it, so the user must choose OK or CANCEL.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * Draws the trip from loclist: first stores total distance and endpoints in Constant, then
	 * publishes one path and one titled marker per coordinate pair; when done it starts the
	 * location polling loop.
	 */
	private class connectAsyncTask extends AsyncTask<Void, String, String> {

		@Override
		protected String doInBackground(Void... params) {
			int j;
			int titleIndex = 0;
			// loclist is null when the trip search found nothing or failed, so nothing is drawn
			// and only polling starts.
			int count = loclist == null ? 0 : loclist.size();
			if (count > 0) {
				try {
					// First coordinate pair is the start, last pair the destination
					for (int index = 0; index < count; index++) {
						// Only the first and last indexes act: for count 6, index 0 reads [0],[1]
						// and index 5 reads [4],[5]. With count 1, get(1) throws and the outer
						// catch skips the distance step.
						if (index == 0) {
							double sourceLat = Double.parseDouble(loclist
									.get(0));
							double sourceLng = Double.parseDouble(loclist
									.get(1));

							Constant.misfromlat = "" + sourceLat;
							Constant.misfromlng = "" + sourceLng;
						} else if (index == count - 1) {
							double destLat = Double.parseDouble(loclist
									.get(index - 1));
							double destLng = Double.parseDouble(loclist
									.get(index));

							Constant.destlat = "" + destLat;
							Constant.destlng = "" + destLng;
						}
					}

					String routeUrl = CommonClass.makeURL(Double
							.parseDouble(Constant.misfromlat), Double
							.parseDouble(Constant.misfromlng), Double
							.parseDouble(Constant.destlat), Double
							.parseDouble(Constant.destlng));

					try {
						// passing url to our parser class
						routeParser parser = new routeParser();
						String json = parser.getJSONFromUrl(routeUrl);

						JSONObject directions = new JSONObject(json);

						JSONArray routes = directions.getJSONArray("routes");

						// Only the first route and its first leg are read.
						JSONObject route = routes.getJSONObject(0);

						JSONArray legs = route.getJSONArray("legs");

						JSONObject leg = legs.getJSONObject(0);

						JSONObject dis = leg.getJSONObject("distance");
						// Integer division to kilometres drops the fraction: 12345 m gives 12.
						long totdis = dis.getLong("value") / 1000;
						Constant.misTotalDis = "" + totdis;
					} catch (RejectedExecutionException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// At least one full latitude and longitude pair is needed to draw anything.
			if (count > 1) {
				try {
					double sourceLat = Double.parseDouble(loclist.get(0));
					double sourceLng = Double.parseDouble(loclist.get(1));

					// Progress values come in two shapes: a single directions JSON string, or the
					// %Alex% tag followed by latitude, longitude and title.
					publishProgress("%Alex%", "" + sourceLat, "" + sourceLng,
							markerTitle.get(0));

					// Steps by two through the pairs; titleIndex equals j/2, so for count 6 j
					// takes 0, 2, 4 with titles 0, 1, 2. An odd count makes get(j+1) throw on the
					// last step, caught below, ending the loop.
					for (j = 0; j < count; j += 2) {
						double destLat = Double.parseDouble(loclist.get(j));
						double destLng = Double
								.parseDouble(loclist.get(j + 1));

						String url = CommonClass.makeURL(sourceLat, sourceLng,
								destLat, destLng);

						// passing url to our parser class
						routeParser parser = new routeParser();
						String json = parser.getJSONFromUrl(url);
						// A pair whose route could not be fetched gets no path and no marker. Its
						// title index still moves on, so titles stay matched to their pairs.
						if (json != null) {
							publishProgress(json);

							publishProgress("%Alex%", "" + destLat, ""
									+ destLng, markerTitle.get(titleIndex));
						}
						// Each leg starts where the previous one ended, chaining the checkpoints
						// in order.
						sourceLat = destLat;
						sourceLng = destLng;
						titleIndex++;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Polling starts only after every leg has been published, and waits 9000 ms before the
			// first run.
			mHandler.postDelayed(mRunnable, 9000);
		}

		@Override
		protected void onProgressUpdate(String... values) {

			// Values without the tag are treated as directions JSON and drawn as a path.
			if (!values[0].contains("%Alex%"))
				CommonClass.drawPath(values[0], googleMap);
			else {
				try {
					LatLng point = new LatLng(Double.parseDouble(values[1].trim()),
							Double.parseDouble(values[2].trim()));
					// Runs on the UI thread, so the shared builder and map are touched only here.
					builder.include(point);

					IconGenerator iconGenerator = new IconGenerator(FollowRoute.this);

					iconGenerator.setStyle(IconGenerator.STYLE_BLUE);
					iconGenerator.makeIcon(values[3]);

					Bitmap markerIcon = iconGenerator.makeIcon();

					MarkerOptions markerOptions = new MarkerOptions();
					markerOptions.position(new LatLng(Double
							.parseDouble(values[1].trim()), Double
							.parseDouble(values[2].trim())));
					markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerIcon));
					googleMap.addMarker(markerOptions
							.draggable(false));

					// Fits the camera to all markers so far with 50 px padding, so the view widens
					// as each marker arrives.
					googleMap.animateCamera(CameraUpdateFactory
							.newLatLngBounds(builder.build(), 50));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			super.onProgressUpdate(values);
		}
	}

	/**
	 * Resolves the user's plate number to its current trip and loads that trip's checkpoints,
	 * behind a non-cancelable wait dialog.
	 */
	private class getPlateNo extends AsyncTask<String, String, String> {

		Dialog dialog;

		@Override
		protected void onPreExecute() {

			dialog = new Dialog(FollowRoute.this);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("task", "getPlateno");
			pairs.put("userType", ""
					+ SaveSharedPreference.getUserRole(FollowRoute.this));
			pairs.put("userId", ""
					+ SaveSharedPreference.getUserId(FollowRoute.this));
			try {
				JSONObject plateAnswer = new JSONObject(HttpUtils.doPost(pairs,
						Constant.REGISTER_API));
				// optString gives an empty string when the key is absent, so the next request then
				// searches with an empty plate.
				plateNo = plateAnswer.optString("plateno");

				Log.e("Alex", plateNo);
				System.out.println(plateNo);

				HashMap<String, String> tripPairs = new HashMap<String, String>();
				tripPairs.put("task", "searchPlateNubmerOthers");
				tripPairs.put("plateNumber", plateNo);

				JSONObject tripAnswer = new JSONObject(HttpUtils.doPost(tripPairs,
						Constant.REGISTER_API));

				// The value "0" means no trip; otherwise only the first trip in the array is used.
				if (!tripAnswer.getString("fields").equals("0")) {
					JSONArray trips = tripAnswer.optJSONArray("fields");
					JSONObject trip = trips.optJSONObject(0);
					String tripCode = trip.optString("tripcode");

					HashMap<String, String> checkpointPairs = new HashMap<String, String>();
					checkpointPairs.put("task", "getCheckPointsTripcode");
					checkpointPairs.put("tripcode", "" + tripCode);
					String checkpointResult = HttpUtils.doPost(checkpointPairs,
							Constant.REGISTER_API);

					JSONObject checkpointAnswer = new JSONObject(checkpointResult);

					// The server sends the lists as bracketed text; e.g. "[1.5, 2.5, 3.5, 4.5]"
					// becomes four strings after removing brackets and splitting on commas with
					// surrounding spaces.
					String out = checkpointAnswer.getString("tripcode")
							.replace("[", "").replace("]", "");

					// Arrays.asList gives a fixed-size list backed by the split array.
					loclist = Arrays.asList(out.split("\\s*,\\s*"));

					out = checkpointAnswer.getString("marker_title").replace(
							"[", "").replace("]", "");

					markerTitle = Arrays.asList(out.split("\\s*,\\s*"));

				}
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// Dismissed before drawing starts; errors such as a detached window are only
				// logged.
				if (dialog != null) {
					dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (cd.isConnectingToInternet()) {
					// Runs even when loclist is null, which still starts the polling loop.
					new connectAsyncTask().execute();
				}
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * One poll: on the UI thread it samples the position and moves the own marker; in the
	 * background it posts updateLocation; afterwards it schedules the next poll unless the screen
	 * was left.
	 */
	private class FollowRoutes extends AsyncTask<Void, Void, String> {

		String str = "";

		protected void onPreExecute() {
			super.onPreExecute();

			try {
				currentLat = gps.getLatitude();
				currentLng = gps.getLongitude();

				// If currentMark was never created this throws, the exception is caught, and the
				// camera does not move this time.
				currentMark.setPosition(new LatLng(currentLat, currentLng));
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(currentLat, currentLng), 16));

			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected String doInBackground(Void... params) {

			// No post is made without a location fix or connection, but the next poll is still
			// scheduled.
			if (gps.canGetLocation()) {

				try {
					if (cd.isConnectingToInternet()) {
						HashMap<String, String> pairs = new HashMap<String, String>();
						pairs.put("task", "updateLocation");
						// Uses values sampled in onPreExecute, not a fresh reading.
						pairs.put("latitude", "" + currentLat);
						pairs.put("longitude", "" + currentLng);
						pairs.put("userId", "" + userID);

						HttpUtils.doPost(pairs, Constant.REGISTER_API);

					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Always returns the empty string.
			return str;
		}

		protected void onPostExecute(String result) {

			// Stop polling once the user has left the screen
			if (!onBackPresses) {
				// Each run schedules the next, so the interval is 9 seconds plus the time the task
				// takes.
				mHandler.postDelayed(mRunnable, 9000);
			}

			// distanceTracker is "Yes" while tracking is active and empty once stopped.
			if (onBackPresses) {
				Constant.distanceTracker = "";
			} else {
				Constant.distanceTracker = "Yes";
			}
		}
	}

	/**
	 * Starts one FollowRoutes; the chain continues only through that task's onPostExecute.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {

			try {
				new FollowRoutes().execute();
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
				// A rejected launch is retried after 9 seconds so the chain is not lost.
				mHandler.postDelayed(mRunnable, 9000);
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void loadPref() {
		SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication",
				MODE_PRIVATE);
		// The current userID, 0 for a new activity, is the default when nothing is stored.
		userID = pref.getInt("userid", userID);
	}

	/**
	 * Packs the call details the service needs: video flag, direction, call id and remote SIP
	 * contact.
	 */
	private synchronized Intent prepareIntent(boolean incoming) {
		Intent action = new Intent(this, CallHandelingService.class);
		action.putExtra("send_video", abtoPhone.isVideoCall());
		action.putExtra("incoming", incoming);
		action.putExtra("call_id", callId);
		action.putExtra("remote_contact", activeRemoteContact);
		return action;
	}

	private synchronized void startAV(boolean incoming) {
		Intent action = prepareIntent(incoming);
		startService(action);
	}

	/** Closed any other way than back (rotated, finished by the system): the polling stops as on back. */
	@Override
	protected void onDestroy() {
		// Setting the flag stops a FollowRoutes already in flight from rescheduling after
		// removeCallbacks has run.
		onBackPresses = true;
		mHandler.removeCallbacks(mRunnable);
		Constant.distanceTracker = "";
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Stops polling and clears the tracking flag after the normal back handling.
		if (mHandler != null) {
			onBackPresses = true;
			mHandler.removeCallbacks(mRunnable);
			Constant.distanceTracker = "";
		}
		// Ensures the activity closes, which also runs onDestroy's cleanup.
		finish();
	}

}

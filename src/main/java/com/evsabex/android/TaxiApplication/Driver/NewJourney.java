/*
 * Runs the driver's screen for a new journey booked on the spot, from the pickup point to a
 * destination that comes from the launch intent or from saved preferences. Three loops drive it: a
 * one-second tick that prices the waiting time and polls the passenger's position, a route loader
 * that retries each second until a route is drawn, and two AsyncTasks started from buttons. The
 * tasks either cancel the trip or create the new journey. Both read the waiting fare the tick
 * keeps in wFare. Both stop the loops before handing off to the next screen.
 */
package com.evsabex.android.TaxiApplication.Driver;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.DestinationReached;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.CallHandelingService;
import com.evsabex.android.TaxiApplication.Util.CommonClass;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewJourney extends FragmentActivity {

	// GPSTracker class
	GPSTracker gps;
	private GoogleMap googleMap;
	ConnectionDetector cd;
	/**
	 * Destination coordinates. They become the end of the route and the "frlat"/"frlong" extras
	 * sent to DriversOnBoard. They stay 0.0 when neither the intent nor the preferences supply
	 * them.
	 */
	double lat, lng;
	/**
	 * Quoted fare text. Null, empty or "On Actual Basis" means there is no fixed price, so
	 * NewOnBoard then stores "On Actual Basis" instead of a total.
	 */
	String Amount = "";
	private AbtoPhone abtoPhone;
	private String activeRemoteContact;
	int callId;
	/**
	 * startime is the wall-clock millisecond the waiting began. timemilliseconds is the time
	 * elapsed since then, recomputed on each tick.
	 */
	private long startime = 0, timemilliseconds = 0;
	private Handler timehandler;
	/**
	 * wFare is overwritten every tick with the current waiting charge. disPrice and grandTotal are
	 * only set when a journey is created.
	 */
	float wFare = 0, disPrice = 0, grandTotal = 0;
	private LatLng curloc;
	/**
	 * Holds the marker drawn at the passenger's polled position. It is created on the first good
	 * reply and only moved after that.
	 */
	Marker driverMarker;
	String driverid;
	boolean wait;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newjourney);

		BugSenseHandler.initAndStartSession(NewJourney.this, "YOUR_BUGSENSE_API_KEY");
		cd = new ConnectionDetector(NewJourney.this);

		((TextView) findViewById(R.id.radio))
				.setText("Radio Talk to Passenger");

		((TextView) findViewById(R.id.txtheader)).setText("New Journey");

		findViewById(R.id.Wait).setVisibility(View.GONE);
		findViewById(R.id.collectAmount).setVisibility(View.VISIBLE);

		abtoPhone = ((AbtoApplication) getApplication()).getAbtoPhone();
		mHandler = new Handler();
		timehandler = new Handler();

		gps = new GPSTracker(NewJourney.this);

		driverid = "" + SaveSharedPreference.getUserId(NewJourney.this);

		Intent in = getIntent();
		// Only a fresh launch (with the "From" extra) starts the waiting clock now and saves it.
		// Otherwise startime is 0 until it is restored from preferences below.
		if (in.hasExtra("From")) {
			startime = System.currentTimeMillis();
			SharedPreferences prefs = getSharedPreferences(
					"com.evsabex.android.TaxiApplication", Context.MODE_PRIVATE);

			SharedPreferences.Editor edits = prefs.edit();
			edits.putLong("COM_NOW_DRIV_NEW_START", startime);
			edits.commit();
		}

		((TextView) findViewById(R.id.waitingAmount)).setSelected(true);

		// restore the journey from preferences when not started from an intent
		if (in.hasExtra("From")) {
			// A missing coordinate extra reads as 0.0 and a missing "Amount" reads as null.
			// NewOnBoard treats a null amount like "On Actual Basis".
			lat = in.getDoubleExtra("LAT", 0.0);
			lng = in.getDoubleExtra("LNG", 0.0);
			Amount = in.getStringExtra("Amount");
		} else {
			SharedPreferences pref = getSharedPreferences(
					"com.evsabex.android.TaxiApplication",
					Context.MODE_PRIVATE);
			String lats = pref.getString("COM_NOW_DRIV_NEW_LAT", "");
			String lngs = pref.getString("COM_NOW_DRIV_NEW_LNG", "");
			// These locals shadow the fields of the same names. The fields change only inside the
			// try below, once both coordinates have parsed. If "abc" is stored as a latitude, lat,
			// Amount and startime all keep their defaults.
			String Amount = pref.getString("COM_NOW_DRIV_AMOUNT", "");

			long startime = pref.getLong("COM_NOW_DRIV_NEW_START", 0);
			String status = pref.getString("COM_NOW_DRIV_RIDE_STATUS", "");

			// Restoring happens only when the saved ride status is "4" and an amount was saved.
			// Any other status leaves the screen with no destination.
			if (Amount != null && !Amount.equals("") && status.equals("4")) {
				try {
					lat = Double.parseDouble(lats);
					lng = Double.parseDouble(lngs);
					this.Amount = Amount;
					this.startime = startime;
					DriverLocationActivity.restore(this);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The first route load runs one second after creation; mRunnable then reschedules itself
		// until a route is drawn.
		mHandler.postDelayed(mRunnable, 1000);
		// postAtTime takes an uptime, and 1000 ms of uptime has already passed, so the first tick
		// runs as soon as the main loop is free. After that, the tick reposts itself every second.
		timehandler.postAtTime(mytimethread, 1000);

		findViewById(R.id.collectAmount).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (cd.isConnectingToInternet()) {
								// With no connection the tap does nothing and shows no message.
								new NewCanCel().execute();
							}
						} catch (RejectedExecutionException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		try {
			initilizeMap();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		findViewById(R.id.btnonBoard).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					if (cd.isConnectingToInternet()) {
						new NewOnBoard().execute();
					}
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		findViewById(R.id.radio).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Places a call to Constant.RadioId from the stored account. The active call
					// id is read right after, so it refers to the call just started.
					abtoPhone.startCall(
							"" + Constant.RadioId,
							SaveSharedPreference.getACC_ID(NewJourney.this));
					callId = abtoPhone.getActiveCallId();
					// Builds the remote contact as a SIP URI, "<sip:" + RadioId +
					// "@voip.example>". The call service receives it through startAV.
					activeRemoteContact = String.format("<sip:%1$s@%2$s>", ""
							+ Constant.RadioId, "voip.example");
					startAV(false);

				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// super is not called, so the back key only shows this toast and the screen stays open.
		Toast.makeText(NewJourney.this, "BackPress is disable",
				Toast.LENGTH_LONG).show();
	}

	// Resume map on activity resume
	@Override
	protected void onResume() {
		super.onResume();
		// Calling this again on resume builds nothing, because googleMap is already set after the
		// first success. It retries only if the first attempt got no map.
		initilizeMap();
	}

	// A closed screen (finished, or made again, as on rotation) loads, ticks and posts no more.
	@Override
	protected void onDestroy() {
		timehandler.removeCallbacks(mytimethread);
		mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}

	/**
	 * function to load map. If map is not created it will create it for you
	 * */
	private void initilizeMap() {
		// getMap can return null, for example before the map is ready. The toast then reports the
		// failure and the next onResume tries again.
		if (googleMap == null) {
			SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);

			// Getting GoogleMap object from the fragment
			googleMap = fm.getMap();

			// check if map is created successfully or not
			if (googleMap == null) {
				Toast.makeText(getApplicationContext(),
						"Sorry! unable to create maps", Toast.LENGTH_SHORT)
						.show();
			}
			if (googleMap != null) {
				// Disabling the zoom controls, enabling the map toolbar
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.getUiSettings().setMapToolbarEnabled(true);
				centerMapOnMyLocation();
			}
		}
	}

	private void centerMapOnMyLocation() {

		// create class object
		GPSTracker gps = new GPSTracker(NewJourney.this);

		// check if GPS enabled
		if (gps.canGetLocation()) {

			LatLng myLocation = new LatLng(gps.getLatitude(), gps.getLongitude());

			// Disabling the zoom controls and the my-location button
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.getUiSettings().setMyLocationButtonEnabled(false);
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
					myLocation, 16.0f));
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		}

	}

	/**
	 * Cancels the trip on the server. If the reply's "fields" value is "1", it stores the waiting
	 * fare with ride status "5" and opens DestinationReached. It then posts a status update and
	 * closes this screen.
	 */
	public class NewCanCel extends AsyncTask<String, String, String> {

		String res = "";

		@Override
		protected String doInBackground(String... params) {

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "cancelTrip");
			map.put("bookId", "" + Constant.bookingid);
			map.put("passangerId", "" + Constant.passDrivId);
			// doPost blocks, which is why it runs here in the background thread.
			res = HttpUtils.doPost(map, Constant.REGISTER_API);

			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A null or non-JSON reply throws here and is only logged. The screen then stays
				// as it was and the driver can tap again.
				JSONObject jb = new JSONObject(result);
				if (jb.optString("fields").equals("1")) {
					// A restart then reopens DestinationReached with this amount, as after DriversOnBoard's Reached.
					getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE).edit()
							.putString("COM_NOW_DRIV_FARE", "" + wFare).putString("COM_NOW_DRIV_RIDE_STATUS", "5").commit();
					Intent ints = new Intent(NewJourney.this,
							DestinationReached.class);
					ints.putExtra("type", "new");
					ints.putExtra("waiting", "" + wFare);
					startActivity(ints);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("task", "updateJourneyStatus");
					map.put("bookId", "" + Constant.bookingid);
					// The status change is sent for the booking id current at this moment. Unlike
					// NewOnBoard, this path never replaces Constant.bookingid.
					map.put("newstatus", "111");
					// The post runs off the main thread; nothing on screen waits for its answer.
					HttpUtils.doPostInBackground(map, Constant.REGISTER_API, null);
					// Both runnables must be stopped, or they keep polling and posting after
					// finish() until the screen is destroyed.
					timehandler.removeCallbacks(mytimethread);
					mHandler.removeCallbacks(mRunnable);
					finish();
				}
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates the new journey on the server with the current waiting fare. On status "1" it stores
	 * the fare state and opens DriversOnBoard with the destination and total. A modal dialog
	 * blocks the screen while the request runs.
	 */
	public class NewOnBoard extends AsyncTask<String, String, String> {

		String res = "";
		Dialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new Dialog(NewJourney.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "createNewJourney");
			map.put("bookId", "" + Constant.bookingid);
			// wFare is read when the background thread runs. Ticks after the tap can still change
			// it until the request is built.
			map.put("waitingfare", "" + wFare);
			res = HttpUtils.doPost(map, Constant.REGISTER_API);

			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jb = new JSONObject(result);
				if (jb.optString("status").equals("1")) {
					// Later screens read the global booking id, so from here on they use the
					// server's new id, not the one that was cancelled or waited on.
					Constant.bookingid = jb.optString("new_bookId");

					// Fixed-price case: with Amount "250" and wFare 30.0, disPrice is 250.0,
					// grandTotal is 280.0 and Constant.fare becomes "280.0". A non-numeric amount
					// throws NumberFormatException, which is caught below, so nothing is stored
					// and no screen opens.
					if (Amount != null && !Amount.equals("")
							&& !Amount.equals("On Actual Basis")) {
						disPrice = Float.parseFloat(Amount);
						grandTotal = disPrice + wFare;
						Constant.fare = "" + grandTotal;
					} else {
						Constant.fare = "On Actual Basis";
					}
					// Storing in Shared Preference
					SharedPreferences pref = getSharedPreferences(
							"com.evsabex.android.TaxiApplication",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("COM_NOW_DRIV_FARE", "" + Constant.fare);
					edit.putString("COM_NOW_DRIV_ORIGIN", "" + Constant.origin);
					edit.putString("COM_NOW_DRIV_GRAND_TOTAL", "" + grandTotal);
					// Status "2" with type "NewJourney" marks the ride as on board, for code that
					// later reads these keys.
					edit.putString("COM_NOW_DRIV_RIDE_STATUS", "2");
					edit.putString("COM_NOW_DRIV_TYPE", "NewJourney");
					edit.commit();

					Intent in = new Intent(NewJourney.this,
							DriversOnBoard.class);

					in.putExtra("frlat", "" + lat);
					in.putExtra("frlong", "" + lng);
					in.putExtra("type", "NewJourney");
					in.putExtra("driverid", driverid);
					in.putExtra("grandtotal", "" + grandTotal);
					in.putExtra("From", "yes");
					startActivity(in);
					// Both loops are stopped before the hand-off, so no further waiting-fare posts
					// or route retries run from this screen.
					timehandler.removeCallbacks(mytimethread);
					mHandler.removeCallbacks(mRunnable);
					if (dialog != null) {
						dialog.dismiss();
					}
				}
				if (dialog != null) {
					dialog.dismiss();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (dialog != null) {
					dialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (dialog != null) {
					dialog.dismiss();
				}
			}

		}
	}

	private Handler mHandler;
	// The posts of the waiting-fare tick that are out, if any.
	private AsyncTask<String, String, String> ticking;

	/**
	 * One-second tick that prices the waiting time from startime, shows it, and saves the rate. It
	 * posts the amount to the server and polls the passenger's position, moving a marker and the
	 * camera to it.
	 */
	private Runnable mytimethread = new Runnable() {

		@Override
		public void run() {
			try {
				// Example: 90,500 ms elapsed with a rate of "0.5" gives sec 90 and calFare 45.0,
				// shown as "Total Amount = 90 Sec * 0.5 Amount = 45.0".
				timemilliseconds = System.currentTimeMillis() - startime;
				int sec = (int) timemilliseconds / 1000;
				float waitfare = 0, calFare = 0;
				// With no rate set, waitfare and calFare stay 0. The server is still sent a zero
				// amount and wFare becomes 0.
				String rate = Constant.waitingfare;
				if (rate != null && !rate.equals("")) {

					waitfare = Float.parseFloat(Constant.waitingfare);
					calFare = (sec * waitfare);
					((TextView) findViewById(R.id.waitingAmount))
							.setText("Total Amount = " + sec + " Sec * "
									+ waitfare + " Amount = " + (calFare));

					// Storing in Shared Preference
					SharedPreferences pref = getSharedPreferences(
							"com.evsabex.android.TaxiApplication",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					// Only the rate is saved each tick, not the amount. On restore, the amount is
					// recomputed from the saved start time.
					edit.putString("COM_NOW_DRIV_WAITING_FARE",
							"" + Constant.waitingfare);
					edit.commit();
				} else {
					((TextView) findViewById(R.id.waitingAmount))
							.setText("On Actual Basis");
				}

				// webservice for updating for Waiting Fare
				final HashMap<String, String> map = new HashMap<String, String>();
				map.put("task", "updateWaitingFare");
				map.put("bookId", Constant.bookingid);
				map.put("waitingfare",
						("Total Amount = " + sec + "Sec * " + waitfare
								+ " Amount = " + (calFare)));
				// The key "waiting_seconds" carries the computed amount, calFare, and not the
				// seconds count.
				map.put("waiting_seconds", calFare + "");
				wFare = calFare;

				// webservice for getting the passenger's latitude and longitude
				final HashMap<String, String> mapPass = new HashMap<String, String>();
				mapPass.put("task", "getLatLong");
				mapPass.put("userId", Constant.passDrivId);
				// The two posts run off the main thread, and the passenger's position comes back to
				// it. While one tick's posts are still out, the next tick sends none.
				if (ticking == null || ticking.getStatus() == AsyncTask.Status.FINISHED) {
					ticking = new AsyncTask<String, String, String>() {

						@Override
						protected String doInBackground(String... params) {
							// The two posts run in sequence. Only the reply to getLatLong is
							// returned, and the waiting-fare reply is just printed.
							String res = HttpUtils.doPost(map, Constant.REGISTER_API);
							System.out.println(res);
							return HttpUtils.doPost(mapPass, Constant.REGISTER_API);
						}

						@Override
						protected void onPostExecute(String position) {
							System.out.println(position);
							// A reply of the text "null" or only whitespace means there is no
							// position, so the marker and camera stay as they are.
							if (!position.trim().equals("null")
									&& !position.trim().equals("")) {
								try {
									JSONObject jb = new JSONObject(position);
									// optDouble yields NaN for a missing key. The LatLng then
									// carries NaN rather than throwing here.
									double lats = jb.optDouble("latitude");
									double lngs = jb.optDouble("longitude");
									curloc = new LatLng(lats, lngs);

									if (driverMarker == null) {

										// The marker icon is a view inflated from a layout. The
										// app icon is shown and the text is hidden, then the view
										// is turned into a bitmap for the map.
										View marker = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
												.inflate(R.layout.custom_marker_layout, null);

										TextView numTxt = (TextView) marker
												.findViewById(R.id.txt_marker);

										ImageView imgMarker = (ImageView) marker
												.findViewById(R.id.img_marker);
										imgMarker.setImageBitmap(ImageLoader_HighQuality
												.drawableToBitmap(
														NewJourney.this,
														getResources().getDrawable(
																R.drawable.ic_launcher)));
										imgMarker.setVisibility(View.VISIBLE);
										numTxt.setVisibility(View.GONE);

										driverMarker = googleMap.addMarker(new MarkerOptions()
												.position(curloc)
												.title("Passenger")
												.icon(BitmapDescriptorFactory
														.fromBitmap(CommonClass
																.createDrawableFromView(
																		NewJourney.this,
																		marker))));
									} else {
										driverMarker.setPosition(curloc);
									}
									// The camera follows the passenger on every good reply, at
									// zoom 14, which replaces the zoom-16 view the route load set.
									googleMap.animateCamera(CameraUpdateFactory
											.newLatLngZoom(curloc, 14));

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}.execute();
				}
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This reschedules on every path, including after exceptions. Ticking stops only when
			// the runnable is removed in NewCanCel, NewOnBoard or onDestroy.
			timehandler.postDelayed(this, 1000);
		}

	};

	/**
	 * Loads and draws the route from the driver's current GPS position to the destination. On a
	 * missing route or a failed parse it tries again in a second, and it stops once a route is
	 * drawn.
	 */
	private Runnable mRunnable = new Runnable() {
		@SuppressLint("SimpleDateFormat")
		@Override
		public void run() {

			// Each attempt shows its own blocking dialog, which that attempt's result dismisses.
			final Dialog dialog = new Dialog(NewJourney.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			final double orlat = gps.getLatitude();
			final double orlng = gps.getLongitude();

			// The driver's position is stored globally as "lat,lng". NewOnBoard saves it as
			// COM_NOW_DRIV_ORIGIN.
			Constant.origin = orlat + "," + orlng;

			final String url = CommonClass.makeURL(orlat, orlng, lat, lng);

			// The route is fetched off the main thread, and drawn (or tried again in a second) on
			// it; a screen closed meanwhile draws and tries nothing.
			new AsyncTask<String, String, String[]>() {

				@Override
				protected String[] doInBackground(String... params) {
					routeParser jParser = new routeParser();
					// The same URL is fetched twice. The first response is checked for a route and
					// a distance, and the second is what drawPath gets.
					return new String[] { HttpUtils.doGet(url), jParser.getJSONFromUrl(url) };
				}

				@Override
				protected void onPostExecute(String[] fetched) {
					// The activity may have closed while the fetch ran. Touching its map or dialog
					// then would act on a dead screen, so the result is dropped.
					if (isDestroyed()) {
						return;
					}
					try {
						JSONObject json1 = new JSONObject(fetched[0]);
						JSONArray routeArray = json1.getJSONArray("routes");
						// This reads the first route. If none comes back, a JSONException is thrown and the
						// load is retried in a second.
						JSONObject routes = routeArray.getJSONObject(0);
						routeArray = routes.getJSONArray("legs");
						routes = routeArray.getJSONObject(0);
						// A route with no "distance" in its first leg throws JSONException, so it
						// counts as a failure and is retried.
						routes.getJSONObject("distance");
						String json = fetched[1];
						CommonClass.drawPath(json, googleMap);

						googleMap.addMarker(new MarkerOptions().position(
								new LatLng(lat, lng)).title("Destination"));

						googleMap.addMarker(new MarkerOptions().position(
								new LatLng(orlat, orlng)).title("Source"));

						googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
								new LatLng(lat, lng), 16));

						// Clears any repost of this runnable that is still pending, so a drawn
						// route is not loaded again.
						mHandler.removeCallbacks(mRunnable);

						wait = true;
					} catch (RejectedExecutionException e) {
						e.printStackTrace();
						mHandler.postDelayed(mRunnable, 1000);
					} catch (NullPointerException e) {
						e.printStackTrace();
						mHandler.postDelayed(mRunnable, 1000);
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.postDelayed(mRunnable, 1000);
					}

					// Reached on success and on every caught failure, so the attempt's dialog
					// closes before the retry shows the next one.
					dialog.dismiss();
				}
			}.execute();
		}
	};
	
	/**
	 * Bundles the call state for CallHandelingService: whether video is on, the direction, and the
	 * call id and contact saved by the radio click.
	 */
	private synchronized Intent prepareIntent(boolean incoming) {
		final Intent intent = new Intent(this, CallHandelingService.class);
		intent.putExtra("send_video", abtoPhone.isVideoCall());
		intent.putExtra("incoming", incoming);
		intent.putExtra("call_id", callId);
		intent.putExtra("remote_contact", activeRemoteContact);
		return intent;
	}

	/**
	 * Synchronized like prepareIntent, so the intent and the service start use one consistent set
	 * of call fields.
	 */
	private synchronized void startAV(boolean incoming) {
		final Intent intent = prepareIntent(incoming);
		startService(intent);
	}
}

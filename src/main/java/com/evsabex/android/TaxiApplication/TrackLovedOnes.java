/*
 * Lets a user enter a tracking code, then keeps a map marker and a panel of ride figures in step
 * with what the server at Constant.REGISTER_API reports for that code, and offers a one-tap voice
 * call to the radio id the server returns. The OK button of the code dialog starts Tracklovedones,
 * which fetches ride data and a position once behind a wait dialog. Its result goes to updateUI,
 * which redraws and then schedules mRunnable, whose Poll repeats both requests every 9 seconds and
 * feeds updateUI again. The background tasks write latitude, longitude, driverID, Pass_Radio_Id
 * and res on the activity, and the main thread reads them when redrawing or placing a call.
 */
package com.evsabex.android.TaxiApplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.ServiceAndAlarm.CallHandelingService;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackLovedOnes extends BackPressFragmentActivity {

	private GoogleMap googleMap;
	/**
	 * SIP address of the last call placed from the radio button, handed to the call service by
	 * prepareIntent.
	 */
	private String activeRemoteContact;
	private MarkerOptions marker;
	/**
	 * Shared by the device fix in centerMapOnMyLocation and the server position written by the
	 * background tasks, so the last writer wins; optDouble leaves NaN here when the server omits
	 * the key.
	 */
	private double latitude;
	private double longitude;
	private AbtoPhone abtoPhone;
	/**
	 * Id of the call started by the radio button, read from abtoPhone right after startCall.
	 */
	int callId;
	String trackingCode;
	/**
	 * res holds the latest ride answer from Poll; it starts null, and a poll that skips its
	 * request redraws the old value.
	 */
	String res, fare, speed, totaldistance, distanceremaining;
	ConnectionDetector cd;
	TextView txtCurTime, txtdistRem, txtspeed, txtTotaldist;
	/**
	 * Stays 0 until the first fetch parses a nonzero "driverid"; Poll uses it to pick the location
	 * key.
	 */
	int driverID;
	/**
	 * Callee of the radio call, empty until a fetch fills it; updateUI replaces the "radio_id"
	 * value with "psr_radio_talk_id" whenever a ride answer without "status" parses.
	 */
	String Pass_Radio_Id = "";
	/**
	 * Null until centerMapOnMyLocation gets a device fix; updateUI moves it to each fetched
	 * position.
	 */
	Marker userMarker;
	/**
	 * Drives the 9-second poll; onDestroy sets it to null so a finishing Poll cannot re-arm it.
	 */
	Handler mHandler;
	double destReached;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.master_screen_home);

		/***************************** Crash Report *********************/
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		/************************* Crash Report [END] *******************/

		cd = new ConnectionDetector(this);
		mHandler = new Handler();
		txtCurTime = (TextView) findViewById(R.id.txtCurTime);
		txtdistRem = (TextView) findViewById(R.id.txtdistRem);
		txtspeed = (TextView) findViewById(R.id.txtspeed);
		txtTotaldist = (TextView) findViewById(R.id.txtTotaldist);

		abtoPhone = ((AbtoApplication) getApplication()).getAbtoPhone();

		((TextView) findViewById(R.id.radio)).setText("RADIO TALK");
		((Button) findViewById(R.id.getmap)).setText("Exit");

		// The search row is never shown again here; getmap, like the fare views below, is shown
		// only by updateUI when a ride answer without "status" arrives.
		findViewById(R.id.linAutosearch).setVisibility(View.GONE);
		findViewById(R.id.getmap).setVisibility(View.GONE);

		findViewById(R.id.txtFarehome).setVisibility(View.GONE);
		findViewById(R.id.textfare).setVisibility(View.GONE);

		// Polling does not start here: only the OK button of this dialog, with a connection,
		// starts the first fetch that leads into the poll loop.
		showTrackingCodeDialog();

		// A failed map setup is only logged; googleMap stays null, so onResume tries again.
		try {
			initilizeMap();
		} catch (Exception e) {
			e.printStackTrace();

		}

		// Calls whatever radio id the last fetch left in Pass_Radio_Id, which is empty before any
		// fetch. The call id and SIP address are read right after startCall so that startAV can
		// hand them to CallHandelingService as an outgoing call.
		findViewById(R.id.radio).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					abtoPhone.startCall("" + Pass_Radio_Id, SaveSharedPreference.getACC_ID(TrackLovedOnes.this));
					callId = abtoPhone.getActiveCallId();
					// For a radio id of 42 this gives "<sip:42@radio-talk.example>".
					activeRemoteContact = String.format("<sip:%1$s@%2$s>", "" + Pass_Radio_Id, "radio-talk.example");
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

	/**
	 * Back and outside touches cannot dismiss the dialog, so the user must pick OK or Cancel;
	 * Cancel, or OK without a connection, closes it with no fetch, leaving the screen without a
	 * running poll.
	 */
	protected void showTrackingCodeDialog() {

		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.trackdialog, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setView(promptsView);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle("Enter Tracking Code(Driver Id)");
		final EditText editText = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
		alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				try {
					if (cd.isConnectingToInternet()) {
						String code = editText.getText().toString().trim();
						// The entry is trimmed, so " 42 " is sent as "42"; an empty entry is still
						// sent.
						new Tracklovedones(code).execute();
					}

				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even when starting the task threw, so the dialog always closes after OK.
				dialog.cancel();

			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (null != dialog) {
					dialog.cancel();
				}
			}
		});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// When Play Services need user action, an error dialog appears and cancelling it closes
		// the screen; map setup is attempted either way.
		if (status != ConnectionResult.SUCCESS && GooglePlayServicesUtil.isUserRecoverableError(status)) { // Google Play Services are
													// not available
			int requestCode = 0;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
		}
		// Does nothing once googleMap is set, so only the first successful setup places the device
		// marker.
		initilizeMap();
	}

	/**
	 * While googleMap is null, each call asks the map fragment again, toasts on failure, and on
	 * success turns off zoom controls and centres on the device.
	 */
	private void initilizeMap() {
		if (googleMap == null) {
			SupportMapFragment fm = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));

			googleMap = fm.getMap();
			if (googleMap != null) {
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.getUiSettings().setMapToolbarEnabled(true);
			}

			if (googleMap == null) {
				Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
			}
			if (googleMap != null) {
				centerMapOnMyLocation();
			}
		}
	}

	/**
	 * With a fix, drops a draggable marker at the device, zooms to level 16 and switches to hybrid
	 * imagery; without one it asks the user to turn on location. Errors are logged and leave
	 * userMarker null, which updateUI tolerates.
	 */
	private void centerMapOnMyLocation() {
		GPSTracker gps = new GPSTracker(TrackLovedOnes.this);
		try {
			if (gps.canGetLocation()) {
				latitude = gps.getLatitude();
				longitude = gps.getLongitude();

				LatLng myLocation = new LatLng(latitude, longitude);
				marker = new MarkerOptions().position(myLocation).draggable(true);

				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.getUiSettings().setMyLocationButtonEnabled(false);
				// This marker becomes userMarker, the one later moved to server positions.
				userMarker = googleMap.addMarker(marker);
				userMarker.showInfoWindow();
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16));
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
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
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Location Services Not Active");
		builder.setMessage("Please enable Location Services and GPS");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// onActivityResult takes up the location with request code 1 once the user is back.
				startActivityForResult(intent, 1);
			}
		});
		builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.dismiss();
			}

		});
		final Dialog alertDialog = builder.create();
		// Outside touches do not dismiss it; choosing Cancel leaves the map without a device
		// marker, so fetched positions are not drawn.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * First fetch, behind a wait dialog. Its own res field hides the activity's res, so this
	 * answer reaches updateUI only as result and Poll starts from the activity's null res.
	 */
	public class Tracklovedones extends AsyncTask<String, String, String> {
		String res = "";
		Dialog dialog;

		public Tracklovedones(String code) {
			// Stores the entered code on the activity, not the task, because the 9-second poll in
			// mRunnable reads trackingCode as well.
			TrackLovedOnes.this.trackingCode = code;

		}

		@Override
		protected void onPreExecute() {
			// The wait dialog cannot be dismissed, which blocks input until onPostExecute closes
			// it.
			dialog = new Dialog(TrackLovedOnes.this);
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
			map.put("task", "getonboardtracking");
			map.put("driverid", "" + trackingCode);
			res = HttpUtils.doPost(map, Constant.REGISTER_API);

			try {
				// A reply that is not JSON is logged and driverID keeps its old value.
				JSONObject tracking = new JSONObject(res);
				// optInt gives 0 when "driverid" is missing; later polls then keep the typed code.
				driverID = tracking.optInt("driverid");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("task", "getLatLong");
			// The first location request always uses the typed code, since driverID was only just
			// parsed.
			pairs.put("userId", "" + trackingCode);
			String location = HttpUtils.doPost(pairs, Constant.REGISTER_API);
			JSONObject jb;
			try {
				jb = new JSONObject(location);
				latitude = jb.optDouble("latitude");
				longitude = jb.optDouble("longitude");
				Pass_Radio_Id = jb.optString("radio_id");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			// updateUI runs before the wait dialog closes, and its last step schedules the first
			// Poll.
			updateUI(result);

			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}

	private void updateUI(String result) {
		try {
			// userMarker is set only when the device location was available during map setup or on
			// the return from the location settings; until then this throws and is caught, so only
			// the camera-free path runs.
			userMarker.setPosition(new LatLng(latitude, longitude));
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// A null or "[]" answer skips the panel, but the poll is still re-armed below.
			if (result != null && !result.equals("[]")) {
				// A plain substring test on the raw text: an answer mentioning "status" anywhere
				// counts as no ride and hides the panel.
				if (result.contains("status")) {
					findViewById(R.id.txtStandTime).setVisibility(View.GONE);
					findViewById(R.id.txtTotaldist).setVisibility(View.GONE);
					findViewById(R.id.txtdistRem).setVisibility(View.GONE);
					findViewById(R.id.txtFarehome).setVisibility(View.GONE);
					findViewById(R.id.txtspeed).setVisibility(View.GONE);
					findViewById(R.id.txtStandby).setVisibility(View.GONE);
					findViewById(R.id.txtTotalRight).setVisibility(View.GONE);
					findViewById(R.id.txtRemainRight).setVisibility(View.GONE);
					findViewById(R.id.textfare).setVisibility(View.GONE);
					findViewById(R.id.txtRemainSpeed).setVisibility(View.GONE);
					findViewById(R.id.masterTime).setVisibility(View.GONE);
					findViewById(R.id.getmap).setVisibility(View.GONE);
					((TextView) findViewById(R.id.txtCurTime)).setText("No Ride");
				} else {
					JSONObject jb = new JSONObject(result);

					String waitinghours = HttpUtils.getValueFromJObj(jb, "waitingtime");
					String disRemain = HttpUtils.getValueFromJObj(jb, "distanceremaining");
					String speed = HttpUtils.getValueFromJObj(jb, "speed");
					String fare = HttpUtils.getValueFromJObj(jb, "fare");
					String totalDistance = HttpUtils.getValueFromJObj(jb, "totaldistance");

					Pass_Radio_Id = HttpUtils.getValueFromJObj(jb, "psr_radio_talk_id");

					findViewById(R.id.txtStandTime).setVisibility(View.VISIBLE);
					findViewById(R.id.txtTotaldist).setVisibility(View.VISIBLE);
					findViewById(R.id.txtdistRem).setVisibility(View.VISIBLE);
					findViewById(R.id.txtFarehome).setVisibility(View.VISIBLE);
					findViewById(R.id.txtspeed).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.txtCurTime)).setText("");

					findViewById(R.id.txtStandby).setVisibility(View.VISIBLE);
					findViewById(R.id.txtTotalRight).setVisibility(View.VISIBLE);
					findViewById(R.id.txtRemainRight).setVisibility(View.VISIBLE);
					findViewById(R.id.textfare).setVisibility(View.VISIBLE);
					findViewById(R.id.txtRemainSpeed).setVisibility(View.VISIBLE);
					findViewById(R.id.masterTime).setVisibility(View.VISIBLE);
					findViewById(R.id.getmap).setVisibility(View.VISIBLE);

					((TextView) findViewById(R.id.txtStandTime)).setText(waitinghours);
					((TextView) findViewById(R.id.txtTotaldist)).setText(totalDistance + " Km");
					((TextView) findViewById(R.id.txtdistRem)).setText(disRemain + " Km");
					// A non-numeric speed or distance throws here after the views are already
					// visible with the texts set above, so the panel shows partial data until a
					// good answer arrives.
					float tempspeed = Float.parseFloat(speed);
					float tempdisRemain = Float.parseFloat(disRemain);
					// A speed of zero prints "infinite" in place of a time left.
					if (tempspeed == 0) {
						txtCurTime.setText("infinite");
					} else {
						// Time left in hours: kilometres remaining over the speed in km/h (metres
						// per second times 3.6); for example 9 km at 12.5 m/s prints "0.2".
						txtCurTime.setText("" + tempdisRemain / (tempspeed * 3.6f));
					}
					txtdistRem.setText(disRemain);
					// Converts m/s to km/h and drops the fraction: 12.5 m/s becomes 45, printed as
					// "45.0 Km/hr" because tempspeed stays a float.
					tempspeed = ((int) (tempspeed * 3.6));
					((TextView) findViewById(R.id.txtspeed)).setText(tempspeed + " Km/hr");
					((TextView) findViewById(R.id.txtFarehome)).setText(fare + " Rs");
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Re-arms the poll: each refresh ends by scheduling mRunnable 9 seconds (1000 * 9 ms)
		// later, and the Poll it starts ends by calling updateUI again, so the loop keeps going
		// until onBackPressed removes the callback or onDestroy drops the handler.
		if (mHandler != null) {
			mHandler.postDelayed(mRunnable, 1000 * 9);
		}
	}

	/**
	 * Posted by updateUI through mHandler; removing it from the handler is how the loop is
	 * stopped.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {

			// mHandler runs this on the main thread, where the phone refuses network calls: Poll
			// asks in the background and shows the answer back on the main thread.
			new Poll().execute();
		}
	};

	/**
	 * Repeats the two requests of Tracklovedones without a wait dialog, storing the ride answer in
	 * the activity's res.
	 */
	private class Poll extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			try {
				// With no connection nothing is fetched and the previous res comes back, so
				// updateUI redraws the last answer and re-arms the poll.
				if (cd.isConnectingToInternet()) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("task", "getonboardtracking");
					// The ride query keeps using the typed code even after driverID is known.
					map.put("driverid", "" + trackingCode);
					res = HttpUtils.doPost(map, Constant.REGISTER_API);

					HashMap<String, String> pairs = new HashMap<String, String>();
					pairs.put("task", "getLatLong");
					// Later polls query location by the driverID parsed from the first response, or
					// by the typed code (trackingCode), as the first fetch did, when it carried none.
					pairs.put("userId", "" + (driverID != 0 ? driverID : trackingCode));
					String location = HttpUtils.doPost(pairs, Constant.REGISTER_API);
					JSONObject jb;
					try {
						jb = new JSONObject(location);
						latitude = jb.optDouble("latitude");
						longitude = jb.optDouble("longitude");
						Pass_Radio_Id = jb.optString("radio_id");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			// Reads the field res, which is the value doInBackground returned.
			updateUI(res);
		}
	}

	/**
	 * Packs the call state for CallHandelingService: whether abtoPhone reports a video call, the
	 * direction, callId and activeRemoteContact, which the radio button sets just before calling
	 * startAV.
	 */
	private synchronized Intent prepareIntent(boolean incoming) {
		Intent intent = new Intent(this, CallHandelingService.class);
		intent.putExtra("send_video", abtoPhone.isVideoCall());
		intent.putExtra("incoming", incoming);
		intent.putExtra("call_id", callId);
		intent.putExtra("remote_contact", activeRemoteContact);
		return intent;
	}

	private synchronized void startAV(boolean incoming) {
		Intent intent = prepareIntent(incoming);
		startService(intent);
	}

	/** Back from the location settings (showDialogToSettings): the map is centred on the device now. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && googleMap != null && userMarker == null) {
			centerMapOnMyLocation();
		}
	}

	/** A closed screen polls no more: a poll in flight finds no handler to post the next one. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
			mHandler = null;
		}
	}

	@Override
	public void onBackPressed() {
		// Unlike onDestroy it keeps mHandler, so a Poll already in flight may post once more
		// before onDestroy removes the callback and drops the handler.
		super.onBackPressed();
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		finish();
	}

}

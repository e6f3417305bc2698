/*
 * Driver home screen: on creation it reads the user id, company type and duty flag from shared
 * preferences, reports duty status to the server and starts fetching location-based
 * advertisements. Background AsyncTask subclasses post form maps to the register API through
 * HttpUtils, and a Timer task posts the driver's GPS position every 7 seconds between onResume and
 * onPause. Ads are picked by reverse-geocoding the current position, then rotated in an ImageView
 * by a Handler runnable that shares the array and count fields with the image's click handler.
 * Buttons switch duty on or off, end duty, open the tracking or friend screens, and place a SIP
 * call to the company through CallHandelingService.
 */
package com.evsabex.android.TaxiApplication.Driver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.CallHandelingService;
import com.evsabex.android.TaxiApplication.TrackFriends;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
import com.evsabex.android.TaxiApplication.Util.ImageLoader;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.otherServices.FollowRoute;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverHome extends Activity {

	ConnectionDetector cd;
	/**
	 * Set from the NonComm intent extra. True shows the add-friend and track-friend buttons, and
	 * false hides the sliding drawer.
	 */
	boolean NonComm;

	private String activeRemoteContact;
	private AbtoPhone abtoPhone;
	int userId;
	/**
	 * Duty flag read from preferences. 0 labels the duty button "Not On Duty", and any other value
	 * labels it "Resume Duty".
	 */
	int exist_status;
	/**
	 * Only the value 3 makes the route-tracking button visible.
	 */
	int companyType;
	/**
	 * Call id captured right after a company call starts, then passed to the call service.
	 */
	int callId;

	private Double latitude, longitude;
	Timer timer;
	MyTimerTask myTimerTask;
	GPSTracker gps;
	Notification myNotification;
	NotificationManager notificationManager;

	String Imagepath;

	String urllink;
	/**
	 * Ads from the last successful fetch, each map holding img_path and urllink. Every GetAdd
	 * result with ads replaces the whole list.
	 */
	ArrayList<HashMap<String, String>> array;
	/**
	 * Index of the ad on screen. It starts at -1 so the first run of mRunnable shows index 0, and
	 * the click handler reads the same index to open the matching link.
	 */
	int count = -1;
	ImageView imgvi;
	ImageLoader imgload;
	List<String> loclist;
	private Handler mHandler;
	// Rotates the advertisement images every 10 seconds
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// With three ads, count goes 0, 1, 2, then 3 equals the size and wraps to 0. With an
			// empty list count wraps to 0 but the check below fails, so the runnable is not posted
			// again and rotation ends.
			count++;

			if (count == array.size()) {
				count = 0;
			}
			if (!array.isEmpty() && count < array.size()) {
				String path = Constant.ADD + array.get(count).get("img_path");
				imgvi.setVisibility(View.VISIBLE);

				imgload.DisplayImage(path, imgvi);

				// The runnable posts itself again only inside the non-empty branch, so each start
				// gives one self-scheduling loop.
				mHandler.postDelayed(this, 10000);

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_home);

		BugSenseHandler.initAndStartSession(DriverHome.this, "YOUR_BUGSENSE_API_KEY");

		cd = new ConnectionDetector(this);

		((TextView) findViewById(R.id.txtheader)).setText("Home Screen");
		imgvi = (ImageView) findViewById(R.id.driverAddImag);
		imgvi.setVisibility(View.GONE);
		imgload = new ImageLoader(this);
		gps = new GPSTracker(this);

		// The phone object comes from the Application subclass, so the activity has to run under
		// an AbtoApplication.
		abtoPhone = ((AbtoApplication) getApplication()).getAbtoPhone();

		// Must run before DutyExit and UpdateStatus are created, because their requests read
		// userId.
		loadPref();

		// onResume starts the location heartbeat and onPause cancels it.
		timer = new Timer();

		try {
			if (cd.isConnectingToInternet()) {
				// Status "0" is sent when the screen opens here and again in onRestart. The logout
				// button sends "1".
				new DutyExit("0").execute();
				new GetAdd().execute();
			}
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (companyType == 3)
			findViewById(R.id.TrackMap).setVisibility(View.VISIBLE);

		findViewById(R.id.TrackMap).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent in = new Intent(DriverHome.this,
								FollowRoute.class);
						startActivity(in);

					}
				});

		imgvi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					String url = array.get(count).get("urllink");
					if (!url.startsWith("https://") && !url.startsWith("http://")){
					    url = "http://" + url;
					}
					Intent in = new Intent(Intent.ACTION_VIEW).setData(Uri
							.parse(url));
					startActivity(in);
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		loadExitStatus();
		NonComm = getIntent().getBooleanExtra("NonComm", false);
		if (NonComm) {
			findViewById(R.id.AddFriend).setVisibility(View.VISIBLE);
			findViewById(R.id.TrackFriend).setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.slidingDrawer).setVisibility(View.GONE);

		findViewById(R.id.btncompletlogout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (cd.isConnectingToInternet()) {
								// Sends status "1" and then brings up the launcher home screen.
								// This activity itself is not finished here.
								new DutyExit("1").execute();
								Intent startMain = new Intent(Intent.ACTION_MAIN);
								startMain.addCategory(Intent.CATEGORY_HOME);
								startMain
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(startMain);
							}
						} catch (RejectedExecutionException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		if (exist_status == 0)
			((Button) findViewById(R.id.btnNotOnDuty)).setText("Not On Duty");
		else
			((Button) findViewById(R.id.btnNotOnDuty)).setText("Resume Duty");

		findViewById(R.id.btnNotOnDuty).setOnClickListener(
				new View.OnClickListener() {

					@SuppressLint("InlinedApi")
					@Override
					public void onClick(View v) {
						// The button's own label holds the duty state. "Resume Duty" means off
						// duty, so a press sends exist_status "0" and relabels the button.
						// Otherwise a press sends "1" and turns the label red. Presses while
						// offline change nothing.
						if (((Button) findViewById(R.id.btnNotOnDuty)).getText()
								.toString().trim().equals("Resume Duty")) {
							try {
								if (cd.isConnectingToInternet()) {

									((Button) findViewById(R.id.btnNotOnDuty))
											.setText("Not On Duty");
									((Button) findViewById(R.id.btnNotOnDuty))
											.setTextColor(Color.WHITE);
									new UpdateStatus("0").execute();
								}
							} catch (RejectedExecutionException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								if (cd.isConnectingToInternet()) {

									Toast.makeText(DriverHome.this,
											"NO REQUEST WILL COME FROM PASSENGER",
											Toast.LENGTH_SHORT).show();
									((Button) findViewById(R.id.btnNotOnDuty))
											.setText("Resume Duty");
									((Button) findViewById(R.id.btnNotOnDuty))
											.setTextColor(Color.RED);
									new UpdateStatus("1").execute();
								}
							} catch (RejectedExecutionException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				});

		findViewById(R.id.Call_Company).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The company's radio ID is the SIP number dialled, using the account ID
						// kept in preferences.
						int callingID = SaveSharedPreference
								.getCompRadioID(DriverHome.this);
						try {
							abtoPhone.startCall("" + callingID, SaveSharedPreference.getACC_ID(DriverHome.this));

							// callId and activeRemoteContact must be set before startAV, since
							// prepareIntent copies both fields into the service intent.
							callId = abtoPhone.getActiveCallId();

							activeRemoteContact = String.format(
									"<sip:%1$s@%2$s>", "" + callingID, "sip-host.example");

							startAV(false);
						} catch (UnsatisfiedLinkError e) {
							e.printStackTrace();
						} catch (ExceptionInInitializerError e) {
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
	 * Builds the CallHandelingService intent from the phone's video flag, the call direction, and
	 * the call id and contact captured at dial time.
	 */
	private synchronized Intent prepareIntent(boolean incoming) {
		Intent intent = new Intent(this, CallHandelingService.class);
		intent.putExtra("send_video",
				abtoPhone.isVideoCall());
		intent.putExtra("incoming", incoming);
		intent.putExtra("call_id", callId);
		intent.putExtra("remote_contact",
				activeRemoteContact);
		return intent;
	}

	private synchronized void startAV(boolean incoming) {
		Intent intent = prepareIntent(incoming);
		startService(intent);
	}

	/**
	 * Dispatches clicks by view id. The add-friend and plate buttons share one input dialog, the
	 * track button opens the friend-tracking screen, and other ids are ignored.
	 */
	public void pressButton(View v) {

		switch (v.getId()) {

			case R.id.AddFriend:
				ShowDialog(false);

				break;

			case R.id.plateNo:
				ShowDialog(true);
				break;

			case R.id.TrackFriend:
				Intent in = new Intent(DriverHome.this, TrackFriends.class);
				startActivity(in);

				break;

		}
	}

	@Override
	protected void onStart() {
		Log.e("Test", "onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Log.e("Test", "onRestart");
		try {
			// Sends status "0" again when the activity returns from being stopped, as onCreate
			// does, but here without the connectivity check.
			new DutyExit("0").execute();
		} catch (RejectedExecutionException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		super.onRestart();
	}

	@Override
	protected void onStop() {
		Log.e("Test", "onStop");
		super.onStop();
	}

	/**
	 * Shows an input dialog that cannot be cancelled. forPlate chooses the hint and decides
	 * whether submit sends a friend request or only closes the dialog.
	 */
	private void ShowDialog(final boolean forPlate) {
		final Dialog dialog = new Dialog(DriverHome.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.selectplateno);

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
		dialog.show();

		final EditText edt = (EditText) dialog.findViewById(R.id.text);

		if (forPlate)
			edt.setHint("Enter The Plate No");
		else
			edt.setHint("Enter Friend's UserId");

		Button submit = ((Button) dialog.findViewById(R.id.btnSubmit));
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!forPlate) {

					String friendId = "" + edt.getText().toString().trim();
					// Friend IDs of one character or fewer are rejected, so "7" shows a toast
					// while "12" is sent. The dialog closes only after the request task has
					// started.
					if (friendId.length() > 1) {
						try {
							if (cd.isConnectingToInternet()) {
								new addFriend().execute(friendId);
								dialog.dismiss();

							}
						} catch (RejectedExecutionException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						Toast.makeText(DriverHome.this, "Enter User's ID",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					dialog.dismiss();
				}
			}
		});
	}

	private void loadPref() {
		SharedPreferences pref = getSharedPreferences(
				"com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		// Falls back to the field's current value, which is 0 on a fresh activity.
		userId = pref.getInt("userid", userId);
		companyType = pref.getInt("companyType", 0);

	}

	private void loadExitStatus() {
		SharedPreferences pref = getSharedPreferences(
				"com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		exist_status = pref.getInt("exist_status", exist_status);
	}

	@Override
	public void onBackPressed() {
		// Back never leaves this screen. The driver is pointed to the two duty buttons instead.
		showDialogToSearch();
	}

	private void showDialogToSearch() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DriverHome.this);
		builder.setMessage("Choose Duty Completed - Exit Or Not On Duty");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface di, int arg1) {
				di.dismiss();
			}
		});

		Dialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);

		alertDialog.show();
	}

	@Override
	protected void onPause() {

		// Timer.cancel does no harm on a timer that is already cancelled. The Timer created in
		// onCreate means this call never meets null when onResume found no location and scheduled
		// nothing. A cancelled Timer cannot take new tasks, which is why onResume builds a fresh
		// one.
		timer.cancel();
		super.onPause();

	}

	@Override
	protected void onResume() {
		gps = new GPSTracker(this);
		try {
			// Ads are fetched again on every resume, so they follow the current position.
			new GetAdd().execute();
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The heartbeat starts only when a location is available. Otherwise the settings prompt is
		// shown and no timer task is scheduled until the next resume.
		if (gps.canGetLocation()) {

			latitude = gps.getLatitude();
			longitude = gps.getLongitude();

			timer = new Timer();
			myTimerTask = new MyTimerTask();

			// The first update comes after 1 second and then every 7 seconds, so at 1 s, 8 s, 15 s
			// and so on.
			timer.schedule(myTimerTask, 1000, 7000);

		} else {
			gps.showSettingsAlert();
		}
		Log.e("Test", "OnResume");
		super.onResume();
	}

	/**
	 * Posts the dutyexiststatus task with the given status and userId. The response is returned
	 * but nothing reads it.
	 */
	public class DutyExit extends AsyncTask<String, String, String> {
		String Status;
		String res;

		public DutyExit(String status) {
			Status = status;
			res = "";
		}

		@Override
		protected String doInBackground(String... params) {

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "dutyexiststatus");
			map.put("status", Status);
			map.put("userId", "" + userId);
			res = HttpUtils.doPost(map, Constant.REGISTER_API);

			return res;
		}
	}

	/**
	 * Posts updateExistStatus the same way. Any failure is logged and the empty res is returned.
	 */
	public class UpdateStatus extends AsyncTask<String, String, String> {
		String Status;
		String res;

		public UpdateStatus(String status) {
			Status = status;
			res = "";
		}

		@Override
		protected String doInBackground(String... params) {

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "updateExistStatus");
			map.put("exist_status", Status);
			map.put("userId", "" + userId);
			try {
				res = HttpUtils.doPost(map, Constant.REGISTER_API);
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}
	}

	/**
	 * Runs on the Timer's own thread, so the blocking HTTP post stays off the UI thread. Each tick
	 * reads a fresh GPSTracker and overwrites latitude and longitude.
	 */
	class MyTimerTask extends TimerTask {

		public void run() {

			try {
				GPSTracker gps = new GPSTracker(DriverHome.this);
				latitude = gps.getLatitude();
				longitude = gps.getLongitude();

				HashMap<String, String> pairs = new HashMap<String, String>();
				pairs.put("task", "updateLocation");
				pairs.put("latitude", String.valueOf(latitude));
				pairs.put("longitude", String.valueOf(longitude));
				pairs.put("userId", "" + userId);
				String result = HttpUtils.doPost(pairs,
						Constant.REGISTER_API);
				System.out.println("" + result);

			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public class GetAdd extends AsyncTask<String, String, String> {

		String res = "", state, country;

		@Override
		protected String doInBackground(String... params) {

			// Reads the gps field, which onResume replaces, so the position comes from the latest
			// tracker.
			String lat, lng;

			lat = "" + gps.getLatitude();
			lng = "" + gps.getLongitude();

			String response = HttpUtils.doGet("https://maps.googleapis.com/maps/api/geocode/json?latlng=" +
					lat + "," + lng + "&sensor=true");
			try {
				JSONObject jsonObj = new JSONObject(response);

				// Only the first result is examined. A component counts when its first type is the
				// state level or country, and the loop stops once both short names are found.
				if (jsonObj.getString("status").equalsIgnoreCase("OK")) {

					JSONArray address_components = jsonObj.getJSONArray(
							"results").getJSONObject(0)
							.getJSONArray("address_components");
					for (int i = 0; i < address_components.length(); i++) {
						JSONObject component = address_components.getJSONObject(i);

						JSONArray types = component.getJSONArray("types");

						if (types.getString(0).equals("administrative_area_level_1")) {
							state = component.optString("short_name");
						}
						if (types.getString(0).equals("country")) {
							country = component.optString("short_name");
						}

						if (state != null && country != null)
							break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// When the configured country code is "IN", the request sends that code plus the
			// geocoded state, or an empty stateId if none was found. Otherwise it sends the
			// geocoded country.
			if (Constant.countryCode.equals("IN")) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("task", "getAdvertisement");
				map.put("country", "" + Constant.countryCode);
				if (state == null)
					map.put("stateId", "");
				else
					map.put("stateId", "" + state);
				res = HttpUtils.doPost(map, Constant.REGISTER_API);
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("task", "getAdvertisement");
				map.put("country", country);
				res = HttpUtils.doPost(map, Constant.REGISTER_API);
			}

			return res;
		}

		protected void onPostExecute(String result) {
			try {
				JSONObject jb = new JSONObject(result);
				String fields = jb.optString("fields");
				// The server sends "0" in fields when no ads apply. Otherwise fields is an array,
				// and its string form is never "0".
				if (!fields.equals("0")) {
					JSONArray ja = jb.optJSONArray("fields");

					array = new ArrayList<HashMap<String, String>>();

					for (int i = 0; i < ja.length(); i++) {
						JSONObject js = ja.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("img_path", js.optString("img_path"));
						map.put("urllink", js.optString("urllink"));
						array.add(map);
					}

					if (array.size() > 0) {
						// One rotation at a time: onCreate and each onResume fetch the ads again.
						if (mHandler == null)
							mHandler = new Handler();
						mHandler.removeCallbacks(mRunnable);
						mHandler.postDelayed(mRunnable, 1000);
					}

				} else {
					if (fields.equals("0")) {
						if (mHandler != null) {

							mHandler.removeCallbacks(mRunnable);
							imgvi.setVisibility(View.GONE);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();

				// A parse failure lands here. This block reads fields again and still stops
				// rotation and hides the ad when it is "0".
				try {
					JSONObject jb = new JSONObject(result);
					String fields = jb.optString("fields");
					if (fields.equals("0")) {
						if (mHandler != null) {

							mHandler.removeCallbacks(mRunnable);
							imgvi.setVisibility(View.GONE);
						}
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}

		}

	}

	public class addFriend extends AsyncTask<String, Void, String> {

		/**
		 * Wait dialog shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		Dialog dialog;
		int status;
		String msg;
		String res = "";

		@Override
		protected String doInBackground(String... params) {

			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("task", "addFriends");
			// The typed friend ID goes in the autogen_email_id field, and this driver's userId
			// goes in fuserid.
			pairs.put("autogen_email_id", params[0]);
			pairs.put("fuserid", "" + userId);
			try {
				res = HttpUtils.doPost(pairs, Constant.REGISTER_API);
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			try {
				JSONObject jsonObj = new JSONObject(result);

				// The server's msg is shown as a toast unchanged. A missing status or msg key
				// skips the toast.
				status = jsonObj.getInt("status");
				msg = jsonObj.getString("msg");

				Toast.makeText(DriverHome.this, "" + msg, Toast.LENGTH_SHORT)
						.show();

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			dialog = new Dialog(DriverHome.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}
	}
}

/*
 * Home screen for a non-commercial user: buttons open other screens, a banner rotates
 * advertisement images, and a timer reports the device location while the screen is in front.
 * onCreate loads userId from preferences and builds the connection checker and GPS tracker before
 * anything uses them. GetAdd reverse-geocodes the current position, fetches the ad list for that
 * region, and starts mRunnable on mHandler to cycle the images. onResume starts MyTimerTask to
 * post the location, and onPause cancels that timer, stops the image loop and releases GPS. The
 * exit button sends the user to the launcher and reports duty status "1" to the server.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.evsabex.android.TaxiApplication.Company.CallDriver;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
import com.evsabex.android.TaxiApplication.Util.ImageLoader;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NonCommHome extends BackPressActivity {
	/**
	 * Last position read from gps; onResume and each timer tick refresh it before it is sent.
	 */
	private Double latitude;

	private Double longitude;
	private Handler mHandler;
	/**
	 * Index of the ad currently shown; it starts at -1 so the first run of mRunnable increments it
	 * to 0.
	 */
	int count = -1;
	/**
	 * Ad entries, each with "img_path" and "urllink"; null until GetAdd's onPostExecute fills it,
	 * and mRunnable is only posted after that.
	 */
	ArrayList<HashMap<String, String>> array;
	ImageView imgvi;
	ImageLoader imgload;
	String urllink;
	String Imagepath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.non_comm_home);
		BugSenseHandler.initAndStartSession(NonCommHome.this,
				Constant.BugSenseID);
		// cd must exist before the GetAdd check below and before any click handler that tests
		// connectivity.
		cd = new ConnectionDetector(NonCommHome.this);
		((TextView) findViewById(R.id.txtheader)).setText("Home Screen");
		// userId has to be loaded before the timer or DutyExit send it to the server.
		loadPref();
		// gps must be created before GetAdd runs, because its background step reads the
		// coordinates from it.
		gps = new GPSTracker(NonCommHome.this);
		imgload = new ImageLoader(NonCommHome.this);

		try {
			if (cd.isConnectingToInternet()) {
				new GetAdd().execute();
			}
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		imgvi = (ImageView) findViewById(R.id.nonhomeAddImag);
		// The banner stays hidden until mRunnable shows the first image.
		imgvi.setVisibility(ImageView.GONE);

		findViewById(R.id.btnImediatePick).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent in = new Intent(NonCommHome.this,
								ImmediateGuestPick.class);
						startActivity(in);
					}
				});
		findViewById(R.id.AddFriend).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						showAddFriendDialog();
					}
				});
		findViewById(R.id.btnlaterPick).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent in = new Intent(NonCommHome.this,
								LaterPickGuest.class);
						startActivity(in);
					}
				});
		findViewById(R.id.btnvirtualMode).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent in = new Intent(NonCommHome.this,
								VehicleTracking.class);
						startActivity(in);

					}
				});
		findViewById(R.id.btntrackdriver).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent in = new Intent(NonCommHome.this,
								MasterScreenRoad.class);
						startActivity(in);
					}
				});
		findViewById(R.id.btntrackFriend).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent in = new Intent(NonCommHome.this,
								TrackFriends.class);
						startActivity(in);
					}
				});
		findViewById(R.id.btnHireTaxiService).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent in = new Intent(NonCommHome.this,
								BookRide.class);
						in.putExtra("Slider", true);
						in.putExtra("where", "where");
						startActivity(in);
					}
				});

		findViewById(R.id.callUser).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent in = new Intent(NonCommHome.this,
								CallDriver.class);
						in.putExtra("Driver", true);
						startActivity(in);
					}
				});

		findViewById(R.id.AddDriver).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent in = new Intent(NonCommHome.this,
								NonComDriverReg.class);
						in.putExtra("where", "where");
						in.putExtra("back", "back");
						startActivity(in);
					}
				});

		findViewById(R.id.AddVehicle).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent in = new Intent(NonCommHome.this,
								BrandRegistration.class);
						in.putExtra("where", "where");
						in.putExtra("back", "back");
						in.putExtra("Add", 1);
						startActivity(in);
					}
				});
		// Opens CallDriver without the "Driver" extra that the callUser button sets to true.
		findViewById(R.id.CallVehicle).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						Intent in = new Intent(NonCommHome.this,
								CallDriver.class);
						startActivity(in);
					}
				});

		findViewById(R.id.btncompExit).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						try {
							// Exit only happens with a connection: the launcher is brought to
							// front and DutyExit posts status "1"; this activity itself is not
							// finished.
							if (cd.isConnectingToInternet()) {
								Intent startMain = new Intent(
										Intent.ACTION_MAIN);
								startMain.addCategory(Intent.CATEGORY_HOME);
								startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(startMain);
								new DutyExit("1").execute();
							}
						} catch (RejectedExecutionException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	MyTimerTask myTimerTask;

	Timer timer;

	@Override
	protected void onResume() {
		// Rebuilt on each resume because onPause calls stopUsingGPS on the previous tracker.
		gps = new GPSTracker(NonCommHome.this);
		try {
			if (cd.isConnectingToInternet()) {
				new GetAdd().execute();
			}
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
			// A cancelled java.util.Timer cannot be rescheduled, so each resume makes a new one;
			// the first post is after 1 s, then one every 7 s.
			timer = new Timer();
			myTimerTask = new MyTimerTask();
			timer.schedule(myTimerTask, 1000, 7000);
		} else {
			// Without a location no timer is started; onPause still cancels the old, already
			// cancelled timer, which has no effect.
			gps.showSettingsAlert();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (timer != null) {
			timer.cancel();
		}
		// the ads rotate again once onResume has fetched them
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		// Paired with the new tracker created in onResume.
		gps.stopUsingGPS();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back does not leave this screen; only the exit button does.
		Toast.makeText(NonCommHome.this, "Press Exit to Close the GuideHelp",
				Toast.LENGTH_SHORT).show();
	}

	// Cycles through the advertisement images, one every 10 seconds
	private final Runnable mRunnable = new Runnable() {
		public void run() {
			// With three ads, successive runs show 0, 1, 2, then count reaches 3 and wraps to 0.
			count++;

			if (count == array.size()) {
				count = 0;
			}
			// An empty list shows nothing and does not repost, so the loop ends.
			if (!array.isEmpty()) {
				if (count < array.size()) {

					String imglink = Constant.ADD
							+ array.get(count).get("img_path");

					imgvi.setVisibility(ImageView.VISIBLE);
					imgload.DisplayImage(imglink, imgvi);
					// Reposting itself keeps the loop alive; only removeCallbacks in onPause or
					// GetAdd stops it.
					mHandler.postDelayed(mRunnable, 10000);
				}
			}
		}
	};

	private void showAddFriendDialog() {
		final Dialog dialog = new Dialog(NonCommHome.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.selectplateno);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
		dialog.show();

		final EditText edt = (EditText) dialog.findViewById(R.id.text);
		edt.setHint("Enter Friend's UserId");
		Button submit = (Button) dialog.findViewById(R.id.btnSubmit);

		submit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				String friendId = "" + edt.getText().toString().trim();
				// At least two characters are required; a one-character or blank id only shows the
				// toast.
				if (friendId.length() > 1) {
					try {
						if (cd.isConnectingToInternet()) {
							new addFriend().execute(friendId);
							// The dialog closes only when the request was started; with no
							// connection it stays open and nothing is shown.
							dialog.dismiss();
						}
					} catch (RejectedExecutionException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(NonCommHome.this, "Enter User's ID",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	private void loadPref() {
		SharedPreferences sp = getSharedPreferences(
				"com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		// Falls back to 0 when no id is stored.
		userId = sp.getInt("userid", 0);
		Log.e("Prefrence Value", "" + userId);
	}

	/**
	 * Runs on the Timer's own background thread, so the blocking POST is allowed here; the server
	 * reply is only printed.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {

			try {
				if (cd.isConnectingToInternet()) {
					latitude = gps.getLatitude();
					longitude = gps.getLongitude();
					HashMap<String, String> pairs = new HashMap<String, String>();
					pairs.put("task", "updateLocation");
					pairs.put("latitude", "" + latitude);
					pairs.put("longitude", "" + longitude);
					pairs.put("userId", "" + userId);
					String result = HttpUtils.doPost(pairs,
							Constant.REGISTER_API);
					System.out.println(result);
				}
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Posts "dutyexiststatus" with the status given to the constructor; there is no onPostExecute,
	 * so the returned text is not used.
	 */
	public class DutyExit extends AsyncTask<String, String, String> {

		String Status;
		String res = "";

		public DutyExit(String status) {
			Status = status;
		}

		@Override
		protected String doInBackground(String... params) {

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "dutyexiststatus");
			map.put("status", Status);
			map.put("userId", "" + userId);
			res = HttpUtils.doPost(map,
					Constant.REGISTER_API);
			return res;
		}
	}

	/**
	 * Shows a non-cancellable wait dialog, posts the entered id as "autogen_email_id" together
	 * with the id from SaveSharedPreference, then toasts the server's "msg".
	 */
	public class addFriend extends AsyncTask<String, Void, String> {
		String msg;
		int status;
		String res = "";
		Dialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new Dialog(NonCommHome.this);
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
			pairs.put("task", "addFriends");
			pairs.put("autogen_email_id", params[0]);
			// The sender id comes from SaveSharedPreference, not from the userId field that
			// loadPref reads.
			pairs.put("fuserid", "" + SaveSharedPreference.getUserId(NonCommHome.this));
			res = HttpUtils.doPost(pairs,
					Constant.REGISTER_API);
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			// The wait dialog is closed before parsing, so it goes away even when the reply cannot
			// be read.
			if (dialog != null) {
				dialog.dismiss();
			}
			try {
				// A reply that is not a JSON object lands in the catch blocks, and no toast
				// appears.
				JSONObject jsonObj = new JSONObject(result);
				status = jsonObj.getInt("status");
				msg = jsonObj.getString("msg");
				Toast.makeText(NonCommHome.this, "" + msg, Toast.LENGTH_SHORT)
						.show();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	public class GetAdd extends AsyncTask<String, String, String> {
		String res = "";
		String state, Country;

		@Override
		protected String doInBackground(String... params) {
			// Coordinates are read on the background thread from the tracker set up in onCreate or
			// onResume.
			String lat = "" + gps.getLatitude();
			String lng = "" + gps.getLongitude();

			String str = HttpUtils
					.doGet("https://maps.googleapis.com/maps/api/geocode/json?"
							+ "latlng=" + lat + "," + lng + "&sensor=true");

			try {
				JSONObject jsonObj = new JSONObject(str);
				// Only the first result is scanned, and only the first entry of each component's
				// "types" is compared.
				if (jsonObj.getString("status").equalsIgnoreCase("OK")) {
					JSONArray address_components = jsonObj.getJSONArray(
							"results").getJSONObject(0)
							.getJSONArray("address_components");
					for (int i = 0; i < address_components.length(); i++) {
						JSONObject component = address_components.getJSONObject(i);
						JSONArray types = component.getJSONArray("types");

						if (types.getString(0).equals("country")) {
							Country = component.optString("short_name");
						}
						if (types.getString(0).equals(
								"administrative_area_level_1")) {
							state = component.optString("short_name");
						}
						// The scan stops as soon as both the state and country short names are
						// known.
						if (state != null && Country != null) {
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// When Constant.countryCode is "IN", that code is sent with the state short name, or
			// an empty stateId if none was found; otherwise the geocoded country is sent, which
			// stays null if the lookup found none.
			if (Constant.countryCode.equals("IN")) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("task", "getAdvertisement");
				map.put("country", "" + Constant.countryCode);
				if (state == null) {
					map.put("stateId", "");
				} else {
					map.put("stateId", "" + state);
				}
				res = HttpUtils.doPost(map,
						Constant.REGISTER_API);
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("task", "getAdvertisement");
				map.put("country", Country);
				res = HttpUtils.doPost(map,
						Constant.REGISTER_API);
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jb = new JSONObject(result);
				String fields = jb.optString("fields");
				// "fields" is either the string "0" for no ads or an array; optString returns the
				// array's JSON text, which is not "0". A missing key gives "", so getJSONArray
				// throws and the catch path runs.
				if (!fields.equals("0")) {
					JSONArray ja = jb.getJSONArray("fields");
					// A fresh list replaces the old one but count is kept, so the next image
					// continues from the old position and wraps on equality.
					array = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < ja.length(); i++) {
						JSONObject js = ja.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("img_path", js.optString("img_path"));
						map.put("urllink", js.optString("urllink"));
						array.add(map);
					}
					if (array.size() > 0) {
						if (mHandler == null) {
							mHandler = new Handler();
						}
						// onCreate and onResume both start GetAdd: each list restarts the one
						// rotation loop rather than adding another.
						mHandler.removeCallbacks(mRunnable);
						// The first image appears about one second after the list arrives.
						mHandler.postDelayed(mRunnable, 1000);
					}
				} else {
					if (fields.equals("0")) {
						// With no handler yet, no image was ever shown and the banner is still
						// hidden from onCreate.
						if (mHandler != null) {
							mHandler.removeCallbacks(mRunnable);
							imgvi.setVisibility(ImageView.GONE);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Parses the reply again so that a "0" reply still stops the loop and hides the
				// banner; a reply that cannot be parsed fails again here and is only logged.
				try {
					JSONObject jb = new JSONObject(result);
					String fields = jb.optString("fields");
					if (fields.equals("0")) {
						if (mHandler != null) {
							mHandler.removeCallbacks(mRunnable);
							imgvi.setVisibility(ImageView.GONE);
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

		}
	}

	/**
	 * Set by loadPref and sent by MyTimerTask and DutyExit; 0 when no id is stored.
	 */
	int userId;

	/**
	 * Shared by onCreate, onResume, the click handlers and the tasks to check connectivity before
	 * network work.
	 */
	ConnectionDetector cd;

	/**
	 * Replaced on every resume; the timer and GetAdd read coordinates from whichever tracker is
	 * current.
	 */
	GPSTracker gps;
}

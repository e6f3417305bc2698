/*
 * Runs a driver home screen that reports the device's GPS position to the server every seven
 * seconds while visible. It also sends a duty status of "0" on create and restart and "1" when the
 * exit button is pressed, and rotates advertisement images fetched for the current region. Every
 * server call goes through HttpUtils to Constant.REGISTER_API with a "task" key naming the
 * operation. GetAdd fills the shared array that mRunnable cycles through on mHandler, and onResume
 * starts a fresh Timer and ad fetch that onPause cancels, so the two must stay paired. The friend
 * buttons post an add request or fetch a friend list and open TrackFriends with the raw response.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.ServiceAndAlarm.LocationUpdateService;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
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

public class NonComDriver extends Activity {
	MyTimerTask myTimerTask;
	ConnectionDetector cd;
	Timer timer;
	/**
	 * Set in onResume and refreshed on every timer tick just before the location post.
	 */
	private Double latitude, longitude;
	private Handler mHandler;
	LocationUpdateService gps;
	ArrayList<HashMap<String, String>> array;
	ImageLoader imgload;
	ImageView imgvi;
	/**
	 * count is the index of the ad on screen; it starts at -1 so the first increment in mRunnable
	 * shows index 0. userId comes from loadPref and is sent by the timer and DutyExit.
	 */
	int count = -1, userId;
	String urllink, Imagepath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_non_com_driver);
		BugSenseHandler.initAndStartSession(this,
				Constant.BugSenseID);
		cd = new ConnectionDetector(this);
		findViewById(R.id.homeAddImag).setVisibility(View.GONE);
		// Lifting the thread policy means disk or network work on the UI thread is not flagged by
		// StrictMode on these API levels.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		imgload = new ImageLoader(this);
		// Must run before DutyExit below, which sends userId.
		loadPref();
		gps = new LocationUpdateService(this);
		// Created on the UI thread, so mRunnable's posted runs touch imgvi on that thread.
		mHandler = new Handler();
		try {
			if (cd.isConnectingToInternet()) {
				new GetAdd().execute();
				new DutyExit("0").execute();
			}
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Hidden until mRunnable shows the first ad.
		imgvi = (ImageView) findViewById(R.id.homeAddImag);
		imgvi.setVisibility(View.GONE);
		findViewById(R.id.AddFriend).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAddFriendDialog();
			}
		});

		findViewById(R.id.trackFriend).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (cd.isConnectingToInternet()) {
								new getFriendList().execute();
							}
						} catch (RejectedExecutionException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		findViewById(R.id.TrackSelf).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(NonComDriver.this, TrackSelf.class);
				startActivity(in);
			}
		});
		findViewById(R.id.btncompletlogout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Sends the user to the home screen instead of finishing this activity,
						// then reports status "1".
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
						try {
							if (cd.isConnectingToInternet()) {
								new DutyExit("1").execute();
							}
						} catch (RejectedExecutionException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	protected void onRestart() {
		Log.e("Test", "onRestart");
		try {
			if (cd.isConnectingToInternet()) {
				// Returning to this activity reports status "0" again.
				new DutyExit("0").execute();
			}
		} catch (RejectedExecutionException e1) {
			e1.printStackTrace();
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		super.onRestart();
	}

	private void showAddFriendDialog() {
		final Dialog dialog = new Dialog(NonComDriver.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.selectplateno);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
		dialog.show();
		final EditText edt = (EditText) dialog.findViewById(R.id.text);
		edt.setHint("Enter Friend's UserId");
		Button submit = (Button) dialog.findViewById(R.id.btnSubmit);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String friendId = "" + edt.getText().toString().trim();
				// At least two characters are required, so a one-character id gets the toast and
				// the dialog stays open.
				if (friendId.length() > 1) {
					new addFriend().execute(friendId);
					dialog.dismiss();
				} else {
					Toast.makeText(NonComDriver.this, "Enter User's ID", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

	}

	public class addFriend extends AsyncTask<String, Void, String> {
		int status;
		String msg, res = "";
		Dialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new Dialog(NonComDriver.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> pairs = new HashMap<>();
			pairs.put("task", "addFriends");
			// The typed friend id goes under autogen_email_id, and the caller's own id comes from
			// SaveSharedPreference rather than the userId field.
			pairs.put("autogen_email_id", params[0]);
			pairs.put("fuserid",
					""
							+ SaveSharedPreference
									.getUserId(NonComDriver.this));
			try {
				// On an exception res stays empty, so the JSON parse in onPostExecute fails and is
				// caught, and no toast is shown.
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
			Log.e("result", result);
			try {
				JSONObject jsonObj = new JSONObject(result);
				status = jsonObj.getInt("status");
				msg = jsonObj.getString("msg");
				Toast.makeText(NonComDriver.this, "" + msg, Toast.LENGTH_SHORT).show();
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (NullPointerException e1) {
				e1.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	@Override
	public void onBackPressed() {
		// Back never leaves the activity; it only shows the duty message.
		showDutyChoiceDialog();
	}

	private void showDutyChoiceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(NonComDriver.this);
		builder.setMessage("Choose Duty Completed - Exit Or Not On Duty");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		Dialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	@Override
	protected void onPause() {
		// timer stays null when onResume found no location and started none.
		if (timer != null) {
			timer.cancel();
		}
		// the ads rotate again once onResume has fetched them
		mHandler.removeCallbacks(mRunnable);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Fetching on every resume is what restarts the ad rotation that onPause removed.
		new GetAdd().execute();
		gps = new LocationUpdateService(NonComDriver.this);
		if (gps.canGetLocation()) {
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
			// A cancelled Timer cannot take new tasks, so each resume builds a new one: first post
			// after 1 s, then every 7 s.
			timer = new Timer();
			myTimerTask = new MyTimerTask();
			timer.schedule(myTimerTask, 1000, 7000);
		} else {
			// No timer is started here, so no location is posted until a later resume finds one.
			gps.showSettingsAlert();
		}
		Log.e("Test", "OnResume");
		super.onResume();
	}

	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer's own thread, and the response is discarded. Catching everything
			// keeps one failing post from throwing out of run(), which would end the Timer and
			// stop all later ticks.
			try {
				if (cd.isConnectingToInternet()) {
					latitude = gps.getLatitude();
					longitude = gps.getLongitude();
					HashMap<String, String> pairs = new HashMap<>();
					pairs.put("task", "updateLocation");
					pairs.put("latitude", "" + latitude);
					pairs.put("longitude", "" + longitude);
					pairs.put("userId", "" + userId);
					HttpUtils.doPost(pairs, Constant.REGISTER_API);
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
		}
	}

	public class DutyExit extends AsyncTask<String, String, String> {
		String res = "", Status;

		/**
		 * Callers pass "0" on create and restart and "1" on exit.
		 */
		public DutyExit(String status) {
			Status = status;
		}

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> map = new HashMap<>();
			map.put("task", "dutyexiststatus");
			map.put("status", Status);
			map.put("userId", "" + userId);
			// There is no onPostExecute, so the server's reply is ignored.
			res = HttpUtils.doPost(map, Constant.REGISTER_API);
			return res;
		}
	}

	public class GetAdd extends AsyncTask<String, String, String> {
		String res = "";
		String Country, state = "";

		@Override
		protected String doInBackground(String... params) {
			// Reads the GPS values on the background thread at the moment the task runs.
			String lat = "" + gps.getLatitude();
			String lng = "" + gps.getLongitude();
			String str = HttpUtils
					.doGet("https://maps.googleapis.com/maps/api/geocode/json?latlng="
							+ lat + "," + lng + "&sensor=true");
			try {
				JSONObject jsonObj = new JSONObject(str);
				if (jsonObj.getString("status").equalsIgnoreCase("OK")) {
					JSONArray address_components = jsonObj
							.getJSONArray("results").getJSONObject(0)
							.getJSONArray("address_components");
					// Only the first entry of each component's types array is checked.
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
						// state starts non-null, so this ends the loop at the first component
						// after Country has been set.
						if (state != null && Country != null)
							break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.e("countr", ""+Constant.countryCode);
			// The branch follows Constant.countryCode, not the geocoded Country; in the "IN" case
			// only the geocoded state short name is sent as stateId.
			if (Constant.countryCode.equals("IN")) {
				HashMap<String, String> map = new HashMap<>();
				map.put("task", "getAdvertisement");
				map.put("country", "" + Constant.countryCode);
				if (state == null) {
					map.put("stateId", "");
				} else {
					map.put("stateId", "" + state);
				}
				res = HttpUtils.doPost(map, Constant.REGISTER_API);
			} else {
				HashMap<String, String> map = new HashMap<>();
				map.put("task", "getAdvertisement");
				// Country stays null when the geocode failed or had no country component.
				map.put("country", Country);
				res = HttpUtils.doPost(map, Constant.REGISTER_API);
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jb = new JSONObject(result);
				// "fields" holds "0" when there are no ads; otherwise it is an array, whose
				// optString text is never "0".
				String fields = jb.optString("fields");
				if (!fields.equals("0")) {
					JSONArray ja = jb.getJSONArray("fields");
					// The list is replaced whole; mRunnable reads the new one on its next run.
					array = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < ja.length(); i++) {
						JSONObject js = ja.getJSONObject(i);
						HashMap<String, String> map = new HashMap<>();
						map.put("img_path", js.optString("img_path"));
						map.put("urllink", js.optString("urllink"));
						array.add(map);
					}
					if (array.size() > 0) {
						// one rotation at a time: a new list restarts it
						mHandler.removeCallbacks(mRunnable);
						mHandler.postDelayed(mRunnable, 1000);
					}
				} else if ((fields.equals("0") && mHandler != null)) {
					mHandler.removeCallbacks(mRunnable);
					imgvi.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// If parsing failed partway, the response is parsed again so a "0" reply still
				// stops the rotation and hides the image.
				try {
					JSONObject jb = new JSONObject(result);
					String fields = jb.optString("fields");
					if (fields.equals("0") && mHandler != null) {
						mHandler.removeCallbacks(mRunnable);
						imgvi.setVisibility(View.GONE);
					}

				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// With three ads, count goes from -1 to 0, 1, 2, then reaches 3 and wraps back to 0.
			count++;
			if (count == array.size())
				count = 0;
			// When the list is empty, nothing is reposted and the rotation stays stopped until
			// GetAdd posts it again.
			if (!array.isEmpty() && count < array.size()) {
				// Constant.ADD is prefixed to the img_path the server returned.
				String path = Constant.ADD
						+ array.get(count).get("img_path");
				imgvi.setVisibility(View.VISIBLE);
				imgload.DisplayImage(path, imgvi);
				mHandler.postDelayed(mRunnable, 7000);
			}
		}
	};

	private void loadPref() {
		SharedPreferences pref = getSharedPreferences(
				"com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		// Without a stored "userid" the current field value, 0 at first, is kept.
		userId = pref.getInt("userid", userId);
	}

	private class getFriendList extends AsyncTask<String, String, String> {
		String res = "";

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> map = new HashMap<>();
			map.put("task", "getTrankingFriendsList");
			// Uses the SaveSharedPreference id, as addFriend does, not the userId field.
			map.put("userId", "" + SaveSharedPreference.getUserId(NonComDriver.this));
			res = HttpUtils.doPost(map, Constant.REGISTER_API);
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONArray jsonarr = new JSONObject(result)
						.getJSONArray("fields");
				// A non-empty list opens TrackFriends with the whole response string under
				// "FrindsList"; an empty one shows the toast.
				if (jsonarr.length() > 0) {
					Intent in = new Intent(NonComDriver.this, TrackFriends.class);
					in.putExtra("FrindsList", result);
					startActivity(in);
				} else {
					Toast.makeText(NonComDriver.this, "No Friend List Found", Toast.LENGTH_SHORT)
							.show();
				}
			} catch (JSONException e) {
				// A reply with no "fields" array, or one that is not JSON, gets the same toast.
				Toast.makeText(NonComDriver.this, "No Friend List Found", Toast.LENGTH_SHORT)
						.show();
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

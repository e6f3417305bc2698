package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.evsabex.android.TaxiApplication.Driver.DriversOnBoard;
import com.evsabex.httputil.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's full-day ride in progress: DriverLaterOnboard's screen on the COM_DRIV_MORE_* prefs. Every 5 s it
 * asks whether the passenger wants another destination (modify status "1", from FullPassOnboard), and opens
 * FullModifyTrip. FullModifyTrip comes back with the destination the driver took ("frlat", "frlong"), which
 * becomes the ride's.
 */
public class FullDrivOnBoard extends DriverLaterOnboard {

	private final Handler handler = new Handler();
	private boolean polling;

	{
		// Runs before onCreate, so the inherited restore() and End use the COM_DRIV_MORE_* keys.
		kind = DriverLaterLocation.FULL;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent in = getIntent();
		// Saved before super.onCreate so that restore() picks it up and the route is drawn to the
		// new destination. frlat "12.9" and frlong "77.6" are stored as "12.9,77.6".
		if (in.hasExtra("frlat")) {
			getSharedPreferences(DriverLaterLocation.PREFS, MODE_PRIVATE).edit().putString("COM_DRIV_MORE_DESTINATION",
					in.getStringExtra("frlat") + "," + in.getStringExtra("frlong")).commit();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		polling = true;
		// The first poll comes 5 s after resuming. onPause removes any poll still pending.
		handler.postDelayed(poll, 5000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		polling = false;
		handler.removeCallbacks(poll);
	}

	private final Runnable poll = new Runnable() {
		@Override
		public void run() {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... none) {
					return DriversOnBoard.post("getmodifyTripStatus", null);
				}

				@Override
				protected void onPostExecute(String result) {
					// removeCallbacks cannot stop a request already running. A reply that arrives
					// after onPause is therefore dropped instead of opening a screen.
					if (!polling) {
						return;
					}
					try {
						if (HttpUtils.getValueFromJObj(new JSONObject(result), "modify_status").equals("1")) {
							// No repost here, so polling stops while FullModifyTrip is open. It
							// starts again when this screen resumes.
							startActivity(new Intent(FullDrivOnBoard.this, FullModifyTrip.class));
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The next poll is queued only after a reply, so requests never overlap.
					handler.postDelayed(poll, 5000);
				}
			}.execute();
		}
	};
}

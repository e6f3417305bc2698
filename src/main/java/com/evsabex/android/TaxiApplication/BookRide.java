/*
 * Connects the buttons of the passenger's home screen. Six of the buttons open their screen with a
 * plain Intent through open. My Booking runs BookingHistory only when there is a connection.
 * BookingHistory posts a bookingHistory request for page 1 and gives the reply's fields string to
 * MyBooking, unparsed, as the Details extra.
 */
package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The passenger's home: booking a ride now, later or for full days, the booking history, the
 * profile, tracking loved ones and the choice of use.
 */
public class BookRide extends BackPressActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_ride);
		// The crash-reporting session starts each time this screen is created.
		BugSenseHandler.initAndStartSession(this, Constant.BugSenseID);
		((TextView) findViewById(R.id.txtheader)).setText("Book a Ride");
		open(R.id.btnBookNow, BookNow.class);
		open(R.id.btnBookLater, BookLater.class);
		open(R.id.btnBookFull, BookFull.class);
		open(R.id.btnProfile, PassengerProfile.class);
		open(R.id.btnTrackLovedOnes, TrackLovedOnes.class);
		open(R.id.btnUses, Use_Section.class);
		findViewById(R.id.btnMyBooking).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When there is no connection, a tap does nothing and shows no message.
				if (cd.isConnectingToInternet()) {
					new BookingHistory().execute();
				}
			}
		});
	}

	/**
	 * The class is final so the anonymous listener can use it; each tap starts a new instance of
	 * that screen.
	 */
	private void open(int button, final Class<?> screen) {
		findViewById(button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(BookRide.this, screen));
			}
		});
	}

	/** Fetches the first page of the booking history and opens MyBooking with it. */
	class BookingHistory extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("task", "bookingHistory");
			// The stored user id is turned into a string by appending "".
			pairs.put("passengerId", SaveSharedPreference.getUserId(BookRide.this) + "");
			pairs.put("page", "1");
			return HttpUtils.doPost(pairs, Constant.REGISTER_API);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A reply that is not JSON or has no fields key is only logged, so the user sees
				// no response to the tap.
				String fields = new JSONObject(result).getString("fields");
				// "0" means the passenger has no bookings. Any other value, even an empty list,
				// opens MyBooking.
				if (fields.equals("0")) {
					Toast.makeText(BookRide.this, "You dont have any booking History", Toast.LENGTH_SHORT).show();
				} else {
					startActivity(new Intent(BookRide.this, MyBooking.class).putExtra("Details", fields));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}

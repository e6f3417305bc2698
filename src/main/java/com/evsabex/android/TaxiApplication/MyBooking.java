/*
 * Shows the passenger's booking history as a list, starting from the JSON passed in the "Details"
 * extra and adding further pages from the server. onCreate parses that first page with jsonParser
 * and adds a "Load More" footer button. Each tap, when the connectivity check passes, runs
 * loadMorebooking, which raises current_page, posts a bookingHistory request and passes the
 * reply's "fields" value to the same jsonParser. jsonParser appends to the shared list, rebuilds
 * the adapter and, after the first page, scrolls back near the row the user was viewing.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.adapter.TripHistory_Adapter;
import com.evsabex.android.TaxiApplication.model.TripHistory;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBooking extends BackPressActivity {
	/**
	 * Last page requested; it starts at 1 for the data passed in, so the first Load More asks for
	 * page 2.
	 */
	int current_page = 1;
	Button loadmore;
	/**
	 * Holds every parsed trip across all pages; jsonParser only appends to it, so each new page
	 * lands below the earlier ones.
	 */
	List<TripHistory> list=new ArrayList<>();
	ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_booking);
		BugSenseHandler.initAndStartSession(MyBooking.this,Constant.BugSenseID);
		// JSON array string holding the first page of trips.
		String data=getIntent().getStringExtra("Details");
		lv=(ListView) findViewById(R.id.bookinglist);
		Button loadmore=new Button(MyBooking.this);
		loadmore.setText("Load More");
		// The footer is added once; jsonParser replaces the adapter on every load, but the footer
		// stays on the ListView.
		lv.addFooterView(loadmore);
		jsonParser(data);
		((TextView)findViewById(R.id.txtheader)).setText("Booking History");

		loadmore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					boolean ifConnected = cd.isConnectingToInternet();
					// When there is no connection, no request is made and nothing is shown.
					if (ifConnected) {
						new loadMorebooking().execute();
					} 
				}catch (RejectedExecutionException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/** AsyncTask for fetching user booking history */
	private class loadMorebooking extends AsyncTask<String, String, String> {
		Dialog dialog;

		@Override
		protected void onPreExecute() {
			// The wait dialog ignores back presses and outside touches, so it blocks further taps
			// until onPostExecute dismisses it.
			dialog = new Dialog(MyBooking.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Raised before the request so the server is asked for the next page; an empty reply
			// does not lower it, so the next tap asks for the page after that.
			current_page = current_page + 1;
			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("task", "bookingHistory");
			pairs.put("passengerId", SaveSharedPreference.getUserId(MyBooking.this) + "");
			pairs.put("page", current_page + "");
			String result = HttpUtils.doPost(pairs, Constant.REGISTER_API);
			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// On success, result is replaced by the reply's "fields" value; if parsing fails, the
			// exception is logged and result keeps the raw reply.
			try {
				JSONObject reply = new JSONObject(result);
				result = reply.getString("fields");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				
				e.printStackTrace();
			}
			System.out.println(result);
			// A null result or a "fields" value of "0" means there is no more history, so a toast
			// is shown instead of parsing.
			if (result != null && !result.equals("0")) {
				jsonParser(result);
			} else {
				Toast.makeText(MyBooking.this,"Sorry you dont have any more booking History",Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}

	}// AsyncTask.

	/**
	 * To parse the data fetched from server
	 * 
	 * @param jsondata
	 *            - String data fetched from the server
	 */
	private void jsonParser(String jsondata) {
		try {
			// For each element, pickup_date is used as the date unless it is the literal string
			// "null"; in that case create_date is used instead, cut at its first space, so "A B"
			// becomes "A".
			JSONArray jarr = new JSONArray(jsondata);
			for (int i = 0; i < jarr.length(); i++) {
				TripHistory trip = new TripHistory();
				JSONObject jobj = jarr.getJSONObject(i);
				String pick = jobj.getString("pickup_date");
				if (!pick.equals("null")) {
					String from = jobj.getString("pickup_place");
					String to = jobj.getString("drop_place");
					// From, To and Date are set only when both places are non-empty and not
					// "null"; the trip is added to the list in both cases.
					if (from != null && !from.equals("") && !from.equals("null")
							&& to != null && !to.equals("")
							&& !to.equals("null")) {
						trip
								.setFrom(jobj.getString("pickup_place"));
						trip.setTo(jobj.getString("drop_place"));
						trip.setDate(pick);
					}
				} else {
					pick = jobj.getString("create_date");
					String from = jobj.getString("pickup_place");
					String to = jobj.getString("drop_place");
					if (from != null && !from.equals("") && !from.equals("null")
							&& to != null && !to.equals("")
							&& !to.equals("null")) {
						trip
								.setFrom(jobj.getString("pickup_place"));
						trip.setTo(jobj.getString("drop_place"));
						// If create_date contains no space, indexOf returns -1 and substring
						// throws; the generic catch below then ends parsing of the remaining
						// elements.
						trip.setDate(pick.substring(0,
								pick.indexOf(" ")));

					}
				}
				list.add(trip);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		// The position is read before setAdapter resets the scroll, so later pages can move the
		// list back to one row past it.
		int currentPosition = lv.getFirstVisiblePosition();
		TripHistory_Adapter adapter = new TripHistory_Adapter(MyBooking.this,
				R.layout.booking_row, list);
		lv.setAdapter(adapter);

		if (current_page > 1) {
			lv.setSelectionFromTop(currentPosition + 1, 0);
		}
	}

}

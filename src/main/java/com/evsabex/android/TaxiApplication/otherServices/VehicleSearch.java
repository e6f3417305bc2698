/*
 * Lets the user look up a vehicle by plate number, either typed or picked from a spinner of nearby
 * vehicles, and opens TripActivity for a match. On creation, if online, getVehiclefromSpinner
 * posts the GPS position to Constant.REGISTER_API and fills the parallel plateList and
 * vehicleNames lists and the spinner. The search button resolves plateNo and, if online, starts
 * getVehiclefromplateNo, which reads that shared field on its background thread and posts it to
 * the same API. Both tasks show a non-cancelable wait dialog from onPreExecute until onPostExecute
 * dismisses it.
 */
package com.evsabex.android.TaxiApplication.otherServices;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.TripActivity;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
import com.evsabex.android.TaxiApplication.adapter.OtherServiceSpinnerAdapter;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleSearch extends BackPressActivity {

	ArrayAdapter<String> adapter;
	Spinner spinTypeofVeh;
	/**
	 * Parallel to vehicleNames: index i in both lists refers to the same vehicle, so spinner
	 * positions map straight to plates.
	 */
	ArrayList<String> plateList;
	EditText search;

	/**
	 * Shared state: written by the click handler and the spinner listener on the UI thread, then
	 * read by getVehiclefromplateNo in doInBackground, so it must hold the plate before that task
	 * is executed.
	 */
	String plateNo;
	ConnectionDetector cd;
	String plateNospin;

	ArrayList<String> vehicleNames;
	GPSTracker gps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_search);
		BugSenseHandler.initAndStartSession(VehicleSearch.this, "YOUR_BUGSENSE_API_KEY");
		cd = new ConnectionDetector(this);
		gps = new GPSTracker(this);

		search = (EditText) findViewById(R.id.edtNumberPlate);
		((TextView)findViewById(R.id.txtheader)).setText("Vehicle Search");

		spinTypeofVeh = (Spinner) findViewById(R.id.spinTypeofVeh);

		plateList = new ArrayList<>();

		vehicleNames = new ArrayList<>();
		// The spinner is filled only when a connection is detected; otherwise plateList stays
		// empty and the button handler can use only typed text.
		try {
			if (cd.isConnectingToInternet())
				new getVehiclefromSpinner().execute();

		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Typed text takes precedence; the spinner is consulted only when the trimmed
				// field is empty.
				plateNo= "" + search.getText().toString().trim();

				// Fall back to the plate chosen in the spinner when nothing was typed
				if (plateNo.equals("") && plateList.size() > 0) {
					plateNo = plateList.get(spinTypeofVeh
							.getSelectedItemPosition());

				}
				// Both labels are entries that getVehiclefromSpinner adds itself, so picking one
				// is treated like an empty plate and no lookup starts.
				if (plateNo.equals("Search Services Nearby")
						|| plateNo.equals("NO SERVICES AVAILABLE")
						|| plateNo.equals("")) {
					Toast.makeText(VehicleSearch.this,
							"Click drop down barorEnter plate number",
							Toast.LENGTH_SHORT).show();
				} else {

					try {
						if (cd.isConnectingToInternet())
							new getVehiclefromplateNo().execute();

					} catch (RejectedExecutionException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		spinTypeofVeh.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The size check is needed because the no-services adapter shows an entry while
				// plateList stays empty. The button handler recomputes plateNo on each click, so
				// this value is replaced before a lookup starts.
				if (plateList.size() > 0) {

					plateNo = plateList.get(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

	}

	public class getVehiclefromSpinner extends AsyncTask<String, String, String> {
		Dialog dialog;
		String res = "";

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "searchOthervehicle");
			// Origin is sent as one "latitude,longitude" string, read from the GPSTracker when the
			// task runs.
			map.put("origin", "" + gps.getLatitude() + "," + gps.getLongitude());

			res = HttpUtils.doPost(map, Constant.REGISTER_API);

			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if (result != null) {
				try {
					JSONObject jobj = new JSONObject(result);
					// optJSONArray yields null when "fields" is absent or not an array, which
					// leads to the single no-services entry; an empty array leaves the spinner
					// without an adapter.
					JSONArray vehicles = jobj.optJSONArray("fields");
					if (vehicles != null) {

						int length = vehicles.length();
						if (length > 0) {
							// Example: entries (C1, P1) and (C2, P2) give plateList [P1, P2,
							// "Search Services Nearby"] and vehicleNames ["C1 P1", "C2 P2",
							// "Search Services Nearby"], so a spinner position indexes the same
							// vehicle in both lists.
							for (int i = 0; i < length; i++) {
								jobj = vehicles.getJSONObject(i);
								plateList.add(jobj.optString("plate_number"));
								String name = jobj.optString("vCategory_name");
								name = name
										+ " "
										+ jobj.optString("plate_number");
								vehicleNames.add(name);
							}
							// Appended to both lists so positions stay aligned; the button handler
							// rejects this label as a plate.
							plateList.add("Search Services Nearby");
							vehicleNames.add("Search Services Nearby");
							OtherServiceSpinnerAdapter adapter = new OtherServiceSpinnerAdapter(
									VehicleSearch.this, vehicleNames);
							spinTypeofVeh.setAdapter(adapter);
							Log.e("Tester", "" + adapter.getCount());
							spinTypeofVeh.setSelection(adapter.getCount());
						}
					} else {
						vehicleNames.add("NO SERVICES AVAILABLE");
						String noServices[] = new String[] { "NO SERVICES AVAILABLE" };
						adapter = new ArrayAdapter(VehicleSearch.this,
								android.R.layout.simple_list_item_1, noServices);

						spinTypeofVeh.setAdapter(adapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				String noServices[] = new String[] { "NO SERVICES AVAILABLE" };
				adapter = new ArrayAdapter(VehicleSearch.this,
						android.R.layout.simple_list_item_1, noServices);

				spinTypeofVeh.setAdapter(adapter);
				Toast.makeText(VehicleSearch.this, "NO SERVICES AVAILABLE",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {

			dialog = new Dialog(VehicleSearch.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(R.layout.wait_dialog);
			// Neither back press nor an outside touch closes it, so the screen is blocked until
			// onPostExecute dismisses it.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	private class getVehiclefromplateNo extends
			AsyncTask<String, Void, String> {
		Dialog dialog;

		@Override
		protected void onPreExecute() {

			dialog = new Dialog(VehicleSearch.this);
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
			pairs.put("task", "searchPlateNubmerOthers");
			pairs.put("plateNumber", plateNo);

			String result = HttpUtils.doPost(pairs,
					Constant.REGISTER_API);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			try {
				JSONObject jobj = new JSONObject(result);
				// The server signals no match with "fields" equal to "0"; otherwise "fields" is
				// read as an array and only its first record is used. A missing key makes
				// getString throw, which lands in the catch below.
				if (!jobj.getString("fields").equals("0")) {
					jobj = jobj.getJSONArray("fields").getJSONObject(0);
					String tripCode = jobj.getString("tripcode");
					// optInt returns 0 when radio_talk_id is missing, so TripActivity then
					// receives 0 instead of the lookup failing.
					int radioId = jobj.optInt("radio_talk_id");
					Intent in = new Intent(VehicleSearch.this,
							TripActivity.class);
					in.putExtra("Trip_Code", tripCode);
					in.putExtra("plateNo", plateNo);
					in.putExtra("RadioID", radioId);
					startActivity(in);
					System.out.println(tripCode);
				} else {
					Toast.makeText(VehicleSearch.this,
							"NO SERVICES AVAILABLE", Toast.LENGTH_SHORT)
							.show();

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
}

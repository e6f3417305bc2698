/*
 * Gathers a guest pickup: the guest's details, two places that FindLocation returns for request
 * codes 1 and 2, and one entry from a driver-and-vehicle list loaded at start. On submit, the
 * fields are checked in order, and the first missing one raises a toast. When all fields are
 * present, PickupRequest reads the form on the UI thread, posts it behind a dialog that cannot be
 * cancelled, and closes the screen only if the server reports status 1.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.adapter.DriverList_Adapter;
import com.evsabex.android.TaxiApplication.model.Driver;
import com.evsabex.httputil.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A private owner's guest pickup now, the immediate twin of LaterPickGuest: the guest's name, count and e-mail,
 * from and to (FindLocation), and one of the owner's drivers or vehicles. The server tells the driver (push 44,
 * RideNowDriverImd) and the guest (push 2, RideDetails).
 */
public class ImmediateGuestPick extends BackPressActivity {

	Spinner driverspinner;
	ArrayList<Driver> driverlist = new ArrayList<Driver>();
	TextView from, to;
	/**
	 * These stay null until FindLocation returns. The coordinates are kept as decimal text, ready
	 * for the request form.
	 */
	String fromaddr, toaddr, fromlat, fromlong, tolat, tolong;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.immediate_guest_pick);
		((TextView) findViewById(R.id.txtheader)).setText("Immediate Pickup");
		driverspinner = (Spinner) findViewById(R.id.driverspinner);
		from = (TextView) findViewById(R.id.fromfindlocation);
		to = (TextView) findViewById(R.id.Tofindlocation);
		if (cd.isConnectingToInternet()) {
			new getdriverList().execute();
		}
		from.setOnClickListener(new FindPlace(1));
		to.setOnClickListener(new FindPlace(2));

		findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This is checked last, after the text fields and places. The list always ends
				// with the hint, so the last position never counts as a choice.
				int chosen = driverspinner.getSelectedItemPosition();
				// Each check is tried in turn, and only the first failing one shows its message.
				if (text(R.id.edt_name).equals("")) {
					Toast.makeText(ImmediateGuestPick.this, "Enter Guest Name", Toast.LENGTH_SHORT).show();
				} else if (fromaddr == null) {
					Toast.makeText(ImmediateGuestPick.this, "Enter Origin", Toast.LENGTH_SHORT).show();
				} else if (toaddr == null) {
					Toast.makeText(ImmediateGuestPick.this, "Enter Destination", Toast.LENGTH_SHORT).show();
				} else if (text(R.id.editNoOfPassenger).equals("")) {
					Toast.makeText(ImmediateGuestPick.this, "Enter noofpassenger", Toast.LENGTH_SHORT).show();
				} else if (chosen < 0 || chosen >= driverlist.size() - 1) {
					// the last entry of the list is the spinner's hint
					Toast.makeText(ImmediateGuestPick.this, "Select Driver/Vehicle", Toast.LENGTH_SHORT).show();
				} else if (cd.isConnectingToInternet()) {
					// The Driver object passed on supplies both the id and the role sent to the
					// server.
					new PickupRequest(driverlist.get(chosen)).execute();
				}
			}
		});
	}

	/**
	 * Surrounding spaces are trimmed, so a field holding only spaces counts as empty.
	 */
	String text(int field) {
		return ((EditText) findViewById(field)).getText().toString().trim();
	}

	/** Opens FindLocation for the origin (1) or the destination (2). */
	class FindPlace implements View.OnClickListener {
		final int request;

		FindPlace(int request) {
			this.request = request;
		}

		@Override
		public void onClick(View v) {
			// NewJourney false makes FindLocation return its choice instead of starting
			// WaitingTime.
			startActivityForResult(new Intent(ImmediateGuestPick.this, FindLocation.class).putExtra("NewJourney", false), request);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled pick brings back no intent, so the earlier choice stays. The result code
		// itself is not checked.
		if (intent == null || intent.getStringExtra("Address") == null) {
			return;
		}
		String address = intent.getStringExtra("Address");
		// Missing coordinates fall back to 0.0. A returned 12.97 becomes the text "12.97".
		String lat = "" + intent.getDoubleExtra("LATITUDE", 0.0), lng = "" + intent.getDoubleExtra("LONGITUDE", 0.0);
		// Any request code other than 1 is treated as the destination.
		if (requestCode == 1) {
			fromaddr = address;
			fromlat = lat;
			fromlong = lng;
			from.setText(address);
		} else {
			toaddr = address;
			tolat = lat;
			tolong = lng;
			to.setText(address);
		}
	}

	/** The owner's drivers (userType 3) then vehicles (5), with the hint last, as LaterPickGuest lists them. */
	private class getdriverList extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {
			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("task", "getLoggedInDriverVehicleList");
			pairs.put("company_userid", "" + SaveSharedPreference.getUserId(ImmediateGuestPick.this));
			return HttpUtils.doPost(pairs, Constant.REGISTER_API);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// If "fields" is missing, this throws and is caught before anything is added. The
				// list stays empty, and the spinner shows "NO SERVICES AVAILABLE".
				JSONObject fields = new JSONObject(result).getJSONObject("fields");
				// Each row gives the array name, the key for the id, and the key for the name.
				// Drivers use driver_id and user_name, and vehicles use user_id and plate_number.
				String[][] kinds = { { "driver", "driver_id", "user_name" }, { "vehicle", "user_id", "plate_number" } };
				for (int k = 0; k < kinds.length; k++) {
					JSONArray jarr = fields.optJSONArray(kinds[k][0]);
					// A missing array is skipped, so a reply with only vehicles still fills the
					// list.
					for (int i = 0; jarr != null && i < jarr.length(); i++) {
						Driver driver = new Driver();
						driver.setID(jarr.getJSONObject(i).getString(kinds[k][1]));
						driver.setName(jarr.getJSONObject(i).getString(kinds[k][2]));
						// The type is sent later as the request's userRole: 3 for drivers and 5
						// for vehicles.
						driver.setUserType(k == 0 ? 3 : 5);
						driverlist.add(driver);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// With nothing loaded, driverlist.size() - 1 is -1. Any spinner position then fails
			// the submit check and shows the select message.
			if (driverlist.isEmpty()) {
				driverspinner.setAdapter(new ArrayAdapter<String>(ImmediateGuestPick.this,
						android.R.layout.simple_list_item_1, new String[] { "NO SERVICES AVAILABLE" }));
				return;
			}
			Driver hint = new Driver();
			hint.setName("Select Vehicle or Driver");
			// The hint is added last. For example, 2 drivers and 1 vehicle give a size of 4:
			// positions 0 to 2 can be chosen, and 3 is the hint.
			driverlist.add(hint);
			DriverList_Adapter adapter = new DriverList_Adapter(ImmediateGuestPick.this, R.layout.driverlist, driverlist);
			driverspinner.setAdapter(adapter);
			driverspinner.setSelection(adapter.getCount());
		}
	}

	public class PickupRequest extends AsyncTask<String, Void, String> {
		final Driver driver;
		final HashMap<String, String> pairs = new HashMap<String, String>();
		Dialog dialog;

		PickupRequest(Driver driver) {
			this.driver = driver;
		}

		@Override
		protected void onPreExecute() {
			// The form is read here on the UI thread, so the request carries the field values as
			// they were when the task started.
			pairs.put("task", "immediatePickupNonCommercial");
			pairs.put("name", text(R.id.edt_name));
			pairs.put("count", text(R.id.editNoOfPassenger));
			pairs.put("guestEmailId", text(R.id.edtGuest));
			pairs.put("source", fromaddr);
			pairs.put("destination", toaddr);
			pairs.put("driverId", driver.getuID());
			pairs.put("userRole", "" + driver.getUserType());
			pairs.put("frlatitude", fromlat);
			pairs.put("frlongitude", fromlong);
			pairs.put("tolatitude", tolat);
			pairs.put("tolongitude", tolong);
			dialog = new Dialog(ImmediateGuestPick.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			// The dialog cannot be cancelled, which blocks further taps until the response arrives
			// and it is dismissed.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			return HttpUtils.doPost(pairs, Constant.REGISTER_API);
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			try {
				// optInt gives 0 when "status" is missing, so only an explicit 1 counts as success
				// and closes the screen.
				if (new JSONObject(result).optInt("status") == 1) {
					Toast.makeText(getApplicationContext(), "Guest Pick Up Request Sent Successfully", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached on any other status or on a reply that is not JSON. The form stays filled so
			// the guest can submit again.
			Toast.makeText(ImmediateGuestPick.this, "Guest Pick Up Request Failed", Toast.LENGTH_SHORT).show();
		}
	}
}

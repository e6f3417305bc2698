package com.evsabex.android.TaxiApplication.otherServices;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.adapter.PlacesAutoCompleteAdapter;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * Sets a trip for one of the company's vehicles: its plate, then its checkpoints in order, each a
 * place picked from the suggestions with a title. FollowRoute and TripActivity read the trip back
 * by the plate.
 */
public class AddCheckupPoint extends BackPressActivity {

	EditText edtPlate, edtTitle;
	AutoCompleteTextView edtPlace;
	TextView txtPoints;
	PlacesAutoCompleteAdapter placeAdapter;
	/** The picked place, "" until a suggestion is chosen. */
	String placeLat = "", placeLng = "";
	/** Flat lat, lng pairs and their titles, in the order added. */
	ArrayList<String> checkpoints = new ArrayList<String>();
	ArrayList<String> titles = new ArrayList<String>();
	int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_checkup_point);
		BugSenseHandler.initAndStartSession(this, Constant.BugSenseID);
		((TextView) findViewById(R.id.txtheader)).setText("Add Checkpoints");
		SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		userId = pref.getInt("userid", 0);

		edtPlate = (EditText) findViewById(R.id.edtNumberPlate);
		edtTitle = (EditText) findViewById(R.id.edtTitle);
		txtPoints = (TextView) findViewById(R.id.txtPoints);
		edtPlace = (AutoCompleteTextView) findViewById(R.id.searchAddress);
		PlacesAutoCompleteAdapter.countryCode = Constant.countryCode;
		placeAdapter = new PlacesAutoCompleteAdapter(this, R.layout.list_item);
		edtPlace.setAdapter(placeAdapter);

		edtPlace.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each suggestion's position is "lng,lat".
				String[] strLoc = PlacesAutoCompleteAdapter.locationList.get(position).split(",");
				if (strLoc.length == 2) {
					placeLng = strLoc[0];
					placeLat = strLoc[1];
				}
			}
		});

		findViewById(R.id.btnAddPoint).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The titles are read back as one comma-separated list, so a comma would split one.
				String title = edtTitle.getText().toString().replace(',', ' ').trim();
				if (placeLat.equals("") || title.equals("")) {
					Toast.makeText(AddCheckupPoint.this, "Pick a place and enter its title",
							Toast.LENGTH_SHORT).show();
					return;
				}
				checkpoints.add(placeLat);
				checkpoints.add(placeLng);
				titles.add(title);
				txtPoints.append(titles.size() + ". " + title + "\n");
				placeLat = placeLng = "";
				edtPlace.setText("");
				edtTitle.setText("");
			}
		});

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (edtPlate.getText().toString().trim().equals("") || titles.isEmpty()) {
					Toast.makeText(AddCheckupPoint.this, "Enter the plate number and add checkpoints",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						if (cd.isConnectingToInternet())
							new SaveCheckPoints().execute();
					} catch (RejectedExecutionException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/** Posts the trip; its checkpoints and titles go as the bracketed lists they are read back as. */
	private class SaveCheckPoints extends AsyncTask<String, Void, String> {
		Dialog dialog;
		HashMap<String, String> map = new HashMap<String, String>();

		@Override
		protected void onPreExecute() {
			dialog = new Dialog(AddCheckupPoint.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.show();
			map.put("task", "addCheckPoints");
			map.put("company_userid", "" + userId);
			map.put("plateNumber", edtPlate.getText().toString().trim());
			map.put("checkpoints", checkpoints.toString());
			map.put("marker_title", titles.toString());
		}

		@Override
		protected String doInBackground(String... params) {
			return HttpUtils.doPost(map, Constant.REGISTER_API);
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			try {
				JSONObject answer = new JSONObject(result);
				if (answer.optInt("status") == 1) {
					Toast.makeText(AddCheckupPoint.this, "Trip " + answer.optString("tripcode") + " saved",
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(AddCheckupPoint.this, answer.optString("msg"), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(AddCheckupPoint.this, "Trip not saved", Toast.LENGTH_SHORT).show();
			}
		}
	}
}

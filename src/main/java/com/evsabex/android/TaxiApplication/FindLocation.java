/*
 * Keeps one chosen place, an address text plus a latitude and longitude, and fills it from either
 * of two sources: a tapped autocomplete suggestion, whose coordinates come from the adapter's
 * parallel location list, or the phone's GPS position turned into an address by a background
 * reverse geocode. Both sources go through choose, so the text and the coordinates always change
 * together. The OK button reads that one choice and either hands it back to the caller or saves it
 * to the prefs and passes it on to WaitingTime.
 */
package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
import com.evsabex.android.TaxiApplication.Util.GeocoderHelper;
import com.evsabex.android.TaxiApplication.adapter.PlacesAutoCompleteAdapter;
import com.bugsense.trace.BugSenseHandler;

/**
 * Picks a place: one of the suggestions for the typed text, or the phone's own position. Its
 * callers start it for a result (request 1 the origin, 2 the destination) and read back
 * "Address", "LATITUDE" and "LONGITUDE". Started with "NewJourney" (DestinationReached), the place is
 * the next journey's destination: WaitingTime follows, and the prefs keep it for a restart (status "4").
 */
public class FindLocation extends BackPressActivity {
	private PlacesAutoCompleteAdapter placeAdapter;
	private TextView address;
	/**
	 * The last chosen coordinates. They stay 0.0 until a place is chosen, and only the address
	 * text shows whether a choice exists.
	 */
	private double latitude, longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_location);
		BugSenseHandler.initAndStartSession(this, Constant.BugSenseID);
		((TextView) findViewById(R.id.txtheader)).setText("Find Location");
		address = (TextView) findViewById(R.id.address);
		AutoCompleteTextView searchAddress = (AutoCompleteTextView) findViewById(R.id.searchAddress);
		placeAdapter = new PlacesAutoCompleteAdapter(this, R.layout.list_item);
		searchAddress.setAdapter(placeAdapter);
		searchAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// locationList holds "lng,lat" of each suggestion.
					String[] lngLat = PlacesAutoCompleteAdapter.locationList.get(position).split(",");
					// The suggestion text and its coordinates are matched by list position. For
					// example, an entry "77.59,12.97" gives latitude 12.97 and longitude 77.59.
					choose(placeAdapter.getItem(position), Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0]));
				} catch (RuntimeException e) {
					Toast.makeText(FindLocation.this, "Unable to Get Address", Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.myLocation).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cd.isConnectingToInternet()) {
					new GetAddress().execute();
				}
			}
		});
		findViewById(R.id.okbtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only choose sets this text, so an empty text means nothing has been picked yet.
				if (address.getText().length() == 0) {
					Toast.makeText(FindLocation.this, "Choose a location", Toast.LENGTH_SHORT).show();
					return;
				}
				if (getIntent().getBooleanExtra("NewJourney", false)) {
					// Prefs hold strings only, so the coordinates are stored as their decimal
					// text. Constant.fare is saved as it stands at this moment.
					getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE).edit()
							.putString("COM_NOW_PASS_NEW_LATITUDE", "" + latitude).putString("COM_NOW_PASS_NEW_LONGITUDE", "" + longitude)
							.putString("COM_NOW_PASS_FARE", Constant.fare).putString("COM_NOW_PASS_RIDE_STATUS", "4").commit();
					// The same coordinates also go to WaitingTime as double extras, so it does not
					// need to read them back from the prefs.
					startActivity(new Intent(FindLocation.this, WaitingTime.class).putExtra("From", "yes")
							.putExtra("LATITUDE", latitude).putExtra("LONGITUDE", longitude).putExtra("fare", Constant.fare));
				} else {
					// The caller gets the choice back through its request code. The coordinates
					// are sent even when they are still 0.0.
					setResult(RESULT_OK, new Intent().putExtra("Address", address.getText().toString())
							.putExtra("LATITUDE", latitude).putExtra("LONGITUDE", longitude));
				}
				finish();
			}
		});
	}

	/**
	 * The only place the address and its coordinates are set, which keeps the returned address and
	 * coordinates consistent.
	 */
	private void choose(String place, double lat, double lng) {
		address.setText(place);
		latitude = lat;
		longitude = lng;
	}

	/** The address of the phone's position, from the reverse geocode. */
	class GetAddress extends AsyncTask<String, Void, String> {
		double lat, lng;

		@Override
		protected void onPreExecute() {
			// The position is read on the UI thread before the background step and kept in the
			// task. The marker that is geocoded is then the same one later passed to choose.
			GPSTracker gps = new GPSTracker(FindLocation.this);
			lat = gps.getLatitude();
			lng = gps.getLongitude();
		}

		@Override
		protected String doInBackground(String... params) {
			return new GeocoderHelper(FindLocation.this, lat, lng).fetchCityName();
		}

		@Override
		protected void onPostExecute(String place) {
			// An empty string means the geocoder found no address, and the current choice is left
			// unchanged.
			if (place.length() == 0) {
				Toast.makeText(FindLocation.this, "Unable to Get Address", Toast.LENGTH_SHORT).show();
			} else {
				choose(place, lat, lng);
			}
		}
	}
}

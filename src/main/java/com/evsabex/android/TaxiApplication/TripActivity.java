/*
 * Shows a trip's checkpoints on a Google map. On creation, if online, a first background task
 * posts the trip code from the launching intent and splits the reply into a list of coordinates
 * and a list of titles. When it completes, it starts a second task that requests a route from each
 * checkpoint to the next. Route JSON and marker positions are passed through progress updates, so
 * path drawing, marker placement and camera moves happen on the main thread. The tasks share the
 * loclist, markerTitle and builder fields with the activity, and the map itself is obtained in
 * onResume.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.CommonClass;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.routeParser;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class TripActivity extends BackPressFragmentActivity
{
	private GoogleMap googleMap;
	/**
	 * Flat list of coordinate strings in lat,lng order, filled by getMarkers and read by
	 * connectAsyncTask; it stays null if the reply cannot be parsed.
	 */
	List<String> loclist;
	List<String> markerTitle;
	/**
	 * Collects every marker position so the camera can be fitted to all of them.
	 */
	LatLngBounds.Builder builder;
	ConnectionDetector cd;

	@Override
	protected void onCreate(Bundle saveInstance)
	{
		super.onCreate(saveInstance);
		setContentView(R.layout.triplayout);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		
		cd = new ConnectionDetector(this);
		((TextView) findViewById(R.id.txtheader)).setText("Track Trip");

		try
		{
			if(cd.isConnectingToInternet())
			{
				new getMarkers().execute();
			}
		}
		catch (RejectedExecutionException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Created after the task starts, but still before any progress callback, because those run
		// on the main thread only after onCreate returns.
		builder = new LatLngBounds.Builder();
	}

	/**
	 * Looks up the map fragment only while googleMap is null; later calls from onResume skip the
	 * lookup and just recenter.
	 */
	private void initilizeMap()
	{
		if (googleMap == null)
		{
			SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			googleMap = fm.getMap();
			if (googleMap != null)
			{
				googleMap.getUiSettings().setScrollGesturesEnabled(true);
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.getUiSettings().setMapToolbarEnabled(true);
			}
			
			// check if map is created successfully or not
			if (googleMap == null)
			{
				Toast.makeText(getApplicationContext(),
						"Sorry! unable to create maps", Toast.LENGTH_SHORT)
						.show();
			}
			
			if (googleMap != null)
			{
				centerMapOnMyLocation();
			}
		}
		else if (googleMap != null)
		{
			centerMapOnMyLocation();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		initilizeMap();
	}

	private void centerMapOnMyLocation()
	{

	}

	class getMarkers extends AsyncTask<String, Void, String>
	{
		Dialog dialog;
		String result = "";

		@Override
		protected void onPreExecute()
		{
			dialog = new Dialog(TripActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params)
		{
			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("task", "getCheckPointsTripcode");
			// Prefixing an empty string turns a missing extra into the text null instead of a null
			// value.
			pairs.put("tripcode", "" + getIntent().getStringExtra("Trip_Code"));
			
			result = HttpUtils.doPost(pairs, Constant.REGISTER_API);
			
			try
			{
				JSONObject jobj = new JSONObject(result);
				result = jobj.getString("tripcode");
				// Brackets are stripped and the text is split on commas with any surrounding
				// whitespace, so [12.5, 77.6, 12.7, 77.8] becomes the four strings 12.5, 77.6,
				// 12.7 and 77.8.
				result = result.replace("[", "");
				result = result.replace("]", "");
				loclist = Arrays.asList(result.split("\\s*,\\s*"));

				result = jobj.getString("marker_title");
				result = result.replace("[", "");
				result = result.replace("]", "");
				markerTitle = Arrays.asList(result.split("\\s*,\\s*"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result)
		{
			if (dialog != null)
				dialog.dismiss();
			try
			{
				// The route task starts even if parsing failed; the resulting null list is caught
				// as a NullPointerException inside that task.
				if (cd.isConnectingToInternet())
				{
					new connectAsyncTask().execute();
				}
			}
			catch (RejectedExecutionException ex)
			{
				ex.printStackTrace();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	private class connectAsyncTask extends AsyncTask<Void, String, String>
	{
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog = new ProgressDialog(TripActivity.this);
			progressDialog.setMessage("Fetching route, Please wait...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			try
			{
				if (cd.isConnectingToInternet())
				{
					int countCheckpoints = loclist.size();
					// At least one full lat,lng pair is needed to place the first marker.
					if (countCheckpoints > 1)
					{
						// Checkpoint 0 is published as the starting marker before any route is
						// fetched.
						double latCurrent = Double.parseDouble(loclist.get(0));
						double lngCurrent = Double.parseDouble(loclist.get(1));
						int marker = 0;
						publishProgress("%Ayaz%", "" + latCurrent, ""
								+ lngCurrent, markerTitle.get(marker));

						// loclist holds flat lat,lng pairs
						for (int i = 0; i < countCheckpoints; i = i + 2)
						{
							marker++;
							double latDest = Double.parseDouble(loclist.get(i));
							// With an odd number of values, the last get(i + 1) throws
							// IndexOutOfBoundsException, which the generic handler catches, so
							// earlier segments stay drawn.
							double lngDest = Double.parseDouble(loclist.get(i + 1));

							// Each segment runs from the previous checkpoint, held in latCurrent
							// and lngCurrent, to the pair starting at index i.
							String url = CommonClass.makeURL(latCurrent, lngCurrent, latDest, lngDest);

							routeParser jParser = new routeParser();
							String json = jParser.getJSONFromUrl(url);

							// A failed fetch skips both the path and the marker for this
							// checkpoint, but the next segment still starts from it.
							if (json != null)
							{
								publishProgress(json);
								publishProgress("%Ayaz%", "" + latDest, ""
										+ lngDest, markerTitle.get(marker - 1));
							}
							latCurrent = latDest;
							lngCurrent = lngDest;
						}
					}
				}
			}
			catch (RejectedExecutionException ex)
			{
				ex.printStackTrace();
			}
			catch (NumberFormatException ex)
			{
				ex.printStackTrace();
			}
			catch (NullPointerException ex)
			{
				ex.printStackTrace();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			progressDialog.dismiss();
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			// A value without the marker tag is route JSON for drawPath; tagged calls carry
			// latitude in values[1] and longitude in values[2].
			if (!values[0].contains("%Ayaz%"))
			{
				CommonClass.drawPath(values[0], googleMap);
			}
			else
			{
				try
				{
					LatLng loc = new LatLng(Double.parseDouble(values[1].trim()),
							Double.parseDouble(values[2].trim()));
					
					builder.include(loc);
					googleMap.addMarker(new MarkerOptions().position(new LatLng(
							Double.parseDouble(values[1].trim()),
							Double.parseDouble(values[2].trim()))).draggable(true));

					// After each new marker, the camera is refitted to all markers so far with 50
					// pixels of padding.
					googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
							builder.build(), 50));
				}
				catch (NullPointerException ex)
				{
					ex.printStackTrace();
				}
				catch (NumberFormatException ex)
				{
					ex.printStackTrace();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			super.onProgressUpdate(values);
		}
	}
}

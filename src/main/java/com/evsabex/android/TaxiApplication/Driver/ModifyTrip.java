/*
 * Shows a driver screen while a trip-change request is pending. It displays the current fare and a
 * map centred on the device's GPS position, and a handler polls the server every five seconds with
 * the booking id. A reply with rejectstatus 0 opens a dialog with the fare details and the new
 * destination, and a reply with rejectstatus 4 sends the driver straight to DriversOnBoard. In the
 * dialog, cancel posts status "1" and returns to DriversOnBoard, while OK posts status "2", saves
 * the modified ride to preferences and opens DriversOnBoard with the server's coordinates and
 * amount. mHandler must exist before the first tick, and polling ends only through
 * removeCallbacks.
 */
package com.evsabex.android.TaxiApplication.Driver;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyTrip extends FragmentActivity
{

	/**
	 * Stays null until initilizeMap gets a map from the fragment; once it is set, later
	 * initilizeMap calls do nothing.
	 */
	private GoogleMap googleMap;
	private MarkerOptions marker;
	private double latitude, longitude;
	/**
	 * Fare in rupees shown at the top; 0 means no fixed fare and is displayed as "On Actual
	 * Basis".
	 */
	float fare;
	
	/**
	 * Driver id read by loadPref (0 if never stored), sent as the driverid extra when the change
	 * is accepted.
	 */
	int userid;
	private Handler mHandler;
	
	/**
	 * Without a super call, Back never leaves this screen, so the driver can leave only through
	 * the dialog, the amount, or a polled status.
	 */
	@Override
	public void onBackPressed() {
		Toast.makeText(this, "Please choose option from Screen", Toast.LENGTH_SHORT).show();
	}
	
	// Polls the server for the modify/reject status every 5 seconds
	private Runnable mRunnable = new Runnable()
		 {
	         @SuppressLint("SimpleDateFormat")
			@Override
	         public void run() 
	         {
	        	 try
	        	 {
	        	
	        		 // Offline ticks send nothing.
	        		 ConnectionDetector cd = new ConnectionDetector(ModifyTrip.this);
						if(cd.isConnectingToInternet())
						{
							new GetModifyDetails().execute();
							

						}
	        	 }
	        	catch(RejectedExecutionException e)
				 {
					 
					 e.printStackTrace();
				 }catch(Exception e)
				 {
					 
					 e.printStackTrace();
				 }
	        	 // The runnable re-arms itself after every tick whether or not a request was sent,
	        	 // so polling continues while offline and only stops through removeCallbacks (an
	        	 // answer, or onDestroy).
	        	 mHandler.postDelayed(mRunnable, 5000);
	        	
	             
	         }
	    };
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		BugSenseHandler.initAndStartSession(ModifyTrip.this,"YOUR_BUGSENSE_API_KEY");
		setContentView(R.layout.modify_trip);
		
		((TextView)findViewById(R.id.txtheader)).setText("Modify Plan");
		// userid is filled here, before any dialog button can read it.
		loadPref();
		Intent in = getIntent();
		// With "From" present the fare comes from the intent; otherwise the whole ride (its fare, the
		// booking id the polling requests send, its route, radio id) is restored from preferences.
		if(in.hasExtra("From"))
		{
			fare = in.getFloatExtra("fare", 0);
		}
		else
		{
			DriverLocationActivity.restore(this);

			try
			{
			// Constant.fare may be unset or not numeric; any failure is only logged and fare stays
			// 0, which then displays "On Actual Basis".
			fare = Float.parseFloat(Constant.fare);
			}catch(NumberFormatException e)
			{
				e.printStackTrace();
			}catch(NullPointerException e)
			{
				e.printStackTrace();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		// For example, a fare of 250 shows "250.0Rs".
		if(fare==0.0)
			((TextView)findViewById(R.id.txtAmount)).setText("On Actual Basis");
		else
			((TextView)findViewById(R.id.txtAmount)).setText(fare+"Rs");
		
		((TextView)findViewById(R.id.txtAmount)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// NewJourney opens without finish(), so this screen and its polling stay alive
				// underneath.
				Intent in = new Intent(ModifyTrip.this,NewJourney.class);
				startActivity(in);
			}
		});
		
		// Created on the main thread before the first post, so run() and onPostExecute both work
		// on the UI thread's queue.
		mHandler = new Handler();
		
		mHandler.postDelayed(mRunnable, 5000);

          // initializing google map //
          try
          {
		initilizeMap();
          }
          catch(Exception e)
          {
        	  e.printStackTrace();
          }
          
		

		
	}

	

	@Override
	protected void onResume() {
		super.onResume();
		// After a successful first setup googleMap is non-null and this returns at once; it only
		// retries when the map could not be had before.
		initilizeMap();
	}

	// A closed screen (as on rotation, when a new one polls instead) polls no more.
	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}

	private void initilizeMap() 
	{
		if (googleMap == null)
		{
			SupportMapFragment fm = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
			googleMap = fm.getMap();
			if (googleMap == null) 
			{
				Toast.makeText(getApplicationContext(),
						"Sorry! unable to create maps", Toast.LENGTH_SHORT)
						.show();
			}

				if(googleMap!= null)
			{
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.getUiSettings().setMapToolbarEnabled(true);
				centerMapOnMyLocation();
			}
		}
			
	}
	
	@SuppressWarnings("deprecation")
	private void centerMapOnMyLocation() {

		// Without a location the map keeps its default camera and gets no marker.
		GPSTracker gps = new GPSTracker(this);

		// Check if GPS enabled
		if (gps.canGetLocation())
		{

			latitude = gps.getLatitude();
			longitude = gps.getLongitude();

			LatLng myLocation = new LatLng(latitude,longitude);

			marker = new MarkerOptions()
			.position(myLocation).draggable(true);

			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.getUiSettings().setMyLocationButtonEnabled(false);
			googleMap.addMarker(marker).showInfoWindow();
			// Zoom level 16 shows the streets around the driver.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16));

			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		}
	}

	
	/**
	 * Sends the driver's answer for the current booking: "1" on cancel, "2" on accept. The reply
	 * is kept in res, but nothing reads it.
	 */
	public class DriverAcc extends AsyncTask<String, String, String>
	{

		String status;
		String res = "";
		public DriverAcc(String status)
		{
			this.status = status;
		}
		@Override
		protected String doInBackground(String... params)
		{

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "updatemodifyRejectStatus");
			map.put("bookId", Constant.bookingid);
			map.put("status", status);
			
			res = HttpUtils.doPost(map, Constant.REGISTER_API);
			return res;
		}
	}
	
	/**
	 * doInBackground runs the request on a worker thread; onPostExecute runs on the UI thread,
	 * where it may touch views and the handler.
	 */
	public class GetModifyDetails extends AsyncTask<String, String, String>
	{

		String driverid;
		String res = "";
		@Override
		protected String doInBackground(String... params)
		{

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "getmodifyRejectData");
			map.put("bookId", Constant.bookingid);
			
			res = HttpUtils.doPost(map, Constant.REGISTER_API);
			
			return res;
		}
		@Override
		protected void onPostExecute(String result)
		{
			
			try
			{
				JSONObject jo = new JSONObject(result);
				// A missing key gives "", which fails to parse as JSON and is only logged; "0"
				// means no answer yet, so polling goes on.
				String fields = jo.optString("fields");
				if(!fields.equals("0"))
				{
					JSONObject jb = new JSONObject(fields);
					// Status 0 is a change to show; removeCallbacks drops the tick that run() has
					// already queued.
					if(jb.optInt("rejectstatus")==0)
					{
						ShowDialog(result);
						mHandler.removeCallbacks(mRunnable);
					}
					if(jb.optInt("rejectstatus")==4)
					{
						Intent in = new Intent(ModifyTrip.this,DriversOnBoard.class);
						// These flags reuse a DriversOnBoard already in the task and drop the
						// screens above it.
						in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
								Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(in);
						finish();
						mHandler.removeCallbacks(mRunnable);
					}	
					// Any other status leaves the tick run() already posted to poll again.
				}
				
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Parses the whole reply again; here "fields" must be a JSON object, or getJSONObject throws
	 * and no dialog appears, with the error only logged.
	 */
	public void ShowDialog(String result)
	{
		try
		{
			JSONObject jb = new JSONObject(result);
			if(!jb.optString("fields").equals("0"))
			{
				JSONObject fields = jb.getJSONObject("fields");
				final String fare_details = fields.optString("fare_details");
				String destination = fields.optString("destination");
				// These shadow the GPS fields: they are the server's coordinates as strings, later
				// sent as frlat and frlong.
				final String latitude = fields.optString("latitude");
				final String longitude = fields.optString("longitude");
				
				((TextView)findViewById(R.id.txtNewDestination)).setText(destination);
				final Dialog dialog = new Dialog(ModifyTrip.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.tripdialog);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// Neither Back nor an outside touch closes the dialog, so the driver must press
				// one of its two buttons.
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				((TextView)dialog.findViewById(R.id.text)).setText(fare_details);
				((TextView)dialog.findViewById(R.id.text)).setTextColor(Color.parseColor("#090E13"));
				dialog.findViewById(R.id.btncancel).setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						
						 try
						 {
							 ConnectionDetector cd = new ConnectionDetector(ModifyTrip.this);
								if(cd.isConnectingToInternet())
								{
									dialog.dismiss();
									Intent in = new Intent(ModifyTrip.this,DriversOnBoard.class);
									in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
											Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(in);
									finish();
									// The status is posted after finish(); the task still runs,
									// and its reply goes unread.
									new DriverAcc("1").execute();
								}
						 }catch(RejectedExecutionException e)
						 {
							 
							 e.printStackTrace();
						 }catch(NullPointerException e)
						 {
							 
							 e.printStackTrace();
						 }catch(Exception e)
						 {
							 
							 e.printStackTrace();
						 }
						
					}
				});
				dialog.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try
						 {
							ConnectionDetector cd = new ConnectionDetector(ModifyTrip.this);
							if(cd.isConnectingToInternet())
							{
								// The navigation below does not wait for this reply.
								new DriverAcc("2").execute();
								
								String amount = "On Actual Basis";
								// For example, fare_details " Current Amount is : 250" gives
								// amount "250", which also becomes Constant.fare.
								if(fare_details.contains(" Current Amount is : "))
								{
									amount = fare_details.replace(" Current Amount is : ", "").trim();
									Constant.fare = amount;
								}
								
									
									SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
									SharedPreferences.Editor edit = pref.edit();
									edit.putString("COM_NOW_DRIV_TYPE", "modify");
									edit.putString("COM_NOW_DRIV_RIDE_STATUS", "2");
									// Without that phrase, Constant.fare keeps its earlier value
									// and is saved here, while the extra sends "On Actual Basis".
									edit.putString("COM_NOW_DRIV_FARE",Constant.fare+"");
									
									// commit writes synchronously, so the values are stored before
									// the next screen starts.
									edit.commit();
								
								Intent i = new Intent(ModifyTrip.this,DriversOnBoard.class);
							
								i.putExtra("frlat",latitude+"");
								i.putExtra("frlong",longitude+"");
								i.putExtra("type", "modify");
								i.putExtra("driverid", userid+"");
								i.putExtra("grandtotal",amount+"");
								startActivity(i);
								dialog.dismiss();
								finish();
								
							}
						 }catch(RejectedExecutionException e)
						 {
							 
							 e.printStackTrace();
						 }catch(NullPointerException e)
						 {
							 
							 e.printStackTrace();
						 }catch(Exception e)
						 {
							 
							 e.printStackTrace();
						 }
						
					}
				});
				
				// Stops polling once the dialog is built, even when ShowDialog is called from
				// elsewhere.
				mHandler.removeCallbacks(mRunnable);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void loadPref() {
		  
		  SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		  userid = pref.getInt("userid", 0);
		
	}	
}

/*
 * Shows the driver's own position on a map and polls the server every 5 seconds for a passenger's
 * destination change on the booking in Constant.bookingid. When the change arrives with
 * rejectstatus 0, ShowDialog shows the new destination with only an OK button. OK posts status "2"
 * through DriverAcc and opens FullDrivOnBoard with the new coordinates. A rejectstatus of 4 sends
 * the driver back to FullDrivOnBoard instead. FullModifyPlan's poll moves on when
 * getmodifyRejectStatus reports "2".
 */
package com.evsabex.android.TaxiApplication;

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
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
import com.evsabex.httputil.HttpUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class FullModifyTrip extends FragmentActivity 
{
	private GoogleMap googleMap;
	private double latitude;
	private double longitude;
	/**
	 * Marker options for the driver's position, built in centerMapOnMyLocation.
	 */
	private MarkerOptions marker;
	int userid;
	float fare;
	private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_modify_trip);
		TextView header =(TextView)findViewById(R.id.txtheader);
		header.setText("Modify Plan");
		loadPref();
		mHandler = new Handler();
		// The first check runs 5 seconds after the screen opens.
		mHandler.postDelayed(mRunnable, 5000);
		
		try 
		{
			initilizeMap();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	// Polls the server every 5 seconds for the passenger's modification request
	private Runnable mRunnable = new Runnable()
	{
		@Override
		@SuppressLint("SimpleDateFormat")
		public void run() 
		{
			try 
			{
				new GetModifyDetails().execute();
			} 
			catch (RejectedExecutionException e) 
			{
				e.printStackTrace();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			// Always reschedules here; a request (0), its withdrawal (4) or onDestroy removes the next tick.
			mHandler.postDelayed(mRunnable, 5000);
		}
	};
	@Override
	protected void onResume() 
	{
		super.onResume();
		initilizeMap();
	}
	// A closed screen (as on rotation, when a new one polls instead) polls no more.
	@Override
	protected void onDestroy() 
	{
		mHandler.removeCallbacks(mRunnable);
		super.onDestroy();
	}
	private void initilizeMap() 
	{
		if (googleMap == null) 
		{
			SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			googleMap = fm.getMap();
			if (googleMap == null) 
			{
				Toast.makeText(getApplicationContext(),"Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
			}
			if (googleMap != null) 
			{
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.getUiSettings().setMapToolbarEnabled(true);
				centerMapOnMyLocation();
			}
		}
	}
	private void centerMapOnMyLocation() 
	{
		GPSTracker gps = new GPSTracker(this);
		if (gps.canGetLocation()) 
		{
			// These fields hold the driver's GPS position. ShowDialog uses its own local
			// coordinates from the server instead.
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
			LatLng myLocation = new LatLng(latitude, longitude);
			// A draggable marker at the current position, with its info window opened right after
			// it is added.
			marker = new MarkerOptions().position(myLocation).draggable(true);
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.getUiSettings().setMyLocationButtonEnabled(false);
			Marker myMarker=googleMap.addMarker(marker);
			myMarker.showInfoWindow();
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16));
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}	
	}
	public void ShowDialog(String result)
	{
		try {
			JSONObject jb = new JSONObject(result);
			// optString gives "0" when the server has nothing pending, or the object's JSON text
			// otherwise. Only in the second case is fields read as an object.
			String fieldsText = jb.optString("fields");
			if(!fieldsText.equals("0"))
			{
				JSONObject fields = jb.getJSONObject("fields");
				String destination = fields.optString("destination");
				// These strings shadow the GPS fields, so the intent below carries the new
				// destination's coordinates from the server.
				String latitude = fields.optString("latitude");
				String longitude = fields.optString("longitude");
				Log.e("TestLoc", "Latlong" + latitude + "longitude" + longitude);
				TextView txt = (TextView)findViewById(R.id.txtNewDestination);
				txt.setText(destination);
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.tripdialog);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				TextView dialogSet = (TextView)dialog.findViewById(R.id.text);
				dialogSet.setText("Your Destination is "+ destination );
				dialogSet.setTextColor(Color.parseColor("#090E13"));
				View btncancel=dialog.findViewById(R.id.btncancel);
				btncancel.setVisibility(View.GONE);
				View okbtn = dialog.findViewById(R.id.btnok);
				okbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Posts status "2" for the booking; its reply is not read.
						DriverAcc acc = new DriverAcc("2");
						acc.execute(new String[0]);
						Intent intent = new Intent(FullModifyTrip.this,FullDrivOnBoard.class);
						intent.putExtra("frlat",""+latitude);
						intent.putExtra("frlong",""+longitude);
						intent.putExtra("type", "driverlocation");
						// The driver id passed on is this user's id from preferences.
						intent.putExtra("driverid",""+userid);
						startActivity(intent);
						dialog.dismiss();
						// finish removes this screen, so Back from FullDrivOnBoard does not return
						// to it.
						finish();
					}
				});
				if(mHandler !=null)
				{
					mHandler.removeCallbacks(mRunnable);
				}
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	private void loadPref() {
		SharedPreferences p = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		// userid is 0 when none is stored.
		userid=p.getInt("userid", 0);		
	}

	public class GetModifyDetails extends AsyncTask<String, String, String> 
	{
		String res="";
		String driverid;
		@Override
		protected String doInBackground(String... params) 
		{ 
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "getmodifyRejectData");
			map.put("bookId",Constant.bookingid);
			res = HttpUtils.doPost(map, Constant.REGISTER_API);
			return res; 
		}
		@Override
		protected void onPostExecute(String result) 
		{
			try 
			{
				JSONObject jb = new JSONObject(result);
				String fieldsText = jb.optString("fields");
				// "0" means nothing is pending, and the poll keeps going.
				if(!fieldsText.equals("0"))
				{
					jb = new JSONObject(fieldsText);
					// optInt gives 0 when rejectstatus is missing or not a number, so such a
					// change is also shown.
					if(jb.optInt("rejectstatus") == 0)
					{
						ShowDialog(result);
						// run() has already re-posted the next tick, so removing it here is what
						// stops the loop.
						if(mHandler !=null)
						{
							mHandler.removeCallbacks(mRunnable);
						}
					}
					if(jb.optInt("rejectstatus") == 4)
					{
						if(mHandler !=null)
						{
							mHandler.removeCallbacks(mRunnable);
						}
						Intent in = new Intent(FullModifyTrip.this,FullDrivOnBoard.class);
						// If FullDrivOnBoard is already in the task, the screens above it are
						// closed and that instance receives the intent.
						in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(in);
						finish();
					}
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Posts one status update for the booking. With no onPostExecute, the reply is dropped.
	 */
	public class DriverAcc extends AsyncTask<String, String, String> 
	{
		String status,res="";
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
}

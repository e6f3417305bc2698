/*
 * Lets a passenger pick a new destination for a booked journey on a satellite map, send it to the
 * driver, and then wait for the driver's answer. Each camera move runs GetAddress, which
 * reverse-geocodes the map centre into destination and fetches a directions route from the
 * LocationUpdateService position to get duration. The OK button checks that duration against the
 * time left until the stored return date and time. ShowDialog then asks the passenger to confirm,
 * and SendModifyDetails posts the choice. Meanwhile mRunnable runs GetmodifyRejectStatus every 10
 * seconds until the server reports rejectstatus "2", when it opens FullPassOnboard with the chosen
 * coordinates.
 */
package com.evsabex.android.TaxiApplication;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.ServiceAndAlarm.LocationUpdateService;
import com.evsabex.android.TaxiApplication.Util.CommonClass;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
import com.evsabex.android.TaxiApplication.Util.GeocoderHelper;
import com.evsabex.android.TaxiApplication.adapter.PlacesAutoCompleteAdapter;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullModifyPlan extends FragmentActivity {

	private AutoCompleteTextView searchAddress;
	private GoogleMap googleMap;
	private Handler mHandler;
	String destination="";
	/**
	 * The last camera centre, written on the UI thread by the camera listener. It is null until
	 * the first move, which is also when the first GetAddress starts.
	 */
	private LatLng cameraTarget;
	/**
	 * Shared by the suggestion click, centerMapOnMyLocation and every GetAddress. Whichever wrote
	 * last is where the search button flies to and what SendModifyDetails posts.
	 */
	private double latitude;
	private double longitude;
	int Amount;
	/**
	 * The confirmation dialog from the latest ShowDialog. SendModifyDetails dismisses it whatever
	 * the server answers.
	 */
	Dialog dialog;
	String distance;
	/**
	 * Driving time in milliseconds from the last parsed route. It stays 0 until a route has been
	 * read, so before then the OK check never shows the too-long toast.
	 */
	private long duration;
	String driverid;
	LocationUpdateService gps;
	String addresstosend;
	/**
	 * Read in loadPref and posted as passenger_id. It is 0 when no user id is stored.
	 */
	int userid;
	PlacesAutoCompleteAdapter placeAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_modify_plan);
		BugSenseHandler.initAndStartSession(FullModifyPlan.this,Constant.BugSenseID);
		driverid=getIntent().getStringExtra("driverid");
		initialize();
		loadPref();
		mHandler = new Handler();
		// The first poll runs 10 seconds after the screen opens, and mRunnable then re-posts
		// itself.
		mHandler.postDelayed(mRunnable, 10000);
		TextView txt = (TextView)findViewById(R.id.txtheader);
		txt.setText("New Journey Destination");
		// gps must exist before initilizeMap below installs the camera listener, because each
		// GetAddress reads its position as the route start.
		gps = new LocationUpdateService(this);
		placeAdapter=new PlacesAutoCompleteAdapter(this, R.layout.list_item);
		searchAddress.setAdapter(placeAdapter);
		searchAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try{
				// Each suggestion's location is "longitude,latitude", so "77.59,12.97" gives
				// longitude 77.59 and latitude 12.97. A malformed entry is only logged, and one
				// that fails on the second number has already changed longitude. Choosing an item
				// does not move the map; the search button does.
				String[] strLoc=placeAdapter.locationList.get(position).split(",");
				longitude = Double.parseDouble(strLoc[0]);
				latitude = Double.parseDouble(strLoc[1]);
				addresstosend=searchAddress.getText().toString().trim();
				TextView tv=(TextView) findViewById(R.id.address);
				tv.setText(""+searchAddress.getText().toString());
				}
				catch(NumberFormatException e)
				{
					e.printStackTrace();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		try {
			initilizeMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Button okbtn = (Button)findViewById(R.id.okbtn);
		okbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Date returnDate = null;
				long nowTime = 0;
				try{
					// Formatting now and parsing it back drops seconds and milliseconds, so both
					// times compared are whole minutes: 17:05:42 becomes 17:05:00.
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);
					Date now = new Date();
					String nowText=dateFormat.format(now);
					nowTime = dateFormat.parse(nowText).getTime();
					// The return date and time as FullConfirmBooking keeps them, for example
					// "25/12/2014" and "05:30 PM". A value in another form throws ParseException,
					// which is caught below with no toast or dialog.
					returnDate = dateFormat.parse(Constant.retun_date + " " + Constant.return_time);
					long diffBtCurRetu = returnDate.getTime() - nowTime;
					System.out.println(diffBtCurRetu);
					// A return time already passed is measured like a future one: 2 hours ago
					// gives 7,200,000 ms, just as 2 hours ahead does.
					if(diffBtCurRetu < 0)
					{
						diffBtCurRetu = diffBtCurRetu * -1;
					}
					if(diffBtCurRetu < 0)
					{
						diffBtCurRetu = -diffBtCurRetu;
					}
					// Example: a return in 3 hours (10,800,000 ms) with a 4-hour route (14,400,000
					// ms) shows the toast, while a 2-hour route opens the dialog.
					if(diffBtCurRetu < duration)
					{
						Toast.makeText(FullModifyPlan.this,"Your time is exceeds the one days journey",Toast.LENGTH_LONG).show();	
					}
					else
					{
						// destination is the last reverse-geocoded camera-centre address. It is set by
						// GetAddress off the UI thread and is empty until the map has moved at
						// least once.
						ShowDialog("Your Destination is "+ destination);
					}
				}
				catch(NumberFormatException e)
				{
					e.printStackTrace();
				}
				catch(NullPointerException e)
				{
					e.printStackTrace();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		Button search = (Button)findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flies to the last stored latitude and longitude at zoom 16. That camera move
				// then runs GetAddress, which overwrites them with the exact camera centre.
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchAddress.getWindowToken(), 0);
			}
		});
	}

	// Polls the server every 10 seconds for the driver's answer to the modification
	private Runnable mRunnable = new Runnable()
	{
		@Override
		@SuppressLint("SimpleDateFormat")
		public void run() 
		{
			try 
			{
				new GetmodifyRejectStatus().execute();
			} 
			catch (RejectedExecutionException e) 
			{
				e.printStackTrace();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			// Re-posted after every run, whether or not the task started. Only removeCallbacks in
			// onDestroy, in Cancel or on a rejectstatus of "2" ends the loop.
			mHandler.postDelayed(mRunnable, 10000);
		}
	};

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Retries map setup on every resume. Once googleMap is set, initilizeMap returns at once.
		initilizeMap();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Without this, the handler would keep starting polls after the screen is gone.
		mHandler.removeCallbacks(mRunnable);
	}

	private void initilizeMap() 
	{
		if (googleMap == null) 
		{
			SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			// When no map is returned, the toast shows and the next onResume tries again.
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

	@Override
	public void onBackPressed() 
	{
		// super is not called, so Back never leaves this screen. Cancel in the dialog and the
		// driver's "2" answer are the ways out.
		Toast.makeText(this, "Choose option from Screen", Toast.LENGTH_SHORT).show();
	}

	private void centerMapOnMyLocation() 
	{
		GPSTracker gps = new GPSTracker(this);
		// When no location is available, the camera listener is never installed, so GetAddress
		// never runs and destination and duration keep their starting values.
		if (gps.canGetLocation()) 
		{
			latitude = gps.getLatitude();
			longitude = gps.getLongitude();
			LatLng myLocation = new LatLng(latitude, longitude);
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.getUiSettings().setMyLocationButtonEnabled(false);
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16));
			googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			// Every camera move starts a new GetAddress task. They run one after another and each
			// overwrites latitude, longitude, destination and duration, so the newest completed task wins.
			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() 
			{
				@Override
				public void onCameraChange(CameraPosition arg0) 
				{
					cameraTarget = googleMap.getCameraPosition().target;
					try 
					{
						new GetAddress().execute();
					} 
					catch (RejectedExecutionException e) 
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void initialize() 
	{
		searchAddress = (AutoCompleteTextView)findViewById(R.id.searchAddress);	
	}

	private void loadPref() 
	{
		SharedPreferences p = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		userid=p.getInt("userid", 0);		
	}

	/**
	 * txt is both shown in the dialog and sent as fare_details. Cancel sends rejectstatus 4 and
	 * returns to FullPassOnboard. OK sends rejectstatus 0 and hides the search controls and the OK
	 * button so no second request can be made, unless the server does not take the request.
	 */
	private void ShowDialog(String txt) 
	{
		dialog = new Dialog(FullModifyPlan.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		TextView tv = (TextView)dialog.findViewById(R.id.text);
		tv.setText(txt);
		tv.setTextColor(Color.parseColor("#090E13"));
		View btncancel=dialog.findViewById(R.id.btncancel);
		btncancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Stopping the poll first means a later "2" answer cannot open FullPassOnboard a
				// second time.
				mHandler.removeCallbacks(mRunnable);
				Intent in = new Intent(FullModifyPlan.this,FullPassOnboard.class);
				// If FullPassOnboard is already in the task, the screens above it are closed and
				// that instance receives the intent instead of a new one being made.
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(in);
				try {
					// The request is sent after navigation starts, and its onPostExecute still
					// dismisses the dialog.
					new SendModifyDetails(txt,4).execute();
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		View btnok = dialog.findViewById(R.id.btnok);
		btnok.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				LinearLayout linsearch = (LinearLayout)findViewById(R.id.linsearch);
				linsearch.setVisibility(View.GONE);
				Button okbtn =(Button)findViewById(R.id.okbtn);
				okbtn.setVisibility(View.GONE);
				try {
					new SendModifyDetails(txt,0).execute();
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Posts the passenger's decision for the booking in Constant.bookingID: rejectstatus 0 comes
	 * from OK and 4 from Cancel.
	 */
	public class SendModifyDetails extends AsyncTask<String, String, String> 
	{
		String driverid;
		String txt,res="";
		int rejectstatus;
		public SendModifyDetails(String txt,int rejectstatus) 
		{
			this.txt = txt;
			this.rejectstatus = rejectstatus;
		}
		@Override
		protected String doInBackground(String... params) 
		{ 
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "insertmodifyRejectDetails");
			map.put("fare_details", txt);
			// latitude, longitude and destination are read when the task runs, so they hold the
			// latest GetAddress results, while fare_details keeps the text the dialog showed.
			map.put("latitude", ""+latitude);
			map.put("longitude", ""+longitude);
			map.put("destination", destination);
			map.put("bookId", ""+Constant.bookingID);
			map.put("passenger_id", ""+userid);
			map.put("rejectstatus", ""+rejectstatus);
			// The driver sent is Constant.driverid.
			map.put("driver_id",Constant.driverid); 
			res = HttpUtils.doPost(map, Constant.REGISTER_API);
			return res; 
		}
		@Override
		protected void onPostExecute(String result) 
		{
			String status = "";
			try
			{
				// A reply that cannot be parsed ends in a catch with status still empty, so the
				// retry branch below runs.
				JSONObject jb = new JSONObject(result);
				status = jb.optString("status");
				if(status.equals("1"))
				{
					Toast.makeText(FullModifyPlan.this,"Your Request is send Please wait..",Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
				dialog.dismiss();
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				dialog.dismiss();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				dialog.dismiss();
			}
			// Not sent: the search and OK come back so that the passenger can ask again.
			if(!status.equals("1"))
			{
				findViewById(R.id.linsearch).setVisibility(View.VISIBLE);
				findViewById(R.id.okbtn).setVisibility(View.VISIBLE);
				Toast.makeText(FullModifyPlan.this,"Your Request is not sent, Please try again",Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class GetmodifyRejectStatus extends AsyncTask<String, String, String> 
	{
		String res="";
		@Override
		protected String doInBackground(String... params) 
		{ 
			// Each poll first asks for the booking's modify status, then posts status 3 for the
			// same booking. Only the first reply is returned; the second is ignored.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "getmodifyRejectStatus");
			map.put("bookId",""+Constant.bookingID);
			res = HttpUtils.doPost(map, Constant.REGISTER_API); 
			HashMap<String, String> pair = new HashMap<String, String>();
			pair.put("task", "updatemodifyRejectStatus");
			pair.put("bookId",""+Constant.bookingID);
			pair.put("status","3");
			HttpUtils.doPost(pair, Constant.REGISTER_API); 
			return res; 
		}

		@Override
		protected void onPostExecute(String result) 
		{
			try 
			{
				JSONObject jb = new JSONObject(result);
				String rejectstatus = jb.optString("rejectstatus");
				// Only "2" acts. Any other value, a missing field or an unreadable reply leaves
				// the loop running.
				if(rejectstatus.equals("2"))
				{
					if(mHandler !=null)
					{
						mHandler.removeCallbacks(mRunnable);
					}
					Intent in = new Intent(FullModifyPlan.this,FullPassOnboard.class);
					// frlat and frlong carry the last camera-centre coordinates stored by
					// GetAddress.
					in.putExtra("frlat",""+latitude);
					in.putExtra("frlong",""+longitude);
					in.putExtra("driverid",Constant.driverid);
					// Polling is stopped, but this activity is not finished here.
					startActivity(in);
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
	 * Reverse-geocodes the camera centre and fetches a driving route to it on a background thread,
	 * then applies the address and route figures in onPostExecute.
	 */
	private class GetAddress extends AsyncTask<Void, Void, String> {

		GeocoderHelper geo;
		String route;

		public GetAddress() {
		}

		@Override
		protected void onPreExecute() 
		{
			final TextView tv = (TextView)findViewById(R.id.address);
			// Placeholder text until onPostExecute writes the address.
			tv.setText("Searching....");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) 
		{
			// Reads cameraTarget, which is written by the camera listener on the UI thread. The values of
			// latitude and longitude sent later are whatever the latest task stored.
			latitude = cameraTarget.latitude;
			longitude = cameraTarget.longitude;
			geo = new GeocoderHelper(FullModifyPlan.this,latitude, longitude);
			// destination is assigned here on the background thread, before onPostExecute runs.
			destination = geo.fetchCityName();
			// The route runs from the LocationUpdateService position to the camera centre.
			String url = CommonClass.makeURL(gps.getLatitude(),gps.getLongitude(),cameraTarget.latitude,cameraTarget.longitude);
			// The raw response text is kept in route and parsed only in onPostExecute.
			route = HttpUtils.doGet(url);
			return destination;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			try {
				TextView tv = (TextView)findViewById(R.id.address);
				tv.setText(""+destination);
				// The address is shown before the route is parsed, so a bad route still updates
				// the text.
				addresstosend = destination.trim();
				// Only the first route and its first leg are used, so an empty "routes" array
				// throws and leaves duration and distance unchanged.
				JSONObject json = new JSONObject(route);
				JSONArray routeArray = json.getJSONArray("routes");
				JSONObject routes = routeArray.getJSONObject( 0 );
				JSONArray legs=routes.getJSONArray("legs");
				JSONObject jsss=legs.getJSONObject(0);
				JSONObject dis=jsss.getJSONObject("distance");
				jsss=jsss.getJSONObject("duration");
				// "value" is in seconds: 1500 for a 25-minute drive becomes 1,500,000 below.
				duration=jsss.getLong("value");
				// "12.3 km" becomes "12.3 ", keeping its space.
				distance=HttpUtils.getValueFromJObj(dis,"text").replace("km", "");
				// seconds to milliseconds
				duration = duration*1000;
				super.onPostExecute(result);
			} 
			catch (RejectedExecutionException e) 
			{
				e.printStackTrace();
			} 
			catch (NullPointerException e) 
			{
				e.printStackTrace();
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}

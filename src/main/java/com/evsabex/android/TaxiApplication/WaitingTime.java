/*
 * Runs a passenger's waiting screen. It draws one route from the phone's GPS position to a
 * destination taken from intent extras or saved preferences, and every second asks the server for
 * the waiting fare, the driver's position and the ride status. Shared state lives mostly in static
 * Constant fields such as the booking id, driver id and fare, which this screen reads, overwrites
 * and saves back to preferences. A journey status of "3" starts GetnewJourneyStatus, which totals
 * the fare and starts mGetBookid; that loop waits for a new booking id and then opens OnBoardMap.
 * A ride-cancel value of "2" with status "111" opens DestinationReached instead, while the radio
 * button places a call through AbtoPhone and hands it to CallHandelingService.
 */
package com.evsabex.android.TaxiApplication;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.ServiceAndAlarm.CallHandelingService;
import com.evsabex.android.TaxiApplication.Util.CommonClass;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
import com.evsabex.android.TaxiApplication.Util.ImageLoader_HighQuality;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.Util.routeParser;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitingTime extends FragmentActivity 
{
	/**
	 * Posts mRunnable, the one-time route drawing.
	 */
	private Handler mHandler;
	/**
	 * Drives the one-second polling loop; it is set to null in onDestroy, so a late tick no longer
	 * reschedules itself.
	 */
	private Handler timehandler;
	/**
	 * Taken from the application object in onCreate; used for the radio call and for the video
	 * flag passed to the call service.
	 */
	private AbtoPhone abtoPhone;
	private GoogleMap googleMap; 
	/**
	 * Own position last read by centerMapOnMyLocation, kept apart from the destination in lat and
	 * lng.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Destination coordinates; they stay 0 when the saved latitude or longitude cannot be parsed.
	 */
	double lat, lng;
	private String activeRemoteContact;
	/**
	 * Id of the call from the last radio press, passed on to CallHandelingService.
	 */
	int callId;
	ConnectionDetector cd;
	private LatLng curloc;
	/**
	 * Base fare as text, added to the waiting amount in GetnewJourneyStatus.
	 */
	String fare;
	GPSTracker gps;
	/**
	 * Latest waiting_seconds value from the server, or "On Actual Basis" when it is "0"; it is
	 * saved and passed on when the ride ends.
	 */
	String justWaitFare;
	/**
	 * Base fare plus waiting amount, set by GetnewJourneyStatus and copied into Constant.fare by
	 * mGetBookid.
	 */
	float grandFare;
	private Handler getbookidHandler;
	/**
	 * Created on the first driver-position reply and moved on later ones, so only one driver
	 * marker exists.
	 */
	Marker driverMarker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newjourney);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		
		cd=new ConnectionDetector(this);
		
		TextView head=(TextView) findViewById(R.id.txtheader);
		head.setText("Waiting Time");
	
		TextView txt_fare=(TextView) findViewById(R.id.waitingAmount);
		txt_fare.setSelected(true);
		
		TextView txt_radio=(TextView) findViewById(R.id.radio);
		txt_radio.setText("Radio Talk to Driver");
		
		Button btnonboard=(Button) findViewById(R.id.btnonBoard);
		btnonboard.setVisibility(View.GONE);
		
		abtoPhone = ((AbtoApplication) getApplication()).getAbtoPhone();
		mHandler = new Handler();
		timehandler=new Handler();
		getbookidHandler=new Handler();
		
		gps=new GPSTracker(this);
		
		//	Getting latitude, longitude and fare from the intent or from the saved preferences
		Intent intent = getIntent();
		// Extras marked "From" carry the destination and fare; without them the screen is rebuilt
		// from the values last saved in preferences.
		if (intent.hasExtra("From")) 
		{
			lat = intent.getDoubleExtra("LATITUDE", 0);
			lng = intent.getDoubleExtra("LONGITUDE", 0);
			fare = intent.getStringExtra("fare");
		} 
		else 
		{
			SharedPreferences pref=getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
			String fare = pref.getString("COM_NOW_PASS_FARE", "");
			String latitude = pref.getString("COM_NOW_PASS_NEW_LATITUDE", "");
			String longitude = pref.getString("COM_NOW_PASS_NEW_LONGITUDE", "");
			int bookingID = pref.getInt("COM_NOW_PASS_BOOKING_ID", 0);
			String driverid = pref.getString("COM_NOW_PASS_DRIVER_ID", "");
			String RadioId = pref.getString("COM_NOW_PASS_RADIO_ID", "");

			// The fare is taken first, so it survives a failed parse. An empty saved latitude
			// makes parseDouble throw at once, which leaves lat and lng at 0 and the Constant
			// booking, driver and radio ids unchanged.
			try
			{	
				this.fare=fare;
				double lat=Double.parseDouble(latitude);
				double lng=Double.parseDouble(longitude);
				this.lat=lat;
				this.lng=lng;
				Constant.bookingID=bookingID;
				Constant.driverid=driverid;
				Constant.RadioId=RadioId;
			}
			catch (NumberFormatException e) 
			{
				e.printStackTrace();
			}
			catch (NullPointerException e) 
			{
				e.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// Both runnables first run one second after creation, on the main thread that created the
		// handlers.
		mHandler.postDelayed(mRunnable, 1000);
		timehandler.postDelayed(timeRunnable, 1000);

		try {
			// onResume calls this again right after onCreate; the null check in initilizeMap makes
			// the second call do nothing once the first has succeeded.
			initilizeMap();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		findViewById(R.id.radio).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					// The radio id is dialled from the account id that SaveSharedPreference
					// returns; callId is read right after, so it refers to the call just started.
					abtoPhone.startCall(""+Constant.RadioId, SaveSharedPreference.getACC_ID(WaitingTime.this));
					callId = abtoPhone.getActiveCallId();
					activeRemoteContact = String.format("<sip:%1$s@%2$s>", ""+Constant.RadioId,"sip.example");
					// false marks the call as outgoing in the intent built by prepareIntent.
					startAV(false);
				}
				catch(ExceptionInInitializerError e)
				{
					e.printStackTrace();
				}
				catch (UnsatisfiedLinkError e) 
				{
					e.printStackTrace();
				}
				catch (RemoteException e) 
				{
					e.printStackTrace();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		
	}


	//	Don't allow back press
		@Override 
		public void onBackPressed() 
		{    
			// super is not called, so back only shows the toast; finish() is called only on the
			// OnBoardMap and DestinationReached paths.
			Toast.makeText(this, "BackPress is disable", Toast.LENGTH_LONG).show(); 
		}

	@Override
	protected void onResume() 
	{
		super.onResume();
		initilizeMap();
	}

	// A closed screen draws and polls no more.
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		mHandler.removeCallbacks(mRunnable);
		getbookidHandler.removeCallbacks(mGetBookid);
		timehandler.removeCallbacks(timeRunnable);
		// The null handler is what the end of each tick checks before posting the next one.
		timehandler = null;
	}

	private void initilizeMap() 
	{
		 if (googleMap == null) 
		 {
			 SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			 // fm.getMap() may return null: then the toast is shown and the next onResume tries again.
			 googleMap = fm.getMap();
			 if (googleMap == null) 
			 {
				 Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
			 }
				if(googleMap != null)
				{
						googleMap.getUiSettings().setZoomControlsEnabled(false);
						googleMap.getUiSettings().setMapToolbarEnabled(true);
						// The camera first moves to the phone's own position; the route drawing
						// later moves it to the destination, and each driver update moves it to
						// the driver.
						centerMapOnMyLocation();  
				}
		 }
	}
	
	
	private void centerMapOnMyLocation() 
	{ 
		// A fresh tracker is made here rather than reusing the gps field; without a location the
		// map is left as it is.
		GPSTracker gps = new GPSTracker(this);
		if(gps.canGetLocation()){
		latitude=gps.getLatitude();
		longitude=gps.getLongitude();
		LatLng myLocation = new LatLng(latitude, longitude); 
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false); 
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16));
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); 
		}

	}

	//	Draws the route from the current location to the destination
	private Runnable mRunnable = new Runnable() {
		@SuppressLint("SimpleDateFormat") 
		public void run() 
		{
					// The dialog cannot be cancelled or closed by touch, so it stays until the
					// dismiss call once the route is done, whatever the outcome.
					Dialog dialog = new Dialog(WaitingTime.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.wait_dialog);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					
					double orlat=gps.getLatitude();
					double orlng=gps.getLongitude();
					// Saved as "lat,lng" text, e.g. "51.5,-0.12", and later stored as
					// COM_NOW_PASS_ORIGIN by mGetBookid.
					Constant.origin=orlat+","+orlng;
					String url = CommonClass.makeURL(orlat, orlng,lat,lng);

					// The route is asked off the main thread and drawn on it.
					new Thread(new Runnable() { public void run() {
					try 
					{
						// This first fetch only checks the reply: the first route must have a
						// first leg with a distance object, or a JSONException skips the drawing.
						JSONObject directions = new JSONObject(HttpUtils.doGet(url));
						JSONArray routeArray = directions.getJSONArray("routes");
						// The first route is the one drawn; a reply without routes throws
						// JSONException here and nothing below in this block runs.
						JSONObject routes = routeArray.getJSONObject(0);
						routeArray = routes.getJSONArray("legs");
						routes = routeArray.getJSONObject(0);
						routes.getJSONObject("distance");

						routeParser jParser = new routeParser();
						// The same url is fetched a second time through routeParser, and that text
						// is what drawPath renders.
						String json = jParser.getJSONFromUrl(url);
						runOnUiThread(new Runnable() { public void run() {
						try
						{
						CommonClass.drawPath(json, googleMap);

						MarkerOptions destinationMarker = new MarkerOptions().position(new LatLng(lat,lng));
						destinationMarker.title("Destination");
						googleMap.addMarker(destinationMarker);

						MarkerOptions sourceMarker = new MarkerOptions().position(new LatLng(orlat,orlng));
						sourceMarker.title("Source");
						googleMap.addMarker(sourceMarker);

						googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16));
						}
						catch (NullPointerException e)
						{
							// A map not ready yet (getMap gave null) draws nothing.
							e.printStackTrace();
						}
						}});

						// mRunnable is posted only once, from onCreate, and nothing posts it
						// again, so the route is drawn once per screen.
						if(mHandler!=null) 
						{
							mHandler.removeCallbacks(mRunnable);
						}

					}
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
					catch (NullPointerException e) 
					{
						e.printStackTrace();
					}
					catch(Exception e) 
					{
						e.printStackTrace();
					}

					// dismiss() from this thread is posted to the main thread, after the drawing.
					if(dialog!=null)
					{
						dialog.dismiss();
					}
					}}).start();
		}
	};
	
	//	Waits for the new booking id, then moves on to the on-board map
	public Runnable mGetBookid = new Runnable() 
	{
		public void run()
		{
		// Zero means no new booking id has arrived yet, so the check is repeated every second
		// until the value changes; once taken it is cleared for the next wait.
		if(Constant.New_bookingID!=0)
			{
				// Removing any pending run keeps this loop from firing again from an older post.
				getbookidHandler.removeCallbacks(mGetBookid);
				Constant.bookingID=Constant.New_bookingID;
				Constant.New_bookingID=0;
				Constant.fare=""+grandFare;
				// The place picked for the next journey is its destination.
				Constant.destination=lat+","+lng;
				// These keys go to the same preference file onCreate reads, so a WaitingTime
				// opened without extras would pick up the new booking and driver ids; commit
				// writes them before the next screen starts.
				SharedPreferences prefs = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
				Editor edits = prefs.edit();
				edits.putInt("COM_NOW_PASS_BOOKING_ID", Constant.bookingID);
				edits.putString("COM_NOW_PASS_ORIGIN", Constant.origin);
				edits.putString("COM_NOW_PASS_DESTINATION", Constant.destination);
				// The from-position is the phone's current GPS reading, not the origin saved when
				// the route was drawn.
				edits.putString("COM_NOW_PASS_FROM_LAT", ""+gps.getLatitude());
				edits.putString("COM_NOW_PASS_FROM_LNG", ""+gps.getLongitude());
				edits.putString("COM_NOW_PASS_DRIVER_ID", ""+Constant.driverid);
				edits.putString("COM_NOW_PASS_TYPE", "location");
				edits.commit();
				Intent in=new Intent(WaitingTime.this,OnBoardMap.class);
				in.putExtra("frlat",""+gps.getLatitude());
				in.putExtra("frlong",""+gps.getLongitude());
				in.putExtra("driverid",Constant.driverid);
				in.putExtra("type","location");
				// "FROM" makes OnBoardMap take its values from the extras rather than from
				// preferences.
				in.putExtra("FROM", "yes");
				startActivity(in);
				// finish follows startActivity so this screen does not stay behind OnBoardMap.
				finish();
			}
			else
			{
				getbookidHandler.postDelayed(mGetBookid, 1000);
			}
		}
	};
	
   //	Polls the waiting fare, the driver position and the ride status every second
   private Runnable timeRunnable = new Runnable() 
   {
		public void run() 
		{
		// The tick asks the network off the main thread, before the tasks it starts (AsyncTask's
		// serial executor runs them one after another), and shows what it got on the main thread.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() { public void run() {
   		boolean rideEnded=false;
		try
		{	
				// Step one asks for the waiting fare of the current booking; each of the three
				// steps has its own try, so a failure in one still lets the others run.
				HashMap<String, String> map=new HashMap<String, String>();
				map.put("task", "getWaitingFare");
				map.put("bookId", "" + Constant.bookingID);

				String res = HttpUtils.doPost(map, Constant.REGISTER_API);

				JSONObject fareReply;
				try {
					fareReply = new JSONObject(res);
					// optString gives "" for a missing key, so a reply without waiting_fare shows
					// "On Actual Basis".
					String waitingFare = fareReply.optString("waiting_fare");
					String jstatus = fareReply.optString("jstatus");
				    justWaitFare = fareReply.optString("waiting_seconds");

					runOnUiThread(new Runnable() { public void run() {
					if (waitingFare != null && !waitingFare.equals("")) 
					{
						TextView waitingAmount=(TextView) findViewById(R.id.waitingAmount);
						waitingAmount.setText(waitingFare);
					} else {
						TextView waitingAmount=(TextView) findViewById(R.id.waitingAmount);
						waitingAmount.setText("On Actual Basis");
					}
					}});
					
					if (justWaitFare != null && !justWaitFare.equals("")) 
					{
						
						if(justWaitFare.equals("0"))
						{
							justWaitFare="On Actual Basis";
						}
					}
					// A status of "3" starts GetnewJourneyStatus on the main thread, where an
					// AsyncTask has to be started; each tick that sees "3" while online starts
					// another one.
					if (jstatus.equals("3")) 
					{
						if (cd.isConnectingToInternet()) 
						{
							runOnUiThread(new Runnable() { public void run() {
							new GetnewJourneyStatus().execute();
							}});
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		} 
		catch (RejectedExecutionException e) 
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			if(cd.isConnectingToInternet())
			{
				
				   	// Step two asks for the driver's last position using the driver id from
				   	// Constant.
				   	HashMap<String, String> mapPass=new HashMap<String, String>();
				   	mapPass.put("task", "getLatLong");
				   	mapPass.put("userId", Constant.driverid);

					String driverPosition = HttpUtils.doPost(mapPass, Constant.REGISTER_API);
					System.out.println(driverPosition);
					// The literal text "null" or a blank reply means no position, and the map is
					// left unchanged.
					if(!driverPosition.trim().equals("null") && !driverPosition.trim().equals("")) 
					{
						runOnUiThread(new Runnable() { public void run() {
						try 
						{
							JSONObject jb = new JSONObject(driverPosition);
							// optDouble gives NaN for a missing key.
							double driverLat = jb.optDouble("latitude");
							double driverLng = jb.optDouble("longitude");
							curloc = new LatLng(driverLat, driverLng);
							// The icon is the launcher image placed in custom_marker_layout with
							// its number text hidden, turned into a bitmap.
							if(driverMarker==null){
								LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View marker = li.inflate(R.layout.custom_marker_layout, null);
								TextView numTxt = (TextView) marker.findViewById(R.id.txt_marker);
								ImageView imgMarker = (ImageView) marker.findViewById(R.id.img_marker);
								imgMarker.setImageBitmap(ImageLoader_HighQuality.drawableToBitmap(WaitingTime.this, WaitingTime.this.getResources().getDrawable(R.drawable.ic_launcher)));
								imgMarker.setVisibility(View.VISIBLE);
								numTxt.setVisibility(View.GONE);
								driverMarker = googleMap.addMarker(new MarkerOptions()
										.position(curloc)
										.title("Driver")
										.icon(BitmapDescriptorFactory.fromBitmap(CommonClass.createDrawableFromView(WaitingTime.this,marker))));
							}else{
								driverMarker.setPosition(curloc);
							}
							// The camera follows the driver at zoom 14 on every update, replacing
							// the destination view left by the route drawing.
							googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(curloc, 14));
						}
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
						catch (NullPointerException e) 
						{
							e.printStackTrace();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						}});
					}
			}
		} 
		catch (RejectedExecutionException e) 
		{
			e.printStackTrace();
		}
		catch (NumberFormatException e) 
		{
			e.printStackTrace();
		}
		catch (NullPointerException e) 
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// Step three sends both status requests before parsing either reply, so a
			// JSONException from one reply drops the whole step for this tick.
			HashMap<String, String> ride=new HashMap<String, String>();
			ride.put("task", "getRideStatus");
			ride.put("bookId",""+Constant.bookingID);

			String rideRes = HttpUtils.doPost(ride, Constant.REGISTER_API);

			HashMap<String, String> pairs=new HashMap<String, String>();
			pairs.put("task", "getNewjourneyStatus");
			pairs.put("bookId", ""+Constant.bookingID);

			String	res = HttpUtils.doPost(pairs, Constant.REGISTER_API);
			
			JSONObject rideReply = new JSONObject(rideRes);
			
			JSONObject journeyReply = new JSONObject(res);
			String journeyStatus=journeyReply.optString("status");

			// The ride counts as ended only when ride_cancel is "2" and the journey status is
			// "111"; any other pair keeps the polling going.
			if(rideReply.optString("ride_cancel").equals("2") && journeyStatus.equals("111"))
			{
				rideEnded=true;
				
				SharedPreferences prefs = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
				Editor edits = prefs.edit();
				// The type "new" and the waiting value are saved before DestinationReached starts,
				// and the same values go in its extras.
				edits.putString("COM_NOW_PASS_TYPE", "new");	
				edits.putString("COM_NOW_PASS_NEW_WAITING", ""+justWaitFare);	
				edits.commit();
				
				Intent reached = new Intent(WaitingTime.this,
						DestinationReached.class);
				reached.putExtra("type", "new");
				reached.putExtra("waiting", ""+justWaitFare);
				// Starting the next screen and finishing this one are posted to the main thread,
				// while this worker thread goes on to send the status update.
				runOnUiThread(new Runnable() { public void run() {
				startActivity(reached);
	
				finish();
				}});
				
				HashMap<String, String> journeyUpdate=new HashMap<String, String>();
				journeyUpdate.put("task", "updateJourneyStatus");
				journeyUpdate.put("bookId", ""+Constant.bookingid);
				// Status "100" is sent once the ride is seen to end; the reply is only printed.
				journeyUpdate.put("newstatus", "100");

				String updated = HttpUtils.doPost(journeyUpdate, Constant.REGISTER_API);
				System.err.println(updated);
				
				// finish() does not stop this runnable, so the status update above is still posted
				// while the next screen starts.
				timehandler.removeCallbacks(timeRunnable);
			}
		} 
		catch (RejectedExecutionException e) 
		{
			e.printStackTrace();
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		catch (NullPointerException e) 
		{
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// A new run is posted only when the ride has not ended, so each tick schedules the next
		// one, one second after the previous tick finished; a closed screen has no timehandler.
		if(!rideEnded)
		{
			runOnUiThread(new Runnable() { public void run() {
			if(timehandler!=null)
			{
				timehandler.postDelayed(timeRunnable, 1000);
			}
			}});
		}
		}});
		}
   };
	
    public class GetnewJourneyStatus extends AsyncTask<String, Void, String>
   	{
   		/**
   		 * Holds the reply, which also reaches onPostExecute as its argument.
   		 */
   		String res="";
   	       		
   		@Override
   		protected String doInBackground(String... params) 
   		{
   			HashMap<String, String> pairs=new HashMap<String, String>();
			pairs.put("task", "getNewjourneyStatus");
			pairs.put("bookId", ""+Constant.bookingID);

			res = HttpUtils.doPost(pairs, Constant.REGISTER_API);
   			return res;
   		}
   		 
   		protected void onPostExecute(String result) 
   		{
   			JSONObject jsonObj;
			try 
			{
				jsonObj = new JSONObject(result);
				String status=jsonObj.optString("status");
				// Only status "3" ends the waiting; any other value leaves the polling as it is.
				if(status.equals("3"))
				{
					String waitingSecondsFare=jsonObj.optString("waiting_seconds");
					if(waitingSecondsFare!=null && !waitingSecondsFare.equals(""))
					{
						// Example: waiting_seconds "2.5" and fare "10" give grandFare 12.5 and
						// Constant.fare "12.5". A fare that is not a number throws
						// NumberFormatException, so the polling is not stopped and mGetBookid is
						// not started; a later tick that still sees "3" tries again.
						float waitFare=Float.parseFloat(waitingSecondsFare);
						float baseFare=Float.parseFloat(fare);
						grandFare=waitFare+baseFare;
						Constant.fare=""+grandFare;
					}
					else
					{
						Constant.fare="On Actual Basis";
					}
					// Pending ticks are dropped before the booking-id wait begins one second
					// later.
					timehandler.removeCallbacks(timeRunnable);
					getbookidHandler.postDelayed(mGetBookid, 1000);
				}
				
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			} 
			catch (NumberFormatException e) 
			{
				e.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
   			super.onPostExecute(result);
   		}
   	}
   
   	/**
   	 * Collects the call details for CallHandelingService: whether the current call has video, its
   	 * direction, the call id and the SIP contact from the last radio press.
   	 */
   	private synchronized Intent prepareIntent(boolean incoming) {
		Intent intent = new Intent(WaitingTime.this, CallHandelingService.class);
		intent.putExtra("send_video", abtoPhone.isVideoCall());
		intent.putExtra("incoming", incoming);
		intent.putExtra("call_id", callId);
		intent.putExtra("remote_contact", activeRemoteContact);
		return intent;
	}

	/**
	 * Starts the service with those details rather than binding to it.
	 */
	private synchronized void startAV(boolean incoming) {
		Intent intent = prepareIntent(incoming);
		
		startService(intent);
	}
}

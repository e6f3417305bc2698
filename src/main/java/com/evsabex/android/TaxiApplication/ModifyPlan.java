/*
 * Lets a passenger on a running ride choose a new destination on a map, prices the change and
 * sends it to the server, then polls every 10 seconds for the driver's answer. onCreate restores
 * fare and booking data from the intent or shared preferences into the Constant statics, starts
 * the poll and centres a satellite map on the GPS position. OK runs getnewFare, whose result
 * dialog lets the passenger send the request (status 0) or cancel it (status 4). A polled answer
 * of 2 stores the new fare and opens OnBoardMap in modify mode, and an answer of 1 returns to it
 * as "newjour".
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
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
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

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPlan extends FragmentActivity{

	/**
	 * Stays null until initilizeMap gets a map from the fragment; onResume retries while it is
	 * null.
	 */
	private GoogleMap googleMap;
	/**
	 * The last map centre, set by the camera-change listener; GetAddress and getnewFare read it.
	 */
	private LatLng cameraTarget;
	
	/**
	 * The chosen destination. The GPS fix sets it first, then each suggestion click and each
	 * finished GetAddress overwrites it; SendModifyDetails sends it.
	 */
	private double latitude ;
	private double longitude ; 
	
	/**
	 * Place name from the latest GetAddress, posted as "destination"; it is empty until the first
	 * geocode finishes.
	 */
	String destination="";
	PlacesAutoCompleteAdapter placeAdapter;
	/**
	 * Its current fix is the origin of the Directions query in getnewFare.
	 */
	LocationUpdateService gps;
	/**
	 * The send/cancel dialog from ShowDialog, replaced on each call; SendModifyDetails dismisses
	 * it after its post.
	 */
	Dialog dialog;
	
	private AutoCompleteTextView searchAddress;
	
	ConnectionDetector cd;
	/**
	 * From preference key "userid" (default 0), posted as passenger_id.
	 */
	int userid;
	
	private Handler mHandler;
	/**
	 * Fare holds the current fare text from the "fare" extra or from preferences; getnewFare
	 * parses it as a number.
	 */
	String Fare,addresstosend;
	String driverid;	
	/**
	 * The priced new fare. The send button saves it as COM_NOW_PASS_MODIFY_AMOUNT, and onCreate
	 * restores it, so a reopened screen still has it when the acceptance arrives.
	 */
	int Amount;
	/**
	 * Destination text saved on send; on acceptance it becomes COM_NOW_PASS_FROM_LAT/LNG and the
	 * frlat/frlong extras.
	 */
	String newlat,newlng;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.modify_plan);
	BugSenseHandler.initAndStartSession(ModifyPlan.this, "YOUR_BUGSENSE_API_KEY");
	cd = new ConnectionDetector(this);
	loadPref();
	TextView txt = (TextView)findViewById(R.id.txtheader);
	txt.setText("New Journey Destination");
	searchAddress = (AutoCompleteTextView)findViewById(R.id.searchAddress);
	gps =new LocationUpdateService(ModifyPlan.this);
	mHandler=new Handler();
	placeAdapter = new PlacesAutoCompleteAdapter(this, R.layout.list_item);
	// With a "FROM" extra, the fields Fare and driverid come from the intent. Only when that fare
	// is non-empty are the saved values copied into Constant, and inside that block the locals
	// named Fare and driverid are read from preferences.
	if(getIntent().hasExtra("FROM")){
		Fare=getIntent().getStringExtra("fare");
		driverid=getIntent().getStringExtra("driverid");
		if(!(Fare==null) && !Fare.equals("")){
			 SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
			 String Fare = pref.getString("COM_NOW_PASS_FARE", "");
			 String driverid = pref.getString("COM_NOW_PASS_DRIVER_ID", "");
			 int bookingID = pref.getInt("COM_NOW_PASS_BOOKING_ID", 0);
			 int pasBasic=pref.getInt("COM_NOW_PASS_BASIC_FARE", 0);
			 int pasFare=pref.getInt("COM_NOW_PASS_PASS_FARE", 0);
			 int pasPrice=pref.getInt("COM_NOW_PASS_PASS_PRICE", 0);
			 Constant.fare = Fare;
			 Constant.bookingID = bookingID;
			 Constant.driverid = driverid;
			 Constant.pasBasic=pasBasic;
			 Constant.pasFare=pasFare;
			 Constant.pasPrice=pasPrice;			
		}			 		
	}else{
		// Without the extra, everything comes from preferences. Constant and the field Fare are
		// filled only when a saved fare exists, and the amount and coordinates of an earlier send
		// are restored.
		SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		String Fare = pref.getString("COM_NOW_PASS_FARE", "");
		String driverid = pref.getString("COM_NOW_PASS_DRIVER_ID", "");
		int bookingID = pref.getInt("COM_NOW_PASS_BOOKING_ID", 0);
		int pasBasic=pref.getInt("COM_NOW_PASS_BASIC_FARE", 0);
		int pasFare=pref.getInt("COM_NOW_PASS_PASS_FARE", 0);
		int pasPrice=pref.getInt("COM_NOW_PASS_PASS_PRICE", 0);
		if(!(Fare==null) && !Fare.equals("")){
			 Constant.fare = Fare;
			 Constant.bookingID = bookingID;
			 Constant.driverid = driverid;
			 Constant.pasBasic=pasBasic;
			 Constant.pasFare=pasFare;
			 Constant.pasPrice=pasPrice;
			 this.Fare=Fare;
		 }		
		Amount=pref.getInt("COM_NOW_PASS_MODIFY_AMOUNT", 0);
		newlat=pref.getString("COM_NOW_PASS_MODIFY_LAT", "");
		newlng=pref.getString("COM_NOW_PASS_MODIFY_LNG", "");
	}	
	
	searchAddress.setAdapter(placeAdapter);
	// The first status check comes after 10 seconds; mRunnable then reschedules itself.
	mHandler.postDelayed(mRunnable, 10000);
////////////////////////////////////////////////////////Fare///////////////	
		try{
			// "0" or "On Actual Basis" (any case) shows the actual-basis label; any other text is
			// shown as it is. A null Fare throws here and is caught, so the label keeps its layout
			// text.
			if(Fare.equals("0") || Fare.equalsIgnoreCase("On Actual Basis")){
				TextView txtamt=(TextView)findViewById(R.id.txtAmount);	
				txtamt.setText("Current Amount: On Actual Basis");
			}else{
				((TextView)findViewById(R.id.txtAmount)).setText("Current Amount:"+Fare);
			}
		}
		catch(NullPointerException e){
			e.printStackTrace();
		}
		catch(Exception e){
		e.printStackTrace();
		}
		
	searchAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		try{
			// Each locationList entry holds longitude first: "77.59,12.97" gives longitude 77.59
			// and latitude 12.97. A bad entry leaves the earlier coordinates, and the map only
			// moves when search is pressed.
			String[] strLoc = placeAdapter.locationList.get(position).split(",");
			longitude = Double.parseDouble(strLoc[0]);
			latitude = Double.parseDouble(strLoc[1]);
			addresstosend = searchAddress.getText().toString().trim();
			TextView add = (TextView)findViewById(R.id.address);
			add.setText("" + searchAddress.getText().toString());
		 }catch(NumberFormatException e){
			 e.printStackTrace();
		 }
		catch(NullPointerException e){
	 			e.printStackTrace();
		}catch(Exception e){
			 e.printStackTrace();
		}
		}
	});
	
	try{
		// Runs inside a try so that a failing map setup still lets the buttons below get their
		// listeners.
		initilizeMap();	
	   }
	catch(Exception e){
		e.printStackTrace();
	}	
	
	
	Button okButton = (Button)findViewById(R.id.okbtn);
	okButton.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
		try{
		 // Offline, the button does nothing and shows no message.
		 if(cd.isConnectingToInternet()){
			 new getnewFare().execute();
		 }
		 }catch(RejectedExecutionException e){
			 e.printStackTrace();
		 }
		 catch(Exception e){
			 e.printStackTrace();
		 }
		}
	});
	Button searchbtn = (Button)findViewById(R.id.search);
	searchbtn.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v) {
		// Zooms to level 16 on whatever last set latitude/longitude and hides the keyboard. The
		// camera move then fires the camera-change listener, which geocodes the new centre.
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude), 16));
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchAddress.getWindowToken(), 0);
		}
	});
}
	 @Override
	    public void onBackPressed() {
	        // Back is swallowed, so the screen is left only through the dialog buttons or a polled
	        // answer.
	        Toast.makeText(this, "Please choose option from Screen", Toast.LENGTH_SHORT).show();
	    }
	// Polls the modify/reject status every 10 seconds; a tick without network asks at the next one
	private Runnable mRunnable = new Runnable(){
		
		@SuppressLint("SimpleDateFormat")
		public void run() {
			try{
				if(cd.isConnectingToInternet())
				{	new GetmodifyRejectStatus().execute();
				}
			}catch(RejectedExecutionException e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
			// Rescheduling outside the try keeps the loop going even when starting the task
			// throws.
			mHandler.postDelayed(mRunnable, 10000);
		}
	};
	/**
	 * Coordinates go in as "lat,lng" pairs; several routes may come back, but getnewFare reads
	 * only the first.
	 */
	private String makeURL(double sourcelat, double sourcelog, double destlat, double destlog){
		return "https://maps.googleapis.com/maps/api/directions/json?origin="      
		          + Double.toString(sourcelat) + "," + Double.toString(sourcelog)      
		          + "&destination=" + Double.toString(destlat) + ","      
		          + Double.toString(destlog) + "&sensor=false&mode=driving&alternatives=true";  
	}
	 @Override
	    protected void onResume() {
	        super.onResume();
	        initilizeMap();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the poll so that no status task starts after the activity is gone.
		mHandler.removeCallbacks(mRunnable);
	}
	 
	private void initilizeMap() {
	// Setup and centring happen once, on the first call that gets a map. When the fragment gives
	// none, a toast is shown and a later onResume tries again.
	if(googleMap == null) {
	SupportMapFragment
	 fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
	googleMap = fm.getMap();  
	if (googleMap != null) {
	googleMap.getUiSettings().setZoomControlsEnabled(false);
	googleMap.getUiSettings().setMapToolbarEnabled(true);
	}
	if (googleMap == null) {
	Toast.makeText(getApplicationContext(),"Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
	}
	if (googleMap != null) {
	centerMapOnMyLocation();   
		}
		}
	}
	private void centerMapOnMyLocation() {
		// Without a GPS fix nothing is set up, not even the camera listener, so cameraTarget stays
		// null and no address lookups run.
		GPSTracker gps=new GPSTracker(ModifyPlan.this);
		try { 
			   if(gps.canGetLocation()){
				   
				   latitude = gps.getLatitude();
				   longitude = gps.getLongitude();
				   LatLng myLocation = new LatLng(latitude, longitude);
				   googleMap.getUiSettings().setZoomControlsEnabled(false);
				   googleMap.getUiSettings().setMyLocationButtonEnabled(false);
				   googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 16));
				   // Satellite view at zoom 16, starting the destination at the passenger's own
				   // position.
				   googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				   googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
				    @Override
				       public void onCameraChange(CameraPosition arg0) {
				       // Every camera change, the opening animation included, starts a fresh
				       // GetAddress, so several may run at once.
				       cameraTarget = googleMap.getCameraPosition().target;
						try{
							if(cd.isConnectingToInternet()){
								new GetAddress().execute();
							}
						}catch(RejectedExecutionException e){
							e.printStackTrace();
						}catch(Exception e){
							e.printStackTrace();
						}
				      }  
				   });
			   }
		}catch(NumberFormatException e){
			e.printStackTrace();
		}catch(NullPointerException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	 private void loadPref() {
		SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		userid = pref.getInt("userid", 0); 		  
	 }
	 /**
	  * Prices the trip from the current position to the map centre and shows the result dialog.
	  * Price acts as a floor on the new amount.
	  */
	 private class getnewFare extends AsyncTask<String , String, String>{
		 
		 int currFare,Basic,DNFare,Price;
		 int currDis;
		
			/**
			 * A wait dialog of its own, apart from the activity's dialog field.
			 */
			Dialog dialog;			
			@Override
			protected void onPreExecute() {
				 dialog = new Dialog(ModifyPlan.this);
				   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				   dialog.setContentView(R.layout.wait_dialog);
				   dialog.setCancelable(false);
				   dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				super.onPreExecute();
			}
		
		@Override
		protected String doInBackground(String... params) {
			 Amount=0; // a failed lookup leaves no amount of an earlier request
			 try{
				 String destlocation= makeURL(gps.getLatitude(), gps.getLongitude(),cameraTarget.latitude,cameraTarget.longitude);
				String resg = HttpUtils.doGet(destlocation); 	
				JSONObject js = new JSONObject(resg);
				JSONArray jr=js.getJSONArray("routes");
				// Only the first route's first leg is used; the distance is its "text" value.
				JSONObject jss=jr.getJSONObject(0);
				JSONArray jrr=jss.getJSONArray("legs");
				JSONObject jsss=jrr.getJSONObject(0);
				JSONObject dist = jsss.getJSONObject("distance");
				String currDist=HttpUtils.getValueFromJObj(dist, "text");
				float remain;
				// "12.4 km" gives 12.4, and "850 m" gives 0.85 (metres divided by 1000).
				if (currDist.contains("km")) {
					remain = Float.parseFloat(currDist.replace("km", "").trim());
				} else {
					remain = Float.parseFloat(currDist.replace("m", "")) / 1000;
				}
				// The cast drops the fraction: 12.4 becomes 12 and 0.85 becomes 0, so parts of a
				// kilometre cost nothing.
				currDis=(int)remain;
				// A non-numeric Fare such as "On Actual Basis" throws here and is caught, so
				// Amount stays 0.
				float far=Float.parseFloat(Fare.trim());
				float bas=Constant.pasBasic;
				float pasfar=Constant.pasFare;
				float paspri=Constant.pasPrice;
			
				currFare=(int)far;
				Basic=(int)bas;				
				DNFare=(int)pasfar;				
				Price=(int)paspri;
				
				// Fare "150", basic 50, rate 10 and 12 km give 150 + 50 + (12*10 + 50) = 370;
				// basic is counted twice.
				Amount=currFare+Basic+((currDis*DNFare)+Basic);
				 }catch(Exception e){
				e.printStackTrace();
			 }	
			 return null;
		}		
		protected void onPostExecute(String result) {
			// A null or "0" Constant.fare shows no figure. Otherwise the higher of Amount and
			// Price is offered: Amount 370 with Price 400 shows 400 and sets Amount to 400, and an
			// Amount of 0 shows "On Actual Basis".
			if(!(Constant.fare==null) && !Constant.fare.equals("0")){	
				if(Amount>Price){	
					String txgt=null;
				if(Amount == 0) {
					txgt = " Current Amount is : "+"On Actual Basis";
				} else {
					txgt = " Current Amount is : " +Amount;
				}							
				 ShowDialog(txgt);	
				}else{
					String txlt=null;
				if(Amount==0){
					txlt = " Current Amount is : "+"On Actual Basis";
				} else {
					txlt = " Current Amount is : "+Price;
					Amount=Price;
				}			
				ShowDialog(txlt);	
                }
			}else{
				ShowDialog("On Actuall basis ");
			}			
			// The wait dialog closes only after the result dialog is already up.
			dialog.dismiss();
			super.onPostExecute(result);
		}		
	}
	
	 /**
	  * txt is shown and also posted as fare_details. Cancel sends status 4 and returns to
	  * OnBoardMap; OK sends status 0 and stays on screen to wait for the poll.
	  */
	 private void ShowDialog(final String txt) {
		    dialog = new Dialog(this);
		    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    dialog.setContentView(R.layout.dialog);			   
		    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			
		    TextView tv = (TextView) dialog.findViewById(R.id.text);
			tv.setText(txt);
			tv.setTextColor(Color.parseColor("#090E13"));
			
			dialog.findViewById(R.id.btncancel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Turns the case-insensitive match into the capitalised form before returning
					// to the ride.
					if("On actual basis".equalsIgnoreCase(Fare)){
						Constant.fare="On Actual Basis";					
					}
					try{
					if (cd.isConnectingToInternet()) {
						new SendModifyDetails(txt, 4).execute();
						// The ride status is saved and the poll stopped before leaving, without
						// waiting for the cancel post to finish.
						getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE).edit().putString("COM_NOW_PASS_RIDE_STATUS", "2").commit();
						mHandler.removeCallbacks(mRunnable);
					    Intent in = new Intent(ModifyPlan.this,OnBoardMap.class);
						in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						in.putExtra("type","newjour");						
						startActivity(in);
						finish();
					}
					}catch(RejectedExecutionException e){
						e.printStackTrace();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
			dialog.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Hiding search and OK blocks a second request while this one is pending;
					// SendModifyDetails shows them again if the send fails.
					LinearLayout linsearch = (LinearLayout)findViewById(R.id.linsearch);
					linsearch.setVisibility(View.GONE);
					Button btnok=(Button)findViewById(R.id.okbtn);
					btnok.setVisibility(View.GONE);			
					try{	
					if (cd.isConnectingToInternet()) {
						new SendModifyDetails(txt,0).execute();
						// These values are saved so that a restarted screen can still complete the
						// acceptance with the same fare and point.
						newlat=""+latitude;
						newlng=""+longitude;
						getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE).edit().putInt("COM_NOW_PASS_MODIFY_AMOUNT", Amount)
								.putString("COM_NOW_PASS_MODIFY_LAT", newlat).putString("COM_NOW_PASS_MODIFY_LNG", newlng).commit();
					}
					}catch(RejectedExecutionException e){
						e.printStackTrace();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			});
	 }
	 
	 /**
	  * Posts the modify request; the rejectstatus given is 0 for a request and 4 for a cancel.
	  */
	 public class SendModifyDetails extends AsyncTask<String, String, String> {
			String res = "";
			String txt;
			String driverid;
			int rejectstatus;
			public SendModifyDetails(String txt,int rejectstatus) {
				this.txt = txt;
				this.rejectstatus=rejectstatus;
			}

			@Override
			protected String doInBackground(String... params) {
				// The booking and driver come from Constant, the destination name and coordinates
				// from the activity fields.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("task", "insertmodifyRejectDetails");
				map.put("fare_details", txt);
				map.put("latitude", "" + latitude);
				map.put("longitude", "" + longitude);	
				map.put("destination", destination);
				map.put("bookId",""+Constant.bookingID);
				map.put("passenger_id",""+userid);
				map.put("rejectstatus", ""+rejectstatus);
				map.put("driver_id",Constant.driverid);
				res = HttpUtils.doPost(map, Constant.REGISTER_API);

				return res;
			}
			
			protected void onPostExecute(String result) {
				String status = "";
				try {
					// Only a "status" of "1" counts as sent. Bad JSON leaves status empty and
					// falls into the retry branch below.
					JSONObject js = new JSONObject(result);
					status = js.optString("status");
					if(status.equals("1")){
						Toast.makeText(ModifyPlan.this, "Your Request is send Please wait..", Toast.LENGTH_SHORT).show();
					}
					if(dialog!=null)
					{
						dialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
					dialog.dismiss();
				}
				// Not sent: the search and OK come back so that the passenger can ask again.
				if(!status.equals("1")){
					findViewById(R.id.linsearch).setVisibility(View.VISIBLE);
					findViewById(R.id.okbtn).setVisibility(View.VISIBLE);
					Toast.makeText(ModifyPlan.this, "Your Request is not sent, Please try again", Toast.LENGTH_SHORT).show();
				}
			}
		}
	 	/**
	 	 * Makes the map centre the destination: the coordinates are copied in the background,
	 	 * reverse-geocoded, and the name is shown and kept in addresstosend.
	 	 */
	 	private class GetAddress extends AsyncTask<Void, Void, String>{
		GeocoderHelper geo; 
		 @Override
		    protected void onPreExecute() {
			 TextView txt = (TextView)findViewById(R.id.address);
			 txt.setText("Searching....");
		    	 super.onPreExecute();
		     }

		@Override
		protected String doInBackground(Void... params) {
			// This overwrites coordinates taken from a suggestion once the map has moved.
			latitude=cameraTarget.latitude;
			longitude=cameraTarget.longitude;
			geo = new GeocoderHelper(ModifyPlan.this, latitude, longitude);
			destination = geo.fetchCityName();
			return destination;
		} 
		@Override
    protected void onPostExecute(String result){
			TextView txt = (TextView)findViewById(R.id.address);
			txt.setText(""+destination);
			addresstosend = destination.trim();
		super.onPostExecute(result);
		}
	}
    /**
     * One poll tick: posts the booking id and acts on the "rejectstatus" in the reply.
     */
    public class GetmodifyRejectStatus extends AsyncTask<String, String, String> {

		String res = "";

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "getmodifyRejectStatus");
			map.put("bookId",""+Constant.bookingID);
			res = HttpUtils.doPost(map, Constant.REGISTER_API);
			return res;
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				
				JSONObject js = new JSONObject(result);
				String rejectStatus=js.optString("rejectstatus");
				// "2" accepts the change: the new origin, type "modify" and Amount as the fare are
				// saved, and OnBoardMap gets them as extras.
				if (rejectStatus.equals("2")) {
					SharedPreferences prefs = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		            SharedPreferences.Editor edits = prefs.edit();
		            
		            edits.putString("COM_NOW_PASS_RIDE_STATUS", "2");
		            edits.putString("COM_NOW_PASS_FROM_LAT", newlat);
					edits.putString("COM_NOW_PASS_FROM_LNG", newlng);
					edits.putString("COM_NOW_PASS_TYPE", "modify");
					edits.putString("COM_NOW_PASS_DRIVER_ID", ""+Constant.driverid);
					edits.putString("COM_NOW_PASS_FARE", ""+Amount);
					edits.commit();
					Constant.fare=Amount+"";
					Intent in = new Intent(ModifyPlan.this,OnBoardMap.class);
					in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					in.putExtra("frlat", newlat);
					in.putExtra("frlong", newlng);
					in.putExtra("driverid", Constant.driverid);
					in.putExtra("type", "modify");
					in.putExtra("FROM", "yes");
		            HashMap<String, String> pair = new HashMap<String, String>();
					pair.put("task", "updatemodifyRejectStatus");
					pair.put("bookId",""+ Constant.bookingID);
					pair.put("status",""+3);
					// The server hears that the answer was seen, then the ride's screen opens.
					HttpUtils.doPostInBackground(pair, Constant.REGISTER_API, new Runnable() { public void run() {
					startActivity(in);
					finish();
					}});
					// The poll stops at once rather than in the callback, so no later tick starts
					// another status check.
					if(mHandler!=null){
						mHandler.removeCallbacks(mRunnable);
					}
					}	
				
				// "1" returns to the ride with the old plan. Any other value, including a missing
				// key, leaves the poll running.
				if(rejectStatus.equals("1")){
					getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE).edit().putString("COM_NOW_PASS_RIDE_STATUS", "2").commit();
					Intent in = new Intent(ModifyPlan.this,OnBoardMap.class);
					in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					in.putExtra("type","newjour");	
					HashMap<String, String> pair = new HashMap<String, String>();
					pair.put("task", "updatemodifyRejectStatus");
					pair.put("bookId",""+ Constant.bookingID);
					pair.put("status",""+3);
					HttpUtils.doPostInBackground(pair, Constant.REGISTER_API, new Runnable() { public void run() {
					startActivity(in);
					finish();
					}});
					 if(mHandler!=null){
						 mHandler.removeCallbacks(mRunnable);
					 }
				}
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}	
		}
}
}

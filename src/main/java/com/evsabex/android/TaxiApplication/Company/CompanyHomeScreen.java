/*
 * Company home screen. It loads the stored user id and links each dashboard button to another
 * screen. It reports a duty status to the server through DutyExit: "0" on create when there is a
 * connection, "0" again on restart, and "1" from the exit button. GetAdd picks advertisements by
 * the geocoded region. Its results in array are shown one at a time by mRunnable, which reposts
 * itself on mHandler. While the screen is resumed and a location is available, MyTimerTask posts
 * the position every 7 seconds on a Timer thread. The UI-thread pieces share array, count,
 * mHandler and imgvi, and MyTimerTask reads gps and userId.
 */
package com.evsabex.android.TaxiApplication.Company;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.BrandRegistration;
import com.evsabex.android.TaxiApplication.NonComDriverReg;
import com.evsabex.android.TaxiApplication.MasterScreenRoad;
import com.evsabex.android.TaxiApplication.PendingSendRequest;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
import com.evsabex.android.TaxiApplication.Util.ImageLoader;
import com.evsabex.android.TaxiApplication.VehicleTracking;
import com.evsabex.android.TaxiApplication.adapter.DriverList_Adapter;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyHomeScreen extends BackPressActivity 
	{
	/**
	 * userId comes from shared preferences through loadPref and is sent with both the duty-status
	 * posts and the location posts.
	 */
	int userId,companyType;
	String Imagepath,urllink;
	Notification myNotification;
	NotificationManager notificationManager;
	
	/**
	 * Refreshed on each resume and on each timer tick, then sent by MyTimerTask.
	 */
	private Double latitude, longitude;
	/**
	 * Replaced on every resume; GetAdd and MyTimerTask read whichever instance the field holds
	 * when they run.
	 */
	GPSTracker gps;
	ImageLoader imgload;
	ImageView imgvi;
	DriverList_Adapter adapter;
	/**
	 * Advertisement entries, each with img_path and urllink keys. GetAdd.onPostExecute replaces
	 * the list and mRunnable reads it. It stays null until the server sends a non-"0" answer.
	 */
	ArrayList<HashMap<String,String>> array;
	ListView lv;
	ConnectionDetector cd;
    @Override
	    protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		 	setContentView(R.layout.homescreen);
			BugSenseHandler.initAndStartSession(CompanyHomeScreen.this, "YOUR_BUGSENSE_API_KEY");
			cd=new ConnectionDetector(this);
			// Loads userId before any DutyExit task is started, since each task posts that id.
			loadPref();
			  TextView header=(TextView)findViewById(R.id.txtheader);
			  header.setText("Home Screen");
			  imgvi=(ImageView)findViewById(R.id.homeAddImag);
			  // The advertisement image stays hidden until mRunnable shows the first entry.
			  imgvi.setVisibility(View.GONE);
	    	  imgload=new ImageLoader(this);
	    	  findViewById(R.id.AddAdvance).setVisibility(View.VISIBLE);
	   			gps = new GPSTracker(this);
	    	  // Both tasks start only with a connection; a RejectedExecutionException from the
	    	  // executor is caught and logged.
	    	  try{
					if(cd.isConnectingToInternet())
					{
			    	  new GetAdd().execute();
	    	          new DutyExit("0").execute();
					}
					}catch(RejectedExecutionException e)
	   					{
	   						e.printStackTrace();
	   					}
	   					catch(Exception e)
	   					{
	   						e.printStackTrace();
	   					}
	  
			findViewById(R.id.AddAdvance).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		             
					      
					      
					      Intent in=new Intent(CompanyHomeScreen.this,PendingSendRequest.class);
		                  startActivity(in);
					   
					   
	
				}
			});
	 findViewById(R.id.CallDriver).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		             Intent in=new Intent(CompanyHomeScreen.this,CallDriver.class);
		               // CallVehicle opens this same screen without the "Driver" extra; only this
		               // button sets it.
		               in.putExtra("Driver", true);
					   startActivity(in);
					
					
				}
			});
	 findViewById(R.id.btntrackdriver).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	             Intent in=new Intent(CompanyHomeScreen.this,MasterScreenRoad.class);
				 startActivity(in);

			}
		});
	 
	 
	 findViewById(R.id.CallVehicle).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	             Intent in=new Intent(CompanyHomeScreen.this,CallDriver.class);
				 startActivity(in);
				
				
			}
		});
	 
	 findViewById(R.id.AddDriver).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		             Intent in=new Intent(CompanyHomeScreen.this,NonComDriverReg.class);
		             in.putExtra("where","where");
		             in.putExtra("back", "back");
					 startActivity(in);
				
				
			}
		});
	
	 findViewById(R.id.TrackVehicle).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	             Intent in=new Intent(CompanyHomeScreen.this,VehicleTracking.class);
				 startActivity(in);
				
				
			}
		});
	 findViewById(R.id.AddVehicle).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	             Intent in=new Intent(CompanyHomeScreen.this,BrandRegistration.class);
	             // Same extras as AddDriver, plus the ADDEXTRA flag.
	             in.putExtra("ADDEXTRA", true);
	             in.putExtra("where","where");
	             in.putExtra("back", "back");
				 startActivity(in);
				
				
			}
		});
	 findViewById(R.id.btncompExit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
						try{
						// Without a connection the exit button does nothing. With one, it sends
						// the user to the launcher and then posts status "1". This activity is not
						// finished.
						if(cd.isConnectingToInternet())
						{
							Intent startMain = new Intent(Intent.ACTION_MAIN);
							startMain.addCategory(Intent.CATEGORY_HOME);
							startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(startMain);
							// Started after the launcher intent, so the post runs in the
							// background while the user is already on the home screen.
							new DutyExit("1").execute();
						}
						}catch(RejectedExecutionException e)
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
    @Override
    protected void onRestart() {
    	// Coming back after being stopped reposts status "0", replacing a "1" sent by the exit
    	// button. This call does not check the connection.
    	new DutyExit("0").execute();
    	super.onRestart();
    }
    /**
     * Posts task "dutyexiststatus" with the given status and userId to the register API. The
     * response is returned but not handled further.
     */
    public class DutyExit extends AsyncTask<String, String, String>
    {
    	String Status,res="";
    	public DutyExit(String Status) {
    		this.Status=Status;
    	}
    	@Override
    	protected String doInBackground(String... params) {
    		HashMap<String, String> map = new HashMap<String, String>();
    		map.put("task", "dutyexiststatus");
    		map.put("status", Status);
    		map.put("userId", ""+userId);
    			
    			try {
    				res= HttpUtils.doPost(map, Constant.REGISTER_API);
    			} 
    			catch(RejectedExecutionException e)
    			{
    				e.printStackTrace();
    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
    		// res is still "" when the post throws.
    		return  res;
    	}
    }
	/**
	 * mHandler is created lazily by GetAdd.onPostExecute when the first non-empty list arrives. It
	 * stays null before that, so onPause and the "0" branch check it first.
	 */
	private Handler mHandler;
	  /**
	   * Starts at -1 so that the first increment in mRunnable selects entry 0.
	   */
	  int count=-1;
	  
		
				@Override
				protected void onResume() {

				   

					 gps = new GPSTracker(this);
			    	  // Runs on every resume, so each return to the screen fetches advertisements
			    	  // again and restarts their rotation.
			    	  new GetAdd().execute();
			        // The location timer starts only when a location can be read. Otherwise the
			        // settings alert is shown and no location posts happen for this resume. Worked
			        // timing: the first post runs 1 s after resume, then at 8 s, 15 s and so on.
			        if(gps.canGetLocation()){ // gps enabled

						latitude = gps.getLatitude(); // returns latitude
						longitude = gps.getLongitude(); // returns longitude
						
						
						
					     //create the timer
					    timer = new Timer(); //At this line a new Thread will be created
					    myTimerTask = new MyTimerTask();

					    //delay in milliseconds before task is to be executed           
					    long delay = 1000;

					    // time interval in milliseconds in which the task
					    // will be executed               
					    long timeinterval = 7000;

					    // schedules the task to be run in an interval           
					    timer.schedule(myTimerTask, delay,timeinterval);
					}
			        else{

						// can't get location

						// GPS or Network is not enabled

						// Ask user to enable GPS/network in settings

						gps.showSettingsAlert();

					}
				    
				  super.onResume();
				}
			
				@Override
				protected void onPause() {
					// onResume starts a new location timer each time, so the last one stops here;
					// the ads rotate again once onResume has fetched them.
					if (timer != null) {
						timer.cancel();
					}
					if (mHandler != null) {
						mHandler.removeCallbacks(mRunnable);
					}
					super.onPause();
				}

				/**
				 * Recreated by each onResume that can read a location, and cancelled in onPause.
				 */
				Timer timer;
				MyTimerTask myTimerTask;
				private void loadPref() {
					// Reads key "userid" from this private preferences file; 0 is used when no
					// value is stored.
					SharedPreferences pre=getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
				    userId=(pre.getInt("userid",0));
					 Log.e("Prefrence Value",""+userId);
				}
				
		@Override
		public void onBackPressed() {
			Toast.makeText(CompanyHomeScreen.this, "Press Exit to Close the GuideHelp", Toast.LENGTH_SHORT).show();
		}
		/**
		 * Runs on the main thread because mHandler is built there. Each run advances count with
		 * wrap-around, shows that entry's image and reposts itself after 10 s.
		 */
		private Runnable mRunnable = new Runnable() {

			  @Override
			  public void run() {
				  
				 
				  count++;
				  // Wrap example with 3 ads: count goes -1→0, 1, 2, then 3 equals size and resets
				  // to 0.
				  if(count==array.size())
				  {
					  count=0;
				  }

			    // Shows and reschedules only when the list has entries and count indexes one of
			    // them. Otherwise the rotation stops until GetAdd posts it again.
			    if (!array.isEmpty() && count<array.size()) {
			     // The image URL is the Constant.ADD prefix followed by the entry's img_path.
			     String path = Constant.ADD
								+ array.get(count).get("img_path");
			     imgvi.setVisibility(View.VISIBLE);
			     imgload.DisplayImage(path, imgvi);

			     mHandler.postDelayed(mRunnable, 10000);
			    }
			   }

			  };
	
			  /**
			   * Reverse-geocodes the current position, asks the register API for advertisements
			   * for that region, and turns the reply into array and a fresh rotation.
			   */
			  public class GetAdd extends AsyncTask<String, String, String>
				{
			    	 String res="";
					String state;
					 String country;
	  				@Override
						protected String doInBackground(String... params) {
		  
	                       // Reads the coordinates in the background, so they are whatever gps
	                       // holds when the task runs.
	                       String lat=""+gps.getLatitude();
		  				   String lng=""+gps.getLongitude();
		  				   String geocodeResponse =HttpUtils.doGet("https://maps.googleapis.com/maps/api/geocode/json?" +
		  							"latlng=" + lat + "," + lng + "&sensor=true");
		  						 
		  						try{
		  							JSONObject jsonObj = new JSONObject(geocodeResponse);
		  							
		  							if(jsonObj.getString("status").equalsIgnoreCase("OK"))
		  							{
		  							// Only the first geocoding result is used. Anything other than
		  							// status "OK" leaves state and country null.
		  							JSONArray address_components = jsonObj.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
		  							
		  							// Only the first entry of each component's types is compared.
		  							// The loop stops once both state and country are set.
		  							for(int i = 0; i<address_components.length(); i++)
		  							{
		  								
		  						    JSONObject component = address_components.getJSONObject(i);
		  						    JSONArray types=component.getJSONArray("types");
		  						    if(types.getString(0).equals("administrative_area_level_1"))
		  						    {
		  						    	 state=component.optString("short_name");
		  						    	
		  						    
		  						    }
		  						   if(types.getString(0).equals("country"))
		  							   
		  						    {
		  							  
		  							     country=component.optString("short_name");
		  						    
		  						    }
		  						  if(state!=null && country!=null)
					  				{
					  					break;
					  				}
		  							}
		  							}
		  							
		  						 }
		  					catch (JSONException e) 
		  					{
		  					  e.printStackTrace();
		  					} 
		  				   
	  					// For "IN" the request uses the configured country code plus the state,
	  					// and a missing state is sent as "". For other countries only the geocoded
	  					// country is sent, which may be null.
	  					if(Constant.countryCode.equals("IN")){
	  						HashMap<String, String> map = new HashMap<String, String>();
	  					    map.put("task", "getAdvertisement");
	  					    map.put("country",""+Constant.countryCode);
	  					    if(state==null)
	  					    {
		  					   map.put("stateId", "");
	  					    }
	  					    else
	  					    {
	  					    	map.put("stateId", ""+state);
	  					    }
	  					    try
	  					    {
	  					    	res= HttpUtils.doPost(map, Constant.REGISTER_API);
	  					    }
	  					    catch(RejectedExecutionException e)
	  						 {
	  							 e.printStackTrace();
	  						 }
	  						 catch(Exception e)
	  						 {
	  							 e.printStackTrace();
	  						 }
	  					}
	  					else
	  					{
	  						HashMap<String, String> map = new HashMap<String, String>();
		  					map.put("task", "getAdvertisement");
		  					map.put("country",country);
							try{
								res = HttpUtils.doPost(map, Constant.REGISTER_API);
		  					}
							catch(RejectedExecutionException e)
	  						 {
	  							 e.printStackTrace();
	  						 }
	  						 catch(Exception e)
	  						 {
	  							 e.printStackTrace();
	  						 }
	  					}

					    // res stays "" if the post throws; parsing it in onPostExecute then fails
					    // and is logged.
					    return res;
					}
	  				@Override
	  				protected void onPostExecute(String result) {
	  					try{
						// "fields" is either the string "0" or an array of advertisement objects.
						JSONObject jb=new JSONObject(result);
						String fields=jb.optString("fields");
						// optString on an array value returns the array's JSON text, such as
						// "[...]". That text never equals "0", so arrays reach this branch.
						if(!fields.equals("0"))
						{
							JSONArray ja=jb.getJSONArray("fields");
							array = new ArrayList<HashMap<String, String>>();
							for (int i = 0; i < ja.length(); i++) {
								JSONObject js =ja.getJSONObject(i);
								
							
								 HashMap<String, String> map = new HashMap<String, String>();
								
								 // Only img_path is used by the rotation; urllink is stored
								 // alongside it.
								 map.put("img_path",js.optString("img_path"));
								 map.put("urllink",js.optString("urllink"));
								
								 array.add(map);
							}
							if(array.size()>0){
								// Each non-empty result restarts the one rotation rather than
								// adding another.
								if (mHandler == null)
									mHandler = new Handler();
								mHandler.removeCallbacks(mRunnable);
								mHandler.postDelayed(mRunnable, 1000);
							}
						}
						else if(fields.equals("0"))
						{
							// Before any advertisements have arrived, mHandler is null and the
							// image is already hidden from onCreate, so nothing needs undoing.
							if(mHandler!=null)
							{
							mHandler.removeCallbacks(mRunnable);
				    		imgvi.setVisibility(View.GONE);
							}
						}
	  					}
	  					catch(Exception e)
	  					{
	  						e.printStackTrace();
	  						
	  						// Reparses the reply so that a "0" answer still hides the
	  						// advertisement when the exception came after parsing. An unparseable
	  						// reply fails here too and is only logged.
	  						try{
								JSONObject js=new JSONObject(result);
								String fields=js.optString("fields");
								if(fields.equals("0"))
								{
									if(mHandler!=null)
									{
									mHandler.removeCallbacks(mRunnable);
						    		imgvi.setVisibility(View.GONE);
									}
								}
							  }
							  catch(Exception d)
							  {
								  d.printStackTrace();
							  }
	  						
	  					}
	  				}
				}
			  /**
			   * Runs on the Timer's own thread rather than the UI thread, so it can post to the
			   * network directly. The reply is only printed.
			   */
			  class MyTimerTask extends TimerTask 
			{
				@Override
				public void run() {
					latitude = gps.getLatitude(); // returns latitude
					longitude = gps.getLongitude(); // returns longitude
					try 
					{
							HashMap<String, String> map = new HashMap<String, String>();
						    map.put("task", "updateLocation");
						    // String.valueOf on the Double fields gives text such as "12.34".
						    map.put("latitude", String.valueOf(latitude));
						    map.put("longitude",String.valueOf(longitude));
						    map.put("userId", ""+userId);
					       String res = HttpUtils.doPost(map, Constant.REGISTER_API);
						   System.out.println(res);
					}
					catch(RejectedExecutionException e)
	  				{
						e.printStackTrace();
					}
	  				catch(Exception e)
	  				{
						e.printStackTrace();
	  				}
				}
	                
							}
		   
	}

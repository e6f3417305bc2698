/*
 * Launch screen that restarts the calling services when a radio id is saved but the service is not
 * running. It registers the device with GCM and, when needed, with the app server. It then waits
 * on a background thread for two seconds, or until a touch, and routes to the screen that matches
 * the saved role, company type, login flag and ride-status preferences. loadPref must run first,
 * since both the service check and the routing thread read the fields it fills. onTouchEvent cuts
 * the wait short, and onBackPressed interrupts it so that no screen is opened.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Company.CompanyHomeScreen;
import com.evsabex.android.TaxiApplication.Company.GuestLocationActivity;
import com.evsabex.android.TaxiApplication.Company.GuestOnBoard;
import com.evsabex.android.TaxiApplication.Driver.DriverHome;
import com.evsabex.android.TaxiApplication.Driver.DriverLocationActivity;
import com.evsabex.android.TaxiApplication.Driver.DriversOnBoard;
import com.evsabex.android.TaxiApplication.Driver.ModifyTrip;
import com.evsabex.android.TaxiApplication.Driver.NewJourney;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.Calling_Service;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.VirtualInteligence;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.otherServices.HomeScreen;
import com.evsabex.pushnotification.ServerUtilities;
import com.evsabex.pushnotification.WakeLocker;
import com.google.android.gcm.GCMRegistrar;

public class SplashActivity extends Activity {
   
    
    
    
    /**
     * Kept so onDestroy can cancel a server registration still in progress; onPostExecute clears
     * it once it finishes.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;

   
    /**
     * Passed as the second argument to ServerUtilities.register; it starts empty.
     */
    public static String res="";
	/**
	 * Delay in milliseconds before routing.
	 */
	protected final int _splashTime = 2000;
    Thread splashTread;
    int userRole;
    int companyRole;
    Boolean login;
    private int radioId;
    private boolean isRadioActive;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		loadPref();
		// A RADIO_ID of -1 means no radio is saved, so services start only for a saved radio whose
		// Calling_Service was inactive when loadPref ran.
		if(radioId !=-1 && !isRadioActive){
	    	Intent StartService = new Intent(SplashActivity.this,Calling_Service.class);
	    	startService(StartService);
	    	Intent startVirtual = new Intent(SplashActivity.this, VirtualInteligence.class);
	    	startService(startVirtual);
	    }
	        
		// On a device without GCM support the catch shows a toast, and execution still continues
		// to the registration calls below.
		try{
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
		}catch(UnsupportedOperationException uoe){
			Toast.makeText(SplashActivity.this, "Gcm Not supported Please install google play service in your sdevice", Toast.LENGTH_SHORT).show();
		}
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.evsabex.pushnotification.DISPLAY_MESSAGE"));
        final String regId = GCMRegistrar.getRegistrationId(this);
        Constant.DeviceId = regId;
        // An empty id means no GCM registration is stored, so one is requested. Otherwise the id
        // is sent to the app server in the background, unless the library already marks it as
        // registered there.
        if (regId.equals("")) {
        	 GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
            if (!GCMRegistrar.isRegisteredOnServer(this)) {
                
            	final Context context = this;
                mRegisterTask = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        
                        ServerUtilities.register(context, res, regId);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        mRegisterTask = null;
                    }

                };
                mRegisterTask.execute(null, null, null);
            }
        }
		
		// Waits for the splash time (or a touch) and then opens the screen matching the saved role and ride state
		splashTread = new Thread(){
			
			public void run(){
				try{
					// wait needs the lock of the object it waits on; the lock is the thread
					// itself, the same object onTouchEvent locks, so its notifyAll ends the wait
					// early.
					synchronized (this) {
						wait(_splashTime);
						// The splash finishes before the next screen is started, so it does not
						// remain behind it.
						finish();
						
						// In each branch the first matching status wins. For example,
						// NON_PASS_RIDE_STATUS "" with COM_NOW_PASS_RIDE_STATUS "3" skips every
						// earlier test and opens ModifyPlan.
						if(userRole == 4 && login){
							
							
							SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
						    String status = pref.getString("NON_PASS_RIDE_STATUS", "");
						    String comstatus = pref.getString("COM_PASS_RIDE_STATUS", "");
						    String morecomstatus = pref.getString("COM_PASS_RIDE_MORE_STATUS", "");
						    String comnowstatus = pref.getString("COM_NOW_PASS_RIDE_STATUS", "");
						    
						    
						    
						    if(status != null && status.equals("1")){
						    	navigateTo(Guest_Track_Driver.class);
							}
						    else if(status != null && status.equals("2")){
						    	navigateTo(PassGuestOnBoard.class);
							}
						    
						    
						    else if(comstatus != null && comstatus.equals("1")){
						    	navigateTo(LocationActivity.class);
							}
						    
						    else if(morecomstatus != null && morecomstatus.equals("1")){
						    	navigateTo(LocationActivity.class);
							}
						    
						    else if(comnowstatus != null && comnowstatus.equals("1")){
						    	navigateTo(LocationActivity.class);
							}
						    
						    
						    
						    else if(comstatus != null && comstatus.equals("2")){
						    	navigateTo(LaterPassOnboard.class);
							}
						    
						    else if(morecomstatus != null && morecomstatus.equals("2")){
						    	navigateTo(FullPassOnboard.class);
						    }
						    
						    else if(comnowstatus != null && comnowstatus.equals("2")){
						    	navigateTo(OnBoardMap.class);
						    }
						    
						    else if(comnowstatus != null && comnowstatus.equals("3")){
						    	navigateTo(ModifyPlan.class);
						    }
						    
						    else if(comnowstatus != null && comnowstatus.equals("4")){
						    	navigateTo(WaitingTime.class);
						    	
						    }
						    else if(comnowstatus != null && comnowstatus.equals("5")){
						    	navigateTo(DestinationReached.class);
						    }
						    
						    
						    
						    
						    
						    
						    
						    else{
						    	navigateTo(BookRide.class);
							}
							
						}
						
					
						else if(userRole == 2 && login){
							// Any companyRole other than 1 to 3 has no home: the login screen opens.
							switch(companyRole){
							case 1 : navigateTo(CompanyHomeScreen.class);
								break;
							case 2:
								// Company type 2 reads the same passenger keys as role 4, but
								// checks comnowstatus "1" before morecomstatus "1" and leaves
								// morecomstatus "2" until last; with no match it opens
								// NonCommHome.
								SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
							    String status = pref.getString("NON_PASS_RIDE_STATUS", "");
							    String comstatus = pref.getString("COM_PASS_RIDE_STATUS", "");
							    String morecomstatus = pref.getString("COM_PASS_RIDE_MORE_STATUS", "");
							    String comnowstatus = pref.getString("COM_NOW_PASS_RIDE_STATUS", "");
							    
							    if(status != null && status.equals("1")){
							    	navigateTo(Guest_Track_Driver.class);
								}
							    else if(status != null && status.equals("2")){
							    	navigateTo(PassGuestOnBoard.class);
								}
							    
							    else if(comstatus != null && comstatus.equals("1")){
							    	navigateTo(LocationActivity.class);
								}
							    
							    else if(comnowstatus != null && comnowstatus.equals("1")){
							    	navigateTo(LocationActivity.class);
								}
							    
							    else if(morecomstatus != null && morecomstatus.equals("1")){
							    	navigateTo(LocationActivity.class);
								}
							    
							    else if(comstatus != null && comstatus.equals("2")){
							    	navigateTo(LaterPassOnboard.class);
								}
							    
							    else if(comnowstatus != null && comnowstatus.equals("2")){
							    	navigateTo(OnBoardMap.class);
							    }
							    
							    else if(comnowstatus != null && comnowstatus.equals("3")){
							    	navigateTo(ModifyPlan.class);
							    }
							    
							    else if(comnowstatus != null && comnowstatus.equals("4")){
							    	navigateTo(WaitingTime.class);
							    }
							    else if(comnowstatus != null && comnowstatus.equals("5")){
							    	navigateTo(DestinationReached.class);
							    }
							    
							    else if(morecomstatus != null && morecomstatus.equals("2")){
							    	navigateTo(FullPassOnboard.class);
							    }
							    
							    else{
							    	navigateTo(NonCommHome.class);
								}
							    
							    
								break;
							case 3: navigateTo(HomeScreen.class);
								break;
							default: navigateTo(LoginActivity.class);
							}
						}
						
					    else if((userRole == 3|| userRole == 5) && login){
					    	if(companyRole != 2){
					    		
					    		SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
							    String status = pref.getString("COM_DRIV_RIDE_STATUS", "");
							    String compstatus = pref.getString("COM_DRIV_RIDE_MORE_STATUS", "");
							    String comnowstatus = pref.getString("COM_NOW_DRIV_RIDE_STATUS", "");
							    
							    if(status != null && status.equals("1")){
							    	navigateTo(DriverLaterLocation.class);
								}
							    else if(status != null && status.equals("2")){
							    	navigateTo(DriverLaterOnboard.class);
								}
							    
							    else if(compstatus != null && compstatus.equals("1")){
							    	navigateTo(DriverLaterLocation.class);
								}
							    
							    else if(compstatus != null && compstatus.equals("2")){
							    	navigateTo(FullDrivOnBoard.class);
								}
							    
							    else if(comnowstatus != null && comnowstatus.equals("1")){
							    	navigateTo(DriverLocationActivity.class);
								}
							    
							    else if(comnowstatus != null && comnowstatus.equals("2")){
							    	navigateTo(DriversOnBoard.class);
							    }
							    
							    
							    else if(comnowstatus != null && comnowstatus.equals("3")){
							    	navigateTo(ModifyTrip.class);
							    }
							    
							    else if(comnowstatus != null && comnowstatus.equals("4")){
							    	navigateTo(NewJourney.class);
							    }
							    
							    else if(comnowstatus != null && comnowstatus.equals("5")){
							    	navigateTo(DestinationReached.class);
							    }
							    
							    else{
							    	navigateTo(DriverHome.class);
								}
					    		
					    	}
					    	else{
					    		SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
							    String status = pref.getString("NON_DRIV_RIDE_STATUS", "");
							
							    if(status != null && status.equals("1")){
							    	navigateTo(GuestLocationActivity.class);
								}
							    else if(status != null && status.equals("2")){
							    	navigateTo(GuestOnBoard.class);
								}
							    else{
							    	navigateTo(NonComDriver.class);
								}
					    	}
					    	
					    }
						else{
							navigateTo(LoginActivity.class);
						}
					}

				}catch(InterruptedException ex){
					ex.printStackTrace();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		splashTread.start();
	}
 @Override
    protected void onDestroy() {
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        try{
            // unregisterReceiver and GCMRegistrar.onDestroy can throw; the empty catch lets
            // super.onDestroy still run.
            unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(this);
        }catch(Exception e){
        	
        }
        super.onDestroy();
        System.gc();
    }
    private final BroadcastReceiver mHandleMessageReceiver =
    new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            
           // The wake lock is acquired and released at once; the broadcast triggers nothing else.
           WakeLocker.acquire(getApplicationContext());
          
           WakeLocker.release();
        }
    };
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the first touch-down wakes the thread; notifyAll must run while holding the
		// thread's lock, the same one the wait uses. Returning true consumes every touch.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			synchronized (splashTread) {
				splashTread.notifyAll();
				
			}
		}
		return true;
	}
	public void onBackPressed() {
		super.onBackPressed();
		// Interrupting stops the pending navigation, because the wait throws before routing
		// begins.
		if(splashTread.isAlive()){
			splashTread.interrupt();
		}
		finish();
	}
	/**
	 * Only userRole 3 with company type 2 gets the boolean "NonComm" extra. Every other case,
	 * including role 5 with type 2, gets the "spalsh" string extra set to "yes".
	 */
	private void navigateTo(Class class_name){
		if(userRole == 3 && companyRole == 2){
			startActivity(new Intent(this, class_name).putExtra("NonComm", true));
		}
		else{
			startActivity(new Intent(this, class_name).putExtra("spalsh", "yes"));
		}
	}
	/**
	 * The defaults decide a first launch. userRole -1 and Remember false lead to LoginActivity,
	 * and RADIO_ID -1 keeps the services from starting. isRadioActive is a snapshot of
	 * Calling_Service.isActive taken at this moment.
	 */
	private void loadPref() {
        SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
        userRole = pref.getInt("UserRole", -1);
        companyRole = pref.getInt("companyType", 0);
        login = pref.getBoolean("Remember", false);
        radioId = pref.getInt("RADIO_ID", -1);
        isRadioActive = Calling_Service.isActive;
	}
}

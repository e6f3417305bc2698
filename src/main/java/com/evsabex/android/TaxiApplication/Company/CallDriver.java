/*
 * Lists a company's drivers or vehicles and starts a radio call to the tapped entry. onCreate
 * picks one of two background tasks from the Driver boolean extra, but only when a connection is
 * reported. Each task posts the company user id, parses the fields array, fills driverlist or
 * vehiclelist and sets the list adapter. The click handler uses driverlist when it is set and
 * otherwise vehiclelist. It starts the call, records the call id and SIP contact, and passes both
 * to CallHandelingService through startAV.
 */
package com.evsabex.android.TaxiApplication.Company;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.CallHandelingService;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.adapter.DriverList_Adapter;
import com.evsabex.android.TaxiApplication.adapter.VehicleListAdapter;
import com.evsabex.android.TaxiApplication.model.Driver;
import com.evsabex.android.TaxiApplication.model.Vehicle;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Calling Driver List
public class CallDriver extends BackPressActivity{
	ListView lv;
	/**
	 * driverlist and vehiclelist stay null until their task finishes. Only one is filled per
	 * screen, in the same order as the list rows, so a row position indexes it directly.
	 */
	ArrayList<Driver> driverlist;
	ArrayList<Vehicle> vehiclelist;
	ConnectionDetector cd;
	private AbtoPhone abtoPhone;
	/**
	 * activeRemoteContact and callId describe the call just started and are copied into the
	 * service intent.
	 */
	private String activeRemoteContact;
	int callId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_driver);	
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		// The application object must be the SDK's application class, or this cast throws.
		abtoPhone = ((AbtoApplication) getApplication()).getAbtoPhone();
		cd =new ConnectionDetector(this);
		lv = (ListView) findViewById(R.id.listDriver);
		try {
		// With no connection neither task starts, so the list stays empty and the header keeps its
		// layout text.
		if(cd.isConnectingToInternet())
		{
			if(getIntent().getBooleanExtra("Driver", false))
			{
				new getdriverList().execute();
				((TextView) findViewById(R.id.txtheader))
				.setText("Radio Talk To Driver");
			}
			else
			{
				((TextView) findViewById(R.id.txtheader))
				.setText("Radio Talk To Vehicle");
				new getvehicleList().execute();
			}
			}
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(driverlist != null){
					// position indexes driverlist directly, relying on the adapter showing that
					// list in the same order.
					Driver driver = driverlist.get(position);
					Toast.makeText(CallDriver.this, ""+driver.getRadio_id(), Toast.LENGTH_SHORT).show();
					try 
					{
						// The radio id is dialled as text with the account id from preferences.
						// The active call id is read right afterwards, so it belongs to this call.
						abtoPhone.startCall(""+driver.getRadio_id(), SaveSharedPreference.getACC_ID(CallDriver.this));	

						callId = abtoPhone.getActiveCallId();
						// Builds a SIP URI of the form <sip:user@host>; with radio id 42 the user
						// part is 42.
						activeRemoteContact = String.format("<sip:%1$s@%2$s>", ""+driver.getRadio_id(), "rideassist.example");
						// false marks the call as outgoing for the service.
						startAV(false);
					} 
					catch (ExceptionInInitializerError e)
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
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}else{
					// Same steps as the driver branch, but using the vehicle's radio id.
					Vehicle vehicle = vehiclelist.get(position);
					Toast.makeText(CallDriver.this, ""+vehicle.getRadio_id(), Toast.LENGTH_SHORT).show();
					try 
					{
						abtoPhone.startCall(""+vehicle.getRadio_id(), SaveSharedPreference.getACC_ID(CallDriver.this));
						callId = abtoPhone.getActiveCallId();
						activeRemoteContact = String.format("<sip:%1$s@%2$s>", ""+vehicle.getRadio_id(), "rideassist.example");
						startAV(false);
					} 
					catch (ExceptionInInitializerError e)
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
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * Packs the call state into the service intent: whether video is being sent, the incoming
	 * flag, and the call id and remote contact recorded by the click handler. Like startAV it is
	 * synchronized on the activity.
	 */
	private synchronized Intent prepareIntent(boolean incoming) {
		Intent intent = new Intent(this, CallHandelingService.class);
		intent.putExtra("send_video", abtoPhone.isVideoCall());
		intent.putExtra("incoming", incoming);
		intent.putExtra("call_id", callId);
		intent.putExtra("remote_contact", activeRemoteContact);
		return intent;
	}
	private synchronized void startAV(boolean incoming) {
		Intent intent = prepareIntent(incoming);
		// The service is started, not bound, so it receives the call data only through these
		// extras.
		startService(intent);
	}
	//Getting List Of Driver under the Company for Radio Calling
	private class getdriverList extends AsyncTask<String,Void,String>
	{

		/**
		 * Posts getDriverList with the stored company user id and returns the raw reply text for
		 * onPostExecute.
		 */
		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("task","getDriverList");
			pairs.put("company_userid",""+SaveSharedPreference.getUserId(CallDriver.this));
			String str=HttpUtils.doPost(pairs, Constant.REGISTER_API);
			System.out.println(str);
			return str;
		}
		@Override
		protected void onPostExecute(String result) {
			// driverlist is set before parsing, so from here on the click handler takes the driver
			// branch even if parsing fails.
			driverlist = new ArrayList<Driver>();
			// A reply of length 0 or 1 counts as empty, and no adapter is set.
			if ( result.length() > 1)
			{
				try {
					JSONObject jObj = new JSONObject(result);
					JSONArray jarr = jObj.getJSONArray("fields");
					for(int i=0;i<jarr.length();i++)
					{
						JSONObject obj = jarr.getJSONObject(i);
						Driver driver = new Driver();
						// driver_id arrives as a string and is parsed to an int; a missing
						// radio_talk_id gives 0 through optInt. Any JSON error ends the loop
						// before the adapter is set.
						driver.setID(Integer.parseInt(obj.getString("driver_id")));
						driver.setName(obj.getString("user_name"));
						driver.setRadio_id(obj.optInt("radio_talk_id"));
						driverlist.add(driver);
					}
					DriverList_Adapter adapter = new DriverList_Adapter(CallDriver.this, R.layout.driver_row, driverlist,true);
					lv.setAdapter(adapter);
				}  catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
		
	}
	//Getting List Of Car under the Company for Radio Calling
	private class getvehicleList extends AsyncTask<String,Void,String>
	{

		/**
		 * Posts getVehicleList with the stored company user id and returns the raw reply text.
		 */
		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("task","getVehicleList");
			pairs.put("company_userid",""+SaveSharedPreference.getUserId(CallDriver.this));
			String str=HttpUtils.doPost(pairs, Constant.REGISTER_API);
			System.out.println(str);
			return str;
		}
		@Override
		protected void onPostExecute(String result) {
			// vehiclelist is read only when driverlist is null, which holds because this task runs
			// only when getdriverList does not.
			vehiclelist = new ArrayList<Vehicle>();
			if ( result.length() > 1)
			{
				try {
					JSONObject jObj = new JSONObject(result);
					JSONArray jarr = jObj.getJSONArray("fields");
					for(int i=0;i<jarr.length();i++)
					{
						JSONObject obj = jarr.getJSONObject(i);
						Vehicle vehicle = new Vehicle();
						// Vehicles are keyed by user_id and labelled with plate_number; a missing
						// radio_talk_id gives 0.
						vehicle.setId(Integer.parseInt(obj.getString("user_id")));
						vehicle.setPlateNo(obj.getString("plate_number"));
						vehicle.setRadio_id(obj.optInt("radio_talk_id"));
						vehiclelist.add(vehicle);
					}
					VehicleListAdapter adapter = new VehicleListAdapter(CallDriver.this, R.layout.driver_row, vehiclelist);
					lv.setAdapter(adapter);
				}  catch (JSONException e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
		
	}
}

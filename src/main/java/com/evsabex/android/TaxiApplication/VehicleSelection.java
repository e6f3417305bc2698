/*
 * Shows the vehicles from a search result passed in the launching intent, lets the passenger rank
 * them, and submits the ranked ones. onCreate hands the intent's Result JSON to jsonParse, which
 * fills list off the main thread and then binds it to the list view. On submit, setJsonData sorts
 * list by rank and builds jsonarray from the entries with a rank above 0. If there are any, a
 * confirmation dialog opens; its OK button posts jsonarray through VehSelection and opens
 * VehicleStatus with one row per ranked vehicle. list, jsonarray and RankSelection are shared
 * across these steps, so setJsonData has to run before the dialog is shown.
 */
package com.evsabex.android.TaxiApplication;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.adapter.VehicleSelection_Adapter;
import com.evsabex.android.TaxiApplication.model.Vehicle;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleSelection extends BackPressActivity {
	private TextView note;
	String[] typeofVehicle = { "car", "jeep", "Taxi", "Bus", "Cab" };
	String[] brand = { "Swift", "indica", "Safari", "Zen", "Alto" };
	ListView lv;
	/**
	 * Filled by jsonParse on a background thread and later sorted in place by setJsonData; the
	 * adapter is built over this same list instance.
	 */
	List<Vehicle> list;
	JSONObject job ;
	/**
	 * Rebuilt on every submit click; both the POST body in VehSelection and the row count passed
	 * to VehicleStatus are read from it.
	 */
	JSONArray jsonarray;
	VehicleSelection_Adapter adapter;
	ArrayList<HashMap<String, String>> arraylist;
	private String jsonResult;
	/**
	 * Set true by setJsonData when at least one vehicle has a rank above 0, and cleared again once
	 * the confirmation dialog is shown, so each submit is judged afresh.
	 */
	boolean RankSelection=false;
 	/**
 	 * Read from preferences by loadPref; it defaults to 0 when no user id has been stored, and is
 	 * sent as passId in every payload row.
 	 */
 	int userid;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_selection);
		
		//BugSenseHandler 
		BugSenseHandler.initAndStartSession(this,
				  Constant.BugSenseID);
		
		if (Build.VERSION.SDK_INT > 9) {
	        // With permitAll, StrictMode reports no disk or network access made on the main
	        // thread.
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
	    }
		
		// Cleared so that no booking or driver from an earlier request carries into this
		// selection.
		Constant.bookingid="";
		Constant.driverid="";
		
		loadPref();
		
		Intent in = getIntent();
		list = new ArrayList<Vehicle>();

		// Both branches read the same Result extra and parse it the same way.
		if (in.getStringExtra("type") == "1") {
			

			jsonResult = in.getStringExtra("Result");
			// The parse task is started before lv is looked up; this still works because
			// onPostExecute is posted to the main thread and cannot run until onCreate has
			// returned.
			new jsonParse().execute(jsonResult);
			
			
		} 
		else {

			jsonResult = in.getStringExtra("Result");
			new jsonParse().execute(jsonResult);
			
			
		}
		
		((TextView) findViewById(R.id.txtheader)).setText("Vehicle Selection");

		lv = (ListView) findViewById(R.id.listVehicle);
		note = (TextView) findViewById(R.id.txtNote);
		// Html.fromHtml renders the "Note : " prefix in black and leaves the rest of the text in
		// the view's own color.
		String text = "<font color=#000000>Note : </font>Tick Mark Vehicle first of your preference and last of least preference.";
		note.setText(Html.fromHtml(text));
		
		findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// setJsonData must run first because it is what sets RankSelection and builds
				// jsonarray for the dialog's OK button.
				setJsonData();
				
            if(RankSelection){
				
				ShowDialog();
				
				RankSelection=false;
			
			}
			else
			{
				Toast.makeText(VehicleSelection.this,
						"PLEASE CHOOSE ATLEAST ONE VEHICLE YOU PREFER THE MOST",
						Toast.LENGTH_SHORT).show();
			}
			
			
			}
		});
		
	}
	
	private void loadPref() {
		SharedPreferences sp = getSharedPreferences("com.evsabex.android.TaxiApplication",
				MODE_PRIVATE);
		// getInt returns 0 when the key is absent, for example before any login has stored a user
		// id.
		userid = sp.getInt("userid", 0);
		
	}
	
	
	private void ShowDialog() {
		final Dialog dialog = new Dialog(VehicleSelection.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		// The transparent window background lets the dialog layout's own shape show without the
		// default frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		TextView txtconfirm = (TextView) dialog.findViewById(R.id.text);
		txtconfirm.setTextColor(Color.parseColor("#090E13"));
		
		
		dialog.findViewById(R.id.btncancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
				
						// Cancel leaves this screen for Reconsider without sending anything to the
						// server.
						Intent intent = new Intent(VehicleSelection.this,Reconsider.class);
						startActivity(intent);
						
						
					}
		});
		
		
		dialog.findViewById(R.id.btnok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		
				// The POST runs in the background and its reply is not awaited, so VehicleStatus
				// opens at once while the request is still in flight.
				new VehSelection().execute();
				
				Intent in = new Intent(VehicleSelection.this, VehicleStatus.class);
				// The count of ranked vehicles tells VehicleStatus how many progress rows to
				// build.
				in.putExtra("count", jsonarray.length());
				startActivity(in);

				dialog.dismiss();
				
			}
		});
		
		}
	
	
    /**
     * Turns the passenger's ranking into the JSON array sent to the server. Sorting by ascending
     * rank puts unranked entries (rank 0) first, where they are skipped, and leaves the ranked
     * ones in preference order; for ranks 2, 0, 1 the payload holds the rank 1 vehicle, then the
     * rank 2 vehicle. Each ranked vehicle goes first into a string map and then into a JSONObject
     * under the server's field names.
     */
    private void setJsonData() {
		
		jsonarray = new JSONArray();
		arraylist = new ArrayList<HashMap<String, String>>();
		
		
		if(list.size() > 0){
			
			
			// Collections.sort is stable, so vehicles with equal rank keep their list order.
			Collections.sort(list, new RankCoparator());

			for(int l = 0; l < list.size(); l++)
			{
				Log.e("Test", "Rank" + list.get(l).getRank());
			}
			
			for (int i = 0; i < list.size(); i++) {
				// A rank of 0 or less means the vehicle was not picked and it is left out of the
				// payload.
				if (list.get(i).getRank() > 0) {
				RankSelection = true;
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("type",list.get(i).getTypeOfVehicle());
				map.put("brandname",list.get(i).getBrand());
				map.put("fare",""+ list.get(i).getFare());
				map.put("waiting",""+ list.get(i).getWaitingFare());
				map.put("paymentMethod",list.get(i).getPayment());
				map.put("rank", "" + list.get(i).getRank());
				map.put("passenger_capacity", "" + list.get(i).getCapacity());
				map.put("vehicleId", "" + list.get(i).getUserid());
				map.put("price", "" + list.get(i).getPrice());
				map.put("distance", "" + list.get(i).getDistance());
				map.put("kilmeter", "" + list.get(i).getKilmeter());
				
				map.put("origin", list.get(i).getOrigin());
				map.put("destination", list.get(i).getDestination());
				map.put("pickup_address", list.get(i).getPickup());
				map.put("drop_address", list.get(i).getDrop());
				map.put("mode", list.get(i).getMode());
				map.put("basic", list.get(i).getBasic());
				map.put("fareMethod", list.get(i).getFareMethod());
				map.put("paymenttype", list.get(i).getPaymenttype());
				map.put("vehicle_radio_talk_id", list.get(i).getVehicleRadioId());
				map.put("driverid", list.get(i).getDriverid());
				arraylist.add(map);
				
			}
				
			}
		}
		
		try {
			for (int i = 0; i < arraylist.size(); i++) {
				job = new JSONObject();
				job.put("vehicleTypeName",arraylist.get(i).get("type"));
				job.put("waitingfare", arraylist.get(i).get("waiting"));
				job.put("paymentMethod", arraylist.get(i).get("paymentMethod"));
				job.put("fare", arraylist.get(i).get("fare"));
				job.put("rank",arraylist.get(i).get("rank"));
				job.put("vehicleId",arraylist.get(i).get("vehicleId"));
				job.put("price",arraylist.get(i).get("price"));
				job.put("distance",arraylist.get(i).get("distance"));
				job.put("kilmeter",arraylist.get(i).get("kilmeter"));
				job.put("passenger_capacity",arraylist.get(i).get("passenger_capacity"));
				job.put("brand_name", arraylist.get(i).get("brandname"));
				job.put("origin", arraylist.get(i).get("origin"));
				job.put("destination", arraylist.get(i).get("destination"));
				job.put("pickup_address", arraylist.get(i).get("pickup_address"));
				job.put("basic", arraylist.get(i).get("basic"));
				job.put("drop_address", arraylist.get(i).get("drop_address"));
				job.put("passId", userid+"");
				job.put("driverid", arraylist.get(i).get("driverid")+"");
				job.put("mode", arraylist.get(i).get("mode"));
				job.put("fareMethod", arraylist.get(i).get("fareMethod"));
				job.put("paymenttype", arraylist.get(i).get("paymenttype"));
				job.put("vehicle_radio_talk_id", arraylist.get(i).get("vehicle_radio_talk_id"));
				
				// Company type 2 is sent as "2"; every other type is sent as an empty string.
				int companytype=SaveSharedPreference.getCompanyType(VehicleSelection.this);

				if(companytype!=2){                                                          //2 For corporate comapnyies   
					job.put("companyType", "");    // for only ind passengers or taxi compnys 
				} else {
					job.put("companyType", companytype+"");
				}
   
				
				jsonarray.put(job);	

			}
			// An empty array means no vehicle had a rank above 0, so the passenger is asked to
			// choose one.
			if(jsonarray.length()>0)
			{
				Log.e("jsonarayvlue", jsonarray + "");
			}
			else
			{
				Toast.makeText(VehicleSelection.this,
						"PLEASE CHOOSE ATLEAST ONE VEHICLE YOU PREFER THE MOST",
						Toast.LENGTH_SHORT).show();
			}
				
	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		}

    /**
     * Orders vehicles by ascending rank and returns 0 for equal ranks.
     */
    class RankCoparator implements Comparator<Vehicle> {
    @Override
    public int compare(Vehicle a, Vehicle b) {
        return a.getRank() < b.getRank() ? -1 : a.getRank() == b.getRank() ? 0 : 1;
    }
    
    }
    
    
    
    /**
     * Posts the ranked selection with the task name vehicleSelection to Constant.REGISTER_API. It
     * reads jsonarray when it runs, so it sends whatever setJsonData built last, and the reply it
     * returns is not used.
     */
    class VehSelection extends AsyncTask<String, Void, String>{
    	
    	String res = "";
    	Dialog dialog;
    	
		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> pair = new HashMap<String, String>();
			pair.put("task", "vehicleSelection");
			pair.put("details", jsonarray + "");
			res = HttpUtils.doPost(pair, Constant.REGISTER_API);
			return res;
		}
		
    }
    
	
	/**
	 * Parses the search result into Vehicle objects while a non-cancelable wait dialog is shown.
	 * doInBackground appends one Vehicle per element of the "fields" array to list. onPostExecute
	 * closes the dialog and binds the list to the view.
	 */
	class jsonParse extends AsyncTask<String, Void, String> {

		Dialog dialog;

		@Override
		protected void onPreExecute() {

			dialog = new Dialog(VehicleSelection.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			
		}

		@Override
		protected String doInBackground(String... params) {

			try {
String result=params[0];
				
				// A null or empty result skips parsing, which leaves list empty and the list view
				// without an adapter.
				if(result!=null&& !(result.equals("")))
				 {
				
				JSONObject reply = new JSONObject(params[0]);
				 // A missing "fields" key throws JSONException, and so does a malformed row;
				 // vehicles added before the failure stay in list.
				 JSONArray jarray = reply.getJSONArray("fields");
				 
			
				 
				for (int i = 0; i < jarray.length(); i++) {

					Vehicle vehicle = new Vehicle();
					JSONObject row = jarray.getJSONObject(i);
					
					// A capacity that is missing or not a number reads as 0.
					int passcount = row.optInt("passenger_capacity");

					vehicle.setTypeOfVehicle(row.optString("vehicleTypeName"));
					vehicle.setBrand(row.optString("brand_name"));
					vehicle.setFare(row.optString("fare"));
					vehicle.setwaitingFare(row.optString("waitingfare"));
				    vehicle.setPlateNo(row.optString("plate_number"));
					vehicle.setCapacity(passcount);
					vehicle.setUserid(row.optString("vehicleId"));
					vehicle.setDriverid(row.optString("driverid"));
					vehicle.setKilmeter(row.optString("kilmeter"));
					vehicle.setDistance(row.optString("distance"));
					vehicle.setPrice(row.optString("price"));
					vehicle.setOrigin(row.optString("origin"));
					vehicle.setDestination(row.optString("destination"));
					vehicle.setPickup(row.optString("pickup_address"));
					vehicle.setDrop(row.optString("drop_address"));
					vehicle.setMode(row.optString("mode"));
					vehicle.setBasic(row.optString("basic"));
					vehicle.setPayment(row.optString("paymentMethod"));
					vehicle.setPaymenttype(row.optString("paymenttype"));
					vehicle.setFareMethod(row.optString("fareMethod"));
					vehicle.setPickupDuration(row.optString("duration"));
					vehicle.setVehicleRadioId(row.optString("vehicle_radio_talk_id"));

					// Every vehicle starts unselected, so the passenger's choices alone decide the
					// ranking.
					vehicle.setSelected(false);
			
					
					list.add(vehicle);
				}

			}
				 
			} catch (JSONException e) {

				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			dialog.dismiss();

			int count = list.size();
			Log.e("count", "" + count);
			// The adapter is only attached when at least one vehicle was parsed.
			if (count > 0) {

				adapter = new VehicleSelection_Adapter(VehicleSelection.this,R.layout.vehicle_select_row, list);
				lv.setAdapter(adapter);

			}
		}

	}

}

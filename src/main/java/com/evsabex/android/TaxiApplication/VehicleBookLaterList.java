/*
 * Lists the vehicles offered for a scheduled trip and turns the tapped one into a JSON booking for
 * a confirmation screen. onCreate reads the search response and trip details from the launching
 * intent. It then runs one of two background tasks: vehiclelist for ordinary later bookings, or
 * vehiclelist_full when the "from" extra contains "bookfull". Each task parses the response's
 * "fields" array into Vehicle objects in the shared list, tags each one "later" or "full", and
 * binds an adapter once parsing ends. The click listener reads that tag to choose which keys to
 * send and whether ConfirmBookingFull or ConfirmBooking opens.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.adapter.BooklaterVehicleListAdapter;
import com.evsabex.android.TaxiApplication.model.Vehicle;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleBookLaterList extends BackPressActivity {

	ListView lv;
	/**
	 * Filled by whichever parsing task runs, then read by position in the click listener.
	 */
	List<Vehicle> list;
	
	BooklaterVehicleListAdapter adapter;
	/**
	 * ReturnDate and ReturnTime are set only on the full path and noofpass only on the later path,
	 * so the others stay null.
	 */
	String result , origin , destination , pickupTime, noofpass , pickupDate, ReturnDate, ReturnTime;
	/**
	 * Passenger id loaded from preferences, 0 when none is stored; sent as passId for later
	 * bookings.
	 */
	int userid;
	int selectedItem;
	String vehicleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_selection);
		BugSenseHandler.initAndStartSession(VehicleBookLaterList.this, Constant.BugSenseID);
		findViewById(R.id.btnSubmit).setVisibility(View.GONE);
		findViewById(R.id.txtNote).setVisibility(View.GONE);
		lv = (ListView) findViewById(R.id.listVehicle);
		loadPref();
		// Created before either task executes, because the background parse appends rows to it.
		list = new ArrayList<>();
		Bundle bundle = getIntent().getExtras();
		try {
			// A missing extras bundle or "from" key throws here; the catch only prints it, so no
			// task runs and the list stays empty.
			if (bundle.getString("from").contains("bookfull")) {
				result = bundle.getString("Result");
				pickupTime = bundle.getString("PickupTime");
				pickupDate = bundle.getString("PickupDate");
				ReturnTime = bundle.getString("ReturnTime");
				ReturnDate = bundle.getString("ReturnDate");
				new vehiclelist_full(result).execute();
			} else {
				result = bundle.getString("Result");
				pickupTime = bundle.getString("PickupTime");
				pickupDate = bundle.getString("PickupDate");
				noofpass = bundle.getString("noofpassenger");
				new vehiclelist().execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The "full" tag set by vehiclelist_full picks the full-trip booking; any other
				// tag, including "later", goes to the ordinary confirmation.
				if(list.get(position).getType().equals("full"))
				{
					selectedItem = position;
					JSONObject booking = new JSONObject();
					try {
						booking.put("vehicleTypeName",list.get(selectedItem).getTypeOfVehicle());
						booking.put("waitingfare",list.get(selectedItem).getWaitingFare());
						booking.put("fare",list.get(selectedItem).getWaitingFare());
						booking.put("price",list.get(selectedItem).getFare());
						booking.put("distance",list.get(selectedItem).getDistance());
						booking.put("vehicleID",list.get(selectedItem).getUserid());
						booking.put("kilmeter",list.get(selectedItem).getKilmeter());
						booking.put("passenger_capacity",list.get(selectedItem).getNoof());
						booking.put("brand_name",list.get(selectedItem).getBrand());
						// Single quotes are stripped from both addresses before they go into the
						// booking.
						booking.put("pickup_address",list.get(selectedItem).getPickup().replace("'", ""));
						// Concatenating with "" turns a null field, such as an unset return date,
						// into the text "null" rather than a null value.
						booking.put("pickup_date", ""+pickupDate);
						booking.put("pickup_time", ""+pickupTime);
						booking.put("return_date", ""+ReturnDate);
						booking.put("return_time", ""+ReturnTime);
						booking.put("origin",list.get(selectedItem).getOrigin());
						booking.put("destination",list.get(selectedItem).getDestination());
						booking.put("drop_address",list.get(selectedItem).getDrop().replace("'", ""));
						booking.put("paymentMethod",list.get(selectedItem).getPayment());
						booking.put("mode",list.get(selectedItem).getMode());
						booking.put("passRadioID",SaveSharedPreference.getRadio_ID(VehicleBookLaterList.this));
						booking.put("vehRadioId",list.get(position).getRadio_id());
						booking.put("compRadioId",list.get(position).getCompRadioID());
						booking.put("com_user_id",list.get(position).getCompany_userid());
						booking.put("driverid",list.get(position).getDriverid());
						booking.put("days",list.get(position).getTraveldays());
						booking.put("com_userId",list.get(position).getCompany_userid());
						// Kept in shared static state so later screens can read the chosen
						// company's user id; it replaces whatever the parsing task left there.
						Constant.companyUserid = ""+list.get(position).getCompany_userid();

					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The whole booking travels as one JSON string under the "Result" extra.
					Intent in = new Intent(VehicleBookLaterList.this,ConfirmBookingFull.class);
					in.putExtra("Result", booking.toString());
					startActivity(in);
				}
				else{
					selectedItem = position;
					JSONObject booking = new JSONObject();
					try {
						booking.put("vehicleTypeName",list.get(selectedItem).getTypeOfVehicle());
						booking.put("waitingfare",list.get(selectedItem).getWaitingFare());
						booking.put("fare",list.get(selectedItem).getWaitingFare());
						booking.put("price",list.get(selectedItem).getFare());
						booking.put("distance",list.get(selectedItem).getDistance());
						booking.put("vehicleID",list.get(selectedItem).getUserid());
						booking.put("kilmeter",list.get(selectedItem).getKilmeter());
						// Here capacity is the passenger count from the search, not the vehicle's
						// own capacity.
						booking.put("passenger_capacity",noofpass);
						booking.put("brand_name",list.get(selectedItem).getBrand());
						booking.put("pickup_address",list.get(selectedItem).getPickup().replace("'", ""));
						booking.put("pickup_date", pickupDate);
						booking.put("pickup_time", pickupTime);
						booking.put("origin",list.get(selectedItem).getOrigin());
						booking.put("destination",list.get(selectedItem).getDestination());
						booking.put("drop_address",list.get(selectedItem).getDrop().replace("'", ""));
						booking.put("paymentMethod",list.get(selectedItem).getPayment());
						// userid is 0 when preferences hold no id, which gives the string "0".
						booking.put("passId", ""+userid);
						booking.put("mode",list.get(selectedItem).getMode());
						booking.put("notify", 10);
						booking.put("passRadioID",SaveSharedPreference.getRadio_ID(VehicleBookLaterList.this));
						booking.put("vehRadioId",list.get(position).getRadio_id());
						booking.put("compRadioId",list.get(position).getCompRadioID());
						booking.put("com_userId",list.get(position).getCompany_userid());
						booking.put("veh_userRole",list.get(position).getSetvehileuserrole());
						booking.put("dri_userRole",list.get(position).getDriveruserrole());				
						booking.put("driver_userid",list.get(position).getDriverid());				

						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent in = new Intent(VehicleBookLaterList.this,ConfirmBooking.class);
					in.putExtra("Result", booking.toString());
					startActivity(in);
				}
			}
		});
	}
	/**
	 * Parses an ordinary later-booking response behind a wait dialog that cannot be cancelled,
	 * then shows the rows with the later row layout.
	 */
	private class vehiclelist extends AsyncTask<Void, Void, Void> {

		 Dialog dialog;
		 String  type = "later";
		 @Override
		    protected void onPreExecute() {
		        dialog = new Dialog(VehicleBookLaterList.this);
		        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        dialog.setContentView(R.layout.wait_dialog);
		        dialog.setCancelable(false);
		        dialog.setCanceledOnTouchOutside(false);
		        dialog.show();
		    	super.onPreExecute();
		    }
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Reads the activity's result field; the parameter named result in onPostExecute
				// is unrelated.
				JSONObject json = new JSONObject(result);
				JSONArray jarray = json.getJSONArray("fields");
				for (int i = 0; i < jarray.length(); i++) {
					Vehicle vehicle = new Vehicle();
					JSONObject row = jarray.getJSONObject(i);
					vehicle.setTypeOfVehicle(row.optString("vehicleTypeName"));
					vehicle.setBrand(row.optString("brand_name"));
					vehicle.setwaitingFare(row.optString("waitingfare"));
					// Payment is always recorded as Card for these rows.
					vehicle.setPayment("Card");
					vehicle.setPlateNo(row.optString("plate_number"));
					// getInt throws if passenger_capacity is missing or not numeric; the catch
					// below then ends the loop, so only rows parsed before the bad one appear.
					vehicle.setCapacity(row.getInt("passenger_capacity"));
					vehicle.setUserid(row.optString("vehicleId"));
					vehicle.setKilmeter(row.optString("kilmeter"));
					vehicle.setFare(row.optString("price"));
					vehicle.setOrigin(row.optString("origin"));
					vehicle.setDestination(row.optString("destination"));
					vehicle.setPickup(row.optString("pickup_address"));
					vehicle.setDrop(row.optString("drop_address"));
					vehicle.setMode(row.optString("mode"));
					vehicle.setType("later");
					vehicle.setPicTime(pickupTime);
					vehicle.setSelected(false);
					vehicle.setRadio_id(row.optInt("vehicle_radio_talk_id"));
					vehicle.setCompRadioID(row.optInt("company_radio_talk_id"));
					vehicle.setCompany_userid(row.optString("com_userId"));
					// Both role fields read the same userRole key.
					vehicle.setSetvehileuserrole(row.optString("userRole"));
					vehicle.setDriveruserrole(row.optString("userRole"));
					vehicle.setDriverid(row.optString("driver_userid"));
					// Overwritten on every row, so after the loop it holds the last row's company
					// id.
					Constant.companyUserid = row.optString("com_userId");
					list.add(vehicle);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after parsing finishes, so the adapter gets the complete list;
			// the dialog is dismissed only then.
			adapter = new BooklaterVehicleListAdapter(VehicleBookLaterList.this,R.layout.vehicle_select_rowlater,list,type);
			lv.setAdapter(adapter);
			dialog.dismiss();
			super.onPostExecute(result);
		}
	}
	/**
	 * Parses a full-trip response passed through the constructor; its rows carry their own dates,
	 * times, days and hours.
	 */
	private class vehiclelist_full extends AsyncTask<Void, Void, Void> {

		 Dialog dialog;
		 String  type = "full";
		 String   response;
		 	public vehiclelist_full(String result) {
		 		response = result;
			}
		 @Override
		    protected void onPreExecute() {
		        dialog = new Dialog(VehicleBookLaterList.this);
		        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        dialog.setContentView(R.layout.wait_dialog);
		        dialog.setCancelable(false);
		        dialog.setCanceledOnTouchOutside(false);
		        dialog.show();
		    	super.onPreExecute();
		    }
		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONObject json = new JSONObject(response);
				JSONArray jarray = json.getJSONArray("fields");
				for (int i = 0; i < jarray.length(); i++) {
					Vehicle vehicle = new Vehicle();
					JSONObject row = jarray.getJSONObject(i);
					vehicle.setType("full");
					vehicle.setNoof(row.optString("passenger_capacity"));
					vehicle.setBrand(row.optString("brand_name"));
					// Full-trip responses use v_mode, v_plate_number and com_user_id where later
					// responses use mode, plate_number and com_userId.
					vehicle.setMode(row.optString("v_mode"));
					vehicle.setOrigin(row.optString("origin"));
					vehicle.setDestination(row.optString("destination"));
					vehicle.setPickup(row.optString("pickup_address"));
					vehicle.setDrop(row.optString("drop_address"));
					vehicle.setCity(row.optString("city"));
					// Each hyphen becomes a slash, so text like a-b-c is stored as a/b/c; the
					// return date gets the same treatment.
					vehicle.setPicDate(row.optString("pickUpDate").replace("-", "/"));
					vehicle.setPicTime(row.optString("pickUpTime"));
					vehicle.setRetDate(row.optString("returnDate").replace("-", "/"));
					vehicle.setRetTime(row.optString("returnTime"));
					vehicle.setTypeOfVehicle(row.optString("vehicleTypeName"));
					vehicle.setTravel(row.optString("days"));
					vehicle.setPlateNo(row.optString("v_plate_number"));
					// optInt gives 0 when price is missing and drops any fraction, so 250.75 is
					// stored as "250".
					vehicle.setFare(""+row.optInt("price"));
					vehicle.setVhours(row.optString("hours"));
					vehicle.setUserid(row.optString("vehicleId"));
					vehicle.setDriverid(row.optString("driverid"));
					vehicle.setSelected(false);
					vehicle.setRadio_id(row.optInt("vehicle_radio_talk_id"));
					vehicle.setCompRadioID(row.optInt("company_radio_talk_id"));
					vehicle.setCompany_userid(row.optString("com_user_id"));
					vehicle.setSelected(false);
					list.add(vehicle);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Unlike the later task, this binds the adapter with the
			// activity_vehicle_book_later_list layout.
			adapter = new BooklaterVehicleListAdapter(VehicleBookLaterList.this,R.layout.activity_vehicle_book_later_list,list,type);
			lv.setAdapter(adapter);
			dialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Reads the passenger id from the app's private preferences file, defaulting to 0 when absent.
	 */
	private void loadPref() {
		SharedPreferences sp = getSharedPreferences("com.evsabex.android.TaxiApplication",Context.MODE_PRIVATE);
		userid = sp.getInt("userid", 0);
	}
}

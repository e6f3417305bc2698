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

/**
 * Lists vehicles parsed from a JSON string passed in the intent extras and opens a confirmation
 * screen for the tapped row. The "from" extra picks one of two modes, full-trip or book-later, and
 * each mode has its own parser and target screen.
 */
public class VehicleBookLaterList extends BackPressActivity {

	ListView lv;
	List<Vehicle> list;
	
	BooklaterVehicleListAdapter adapter;
	String result , origin , destination , pickupTime, noofpass , pickupDate, ReturnDate, ReturnTime;
	int userid;
	int selectedItem;
	String vehicleId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_selection);
		BugSenseHandler.initAndStartSession(VehicleBookLaterList.this, Constant.BugSenseID);
		// The submit button and note are hidden because a tap on a list row starts the booking
		// here.
		findViewById(R.id.btnSubmit).setVisibility(View.GONE);
		findViewById(R.id.txtNote).setVisibility(View.GONE);
		lv = (ListView) findViewById(R.id.listVehicle);
		loadPref();
		list = new ArrayList<>();
		Bundle bundle = getIntent().getExtras();
		try {
			// A missing bundle or "from" extra throws here and is caught below. In that case no
			// task runs, the list stays empty and the screen shows no rows.
			if (bundle.getString("from").contains("bookfull")) {
				result = bundle.getString("Result");
				pickupTime = bundle.getString("PickupTime");
				pickupDate = bundle.getString("PickupDate");
				ReturnTime = bundle.getString("ReturnTime");
				ReturnDate = bundle.getString("ReturnDate");
				// The result string is passed to the constructor, while the book-later task reads
				// the field directly. Both read the same value.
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
				// Rows carry the type set by the parser that built them, so each row keeps the
				// mode it was loaded in.
				if(list.get(position).getType().equals("full"))
				{
					selectedItem = position;
					JSONObject job = new JSONObject();
					try {
						job.put("vehicleTypeName",list.get(selectedItem).getTypeOfVehicle());
						job.put("waitingfare",list.get(selectedItem).getWaitingFare());
						// Both "fare" and "waitingfare" take the waiting fare, and the row's fare
						// goes under "price".
						job.put("fare",list.get(selectedItem).getWaitingFare());
						job.put("price",list.get(selectedItem).getFare());
						job.put("distance",list.get(selectedItem).getDistance());
						job.put("vehicleID",list.get(selectedItem).getUserid());
						job.put("kilmeter",list.get(selectedItem).getKilmeter());
						job.put("passenger_capacity",list.get(selectedItem).getNoof());
						job.put("brand_name",list.get(selectedItem).getBrand());
						// Single quotes are stripped from the addresses before they go into the
						// payload.
						job.put("pickup_address",list.get(selectedItem).getPickup().replace("'", ""));
						// String concatenation turns a null date or time into the text "null"
						// rather than leaving the key out.
						job.put("pickup_date", ""+pickupDate);
						job.put("pickup_time", ""+pickupTime);
						job.put("return_date", ""+ReturnDate);
						job.put("return_time", ""+ReturnTime);
						job.put("origin",list.get(selectedItem).getOrigin());
						job.put("destination",list.get(selectedItem).getDestination());
						job.put("drop_address",list.get(selectedItem).getDrop().replace("'", ""));
						job.put("paymentMethod",list.get(selectedItem).getPayment());
						job.put("mode",list.get(selectedItem).getMode());
						job.put("passRadioID",SaveSharedPreference.getRadio_ID(VehicleBookLaterList.this));
						job.put("vehRadioId",list.get(position).getRadio_id());
						job.put("compRadioId",list.get(position).getCompRadioID());
						job.put("com_user_id",list.get(position).getCompany_userid());
						job.put("driverid",list.get(position).getDriverid());
						job.put("days",list.get(position).getTraveldays());
						job.put("com_userId",list.get(position).getCompany_userid());
						// Overwrites the shared company id with the tapped row's value, replacing
						// whatever the last parsed row set.
						Constant.companyUserid = ""+list.get(position).getCompany_userid();

					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent in = new Intent(VehicleBookLaterList.this,ConfirmBookingFull.class);
					in.putExtra("Result", job.toString());
					startActivity(in);
				}
				else{
					selectedItem = position;
					JSONObject job = new JSONObject();
					try {
						job.put("vehicleTypeName",list.get(selectedItem).getTypeOfVehicle());
						job.put("waitingfare",list.get(selectedItem).getWaitingFare());
						job.put("fare",list.get(selectedItem).getWaitingFare());
						job.put("price",list.get(selectedItem).getFare());
						job.put("distance",list.get(selectedItem).getDistance());
						job.put("vehicleID",list.get(selectedItem).getUserid());
						job.put("kilmeter",list.get(selectedItem).getKilmeter());
						// In book-later mode the passenger count comes from the intent, not from
						// the row's capacity.
						job.put("passenger_capacity",noofpass);
						job.put("brand_name",list.get(selectedItem).getBrand());
						job.put("pickup_address",list.get(selectedItem).getPickup().replace("'", ""));
						job.put("pickup_date", pickupDate);
						job.put("pickup_time", pickupTime);
						job.put("origin",list.get(selectedItem).getOrigin());
						job.put("destination",list.get(selectedItem).getDestination());
						job.put("drop_address",list.get(selectedItem).getDrop().replace("'", ""));
						job.put("paymentMethod",list.get(selectedItem).getPayment());
						job.put("passId", ""+userid);
						job.put("mode",list.get(selectedItem).getMode());
						// The constant 10 is sent as "notify" on every book-later request.
						job.put("notify", 10);
						job.put("passRadioID",SaveSharedPreference.getRadio_ID(VehicleBookLaterList.this));
						job.put("vehRadioId",list.get(position).getRadio_id());
						job.put("compRadioId",list.get(position).getCompRadioID());
						job.put("com_userId",list.get(position).getCompany_userid());
						job.put("veh_userRole",list.get(position).getSetvehileuserrole());
						job.put("dri_userRole",list.get(position).getDriveruserrole());				
						job.put("driver_userid",list.get(position).getDriverid());				

						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent in = new Intent(VehicleBookLaterList.this,ConfirmBooking.class);
					in.putExtra("Result", job.toString());
					startActivity(in);
				}
			}
		});
	}
	/**
	 * Parses the "fields" array from the book-later result on a background thread and appends the
	 * entries to the shared list.
	 */
	private class vehiclelist extends AsyncTask<Void, Void, Void> {

		 Dialog dialog;
		 String  type = "later";
		 @Override
		    protected void onPreExecute() {
		        dialog = new Dialog(VehicleBookLaterList.this);
		        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        dialog.setContentView(R.layout.wait_dialog);
		        // The wait dialog cannot be dismissed by the user and closes only in
		        // onPostExecute.
		        dialog.setCancelable(false);
		        dialog.setCanceledOnTouchOutside(false);
		        dialog.show();
		    	super.onPreExecute();
		    }
		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONObject json = new JSONObject(result);
				JSONArray jarray = json.getJSONArray("fields");
				for (int i = 0; i < jarray.length(); i++) {
					Vehicle object = new Vehicle();
					JSONObject obj = (JSONObject) jarray.getJSONObject(i);
					object.setTypeOfVehicle(obj.optString("vehicleTypeName"));
					object.setBrand(obj.optString("brand_name"));
					object.setwaitingFare(obj.optString("waitingfare"));
					// Payment is always "Card" for book-later rows, whatever the server sends.
					object.setPayment("Card");
					object.setPlateNo(obj.optString("plate_number"));
					// getInt throws when "passenger_capacity" is missing or not numeric. The catch
					// is outside the loop, so that row and every row after it are dropped, while
					// rows already added stay.
					object.setCapacity(obj.getInt("passenger_capacity"));
					object.setUserid(obj.optString("vehicleId"));
					object.setKilmeter(obj.optString("kilmeter"));
					object.setFare(obj.optString("price"));
					object.setOrigin(obj.optString("origin"));
					object.setDestination(obj.optString("destination"));
					object.setPickup(obj.optString("pickup_address"));
					object.setDrop(obj.optString("drop_address"));
					object.setMode(obj.optString("mode"));
					object.setType("later");
					object.setPicTime(pickupTime);
					object.setSelected(false);
					object.setRadio_id(obj.optInt("vehicle_radio_talk_id"));
					object.setCompRadioID(obj.optInt("company_radio_talk_id"));
					object.setCompany_userid(obj.optString("com_userId"));
					object.setSetvehileuserrole(obj.optString("userRole"));
					// Vehicle role and driver role are both read from the same "userRole" key.
					object.setDriveruserrole(obj.optString("userRole"));
					object.setDriverid(obj.optString("driver_userid"));
					String cmpid = obj.optString("com_userId");	
					// After the loop this holds the company id of the last row only.
					Constant.companyUserid = cmpid;
					// The list is mutated off the UI thread. This is fine only because the adapter
					// is attached later in onPostExecute.
					list.add(object);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			adapter = new BooklaterVehicleListAdapter(VehicleBookLaterList.this,R.layout.vehicle_select_rowlater,list,type);
			lv.setAdapter(adapter);
			dialog.dismiss();
			super.onPostExecute(result);
		}
	}
	/**
	 * Full-trip counterpart of the task above. It reads a different key set, for example "v_mode",
	 * "v_plate_number" and "com_user_id" instead of the book-later names.
	 */
	private class vehiclelist_full extends AsyncTask<Void, Void, Void> {

		 Dialog dialog;
		 String  type = "full";
		 String   resul;
		 	public vehiclelist_full(String result) {
		 		resul = result;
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
				JSONObject json = new JSONObject(resul);
				JSONArray jarray = json.getJSONArray("fields");
				for (int i = 0; i < jarray.length(); i++) {
					Vehicle object = new Vehicle();
					JSONObject obj = (JSONObject) jarray.getJSONObject(i);
					object.setType("full");
					object.setNoof(obj.optString("passenger_capacity"));
					object.setBrand(obj.optString("brand_name"));
					object.setMode(obj.optString("v_mode"));
					object.setOrigin(obj.optString("origin"));
					object.setDestination(obj.optString("destination"));
					object.setPickup(obj.optString("pickup_address"));
					object.setDrop(obj.optString("drop_address"));
					object.setCity(obj.optString("city"));
					// Dashes become slashes, so "2-5-2024"-style input shows as "2/5/2024". An
					// absent key yields an empty string.
					object.setPicDate(obj.optString("pickUpDate").replace("-", "/"));
					object.setPicTime(obj.optString("pickUpTime"));
					object.setRetDate(obj.optString("returnDate").replace("-", "/"));
					object.setRetTime(obj.optString("returnTime"));
					object.setTypeOfVehicle(obj.optString("vehicleTypeName"));
					object.setTravel(obj.optString("days"));
					object.setPlateNo(obj.optString("v_plate_number"));
					// optInt returns 0 for a missing price, or one that isn't a number, so the
					// fare shows as "0".
					object.setFare(""+obj.optInt("price"));
					object.setVhours(obj.optString("hours"));
					object.setUserid(obj.optString("vehicleId"));
					object.setDriverid(obj.optString("driverid"));
					object.setSelected(false);
					object.setRadio_id(obj.optInt("vehicle_radio_talk_id"));
					object.setCompRadioID(obj.optInt("company_radio_talk_id"));
					object.setCompany_userid(obj.optString("com_user_id"));
					object.setSelected(false);
					list.add(object);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Unlike the book-later task, this passes the activity layout as the row layout.
			adapter = new BooklaterVehicleListAdapter(VehicleBookLaterList.this,R.layout.activity_vehicle_book_later_list,list,type);
			lv.setAdapter(adapter);
			dialog.dismiss();
			super.onPostExecute(result);
		}
	}

	private void loadPref() {
		SharedPreferences sp = getSharedPreferences("com.evsabex.android.TaxiApplication",Context.MODE_PRIVATE);
		// Defaults to 0 when no user id was stored. It is sent as "passId" in book-later bookings.
		userid = sp.getInt("userid", 0);
	}
}

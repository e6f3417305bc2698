/*
 * Shows a full booking summary, including return date and time, from the JSON in the "Result"
 * extra, and after confirmation sends that string to PayCash with type "full". onCreate stores the
 * raw string, parses it through jsonParser into a JourneyDetails and fills labelled rows, and
 * Continue opens ShowDialog. The OK button there reads the stored field.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.model.JourneyDetails;
import com.bugsense.trace.BugSenseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmBookingFull extends BackPressActivity{
	/**
	 * Raw booking JSON, kept so the dialog's OK listener can forward it after onCreate has
	 * returned.
	 */
	String result;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_booking_full);
		
		BugSenseHandler.initAndStartSession(ConfirmBookingFull.this,
				"YOUR_BUGSENSE_API_KEY");
		((TextView)findViewById(R.id.txtheader)).setText("CONFIRM BOOKING");
			// This local shadows the field; the assignment below is what makes the value visible
			// to the listener.
			String result=getIntent().getStringExtra("Result");
			this.result=result;
			System.out.println(result);
			// The parser swallows its errors, so journey is always an object, possibly with unset
			// fields.
			JourneyDetails journey=jsonParser(result);
			// Values are appended to HTML labels without escaping, so any markup in them is
			// interpreted too.
			findViewById(R.id.imglayout).setVisibility(View.GONE);
			((TextView)findViewById(R.id.type_of_vehicle)).setText(Html.fromHtml("<font color=#000000>Type of Vehicle : </font>" + journey.getTypeOfVehicle()));
		((TextView)findViewById(R.id.AC)).setText(Html.fromHtml("<font color=#000000>A.C.,NON A.C. : </font>" + journey.getMode()));
		((TextView)findViewById(R.id.BrandName)).setText(Html.fromHtml("<font color=#000000>Brand Name Of Vehicle : </font>" + journey.getBrand_name()));
		((TextView)findViewById(R.id.NumberPass)).setText(Html.fromHtml("<font color=#000000>Number Of Passenger : </font>" + journey.getNoofpassenger()));
		
		((TextView)findViewById(R.id.amount)).setText(Html.fromHtml("<font color=#000000>Amount : </font>" + journey.getPrice()));
		((TextView)findViewById(R.id.payment)).setText(Html.fromHtml("<font color=#000000>Method Of Payment : </font>" + journey.getMethodofpayment()));
		((TextView)findViewById(R.id.pickup)).setText(Html.fromHtml("<font color=#000000>Pickup location : </font>" + journey.getPickUpaddress()));
		((TextView)findViewById(R.id.destination)).setText(Html.fromHtml("<font color=#000000>Destination Address : </font>" + journey.getDropAddress()));
		((TextView)findViewById(R.id.pickup_date)).setText(Html.fromHtml("<font color=#000000>Pick-up Date : </font>" + journey.getPickupdate()));
		((TextView)findViewById(R.id.pickup_time)).setText(Html.fromHtml("<font color=#000000>Pick-up Time : </font>" + journey.getPickupTime()));
		((TextView)findViewById(R.id.return_date)).setText(Html.fromHtml("<font color=#000000>Return Date : </font>" + journey.getRetrunDate()));
		((TextView)findViewById(R.id.return_time)).setText(Html.fromHtml("<font color=#000000>Return Time : </font>" + journey.getReturnTime()));
		((TextView)findViewById(R.id.reminder)).setText("Continue");
		findViewById(R.id.reminder).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShowDialog();
				
			}
		});
	}

	/**
	 * Almost every key is read with optString or optInt, so an absent key gives "" or 0 and
	 * parsing continues. The exception is pickup_address.
	 */
	public JourneyDetails jsonParser(String result)
	{
		
		JSONObject booking;
		JourneyDetails journey=new JourneyDetails();
		try {
			booking = new JSONObject(result);
			journey.setTypeOfVehicle(booking.optString("vehicleTypeName"));
			journey.setPickupTime(booking.optString("pickup_time"));
			journey.setPickupdate(booking.optString("pickup_date"));
			// This is the only throwing read: if the key is absent, vehicle type, pickup time and
			// date are set, while return details, drop address, passengers, brand, payment, mode
			// and price stay unset.
			journey.setPickUpaddress(booking.getString("pickup_address"));
			journey.setRetrunDate(booking.optString("return_date"));
			journey.setReturnTime(booking.optString("return_time"));
			journey.setDropAddress(booking.optString("drop_address"));
			// optInt yields 0 when the key is missing or not numeric, so the row then reads 0.
			journey.setNoofpassenger(booking.optInt("passenger_capacity"));
			journey.setBrand_name(booking.optString("brand_name"));
			// Payment method is fixed and is not taken from the JSON.
			journey.setMethodofpayment("Card");
			journey.setMode(booking.optString("mode"));
			journey.setPrice(booking.optString("price"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return journey;
	}
	
	private void ShowDialog() {
		final Dialog dialog = new Dialog(ConfirmBookingFull.this);
		// This must be called before setContentView, or the feature request fails.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_later);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
        
        // Cancelling is disabled, so the dialog closes only through its buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		((TextView)dialog.findViewById(R.id.text_later)).setTextColor(Color.parseColor("#090E13"));

		dialog.findViewById(R.id.btncancel_later).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		dialog.findViewById(R.id.btnok_later).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent in = new Intent(ConfirmBookingFull.this,
								PayCash.class);
						// A null result is sent as the text "null" because of the concatenation.
						in.putExtra("Result", "" + result);
						// "full" tells PayCash this came from the round-trip screen, while
						// ConfirmBooking sends "later".
						in.putExtra("type", "full");
						startActivity(in);
						dialog.dismiss();
					}
				});
	}
}

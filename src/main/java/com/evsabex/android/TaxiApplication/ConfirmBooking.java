/*
 * Shows a booking summary built from the JSON string in the "Result" intent extra, then, once the
 * user confirms in a dialog, passes that same string to PayCash with type "later". onCreate parses
 * the string with jsonParser, fills one labelled row per field, and points Continue at ShowDialog.
 * The raw string is kept in a field because the dialog's OK listener runs later and needs it.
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

public class ConfirmBooking extends BackPressActivity {
	/**
	 * Raw booking JSON, set in onCreate and read only when the dialog's OK button forwards it.
	 */
	String result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advance_booking);

		BugSenseHandler.initAndStartSession(ConfirmBooking.this, "YOUR_BUGSENSE_API_KEY");
		((TextView) findViewById(R.id.txtheader)).setText("CONFIRM BOOKING");
		// This local shadows the field, so the next assignment is what lets the dialog listener
		// reach the value.
		String result = getIntent().getStringExtra("Result");
		this.result = result;
		System.out.println(result);
		// jsonParser catches its own errors, so journey is never null here, but some of its fields
		// may be unset.
		JourneyDetails journey = jsonParser(result);
		// Each row below shows its label in black through Html.fromHtml and appends the value
		// unescaped, so markup inside a value is also rendered.
		findViewById(R.id.imglayout).setVisibility(View.GONE);
		((TextView) findViewById(R.id.type_of_vehicle)).setText(Html
				.fromHtml("<font color=#000000>Type of Vehicle : </font>"
						+ journey.getTypeOfVehicle()));
		((TextView) findViewById(R.id.AC)).setText(Html
				.fromHtml("<font color=#000000>A.C.,NON A.C. : </font>"
						+ journey.getMode()));
		((TextView) findViewById(R.id.BrandName)).setText(Html
				.fromHtml("<font color=#000000>Brand Name Of Vehicle : </font>"
						+ journey.getBrand_name()));
		((TextView) findViewById(R.id.NumberPass)).setText(Html
				.fromHtml("<font color=#000000>Number Of Passenger : </font>"
						+ journey.getNoofpassenger()));

		((TextView) findViewById(R.id.amount)).setText(Html
				.fromHtml("<font color=#000000>Amount : </font>"
						+ journey.getPrice()));
		((TextView) findViewById(R.id.payment)).setText(Html
				.fromHtml("<font color=#000000>Method Of Payment : </font>"
						+ journey.getMethodofpayment()));
		((TextView) findViewById(R.id.pickup)).setText(Html
				.fromHtml("<font color=#000000>Pickup location : </font>"
						+ journey.getPickUpaddress()));
		((TextView) findViewById(R.id.destination)).setText(Html
				.fromHtml("<font color=#000000>Destination Address : </font>"
						+ journey.getDropAddress()));
		((TextView) findViewById(R.id.pickup_date)).setText(Html
				.fromHtml("<font color=#000000>Pick-up Date : </font>"
						+ journey.getPickupdate()));
		((TextView) findViewById(R.id.pickup_time)).setText(Html
				.fromHtml("<font color=#000000>Pick-up Time : </font>"
						+ journey.getPickupTime()));
		((TextView) findViewById(R.id.reminder)).setText("Continue");
		// Continue only opens the confirmation dialog; leaving the screen happens from the
		// dialog's OK button.
		findViewById(R.id.reminder).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ShowDialog();

					}
				});
	}

	/**
	 * getString and getInt throw on a missing key, so the first missing key stops the copying:
	 * without "brand_name", vehicle type, time, date, addresses and passenger count are set but
	 * payment method, mode and price are not. Errors are only printed, and the partly filled
	 * object is returned.
	 */
	public JourneyDetails jsonParser(String result) {

		JSONObject booking;
		JourneyDetails journey = new JourneyDetails();
		try {
			booking = new JSONObject(result);
			journey.setTypeOfVehicle(booking.getString("vehicleTypeName"));
			journey.setPickupTime(booking.getString("pickup_time"));
			journey.setPickupdate(booking.getString("pickup_date"));
			journey.setPickUpaddress(booking.getString("pickup_address"));
			journey.setDropAddress(booking.getString("drop_address"));
			journey.setNoofpassenger(booking.getInt("passenger_capacity"));
			journey.setBrand_name(booking.getString("brand_name"));
			journey.setMethodofpayment("Card");
			journey.setMode(booking.getString("mode"));
			// optString gives an empty string when "price" is absent, so price alone never stops
			// parsing.
			journey.setPrice(booking.optString("price"));

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return journey;
	}

	private void ShowDialog() {
		final Dialog dialog = new Dialog(ConfirmBooking.this);
		// This call must come before setContentView, because a window feature cannot be requested
		// after content is added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_later);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
        
        // Back and outside touches are ignored, so only the two buttons close the dialog.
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
						Intent in = new Intent(ConfirmBooking.this,
								PayCash.class);
						// Concatenating with "" turns a null result into the text "null".
						in.putExtra("Result", "" + result);
						in.putExtra("type", "later");
						startActivity(in);
						dialog.dismiss();
					}
				});
	}

}

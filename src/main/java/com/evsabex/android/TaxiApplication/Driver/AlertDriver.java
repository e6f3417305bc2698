/*
 * Shows a "Radio Talk To Customer" screen filled with fixed booking text for vehicle, fare, route
 * and pickup, without reading any intent data. Its radio button opens DriverLocationActivity, and
 * an options menu is inflated from R.menu.alert_driver.
 */
package com.evsabex.android.TaxiApplication.Driver;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.R;

public class AlertDriver extends BackPressActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_driver);
		TextView header=(TextView)findViewById(R.id.txtheader);
		header.setText("Radio Talk To Customer");
		TextView typeofVeh=(TextView)findViewById(R.id.type_of_vehicle);
		// All values are literal strings, so every launch shows the same booking.
		typeofVeh.setText(Html.fromHtml("<font color=#000000>Type of Vehicle : </font>"+"Car"));
		TextView AC=(TextView)findViewById(R.id.AC);
		AC.setText(Html.fromHtml("<font color=#000000>A.C.,NON A.C. : </font>"+"AC"));
		TextView brandName=(TextView)findViewById(R.id.BrandName);
		brandName.setText(Html.fromHtml("<font color=#000000>Brand Name Of Vehicle : </font>"+"Maruti Swift"));
		TextView NumberPass=(TextView)findViewById(R.id.NumberPass);
		NumberPass.setText(Html.fromHtml("<font color=#000000>Number Of Passenger : </font>"+"2"));
		TextView amount=(TextView)findViewById(R.id.amount);
		amount.setText(Html.fromHtml("<font color=#000000>Advance Amount Paid: </font>"+"Rs 652"));
		TextView payment=(TextView)findViewById(R.id.payment);
		payment.setText(Html.fromHtml("<font color=#000000>Method Of Payment : </font>"+"Card"));
		TextView pickup=(TextView)findViewById(R.id.pickup);
		pickup.setText(Html.fromHtml("<font color=#000000>Pickup location : </font>"+"Jayanagar"));
		TextView destination=(TextView)findViewById(R.id.destination);
		destination.setText(Html.fromHtml("<font color=#000000>Destination Address : </font>"+"Indira Nagar"));
		TextView pickup_date=(TextView)findViewById(R.id.pickup_date);
		pickup_date.setText(Html.fromHtml("<font color=#000000>Pick-up Date : </font>"+"Indira Nagar"));
		TextView pickup_time=(TextView)findViewById(R.id.pickup_time);
		pickup_time.setText(Html.fromHtml("<font color=#000000>Pick-up Time : </font>"+"10:00am"));
		findViewById(R.id.btnActiveRadio).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Started with no extras, and this screen is not finished, so back returns here.
				Intent in = new Intent(AlertDriver.this,DriverLocationActivity.class);
				startActivity(in);
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.alert_driver, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

}

/*
 * Shows a booked passenger's pickup details, all taken from intent extras, and keeps the
 * passenger's email and name in Constant for later screens. The passenger's photo loads on a
 * background thread. Tracking starts by saving ride status "1" and opening DriverLocationActivity
 * with the origin.
 */
package com.evsabex.android.TaxiApplication.Driver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.Util.Constant;

import java.io.InputStream;
import java.net.URL;

public class PickupDetails extends BackPressActivity {
	String origin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pickup_details);

		// The origin is kept only to be passed on when tracking starts.
		origin = getIntent().getStringExtra("origin");

		((TextView) findViewById(R.id.txtheader))
				.setText("Passenger Pickup Details");

		((TextView) findViewById(R.id.NumberPass)).setText((Html
				.fromHtml("<font color=#000000>Number Of Passenger : </font>" + getIntent()
						.getStringExtra("nopass"))));

		((TextView) findViewById(R.id.amount)).setText((Html
				.fromHtml("<font color=#000000>Amount : </font>" + getIntent()
						.getStringExtra("amount"))));

		((TextView) findViewById(R.id.payment)).setText((Html
				.fromHtml("<font color=#000000>Method Of Payment : </font>" + getIntent()
						.getStringExtra("payment"))));

		((TextView) findViewById(R.id.pickup)).setText((Html
				.fromHtml("<font color=#000000>Pickup location : </font>" + getIntent()
						.getStringExtra("pic"))));
		((TextView) findViewById(R.id.destination)).setText((Html
				.fromHtml("<font color=#000000>Destination Address : </font>" + getIntent()
						.getStringExtra("drop"))));
		((TextView) findViewById(R.id.pickup_date)).setText((Html
				.fromHtml("<font color=#000000>Pick-up Date : </font>" + getIntent()
						.getStringExtra("pickDate"))));
		((TextView) findViewById(R.id.pickemail)).setText((Html
				.fromHtml("<font color=#000000>" + getIntent().getStringExtra("email")
						+ "</font>")));
		String email = getIntent().getStringExtra("email");
		String name = getIntent().getStringExtra("name");
		// These globals are overwritten by every pickup opened, so they hold the most recently
		// shown passenger.
		Constant.noncomEmail = email;
		Constant.noncomName = name;
		((TextView) findViewById(R.id.pickmob)).setText((Html
				.fromHtml("<font color=#000000>" + getIntent().getStringExtra("mobno")
						+ "</font>")));
		((TextView) findViewById(R.id.pickname)).setText((Html
				.fromHtml("<font color=#000000>" + getIntent().getStringExtra("name")
						+ "</font>")));
		final String image = getIntent().getStringExtra("image");
		// The image is fetched off the main thread and shown on it once it came. If it fails, the
		// image view stays empty and the error is only logged.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// A missing "image" extra makes the path end in "null". The failed load is
					// then caught below like any other error.
					URL url = new URL(Constant.IMAGE + image);
					final Bitmap bitmap = BitmapFactory.decodeStream((InputStream) url.getContent());
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							((ImageView) findViewById(R.id.pickImage))
									.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		findViewById(R.id.trackOnline).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						SharedPreferences prefs = getSharedPreferences(
								"com.evsabex.android.TaxiApplication", Context.MODE_PRIVATE);
						
						SharedPreferences.Editor edits = prefs.edit();
						// commit writes the status before the next screen starts, so that screen
						// already sees ride status "1".
						edits.putString("COM_NOW_DRIV_RIDE_STATUS", "1");
						edits.commit();
						
						Intent in = new Intent(PickupDetails.this, DriverLocationActivity.class);
						in.putExtra("origin", origin);
						in.putExtra("From", "yes");
						startActivity(in);
					}
				});
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the back key only shows this toast and the details screen stays
		// open.
		Toast.makeText(PickupDetails.this, "Back pressed is disable", Toast.LENGTH_SHORT)
				.show();
	}
}

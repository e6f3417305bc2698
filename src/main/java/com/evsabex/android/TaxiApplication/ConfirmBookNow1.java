/*
 * Shows driver and vehicle details for a book-now ride when started with "from" set to "vehicle",
 * reading the JSON that Constant.gcm_message must already hold. It fills the views, copies fare,
 * driver, route and company values into Constant, and loads the two images on a background thread.
 * The button saves those values under COM_NOW_PASS_* preference keys, marks the ride status "1",
 * and opens LocationActivity in "now" mode. With any other "from" value it only prints the
 * message, and the button does nothing.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.model.JourneyDetails;
import com.bugsense.trace.BugSenseHandler;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class ConfirmBookNow1 extends BackPressActivity {
	String pickupDate;
	String pickupTime;
	private String driverImage;
	private String vehicleImage;
	JourneyDetails journey;
	/**
	 * Kept until the button is pressed, then saved as "payment_method".
	 */
	String payment;
	String type;
	NotificationManager notificationManager;
	float rate;
	Notification myNotification;
	private String origin;
	private String destination;
	private String driverid;
    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_book_now);
		
		BugSenseHandler.initAndStartSession(ConfirmBookNow1.this,
				"YOUR_BUGSENSE_API_KEY");
		((TextView) findViewById(R.id.txtsound)).setVisibility(View.GONE);
		// Read once here and checked again in the click handler, so both follow the same mode.
		type = getIntent().getStringExtra("from");
			
			try {
				if (type.equals("vehicle")) {
					findViewById(R.id.pickdate).setVisibility(View.GONE);
					findViewById(R.id.picktime).setVisibility(View.GONE);
					((TextView) findViewById(R.id.txtheader))
							.setText("Vehicle/Driver Details");
					// If this parse or any later line throws, the outer catch leaves the remaining
					// views unfilled and the images unloaded.
					JSONObject message = new JSONObject(Constant.gcm_message);
					((TextView) findViewById(R.id.compNo))
							.setText("Taxi Company No\n"
									+ message.optString("company_mobile_number"));
					((TextView) findViewById(R.id.DriverName)).setText(message
							.optString("d_Name"));
					((TextView) findViewById(R.id.DriverNo)).setText(message
							.optString("d_MoNo"));
					((TextView) findViewById(R.id.plateNo)).setText(message
							.optString("plateNumber"));
					((TextView) findViewById(R.id.Brand)).setText(message
							.optString("brandName"));
					payment = message.optString("payment");
					vehicleImage = message.optString("vImage");
					driverImage = message.optString("driverImage");
					driverid = message.optString("usrId");
					origin = message.optString("origin");
					destination = message.optString("destination");
					Constant.fare = message.optString("price");
					// optInt gives 0 for a missing or non-numeric rating, and it truncates a
					// fraction, so 4.5 shows as 4 stars. The string round trip turns 4 into "4"
					// and then 4.0f.
					rate = Float.parseFloat(message.optInt("rate")+"");
					((RatingBar) findViewById(R.id.rtbProductRating)).setRating(rate);
					Constant.driverid = driverid;
					Constant.destination = destination;
					Constant.origin = origin;
					Constant.waitingfare = message.optString("waitingfare");
					Constant.companyUserid = message.optString("company_id");
					ImageView vehicleView = (ImageView) findViewById(R.id.imgcar);
					ImageView driverView = (ImageView) findViewById(R.id.driverImg);

					// Both paths are appended to Constant.IMAGE; an empty value yields the bare
					// prefix, which then fails to load and is only logged.
					String vehicleImageUrl = Constant.IMAGE + vehicleImage;
					String driverImageUrl = Constant.IMAGE + driverImage;
					
					// Downloads on a background thread, as Android allows no network on the main
					// thread; the images are set on the main thread. Any failure only logs and
					// leaves the default image.
					new Thread(new Runnable() {
						public void run() {
					try {
					
						URL url = new URL(vehicleImageUrl);
		             	Bitmap bitmap = BitmapFactory.decodeStream((InputStream) url.getContent());
		            	Drawable drawable = new BitmapDrawable(bitmap);
		                runOnUiThread(new Runnable() {
		                	public void run() {
		                		vehicleView.setImageDrawable(drawable);
		                	}
		                });
		                
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						URL url = new URL(driverImageUrl);
						Bitmap bitmap = BitmapFactory.decodeStream((InputStream) url.getContent());
						Drawable drawable = new BitmapDrawable(bitmap);
						runOnUiThread(new Runnable() {
							public void run() {
								driverView.setImageDrawable(drawable);
							}
						});
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
						}
					}).start();
				} else {
					System.out.println(Constant.gcm_message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		findViewById(R.id.btntracking).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only vehicle mode has details to carry forward, so in any other mode the
						// button does nothing.
						if (type.equals("vehicle")) {
							SharedPreferences pref = getSharedPreferences(
									"com.evsabex.android.TaxiApplication",
									MODE_PRIVATE);
							SharedPreferences.Editor edit = pref.edit();
							edit.putString("payment_method", payment);
							// The raw message and the derived values are saved so they outlive
							// Constant, whose fields hold them only in memory.
							edit.putString("COM_NOW_PASS_GCM_MESSAGE",Constant.gcm_message);
							edit.putString("COM_NOW_PASS_FARE",Constant.fare);
							edit.putString("COM_NOW_PASS_DRIVER_ID",Constant.driverid);
							edit.putString("COM_NOW_PASS_DESTINATION",Constant.destination);
							edit.putString("COM_NOW_PASS_ORIGIN",Constant.origin);
							edit.putString("COM_NOW_PASS_WAITING_FARE",Constant.waitingfare);
							edit.putString("COM_NOW_PASS_COMPANY_USER_ID", Constant.companyUserid);
							// ConfirmBookNow checks this key after a ride is accepted for later,
							// and uses it to send the user back to the home screen.
							edit.putString("COM_NOW_PASS_RIDE_STATUS", "1");
							edit.putString("COM_PASS_TYPE", "now");
							edit.commit();
							Intent in = new Intent(ConfirmBookNow1.this,
									LocationActivity.class);
							in.putExtra("origin", origin);
							in.putExtra("destination", destination);
							in.putExtra("type", "now");
							startActivity(in);
							// Finishing removes this screen, so leaving LocationActivity does not
							// return to it.
							finish();

						}
					}
				});
		
	}

	@Override
	public void onBackPressed() {
		// The superclass is not called, so back never closes this screen; the user must use the
		// button.
		Toast.makeText(this, "Back pressed is disable", Toast.LENGTH_SHORT).show();

	}

}

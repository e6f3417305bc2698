/*
 * Shows a passenger's pickup details to a driver from the "details" JSON extra and opens
 * GuestLocationActivity to track the ride. onCreate reads the fields with optString, stores the
 * booking and radio ids in Constant and shared preferences, and loads the passenger photo on a
 * worker thread. The button's handler checks the kept JSON object for a guest id, then sends the
 * route coordinates both as extras and as NON_DRIV_ preferences, marking ride status 1.
 */
package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Company.GuestLocationActivity;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class RideNowDriverImd extends BackPressActivity {
	/**
	 * Set once in onCreate and read by the click handler; absent keys leave them as "".
	 */
	String id, name ,email,pickup,dest,gender,noof,message,pass_img,frlatitude,frlongitude,tolatitude,tolongitude;
	/**
	 * Kept so the click handler can check gestUserId; it stays null if the extra could not be
	 * parsed.
	 */
	JSONObject jb; 

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_ride_now_driver_imd);
	BugSenseHandler.initAndStartSession(RideNowDriverImd.this, Constant.BugSenseID);
	((TextView) findViewById(R.id.txtheader)).setText("Ride Details");
	message = getIntent().getStringExtra("details");
	try {
		SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication",
				MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		jb=new JSONObject(message);
		// optInt gives 0 when book_id is absent or not numeric, so both bookingID and the saved
		// NON_DRIV_BOOK_ID become 0 in that case.
		Constant.bookingID=jb.optInt("book_id");
		name=jb.optString("name");
		email=jb.optString("email");
		pickup=jb.optString("pickup");
		dest=jb.optString("destination");
		pass_img=jb.optString("photo");
		noof=jb.optString("nopass");
		id=jb.optString("gestUserId");
		frlatitude=jb.optString("frlatitude");
		frlongitude=jb.optString("frlongitude");
		tolatitude=jb.optString("tolatitude");
		tolongitude=jb.optString("tolongitude");
		// Constant.RadioId is app-wide state, also written by RideGuestLaterPick from
		// driver_radio_talk_id.
		Constant. RadioId =jb.optString("radio_talk_id");
		edit.putString("NON_DRIV_RAD_ID", ""+jb.optString("radio_talk_id"));
		edit.putString("NON_DRIV_BOOK_ID", ""+jb.optInt("book_id"));
		edit.commit();
		
		((TextView) findViewById(R.id.rideDrivPickemail)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
				+ email));
		((TextView) findViewById(R.id.rideDrivNumberPass)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
				+ noof));
		((TextView) findViewById(R.id.rideDrivpickup)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
				+ pickup));
		((TextView) findViewById(R.id.rideDrivdestination)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
				+ dest));
		((TextView) findViewById(R.id.rideDrivPickname)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
				+ name));
		// Declared final so the worker thread below can capture it.
		final String photo =Constant.IMAGE+pass_img;
		// The photo is fetched off the main thread and set on it. A null bitmap just leaves the
		// image view empty.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				URL url;
				try {
					url = new URL(photo);
					bitmap = BitmapFactory.decodeStream((InputStream) url.getContent());
					// Views may be touched only on the UI thread, so the decoded bitmap is handed
					// back through runOnUiThread; an exception from the fetch means this is never
					// reached.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ImageView image = (ImageView) findViewById(R.id.rideDrivPickImage);
							image.setImageBitmap(bitmap);
						}
					});
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();

	} 
	catch (NullPointerException e) {
		e.printStackTrace();
	}
	catch (Exception e) {
		e.printStackTrace();
	}
	(findViewById(R.id.ridetrackOnline)).setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			try {

				// An empty gestUserId sends "no_id" instead of the guest id and shows a toast
				// after starting the tracker; both paths store the same coordinates and ride
				// status 1.
				if (
						HttpUtils.getValueFromJObj(jb,
						"gestUserId").equals("")) {			
					Intent guest = new Intent(RideNowDriverImd.this,GuestLocationActivity.class);
					guest.putExtra("id", "no_id");
					guest.putExtra("frlat", frlatitude);
					guest.putExtra("frlong", frlongitude);
					guest.putExtra("tolat", tolatitude);
					guest.putExtra("tolong", tolongitude);
					guest.putExtra("FROM", "YES");
					SharedPreferences pref = RideNowDriverImd.this.getSharedPreferences("com.evsabex.android.TaxiApplication",
							MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("NON_DRIV_DRIV_ID", "no_id");
					edit.putString("NON_DRIV_FRLAT", ""+frlatitude);
					edit.putString("NON_DRIV_FRLNG", ""+frlongitude);
					edit.putString("NON_DRIV_TOLAT", ""+tolatitude);
					edit.putString("NON_DRIV_TOLNG", ""+tolongitude);
					edit.putString("NON_DRIV_RIDE_STATUS", "1");
					edit.commit();
					startActivity(guest);
					Toast.makeText(getApplicationContext(), "Sorry Guest Does not belongs to Guide Help", Toast.LENGTH_SHORT).show();
				} else {
					Intent guest = new Intent(RideNowDriverImd.this,GuestLocationActivity.class);
					guest.putExtra("id", id);
					guest.putExtra("frlat", frlatitude);
					guest.putExtra("frlong", frlongitude);
					guest.putExtra("tolat", tolatitude);
					guest.putExtra("tolong", tolongitude);
					guest.putExtra("FROM", "YES");
					SharedPreferences pref = RideNowDriverImd.this.getSharedPreferences("com.evsabex.android.TaxiApplication",
							MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("NON_DRIV_DRIV_ID", ""+id);
					edit.putString("NON_DRIV_FRLAT", ""+frlatitude);
					edit.putString("NON_DRIV_FRLNG", ""+frlongitude);
					edit.putString("NON_DRIV_TOLAT", ""+tolatitude);
					edit.putString("NON_DRIV_TOLNG", ""+tolongitude);
					edit.putString("NON_DRIV_RIDE_STATUS", "1");
					edit.commit();
					startActivity(guest);
				}}catch (Exception e) {
					e.printStackTrace();
				} 
		}
	});
}
@Override
public void onBackPressed() {
	// The back key only shows a toast, so this screen is left through its tracking button.
	Toast.makeText(RideNowDriverImd.this, "Back pressed is disable", Toast.LENGTH_SHORT).show();
}

}

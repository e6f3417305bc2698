/*
 * Shows a booked taxi's driver and vehicle details, read from the JSON string passed in the
 * "details" extra, and hands the ride over to the driver-tracking screen. The radio-talk ids and
 * booking id go both into static fields of Constant and into the app's shared preferences. Two
 * images are loaded on a worker thread and placed in the views on the UI thread. The track button
 * also writes the driver id and both coordinate pairs to preferences, sets the ride status to "1",
 * starts Guest_Track_Driver and closes this screen. The back key is blocked, so that button, or a
 * parse failure, is the way out.
 */
package com.evsabex.android.TaxiApplication.Company;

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

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.Guest_Track_Driver;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.Util.Constant;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class RideDetails extends BackPressActivity {

	/**
	 * Set in onCreate and read later by the track button's listener; each comes from optString, so
	 * a missing key leaves an empty string rather than null.
	 */
	String message,brand,plat,name,mobi,contact,pass_img,veh_img,frlatitude,frlongitude,tolatitude,tolongitude,id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ride_deatils);
		message=getIntent().getStringExtra("details");
		TextView header=(TextView)findViewById(R.id.txtheader);
		header.setText("Taxi Details");
		try
		{
			// A null or malformed "details" extra throws here, and the outer catch then closes the
			// screen, which has nothing to show or track (and whose back button is disabled).
			JSONObject jb=new JSONObject(message);
			// optInt gives 0 when book_id is missing or not numeric, and that 0 is also stored as
			// the text "0" under NON_PASS_BOOK_ID below.
			Constant.bookingID = jb.optInt("book_id"); //book_id
			brand=jb.optString("brand_name");
			plat=jb.optString("plate_number");
			name=jb.optString("drivername");
			mobi=jb.optString("drivermobile");
			contact=jb.optString("company_mobile");
			pass_img = jb.optString("photo");
			veh_img = jb.optString("vehicle_image");
			frlatitude = jb.optString("frlatitude");//frlatitude
			frlongitude = jb.optString("frlongitude");//frlongitude
			tolatitude = jb.optString("tolatitude");//tolatitude
			tolongitude = jb.optString("tolongitude");//tolongitude
			Constant.RadioId = jb.optString("driver_radio_talk_id"); //driver_radio_talk_id
			Constant.Cmpny_RadioId = jb.optString("company_radio_talk_id"); //company_radio_talk_id
			
			// commit writes synchronously, so these ids are saved before the rest of the screen is
			// built.
			SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
			final SharedPreferences.Editor edit = pref.edit();
			edit.putString("NON_PASS_RAD_ID", ""+jb.optString("driver_radio_talk_id"));
			edit.putString("NON_PASS_CMPNY_RAD_ID", ""+jb.optString("company_radio_talk_id"));
			edit.putString("NON_PASS_BOOK_ID", ""+jb.optInt("book_id"));
			edit.commit();
			
			id = jb.optString("driverId");
			TextView txtbrand=(TextView)findViewById(R.id.txtRideBrand);
			txtbrand.setText(Html.fromHtml("<font color=#000000> Vehicle Brand :</font>"+brand));
			TextView txtplate=(TextView)findViewById(R.id.txtRidePlate);
			txtplate.setText(Html.fromHtml("<font color=#000000> Plate No :</font>"+plat));
			TextView txtmobile=(TextView)findViewById(R.id.txtRideMobNo);
			txtmobile.setText(Html.fromHtml("<font color=#000000> Driver&apos;s Mobile No :</font>"+mobi));
			TextView txtcompany=(TextView)findViewById(R.id.txtRideCompany);
			txtcompany.setText(Html.fromHtml("<font color=#000000>Driver&apos;s Company No : </font>"+contact));
			TextView txtname=(TextView)findViewById(R.id.txtRideName);
			txtname.setText(Html.fromHtml("<font color=#000000>Driver&apos; Name:</font>"+name));
			
			// Constant.IMAGE is a prefix for the file names from the JSON; an empty name leaves
			// just the prefix, whose fetch then decides whether the image view is hidden.
			final String photo = Constant.IMAGE + pass_img;
			final String veh = Constant.IMAGE + veh_img;
			// Both images are fetched on a background thread (Android refuses the network on the
			// main thread), so the track button is set at once; if the first fetch throws, the
			// second is not attempted and the visibility rules below do not run.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						URL url=new URL(photo);
						final Bitmap bitmap =BitmapFactory.decodeStream((InputStream)url.getContent());
						url=new URL(veh);
						final Bitmap vehbitmap =BitmapFactory.decodeStream((InputStream)url.getContent());
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// decodeStream returns null for data it cannot decode; the outer
								// image layout is hidden only when both images fail, otherwise
								// each view is hidden or filled on its own.
								if(vehbitmap==null && bitmap==null){
									findViewById(R.id.imglay).setVisibility(View.GONE);
								}
								if(vehbitmap==null){
									findViewById(R.id.imgridedriv).setVisibility(View.GONE);
								}
								else{
								ImageView riderImg=(ImageView)findViewById(R.id.imgridedriv);
								riderImg.setImageBitmap(vehbitmap);
								}
								if(bitmap==null){
									findViewById(R.id.imgridepass).setVisibility(View.GONE);
								}else{
								ImageView passImg=(ImageView)findViewById(R.id.imgridepass);
								passImg.setImageBitmap(bitmap);
								}
							}
						});
				
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			
			// The listener reads id and the coordinate fields, which were all assigned earlier in
			// this try block, so any click sees the parsed values.
			findViewById(R.id.btntrack).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent guest = new Intent(RideDetails.this, Guest_Track_Driver.class);
					guest.putExtra("id", id);
					guest.putExtra("frlat", frlatitude);
					guest.putExtra("frlong", frlongitude);
					guest.putExtra("tolat", tolatitude);
					guest.putExtra("tolong", tolongitude);
					guest.putExtra("FROM", "YES");
					
					// The same values sent as intent extras are also written to preferences,
					// together with a ride status of "1", before the tracking screen starts.
					SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication",
							MODE_PRIVATE);
					final SharedPreferences.Editor edit = pref.edit();
					edit.putString("NON_PASS_DRIV_ID", "" + id);
					edit.putString("NON_PASS_FRLAT", "" + frlatitude);
					edit.putString("NON_PASS_FRLNG", "" + frlongitude);
					edit.putString("NON_PASS_TOLAT", "" + tolatitude);
					edit.putString("NON_PASS_TOLNG", "" + tolongitude);
					edit.putString("NON_PASS_RIDE_STATUS", "1");
					edit.commit();
					
					startActivity(guest);
					// Finishing removes this screen from the back stack, so going back from
					// tracking does not return here.
					finish();
					
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			finish();
		}
		
		
	}
	/**
	 * super is not called, so the back key only shows a toast and never closes the screen.
	 */
	@Override
	public void onBackPressed() {
        Toast.makeText(this, "Back pressed is disable", Toast.LENGTH_SHORT).show();
    }

}

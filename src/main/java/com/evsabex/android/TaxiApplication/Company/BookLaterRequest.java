/*
 * Shows a later-booking request built from the intent's details and passdetails JSON strings and,
 * when Continue is tapped, reports the booking as accepted to the server. onCreate reads the
 * extras. For the GCM type it first deletes the stored row that matches the ids extra. It then
 * calls jsonParser, which fills a JourneyDetails for the labels and also sets payment_master_id,
 * passID, vehicleID and Bookid. The notify task later reads those fields and msg, so jsonParser
 * must have run before Continue is tapped.
 */
package com.evsabex.android.TaxiApplication.Company;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.ImageLoader;
import com.evsabex.android.TaxiApplication.Util.TaxiDb;
import com.evsabex.android.TaxiApplication.model.JourneyDetails;
import com.evsabex.httputil.HttpUtils;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookLaterRequest extends BackPressActivity {
	/**
	 * msg and passdetails hold the raw JSON extras; payment_master_id and Bookid, like passID and
	 * vehicleID below, are set by jsonParser and read by notify when it posts.
	 */
	String msg, passdetails, payment_master_id, Bookid,ids;
	int passID, vehicleID;
	TaxiDb db;
	String type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advance_booking);
		((TextView) findViewById(R.id.txtheader))
				.setText("Book A Ride Later");
		Intent in = getIntent();
		if (in != null) {
			type = getIntent().getStringExtra("type");
			// Only the GCM path keeps ids, which is matched below against the stored rows.
			if(type.equals("GCM")){
				msg = getIntent().getStringExtra("details");
				passdetails = getIntent().getStringExtra("passdetails");
				ids = getIntent().getStringExtra("ids");
			}else{
				msg = getIntent().getStringExtra("details");
				passdetails = getIntent().getStringExtra("passdetails");
			}
		}
		// Walks every stored contact row and deletes the one whose column 3 text equals ids,
		// passing ids parsed as an int to deleatPdetails2. If column 3 is null or ids is not
		// numeric, the inner try only logs the error and the loop moves on to the next row.
		if(type.equals("GCM")){
			try {
			db = TaxiDb.getInstance(this);
			Cursor cs = db.getAllContacts();
			if (cs != null && cs.getCount() > 0) {

				if (cs.moveToFirst()) {
					do {
						try {
							String storedIds = cs.getString(3);
							if (storedIds.equals(ids)) {

								int rowId = Integer.parseInt(ids);

								db.deleatPdetails2(rowId);
							}
						} catch (Exception e) {

							e.printStackTrace();
						}

					} while (cs.moveToNext());
				}

			}
			
			} catch (CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		}
		
		

		// Parsing runs before any label is set; if it fails partway, the returned JourneyDetails
		// holds only the values set before the failure.
		JourneyDetails journey = jsonParser(msg, passdetails);
		((TextView) findViewById(R.id.passName)).setText(journey.getPass_name());
		((TextView) findViewById(R.id.phone)).setText(journey.getPass_mobile_no());
		((TextView) findViewById(R.id.emailid)).setText(journey.getPass_email());
		((TextView) findViewById(R.id.type_of_vehicle)).setText(Html
				.fromHtml("<font color=#000000>Type of Vehicle : </font>"
						+ journey.getTypeOfVehicle()));
		((TextView) findViewById(R.id.AC)).setText(Html
				.fromHtml("<font color=#000000>A.C.,NON A.C. : </font>"
						+ journey.getMode()));

		((TextView) findViewById(R.id.BrandName)).setText(Html
				.fromHtml("<font color=#000000>Brand Name Of Vehicle : </font>"
						+ journey.getBrand_name()));

		((TextView) findViewById(R.id.NumberPass))
				.setText(Html
						.fromHtml("<font color=#000000>Number Of Passenger : </font>"
								+ journey.getNoofpassenger()));

		((TextView) findViewById(R.id.amount)).setText(Html
				.fromHtml("<font color=#000000>Amount : </font>" + journey.getPrice()));

		((TextView) findViewById(R.id.payment))
				.setText(Html
						.fromHtml("<font color=#000000>Method Of Payment : </font>"
								+ journey.getMethodofpayment()));

		((TextView) findViewById(R.id.pickup)).setText(Html.fromHtml("<font color=#000000>Pickup location : </font>"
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
		String url = journey.getPass_imgurl();
		// The text "null" is skipped as well, because optString can return it for a JSON null
		// value.
		if (url != null && !url.equals("null")) {
			ImageView profilepic = (ImageView) findViewById(R.id.img);
			ImageLoader img_load = new ImageLoader(this);
			// The stored path is relative and is prefixed with Constant.IMAGE to form the full
			// address.
			String imageUrl = Constant.IMAGE + url;
			img_load.DisplayImage(imageUrl, profilepic);
		}
		
		findViewById(R.id.reminder).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Each tap starts a new notify task. The wait dialog it shows cannot be cancelled
				// and stays up until onPostExecute.
				new notify().execute();
				
			}
		});

	}

	/**
	 * Fills the vehicle, pickup, drop and price fields from msg, and the passenger fields from the
	 * first element of the passdetails array. It also stores the ids that notify needs later. The
	 * payment method is set to Card whatever the input says. getInt for passId and vehicleID, and
	 * getString for type, throw when the key is absent. Both handlers only log the error, so every
	 * field after the failing one stays unset and the partly filled object is returned.
	 */
	private JourneyDetails jsonParser(String msg, String passdetails) {
		JourneyDetails journey = new JourneyDetails();
		try {
			JSONObject obj = new JSONObject(msg);
			journey.setTypeOfVehicle(obj.optString("vehicleTypeName"));
			journey.setPickupTime(obj.optString("pickup_time"));
			journey.setPickupdate(obj.optString("pickup_date"));
			journey.setPickUpaddress(obj.optString("pickup_address"));
			journey.setDropAddress(obj.optString("drop_address"));
			journey.setNoofpassenger(obj.optInt("passenger_capacity"));
			journey.setBrand_name(obj.optString("brand_name"));
			journey.setMethodofpayment("Card");
			journey.setMode(obj.optString("mode"));
			journey.setPrice(obj.optString("price"));
			payment_master_id = obj.optString("payment_master_id");
			passID = obj.getInt("passId");
			vehicleID = obj.getInt("vehicleID");
			JSONArray jarr = new JSONArray(passdetails);
			System.out.println(jarr);
			obj = jarr.getJSONObject(0);
			// A type of ebs takes the name from pasName; any other type requires user_name.
			if (obj.getString("type").equals("ebs")) {
				journey.setPass_name(obj.optString("pasName"));
			} else {
				journey.setPass_name(obj.getString("user_name"));
			}
			journey.setPass_mobile_no(obj.optString("user_mobile_number"));
			journey.setPass_imgurl(obj.optString("image_path"));
			journey.setPass_email(obj.optString("user_email"));
			// The book id is kept both in Constant.bookingID and, as text, in Bookid. A missing
			// bookId gives 0 through optInt, so Bookid becomes "0".
			Constant.bookingID = obj.optInt("bookId");
			Bookid = ""+obj.optInt("bookId");

		} catch (JSONException e) {

			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return journey;
	}
	/**
	 * Runs two posts off the main thread while a wait dialog is shown. The first is the accept
	 * call, with msg rewritten to carry notify 11 and the book id. The second links
	 * payment_master_id to the book id. Both server replies are only printed.
	 */
	private class notify extends AsyncTask<Void, Void, Void>
	{

		Dialog dialog;
		@Override
		protected void onPreExecute() {
			dialog = new Dialog(BookLaterRequest.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			JSONObject obj;
			try {
				obj = new JSONObject(msg);
				 // msg is rewritten so that the posted traveldetails carry notify 11 and the book
				 // id as a string. If msg is not valid JSON, the original text is posted
				 // unchanged.
				 obj.remove("notify");
				 obj.put("notify", 11);
				 obj.put("bookId", Bookid);
				 msg = obj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("vehicleID", "" + vehicleID);
			pairs.put("passId", "" + passID);
			pairs.put("task", "booklateraccepted");
			pairs.put("traveldetails", msg);
			// The second post runs whatever the first one returned.
			String str = HttpUtils.doPost(pairs, Constant.REGISTER_API);
			System.out.println(str);
			pairs = new HashMap<String,String>();
			pairs.put("task","paymentMasterUpdateBookId");
			pairs.put("bookId",""+Bookid);
			pairs.put("payment_master_id", payment_master_id);
			str=HttpUtils.doPost(pairs, Constant.REGISTER_API);
			System.out.println(""+str);
			
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			try {
				ConnectionDetector cd = new ConnectionDetector(BookLaterRequest.this);
				// Connectivity is checked after the accept call has been sent. When offline, the
				// screen remains open, so that Continue can be tapped again.
				if(dialog!=null)
					dialog.dismiss();
				if(cd.isConnectingToInternet())
				{
					// On success the home screen is started with CLEAR_TOP, which removes any
					// activities above an existing home screen instance, and this screen finishes.
					Toast.makeText(BookLaterRequest.this, "Your Order is Notified to Driver and Passenger", Toast.LENGTH_SHORT).show();
					Intent in = new Intent(BookLaterRequest.this,CompanyHomeScreen.class);
					in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(in);
					finish();
				}
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
		
	}
	/**
	 * The back key only shows a toast, so the only way this screen finishes is the connected path
	 * in notify's onPostExecute.
	 */
	@Override
	public void onBackPressed() {
		Toast.makeText(this, "Back pressed is disable", Toast.LENGTH_SHORT).show();
	}
}

/*
 * Shows a driver the confirmed advance booking built from two JSON extras: "details" holds the
 * journey and "passdetails" the passenger and vehicle data, both merged into one JourneyDetails.
 * jsonParser also fills pickupDate, pickupTime and radioId, which the reminder button later needs.
 * That button stores the journey in TaxiDb, schedules up to four wake-up broadcasts to
 * BootReceiver before pickup and then leaves. Where it goes depends on a saved ride status and the
 * company type.
 */
package com.evsabex.android.TaxiApplication.Driver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.NonCommHome;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.BootReceiver;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.ImageLoader;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.Util.TaxiDb;
import com.evsabex.android.TaxiApplication.model.JourneyDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvanceBooking extends BackPressActivity 
{
	String passdetails;
	String details;
	JourneyDetails journey;
	/**
	 * The reminder listener parses pickupDate and pickupTime joined by a space with the pattern
	 * "MM/dd/yyyy hh:mm a".
	 */
	String pickupDate;
	String pickupTime;
	private String radioId;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advance_booking);
		details=getIntent().getStringExtra("details");
		passdetails=getIntent().getStringExtra("passdetails");
		// Must run before setView and before any click, since it sets the pickup fields and
		// radioId as side effects.
		journey=jsonParser(passdetails, details);
		setView(journey);
		findViewById(R.id.reminder).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{
				TaxiDb db = TaxiDb.getInstance(AdvanceBooking.this);
				// The returned row id is sent to BootReceiver as RowID, and alarms are scheduled
				// only when it is above 0.
				long id = db.insertPassangerReminder(journey);
				
				SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a",Locale.US);
				// Using the default zone reads the pickup as local device time.
				formatter.setTimeZone(TimeZone.getDefault());
				Date date = null;
				try {
					// On a parse failure date stays null, so each later date.getTime() throws a
					// NullPointerException that is caught, and no alarm is set.
					date = formatter.parse(pickupDate+" "+pickupTime);
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
				AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				Intent intent = new Intent(AdvanceBooking.this,BootReceiver.class);
				intent.setAction("ALARM");
				intent.putExtra("type", "1");
				intent.putExtra("RowID", id);
				intent.putExtra("passRadioId", radioId);
				// Offset in milliseconds before pickup: 3600000 is 60 minutes, 2700000 is 45,
				// 1800000 is 30 and 900000 is 15.
				long startTime = 0;
				// reminders at 60, 45, 30 and 15 minutes before pickup
				for(int i=0;i<4;i++){
					// The same Intent is changed on each pass, so extras pile up: the last alarm
					// carries Duration 3 and LastAlarm true.
					switch(i){
					case 0:
						startTime = 3600000;
						intent.putExtra("Duration", 0);
						break;
					case 1:
						intent.putExtra("Duration", 1);
						startTime = 2700000;					//45
						break;
					case 2:
						intent.putExtra("Duration", 2);
						startTime = 1800000;					//30
						break;
					case 3:
						intent.putExtra("Duration", 3);
						intent.putExtra("LastAlarm", true);		
						startTime = 900000;						//15
					}
					// The request code comes from the current time and the pass, so that each
					// PendingIntent is distinct and FLAG_CANCEL_CURRENT cancels none of this loop's.
					// Each alarm gets a copy of the intent as it stands at this pass.
					PendingIntent pendingIntent = PendingIntent.getBroadcast(AdvanceBooking.this, (int)System.currentTimeMillis() + i,new Intent(intent), PendingIntent.FLAG_CANCEL_CURRENT);
					if(id>0){
						try{
							// An alarm is set only if pickup is further away than its offset. For
							// example, with pickup 40 minutes ahead (2400000 ms) the 60 and 45
							// minute alarms are skipped, and alarms fire 30 and 15 minutes before
							// pickup.
							if(date.getTime() - System.currentTimeMillis() > startTime)
								alarm.set(AlarmManager.RTC_WAKEUP, date.getTime()-startTime, pendingIntent);
						}catch(NullPointerException nullEx){
							nullEx.printStackTrace();
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}
				// Back to the home screen once, after all four reminders are set.
					int companytype=SaveSharedPreference.getCompanyType(AdvanceBooking.this);	
					
					SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication",
							MODE_PRIVATE);
					// A non-empty COM_DRIV_RIDE_STATUS just closes this screen and returns to
					// whatever is beneath it. Otherwise company type 2 opens NonCommHome and any
					// other type opens DriverHome.
					String status = pref.getString("COM_DRIV_RIDE_STATUS", "");
					if(status!=null && !status.equals(""))
					finish();
					else{
					if(companytype==2)
					{
						Intent in=new Intent(AdvanceBooking.this,NonCommHome.class);
						startActivity(in);
						finish();
					}
					else
					{
						Intent in=new Intent(AdvanceBooking.this,DriverHome.class);
						startActivity(in);
						finish();
					}
				}
			
			}
		});
	}
	/**
	 * Fills the labels from the parsed journey; the payment method is always shown as "Card". The
	 * passenger photo is loaded only when its name is not null, not empty and not the text "null".
	 */
	private void setView(JourneyDetails journey) 
	{
		TextView header=(TextView)findViewById(R.id.txtheader);
		header.setText("Advance Booking confirmed");
		TextView name=(TextView)findViewById(R.id.passName);
		name.setText(journey.getPass_name());
		TextView phone=(TextView)findViewById(R.id.phone);
		phone.setText(journey.getPass_mobile_no());
		TextView email=(TextView)findViewById(R.id.emailid);
		email.setText(journey.getPass_email());
		TextView typeofVeh=(TextView)findViewById(R.id.type_of_vehicle);
		typeofVeh.setText(Html.fromHtml("<font color=#000000>Type of Vehicle : </font>"+journey.getTypeOfVehicle()));
		TextView AC=(TextView)findViewById(R.id.AC);
		AC.setText(Html.fromHtml("<font color=#000000>A.C.,NON A.C. : </font>"+journey.getMode()));
		TextView brandName=(TextView)findViewById(R.id.BrandName);
		brandName.setText(Html.fromHtml("<font color=#000000>Brand Name Of Vehicle : </font>"+journey.getBrand_name()));
		TextView NumberPass=(TextView)findViewById(R.id.NumberPass);
		NumberPass.setText(Html.fromHtml("<font color=#000000>Number Of Passenger : </font>"+journey.getNoofPass()));
		TextView amount=(TextView)findViewById(R.id.amount);
		amount.setText(Html.fromHtml("<font color=#000000>Amount : </font>"+journey.getPrice()));
		TextView payment=(TextView)findViewById(R.id.payment);
		payment.setText(Html.fromHtml("<font color=#000000>Method Of Payment : </font>"+"Card"));
		TextView pickup=(TextView)findViewById(R.id.pickup);
		pickup.setText(Html.fromHtml("<font color=#000000>Pickup location : </font>"+journey.getPickUpaddress()));
		TextView destination=(TextView)findViewById(R.id.destination);
		destination.setText(Html.fromHtml("<font color=#000000>Destination Address : </font>"+journey.getDropAddress()));
		TextView pickup_date=(TextView)findViewById(R.id.pickup_date);
		pickup_date.setText(Html.fromHtml("<font color=#000000>Pick-up Date : </font>"+journey.getPickupdate()));
		TextView pickup_time=(TextView)findViewById(R.id.pickup_time);
		pickup_time.setText(Html.fromHtml("<font color=#000000>Pick-up Time : </font>"+journey.getPickupTime()));
		String ImgUrl=journey.getPass_imgurl();
		if(!(ImgUrl == null || ImgUrl.equals("null") || ImgUrl.equals("")))
		{
			ImageView profilepic=(ImageView)findViewById(R.id.img);
			ImageLoader img_load=new ImageLoader(this);
			String imageUrl=Constant.IMAGE+ImgUrl;
			img_load.DisplayImage(imageUrl, profilepic);
		}
	}
	/**
	 * Optional fields use opt calls; passId, passenger_capacity and companyNubmer use get calls,
	 * which throw JSONException when missing. The catch then returns the journey filled only up to
	 * that key. Because pickupDate and pickupTime are set first, reminders can still be scheduled.
	 */
	private JourneyDetails jsonParser(String passDetails,String journeyDetails)
	{
		JourneyDetails journey=new JourneyDetails();
		try
		{
			JSONObject jb=new JSONObject(journeyDetails);
			pickupDate = jb.optString("pickup_date");
			pickupTime = jb.optString("pickup_time"); 
			journey.setPickUpaddress(jb.optString("pickup_address"));
			journey.setPickupdate(pickupDate);
			journey.setPickupTime(pickupTime);
			journey.setPassID(jb.getInt("passId"));
			journey.setTypeOfVehicle(jb.optString("vehicleTypeName"));
			journey.setDropAddress(jb.optString("drop_address"));
			journey.setBrand_name(jb.optString("brand_name"));
			journey.setMode(jb.optString("mode"));
			journey.setOrigin(jb.optString("origin"));
			journey.setDesination(jb.optString("destination"));
			journey.setNoofpassenger(jb.getString("passenger_capacity"));
			journey.setBookid(jb.optString("bookId"));
			journey.setPrice(""+jb.optString("price"));
			journey.setPass_name(jb.optString("passengerName"));
			radioId = jb.optString("passRadioID");
			journey.setPassRadioID(radioId);
			// The same variable is reused for the passenger JSON once the journey fields are read.
			jb=new JSONObject(passDetails);
			journey.setVehicleImg(jb.optString("vimage"));
			journey.setCompanyNo(jb.getString("companyNubmer"));
			journey.setPlateNo(jb.optString("plateNo"));
			journey.setPass_imgurl(jb.optString("passengerImage"));
			journey.setPass_mobile_no(jb.optString("passengerMobile"));
			journey.setPass_email(jb.optString("passengerEmail"));
			journey.setDriverNo(jb.optString("drivermobile"));
			// The value "1" matches the "type" extra the reminder listener sends to BootReceiver.
			journey.setAlarmType("1");
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
		}
			
		return journey;
	}
}

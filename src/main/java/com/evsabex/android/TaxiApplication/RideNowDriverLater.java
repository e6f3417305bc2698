/*
 * Shows a passenger's booking to a driver in one of two modes, chosen by the "type" extra. With
 * type "1" it is a reminder: it loops a bundled sound, reads the booking JSON from "msg", and
 * stores the booking and radio ids in Constant and in shared preferences. Its button then either
 * closes the screen or, on the last reminder, opens GuestLocationActivity with the trip
 * coordinates. With any other type it reads the booking from "details", and its button schedules
 * up to four broadcast alarms to BootReceiver before pickup, records each in TaxiDb, and returns
 * to NonComDriver. The fields filled in onCreate are the ones the click handler reads, so they are
 * set before any click can happen.
 */
package com.evsabex.android.TaxiApplication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Company.GuestLocationActivity;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.BootReceiver;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.Util.TaxiDb;
import com.evsabex.android.TaxiApplication.model.JourneyDetails;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RideNowDriverLater extends BackPressActivity {
	
	/**
	 * Only created in reminder mode and left null otherwise; onDestroy stops and releases it when
	 * it is set.
	 */
	MediaPlayer player;
	String name,email,pickup;
	/**
	 * Booking values parsed from the JSON in onCreate. The click handler passes the coordinates
	 * on, and whether id is empty decides which guest branch runs.
	 */
	String gender,message,type,id,frlatitude,frlongitude,tolatitude,tolongitude;
	JourneyDetails journey,journeyDetails;
	/**
	 * pickupdate and pickuptime are joined and parsed in the click handler to time the alarms.
	 */
	String dest,pickupdate,pickuptime,noof,pass_img;
	long id1;
	/**
	 * True only when the launching intent carries LastAlarm. It picks the button label, and the
	 * click handler reads that label to choose between closing and tracking.
	 */
	boolean lastAlarm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ride_now_driver_later);
		
		BugSenseHandler.initAndStartSession(RideNowDriverLater.this, "YOUR_BUGSENSE_API_KEY");

		Intent in = getIntent();
		
		type = in.getStringExtra("type");
		
		// Reminder mode. Any other type value is handled as a new booking to accept.
		if(type.equals("1"))
		{
			
			((Button)findViewById(R.id.ridelatertrackOnline)).setText("Track On Map");
			
			// A missing extra reads as false, so such reminders get the Ok button.
			lastAlarm = in.getBooleanExtra("LastAlarm", false);
			
			String msg = in.getStringExtra("msg");
			
			((TextView)findViewById(R.id.txtalarmridenowdriver)).setText("REMINDER");
			((TextView)findViewById(R.id.txtheader)).setText("Sound Alert");
			
			try
			{
				// The reminder sound loops until the button is pressed or the activity is
				// destroyed. If setup fails, player may be created but never started.
				player = new MediaPlayer();
				AssetFileDescriptor descriptor = getAssets().openFd("sample.mp3");
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());

				descriptor.close();
				player.prepare();
				player.setLooping(true);
				player.start();	
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(lastAlarm)
			{
				((Button)findViewById(R.id.ridelatertrackOnline)).setText("Track On Map");
				
				// Records in preferences that the last reminder was shown and sets the ride status
				// to 1, before the booking JSON is parsed.
				SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication",MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("NON_DRIV_LAST_ALARM", "true");
				edit.putString("NON_DRIV_RIDE_STATUS", "1");
				edit.commit();
				
			}
			else
			{
				((Button)findViewById(R.id.ridelatertrackOnline)).setText("Ok");
			}
			
			try
			{
				// A malformed msg lands in the JSONException catch, leaving Constant's ids and the
				// views as they were.
				JSONObject jb = new JSONObject(msg);
				
				// Kept in static Constant fields so other screens, such as SelectPlan's modify
				// request, work on this booking. optInt gives 0 when book_id is missing.
				Constant.bookingID = jb.optInt("book_id");
				Constant.RadioId = jb.optString("radio_talk_id");
				
				SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("NON_DRIV_RAD_ID", ""+jb.optString("radio_talk_id"));
				edit.putString("NON_DRIV_BOOK_ID", ""+jb.optInt("book_id"));
				edit.commit();
								
				name = HttpUtils.getValueFromJObj(jb, "name");
				email = HttpUtils.getValueFromJObj(jb, "email");
				pickup = HttpUtils.getValueFromJObj(jb, "pickup");
				dest = HttpUtils.getValueFromJObj(jb, "destination");
				
				pass_img = HttpUtils.getValueFromJObj(jb, "photo");
		 		noof = HttpUtils.getValueFromJObj(jb, "nopass");
				
				pickupdate = HttpUtils.getValueFromJObj(jb, "pickupDate");
				pickuptime = HttpUtils.getValueFromJObj(jb, "pickupTime");
				frlatitude = HttpUtils.getValueFromJObj(jb, "frlatitude");
				frlongitude = HttpUtils.getValueFromJObj(jb, "frlongitude");
				tolatitude = HttpUtils.getValueFromJObj(jb, "tolatitude");
				tolongitude = HttpUtils.getValueFromJObj(jb, "tolongitude"); 
				// An empty gestUserId later sends the tracking screen "no_id" instead of a guest
				// id.
				this.id = HttpUtils.getValueFromJObj(jb, "gestUserId");
				
				((TextView)findViewById(R.id.rideDrivPickemaillater)).setText(Html.fromHtml("<font color=#000000></font>" + email));
				((TextView)findViewById(R.id.rideDrivNumberPasslater)).setText(Html.fromHtml("<font color=#000000></font>" + noof));
				((TextView)findViewById(R.id.rideDrivpickuplater)).setText(Html.fromHtml("<font color=#000000></font>" + pickup));
				((TextView)findViewById(R.id.rideDrivdestinationlater)).setText(Html.fromHtml("<font color=#000000></font>" + dest));
								
				((TextView)findViewById(R.id.rideDrivPicknamelater)).setText(Html.fromHtml("<font color=#000000></font>" + name));
				((TextView)findViewById(R.id.rideDrivPickupdatelater)).setText(Html.fromHtml("<font color=#000000></font>" + pickupdate));
				((TextView)findViewById(R.id.rideDrivpPickupTimelater)).setText(Html.fromHtml("<font color=#000000></font>" + pickuptime));
				
				// The photo value is appended to Constant.IMAGE to form the download URL.
				final String photo = Constant.IMAGE + pass_img;
				
				showPhoto(photo);
				
			}
			
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			
			catch(NullPointerException e)
			{
				e.printStackTrace();
			}
			
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
		else
		{
			((TextView)findViewById(R.id.txtalarmridenowdriver)).setVisibility(View.GONE);
			
			// Accept mode: the booking comes in the details extra instead of msg, and no sound is
			// played.
			message = in.getStringExtra("details");
			
			((Button)findViewById(R.id.ridelatertrackOnline)).setText("Accept and Remind");	
			// Parses the same JSON into a JourneyDetails. As a side effect it also sets pickupdate
			// and pickuptime, which the lines below set again.
			journey = jsonParser(message);
			
			try {
				JSONObject jb = new JSONObject(message);
				
				name = HttpUtils.getValueFromJObj(jb, "name");
				email = HttpUtils.getValueFromJObj(jb, "email");
				pickup = HttpUtils.getValueFromJObj(jb, "pickup");
				dest = HttpUtils.getValueFromJObj(jb, "destination");
				
				pass_img = HttpUtils.getValueFromJObj(jb, "photo");
		 		noof = HttpUtils.getValueFromJObj(jb, "nopass");
				
				pickupdate = HttpUtils.getValueFromJObj(jb, "pickupDate");
				pickuptime = HttpUtils.getValueFromJObj(jb, "pickupTime");
				frlatitude = HttpUtils.getValueFromJObj(jb, "frlatitude");
				frlongitude = HttpUtils.getValueFromJObj(jb, "frlongitude");
				tolatitude = HttpUtils.getValueFromJObj(jb, "tolatitude");
				tolongitude = HttpUtils.getValueFromJObj(jb, "tolongitude"); 
				this.id = HttpUtils.getValueFromJObj(jb, "gestUserId");
				
				((TextView)findViewById(R.id.rideDrivPickemaillater)).setText(Html.fromHtml("<font color=#000000></font>" + email));
				((TextView)findViewById(R.id.rideDrivNumberPasslater)).setText(Html.fromHtml("<font color=#000000></font>" + noof));
				((TextView)findViewById(R.id.rideDrivpickuplater)).setText(Html.fromHtml("<font color=#000000></font>" + pickup));
				((TextView)findViewById(R.id.rideDrivdestinationlater)).setText(Html.fromHtml("<font color=#000000></font>" + dest));
								
				((TextView)findViewById(R.id.rideDrivPicknamelater)).setText(Html.fromHtml("<font color=#000000></font>" + name));
				((TextView)findViewById(R.id.rideDrivPickupdatelater)).setText(Html.fromHtml("<font color=#000000></font>" + pickupdate));
				((TextView)findViewById(R.id.rideDrivpPickupTimelater)).setText(Html.fromHtml("<font color=#000000></font>" + pickuptime));
				
				final String photo = Constant.IMAGE + pass_img;
				
				showPhoto(photo);
				
			} 
			
			catch (JSONException e) 
			{
				e.printStackTrace();
			} 
			
			catch(NullPointerException e)
			{
				e.printStackTrace();
			}
			
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
		((Button)findViewById(R.id.ridelatertrackOnline)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// The stop on the first lines only applies in reminder mode, because player is null in
				// the other mode.
				Intent launch = getIntent();
				if(launch != null)
				{
					String type = launch.getStringExtra("type");
					
					if(type.equals("1"))
					{
						if(player.isPlaying())
						{
							player.stop();
						}						
					}
				}
				
				// This is the type field read in onCreate, not the local one above, which is
				// scoped to its if block.
				if(type.equals("1"))
				{					
					// The label set in onCreate carries the mode: Ok for an ordinary reminder,
					// Track On Map for the last one.
					String label = ((Button)findViewById(R.id.ridelatertrackOnline)).getText().toString().trim();
					
					if(label.equals("Ok"))
					{
						finish();
					}
					else
					{
						// With no guest id, the tracking screen still opens with the coordinates
						// but receives no_id, and a toast says the guest is not linked.
						if(id.equals(""))
						{
							Intent guest = new Intent(RideNowDriverLater.this,GuestLocationActivity.class);
							guest.putExtra("id", "no_id");
							guest.putExtra("frlat",frlatitude);
							guest.putExtra("frlong",frlongitude);
							guest.putExtra("tolat", tolatitude);
							guest.putExtra("tolong",tolongitude);
							guest.putExtra("FROM", "YES");
							
							// Writes the tracking target to preferences as well as to the intent
							// extras.
							SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
							SharedPreferences.Editor edit = pref.edit();
							edit.putString("NON_DRIV_DRIV_ID", "no_id");
							edit.putString("NON_DRIV_FRLAT", ""+frlatitude);
							edit.putString("NON_DRIV_FRLNG", ""+frlongitude);
							edit.putString("NON_DRIV_TOLAT", ""+tolatitude);
							edit.putString("NON_DRIV_TOLNG", ""+tolongitude);
							edit.commit();
							
							startActivity(guest);
							Toast.makeText(getApplicationContext(), "Sorry Guest Does not belongs to Guide Help", Toast.LENGTH_SHORT).show();
							finish();
							
						}
						else
						{
							Log.e("userid",""+id);
							Intent guest = new Intent(RideNowDriverLater.this,GuestLocationActivity.class);
							guest.putExtra("id", id);
							guest.putExtra("frlat",frlatitude);
							guest.putExtra("frlong",frlongitude);
							guest.putExtra("tolat", tolatitude);
							guest.putExtra("tolong",tolongitude);
							guest.putExtra("FROM", "YES");
							
							SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
							SharedPreferences.Editor edit = pref.edit();
							edit.putString("NON_DRIV_DRIV_ID", ""+id);
							edit.putString("NON_DRIV_FRLAT", ""+frlatitude);
							edit.putString("NON_DRIV_FRLNG", ""+frlongitude);
							edit.putString("NON_DRIV_TOLAT", ""+tolatitude);
							edit.putString("NON_DRIV_TOLNG", ""+tolongitude);
							edit.commit();
							
							startActivity(guest);
							finish();
							
						}
					}
					
				}
				else
				{
					// Accept branch: turns the pickup time into four reminder alarms.
					TaxiDb db = TaxiDb.getInstance(RideNowDriverLater.this);
					
					// Pickup date and time must read as MM/dd/yyyy followed by hh:mm and AM or PM,
					// in the device's time zone. Other text fails to parse, and date stays null.
					SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
					formatter.setTimeZone(TimeZone.getDefault());
					
					Date date = null;
					
					try
					{
						date = formatter.parse(pickupdate+" "+pickuptime);
						System.out.println(date);
					}
					catch(ParseException e)
					{
						e.printStackTrace();
					}
					
					AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
					
					// One base intent is reused for all four passes, with each pass overwriting
					// Duration. Every PendingIntent takes its own copy.
					Intent intent = new Intent(RideNowDriverLater.this,BootReceiver.class);
					intent.setAction("ALARM");
					intent.putExtra("type", "6");
					intent.putExtra("RowID", 0);
					intent.putExtra("msg", message);
					
					// islast stays false until the last pass. So LastAlarm is only in the copy for
					// the 15-minute alarm, and the database rows store false for the first three.
					boolean islast = false;
					
					long time = 0; 
					
					// Four lead times before pickup, 60, 45, 30 and 15 minutes, identified by
					// Duration 0 to 3.
					for(int i = 0 ; i < 4 ; i++)
					{
						
						switch(i)
						{
							case 0:
							{
								intent.putExtra("Duration", 0);
								
								time = 60 * 60  * 1000;
								
								break;
							}
							
							case 1:
							{
								intent.putExtra("Duration", 1);
								
								time = 45 * 60  * 1000;
								
								break;
							}
							
							case 2:
							{
								intent.putExtra("Duration", 2);
								
								time = 30 * 60 * 1000;
								
								break;
							}
							
							case 3:
							{
								intent.putExtra("Duration", 3);
								islast = true;
								intent.putExtra("LastAlarm", islast);
								time = 15 * 60 * 1000;
								
								break;
							}
								
							
						}
						
						// Each reminder is recorded in TaxiDb first. A row id of 0 or less skips
						// scheduling that one.
						long rowId = db.insert_Non_Com_Alarm_Details("6", message, pickupdate, pickuptime, ""+i, ""+islast);
						
						if(rowId > 0)
						{
							
							// The request code comes from the current time and the pass, so each alarm
							// gets its own PendingIntent, with a copy of the intent as it stands at this
							// pass: reusing one code with FLAG_CANCEL_CURRENT would cancel the earlier ones.
							PendingIntent pendingIntent = PendingIntent.getBroadcast(RideNowDriverLater.this,(int)System.currentTimeMillis() + i, new Intent(intent), PendingIntent.FLAG_CANCEL_CURRENT);
							
							try
							{
								// Only lead times still in the future are scheduled. For a 10:00
								// pickup accepted at 9:20 the gap is 40 minutes, so only the 30-
								// and 15-minute alarms are set, at 9:30 and 9:45. If date is null,
								// the exception is caught and nothing is set for that pass.
								if(date.getTime() - System.currentTimeMillis() > time)
								{
									alarm.set(AlarmManager.RTC_WAKEUP, date.getTime() - time,pendingIntent);
								}
							}
							catch(NullPointerException e)
							{
								e.printStackTrace();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							
						}
								
					}
					
					// Returns to NonComDriver. CLEAR_TOP with SINGLE_TOP reuses an existing
					// instance and drops the screens above it.
					Intent in = new Intent(RideNowDriverLater.this,NonComDriver.class);
					in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(in);
					finish();
				}
								
			}

		});
		
	}
	
	@Override
	public void onBackPressed() {
		// Back only shows a toast, so the button is the way out of this screen.
		Toast.makeText(RideNowDriverLater.this, "Choose Option From the Screen", Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Builds a JourneyDetails with strict getters. A missing key or a non-integer gestUserId
	 * throws, the catch logs it, and the object comes back with only the setters before the
	 * failure applied.
	 */
	private JourneyDetails jsonParser(String message) {
		
		JourneyDetails journey = new JourneyDetails();
		
		try {
			
			JSONObject details = new JSONObject(message);
			
			pickupdate = details.getString("pickupDate");
			pickuptime = details.getString("pickupTime");
			
			journey.setPickupdate(pickupdate);
			journey.setPickupTime(pickuptime);
			
			journey.setPass_name(details.getString("name"));
			journey.setPass_email(details.getString("email"));
			journey.setPickUpaddress(details.getString("pickup"));
			journey.setDesination(details.getString("destination"));
			journey.setPass_imgurl(details.getString("photo"));
			journey.setNoofpassenger(details.getString("nopass"));
			
			journey.setPassID(details.getInt("gestUserId"));
			// The driver id comes from saved preferences, not from the JSON.
			journey.setDriverId(""+SaveSharedPreference.getUserId(RideNowDriverLater.this));
			
			journey.setFrlatitude(details.getString("frlatitude"));
			journey.setFrlongitude(details.getString("frlongitude"));
			journey.setTolatitude(details.getString("tolatitude"));
			journey.setTolongitude(details.getString("tolongitude"));
			
		} catch (JSONException e) {

			e.printStackTrace();

		}
		
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}

		return journey;
	}
	
	@Override
	protected void onDestroy() {
		// Stops the looping sound when the screen goes away without the button being pressed, and
		// releases the player.
		if(player != null)
		{
			if(player.isPlaying())
			{
				player.stop();
			}
			player.release();
		}
		super.onDestroy();
	}

	/**
	 * Fetches the passenger's photo off the main thread, and shows it (or hides the image when none
	 * came) on it. A slow or failed fetch only hides or skips the image.
	 */
	private void showPhoto(final String photo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try 
				{
					 // decodeStream returns null for data it cannot decode, which the UI step
					 // turns into a hidden image view.
					 final Bitmap bitmap = BitmapFactory.decodeStream((InputStream)new URL(photo).getContent());
					 
					 // Views may only be changed on the main thread, so the result is posted back
					 // to it.
					 runOnUiThread(new Runnable() {
						 @Override
						 public void run() {
							 if(bitmap != null)
							 {
								 ((ImageView)findViewById(R.id.rideDrivPickImagelater)).setImageBitmap(bitmap);
							 }
							 else
							 {
								 findViewById(R.id.rideDrivPickImagelater).setVisibility(View.GONE);
							 }
						 }
					 });
				 } 
				 catch (MalformedURLException e) 
				 {
					e.printStackTrace();
				 } 
				 catch (IOException e) 
				 {
					e.printStackTrace();
				 }
			}
		}).start();
	}
}

/*
 * Shows a booked ride's driver and vehicle details in one of two modes, chosen by the "type"
 * extra. With type "2" it acts as an alarm reminder: it loops a sound from assets and reads the
 * ride from the "msg" JSON. Its button then either closes the screen or, on the last reminder,
 * opens Guest_Track_Driver with the route coordinates. Any other type reads the "details" JSON,
 * and its button stores four reminder rows through TaxiDb and schedules them with AlarmManager to
 * BootReceiver before returning to NonCommHome. jsonParser and LoadImages serve both modes, and
 * jsonParser also writes the radio and booking ids to shared preferences.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.ServiceAndAlarm.BootReceiver;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.Util.TaxiDb;
import com.evsabex.android.TaxiApplication.model.JourneyDetails;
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

public class RideGuestLaterPick extends BackPressActivity {
	/**
	 * Ride fields filled in onCreate and read later by the click handlers; pic_date and pic_time
	 * are also set as a side effect of jsonParser.
	 */
	String type = "", message, id,brand, plate ,name ,mobile,contact,pass_img,veh_img,pic_date,pic_time,dest,tolatitude,tolongitude,frlatitude,frlongitude;
	MediaPlayer player;
	long rowId;
	/**
	 * Taken from the "LastAlarm" extra, which the scheduler below adds only on the fourth,
	 * 15-minute reminder.
	 */
	boolean lastAlarm;
	/**
	 * journeyDetails holds the reminder-mode parse; journey holds the details-mode parse, whose
	 * values are then reread straight from the JSON.
	 */
	JourneyDetails journey,journeyDetails;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ride_guest_later_pick);
		BugSenseHandler.initAndStartSession(RideGuestLaterPick.this, "YOUR_BUGSENSE_API_KEY");
		Intent in = getIntent();
		type = in.getStringExtra("type");
		// type must be present in the launching intent; "2" selects reminder mode and every other
		// value selects the details-and-schedule mode.
		if (type.equals("2")) {
			try { 
				// The player is created only in reminder mode, so player stays null otherwise;
				// onDestroy checks for null before stopping it.
				player = new MediaPlayer();
				// An asset is read as a slice of the packaged file, so the descriptor's offset and
				// length go to setDataSource, after which the descriptor can be closed.
				AssetFileDescriptor descriptor = getAssets().openFd("sample.mp3");
				player.setDataSource(descriptor.getFileDescriptor(),
						descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();

				player.prepare();
				player.setLooping(true);
				player.start();
			} catch (Exception e) {
				// A failure setting up the sound is only logged, so the reminder still shows
				// without audio.
				e.printStackTrace();
			}
			rowId = in.getLongExtra("RowID", 0);
			lastAlarm = in.getBooleanExtra("LastAlarm", false);
			// On the last reminder the button becomes "Track On Map" and preferences record that
			// the final alarm fired with ride status 1; the click handler later chooses its action
			// from this button text.
			if(lastAlarm)
			{
				((Button)findViewById(R.id.btnLatePickupt)).setText("Track On Map");
				SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication",
						MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("NON_PASS_LAST_ALARM", "true");
				edit.putString("NON_PASS_RIDE_STATUS", "1");
				edit.commit();
			}
			else
			{
				((Button)findViewById(R.id.btnLatePickupt)).setText("Ok");
			}

			String reminder=in.getStringExtra("msg");
			((TextView) findViewById(R.id.txtalarmridenowguest)).setText(
					"REMINDER");
			((TextView) findViewById(R.id.txtheader)).setText("Sound Alert");
			journeyDetails=jsonParser(reminder);
			// Constant.bookingID is app-wide state; book_id has to be a numeric string for
			// parseInt.
			Constant.bookingID=Integer.parseInt(journeyDetails.getBookid());
			brand=journeyDetails.getBrand_name();
			plate=journeyDetails.getPlateNo();
			name=journeyDetails.getDriverName();
			mobile=journeyDetails.getDriverNo();
			contact=journeyDetails.getCompanyNo()+"";
			pass_img=journeyDetails.getPass_imgurl();
			veh_img = journeyDetails.getVehicleImage();
			pic_date=journeyDetails.getPickupdate();
			pic_time=journeyDetails.getPickupTime();
			frlatitude=journeyDetails.getFrlatitude();
			frlongitude=journeyDetails.getFrlongitude();
			tolatitude=journeyDetails.getTolatitude();
			tolongitude=journeyDetails.gettolongitude();
			// Here id is the driver's id and becomes the "id" extra for Guest_Track_Driver,
			// whereas the details branch fills id from gestUserId.
			id=journeyDetails.getDriverId()+"";
			((TextView) findViewById(R.id.txtLateRideBrand)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
					+ brand));
			((TextView) findViewById(R.id.txtLateRidePlate)).setText(Html.fromHtml("<font color=#"+"000000"+">"+"Plate No : "+"</font>"
					+ plate));
			((TextView) findViewById(R.id.txtLateRideMobNo)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
					+ mobile));
			((TextView) findViewById(R.id.txtLateRideCompany)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
					+ contact));
			((TextView) findViewById(R.id.txtLateRideName)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
					+ name));
			((TextView) findViewById(R.id.txtLateRidePicDate)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
					+ pic_date));
			((TextView) findViewById(R.id.txtLateRidePicTime)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
					+ pic_time));
			// Both images are fetched in the background (LoadImages); decodeStream returns
			// null for content it cannot decode, which hides the matching view.
			String photo = Constant.IMAGE+pass_img;
			String veh = Constant.IMAGE+veh_img;
			// The photo URL goes first and the vehicle URL second, and onPostExecute relies on
			// that order.
			new LoadImages().execute(photo, veh);
			findViewById(R.id.btnLatePickupt).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Only the "type" extra decides whether player exists; checking it here keeps the
					// stop call from reaching a null player.
					Intent ins = getIntent();
					if (ins != null) {
						String launchType = ins.getStringExtra("type");
						if (launchType.equals("2")) {
							if (player.isPlaying()) {
								player.stop();
							}	
						}
					}
					// The button text set above picks the action: "Ok" just closes, and any other
					// text (only "Track On Map" is ever set) opens tracking.
					if(	((Button)findViewById(R.id.btnLatePickupt)).getText().toString().trim().equals("Ok"))
					{
						finish();
					}
					else
					{
						// Coordinates go both as extras and into preferences under NON_PASS_ keys,
						// so they stay available after this screen finishes.
						Intent guest = new Intent(RideGuestLaterPick.this,Guest_Track_Driver.class);
						guest.putExtra("id", id);
						guest.putExtra("frlat", frlatitude);
						guest.putExtra("frlong", frlongitude);
						guest.putExtra("tolat", tolatitude);
						guest.putExtra("tolong", tolongitude);
						guest.putExtra("FROM", "YES");
						SharedPreferences pref = RideGuestLaterPick.this.getSharedPreferences("com.evsabex.android.TaxiApplication",
								MODE_PRIVATE);
						SharedPreferences.Editor edit = pref.edit();
						edit.putString("NON_PASS_DRIV_ID", ""+id);
						edit.putString("NON_PASS_FRLAT", ""+frlatitude);
						edit.putString("NON_PASS_FRLNG", ""+frlongitude);
						edit.putString("NON_PASS_TOLAT", ""+tolatitude);
						edit.putString("NON_PASS_TOLNG", ""+tolongitude);
						edit.commit();
						startActivity(guest);
						finish();
					}
				}
			});
		}
		else
		{

			// Details mode hides the reminder title that the shared layout carries.
			findViewById(R.id.txtalarmridenowguest).setVisibility(View.GONE);
			((TextView) findViewById(R.id.txtheader)).setText("Ride Details");
			message = getIntent().getStringExtra("details");
			// jsonParser runs here mainly for its side effects (preferences, radio ids, pic_date
			// and pic_time); the display fields are then reread with optString, which yields ""
			// for an absent key instead of throwing.
			journey=jsonParser(message);
			try {
				JSONObject jb=new JSONObject(message);
				brand=jb.optString("brand_name");
				plate=jb.optString("plate_number");
				name=jb.optString("drivername");
				mobile=jb.optString("drivermobile");
				contact=jb.optString("company_mobile");
				pass_img=jb.optString("photo");
				veh_img=jb.optString("vehicle_image");
				pic_date=jb.optString("pickupDate");
				pic_time=jb.optString("pickupTime");
				frlatitude=jb.optString("frlatitude");
				frlongitude=jb.optString("frlongitude");
				tolatitude=jb.optString("tolatitude");
				tolongitude=jb.optString("tolongitude");
				id=jb.optString("gestUserId");

				((TextView) findViewById(R.id.txtLateRideBrand)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
						+ brand));
				((TextView) findViewById(R.id.txtLateRidePlate)).setText(Html.fromHtml("<font color=#"+"000000"+">"+"Plate No : "+"</font>"
						+ plate));
				((TextView) findViewById(R.id.txtLateRideMobNo)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
						+ mobile));
				((TextView) findViewById(R.id.txtLateRideCompany)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
						+ contact));
				((TextView) findViewById(R.id.txtLateRideName)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
						+ name));
				((TextView) findViewById(R.id.txtLateRidePicDate)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
						+ pic_date));
				((TextView) findViewById(R.id.txtLateRidePicTime)).setText(Html.fromHtml("<font color=#"+"000000"+">"+""+"</font>"
						+ pic_time));
				String photo = Constant.IMAGE+pass_img;
				String veh = Constant.IMAGE+veh_img;
				new LoadImages().execute(photo, veh);

				findViewById(R.id.btnLatePickupt).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent;
						TaxiDb db = TaxiDb.getInstance(RideGuestLaterPick.this); 
						// Date and time are joined with a space and parsed in the device time
						// zone, so pickupDate must be MM/dd/yyyy and pickupTime like "09:30 PM";
						// on a parse failure date stays null.
						SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm a",Locale.US);
						formatter.setTimeZone(TimeZone.getDefault());	
						Date date = null;
						try {
							date = formatter.parse(pic_date+ " "+ pic_time);
							System.out.println(date);
							Log.e("Test", date+"");
						} catch (ParseException e1) {
							e1.printStackTrace();
						}
						catch (NullPointerException e1) {
							e1.printStackTrace();
						}
						// All four alarms share one Intent to BootReceiver with action ALARM, type
						// "5" and the original message; each pass overwrites Duration with its
						// index 0 to 3.
						AlarmManager alarm=(AlarmManager) getSystemService(ALARM_SERVICE);
						intent = new Intent(RideGuestLaterPick.this, BootReceiver.class);
						intent.setAction("ALARM");
						intent.putExtra("type", "5");
						intent.putExtra("RowID", 0);
						intent.putExtra("msg", message);
						boolean islast=false;
						// Reminders at 60, 45, 30 and 15 minutes before pickup
						for (int i = 0; i < 4; i++) {
							long time=0;
							switch (i) {
							case 0:
								intent.putExtra("Duration", 0);
								time=3600000;

								break;
							case 1:
								intent.putExtra("Duration", 1);
								time=2700000;
								break;
							case 2:
								intent.putExtra("Duration", 2);
								time=1800000;
								break;
							case 3:
								intent.putExtra("Duration", 3);
								time=900000;
								islast=true;
								intent.putExtra("LastAlarm", islast);
								break;
							default:
								break;
							}
							// A row is inserted on every pass, even when that alarm's time has
							// already passed; it records type 5, the message, the pickup date and
							// time, the index and whether it is the last.
							long rowID = db.insert_Non_Com_Alarm_Details("5", message, pic_date,
									pic_time, i + "",islast + "");

							if (rowID > 0) {
								// The current time in milliseconds, cast to int, plus the pass serves
								// as the request code so each PendingIntent stays distinct; each gets
								// a copy of the intent as it stands at this pass.
								PendingIntent pendingIntent = PendingIntent
										.getBroadcast(RideGuestLaterPick.this,
												(int) System.currentTimeMillis() + i, new Intent(intent),
												PendingIntent.FLAG_CANCEL_CURRENT);
								try								{
									// An alarm is set only if pickup is further away than its lead
									// time. With pickup at 10:00 and now 9:20, the 40-minute gap
									// skips the 60- and 45-minute alarms and sets RTC_WAKEUP
									// alarms for 9:30 and 9:45. A null date throws here and is
									// caught, so that pass sets nothing.
									if((date.getTime())-(System.currentTimeMillis())>time)
									{
										alarm.set(AlarmManager.RTC_WAKEUP, date.getTime()-time,
												pendingIntent);

									}
								} catch (NullPointerException e) {
									e.printStackTrace();
								}
								catch (Exception e) {
									e.printStackTrace();
								}

							}
						}
						// CLEAR_TOP closes any screens above an existing NonCommHome in the task,
						// so the user lands back on it.
						Intent in=new Intent(RideGuestLaterPick.this, NonCommHome.class);
						in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(in);
						finish();
					}
				});

			} catch (NullPointerException e) {
				// Any exception in this branch is only logged; if it happens before the listener
				// is attached, the button does nothing.
				e.printStackTrace();
			}catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the guest's photo and the vehicle's image away from the main thread, where the phone
	 * refuses network calls, and shows them; a failed fetch leaves the views as they are.
	 */
	private class LoadImages extends AsyncTask<String, Void, Bitmap[]> {

		@Override
		protected Bitmap[] doInBackground(String... urls) {
			// Both fetches share one try, so if the first URL throws, the second is never fetched.
			URL url1,url2;
			try {
				url1 = new URL(urls[0]);
				url2 = new URL(urls[1]);
				return new Bitmap[] { BitmapFactory.decodeStream((InputStream) url1.getContent()),
						BitmapFactory.decodeStream((InputStream) url2.getContent()) };
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap[] bitmaps) {
			if (bitmaps == null) {
				return;
			}
			// bitmaps[0] is the guest photo and bitmaps[1] the vehicle image, following the order
			// passed to execute.
			Bitmap passPhoto = bitmaps[0], vehiclePhoto = bitmaps[1];
			// With neither image decoded, the whole imglay container is hidden; each image view is
			// then also handled on its own.
			if(vehiclePhoto == null && passPhoto == null)
			{
				findViewById(R.id.imglay).setVisibility(View.GONE);
			}
			if(vehiclePhoto == null)
			{
				findViewById(R.id.imgLateridedriv).setVisibility(View.GONE);
			}
			else
			{
				ImageView image = (ImageView) findViewById(R.id.imgLateridedriv);
				image.setImageBitmap(vehiclePhoto);
			}
			if(passPhoto == null)
			{
				findViewById(R.id.imgLateridepass).setVisibility(View.GONE);
			}
			else
			{
				ImageView image1 = (ImageView) findViewById(R.id.imgLateridepass);
				image1.setImageBitmap(passPhoto);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The back key does not close this screen, so the user leaves it through the button.
		Toast.makeText(RideGuestLaterPick.this, "Choose Option From the screen", Toast.LENGTH_SHORT).show();
	}
	/**
	 * Parses the ride JSON into a JourneyDetails. As side effects it sets pic_date, pic_time,
	 * Constant.RadioId and Constant.Cmpny_RadioId, and saves the radio and booking ids to
	 * preferences. getString and getInt throw on a missing key, which stops parsing and skips the
	 * preference write. The partly filled object is still returned, and the return value is never
	 * null.
	 */
	private JourneyDetails jsonParser(String message) {
		JourneyDetails journey = new JourneyDetails();
		try {
			JSONObject obj = new JSONObject(message);
			pic_date=obj.getString("pickupDate");
			pic_time=obj.getString("pickupTime");
			Constant.RadioId = obj.optString("driver_radio_talk_id");
			Constant.Cmpny_RadioId = obj.optString("company_radio_talk_id");
			journey.setPickupdate(pic_date);
			journey.setPickupTime(pic_time);
			journey.setBookid( obj.getString("book_id"));
			journey.setBrand_name(obj.getString("brand_name"));
			journey.setCompanyNo( obj.getString("company_mobile"));
			journey.setDriverName(obj.getString("drivername"));
			// setDriverImg is called again below with vehicle_image, which replaces this value.
			journey.setDriverImg(obj.getString("photo"));
			journey.setDriverNo(obj.getString("drivermobile"));
			journey.setVehicleImage(obj.getString("vehicle_image"));
			journey.setPassID(SaveSharedPreference.getUserId(RideGuestLaterPick.this));
			journey.setDriverId(obj.getInt("driverId")+"");
			journey.setPlateNo(obj.getString("plate_number"));
			journey.setFrlatitude(obj.getString("frlatitude"));
			journey.setFrlongitude(obj.getString("frlongitude"));
			journey.setTolatitude(obj.getString("tolatitude"));
			journey.setTolongitude(obj.getString("tolongitude"));
			journey.setDriverImg(obj.getString("vehicle_image"));
			journey.setPass_imgurl(obj.getString("photo"));
			SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication",
					MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			// optString yields "" for absent ids, so all three keys are written whenever parsing
			// gets this far.
			edit.putString("NON_PASS_RAD_ID", ""+obj.optString("driver_radio_talk_id"));
			edit.putString("NON_PASS_CMPNY_RAD_ID", ""+obj.optString("company_radio_talk_id"));
			edit.putString("NON_PASS_BOOK_ID", ""+obj.optString("book_id"));
			edit.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return journey;
	}
	@Override
	protected void onDestroy() {
		// Stops a sound still playing if the activity closes without the button being pressed, and
		// releases the player.
		if (player != null && player.isPlaying()) {
			player.stop();
		}
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}
}

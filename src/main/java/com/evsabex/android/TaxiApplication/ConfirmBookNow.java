/*
 * Shows the driver and vehicle details of a booked ride in one of two modes, chosen by the "type"
 * extra. With "Gcm", jsonParser turns the booking and driver JSON extras into a JourneyDetails,
 * and the "Accept & Remind" button stores that journey in TaxiDb and schedules up to four alarms
 * through BootReceiver. Any other type is a reminder screen: it loads the stored row named by
 * RowID, copies its booking fields into Constant and shared preferences, and loops a sound for
 * type "2". On the last alarm it deletes the row and offers tracking in LocationActivity. In both
 * modes journey must be filled before setView and the click listener run, because both read it and
 * the fields jsonParser sets.
 */
package com.evsabex.android.TaxiApplication;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.ServiceAndAlarm.BootReceiver;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.ImageLoader;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.Util.TaxiDb;
import com.evsabex.android.TaxiApplication.model.JourneyDetails;
import com.bugsense.trace.BugSenseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmBookNow extends BackPressActivity {
	/**
	 * Set only by jsonParser, so they hold values only in "Gcm" mode; "Accept & Remind" joins them
	 * with a space and parses them as the pickup moment.
	 */
	String pickupDate;
	String pickupTime;
	private String pass_details;
	private String journeyDetails;
	private String imgUrl;
	/**
	 * Filled in onCreate from JSON in "Gcm" mode or from TaxiDb in reminder mode; setView and
	 * every button action read it.
	 */
	JourneyDetails journey;
	/**
	 * Filled by jsonParser and sent as alarm extras, so the reminder screen can restore them into
	 * Constant and preferences.
	 */
	String vehradioid;
	private String compradio;
	private TextView taxifare;
	NotificationManager notificationManager;
	Notification myNotification;
	MediaPlayer player;
	long id;
	/**
	 * True only when the intent carries "LastAlarm", which only the fourth alarm of the scheduling
	 * loop sets.
	 */
	boolean lastAlarm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_book_now);
		BugSenseHandler.initAndStartSession(ConfirmBookNow.this,
				Constant.BugSenseID);
		taxifare = (TextView) findViewById(R.id.taxifare);
		Intent in = getIntent();

		if (in != null) {
			String type = in.getStringExtra("type");

			if (type.equals("Gcm")) {
				pass_details = in.getStringExtra("details");
				journeyDetails = in.getStringExtra("extraParam");
				((TextView) findViewById(R.id.txtsound)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.btntracking)).setText("Accept & Remind");
				journey = jsonParser(pass_details, journeyDetails);
				((TextView) findViewById(R.id.txtheader)).setText("Vehicle Details");
				taxifare.setVisibility(View.VISIBLE);
				 // Html.fromHtml renders the font tag, so only the price is coloured.
				 String text = "Amount Paid : <font color=#134688>" + journey.getPrice() + " </font>";
		        taxifare.setText(Html.fromHtml(text));
				setView(true);
			}

			else {

				// The row id that insertPassangerReminder returned when the alarms were set; 0
				// when the extra is absent.
				long id = in.getLongExtra("RowID", 0);
				lastAlarm = in.getBooleanExtra("LastAlarm", false);
				SharedPreferences pref = getSharedPreferences(
						"com.evsabex.android.TaxiApplication",
						MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("COM_PASS_RADIO_ID", in.getStringExtra("vehradioid"));
				edit.putString("COM_PASS_CMPNY_RADIO_ID", in.getStringExtra("CompRadioID"));
				Constant.Cmpny_RadioId = in.getStringExtra("CompRadioID");
				Constant.RadioId = in.getStringExtra("vehradioid");

				// Type "2" loops an asset sound until the button is pressed or the screen
				// closes; player stays null for other types.
				if (type.equals("2")) {
					try {
						player = new MediaPlayer();
						AssetFileDescriptor descriptor = getAssets().openFd("sample.mp3");

						player.setDataSource(descriptor.getFileDescriptor(),
								descriptor.getStartOffset(),
								descriptor.getLength());
						descriptor.close();
						player.prepare();
						player.setLooping(true);
						player.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				((TextView) findViewById(R.id.txtsound)).setVisibility(View.VISIBLE);
				((Button) findViewById(R.id.btntracking)).setText("Ok");
				((TextView) findViewById(R.id.txtheader)).setText("Sound Alert");
				((TextView) findViewById(R.id.txtsound)).setText("REMINDER");

				// Reads the journey saved by "Accept & Remind", so the row must still exist; a
				// last alarm deletes it below.
				TaxiDb db = TaxiDb.getInstance(this);
				journey = db.getAlarmDetails(id);
				
				
				// book ride details
				String bookIdText = journey.getBookid();
				// A missing or empty bookId stays 0, e.g. "" gives 0 and "42" gives 42.
				int bookid = 0;
				if (bookIdText != null && !bookIdText.equals("")) {
					bookid = Integer.parseInt(journey.getBookid());
				}
				Constant.bookingID = bookid;
				edit.putInt("COM_PASS_BOOK_ID", bookid);
				// When the stored row has no driver id, the vehicle id is used in its place.
				if (journey.getDriverId() == null) {
					Constant.driverid = journey.getVehicleId() + "";
				} else {
					Constant.driverid = journey.getDriverId() + "";
				}
				// Concatenating with "" turns a null field into the text "null" rather than
				// leaving it null.
				Constant.destination = journey.getDesination() + "";
				Constant.fare = journey.getPrice() + "";
				edit.putString("COM_PASS_DESTINATION",
						journey.getDesination() + "");
				edit.putString("COM_PASS_PRICE", journey.getPrice());
				edit.putString("COM_PASS_DRIV_ID", Constant.driverid);
				edit.putString("COM_PASS_RADIO_ID", Constant.RadioId);
				edit.putString("COM_PASS_CMPNY_RADIO_ID", Constant.Cmpny_RadioId);
				// setView sets the header to "Confirm Book Ride Later", replacing "Sound Alert"
				// set above; a last alarm then changes only the sound text and button.
				setView(true);
				
				// The 15-minute alarm ends the reminder series, so the row is deleted and the ride
				// is marked as started with status "1".
				if (lastAlarm) {
					db.deleat((int) id);
					((TextView) findViewById(R.id.txtsound)).setText("Sound Alarm: 15 Minutes Remaining");
					((Button) findViewById(R.id.btntracking)).setText("Track Driver On Map");
					edit.putString("COM_PASS_LAST_ALARM", "true");
					edit.putString("COM_PASS_RIDE_STATUS", "1");

				}
				// Nothing put on the editor is saved until this commit, so the preference writes
				// throughout this branch land together.
				edit.commit();
			}

		}

		// The handler chooses its action by the button's label, which onCreate set per mode.
		findViewById(R.id.btntracking).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent ins = getIntent();

				if (ins != null) {
					// Type "2" is the only path that created player, so the stop is guarded by the same
					// check.
					if (ins.getStringExtra("type").equals("2")) {
						if (player.isPlaying()) {
							player.stop();
						}
					}
				}

				String btntext = ((Button) findViewById(R.id.btntracking))
						.getText().toString().trim();
				if (btntext.equals("Track Driver On Map")) {
					// Stores the route and type "later" in preferences as well as in the extras
					// passed to LocationActivity.
					SharedPreferences pref = getSharedPreferences(
							"com.evsabex.android.TaxiApplication",
							MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("COM_PASS_DESTINATION",
							journey.getDesination());
					edit.putString("COM_PASS_ORIGIN", journey.getOrigin());
					edit.putString("COM_PASS_TYPE", "later");
					edit.commit();
					Intent in = new Intent(ConfirmBookNow.this,
							LocationActivity.class);
					in.putExtra("origin", journey.getOrigin());
					in.putExtra("destination", journey.getDesination());
					in.putExtra("type", "later");
					startActivity(in);
					finish();
				}

				if (btntext.equals("Ok")) {
					finish();
				}
				
				if (btntext.equals("Accept & Remind")) {
					TaxiDb db = TaxiDb.getInstance(ConfirmBookNow.this);
					
					// Only a positive row id gets alarms, since the loop checks id > 0; the
					// reminder screen reads the row back by this id.
					long id = db.insertPassangerReminder(journey);
						
					// The pickup text must match a 12-hour month/day/year pattern with AM or PM;
					// if parsing fails, date stays null and scheduling falls into the
					// NullPointerException catch below.
					SimpleDateFormat formatter = new SimpleDateFormat(
						"MM/dd/yyyy hh:mm a", Locale.US);
					formatter.setTimeZone(TimeZone.getDefault());
					Date date = null;
					try {
						date = formatter.parse(pickupDate + " " + pickupTime);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					Intent intent = new Intent(ConfirmBookNow.this,
							BootReceiver.class);
					intent.setAction("ALARM");
					// Type "2" is the value onCreate checks before looping the alert sound.
					intent.putExtra("type", "2");
					intent.putExtra("RowID", id);
					intent.putExtra("CompRadioID", compradio);
					intent.putExtra("vehradioid", vehradioid);
					// Offsets are in milliseconds: 3600000 is 60 minutes, 2700000 is 45, 1800000
					// is 30 and 900000 is 15.
					long time = 0;
					// reminders 60, 45, 30 and 15 minutes before pickup
					for (int i = 0; i < 4; i++) {

						// The same Intent is reused, so extras accumulate: the last alarm carries
						// "Duration" 3 and "LastAlarm".
						switch (i) {
						case 0:
							time = 3600000;
							intent.putExtra("Duration", 0);
							break;
						case 1:
							time = 2700000;
							intent.putExtra("Duration", 1);
							break;
						case 2:
							time = 1800000;
							intent.putExtra("Duration", 2);
							break;
						case 3:
							time = 900000;
							intent.putExtra("Duration", 3);
							intent.putExtra("LastAlarm", true);
							break;
						}

						if (id > 0) {
							// Request codes differ per loop pass so FLAG_CANCEL_CURRENT does not
							// cancel an alarm set earlier in this loop. Each alarm gets a copy of the
							// intent, so its extras stay as they stand at this pass.
							PendingIntent pendingIntent = PendingIntent
									.getBroadcast(ConfirmBookNow.this,
											(int) System.currentTimeMillis() + i,
											new Intent(intent),
											PendingIntent.FLAG_CANCEL_CURRENT);
							try {
								// An alarm is set only when the pickup is further away than its
								// offset. For a pickup 40 minutes away, the 60- and 45-minute
								// alarms are skipped, and two fire at 30 and 15 minutes before
								// pickup.
								if (date.getTime() - System.currentTimeMillis() > time)
									alarm.set(AlarmManager.RTC_WAKEUP,
											date.getTime() - time,
											pendingIntent);
							} catch (NullPointerException e) {
								e.printStackTrace();
							}

							catch (Exception e) {
								e.printStackTrace();
							}

						}
					}

					SharedPreferences pref = getSharedPreferences(
							"com.evsabex.android.TaxiApplication",
							MODE_PRIVATE);
					// ConfirmBookNow1 writes "1" here when a book-now ride starts, so a non-empty
					// value means one is in progress and the user returns to the home screen that
					// matches the company type.
					String status = pref.getString("COM_NOW_PASS_RIDE_STATUS",
							"");

					if (status != null && !status.equals("")) {
						Intent in;
						int companytype = SaveSharedPreference.getCompanyType(ConfirmBookNow.this);
						if(companytype ==2){
						 in = new Intent(ConfirmBookNow.this,
								NonCommHome.class);
						}else {
							 in = new Intent(ConfirmBookNow.this,
										BookRide.class);
						}
						startActivity(in);
						finish(); 

					} else {

						finish();
					} 
				}
			}
		});

	}

	/**
	 * Parses the booking JSON, then the driver JSON, and also fills pickupDate, pickupTime,
	 * compradio and vehradioid as side effects. optString yields "" for a missing key, but getInt
	 * throws for a missing vehicleID or driverUserId. That exception is caught, so fields set
	 * before it keep their values and later ones stay unset.
	 */
	private JourneyDetails jsonParser(String passDetails, String driverDetails) {

		JourneyDetails journey = new JourneyDetails();
		try {
			JSONObject booking = new JSONObject(passDetails);
			journey.setPickUpaddress(booking.optString("pickup_address"));
			pickupDate = booking.optString("pickup_date");
			pickupTime = booking.optString("pickup_time");
			journey.setPickupdate(pickupDate);
			journey.setPickupTime(pickupTime);
			// The numeric id is stored as text by appending "".
			journey.setVehicleId(booking.getInt("vehicleID")+"");
			journey.setTypeOfVehicle(booking.optString("vehicleTypeName"));
			journey.setDropAddress(booking.optString("drop_address"));
			journey.setBrand_name(booking.optString("brand_name"));
			journey.setMode(booking.optString("mode"));
			journey.setOrigin(booking.optString("origin"));
			journey.setDesination(booking.optString("destination"));
			journey.setBookid(booking.optString("bookId"));
			journey.setPrice(booking.optString("price"));
			journey.setCompany_radio_id(booking.optString("compRadioId"));
			journey.setVehilce_radio_id(booking.optString("vehRadioId"));
			compradio = booking.optString("compRadioId");
			vehradioid = booking.optString("vehRadioId");

			JSONObject driver = new JSONObject(driverDetails);
			journey.setVehicleImg(driver.optString("vimage"));
			journey.setCompanyNo(driver.optString("companyNubmer"));
			journey.setDriverName(driver.optString("drivername"));
			journey.setPlateNo(driver.optString("plateNo"));
			journey.setDriverImg(driver.optString("driverImage"));
			journey.setDriverNo(driver.optString("drivermobile"));
			journey.setDriverId(driver.getInt("driverUserId")+"");
			// Alarm type "2" matches the type sent in the alarm intents, which makes the reminder
			// screen play the sound.
			journey.setAlarmType("2");
			System.out.println(journey.getCompanyNo());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return journey;
	}

	/**
	 * Fills every detail view from journey and overwrites the header, so callers must set journey
	 * first.
	 */
	private void setView(boolean bol) {

        String text = "Pick-up Time  <font color=#0B3C83>" + journey.getPickupTime() + "</font>";
		((TextView) findViewById(R.id.picktime)).setText(Html.fromHtml(text));
		text = "Pick-up Date  <font color=#0B3C83>" + journey.getPickupdate() + "</font>";
		((TextView) findViewById(R.id.pickdate)).setText(Html.fromHtml(text));
		((TextView) findViewById(R.id.txtheader))
				.setText("Confirm Book Ride Later");
		((TextView) findViewById(R.id.compNo)).setText("Taxi Company No\n"
				+ journey.getCompanyNo());
		((TextView) findViewById(R.id.DriverName)).setText(""
				+ journey.getDriverName());
		((TextView) findViewById(R.id.DriverNo)).setText(""
				+ journey.getDriverNo());
		((TextView) findViewById(R.id.plateNo)).setText(""
				+ journey.getPlateNo());
		((TextView) findViewById(R.id.Brand)).setText(""
				+ journey.getBrand_name());
		imgUrl = journey.getVehicleImg();
		// An image is skipped when its path is null, empty or the literal "null", which a missing
		// JSON value or a concatenated null can produce; otherwise the path is appended to
		// Constant.IMAGE.
		if (imgUrl != null && !(imgUrl.equals("null")) && !imgUrl.equals("")) {
			ImageView profilepic = (ImageView) findViewById(R.id.imgcar);
			ImageLoader img_load = new ImageLoader(ConfirmBookNow.this);
			String imageUrl = Constant.IMAGE + imgUrl;
			img_load.DisplayImage(imageUrl, profilepic);
		}
		imgUrl = journey.getDriverImg();
		if (imgUrl != null && !(imgUrl.equals("null")) && !imgUrl.equals("")) {
			ImageView profilepic = (ImageView) findViewById(R.id.driverImg);
			ImageLoader img_load = new ImageLoader(ConfirmBookNow.this);
			String imageUrl = Constant.IMAGE + imgUrl;
			img_load.DisplayImage(imageUrl, profilepic);
		}
	}

	/** The reminder's looping sound ends with the screen, however it is closed. */
	@Override
	protected void onDestroy() {
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		try {
			Intent in = getIntent();
			if (in != null) {
				// The superclass is never called, so back never closes this screen. Reminder mode
				// shows a hint, "Gcm" mode does nothing, and only the button leaves.
				if (!in.getStringExtra("type").equals("Gcm")) {
					Toast.makeText(ConfirmBookNow.this,
							"Choose Option From the screen",
							Toast.LENGTH_LONG).show();
				}
			}
		} catch (NullPointerException e) {

			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
}

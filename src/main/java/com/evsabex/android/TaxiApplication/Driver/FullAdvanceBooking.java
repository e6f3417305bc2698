/*
 * Shows a full advance booking, with its return date and time, in one of two modes chosen by the
 * launch intent's "type" extra. With "Gcm", two JSON strings from the extras are parsed into a
 * JourneyDetails, and "Accept & Remind" stores the journey in TaxiDb and schedules up to four
 * wake-up broadcasts to BootReceiver before pickup. With any other type, the journey is reloaded
 * from TaxiDb by its row id; type "4" also loops a sound, and on the last alarm the row is deleted
 * and the booking is handed to DriverLaterLocation. The button label set in onCreate is the state
 * that decides what onClick does.
 */
package com.evsabex.android.TaxiApplication.Driver;

import android.app.AlarmManager;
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

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.DriverLaterLocation;
import com.evsabex.android.TaxiApplication.NonCommHome;
import com.evsabex.android.TaxiApplication.R;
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

public class FullAdvanceBooking extends BackPressActivity {
	long id;
	JourneyDetails journey;
	/**
	 * pickupDate and pickupTime are assigned only by jsonParser, so they hold values only on the
	 * Gcm path, which is the one whose button parses them.
	 */
	String pickupDate,pickupTime,details,passdetails, returnDate, returnTime;	
	/**
	 * Read from the "LastAlarm" extra, defaulting to false; it gates both the row deletion and the
	 * hand-off to DriverLaterLocation.
	 */
	boolean lastAlarm;
	/**
	 * Created only when the type is "4", so it stays null on every other path.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Comes from the "passRadioId" extra on the reminder path, or from "radio_talk_id" in the
	 * passenger JSON on the Gcm path; it is passed on to every alarm and to Constant.RadioId.
	 */
	private String radioId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advance_booking);
		BugSenseHandler.initAndStartSession(FullAdvanceBooking.this, Constant.BugSenseID);

		findViewById(R.id.return_date).setVisibility(View.VISIBLE);
		findViewById(R.id.return_time).setVisibility(View.VISIBLE);

		final Intent in = getIntent();

		if (in != null) {
			final String type = in.getStringExtra("type"); 

			try {

				if (type.equals("Gcm")) {
					details = getIntent().getStringExtra("details");
					passdetails = getIntent().getStringExtra("passdetails");
					// Besides building the journey, jsonParser fills pickupDate, pickupTime and
					// radioId, which the Accept & Remind click needs later.
					journey = jsonParser(passdetails, details);
					((TextView)findViewById(R.id.txtheader)).setText("Vehicle Details");
					findViewById(R.id.txtsound).setVisibility(View.GONE);
					((Button)findViewById(R.id.reminder)).setText("Accept & Remind");
					setView(journey);

				} else {
					// RowID is the value returned by insertPassangerReminder and put in each
					// alarm; it falls back to 0 if the extra is absent.
					long id = in.getLongExtra("RowID", 0);
					lastAlarm = in.getBooleanExtra("LastAlarm", false);
					radioId = in.getStringExtra("passRadioId");
					// "4" is the type that the Accept & Remind alarms put in their intents, so the
					// sound plays on screens opened from those reminders.
					if (in.getStringExtra("type").equals("4")) {

						try {
							mediaPlayer = new MediaPlayer();

							AssetFileDescriptor descriptor = getAssets().openFd("sample.mp3");
							mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());

							descriptor.close();
							mediaPlayer.prepare();
							// Looping keeps the sound going until the button stops it or onDestroy
							// releases the player.
							mediaPlayer.setLooping(true);
							mediaPlayer.start();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					findViewById(R.id.txtsound).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.txtsound)).setText("REMINDER");
					((Button)findViewById(R.id.reminder)).setText("Ok");
					((TextView)findViewById(R.id.txtheader)).setText("Sound Alert");
					TaxiDb db = TaxiDb.getInstance(this);

					// Reloads the journey stored when the booking was accepted, using the row id
					// carried by the alarm.
					journey = db.getAlarmDetails(id);
					setView(journey);

					// The last alarm is the 15-minute one, so once it fires the stored reminder
					// row is no longer needed and is deleted.
					if (lastAlarm) {
						db.deleat((int) id);
						((TextView)findViewById(R.id.txtsound)).setText("Sound Alarm: 15 Minutes Remaining");
						((Button)findViewById(R.id.reminder)).setText("Track Passenger On Map");
					}
				} 
			}catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}



		// One handler serves all modes by matching the button text set in onCreate: "Accept &
		// Remind" on the Gcm path, "Ok" for an earlier reminder, and "Track Passenger On Map" for
		// the last reminder.
		findViewById(R.id.reminder).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent ins = getIntent();
				if (ins != null && ins.getStringExtra("type").equals("4")
						&& mediaPlayer.isPlaying()) {
					mediaPlayer.stop();

				}
				String btntext = ((Button)findViewById(R.id.reminder)).getText().toString().trim();

				// finish() does not return, so the checks below still run, but none of them
				// matches "Ok".
				if (btntext.equals("Ok")) {
					finish();
				}

				if (btntext.equals("Track Passenger On Map") && lastAlarm) {

					// Parsing and re-stringifying normalises the id, for example "0042" becomes
					// "42".
					int bookid = Integer.parseInt(journey.getBookid());
					// The same booking values go into static Constant fields for use in this
					// process and, below, into shared preferences.
					Constant.bookingid = "" + bookid;
					Constant.destination = journey.getDesination();
					Constant.origin = journey.getOrigin();
					Constant.fare = journey.getPrice();
					Constant.nof_days = journey.getNoofDays();
					Constant.retun_date = journey.getRetrunDate();
					Constant.pickup_date = journey.getPickupdate();
					Constant.return_time = journey.getReturnTime();
					Constant.RadioId = "" +radioId;

					final SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication",
							Context.MODE_PRIVATE);
					final SharedPreferences.Editor edit = pref.edit();
					edit.putString("COM_DRIV_MORE_DESTINATION", journey.getDesination());
					edit.putString("COM_DRIV_MORE_ORIGIN", journey.getOrigin());
					edit.putString("COM_DRIV_MORE_NO_DAYS", journey.getNoofDays());
					edit.putString("COM_DRIV_MORE_FARE", journey.getPrice());

					edit.putString("COM_DRIV_MORE_DRIV_ID", journey.getVehicleId());
					edit.putString("COM_DRIV_MORE_BOOKING_ID", "" + bookid);
					edit.putString("COM_DRIV_MORE_LAST_ALARM", "true");
					// Status "1" is the value that the Accept & Remind path later reads at the
					// status check to decide between finishing and returning home.
					edit.putString("COM_DRIV_RIDE_MORE_STATUS", "1");
					edit.putString("COM_DRIV_MORE_TYPE", "full");
					edit.putString("COM_DRIV_MORE_RETURN_DATE", journey.getRetrunDate());					
					edit.putString("COM_DRIV_MORE_PICKUP_DATE", journey.getPickupdate());
					edit.putString("COM_DRIV_MORE_RETURN_TIME", journey.getReturnTime());
					edit.putString("COM_DRIV_MORE_RADIO_ID", ""+ Constant.RadioId);
					// commit() writes synchronously, so the values are stored before
					// DriverLaterLocation starts.
					edit.commit();
					Intent in = new Intent(FullAdvanceBooking.this, DriverLaterLocation.class);
					in.putExtra("origin", journey.getOrigin());
					in.putExtra("type", "full");
					startActivity(in);
					finish();
				}

				if (btntext.equals("Accept & Remind")) {

					TaxiDb db = TaxiDb.getInstance(FullAdvanceBooking.this);
					// The returned row id is sent as RowID in every alarm, so each reminder screen
					// can reload this journey.
					long id = db.insertPassangerReminder(journey);

					// The pattern matches pickupDate once jsonParser has turned its hyphens into
					// slashes, followed by a 12-hour time with an AM/PM marker.
					SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);
					// The pickup is read as local device time, so alarm times follow the device's
					// zone.
					formatter.setTimeZone(TimeZone.getDefault());
					Date date = null;
					try {
						date = formatter.parse(pickupDate + " " + pickupTime);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					Intent intent = new Intent(FullAdvanceBooking.this, BootReceiver.class);
					intent.setAction("ALARM");
					intent.putExtra("type", "4");
					intent.putExtra("RowID", id);
					intent.putExtra("passRadioId", radioId);

					// The same Intent object is reused and extras pile up; only the fourth pass adds
					// "LastAlarm".
					for (int i = 0; i < 4; i++) {

						// Duration records which pass, 0 to 3, produced the alarm.
						switch (i) {
						case 0:
							intent.putExtra("Duration", 0);
							break;
						case 1:
							intent.putExtra("Duration", 1);
							break;
						case 2:
							intent.putExtra("Duration", 2);
							break;
						case 3:
							intent.putExtra("Duration", 3);
							intent.putExtra("LastAlarm", true);
							break;
						}

						// The request code comes from the current time and the pass, so that
						// FLAG_CANCEL_CURRENT cancels no alarm of this loop. Each alarm gets a copy of
						// the intent as it stands at this pass.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(FullAdvanceBooking.this, (int) System
								.currentTimeMillis() + i, new Intent(intent), PendingIntent.FLAG_CANCEL_CURRENT);
						// Reminders fire 60, 45, 30 and 15 minutes before pickup
						long offset = i != 0 && i != 3 ? (long) 1000 * 60 * (45 - (15 * (i - 1))) : i == 0 ? (long) 1000
								* 60 * 60 : (long) 1000 * 60 * 15;

								// Tracing the offset: pass 0 gives 60 min (3,600,000 ms), pass 1
								// gives 45 − 15·0 = 45 min (2,700,000 ms), pass 2 gives 45 − 15·1
								// = 30 min, and pass 3 gives 15 min.
								try {
									// If the pickup string failed to parse, date is null and this
									// throws, which skips the alarm for this pass.
									long dt = date.getTime();
									// An alarm is set only if its time is still in the future.
									// With pickup 40 minutes away, only the 30- and 15-minute
									// alarms are set; with pickup 10 minutes away, none are.
									if (dt - System.currentTimeMillis() > offset) {
										alarm.set(AlarmManager.RTC_WAKEUP, date.getTime() - offset, pendingIntent);
									}
								}catch (NullPointerException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
					}
					// Back to the home screen once, after all four reminders are set.
									final int companytype = SaveSharedPreference.getCompanyType(FullAdvanceBooking.this);

									final SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication",
											Context.MODE_PRIVATE);
									String status = pref.getString("COM_DRIV_RIDE_MORE_STATUS", "");

									// A non-empty status, such as the "1" written by the Track
									// path, makes this screen just close instead of opening a home
									// screen.
									if (status != null && !status.equals("")) {
										finish();
									} else {
										Intent in;
										// Company type 2 goes to NonCommHome; every other value
										// goes to DriverHome.
										if (companytype == 2) {
											in = new Intent(FullAdvanceBooking.this,
													NonCommHome.class);
										} else {
											in = new Intent(FullAdvanceBooking.this,
													DriverHome.class);
										}

										// CLEAR_TOP with SINGLE_TOP reuses an existing home
										// instance and removes the activities stacked above it.
										in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(in);
										finish();
									}
				}
			}
		});

	}

	/**
	 * Fills every field of the layout from the journey, in both modes; the header text is
	 * replaced, and the payment method is always shown as Card.
	 */
	private void setView(JourneyDetails journey) {
		((TextView)findViewById(R.id.txtheader)).setText("Advance Booking confirmed");
		((TextView)findViewById(R.id.passName)).setText(journey.getPass_name());
		((TextView)findViewById(R.id.phone)).setText(journey.getPass_mobile_no());
		((TextView)findViewById(R.id.emailid)).setText(journey.getPass_email());


		((TextView)findViewById(R.id.type_of_vehicle)).setText(Html.fromHtml(
				"<font color=#000000>Type of Vehicle : </font>" + journey.getTypeOfVehicle()));
		((TextView)findViewById(R.id.AC)).setText(Html.fromHtml(
				"<font color=#000000>A.C.,NON A.C. : </font>" + journey.getMode()));
		((TextView)findViewById(R.id.BrandName)).setText(Html.fromHtml(
				"<font color=#000000>Brand Name Of Vehicle : </font>" + journey.getBrand_name()));
		((TextView)findViewById(R.id.NumberPass)).setText(Html.fromHtml(
				"<font color=#000000>Number Of Passenger : </font>" + journey.getNoofPass()));
		((TextView)findViewById(R.id.amount)).setText(Html.fromHtml(
				"<font color=#000000>Amount : </font>" + journey.getPrice()));
		((TextView)findViewById(R.id.payment)).setText(Html.fromHtml(
				"<font color=#000000>Method Of Payment : </font>Card"));
		((TextView)findViewById(R.id.pickup)).setText(Html.fromHtml(
				"<font color=#000000>Pickup location : </font>" + journey.getPickUpaddress()));
		((TextView)findViewById(R.id.destination)).setText(Html.fromHtml(
				"<font color=#000000>Destination Address : </font>" + journey.getDropAddress()));
		((TextView)findViewById(R.id.pickup_date)).setText(Html.fromHtml(
				"<font color=#000000>Pick-up Date : </font>" + journey.getPickupdate()));
		((TextView)findViewById(R.id.pickup_time)).setText(Html.fromHtml(
				"<font color=#000000>Pick-up Time : </font>" + journey.getPickupTime()));
		((TextView)findViewById(R.id.return_date)).setText(Html.fromHtml(
				"<font color=#000000>Return-Date : </font>" + journey.getRetrunDate()));
		((TextView)findViewById(R.id.return_time)).setText(Html.fromHtml(
				"<font color=#000000>Return-Time : </font>" + journey.getReturnTime()));

		String ImgUrl = journey.getPass_imgurl();
		// optString gives "" for a missing key and "null" for a JSON null, so both are skipped
		// along with a real null.
		if (ImgUrl != null && !ImgUrl.equals("null") && !ImgUrl.equals("")) {
			ImageView profilepic = (ImageView)findViewById(R.id.img);
			ImageLoader img_load = new ImageLoader(FullAdvanceBooking.this);
			// The stored value is a path that gets appended to the Constant.IMAGE prefix.
			String imageUrl = Constant.IMAGE + ImgUrl;
			img_load.DisplayImage(imageUrl,profilepic);
		}
	}

	/**
	 * journeyDetail holds the booking fields and passDetails holds the passenger and vehicle
	 * fields. optString yields "" for absent keys, so the fields are empty rather than null. A
	 * malformed string throws at its JSONObject constructor, and the partly filled object is still
	 * returned.
	 */
	private JourneyDetails jsonParser(String passDetails, String journeyDetail) {

		JourneyDetails journey = new JourneyDetails();
		try {
			JSONObject obj = new JSONObject(journeyDetail);
			journey.setPickUpaddress(obj.optString("pickup_address"));
			// Hyphens become slashes so that the date fits the dd/MM/yyyy pattern used when
			// scheduling alarms.
			pickupDate = obj.optString("pickup_date").replace("-", "/");
			pickupTime = obj.optString("pickup_time");

			returnDate = obj.optString("return_date").replace("-", "/");
			returnTime = obj.optString("return_time");

			journey.setPickupdate(pickupDate);
			journey.setPickupTime(pickupTime);

			journey.setRetrunDate(returnDate);
			journey.setReturnTime(returnTime);


			journey.setVehicleId(obj.optString("vehicleId"));

			journey.setTypeOfVehicle(obj.optString("vehicleTypeName"));
			journey.setDropAddress(obj.optString("drop_address"));
			journey.setBrand_name(obj.optString("brand_name"));
			journey.setMode(obj.optString("mode"));
			journey.setOrigin(obj.optString("origin"));
			journey.setDesination(obj.optString("destination"));
			journey.setNoofpassenger(obj.optString("passenger_capacity"));
			journey.setPrice("" + obj.optString("price"));
			journey.setPassID(obj.optInt("passId"));
			// optInt returns 0 for a missing or non-numeric bookId, so the stored id becomes "0".
			journey.setBookid("" + obj.optInt("bookId"));
			journey.setNoofDays(obj.optString("days"));
			journey.setPass_name(obj.optString("passengerName"));

			JSONObject passJson = new JSONObject(passDetails);

			journey.setVehicleImg(passJson.optString("vimage"));
			journey.setCompanyNo(passJson.optString("companyNubmer"));
			journey.setPlateNo(passJson.optString("plateNo"));

			journey.setPass_imgurl(passJson.optString("passengerImage"));

			journey.setPass_mobile_no(passJson.optString("passengerMobile"));
			journey.setPass_email(passJson.optString("passengerEmail"));

			// Marks the stored journey with the same type "4" that its reminder alarms carry.
			journey.setAlarmType("4");
			radioId = passJson.optString("radio_talk_id");
			journey.setPassRadioID(radioId);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return journey;
	}

	@Override
	public void onBackPressed() {
		try {
			Intent in = getIntent();
			// super.onBackPressed() is not called, so back never closes this screen; only the
			// non-Gcm screens explain this with a toast.
			if (in != null && !in.getStringExtra("type").equals("Gcm") ) {
				Toast.makeText(FullAdvanceBooking.this, "Choose Option From the screen", Toast.LENGTH_LONG).show();
			}
		}catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The reminder's looping sound ends with the screen, however it is closed. */
	@Override
	protected void onDestroy() {
		// mediaPlayer is null unless the screen was opened with type "4".
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		super.onDestroy();
	}

}

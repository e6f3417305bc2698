/*
 * Shows a booked ride that has a return leg, in one of two modes chosen by the "type" extra. With
 * "Gcm", it parses booking and driver JSON from the extras and shows the fare. Its "Accept &
 * Remind" button stores the journey in TaxiDb and schedules four BootReceiver alarms before
 * pick-up. With any other type, it loads the stored row named by "RowID" and plays a looping sound
 * for type "3". On the last alarm it deletes that row, and its button saves the journey to
 * SharedPreferences and Constant before opening LocationActivity. The journey, the pick-up fields
 * and the radio ids filled by jsonParser are shared between onCreate and the click handler.
 */
package com.evsabex.android.TaxiApplication;

import android.annotation.SuppressLint;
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

/**
 * The back key is blocked, so the single button, whose current text picks the action, is the only
 * exit from this screen.
 */
public class FullConfirmBooking extends BackPressActivity {
   
	String returnTime;
	/**
	 * Created only for type "3"; released in onDestroy.
	 */
	MediaPlayer player;
	private TextView taxifare;
	private String imgUrl;
	JourneyDetails journey;
	private String journeyDetails;
	private String pass_details;
	long id;
	/**
	 * pickupDate and pickupTime are set only by jsonParser and read when the reminders are
	 * scheduled.
	 */
	String pickupDate;
	String pickupTime;
	String returnDate;
	/**
	 * Read from the "LastAlarm" extra; true only on the 15-minute reminder.
	 */
	boolean lastAlarm;
	/**
	 * compradio and vehradioid are set by jsonParser and copied into every reminder intent.
	 */
	private String compradio;
	String vehradioid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_book_now);
		BugSenseHandler.initAndStartSession(FullConfirmBooking.this,	Constant.BugSenseID);
		
		taxifare=(TextView) findViewById(R.id.taxifare);
		((TextView) findViewById(R.id.returndate)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.returntime)).setVisibility(View.VISIBLE);

		Intent in=getIntent();
		if(in!=null)
		{
			// Any value other than "Gcm" goes to the stored-reminder branch.
			String type=in.getStringExtra("type");
			/*****Gcm*****/
			if(type.equals("Gcm")){
				((TextView) findViewById(R.id.txtsound)).setVisibility(View.GONE);
				((Button)findViewById(R.id.btntracking)).setText("Accept & Remind");
				((TextView) findViewById(R.id.txtheader)). setText("Vehicle Details");
				taxifare.setVisibility(View.VISIBLE);
				pass_details=in.getStringExtra("details");
				journeyDetails=in.getStringExtra("passdetails");
				// The "details" extra is parsed as the booking and "passdetails" as the driver.
				// The parse also fills pickupDate, pickupTime, compradio and vehradioid.
				journey=jsonParser(pass_details,journeyDetails);

				///Set Taxi Fare
				String text = "Amount Paid : " + "<font color=#134688>"+ journey.getPrice()+" </font>";
				taxifare.setText(Html.fromHtml(text));
				
				Constant.driverid=""+journey.getDriverId();
				// setView replaces the header set above with "Confirm Book Ride Later".
				setView();
			}else{
				if(type.equals("3")){
					// Type "3" marks an alarm-started reminder; the looping sound plays until the
					// button is pressed or the screen closes. Failures are only logged, and the
					// screen still shows.
					try {
						player = new MediaPlayer();
						AssetFileDescriptor descriptor = getAssets().openFd("sample.mp3");
						// An asset is read through its offset and length because it sits inside
						// the packaged archive. The descriptor can be closed once the player holds
						// the data source.
						player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
						descriptor.close();

						// A synchronous prepare, so start can follow on the same thread.
						player.prepare();
						player.setLooping(true);
						player.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				/***** Sound Alert *****/
				((TextView) findViewById(R.id.txtsound)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.btntracking)).setText("Ok");
				((TextView) findViewById(R.id.txtheader)). setText("Sound Alert");
				((TextView) findViewById(R.id.txtsound)).setText("REMINDER");

				// Defaults to 0 when the extra is missing.
				long id = in.getLongExtra("RowID", 0);
				TaxiDb db = TaxiDb.getInstance(FullConfirmBooking.this);
				journey = db.getAlarmDetails(id);
				lastAlarm=in.getBooleanExtra("LastAlarm", false);

				// The radio ids come from the alarm intent. Through ""+ a missing id is saved as
				// the text "null".
				Constant.RadioId = in.getStringExtra("vehradioid");
				Constant.Cmpny_RadioId=in.getStringExtra("CompRadioID");

				SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);								
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("COM_PASS_MORE_RADIO_ID", ""+Constant.RadioId);
				edit.putString("COM_PASS_MORE_CMPNY_RADIO_ID", ""+Constant.Cmpny_RadioId);
				edit.commit();

				// After the row is deleted, the button text changes so the click takes the
				// tracking branch instead of simply closing.
				if(lastAlarm){
					db.deleat((int)id);
					((TextView) findViewById(R.id.txtsound)).setText("Sound Alarm: 15 Minutes Remaining");
					((Button)findViewById(R.id.btntracking)).setText("Track Driver On Map");
				}
				setView();
			}
		}
		View.OnClickListener buttonListener = new View.OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				Intent ins=getIntent();
				if(ins!=null)
				{
					String type=ins.getStringExtra("type");
					// player exists only when this screen was opened with type "3"; for other types it
					// stays null, so the stop is guarded by that check.
					if(type.equals("3"))
						if(player.isPlaying())
							player.stop();
				}

				// The listener acts on the button's label, so the label strings set in onCreate
				// must match these checks exactly.
				String btntext=((Button)findViewById(R.id.btntracking)).getText().toString().trim();
				// finish() does not return here. The following checks just fail to match "Ok".
				if(btntext.equals("Ok"))
					finish();
				if(btntext.equals("Track Driver On Map")){
				if(lastAlarm){
					try {
						// A non-numeric book id throws before anything is stored, so the screen
						// stays open and nothing is saved.
						int bookid=Integer.parseInt(journey.getBookid());
						// Static fields read by other screens for the current full-day ride.
						Constant.bookingID=bookid;
						Constant.driverid=journey.getVehicleId();
						Constant.destination=journey.getDesination();
						Constant.fare=journey.getPrice();
						Constant.nof_days=journey.getNoofDays();
						Constant.retun_date=journey.getRetrunDate();
						Constant.pickup_date=journey.getPickupdate();
						Constant.return_time=journey.getReturnTime();
						Constant.Cmpny_RadioId=journey.getCompany_radio_id();

						SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);								
						SharedPreferences.Editor edit = pref.edit();
						edit.putString("COM_PASS_MORE_DESTINATION",journey.getDesination());
						edit.putString("COM_PASS_MORE_ORIGIN", journey.getOrigin());
						edit.putString("COM_PASS_MORE_NO_DAYS", journey.getNoofDays());
						edit.putString("COM_PASS_MORE_FARE", journey.getPrice());
						edit.putString("COM_PASS_MORE_DRIV_ID",journey.getVehicleId());
						edit.putInt("COM_PASS_MORE_BOOKING_ID",bookid );
						// The last-alarm flag, status "1" and type "full" mark a ride in progress
						// for whichever screen reads these keys later.
						edit.putString("COM_PASS_MORE_LAST_ALARM","true" );
						edit.putString("COM_PASS_RIDE_MORE_STATUS","1" );
						edit.putString("COM_PASS_TYPE", "full");
						edit.putString("COM_PASS_MORE_CMPNY_RADIO_ID",""+journey.getCompany_radio_id());
						
						edit.putString("COM_PASS_MORE_RETURN_DATE", journey.getRetrunDate());
						edit.putString("COM_PASS_MORE_PICKUP_DATE", journey.getPickupdate());
						edit.putString("COM_PASS_MORE_RETURN_TIME", journey.getReturnTime());

						edit.commit();

						// Only reached after the preferences are committed, so the next screen
						// finds them already saved.
						Intent in=new Intent(FullConfirmBooking.this, LocationActivity.class);
						in.putExtra("origin",journey.getOrigin());
						in.putExtra("destination",journey.getDesination());
						in.putExtra("type","full");
						startActivity(in);
						finish();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				}

				if(btntext.equals("Accept & Remind")){
					TaxiDb db=TaxiDb.getInstance(FullConfirmBooking.this);
					// The new row id becomes the "RowID" extra, so each reminder can load this
					// journey again.
					long id=db.insertPassangerReminder(journey);

					// "hh" is the 1–12 hour and "a" is AM/PM, so the pick-up time must carry its
					// marker. jsonParser has already turned the dashes in the date into slashes
					// for this pattern.
					SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm a",Locale.US);
					formatter.setTimeZone(TimeZone.getDefault());
					Date date=null;
					try {
						// On a parse failure, date stays null. The NullPointerException then
						// thrown inside the loop is caught, so no alarm is set.
						date = formatter.parse(pickupDate+" "+pickupTime);

					} catch (ParseException e) {
						e.printStackTrace();
					}

					AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					// One intent is reused. Its Duration and LastAlarm extras are overwritten on
					// each pass before being copied.
					Intent intent = new Intent(FullConfirmBooking.this,BootReceiver.class);
					intent.setAction("ALARM");
					intent.putExtra("type","3");
					intent.putExtra("RowID",id);
					intent.putExtra("CompRadioID",compradio);	
					intent.putExtra("vehradioid", vehradioid);

					// Reminders 60, 45, 30 and 15 minutes before pick-up
					for(int i=0;i<4;i++){
						long time = 0;
						switch(i){
						case 0:
							// Offsets are in milliseconds, for example 60 × 60 × 1000 = 3600000.
							// The other cases follow the same way: 45, 30 and 15 minutes.
							time=3600000;
							// Duration carries the index 0–3 of the reminder, not the minutes.
							intent.putExtra("Duration", i);
							break;
						case 1: 
							time=2700000;
							intent.putExtra("Duration", i);
							break;
						case 2: 
							time=1800000;
							intent.putExtra("Duration", i);
							break;
						// The last reminder also carries LastAlarm, so the screen it reopens
						// switches to tracking and deletes the stored row.
						case 3: 
							time=900000;
							intent.putExtra("Duration", i);
							intent.putExtra("LastAlarm",true);
							break;
						}

						// The request code mixes the current time with the loop index so each of
						// the four reminders gets its own PendingIntent; FLAG_CANCEL_CURRENT
						// replaces any earlier one with an equal code, and the extras are captured
						// from a copy of the shared intent as it stands at this point.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(FullConfirmBooking.this, (int) System.currentTimeMillis() + i, new Intent(intent),PendingIntent.FLAG_CANCEL_CURRENT);
						try {
							// A reminder is set only if its offset still lies ahead. For a pick-up
							// 40 minutes away (2400000 ms), the 60- and 45-minute reminders are
							// skipped and the 30- and 15-minute ones are set.
							if((date.getTime()-System.currentTimeMillis()) >time){

								// RTC_WAKEUP uses wall-clock time and wakes the device when the
								// alarm fires.
								alarm.set(AlarmManager.RTC_WAKEUP, date.getTime()-time,pendingIntent) ;
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Back to the home screen once, after all four reminders are set.
					Intent in;
					// Company type 2 returns to NonCommHome; any other value returns to BookRide.
					int companytype = SaveSharedPreference.getCompanyType(FullConfirmBooking.this);
					if(companytype == 2){
						in=new Intent(FullConfirmBooking.this,NonCommHome.class);
					}else{
						in = new Intent(FullConfirmBooking.this,BookRide.class);
					}
					startActivity(in);
					finish();
				}
			}
		};
		findViewById(R.id.btntracking).setOnClickListener(buttonListener);
	}

	/**
	 * Fills a JourneyDetails from the booking JSON and then the driver JSON. On a JSONException,
	 * the journey filled so far is returned. A missing "pickup_address" throws at once, through
	 * getString, so every other field is left unset.
	 */
	private JourneyDetails jsonParser(String passDetails,
			String driverDetails) {
		JourneyDetails journey=new JourneyDetails();
		JSONObject booking;
		try {
			booking = new JSONObject(passDetails);
			journey.setPickUpaddress(booking
					.getString("pickup_address"));
			// A missing key gives an empty string through optString, so the replace never sees
			// null.
			pickupDate = booking.optString("pickup_date").replace("-", "/");
			pickupTime = booking.optString("pickup_time");
			returnDate = booking.optString("return_date").replace("-", "/");
			returnTime = booking.optString("return_time");

			journey.setPickupdate(pickupDate);
			journey.setPickupTime(pickupTime);
			journey.setRetrunDate(returnDate);
			journey.setReturnTime(returnTime);
			journey.setVehicleId(booking.optString("vehicleID" ));
			journey.setTypeOfVehicle(booking.optString("vehicleTypeName"));
			journey.setDropAddress(booking.optString("drop_address"));
			journey.setBrand_name(booking.optString("brand_name"));
			journey.setMode(booking.optString("mode"));
			journey.setOrigin(booking.optString("origin"));
			journey.setDesination(booking.optString("destination"));
			// optInt gives 0 for a missing or non-numeric bookId, which is stored as "0".
			journey.setBookid(""+booking.optInt("bookId"));
			journey.setPrice(""+booking.optString("price"));	
			journey.setNoofDays(booking.optString("days"));
			journey.setCompany_radio_id(booking.optString("compRadioId"));
			compradio=booking.optString("compRadioId");
			vehradioid=booking.optString("vehRadioId");

			JSONObject driver = new JSONObject(driverDetails);
			journey.setVehicleImg(driver.optString("vimage"));
			journey.setCompanyNo(driver.optString("companyNubmer"));
			journey.setDriverName(driver.optString("drivername"));
			journey.setPlateNo(driver.optString("plateNo"));
			journey.setDriverImg(driver.optString("driverImage"));
			journey.setDriverNo(driver.optString("drivermobile"));
			// Type "3" is stored with the journey, matching the type the reminders are sent with.
			journey.setAlarmType("3");
			System.out.println(journey.getCompanyNo());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return journey;
	}

	/**
	 * Reads every field from journey, so it must run after journey is assigned in either branch.
	 */
	private void setView(){
		String text="Pick-up Time  "+ "<font color=#0B3C83>"+journey.getPickupTime()+"</font>";
		((TextView) findViewById(R.id.picktime)).setText(Html.fromHtml(text));

		text = "Pick-up Date  " + "<font color=#0B3C83>"+ journey.getPickupdate()+"</font>";
		((TextView)findViewById(R.id.pickdate)).setText(Html.fromHtml(text));	
		
		String textreturn = "Return Time  " + "<font color=#0B3C83>"+ journey.getReturnTime()+"</font>";
		((TextView)findViewById(R.id.returntime)).setText(Html.fromHtml(textreturn));
		
		 textreturn = "Return Date  " + "<font color=#0B3C83>"+ journey.getRetrunDate()+"</font>";
		((TextView)findViewById(R.id.returndate)).setText(Html.fromHtml(textreturn));

		((TextView) findViewById(R.id.txtheader)). setText("Confirm Book Ride Later");

		((TextView) findViewById(R.id.compNo)).setText("Taxi Company No\n"+journey.getCompanyNo());		
		((TextView) findViewById(R.id.DriverName)).setText(""+journey.getDriverName());
		((TextView) findViewById(R.id.DriverNo)).setText(""+journey.getDriverNo());		
		((TextView) findViewById(R.id.plateNo)).setText(""+journey.getPlateNo());
		((TextView) findViewById(R.id.Brand)).setText(""+journey.getBrand_name());	

		//Set Vehicle Image
		imgUrl=journey.getVehicleImg();
		// A URL that is null, the literal "null" or empty is skipped. Any other value is a path
		// appended to Constant.IMAGE.
		if(!(imgUrl==null||imgUrl.equals("null")||imgUrl.equals(""))){
			ImageView profilepic=(ImageView)findViewById(R.id.imgcar);
			ImageLoader img_load = new ImageLoader(FullConfirmBooking.this);
			String imageUrl=Constant.IMAGE+imgUrl;
			img_load.DisplayImage(imageUrl, profilepic);
		}

		//Set Driver Image
		imgUrl=journey.getDriverImg();
		if(!(imgUrl==null||imgUrl.equals("null")||imgUrl.equals(""))){
			ImageView profilepic=(ImageView)findViewById(R.id.driverImg);
			ImageLoader img_load = new ImageLoader(FullConfirmBooking.this);
			String imageUrl=Constant.IMAGE+imgUrl;
			img_load.DisplayImage(imageUrl, profilepic);
		}
	}

	/** The reminder's looping sound ends with the screen, however it is closed. */
	@Override
	protected void onDestroy() {
		// Null for any type except "3", so the check avoids a release on a player that was never
		// built.
		if(player!=null){
			player.release();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Toast.makeText(FullConfirmBooking.this, "Choose Option From the screen", Toast.LENGTH_LONG).show();
	}
}

/*
 * Robolectric tests that drive the passenger's, driver's and company's screens for rides booked
 * ahead and for full days, against the stub `server` this class inherits. They check what the
 * server stores, which pushes each phone receives and which reminder alarms AlarmManager holds.
 * fleet() builds the company, vehicle, driver and passenger before every test and keeps their ids
 * in fields that book(), accept() and paying() copy into requests. A test usually sets this
 * phone's user with be(), posts a paid booking with book(), plays the company's acceptance with
 * accept(), and then checks the reminders with alarmsFor() and fire(). Several screens read the
 * SharedPreferences that be() writes, so be() has to run before those screens are started.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Company.BookLaterRequest;
import com.evsabex.android.TaxiApplication.Company.CompanyHomeScreen;
import com.evsabex.android.TaxiApplication.Company.FullDayBookLaterRequest;
import com.evsabex.android.TaxiApplication.Driver.AdvanceBooking;
import com.evsabex.android.TaxiApplication.Driver.DriverHome;
import com.evsabex.android.TaxiApplication.Driver.FullAdvanceBooking;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.AlarmReintializeService;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.BootReceiver;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.TaxiDb;
import com.evsabex.android.TaxiApplication.model.JourneyDetails;
import com.evsabex.stubs.server.PaymentPages;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bookings for later and for full days: search, pay, the company's acceptance, the reminders on both phones. */
@RunWith(RobolectricTestRunner.class)
public class LaterBookingTest extends Device {

	/**
	 * place() pairs FROM with 28.6315,77.2167 and TO with 28.6129,77.2295; book() sends the same
	 * pairs as origin and destination, and the passenger test expects FROM's pair as the tracking
	 * origin.
	 */
	static final String FROM = "Connaught Place, New Delhi, DL, IN", TO = "India Gate, New Delhi, DL, IN";

	/**
	 * Read from the login answers in fleet() on every run rather than fixed; vehicleId, driverId
	 * and passId go into bookings and are compared with what the server pushes, and companyId goes
	 * into com_userId.
	 */
	int companyId, vehicleId, driverId, passId;

	/** A taxi company with one allotted sedan type, a sedan in New Delhi and its driver, and a passenger. */
	@Before
	public void fleet() throws Exception {
		// JUnit runs this before every test, so each test starts from the same company, vehicle,
		// driver and passenger.
		newDatabase();
		companyId = company(1, "acme@company.example", "acme", "userName", "Acme Cabs", "mobileno", "9800000000");
		// v_type_id 7 must match the "vehicletype_id[]" value "7" given to the vehicle below, and
		// company_userid ties the type to this company.
		server.store.table("vehicle_types").add(new JSONObject().put("v_type_id", 7).put("v_type_name", "Sedan")
				.put("category", "FWPV").put("company_userid", companyId));
		// The full-day test expects a price of 3 × 3000 = 9000, so morethendayfare must stay 3000.
		// The daytime window runs from 12:00AM to 11:59PM.
		vehicle(companyId, "DL01AB1234", "cab", "vehicletype_id[]", "7", "City[]", "New Delhi",
				"mode[]", "AC", "brand_name[]", "Toyota", "pass_capacity[]", "4", "daytime[]", "12:00AM to 11:59PM",
				"nighttime[]", "11:59PM to 12:00AM", "basicdayfare[]", "50", "dayfare[]", "12", "basicnightfare[]", "80",
				"nightfare[]", "15", "waitingfare[]", "2", "fulldayhour[]", "12", "fulldayfare[]", "2000",
				"morethendayhour[]", "24", "morethendayfare[]", "3000");
		driver(companyId, "Ravi Kumar", "9822222222", "DL01AB1234", "ravi");
		passenger("in", "9811111111", "Asha Rao", "emailid", "asha@mail.example");
		// Each logIn names a device, and pushes() and waitForPush() later read that device's
		// notifications by the same name.
		vehicleId = logIn("dl01ab1234@fleet.example", "cab", "vehicle-phone").getInt("userid");
		driverId = logIn("9822222222@drivers.example", "ravi", "driver-phone").getInt("userid");
		passId = logIn("in9811111111@registration.example", "9811111111", "passenger-phone").getInt("userid");
		// The company logs in as well, so bookings posted later have a "company-phone" to notify.
		logIn("acme@company.example", "acme", "company-phone");
	}

	@Test
	public void aRideForLaterIsFoundPaidAndSentToTheCompany() throws Exception {
		// The booking screens read the passenger's id from the preferences that be() stores.
		be("in9811111111@registration.example", "9811111111");
		BookLater form = laterForm();
		// Three hours ahead, which clears the 40-minute minimum that
		// aPickupLessThanFortyMinutesAheadOrOutsideTheCityIsRefused checks.
		Calendar pickup = in(180);
		pickUpAt(form, pickup);
		fill(form, R.id.spinTypeofVeh, R.id.noofpassenger, R.id.edtcity, "New Delhi");
		form.findViewById(R.id.btnsubmit).performClick();

		// The submit leads to a list of offers; choose() taps the first one, and that should open
		// the later-ride confirmation.
		Activity confirm = choose(next(form));
		assertEquals(ConfirmBooking.class, confirm.getClass());
		// Confirms with the R.id.reminder button and pays through the PayPal page.
		pay(confirm, R.id.reminder);

		// The company is told of a later request with notify code 10. Its date and time come in
		// the passenger's own formats, MM/dd/yyyy and hh:mm a.
		JSONObject push = waitForPush("company-phone");
		JSONObject details = new JSONObject(push.getString("details"));
		assertEquals(10, details.getInt("notify"));
		assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(pickup.getTime()), details.getString("pickup_date"));
		assertEquals(new SimpleDateFormat("hh:mm a", Locale.US).format(pickup.getTime()), details.getString("pickup_time"));
		assertEquals(FROM, details.getString("pickup_address"));
		assertEquals(vehicleId, details.getInt("vehicleID"));
		// The stored booking, the push's first pass_details entry and the payment's book_ride_id
		// must all carry the same bookId, so the payment is linked to the booking it paid for.
		JSONObject booking = server.store.find("bookings", "kind", "later");
		assertEquals(booking.getInt("bookId"), new JSONArray(push.getString("pass_details")).getJSONObject(0).getInt("bookId"));
		assertEquals(booking.get("bookId"), server.store.find("payments", "payment_master_id", booking.get("payment_master_id"))
				.get("book_ride_id"));
		assertEquals(passId, booking.getInt("passId"));
	}

	@Test
	public void aRideForFullDaysIsFoundPaidAndSentToTheCompany() throws Exception {
		be("in9811111111@registration.example", "9811111111");
		BookFull form = start(BookFull.class, null);
		place(form, R.id.fromfindlocation, FROM, 28.6315, 77.2167);
		place(form, R.id.tofindlocation, TO, 28.6129, 77.2295);
		// The return falls 2 days and 30 minutes after the pickup, and the server is expected to
		// bill that as 3 days, counting the part day as a whole one.
		Calendar pickup = in(180), back = in(180 + 2 * 24 * 60 + 30);
		pickAndReturn(form, pickup, back);
		fill(form, R.id.spinFullTypeofVeh, R.id.noofpassengerfull, R.id.edtCity, "New Delhi");
		form.findViewById(R.id.btnsubmitfull).performClick();

		Activity confirm = choose(next(form));
		assertEquals(ConfirmBookingFull.class, confirm.getClass());
		pay(confirm, R.id.reminder);

		JSONObject details = new JSONObject(waitForPush("company-phone").getString("details"));
		// A full-day request is notified with code 12, and its return date is sent as dd-MM-yyyy,
		// unlike the later ride's date.
		assertEquals(12, details.getInt("notify"));
		assertEquals(new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(back.getTime()), details.getString("return_date"));
		assertEquals(3, details.getInt("days"));
		// 3 days × morethendayfare 3000 = 9000.
		assertEquals(3 * 3000, details.getInt("price"));
		assertEquals(passId, details.getInt("passId"));
		assertEquals("full", server.store.find("bookings", "passId", passId).getString("kind"));
	}

	@Test
	public void theCompanyAcceptsAndThePassengerDriverAndVehicleAreTold() throws Exception {
		be("acme@company.example", "acme");
		// Both bookings are posted straight to the server as the passenger's phone would send
		// them, so this phone only plays the company's side.
		book("later", in(180));
		book("full", in(180));
		assertEquals(2, receivePushes());

		// The later one from the company's list of pending requests, the full one from its notification.
		Activity home = start(CompanyHomeScreen.class, null);
		// AddAdvance opens the list of pending requests, which should hold both bookings.
		home.findViewById(R.id.AddAdvance).performClick();
		Activity pending = next(home);
		ListView list = pending.findViewById(R.id.pendingBooking);
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is expected to be the later request, since the next screen must be
		// BookLaterRequest.
		list.performItemClick(null, 0, 0);
		Activity later = next(pending);
		assertEquals(BookLaterRequest.class, later.getClass());
		later.findViewById(R.id.reminder).performClick();
		// The acceptance reaches the server off the test thread, so the test polls the store until
		// the booking is marked accepted.
		waitFor(() -> server.store.find("bookings", "status", "accepted") != null);

		// The full-day request is opened from its notification instead of from the list.
		Activity fullRequest = tap(FullDayBookLaterRequest.class);
		fullRequest.findViewById(R.id.reminder).performClick();
		waitFor(() -> server.store.findAll("bookings", "status", "accepted").size() == 2);

		// Each of the three phones must get exactly two pushes, in the order the bookings were
		// accepted: 11 for the later one and 13 for the full one. accept() maps the codes the same
		// way.
		for (String phone : new String[] {"passenger-phone", "driver-phone", "vehicle-phone"}) {
			List<JSONObject> told = pushes(phone);
			assertEquals(phone, 2, told.size());
			assertEquals(11, new JSONObject(told.get(0).getString("details")).getInt("notify"));
			assertEquals(13, new JSONObject(told.get(1).getString("details")).getInt("notify"));
			JSONObject about = new JSONObject(told.get(0).getString("extraParam"));
			// The passenger is told who the driver is, while the driver's and vehicle's phones are
			// told the passenger's name and mobile.
			if (phone.equals("passenger-phone")) {
				assertEquals(driverId, about.getInt("driverUserId"));
			} else {
				assertEquals("Asha Rao", new JSONObject(told.get(0).getString("details")).getString("passengerName"));
				assertEquals("9811111111", about.getString("passengerMobile"));
			}
		}
	}

	@Test
	public void thePassengerIsRemindedOfBothBookingsAndTracksOnTheLast() throws Exception {
		be("in9811111111@registration.example", "9811111111");
		Calendar pickup = in(180);
		book("later", pickup);
		accept();
		receivePushes();
		// Before any reminder has fired, the offer's button reads "Accept & Remind"; clicking it
		// should set the four alarms that alarmsFor() checks.
		Activity offer = tap(ConfirmBookNow.class);
		assertEquals("Accept & Remind", ((Button) offer.findViewById(R.id.btntracking)).getText().toString());
		offer.findViewById(R.id.btntracking).performClick();
		List<ScheduledAlarm> alarms = alarmsFor(pickup);

		// Alarm 0, an hour before the pickup, reopens the same screen with just an "Ok" button.
		Activity first = fire(alarms.get(0));
		assertEquals(ConfirmBookNow.class, first.getClass());
		assertEquals("Ok", ((Button) first.findViewById(R.id.btntracking)).getText().toString());
		// Alarm 3, 15 minutes before the pickup, is the one flagged LastAlarm, and on it the same
		// button turns into tracking.
		Activity last = fire(alarms.get(3));
		assertEquals("Track Driver On Map", ((Button) last.findViewById(R.id.btntracking)).getText().toString());
		last.findViewById(R.id.btntracking).performClick();
		Intent track = shadowOf(last).getNextStartedActivity();
		assertEquals(LocationActivity.class.getName(), track.getComponent().getClassName());
		assertEquals("later", track.getStringExtra("type"));
		// The origin is the From coordinates that place() returned, joined as "lat,lng".
		assertEquals("28.6315,77.2167", track.getStringExtra("origin"));

		// 300 minutes puts the second booking's alarms at 240 to 285 minutes from now, clear of
		// the first booking's 120 to 165. For pickup 300, the first booking's alarms lie 135 to
		// 180 minutes before it, outside alarmsFor's 15-to-60-minute window, so each booking's
		// four alarms are told apart.
		pickup = in(300);
		book("full", pickup);
		accept();
		receivePushes();
		Activity fullOffer = tap(FullConfirmBooking.class);
		fullOffer.findViewById(R.id.btntracking).performClick();
		// The accepted full-day offer leads back to BookRide, and the assertNull below checks that
		// nothing else was started after it.
		assertEquals(BookRide.class.getName(), shadowOf(fullOffer).getNextStartedActivity().getComponent().getClassName());
		assertNull("one home screen", shadowOf(fullOffer).getNextStartedActivity());
		alarms = alarmsFor(pickup);
		assertEquals(FullConfirmBooking.class, fire(alarms.get(0)).getClass());
		Activity fullLast = fire(alarms.get(3));
		assertEquals("Track Driver On Map", ((Button) fullLast.findViewById(R.id.btntracking)).getText().toString());
	}

	@Test
	public void theDriverIsRemindedOfBothBookingsAndTracksOnTheLast() throws Exception {
		be("9822222222@drivers.example", "ravi");
		Calendar pickup = in(180);
		book("later", pickup);
		accept();
		receivePushes();
		Activity ride = tap(AdvanceBooking.class);
		ride.findViewById(R.id.reminder).performClick();
		// The driver's reminder button goes home to DriverHome exactly once.
		assertEquals(DriverHome.class.getName(), shadowOf(ride).getNextStartedActivity().getComponent().getClassName());
		assertNull("one home screen", shadowOf(ride).getNextStartedActivity());
		List<ScheduledAlarm> alarms = alarmsFor(pickup);
		// The alarm carries a TaxiDb row id, and that row keeps the booking's passenger count,
		// which book() sent as "2".
		assertEquals("2", TaxiDb.getInstance(app()).getAlarmDetails(shadowOf(alarms.get(0).operation).getSavedIntent()
				.getLongExtra("RowID", 0)).getNoofPass());

		Activity first = fire(alarms.get(0));
		// For the driver, the first reminder is a sound alert rather than the booking screen.
		assertEquals(SoundAlert.class, first.getClass());
		assertEquals("REMINDER", ((TextView) first.findViewById(R.id.txtsound)).getText().toString());
		// Duration counts the four reminders from 0 to 3, so the last one carries 3.
		assertEquals(3, shadowOf(alarms.get(3).operation).getSavedIntent().getIntExtra("Duration", -1));
		Activity last = fire(alarms.get(3));
		// On the last reminder the driver starts tracking with btnActiveRadio, which should open
		// the later-ride location screen.
		last.findViewById(R.id.btnActiveRadio).performClick();
		Intent track = shadowOf(last).getNextStartedActivity();
		assertEquals(DriverLaterLocation.class.getName(), track.getComponent().getClassName());
		assertEquals("later", track.getStringExtra("type"));

		pickup = in(300);
		book("full", pickup);
		accept();
		receivePushes();
		Activity fullRide = tap(FullAdvanceBooking.class);
		fullRide.findViewById(R.id.reminder).performClick();
		assertEquals(DriverHome.class.getName(), shadowOf(fullRide).getNextStartedActivity().getComponent().getClassName());
		assertNull("one home screen", shadowOf(fullRide).getNextStartedActivity());
		assertEquals(3, shadowOf(alarmsFor(pickup).get(3).operation).getSavedIntent().getIntExtra("Duration", -1));
		// The last full-day reminder opens FullAdvanceBooking itself, and its button then passes
		// on the type "full".
		Activity fullLast = fire(alarmsFor(pickup).get(3));
		assertEquals(FullAdvanceBooking.class, fullLast.getClass());
		fullLast.findViewById(R.id.reminder).performClick();
		assertEquals("full", shadowOf(fullLast).getNextStartedActivity().getStringExtra("type"));
	}

	@Test
	public void afterARebootEachStoredBookingGetsItsOwnFourRemindersAgain() throws Exception {
		// A private company's phone keeps both kinds: a later and a full-day booking, and a guest pickup's four
		// reminders, one a row, as RideGuestLaterPick stores them.
		prefs().edit().putInt("UserRole", 2).putInt("companyType", 2).commit();
		Calendar pickup = in(180);
		TaxiDb db = TaxiDb.getInstance(app());
		// Later bookings are stored with MM/dd/yyyy and full-day bookings with dd/MM/yyyy, as
		// stored() says of the screens that keep them, so the service must parse both.
		long later = db.insertPassangerReminder(stored("2", "MM/dd/yyyy", pickup));
		long full = db.insertPassangerReminder(stored("3", "dd/MM/yyyy", pickup));
		// Four guest-pickup rows of type "5": the fifth argument counts 0 to 3, and the last
		// argument is "true" only for i = 3.
		for (int i = 0; i < 4; i++) {
			db.insert_Non_Com_Alarm_Details("5", "{}", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(pickup.getTime()),
					new SimpleDateFormat("hh:mm a", Locale.US).format(pickup.getTime()), "" + i, "" + (i == 3));
		}

		// A boot broadcast should make BootReceiver start AlarmReintializeService. The service is
		// then built and its intent handled right here, so its alarms exist before the assertions.
		new BootReceiver().onReceive(app(), new Intent("android.intent.action.BOOT_COMPLETED"));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AlarmReintializeService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(AlarmReintializeService.class, service).create().handleIntent();

		// 2 stored bookings × 4 reminders + 4 guest rows = 12 alarms.
		assertEquals(12, shadowOf(alarmManager()).getScheduledAlarms().size());
		for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// Only the alarms 15 minutes (900000 ms) before the pickup may carry LastAlarm.
			assertEquals(alarm.triggerAtTime == pickup.getTimeInMillis() - 15 * 60000, intent.getBooleanExtra("LastAlarm", false));
			// Guest rows have their own row ids, so only the two bookings' alarms are checked
			// against `later` and `full`.
			if (intent.getStringExtra("type").equals("5")) {
				continue;
			}
			// Every booking alarm must point back at its own row and carry that row's type.
			assertEquals(intent.getLongExtra("RowID", 0) == later ? "2" : "3", intent.getStringExtra("type"));
			assertTrue(intent.getLongExtra("RowID", 0) == later || intent.getLongExtra("RowID", 0) == full);
		}
	}

	/** BookLater with its From and To places picked. */
	static BookLater laterForm() throws Exception {
		BookLater form = start(BookLater.class, null);
		place(form, R.id.fromfindlocation, FROM, 28.6315, 77.2167);
		// BookLater's To field is R.id.Tofindlocation, with a capital T, unlike BookFull's
		// tofindlocation.
		place(form, R.id.Tofindlocation, TO, 28.6129, 77.2295);
		return form;
	}

	/** Picks the pickup date and time on BookLater. */
	static void pickUpAt(BookLater form, Calendar pickup) {
		// Each button opens a picker dialog, which date() and time() then fill; the date comes
		// first because the time check depends on it.
		form.findViewById(R.id.btnpickUpdate).performClick();
		date(pickup);
		form.findViewById(R.id.btnpickUptime).performClick();
		time(pickup);
	}

	@Test
	public void aPickupLessThanFortyMinutesAheadOrOutsideTheCityIsRefused() throws Exception {
		// No be() here: the refusals below happen before anything is sent.
		BookLater form = laterForm();
		// 30 minutes ahead is under the 40-minute minimum, so the submit is refused with a toast.
		Calendar soon = in(30);
		pickUpAt(form, soon);
		fill(form, R.id.spinTypeofVeh, R.id.noofpassenger, R.id.edtcity, "New Delhi");
		form.findViewById(R.id.btnsubmit).performClick();
		assertEquals("Later Request Pickup Will Be Entertained Only After 40 Minutes", ShadowToast.getTextOfLatestToast());

		// At 60 minutes the time check passes, so the toast that follows comes from "Mumbai" not
		// matching the New Delhi From address.
		pickUpAt(form, in(60));
		((EditText) form.findViewById(R.id.edtcity)).setText("Mumbai");
		form.findViewById(R.id.btnsubmit).performClick();
		assertEquals("Please verify city with your From Address", ShadowToast.getTextOfLatestToast());
		// Neither refusal may start a screen.
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void aFullDayPickupIsMeasuredFromItsOwnDateAndComesBeforeTheReturn() throws Exception {
		BookFull form = start(BookFull.class, null);
		place(form, R.id.fromfindlocation, FROM, 28.6315, 77.2167);
		place(form, R.id.tofindlocation, TO, 28.6129, 77.2295);
		fill(form, R.id.spinFullTypeofVeh, R.id.noofpassengerfull, R.id.edtCity, "New Delhi");
		// The return date is picked last, then a pickup time only ten minutes ahead on the pickup date.
		Calendar soon = in(10), back = in(10 + 2 * 24 * 60);
		form.findViewById(R.id.btnFullpickUpdate).performClick();
		date(soon);
		form.findViewById(R.id.ReturnDate).performClick();
		date(back);
		form.findViewById(R.id.returnTime).performClick();
		time(back);
		form.findViewById(R.id.btnFullpickUptime).performClick();
		time(soon);
		form.findViewById(R.id.btnsubmitfull).performClick();
		// 10 minutes ahead on the pickup date is still under 40 minutes, so the submit is refused
		// even though the return is two days later.
		assertEquals("Later Request Pickup Will Be Entertained Only After 40 Minutes", ShadowToast.getTextOfLatestToast());

		// A pickup date 3 days ahead lies after the return date 2 days ahead, and the form refuses
		// it as soon as it is picked.
		form.findViewById(R.id.btnFullpickUpdate).performClick();
		date(in(3 * 24 * 60));
		assertEquals("Pickupdate Must Be Smaller than Return date", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void eachAlarmTypeOpensItsReminderScreen() {
		// Alarm type n must open screens[n - 1]; for example type 3 opens FullConfirmBooking.
		Class<?>[] screens = {SoundAlert.class, ConfirmBookNow.class, FullConfirmBooking.class, FullAdvanceBooking.class};
		for (int type = 1; type <= 4; type++) {
			// The same receiver handles "ALARM" intents and must pass RowID on unchanged.
			new BootReceiver().onReceive(app(), new Intent("ALARM").putExtra("type", "" + type).putExtra("RowID", 3L));
			Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(screens[type - 1].getName(), opened.getComponent().getClassName());
			assertEquals(3L, opened.getLongExtra("RowID", 0));
		}
	}

	// ---- helpers ----

	/** This phone is the user's: logged in with its push registration, with the preferences LoginActivity keeps. */
	static void be(String login, String password) throws Exception {
		// registerForPushes() gives this phone's push registration to the login, so later pushes
		// for this user come to this phone.
		JSONObject answer = logIn(login, password, registerForPushes());
		// These are the preference keys the screens read. optInt gives 0 when the answer has no
		// companyType, and commit() stores them before the next screen starts.
		prefs().edit().putString("USERID", login).putInt("UserRole", answer.getInt("userRole")).putInt("userid", answer.getInt("userid"))
				.putInt("companyType", answer.optInt("companyType")).putInt("RADIO_ID", answer.getInt("radio_talk_id"))
				.putBoolean("Remember", true).commit();
	}

	/**
	 * Seconds and milliseconds are zeroed because the pickers and the formatted times hold whole
	 * minutes, and alarm times are compared to the millisecond. For example, at 10:07:42.500,
	 * in(180) gives 13:07:00.000.
	 */
	static Calendar in(int minutes) {
		Calendar at = Calendar.getInstance();
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		at.add(Calendar.MINUTE, minutes);
		return at;
	}

	/** FindLocation's answer to the form, as Android returns it. */
	static void place(Activity form, int field, String address, double lat, double lng) {
		// Clicking the field starts the place picker; the test takes that intent and answers it as
		// Android would, with Address, LATITUDE and LONGITUDE extras.
		form.findViewById(field).performClick();
		Intent asked = shadowOf(form).getNextStartedActivity();
		shadowOf(form).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putExtra("Address", address).putExtra("LATITUDE", lat).putExtra("LONGITUDE", lng));
	}

	static void date(Calendar at) {
		// The last dialog shown must be a DatePickerDialog, or the cast fails. Calendar and
		// updateDate both count months from 0.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is run idle so the OK button's handlers have run before the caller
		// continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void time(Calendar at) {
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// HOUR_OF_DAY gives the 24-hour value that updateTime expects.
		picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A four-wheeler for two in the city given. */
	static void fill(Activity form, int type, int passengers, int city, String name) {
		((Spinner) form.findViewById(type)).setSelection(0);
		((EditText) form.findViewById(passengers)).setText("2");
		((EditText) form.findViewById(city)).setText(name);
	}

	/**
	 * The order is pickup date, pickup time, return date, then return time, so both days are set
	 * before the times are checked against them.
	 */
	static void pickAndReturn(Activity form, Calendar pickup, Calendar back) {
		form.findViewById(R.id.btnFullpickUpdate).performClick();
		date(pickup);
		form.findViewById(R.id.btnFullpickUptime).performClick();
		time(pickup);
		form.findViewById(R.id.ReturnDate).performClick();
		date(back);
		form.findViewById(R.id.returnTime).performClick();
		time(back);
	}

	/** Taps the first offer of the list. */
	static Activity choose(Activity offers) throws Exception {
		ListView list = offers.findViewById(R.id.listVehicle);
		// The offers arrive from the server, so the tap waits until the list has an adapter with
		// at least one row.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.performItemClick(null, 0, 0);
		return next(offers);
	}

	/** Confirms, pays by PayPal (the payment page let to take it) and plays the browser reaching the page it leads to. */
	static void pay(Activity confirm, int button) throws Exception {
		confirm.findViewById(button).performClick();
		// The confirm button opens a dialog whose btnok_later leads on to the payment methods.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok_later).performClick();
		Activity payment = next(confirm);
		payment.findViewById(R.id.btnPaypal).performClick();
		Activity paypal = next(payment);
		WebView page = paypal.findViewById(R.id.webPaypal);
		// The stub payments approve a single payment, and only after this call.
		PaymentPages.approveOne(server.store);
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		// The browser's arrival at the page that browse() reaches is played into the WebView's
		// client, and that should finish on BookRide.
		shadowOf(page).getWebViewClient().onPageFinished(page, PaymentTest.browse(shadowOf(page).getLastLoadedUrl()));
		assertEquals(BookRide.class, next(paypal).getClass());
	}

	/** A paid booking as the passenger's phone sends it after payment (BookLaterRequest or morethanDayNotification). */
	JSONObject book(String kind, Calendar pickup) throws Exception {
		// "later" posts to BookLaterRequest and any other kind posts to morethanDayNotification.
		// The two request kinds name the driver's field differently (driver_userid and driverid).
		boolean later = kind.equals("later");
		// paid on PayPal's page, let to take the payment
		PaymentPages.approveOne(server.store);
		// browse() follows the PayPal page to the paid address; the part after
		// PaymentTest.PAYPAL_PAID is the payment_master_id that the booking cites.
		String paid = PaymentTest.browse("https://payments.example/paypal_new/paypal.php?product_amount=80&payer_fname=Asha")
				.substring(PaymentTest.PAYPAL_PAID.length());
		JSONObject details = new JSONObject().put("vehicleTypeName", "Sedan").put("price", "80").put("vehicleID", "" + vehicleId)
				.put("passenger_capacity", "2").put("brand_name", "Toyota").put("mode", "AC").put("pickup_address", FROM)
				.put("drop_address", TO).put("origin", "28.6315,77.2167").put("destination", "28.6129,77.2295")
				.put("pickup_date", new SimpleDateFormat(later ? "MM/dd/yyyy " : "dd-MM-yyyy", Locale.US).format(pickup.getTime()))
				.put("pickup_time", new SimpleDateFormat("hh:mm a", Locale.US).format(pickup.getTime()))
				.put("passId", "" + passId).put("com_userId", "" + companyId).put("payment_master_id", paid).put("type", "paypal")
				.put(later ? "driver_userid" : "driverid", "" + driverId);
		// Full-day bookings also carry a return 3 days ahead at 10:00 AM and a day count of 3.
		if (!later) {
			details.put("return_date", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(in(3 * 24 * 60).getTime()))
					.put("return_time", "10:00 AM").put("days", "3");
		}
		// The server must answer status 1 to accept the booking.
		assertEquals(1, post(later ? "BookLaterRequest" : "morethanDayNotification", "details", details.toString()).getInt("status"));
		return details;
	}

	/** The company's phone accepts the booking it was pushed. */
	void accept() throws Exception {
		// Takes the company's first push. Its notify code 10 (later) is answered with 11, and any
		// other code, 12 for a full day, with 13.
		JSONObject pushed = pushes("company-phone").get(0);
		JSONObject details = new JSONObject(pushed.getString("details"));
		int code = details.getInt("notify") == 10 ? 11 : 13;
		// The bookId comes from the first pass_details entry, as on the company's screens.
		details.put("notify", code).put("bookId", new JSONArray(pushed.getString("pass_details")).getJSONObject(0).getInt("bookId"));
		post("booklateraccepted", "vehicleID", "" + vehicleId, "passId", "" + passId, "traveldetails", details.toString());
	}

	static JSONObject waitForPush(String device) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		// The condition reruns until a push has arrived; checked exceptions from pushes() are
		// rethrown unchecked from inside it.
		waitFor(() -> {
			try {
				found.addAll(pushes(device));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return !found.isEmpty();
		});
		// The first push found is returned.
		return found.get(0);
	}

	static AlarmManager alarmManager() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	/** The four reminders set for the pickup, 60, 45, 30 and 15 minutes before it, in that order. */
	static List<ScheduledAlarm> alarmsFor(Calendar pickup) {
		// Keeps only the alarms 15 to 60 minutes before the pickup, inclusive, so another
		// booking's reminders are left out.
		List<ScheduledAlarm> alarms = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			long before = pickup.getTimeInMillis() - alarm.triggerAtTime;
			if (before >= 15 * 60000 && before <= 60 * 60000) {
				alarms.add(alarm);
			}
		}
		// Sorted by trigger time, index 0 is the 60-minute reminder and index 3 the 15-minute one.
		alarms.sort((a, b) -> Long.compare(a.triggerAtTime, b.triggerAtTime));
		assertEquals(4, alarms.size());
		for (int i = 0; i < 4; i++) {
			// For i = 2, 60 − 30 = 30 minutes, so the alarm must fall exactly 1800000 ms before
			// the pickup.
			assertEquals(pickup.getTimeInMillis() - (60 - 15 * i) * 60000L, alarms.get(i).triggerAtTime);
			// Only index 3 may be flagged LastAlarm.
			assertEquals(i == 3, shadowOf(alarms.get(i).operation).getSavedIntent().getBooleanExtra("LastAlarm", false));
		}
		return alarms;
	}

	/** The alarm goes off: BootReceiver opens its screen. */
	static Activity fire(ScheduledAlarm alarm) throws Exception {
		// Hands the receiver the saved intent, as AlarmManager would deliver it when the alarm
		// fires. The screen it starts is then built with that same intent.
		new BootReceiver().onReceive(app(), shadowOf(alarm.operation).getSavedIntent());
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return start(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened);
	}

	/** A booking kept on the passenger's phone for its reminders, as ConfirmBookNow (2) or FullConfirmBooking (3) keeps it. */
	static JourneyDetails stored(String type, String datePattern, Calendar pickup) {
		// Book id "5"; the type and date pattern vary with the booking kind.
		JourneyDetails journey = new JourneyDetails();
		journey.setAlarmType(type);
		journey.setPickupdate(new SimpleDateFormat(datePattern, Locale.US).format(pickup.getTime()));
		journey.setPickupTime(new SimpleDateFormat("hh:mm a", Locale.US).format(pickup.getTime()));
		journey.setBookid("5");
		return journey;
	}

	/** The process was ended while the passenger was away from the EBS page and brought it back alone. */
	@Test
	public void bookingsPaidByEbsOnAPageBroughtBackAloneCreditTheCompany() throws Exception {
		be("in9811111111@registration.example", "9811111111");
		// The payment page reads the company's id from this static field rather than from the
		// intent.
		Constant.companyUserid = "" + companyId;
		// Both pages are opened before either payment is made.
		Activity[] pages = {paying(Ebs_WebView.class, "later"), paying(Ebs_WebView.class, "full")};
		String[] paid = new String[2];
		for (int i = 0; i < 2; i++) {
			PaymentPages.approveOne(server.store);
			paid[i] = PaymentTest.browse(shadowOf((WebView) pages[i].findViewById(R.id.webview1)).getLastLoadedUrl());
		}
		// The pages are finished only after the phone's network policy is restored, so no network
		// call on the main thread goes unnoticed.
		phoneNetworkPolicy();
		for (int i = 0; i < 2; i++) {
			WebView page = pages[i].findViewById(R.id.webview1);
			shadowOf(page).getWebViewClient().onPageFinished(page, paid[i]);
			assertEquals(BookRide.class, next(pages[i]).getClass());
		}
		// Both bookings must reach the server as paid by EBS.
		assertEquals(2, server.store.findAll("bookings", "payment_type", "ebs").size());
		// 2 bookings × 80 = 160 credited to the company.
		assertEquals(160, server.store.find("credit_notes", "cid", companyId).getDouble("amount"), 0);
	}

	@Test
	public void aPayPalPagePaidAndReportedFinishedAgainBooksOnce() throws Exception {
		be("in9811111111@registration.example", "9811111111");
		Activity paypal = paying(PayPal.class, "later");
		WebView page = paypal.findViewById(R.id.webPaypal);
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		PaymentPages.approveOne(server.store);
		String paid = PaymentTest.browse(shadowOf(page).getLastLoadedUrl());
		// The page is reported finished a second time below with the same address.
		shadowOf(page).getWebViewClient().onPageFinished(page, paid);
		assertEquals(BookRide.class, next(paypal).getClass());
		Dialog last = ShadowDialog.getLatestDialog();
		shadowOf(page).getWebViewClient().onPageFinished(page, paid);
		// No new dialog may appear, which shows that no second request was sent.
		assertSame("no second request", last, ShadowDialog.getLatestDialog());
		// One later booking exists after the repeated report.
		assertEquals(1, server.store.findAll("bookings", "kind", "later").size());
	}

	/** A payment page opened, as the payment methods screen opens it, for a booking of the kind at 80. */
	Activity paying(Class<? extends Activity> page, String kind) throws Exception {
		// A fixed pickup date and time; price 80 appears both in the JSON and as an extra, which
		// the credit of 160 in the EBS test relies on.
		JSONObject details = new JSONObject().put("price", "80").put("passId", "" + passId).put("com_userId", "" + companyId)
				.put("vehicleID", "" + vehicleId).put("driverid", "" + driverId).put("pickup_date", "01/01/2030")
				.put("pickup_time", "10:00 AM");
		return start(page, new Intent(app(), page).putExtra("type", kind).putExtra("Result", details.toString())
				.putExtra("price", "80").putExtra("name", "Asha Rao"));
	}

	@Test
	public void aFullDayPickupTooSoonStaysRefusedWhateverReturnTimeIsPicked() throws Exception {
		BookFull form = fullForm();
		fill(form, R.id.spinFullTypeofVeh, R.id.noofpassengerfull, R.id.edtCity, "New Delhi");
		// A pickup ten minutes ahead, then a return two days on: picked before ten o'clock, then after it.
		Calendar back = in(2 * 24 * 60);
		// The return is set before ten o'clock first and after it second; the minutes stay as in()
		// left them.
		back.set(Calendar.HOUR_OF_DAY, 9);
		pickAndReturn(form, in(10), back);
		// Both submits must refuse the 10-minute pickup, whichever return hour was picked.
		form.findViewById(R.id.btnsubmitfull).performClick();
		assertEquals("Later Request Pickup Will Be Entertained Only After 40 Minutes", ShadowToast.getTextOfLatestToast());
		back.set(Calendar.HOUR_OF_DAY, 14);
		form.findViewById(R.id.returnTime).performClick();
		time(back);
		form.findViewById(R.id.btnsubmitfull).performClick();
		assertEquals("Later Request Pickup Will Be Entertained Only After 40 Minutes", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void afterARebootABookingWithoutATypeLeavesTheNextItsFourReminders() throws Exception {
		Calendar pickup = in(180);
		TaxiDb db = TaxiDb.getInstance(app());
		// This row has no type; the service must go on to the next row rather than stop there.
		db.insertPassangerReminder(stored(null, "MM/dd/yyyy", pickup));
		long later = db.insertPassangerReminder(stored("2", "MM/dd/yyyy", pickup));
		Robolectric.buildIntentService(AlarmReintializeService.class, new Intent(app(), AlarmReintializeService.class))
				.create().handleIntent();
		int found = 0;
		for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getLongExtra("RowID", 0) == later) {
				found++;
				// Duration 0 to 3: the reminder 60, 45, 30 or 15 minutes before the pickup.
				assertEquals((alarm.triggerAtTime - pickup.getTimeInMillis()) / (15 * 60000) + 4, intent.getIntExtra("Duration", -1));
			}
		}
		// The typed row still gets all four reminders.
		assertEquals(4, found);
	}

	@Test
	public void aReminderSoundEndsWithItsScreenHoweverItCloses() throws Exception {
		List<MediaPlayer> sounds = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer in the order it is created, so the sound made for type n is
		// sounds.get(n − 1).
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
		long row = TaxiDb.getInstance(app()).insertPassangerReminder(stored("2", "MM/dd/yyyy", in(180)));
		// the guest pickup a private company's reminder carries (types 5 and 6)
		JSONObject pickup = new JSONObject().put("pickupDate", "01/01/2030").put("pickupTime", "10:00 AM");
		for (String field : ("book_id brand_name company_mobile drivermobile drivername driverId gestUserId destination email"
				+ " name nopass photo pickup plate_number vehicle_image frlatitude frlongitude tolatitude tolongitude").split(" ")) {
			pickup.put(field, "5");
		}
		// SoundAlert, ConfirmBookNow, FullConfirmBooking, FullAdvanceBooking, RideGuestLaterPick and RideNowDriverLater,
		// closed by the system (turned, or memory taken back).
		for (int type = 1; type <= 6; type++) {
			// Every type gets the same row id and message, and each one opens its own screen.
			new BootReceiver().onReceive(app(), new Intent("ALARM").putExtra("type", "" + type).putExtra("RowID", row)
					.putExtra("msg", pickup.toString()));
			Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// setup() takes the screen to resumed, where its sound is expected to start.
			ActivityController<? extends Activity> reminder = Robolectric.buildActivity(
					Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
			// The screen is closed without a button press, as the system would close it.
			reminder.pause().stop().destroy();
			// The sound must be in the END state, which ShadowMediaPlayer reports once the player
			// is released.
			assertEquals(opened.getComponent().getClassName(), ShadowMediaPlayer.State.END, shadowOf(sounds.get(type - 1)).getState());
		}
	}

	/** BookFull with its From and To places picked. */
	static BookFull fullForm() throws Exception {
		BookFull form = start(BookFull.class, null);
		place(form, R.id.fromfindlocation, FROM, 28.6315, 77.2167);
		place(form, R.id.tofindlocation, TO, 28.6129, 77.2295);
		return form;
	}

	@Test
	public void theCompanyAcceptsFromItsNotificationsWithTheMainThreadKeptOffTheNetwork() throws Exception {
		be("acme@company.example", "acme");
		book("later", in(180));
		receivePushes();
		book("full", in(180));
		receivePushes();
		// a server that links each payment to its booking only when the company tells it
		for (JSONObject payment : server.store.table("payments")) {
			payment.remove("book_ride_id");
		}
		// opened from the notifications, no screen relaxed Android's network policy in this process
		phoneNetworkPolicy();
		for (String kind : new String[] {"later", "full"}) {
			Class<? extends Activity> screen = kind.equals("later") ? BookLaterRequest.class : FullDayBookLaterRequest.class;
			// Each request screen is opened from its notification.
			Activity request = tap(screen);
			request.findViewById(R.id.reminder).performClick();
			// The screen finishes once the acceptance has gone through, and it then returns to
			// CompanyHomeScreen.
			waitFor(request::isFinishing);
			assertEquals(CompanyHomeScreen.class.getName(), shadowOf(request).getNextStartedActivity().getComponent().getClassName());
			JSONObject booking = server.store.find("bookings", "kind", kind);
			// opt() rather than get() makes a missing link show up as an assertion failure instead
			// of an exception.
			assertEquals(booking.get("bookId"), server.store.find("payments", "payment_master_id", booking.get("payment_master_id"))
					.opt("book_ride_id"));
		}
	}

	@Test
	public void aCompanyOfflineWhenItsAcceptanceReturnsCanContinueAgain() throws Exception {
		be("acme@company.example", "acme");
		book("later", in(180));
		receivePushes();
		Activity request = tap(BookLaterRequest.class);
		ConnectivityManager network = app().getSystemService(ConnectivityManager.class);
		// The current network is kept so it can be restored below.
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network, the acceptance cannot go out.
		shadowOf(network).setActiveNetworkInfo(null);
		request.findViewById(R.id.reminder).performClick();
		// the wait ends and the request stays, to be sent again once online
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(!request.isFinishing());
		shadowOf(network).setActiveNetworkInfo(online);
		// Back online, the same button must now finish the screen.
		request.findViewById(R.id.reminder).performClick();
		waitFor(request::isFinishing);
	}
}

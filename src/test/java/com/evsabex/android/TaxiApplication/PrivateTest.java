/*
 * Robolectric tests for the private-vehicle side of the app against the stub server. They cover
 * the owner's and the private driver's homes, guest pickups now and later with their pushes and
 * alarms, friend tracking, tracking a loved one's ride by code, and ad rotation. Before each test
 * a new database gets a signed-in owner with one vehicle and its driver, kept in owner, vehicle
 * and driver. These rows change as the server handles tasks, so tests poll them for positions and
 * duty. Tests post server tasks directly with post(), switch the phone's user with logIn or
 * LaterBookingTest.be, deliver pushes with receivePushes, and open the screen a notification leads
 * to with tap().
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Company.CallDriver;
import com.evsabex.android.TaxiApplication.Company.GuestLocationActivity;
import com.evsabex.android.TaxiApplication.Company.GuestOnBoard;
import com.evsabex.android.TaxiApplication.Company.RideDetails;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.CallHandelingService;
import com.evsabex.android.TaxiApplication.otherServices.HomeScreen;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Private vehicles: the owner's home, guest pickups now and later, the private driver, friends and loved ones. */
@RunWith(RobolectricTestRunner.class)
public class PrivateTest extends Device {

	/**
	 * The place names are shared with the later-booking tests, so pickups here use the same origin
	 * and destination text.
	 */
	static final String FROM = LaterBookingTest.FROM, TO = LaterBookingTest.TO;
	static final String DRIVER = "9123456780@drivers.example", VEHICLE = "dl3cab1234@fleet.example";

	/**
	 * The owner's user id, used as fuserid for every friends row added here.
	 */
	int owner;
	/**
	 * Rows of the users table. Tests poll them for the positions and duty status that the screens
	 * report.
	 */
	JSONObject driver, vehicle;

	/** A private owner (logged in on this phone's preferences) with a car and its driver. */
	@Before
	public void ownerWithACarAndItsDriver() throws Exception {
		newDatabase();
		owner = FleetTest.signedInCompany(2);
		vehicle = FleetTest.vehicle(owner, "DL3CAB1234");
		// The driver is registered under the owner with the vehicle's plate and the password
		// secret, which the driver logins later use.
		driver = driver(owner, "Ravi Kumar", "9123456780", "DL3CAB1234", "secret");
	}

	@Test
	public void theOwnersHomeSendsItsPositionShowsAdsAddsFriendsAndOpensItsScreens() throws Exception {
		String friend = RideNowTest.passenger();
		// One ad for IN gives the home an image to show.
		server.store.table("adverts").add(new JSONObject().put("country", "IN").put("img_path", "ads/1.jpg"));
		standAt(28.6315, 77.2167);
		NonCommHome home = start(NonCommHome.class, null);
		// The home reports the device position to the owner's user row.
		waitFor(() -> server.store.user(owner).optDouble("latitude") == 28.6315);
		// The ad is shown only after a delay, so each poll advances the clock one second.
		waitFor(() -> {
			idleFor(1000);
			return home.findViewById(R.id.nonhomeAddImag).isShown();
		});
		home.findViewById(R.id.AddFriend).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.text)).setText(friend);
		dialog.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> "Friend added".equals(ShadowToast.getTextOfLatestToast()));
		// The friend row is stored under the owner's id.
		assertEquals(1, server.store.findAll("friends", "fuserid", owner).size());

		// Buttons and the screens they start are paired by index. Each started intent is consumed
		// before the next click, so a wrong screen fails at its own index.
		int[] buttons = { R.id.btnImediatePick, R.id.btnlaterPick, R.id.btnvirtualMode, R.id.btntrackdriver, R.id.btntrackFriend,
				R.id.btnHireTaxiService, R.id.callUser, R.id.AddDriver, R.id.AddVehicle };
		Class<?>[] screens = { ImmediateGuestPick.class, LaterPickGuest.class, VehicleTracking.class, MasterScreenRoad.class,
				TrackFriends.class, BookRide.class, CallDriver.class, NonComDriverReg.class, BrandRegistration.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aGuestPickedUpNowIsSentToTheChosenVehicleAndTheGuestHearsWhoComes() throws Exception {
		String guest = RideNowTest.passenger();
		// Each logIn names its own phone, so pushes to the guest and to the vehicle can be read
		// apart.
		logIn(guest, "9811111111", "guest-phone");
		logIn(VEHICLE, "secret", "vehicle-phone");
		ImmediateGuestPick form = start(ImmediateGuestPick.class, null);
		type(form, R.id.edt_name, "Asha");
		type(form, R.id.editNoOfPassenger, "2");
		type(form, R.id.edtGuest, "asha@example.com");
		LaterBookingTest.place(form, R.id.fromfindlocation, FROM, 28.6315, 77.2167);
		LaterBookingTest.place(form, R.id.Tofindlocation, TO, 28.6129, 77.2295);
		Spinner takers = form.findViewById(R.id.driverspinner);
		// The takers list comes from the server. Submitting before choosing one is refused with
		// the toast below.
		waitFor(() -> takers.getAdapter() != null);
		form.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Select Driver/Vehicle", ShadowToast.getTextOfLatestToast());
		// the driver first, then the vehicle by its plate
		assertEquals(2, takers.getAdapter().getCount());
		assertEquals("DL3CAB1234", ((TextView) takers.getAdapter().getView(1, null, takers).findViewById(R.id.DriverName)).getText());
		// Index 1 picks the vehicle, so the pickup push goes to the vehicle's phone.
		takers.setSelection(1);
		form.findViewById(R.id.btnSubmit).performClick();
		waitFor(form::isFinishing);

		JSONObject booking = server.store.find("bookings", "kind", "guest");
		// The origin is stored as latitude,longitude text taken from the picked place.
		assertEquals("28.6315,77.2167", booking.getString("origin"));
		JSONObject toVehicle = details(pushes("vehicle-phone").get(0));
		// The vehicle is told notify 44, with the guest's name, the destination text, and the
		// booking's passId as gestUserId.
		assertEquals(44, toVehicle.getInt("notify"));
		assertEquals("Asha", toVehicle.getString("name"));
		assertEquals(TO, toVehicle.getString("destination"));
		assertEquals(booking.get("passId"), toVehicle.get("gestUserId"));
		JSONObject toGuest = details(pushes("guest-phone").get(0));
		// The guest is told notify 2, with the vehicle's user_id as driverId and the driver's name
		// and plate.
		assertEquals(2, toGuest.getInt("notify"));
		assertEquals(vehicle.getInt("user_id"), toGuest.getInt("driverId"));
		assertEquals("Ravi Kumar", toGuest.getString("drivername"));
		assertEquals("DL3CAB1234", toGuest.getString("plate_number"));
	}

	@Test
	public void thePrivateDriverFetchesTheGuestAndEndsTheRide() throws Exception {
		JSONObject guest = server.store.find("users", "autogen_email_id", RideNowTest.passenger());
		LaterBookingTest.be(DRIVER, "secret");
		// The pickup names the guest by registration email, which lets the driver follow a
		// registered user.
		pickUp("immediatePickupNonCommercial", driver, "in9811111111@registration.example");
		// The guest's position is set on the server so that the driver's map has one to show.
		post("updateLocation", "userId", "" + guest.get("user_id"), "latitude", "28.6315", "longitude", "77.2167");
		receivePushes();
		Activity ride = tap(RideNowDriverImd.class);
		assertEquals("Asha", ((TextView) ride.findViewById(R.id.rideDrivPickname)).getText().toString());
		standAt(28.6519, 77.1909);
		ride.findViewById(R.id.ridetrackOnline).performClick();
		Activity toGuest = next(ride);
		assertEquals(GuestLocationActivity.class, toGuest.getClass());
		// The driver's ride status is 1 while going to the guest and 2 on board, and it is emptied
		// at exit.
		assertEquals("1", prefs().getString("NON_DRIV_RIDE_STATUS", ""));
		// the driver's position goes to the server, the guest's comes on the map
		waitFor(() -> driver.optDouble("latitude") == 28.6519 && marker(toGuest, "Guest") != null);
		// The guest marker sits at the position posted above.
		assertEquals(28.6315, marker(toGuest, "Guest").getPosition().latitude, 1e-6);

		toGuest.findViewById(R.id.btnonBoard).performClick();
		assertEquals("2", prefs().getString("NON_DRIV_RIDE_STATUS", ""));
		Activity onBoard = next(toGuest);
		assertEquals(GuestOnBoard.class, onBoard.getClass());
		// the ride as the driver's preferences keep it (where the splash reopens it)
		assertEquals(28.6315, marker(onBoard, "Pickup").getPosition().latitude, 1e-6);
		// The guest marker on the on-board map appears only after the server answers, so it is
		// polled.
		waitFor(() -> marker(onBoard, "Guest") != null);
		onBoard.findViewById(R.id.btnonBoard).performClick();
		Activity reached = next(onBoard);
		reached.findViewById(R.id.btnExit).performClick();
		assertEquals(NonComDriver.class.getName(), shadowOf(reached).getNextStartedActivity().getComponent().getClassName());
		// The default x would show if the key were removed, so the status was set to empty.
		assertEquals("", prefs().getString("NON_DRIV_RIDE_STATUS", "x"));
	}

	@Test
	public void theGuestFollowsTheDriverTalksToHimAndReachesTheDestination() throws Exception {
		LaterBookingTest.be(RideNowTest.passenger(), "9811111111");
		pickUp("immediatePickupNonCommercial", driver, "asha@example.com");
		// The driver's position is set first so that the tracking map has a marker to place.
		post("updateLocation", "userId", "" + driver.get("user_id"), "latitude", "28.6519", "longitude", "77.1909");
		receivePushes();
		Activity details = tap(RideDetails.class);
		details.findViewById(R.id.btntrack).performClick();
		Activity track = next(details);
		assertEquals(Guest_Track_Driver.class, track.getClass());
		waitFor(() -> marker(track, "Driver") != null);
		assertEquals(77.1909, marker(track, "Driver").getPosition().longitude, 1e-6);
		post("updateLocation", "userId", "" + driver.get("user_id"), "latitude", "28.6400", "longitude", "77.2000");
		// Nine idle seconds let the screen's poll run and fetch the moved driver.
		idleFor(9000);
		waitFor(() -> marker(track, "Driver").getPosition().latitude == 28.64);

		// radioOn enables the radio, so the radio button starts the call service.
		radioOn();
		track.findViewById(R.id.radio).performClick();
		Intent call = FleetTest.lastStartedService();
		assertEquals(CallHandelingService.class.getName(), call.getComponent().getClassName());
		// The call targets the driver's radio_talk_id as a SIP contact.
		assertEquals("<sip:" + driver.get("radio_talk_id") + "@taxiapp.example>", call.getStringExtra("remote_contact"));

		track.findViewById(R.id.btnonBoard).performClick();
		// The passenger side keeps its own status key, set to 2 on board.
		assertEquals("2", prefs().getString("NON_PASS_RIDE_STATUS", ""));
		Activity onBoard = next(track);
		assertEquals(PassGuestOnBoard.class, onBoard.getClass());
		waitFor(() -> marker(onBoard, "Driver") != null && marker(onBoard, "Destination").getPosition().latitude == 28.6129);
		onBoard.findViewById(R.id.btnonBoard).performClick();
		Activity reached = next(onBoard);
		reached.findViewById(R.id.btnExit).performClick();
		assertEquals(BookRide.class.getName(), shadowOf(reached).getNextStartedActivity().getComponent().getClassName());
		// the ride is over: a later launch opens the home, not the ride
		assertEquals(BookRide.class, LaterRideTest.relaunch(reached).getClass());
	}

	@Test
	public void aLaterPickupRemindsTheDriverAndTheOwnerAndTheLastReminderTracks() throws Exception {
		// a guest who is no user: the owner hears of the pickup; owner and driver use this phone
		logIn(server.store.user(owner).getString("autogen_email_id"), server.store.user(owner).getString("password"),
				registerForPushes());
		logIn(DRIVER, "secret", registerForPushes());
		LaterPickGuest form = start(LaterPickGuest.class, null);
		// sent before the list of drivers came, or back from the place picker with no place: the form stays
		form.findViewById(R.id.btnSubmit).performClick();
		assertEquals("Enter Origin", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.fromfindlocation).performClick();
		// A cancelled place picker leaves the label at its From* placeholder.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("From*", ((TextView) form.findViewById(R.id.fromfindlocation)).getText().toString());
		Spinner takers = form.findViewById(R.id.driverlatespinner_later);
		waitFor(() -> takers.getAdapter() != null);
		type(form, R.id.edt_name_later, "Mr Mehta");
		type(form, R.id.editNoOfPassenger_later, "1");
		LaterBookingTest.place(form, R.id.fromfindlocation, FROM, 28.6315, 77.2167);
		LaterBookingTest.place(form, R.id.Tofindlocation, TO, 28.6129, 77.2295);
		// The pickup is set from in(180) through the date and time pickers.
		Calendar pickup = LaterBookingTest.in(180);
		form.findViewById(R.id.btnpickdate).performClick();
		LaterBookingTest.date(pickup);
		form.findViewById(R.id.btnpicktime).performClick();
		LaterBookingTest.time(pickup);
		takers.setSelection(0);
		form.findViewById(R.id.btnSubmit).performClick();
		waitFor(form::isFinishing);
		// The server stores the pickup date as MM/dd/yyyy in the US locale.
		assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(pickup.getTime()),
				server.store.find("bookings", "kind", "guest").getString("pickup_date"));

		LaterBookingTest.be(DRIVER, "secret");
		// Two pushes arrive for this phone.
		assertEquals(2, receivePushes());
		Activity accept = tap(RideNowDriverLater.class);
		accept.findViewById(R.id.ridelatertrackOnline).performClick();
		assertEquals(NonComDriver.class.getName(), shadowOf(accept).getNextStartedActivity().getComponent().getClassName());
		// Accepting schedules reminders for the pickup. The first one shows an Ok button, and the
		// one at index 3 leads to tracking.
		List<ScheduledAlarm> alarms = LaterBookingTest.alarmsFor(pickup);
		assertEquals("Ok", ((Button) LaterBookingTest.fire(alarms.get(0)).findViewById(R.id.ridelatertrackOnline)).getText());
		Activity last = LaterBookingTest.fire(alarms.get(3));
		last.findViewById(R.id.ridelatertrackOnline).performClick();
		// With a guest who is no user, the toast says so, and the guest screen opens with id no_id
		// and the pickup latitude.
		assertEquals("Sorry Guest Does not belongs to Guide Help", ShadowToast.getTextOfLatestToast());
		Intent toGuest = shadowOf(last).getNextStartedActivity();
		assertEquals(GuestLocationActivity.class.getName(), toGuest.getComponent().getClassName());
		assertEquals("no_id", toGuest.getStringExtra("id"));
		assertEquals("28.6315", toGuest.getStringExtra("frlat"));
		// Cancelling every alarm keeps the driver's reminders out of the list the owner's side
		// schedules next.
		for (ScheduledAlarm alarm : shadowOf(LaterBookingTest.alarmManager()).getScheduledAlarms()) {
			LaterBookingTest.alarmManager().cancel(alarm.operation);
		}

		Activity guestSide = tap(RideGuestLaterPick.class);
		assertEquals("Ravi Kumar", ((TextView) guestSide.findViewById(R.id.txtLateRideName)).getText().toString());
		guestSide.findViewById(R.id.btnLatePickupt).performClick();
		assertEquals(NonCommHome.class.getName(), shadowOf(guestSide).getNextStartedActivity().getComponent().getClassName());
		// The owner's fourth reminder opens tracking of the driver by user_id and sets the
		// passenger status to 1.
		Activity lastForGuest = LaterBookingTest.fire(LaterBookingTest.alarmsFor(pickup).get(3));
		lastForGuest.findViewById(R.id.btnLatePickupt).performClick();
		Intent track = shadowOf(lastForGuest).getNextStartedActivity();
		assertEquals(Guest_Track_Driver.class.getName(), track.getComponent().getClassName());
		assertEquals(driver.get("user_id").toString(), track.getStringExtra("id"));
		assertEquals("1", prefs().getString("NON_PASS_RIDE_STATUS", ""));
	}

	@Test
	public void aGuestWhoIsNoUserIsNotFollowedAndTheOwnerHearsWhichVehicleComes() throws Exception {
		LaterBookingTest.be(VEHICLE, "secret");
		logIn(server.store.user(owner).getString("autogen_email_id"), server.store.user(owner).getString("password"),
				"owner-phone");
		// An empty guest email makes the guest no user.
		pickUp("immediatePickupNonCommercial", vehicle, "");
		receivePushes();
		Activity ride = tap(RideNowDriverImd.class);
		ride.findViewById(R.id.ridetrackOnline).performClick();
		assertEquals("Sorry Guest Does not belongs to Guide Help", ShadowToast.getTextOfLatestToast());
		GuestLocationActivity toGuest = (GuestLocationActivity) next(ride);
		assertEquals("no_id", toGuest.getIntent().getStringExtra("id"));
		// The owner's phone is told notify 2 with the vehicle's plate and its driver's name.
		JSONObject toOwner = details(pushes("owner-phone").get(0));
		assertEquals(2, toOwner.getInt("notify"));
		assertEquals("DL3CAB1234", toOwner.getString("plate_number"));
		assertEquals("Ravi Kumar", toOwner.getString("drivername"));
	}

	@Test
	public void thePrivateDriversHomeReportsDutyAndPositionAddsAndTracksFriends() throws Exception {
		server.store.table("adverts").add(new JSONObject().put("country", "IN").put("img_path", "ads/1.jpg"));
		LaterBookingTest.be(DRIVER, "secret");
		standAt(28.6519, 77.1909);
		NonComDriver home = start(NonComDriver.class, null);
		// Opening the home sets duty_status to 0 and reports the position.
		waitFor(() -> "0".equals(driver.optString("duty_status")) && driver.optDouble("latitude") == 28.6519);
		waitFor(() -> {
			idleFor(1000);
			return home.findViewById(R.id.homeAddImag).isShown();
		});
		home.findViewById(R.id.trackFriend).performClick();
		// With no friends yet, trackFriend only shows a toast.
		waitFor(() -> "No Friend List Found".equals(ShadowToast.getTextOfLatestToast()));
		home.findViewById(R.id.AddFriend).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.text)).setText(server.store.user(owner).getString("autogen_email_id"));
		dialog.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> "Friend added".equals(ShadowToast.getTextOfLatestToast()));
		// With a friend added, trackFriend starts TrackFriends once the list comes back.
		home.findViewById(R.id.trackFriend).performClick();
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(TrackFriends.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.TrackSelf).performClick();
		assertEquals(TrackSelf.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.btncompletlogout).performClick();
		// Logging out sets duty_status back to 1.
		waitFor(() -> "1".equals(driver.optString("duty_status")));
	}

	@Test
	public void trackSelfKeepsTheDriversOwnPositionCurrent() throws Exception {
		LaterBookingTest.be(DRIVER, "secret");
		standAt(28.6519, 77.1909);
		TrackSelf self = start(TrackSelf.class, null);
		// marker is a field of TrackSelf and is read directly once the first fix arrives.
		waitFor(() -> self.marker != null && driver.optDouble("latitude") == 28.6519);
		standAt(28.6400, 77.2000);
		// Nine seconds let the screen's refresh move the marker and send the new position.
		idleFor(9000);
		assertEquals(28.64, self.marker.getPosition().latitude, 1e-6);
		waitFor(() -> driver.optDouble("latitude") == 28.64);
	}

	@Test
	public void friendsAreTrackedAndCalledEachByTheirOwnRadio() throws Exception {
		// the first friend has no position yet; the second one's radio must not be taken for the first's (the
		// screens' refresh timers, once a process, are left out)
		boolean friendsTimer = TrackFriends.start, friendTimer = TrackFriend.start;
		// The static start flags are saved and restored in finally, so other tests see them
		// unchanged even when an assertion fails.
		TrackFriends.start = false;
		TrackFriend.start = false;
		try {
			followFriends();
		} finally {
			TrackFriends.start = friendsTimer;
			TrackFriend.start = friendTimer;
		}
	}

	void followFriends() throws Exception {
		JSONObject first = server.store.find("users", "autogen_email_id", RideNowTest.passenger());
		// There are two friends: the passenger first, with no position, then the driver.
		server.store.table("friends").add(new JSONObject().put("fuserid", owner).put("frnd_follw_userid", first.get("user_id")));
		server.store.table("friends").add(new JSONObject().put("fuserid", owner).put("frnd_follw_userid", driver.get("user_id")));
		post("updateLocation", "userId", "" + driver.get("user_id"), "latitude", "28.6519", "longitude", "77.1909");
		radioOn();
		TrackFriends friends = start(TrackFriends.class, null);
		// Both friends get markers. The driver's title packs name, user id and radio id, separated
		// by commas.
		waitFor(() -> friends.markerlist.size() == 2);
		assertEquals("Ravi Kumar," + driver.get("user_id") + "," + driver.get("radio_talk_id"), friends.markerlist.get(1).getTitle());
		// FleetTest.tap opens the screen of the tapped marker.
		TrackFriend tracked = (TrackFriend) FleetTest.tap(friends, friends.markerlist.get(1));
		post("updateLocation", "userId", "" + driver.get("user_id"), "latitude", "28.6400", "longitude", "77.2000");
		// The tracked marker follows the driver's new position, and arName holds the owner's two
		// friends.
		waitFor(() -> tracked.marker.getPosition().latitude == 28.64 && tracked.arName.size() == 2);
		// The timer is cancelled so that its refresh does not run during the search.
		tracked.timer.cancel();

		// the friend's own search opens the friend found with that friend's radio
		((TextView) tracked.findViewById(R.id.edtsearch)).setText("Ravi Kumar");
		tracked.findViewById(R.id.search).performClick();
		// The search opens another TrackFriend for the friend it found. That screen's timer is
		// cancelled as well.
		TrackFriend found = (TrackFriend) next(tracked);
		found.timer.cancel();
		found.findViewById(R.id.radio).performClick();
		// The call must use the driver's radio_talk_id, not the first friend's.
		assertEquals("<sip:" + driver.get("radio_talk_id") + "@voip.example>",
				FleetTest.lastStartedService().getStringExtra("remote_contact"));
	}

	@Test
	public void aLovedOnesRideIsFollowedByTheDriversTrackingCode() throws Exception {
		JSONObject taxiDriver = RideNowTest.taxi("DL01AB1234", "Mohan Lal", "9822222222", 28.6519, 77.1909);
		Object passId = server.store.find("users", "autogen_email_id", RideNowTest.passenger()).get("user_id");
		// One offer for the passenger is accepted, which creates the booking.
		post("vehicleSelection", "details", "[" + RideNowTest.offer(passId) + "]");
		RideNowTest.accept(server.store.table("ride_requests").get(0).getJSONArray("offers").getJSONObject(0));
		// on board: the passenger's phone mails the family the tracking code
		String bookId = server.store.find("bookings", "passId", passId).get("bookId").toString();
		// Status 2 puts the passenger on board before the family mail is sent.
		post("updatemodifyTripStatus", "bookId", bookId, "status", "2");
		post("sendmaillovedonce", "bookId", bookId, "cType", "2");
		// The mail to the family carries the tracking code read here.
		String code = server.store.find("outbox", "to_email", "family@example.com").getString("tracking_code");

		standAt(28.6315, 77.2167);
		Activity home = next(logIn(RideNowTest.passenger(), "9811111111"));
		home.findViewById(R.id.btnTrackLovedOnes).performClick();
		TrackLovedOnes track = (TrackLovedOnes) next(home);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText(code);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Entering the code puts the first marker at the driver's position, and the fare text ends
		// in Rs.
		waitFor(() -> markers(track).get(0).getPosition().latitude == 28.6519);
		waitFor(() -> ((TextView) track.findViewById(R.id.txtFarehome)).getText().toString().endsWith(" Rs"));
		// the driver moves on: the next poll follows him by the same code
		post("updateLocation", "userId", "" + taxiDriver.get("user_id"), "latitude", "28.6400", "longitude", "77.2000");
		idleFor(9000);
		waitFor(() -> markers(track).get(0).getPosition().latitude == 28.64);
		// After the move the longitude must still be a number.
		assertFalse(Double.isNaN(markers(track).get(0).getPosition().longitude));
		track.onBackPressed();
	}

	// ---- helpers

	/** A guest pickup as the owner's phone posts it (guestEmail "" for a guest who is no user). */
	JSONObject pickUp(String task, JSONObject taker, String guestEmail) throws Exception {
		// The pickup date and time are formatted as the phone posts them, MM/dd/yyyy and hh:mm a
		// in the US locale.
		Date pickup = LaterBookingTest.in(180).getTime();
		return post(task, "name", "Asha", "count", "2", "guestEmailId", guestEmail, "source", FROM, "destination", TO,
				"driverId", "" + taker.get("user_id"), "userRole", "" + taker.get("user_role"), "frlatitude", "28.6315",
				"frlongitude", "77.2167", "tolatitude", "28.6129", "tolongitude", "77.2295", "pickupDate",
				new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(pickup), "pickupTime",
				new SimpleDateFormat("hh:mm a", Locale.US).format(pickup), "image_path1", "");
	}

	/**
	 * A push's details field holds a JSON string, which is parsed here.
	 */
	static JSONObject details(JSONObject push) throws Exception {
		return new JSONObject(push.getString("details"));
	}

	@Test
	public void aGuestsLaterPickupIsShownAndRemindedWhereTheMainThreadMayNotUseTheNetwork() throws Exception {
		LaterBookingTest.be(server.store.user(owner).getString("autogen_email_id"), server.store.user(owner).getString("password"));
		pickUp("laterPickupNonCommercial", driver, "");
		receivePushes();
		// The policy is applied after the pushes arrive, so only the screens opened next run under
		// it.
		phoneNetworkPolicy();
		Activity details = tap(RideGuestLaterPick.class);
		details.findViewById(R.id.btnLatePickupt).performClick();
		assertEquals(NonCommHome.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		for (ScheduledAlarm alarm : shadowOf(LaterBookingTest.alarmManager()).getScheduledAlarms()) {
			// Only the alarm flagged LastAlarm leads to tracking, so only that one is fired.
			if (shadowOf(alarm.operation).getSavedIntent().getBooleanExtra("LastAlarm", false)) {
				Activity last = LaterBookingTest.fire(alarm);
				last.findViewById(R.id.btnLatePickupt).performClick();
				assertEquals(Guest_Track_Driver.class.getName(), shadowOf(last).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}

	@Test
	public void aLovedOnesRideShowsTheHoursLeftAndIsPolledOnlyWhileItsScreenIsOpen() throws Exception {
		Object id = driver.get("user_id");
		long now = System.currentTimeMillis();
		// Two positions 100 s apart give the server a speed and a remaining distance for this
		// driver.
		driver.put("prev_latitude", 28.6519).put("prev_longitude", 77.1909).put("prev_location_time", now - 100000)
				.put("latitude", 28.64).put("longitude", 77.2).put("location_time", now);
		// A booking boarded now, with its destination, gives getonboardtracking a ride for this
		// driver.
		server.store.table("bookings").add(new JSONObject().put("bookId", 90).put("driverid", id).put("board_time", now)
				.put("board_lat", 28.6519).put("board_lng", 77.1909).put("destination", "28.6129,77.2295"));
		// The same task is posted here, so the expected figures are the server's own answer.
		JSONObject ride = post("getonboardtracking", "driverid", "" + id);
		standAt(28.6315, 77.2167);
		phoneNetworkPolicy();
		ActivityController<TrackLovedOnes> screen =
				Robolectric.buildActivity(TrackLovedOnes.class).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText("" + id);
		// The driver's user id is entered as the code.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView hoursLeft = screen.get().findViewById(R.id.txtCurTime);
		waitFor(() -> !hoursLeft.getText().toString().isEmpty());
		// kilometres over km/h (the speed comes in metres a second)
		assertEquals(ride.getDouble("distanceremaining") / (ride.getDouble("speed") * 3.6),
				Double.parseDouble(hoursLeft.getText().toString()), 0.01);
		// The marker is kept so the test can check that it stops moving once the screen is closed.
		com.google.android.gms.maps.model.Marker tracked = markers(screen.get()).get(0);
		post("updateLocation", "userId", "" + id, "latitude", "28.6300", "longitude", "77.2100");
		idleFor(9000);
		waitFor(() -> tracked.getPosition().latitude == 28.63);

		// After destroy, the clock is advanced, queued tasks are drained and the clock is advanced
		// again. The marker must stay at 28.63.
		screen.pause().stop().destroy();
		post("updateLocation", "userId", "" + id, "latitude", "28.6200", "longitude", "77.2200");
		idleFor(9000);
		tasksDone();
		idleFor(9000);
		assertEquals(28.63, tracked.getPosition().latitude, 0);
	}

	@Test
	public void aLovedOnesScreenOpenedWithLocationOffCentresOnTheDeviceOnceItIsOn() throws Exception {
		LocationManager location = app().getSystemService(LocationManager.class);
		// With both providers off, the screen places no marker and asks for location.
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		TrackLovedOnes track = start(TrackLovedOnes.class, null);
		assertEquals(0, markers(track).size());
		// The positive button opens another screen. Coming back from it, even cancelled, centres
		// the map on the device once a position exists.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(track).peekNextStartedActivity() != null);
		standAt(28.6315, 77.2167);
		shadowOf(track).receiveResult(shadowOf(track).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals(28.6315, markers(track).get(0).getPosition().latitude, 1e-6);
	}

	@Test
	public void aFriendWhoseNameHoldsACommaIsOpenedFromTheMap() throws Exception {
		// The friend's name holds a comma, the same separator the marker title uses.
		String login = passenger("in", "9811111199", "Mehta, Asha");
		Object id = server.store.find("users", "autogen_email_id", login).get("user_id");
		server.store.table("friends").add(new JSONObject().put("fuserid", owner).put("frnd_follw_userid", id));
		TrackFriends friends = start(TrackFriends.class, null);
		waitFor(() -> friends.markerlist.size() == 1);
		Activity tracked = FleetTest.tap(friends, friends.markerlist.get(0));
		// The name and the id reach TrackFriend intact.
		assertEquals("Mehta, Asha", tracked.getIntent().getStringExtra("Name"));
		assertEquals("" + id, tracked.getIntent().getStringExtra("USERID"));
	}

	@Test
	public void friendsOpenedAgainAreStillRefreshedAndAClosedListIsNot() throws Exception {
		server.store.table("friends").add(new JSONObject().put("fuserid", owner).put("frnd_follw_userid", driver.get("user_id")));
		// A first list is opened and then destroyed. A second list opened after it must still
		// refresh.
		ActivityController<TrackFriends> first =
				Robolectric.buildActivity(TrackFriends.class).setup();
		waitFor(() -> first.get().markerlist.size() == 1);
		first.pause().stop().destroy();
		TrackFriends again = start(TrackFriends.class, null);
		waitFor(() -> again.markerlist.size() == 1);
		post("updateLocation", "userId", "" + driver.get("user_id"), "latitude", "28.6400", "longitude", "77.2000");
		waitFor(() -> again.markerlist.size() == 1 && again.markerlist.get(0).getPosition().latitude == 28.64);
		try {
			// Scheduling on a cancelled Timer throws IllegalStateException. Reaching the throw
			// would mean the first list's timer is still live.
			first.get().timer.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 0);
			throw new AssertionError("the closed list still refreshes");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void theHomesAskWhereTheyAreOverHttpsAndRotateTheirAdsOnlyOnceAndOnlyWhileShown() throws Exception {
		LaterBookingTest.be(DRIVER, "secret");
		// Each of the three homes is checked for one rotation while shown.
		for (Class<? extends Activity> screen : Arrays.asList(NonComDriver.class, NonCommHome.class, HomeScreen.class)) {
			rotatesThreeAdsOnceAndOnlyWhileShown(screen);
		}
		int geocoded = 0;
		// connected records the URIs opened. The three homes must make nine geocode requests over
		// https in all.
		for (URI uri : connected) {
			geocoded += uri.toString().startsWith("https://maps.googleapis.com/maps/api/geocode/") ? 1 : 0;
		}
		assertEquals(9, geocoded);
	}

	/** A home opened here with three ads for India: one rotation of them, stopped while the home is away. */
	static void rotatesThreeAdsOnceAndOnlyWhileShown(Class<? extends Activity> screen) throws Exception {
		// This tops the adverts table up to three IN rows, counting rows already there.
		for (int i = server.store.table("adverts").size() + 1; i <= 3; i++) {
			server.store.table("adverts").add(new JSONObject().put("country", "IN").put("img_path", "ads/" + i + ".jpg"));
		}
		standAt(28.6315, 77.2167);
		ActivityController<? extends Activity> home = Robolectric.buildActivity(screen).setup();
		// onCreate and onResume both fetch the ads: the first one shows first all the same
		tasksDone();
		idleFor(1000);
		assertEquals(screen.getSimpleName(), 0, shownAd(home.get()));
		home.pause();
		// A minute spent paused must not advance the ad.
		idleFor(60000);
		assertEquals(screen.getSimpleName(), 0, shownAd(home.get()));
		home.resume();
		tasksDone();
		idleFor(1000);
		// After resume, one rotation step moves the index to 1.
		assertEquals(screen.getSimpleName(), 1, shownAd(home.get()));
		home.pause().stop().destroy();
	}

	/** The index of the ad a home shows (its field count). */
	static int shownAd(Activity home) throws ReflectiveOperationException {
		// count is declared on each home class itself, so getDeclaredField on the runtime class
		// finds it, and setAccessible opens it for reading.
		Field count = home.getClass().getDeclaredField("count");
		count.setAccessible(true);
		return count.getInt(home);
	}

	@Test
	public void theRideDetailsFromTheNotificationTrackWithTheMainThreadKeptOffTheNetwork() throws Exception {
		LaterBookingTest.be(RideNowTest.passenger(), "9811111111");
		pickUp("immediatePickupNonCommercial", driver, "asha@example.com");
		receivePushes();
		// opened from the notification, no screen relaxed Android's network policy in this process
		phoneNetworkPolicy();
		// Opened under that policy, the details screen must still start Guest_Track_Driver.
		Activity details = tap(RideDetails.class);
		details.findViewById(R.id.btntrack).performClick();
		assertEquals(Guest_Track_Driver.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFriendSearchedByNameIsOpenedWhateverTheRoleOfAnotherFriend() throws Exception {
		// the site's administrator (role 1), followed before the driver
		JSONObject admin = new JSONObject().put("user_id", server.store.nextId("users")).put("user_role", 1)
				.put("user_name", "Site Admin").put("radio_talk_id", server.store.nextId("radio"));
		// The admin row is added by hand, with role 1 and its own radio id.
		server.store.table("users").add(admin);
		server.store.table("friends").add(new JSONObject().put("fuserid", owner).put("frnd_follw_userid", admin.get("user_id")));
		server.store.table("friends").add(new JSONObject().put("fuserid", owner).put("frnd_follw_userid", driver.get("user_id")));
		TrackFriend tracked = start(TrackFriend.class, new Intent(app(), TrackFriend.class).putExtra("Name", "Site Admin")
				.putExtra("USERID", "" + admin.get("user_id")));
		// Both friends are loaded before the search runs.
		waitFor(() -> tracked.arId.size() == 2);
		((TextView) tracked.findViewById(R.id.edtsearch)).setText("Ravi Kumar");
		tracked.findViewById(R.id.search).performClick();
		// The search finds the driver even though the admin, listed first, has another role.
		assertEquals("" + driver.get("user_id"), shadowOf(tracked).getNextStartedActivity().getStringExtra("USERID"));
	}

	@Test
	public void theGuestsPhotoShowsOnTheDriversScreensOpenedByAPushOrAReminder() throws Exception {
		// The guest's photo is set on the user row before the pickups name the guest.
		server.store.find("users", "autogen_email_id", RideNowTest.passenger()).put("image_path", RideNowTest.photo());
		LaterBookingTest.be(DRIVER, "secret");
		pickUp("immediatePickupNonCommercial", driver, "in9811111111@registration.example");
		pickUp("laterPickupNonCommercial", driver, "in9811111111@registration.example");
		receivePushes();
		// All three screens are opened under the restricted policy.
		phoneNetworkPolicy();
		RideNowTest.photoShown(tap(RideNowDriverImd.class), R.id.rideDrivPickImage);
		Activity accept = tap(RideNowDriverLater.class);
		RideNowTest.photoShown(accept, R.id.rideDrivPickImagelater);
		accept.findViewById(R.id.ridelatertrackOnline).performClick();
		// Accepting schedules reminders, and the first reminder's screen also shows the photo.
		Activity reminder = LaterBookingTest.fire(shadowOf(LaterBookingTest.alarmManager()).getScheduledAlarms().get(0));
		RideNowTest.photoShown(reminder, R.id.rideDrivPickImagelater);
	}
}

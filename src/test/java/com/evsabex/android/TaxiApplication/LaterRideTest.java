/*
 * Drives rides booked for later and full-day rides through the driver's and the passenger's
 * screens, checking each step against the test server's booking record and the saved preferences.
 * The @Before method builds the fleet through a LaterBookingTest instance and places the phone at
 * the pickup. lastReminder books a ride, has it accepted, taps through the offer screen and fires
 * the fourth alarm set for the pickup time. From that screen the tests click buttons and post
 * status changes as the other phone would. relaunch kills the app and reopens it through
 * SplashActivity to check which screen the stored trip state brings back. When a ride ends, the
 * tests check that this trip state has been emptied.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Driver.AdvanceBooking;
import com.evsabex.android.TaxiApplication.Driver.DriverHome;
import com.evsabex.android.TaxiApplication.Driver.FullAdvanceBooking;
import com.evsabex.android.TaxiApplication.Util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static com.evsabex.android.TaxiApplication.TripTest.after;
import static com.evsabex.android.TaxiApplication.TripTest.booking;
import static com.evsabex.android.TaxiApplication.TripTest.bookId;
import static com.evsabex.android.TaxiApplication.TripTest.latLng;
import static com.evsabex.android.TaxiApplication.TripTest.marker;
import static com.evsabex.android.TaxiApplication.TripTest.pref;
import static com.evsabex.android.TaxiApplication.TripTest.rejectStatus;
import static com.evsabex.android.TaxiApplication.TripTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rides booked for later and for full days, in progress on the driver's and the passenger's phones. */
@RunWith(RobolectricTestRunner.class)
public class LaterRideTest extends Device {

	/**
	 * Logins for the two phones, and places as "lat,lng" strings, the form latLng gives for a map
	 * marker.
	 */
	static final String DRIVER = "9822222222@drivers.example", PASSENGER = "in9811111111@registration.example";
	/**
	 * PICKUP holds the same coordinates that fleet() passes to standAt.
	 */
	static final String PICKUP = "28.6315,77.2167", INDIA_GATE = "28.6129,77.2295", KAROL_BAGH = TripTest.KAROL_BAGH;
	/**
	 * The text of the passenger's change request: choose must return it, and ask sends it as
	 * fare_details.
	 */
	static final String ASKED = "Your Destination is Karol Bagh, New Delhi, DL, IN";

	/**
	 * Reused for its setup, booking and acceptance; its vehicleId, passId and driverId name the
	 * server records this test posts against.
	 */
	final LaterBookingTest fleet = new LaterBookingTest();
	/**
	 * One pickup time per test instance, used both to book and to find the alarms set for that
	 * booking.
	 */
	final Calendar pickup = LaterBookingTest.in(180);

	@Before
	public void fleet() throws Exception {
		fleet.fleet();
		standAt(28.6315, 77.2167);
	}

	@Test
	public void theDriverTakesALaterRideFromItsLastReminderToItsEnd() throws Exception {
		Activity reminder = lastReminder("later", DRIVER, "ravi", AdvanceBooking.class, R.id.reminder);
		reminder.findViewById(R.id.btnActiveRadio).performClick();
		// The app is killed on the reminder's next screen, and the splash must still open the
		// driver's location screen.
		Activity location = relaunch(next(reminder));
		assertEquals(DriverLaterLocation.class, location.getClass());
		assertEquals(PICKUP, latLng(marker(location, "Pickup")));

		location.findViewById(R.id.btnonBoard).performClick();
		Activity ride = next(location);
		assertEquals(DriverLaterOnboard.class, ride.getClass());
		// Preference "2" and server status "onboard" must agree once btnonBoard is pressed.
		assertEquals("2", pref("COM_DRIV_RIDE_STATUS"));
		assertEquals("onboard", booking(0).getString("status"));
		// Restoring while on board has to come back to the same screen, built again from what was
		// stored.
		Activity restored = relaunch(ride);
		assertEquals(DriverLaterOnboard.class, restored.getClass());
		// Waits for the route polyline before reading the destination marker, which is expected on
		// the same map.
		waitFor(() -> onMap(restored, "polylines").size() == 1);
		assertEquals(INDIA_GATE, latLng(marker(restored, "Destination")));

		restored.findViewById(R.id.reached).performClick();
		assertHome(restored);
		assertEquals("5", booking(0).getString("modify_status"));
		// Concatenation works as an all-empty check: any null pref would add the text "null" and
		// fail, and any stored value would make the string non-empty.
		assertEquals("", pref("COM_DRIV_ORIGIN") + pref("COM_DRIV_BOOKING_ID") + pref("COM_DRIV_RIDE_STATUS"));
	}

	/**
	 * The passenger's last reminder of a ride of this kind leads to tracking the driver (brought back once by the
	 * splash); the driver then has the passenger on board. Returns the tracking screen.
	 */
	Activity boarded(String kind, Class<? extends Activity> reminderScreen) throws Exception {
		// The passenger logs in with the number as password, and R.id.btntracking is clicked both
		// in the offer and in the fired reminder.
		Activity reminder = lastReminder(kind, PASSENGER, "9811111111", reminderScreen, R.id.btntracking);
		reminder.findViewById(R.id.btntracking).performClick();
		Activity waiting = relaunch(next(reminder));
		assertEquals(LocationActivity.class, waiting.getClass());
		// Posting status 2 stands for the driver's phone taking the passenger on board; callers
		// pass the returned screen to after().
		post("updatemodifyTripStatus", "bookId", bookId(), "status", "2");
		return waiting;
	}

	@Test
	public void thePassengerFollowsALaterRideToItsEnd() throws Exception {
		Activity ride = after(boarded("later", ConfirmBookNow.class));
		assertEquals(LaterPassOnboard.class, ride.getClass());
		waitFor(() -> onMap(ride, "polylines").size() == 1);

		// Brought back on its own screen (its intent kept, what it held in memory gone), then by the splash.
		TripTest.restart(ride);
		// Started again with the old intent, so the extras survive while the fields held in memory
		// are lost.
		Activity back = start(LaterPassOnboard.class, ride.getIntent());
		waitFor(() -> onMap(back, "polylines").size() == 1);
		Activity restored = relaunch(back);
		assertEquals(LaterPassOnboard.class, restored.getClass());
		// The passenger follows the taxi (its own phone sends where it is).
		post("updateLocation", "userId", "" + fleet.vehicleId, "latitude", "28.6200", "longitude", "77.2250");
		TripTest.poll(() -> marker(restored, "Driver") != null);

		// Status 5 ends the ride: DestinationReached must carry type "later", the server must mark
		// the booking completed, and the passenger's ride status must be emptied.
		post("updatemodifyTripStatus", "bookId", bookId(), "status", "5");
		Activity end = after(restored);
		assertEquals(DestinationReached.class, end.getClass());
		assertEquals("later", end.getIntent().getStringExtra("type"));
		assertEquals("completed", booking(0).getString("status"));
		assertEquals("", pref("COM_PASS_RIDE_STATUS"));
	}

	@Test
	public void thePassengerRidesAFullDayToANewDestination() throws Exception {
		Activity ride = relaunch(after(boarded("full", FullConfirmBooking.class)));
		assertEquals(FullPassOnboard.class, ride.getClass());
		// Full-day rides keep their state in the separate COM_PASS_RIDE_MORE_STATUS key.
		assertEquals("2", pref("COM_PASS_RIDE_MORE_STATUS"));
		waitFor(() -> onMap(ride, "polylines").size() == 1);

		ride.findViewById(R.id.btnModify).performClick();
		Activity plan = next(ride);
		assertEquals(FullModifyPlan.class, plan.getClass());
		// Opening the plan already sets modify_status "1" on the server, before any destination is
		// chosen.
		assertEquals("1", booking(0).getString("modify_status"));
		assertEquals(ASKED, TripTest.choose(plan));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		// Pressing ok stores the request with rejectstatus "0", which means asked.
		waitFor(() -> rejectStatus().equals("0"));
		// Its polls (each marking an answer seen) leave a request the driver has not answered asked.
		int[] seconds = {0};
		// The counter turns the predicate true only on its 26th call, so poll runs 25 rounds with
		// the request still unanswered.
		TripTest.poll(() -> ++seconds[0] > 25);
		assertEquals("0", rejectStatus());

		// The driver's acceptance is status 2; the passenger's screen turns it into "3" once seen,
		// saves the new destination and returns to FullPassOnboard.
		post("updatemodifyRejectStatus", "bookId", bookId(), "status", "2");
		Activity changed = after(plan);
		assertEquals(FullPassOnboard.class, changed.getClass());
		assertEquals("3", rejectStatus());
		assertEquals(KAROL_BAGH, pref("COM_PASS_MORE_DESTINATION"));
		waitFor(() -> onMap(changed, "polylines").size() == 1);
		assertEquals(KAROL_BAGH, latLng(marker(changed, "Destination")));

		// Ending a full-day ride must send type "full" and empty the "more" status key.
		post("updatemodifyTripStatus", "bookId", bookId(), "status", "5");
		Activity end = after(changed);
		assertEquals("full", end.getIntent().getStringExtra("type"));
		assertEquals("completed", booking(0).getString("status"));
		assertEquals("", pref("COM_PASS_RIDE_MORE_STATUS"));
	}

	@Test
	public void aNewDestinationIsNotAskedWhenTheReturnIsNearerThanTheDrive() {
		Calendar now = Calendar.getInstance();
		// Return date and time are set to now (Locale.US keeps AM/PM in English), so nothing lies
		// ahead of the drive.
		Constant.retun_date = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now.getTime());
		Constant.return_time = new SimpleDateFormat("hh:mm a", Locale.US).format(now.getTime());
		Activity plan = start(FullModifyPlan.class, null);
		TripTest.pickKarolBagh(plan);
		plan.findViewById(R.id.search).performClick();
		waitFor(() -> !((TextView) plan.findViewById(R.id.address)).getText().toString().startsWith("Searching"));
		plan.findViewById(R.id.okbtn).performClick();
		assertEquals("Your time is exceeds the one days journey", ShadowToast.getTextOfLatestToast());
		// Passes when no dialog was shown at all, or when the latest one has no R.id.text view, so
		// no request dialog is open.
		assertTrue(ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.text) == null);
	}

	@Test
	public void theDriverOfAFullDayRideTakesANewDestinationOrHearsItWithdrawn() throws Exception {
		Activity reminder = lastReminder("full", DRIVER, "ravi", FullAdvanceBooking.class, R.id.reminder);
		// The full-day reminder is answered with R.id.reminder, not btnActiveRadio as in the later
		// ride.
		reminder.findViewById(R.id.reminder).performClick();
		Activity location = relaunch(next(reminder));
		assertEquals(DriverLaterLocation.class, location.getClass());
		location.findViewById(R.id.btnonBoard).performClick();
		Activity ride = relaunch(next(location));
		assertEquals(FullDrivOnBoard.class, ride.getClass());
		assertEquals("onboard", booking(0).getString("status"));

		// Status 1 tells the driver's screen that a change is being asked, and after() must land
		// on FullModifyTrip.
		post("updatemodifyTripStatus", "bookId", bookId(), "status", "1");
		Activity modify = after(ride);
		assertEquals(FullModifyTrip.class, modify.getClass());
		ask("0");
		// Accepting closes the modify screen and starts FullDrivOnBoard; the server then records
		// rejectstatus 2 and Karol Bagh as the destination.
		TripTest.shown(ASKED).findViewById(R.id.btnok).performClick();
		Activity taken = next(modify);
		assertTrue(modify.isFinishing());
		assertEquals(FullDrivOnBoard.class, taken.getClass());
		waitFor(() -> rejectStatus().equals("2"));
		assertEquals(KAROL_BAGH, booking(0).getString("destination"));
		waitFor(() -> onMap(taken, "polylines").size() == 1);
		assertEquals(KAROL_BAGH, latLng(marker(taken, "Destination")));

		// A second request, this time withdrawn (4), must close the screen by itself and return
		// with exactly CLEAR_TOP and SINGLE_TOP set.
		post("updatemodifyTripStatus", "bookId", bookId(), "status", "1");
		Activity again = after(taken);
		ask("4");
		Activity withdrawn = after(again);
		assertTrue(again.isFinishing());
		assertEquals(FullDrivOnBoard.class, withdrawn.getClass());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, withdrawn.getIntent().getFlags());

		withdrawn.findViewById(R.id.reached).performClick();
		assertHome(withdrawn);
		// Reaching the end must empty all three full-day driver keys, checked together in the same
		// way as the later ride.
		assertEquals("", pref("COM_DRIV_MORE_DESTINATION") + pref("COM_DRIV_MORE_BOOKING_ID") + pref("COM_DRIV_RIDE_MORE_STATUS"));
	}

	/**
	 * The booking of the kind made and accepted, with this phone the given user's: its offer screen sets the four
	 * reminders, and the last one goes off.
	 */
	Activity lastReminder(String kind, String login, String password, Class<? extends Activity> offer, int button)
			throws Exception {
		// The phone logs in as the given user, then the ride of that kind is booked at the shared
		// pickup and accepted.
		LaterBookingTest.be(login, password);
		fleet.book(kind, pickup);
		fleet.accept();
		receivePushes();
		Activity screen = tap(offer);
		screen.findViewById(button).performClick();
		// Empties the queue of screens started from the offer, so that later next() calls see only
		// what the reminder starts.
		while (shadowOf(screen).getNextStartedActivity() != null) {
			// the home it went back to
		}
		// Index 3 is the fourth alarm for the pickup, and the result is the screen that alarm
		// opens.
		return LaterBookingTest.fire(LaterBookingTest.alarmsFor(pickup).get(3));
	}

	/** The app is killed on this screen and launched again: the screen the splash opens. */
	static Activity relaunch(Activity screen) throws Exception {
		// The splash's next screen is the one the stored state sends the relaunched app to.
		TripTest.restart(screen);
		return next(start(SplashActivity.class, null));
	}

	/** The screen went home, and a launch now opens the driver's home too. */
	static void assertHome(Activity screen) throws Exception {
		// Checks the screen's own exit and a fresh launch alike, so no leftover trip state can
		// still route the driver elsewhere.
		Intent home = started(screen);
		assertEquals(DriverHome.class.getName(), home.getComponent().getClassName());
		assertEquals(DriverHome.class.getName(), started(start(SplashActivity.class, null)).getComponent().getClassName());
	}

	/** The passenger's new destination (Karol Bagh) as FullModifyPlan sends it: asked (0) or withdrawn (4). */
	void ask(String rejectstatus) throws Exception {
		// Ties the request to the current booking and to the fleet's passenger and driver ids,
		// with Karol Bagh's coordinates.
		post("insertmodifyRejectDetails", "fare_details", ASKED, "latitude", "28.6519", "longitude", "77.1909",
				"destination", "Karol Bagh, New Delhi, DL, IN", "bookId", bookId(), "passenger_id", "" + fleet.passId,
				"rejectstatus", rejectstatus, "driver_id", "" + fleet.driverId);
	}

	/** The process started on the full-day ride (no screen before relaxed the phone's network policy). */
	@Test
	public void aFullDayRideEndedOnAPhoneJustStartedIsCompletedOnTheServer() throws Exception {
		LaterBookingTest.be(PASSENGER, "9811111111");
		fleet.book("full", pickup);
		// Only booked, never accepted; the booking's id is copied into Constant.bookingID before
		// the screen starts.
		Constant.bookingID = booking(0).getInt("bookId");
		phoneNetworkPolicy();
		start(DestinationReached.class, new Intent(app(), DestinationReached.class).putExtra("type", "full"));
		// optString yields "" while status is absent, so polling never throws before completion.
		waitFor(() -> "completed".equals(booking(0).optString("status")));
	}

	@Test
	public void aFullDayModifyScreenAsksInOneChainAndAClosedOneNoMore() throws Exception {
		fleet.book("full", pickup);
		fleet.accept();
		// Sets Constant.bookingid (lowercase), a different field from Constant.bookingID used
		// elsewhere.
		Constant.bookingid = bookId();
		// the passenger's last change, answered: neither asked (0) nor withdrawn (4)
		ask("0");
		// Marks the last request as answered (2) directly in the store, so neither asked nor
		// withdrawn holds.
		server.store.find("modify_requests", "bookId", bookId()).put("rejectstatus", 2);
		ActivityController<FullModifyTrip> closed = Robolectric.buildActivity(FullModifyTrip.class).setup();
		// This screen runs its whole lifecycle before the second one opens; the last assertion
		// checks that it started nothing.
		closed.pause().stop().destroy();
		Activity open = start(FullModifyTrip.class, null);
		// Four idle rounds of 5000 with pending tasks run, while the request stays answered.
		for (int i = 0; i < 4; i++) {
			idleFor(5000);
			tasksDone();
		}
		ask("4");
		// After the withdrawal, two more rounds let the open screen react.
		for (int i = 0; i < 2; i++) {
			idleFor(5000);
			tasksDone();
		}
		assertEquals(FullDrivOnBoard.class.getName(), started(open).getComponent().getClassName());
		// FullDrivOnBoard is started once and nothing follows it.
		assertNull(shadowOf(open).getNextStartedActivity());
		assertNull(shadowOf(closed.get()).getNextStartedActivity());
	}

	@Test
	public void onAPhoneTheDriveIsTimedAndANewDestinationNotTakenCanBeAskedAgain() {
		// No booking (id 0), so sending the request later must fail.
		Constant.bookingID = 0;
		Calendar now = Calendar.getInstance();
		Constant.retun_date = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now.getTime());
		Constant.return_time = new SimpleDateFormat("hh:mm a", Locale.US).format(now.getTime());
		Activity plan = start(FullModifyPlan.class, null);
		TripTest.pickKarolBagh(plan);
		phoneNetworkPolicy();
		plan.findViewById(R.id.search).performClick();
		waitFor(() -> !((TextView) plan.findViewById(R.id.address)).getText().toString().startsWith("Searching"));
		plan.findViewById(R.id.okbtn).performClick();
		assertEquals("Your time is exceeds the one days journey", ShadowToast.getTextOfLatestToast());

		// Moving the return date days ahead lets ok reach the confirmation dialog instead of the
		// time toast.
		Constant.retun_date = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(LaterBookingTest.in(3 * 24 * 60).getTime());
		plan.findViewById(R.id.okbtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		waitFor(() -> "Your Request is not sent, Please try again".equals(ShadowToast.getTextOfLatestToast()));
		// After the failed send, ok is shown again so the request can be retried.
		assertEquals(View.VISIBLE, plan.findViewById(R.id.okbtn).getVisibility());
	}

	@Test
	public void aWithdrawnNewDestinationOfAFullDayRideIsNotTakenWhenTheDriverAnswersLate() throws Exception {
		fleet.book("full", pickup);
		Constant.bookingID = booking(0).getInt("bookId");
		Constant.retun_date = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(LaterBookingTest.in(3 * 24 * 60).getTime());
		// With the date days ahead, the return is far enough off for the request dialog to appear.
		Constant.return_time = "10:00 AM";
		Activity plan = start(FullModifyPlan.class, null);
		assertEquals(ASKED, TripTest.choose(plan));
		// Cancelling withdraws the request (rejectstatus 4) and opens FullPassOnboard at once.
		ShadowDialog.getLatestDialog().findViewById(R.id.btncancel).performClick();
		assertEquals(FullPassOnboard.class.getName(), started(plan).getComponent().getClassName());
		waitFor(() -> rejectStatus().equals("4"));
		post("updatemodifyRejectStatus", "bookId", bookId(), "status", "2");
		TripTest.settle(10000);
		// A late acceptance of the withdrawn request must start no further screen from the plan.
		assertEquals(null, shadowOf(plan).getNextStartedActivity());
	}

	@Test
	public void aLaterRideIsFollowedOnAPhoneThroughARestartAndALostNetworkToItsEnd() throws Exception {
		Activity ride = after(boarded("later", ConfirmBookNow.class));
		// The old screen's marker list is held on to, so the last check can see whether that
		// screen still added markers after it closed.
		List<?> closed = markers(ride);
		waitFor(() -> closed.size() == 2);
		TripTest.restart(ride);
		// The old screen is destroyed outright, besides the process restart.
		new Instrumentation().callActivityOnDestroy(ride);
		phoneNetworkPolicy();
		Activity back = start(LaterPassOnboard.class, ride.getIntent());
		waitFor(() -> markers(back).size() == 2);
		// Network goes away for a while before the location is posted, and the driver marker must
		// still turn up afterwards.
		TripTest.offline(10000);
		post("updateLocation", "userId", "" + fleet.vehicleId, "latitude", "28.6200", "longitude", "77.2250");
		TripTest.poll(() -> marker(back, "Driver") != null);

		post("updatemodifyTripStatus", "bookId", bookId(), "status", "5");
		// poll uses peek so the started intent is still there for started() to read.
		TripTest.poll(() -> shadowOf(back).peekNextStartedActivity() != null);
		assertEquals("later", started(back).getStringExtra("type"));
		waitFor(() -> booking(0).optString("status").equals("completed"));
		// the closed screen polled no more: no driver on its map
		assertEquals(2, closed.size());
	}
}

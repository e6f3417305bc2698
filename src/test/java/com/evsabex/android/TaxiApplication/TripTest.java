/*
 * Robolectric tests that follow a booked ride after the driver accepts it: the drive to the
 * pickup, the ride, its end and payment, a change of destination, and a next journey with a
 * waiting fare, each checked on the passenger's or the driver's screens. The phone under test
 * plays one side, and the other side's actions are posted straight to the server. Screens that
 * poll are moved on by poll and after, which step the main looper a second at a time. restart and
 * forget stand for the app being killed: the screen is paused and the static Constant fields are
 * cleared, so only the prefs survive, and the tests reopen the screen with "spalsh" set to "yes"
 * or with no intent. booking(0) is the first booking, bookId its id, and rejectStatus reads its
 * row in modify_requests.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Driver.BookingRequest;
import com.evsabex.android.TaxiApplication.Driver.DriverHome;
import com.evsabex.android.TaxiApplication.Driver.DriverLocationActivity;
import com.evsabex.android.TaxiApplication.Driver.DriversOnBoard;
import com.evsabex.android.TaxiApplication.Driver.ModifyTrip;
import com.evsabex.android.TaxiApplication.Driver.NewJourney;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welrivel.api.ISipService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripTest extends Device {

	/**
	 * Karol Bagh as "lat,lng": where the driver starts, and the destination the passenger changes
	 * to.
	 */
	static final String KAROL_BAGH = "28.6519,77.1909";

	@Test
	public void theDriverFetchesThePassengerAndStartsTheRide() throws Exception {
		// accepted() leaves this phone, logged in as the driver, on PickupDetails.
		Activity pickup = accepted();
		pickup.findViewById(R.id.trackOnline).performClick();
		Activity location = next(pickup);
		assertEquals(DriverLocationActivity.class, location.getClass());
		// The passenger's position, posted as the passenger's phone would; the driver's map shows
		// it as the marker titled "Passenger".
		post("updateLocation", "userId", passenger().get("user_id").toString(), "latitude", "28.6316", "longitude", "77.2168");
		poll(() -> marker(location, "Passenger") != null);
		assertEquals(28.6316, marker(location, "Passenger").getPosition().latitude, 0);

		// Reopened with no intent, so the screen has to rebuild from the prefs alone.
		restart(location);
		Activity restarted = start(DriverLocationActivity.class, null);
		poll(() -> marker(restarted, "Passenger") != null);
		// Binds the radio service and reads its calls; clicking Radio must call the passenger's
		// radio_talk_id.
		ISipService sip = ISipService.Stub.asInterface(radioOn().onBind(null));
		restarted.findViewById(R.id.radio).performClick();
		assertEquals(passenger().get("radio_talk_id").toString(), sip.getCalls()[0].getRemoteContact());

		restarted.findViewById(R.id.btnonBoard).performClick();
		Activity ride = next(restarted);
		assertEquals(DriversOnBoard.class, ride.getClass());
		// Taking the passenger on board sets the driver's ride status pref to "2" and the booking
		// to "onboard", then draws one route to India Gate.
		assertEquals("2", pref("COM_NOW_DRIV_RIDE_STATUS"));
		assertEquals("onboard", booking(0).getString("status"));
		waitFor(() -> onMap(ride, "polylines").size() == 1);
		assertEquals(RideNowTest.INDIA_GATE, latLng(marker(ride, "Destination")));
	}

	@Test
	public void thePassengerWatchesTheDriverComeThenRidesToTheEnd() throws Exception {
		// rideBooked leaves this phone as the passenger with an accepted cash ride; it returns the
		// driver so the test can move the driver.
		JSONObject driver = rideBooked();
		Activity location = waiting();
		assertEquals(LocationActivity.class, location.getClass());
		moves(driver, 28.64, 77.20);
		poll(() -> marker(location, "Driver") != null && marker(location, "Driver").getPosition().latitude == 28.64);

		restart(location);
		// "spalsh" set to "yes" reopens the screen as a relaunch after the app was killed.
		Activity restarted = start(LocationActivity.class, new Intent(app(), LocationActivity.class).putExtra("spalsh", "yes"));
		// Status "2" posted as the driver's phone would, which moves the passenger's screen on to
		// OnBoardMap.
		post("updatemodifyTripStatus", "bookId", bookId(), "status", "2");
		Activity ride = after(restarted);
		assertEquals(OnBoardMap.class, ride.getClass());
		assertEquals("location", ride.getIntent().getStringExtra("type"));
		assertEquals("28.6315", ride.getIntent().getStringExtra("frlat"));
		// The pickup latitude is kept in prefs, which is what lets the screen survive a restart.
		assertEquals("28.6315", pref("COM_NOW_PASS_FROM_LAT"));
		waitFor(() -> onMap(ride, "polylines").size() == 1);
		// The route's total length is about 2.6 km, within 0.2.
		assertEquals(2.6, Double.parseDouble(Constant.misTotalDis), 0.2);

		restart(ride);
		Activity riding = start(OnBoardMap.class, new Intent(app(), OnBoardMap.class).putExtra("spalsh", "yes"));
		waitFor(() -> onMap(riding, "polylines").size() == 1);
		moves(driver, 28.6200, 77.2250);
		poll(() -> marker(riding, "Driver") != null && marker(riding, "Driver").getPosition().latitude == 28.62);
		// With the driver at 28.62,77.225, about 0.9 km remain to India Gate; the fare shown stays
		// 79.
		assertEquals(0.9, Double.parseDouble(((TextView) riding.findViewById(R.id.txtdistRem)).getText().toString()), 0.05);
		assertEquals("79", ((TextView) riding.findViewById(R.id.txtFare1)).getText().toString());

		// Status "5" ends the ride, and the passenger's screen opens DestinationReached with type
		// "now".
		post("updatemodifyTripStatus", "bookId", bookId(), "status", "5");
		Activity end = after(riding);
		assertEquals(DestinationReached.class, end.getClass());
		assertEquals("now", end.getIntent().getStringExtra("type"));
	}

	@Test
	public void theDriverEndsTheRideForBothPhonesCollectsTheCashAndGoesHome() throws Exception {
		Activity ride = driving();
		// Before the ride ends, the onboard tracking answer has no "status" field.
		assertFalse(post("getonboardtracking", "driverid", booking(0).get("driverid").toString()).toString().contains("status"));
		ride.findViewById(R.id.reached).performClick();
		Activity end = next(ride);
		assertEquals(DestinationReached.class, end.getClass());
		// Reaching the destination sets the driver's pref and the server's modify_status to "5".
		assertEquals("5", pref("COM_NOW_DRIV_RIDE_STATUS"));
		assertEquals("5", post("getmodifyTripStatus", "bookId", bookId()).getString("modify_status"));

		restart(end);
		// After a restart, the splash screen goes to DestinationReached, which it reads from the
		// prefs.
		Activity again = next(start(SplashActivity.class, null));
		assertEquals(DestinationReached.class, again.getClass());
		assertEquals(PaymentTest.FARE_79, PaymentTest.text(again, R.id.textView1));
		Activity payCash = PaymentTest.payment(again);
		assertEquals("driver", payCash.getIntent().getStringExtra("who"));
		payCash.findViewById(R.id.btnPayCash).performClick();
		// Cash collection is confirmed in a dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		Activity paid = next(payCash);
		// The booking is marked paid, with the passenger's email as payer.
		assertTrue(booking(0).getBoolean("paid"));
		assertEquals("asha@example.com", booking(0).getString("payer_email"));
		paid.findViewById(R.id.NoDuty).performClick();
		Activity home = next(paid);
		assertEquals(DriverHome.class, home.getClass());
		// NoDuty clears the driver's ride status pref, so the splash screen now opens DriverHome.
		assertEquals("", pref("COM_NOW_DRIV_RIDE_STATUS"));
		assertEquals(DriverHome.class, next(start(SplashActivity.class, null)).getClass());
	}

	@Test
	public void aNewDestinationTheDriverAcceptsBecomesTheRide() throws Exception {
		rideBooked();
		Activity ride = riding();
		ride.findViewById(R.id.btnModify).performClick();
		Activity select = next(ride);
		// The change of destination asks for confirmation twice, and both dialogs are confirmed.
		select.findViewById(R.id.btnModify).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		Activity plan = next(select);
		assertEquals(ModifyPlan.class, plan.getClass());
		// While changing, the passenger's ride status pref is "3" and the server's modify_status
		// is "1".
		assertEquals("3", pref("COM_NOW_PASS_RIDE_STATUS"));
		assertEquals("1", post("getmodifyTripStatus", "bookId", bookId()).getString("modify_status"));
		// 79 so far, plus 50 + 3 km at 12 + 50 to Karol Bagh
		assertEquals(" Current Amount is : 215", choose(plan));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		// Confirming the amount files a modify request with rejectstatus "0".
		waitFor(() -> rejectStatus().equals("0"));

		// The driver accepts ("2"), which moves the plan screen on to OnBoardMap with type
		// "modify".
		post("updatemodifyRejectStatus", "bookId", bookId(), "status", "2");
		Activity back = after(plan);
		assertEquals(OnBoardMap.class, back.getClass());
		assertEquals("modify", back.getIntent().getStringExtra("type"));
		// the ride's first screen closes, so one screen alone goes on to the ride's end
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getIntent().getFlags());
		// Once the answer has been taken, rejectstatus reads "3", whether the driver accepted or
		// refused; the booking now goes to Karol Bagh at 215.
		assertEquals("3", rejectStatus());
		assertEquals(KAROL_BAGH, booking(0).getString("destination"));
		assertEquals("215", booking(0).getString("price"));
		waitFor(() -> onMap(back, "polylines").size() == 1);
		assertEquals(KAROL_BAGH, Constant.destlat + "," + Constant.destlng);

		restart(back);
		// After a restart the new destination is back in Constant, read from what was kept.
		Activity riding = start(OnBoardMap.class, new Intent(app(), OnBoardMap.class).putExtra("spalsh", "yes"));
		waitFor(() -> onMap(riding, "polylines").size() == 1);
		assertEquals(KAROL_BAGH, Constant.destlat + "," + Constant.destlng);
	}

	@Test
	public void aRefusedOrWithdrawnDestinationLeavesTheMeteredRideAsItWas() throws Exception {
		// A price of "ON ACTUAL BASIS" makes the ride metered; its fare shows as 0.
		rideBooked("ON ACTUAL BASIS");
		Activity ride = riding();
		poll(() -> ((TextView) ride.findViewById(R.id.txtFare1)).getText().toString().equals("0"));
		Activity plan = changing(ride);
		assertEquals("On Actuall basis ", choose(plan));
		// Withdrawing puts the status pref back to "2", returns with type "newjour", and marks the
		// request "4" and the booking's modify_status "2".
		ShadowDialog.getLatestDialog().findViewById(R.id.btncancel).performClick();
		assertEquals("2", pref("COM_NOW_PASS_RIDE_STATUS"));
		Activity back = next(plan);
		assertEquals("newjour", back.getIntent().getStringExtra("type"));
		waitFor(() -> rejectStatus().equals("4"));
		assertEquals("2", booking(0).getString("modify_status"));
		// the driver refuses it too late: the withdrawn screen no longer asks (every 10 s), so it goes nowhere
		// (an answer to it would be in once the app's tasks queued before this one are done)
		post("updatemodifyRejectStatus", "bookId", bookId(), "status", "1");
		// One full polling interval, then the app's queued tasks finish.
		idleFor(10000);
		tasksDone();
		assertNull(shadowOf(plan).getNextStartedActivity());

		// Asks again from the ride screen that the withdrawal opened.
		Activity again = changing(back);
		choose(again);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		waitFor(() -> rejectStatus().equals("0"));
		// This time the driver refuses ("1") while the screen is still polling, so it returns with
		// type "newjour" and the destination stays India Gate.
		post("updatemodifyRejectStatus", "bookId", bookId(), "status", "1");
		poll(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertEquals("newjour", started(again).getStringExtra("type"));
		assertEquals("2", pref("COM_NOW_PASS_RIDE_STATUS"));
		assertEquals("3", rejectStatus());
		assertEquals(RideNowTest.INDIA_GATE, booking(0).getString("destination"));
	}

	@Test
	public void theDriverAcceptsRefusesOrHearsOfAWithdrawnDestination() throws Exception {
		Activity ride = driving();
		// Status "1" posted as the passenger's phone would; the driver's ride screen opens
		// ModifyTrip with the current fare, 79.
		post("updatemodifyTripStatus", "bookId", bookId(), "status", "1");
		poll(() -> shadowOf(ride).peekNextStartedActivity() != null);
		Intent toModify = started(ride);
		assertEquals(ModifyTrip.class.getName(), toModify.getComponent().getClassName());
		assertEquals(79f, toModify.getFloatExtra("fare", 0), 0);
		assertEquals("3", pref("COM_NOW_DRIV_RIDE_STATUS"));
		restart(ride);
		Activity modify = start(ModifyTrip.class, new Intent(app(), ModifyTrip.class).putExtra("spalsh", "yes"));
		// A request for 227 with rejectstatus "0"; the restarted ModifyTrip picks it up by
		// polling.
		ask("227", "0");
		Dialog asked = shown(" Current Amount is : 227");
		// Accepting finishes ModifyTrip and opens the ride again with type "modify" and the new
		// pickup latitude.
		asked.findViewById(R.id.btnok).performClick();
		Activity accepted = next(modify);
		assertTrue(modify.isFinishing());
		assertEquals("modify", accepted.getIntent().getStringExtra("type"));
		assertEquals("28.6519", accepted.getIntent().getStringExtra("frlat"));
		waitFor(() -> "227".equals(booking(0).optString("price")));
		assertEquals(KAROL_BAGH, booking(0).getString("destination"));
		waitFor(() -> onMap(accepted, "polylines").size() == 1);
		assertEquals(KAROL_BAGH, latLng(marker(accepted, "Destination")));
		// The passenger's radio id is restored after the restart.
		assertEquals(passenger().get("radio_talk_id").toString(), Constant.RadioId);

		post("updatemodifyTripStatus", "bookId", bookId(), "status", "1");
		Activity refusing = after(accepted);
		ask("250", "0");
		// Refusing returns to the ride screen with CLEAR_TOP and SINGLE_TOP, and sets rejectstatus
		// "1".
		shown(" Current Amount is : 250").findViewById(R.id.btncancel).performClick();
		Activity refused = next(refusing);
		assertTrue(refusing.isFinishing());
		assertEquals(DriversOnBoard.class, refused.getClass());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, refused.getIntent().getFlags());
		assertEquals("2", pref("COM_NOW_DRIV_RIDE_STATUS"));
		waitFor(() -> rejectStatus().equals("1"));

		post("updatemodifyTripStatus", "bookId", bookId(), "status", "1");
		Activity waitingForAnswer = after(refused);
		// A withdrawn request ("4") returns to the ride screen without asking, and the booking's
		// modify_status is "2".
		ask("250", "4");
		Activity withdrawn = after(waitingForAnswer);
		assertEquals(DriversOnBoard.class, withdrawn.getClass());
		assertEquals("2", booking(0).getString("modify_status"));
	}

	@Test
	public void aNextJourneyWaitsForTheDriverThenRidesOnAtTheWaitingFare() throws Exception {
		JSONObject driver = rideBooked();
		Activity ride = riding();
		post("updatemodifyTripStatus", "bookId", bookId(), "status", "5");
		Activity end = after(ride);
		// newRequest opens a place search, where Karol Bagh is picked for the next journey.
		end.findViewById(R.id.newRequest).performClick();
		Activity find = next(end);
		pickKarolBagh(find);
		find.findViewById(R.id.okbtn).performClick();
		Activity wait = next(find);
		assertEquals(WaitingTime.class, wait.getClass());
		// WaitingTime receives the new place's latitude, and the passenger's ride status pref
		// becomes "4".
		assertEquals(28.6519, wait.getIntent().getDoubleExtra("LATITUDE", 0), 0);
		assertEquals("4", pref("COM_NOW_PASS_RIDE_STATUS"));
		poll(() -> onMap(wait, "polylines").size() == 1);

		String first = bookId();
		// The waiting fare, posted as the driver's phone would; the screen shows the text as
		// posted.
		post("updateWaitingFare", "bookId", first, "waitingfare", "Total Amount = 30Sec * 2.0 Amount = 60.0", "waiting_seconds", "60.0");
		poll(() -> ((TextView) wait.findViewById(R.id.waitingAmount)).getText().toString().startsWith("Total Amount = 30Sec"));
		moves(driver, 28.6130, 77.2290);
		poll(() -> marker(wait, "Driver") != null);

		// The driver starts the next journey with a waiting fare of 60, which pushes once to this
		// phone.
		post("createNewJourney", "bookId", first, "waitingfare", "60.0");
		assertEquals(1, receivePushes());
		Activity onward = after(wait);
		assertEquals(OnBoardMap.class, onward.getClass());
		assertTrue(onward.getIntent().hasExtra("FROM"));
		// 139.0 is the 79 ride plus the 60 waiting fare.
		assertEquals("139.0", ((TextView) onward.findViewById(R.id.txtFare1)).getText().toString());
		assertEquals(KAROL_BAGH, pref("COM_NOW_PASS_DESTINATION"));
		waitFor(() -> onMap(onward, "polylines").size() == 1);
		assertEquals(KAROL_BAGH, Constant.destlat + "," + Constant.destlng);
		// Constant.bookingID now holds the second booking's id as an int.
		assertEquals(booking(1).getInt("bookId"), Constant.bookingID);
		assertEquals("139", booking(1).getString("price"));
	}

	@Test
	public void aNextJourneyTheDriverCancelsEndsWithTheWaitingFare() throws Exception {
		rideBooked();
		waiting();
		// DestinationReached is opened directly, with type "now".
		Activity end = start(DestinationReached.class, new Intent(app(), DestinationReached.class).putExtra("type", "now"));
		end.findViewById(R.id.newRequest).performClick();
		Activity find = next(end);
		pickKarolBagh(find);
		find.findViewById(R.id.okbtn).performClick();
		// The WaitingTime intent is popped unopened; after forget the screen is started with no
		// intent, as after a restart.
		started(find);
		forget();
		Activity wait = start(WaitingTime.class, null);
		post("updateWaitingFare", "bookId", bookId(), "waitingfare", "Total Amount = 20Sec * 2.0 Amount = 40.0", "waiting_seconds", "40.0");
		// The driver cancels the trip and sets journey status "111", which ends the wait with type
		// "new" and the waiting fare.
		post("cancelTrip", "bookId", bookId(), "passangerId", booking(0).get("passId").toString());
		post("updateJourneyStatus", "bookId", bookId(), "newstatus", "111");
		Activity cancelled = after(wait);
		assertEquals(DestinationReached.class, cancelled.getClass());
		assertEquals("new", cancelled.getIntent().getStringExtra("type"));
		assertEquals("40.0", cancelled.getIntent().getStringExtra("waiting"));
	}

	@Test
	public void theDriverWaitsThenStartsTheNextJourney() throws Exception {
		Activity ride = driving();
		ride.findViewById(R.id.newJourney).performClick();
		Activity wait = next(ride);
		assertEquals(NewJourney.class, wait.getClass());
		// NewJourney receives the India Gate latitude and the 79 amount; the driver's pref becomes
		// "4" and modify_status "5".
		assertEquals(28.6129, wait.getIntent().getDoubleExtra("LAT", 0), 0);
		assertEquals("79", wait.getIntent().getStringExtra("Amount"));
		assertEquals("4", pref("COM_NOW_DRIV_RIDE_STATUS"));
		assertEquals("5", booking(0).getString("modify_status"));
		post("updateLocation", "userId", passenger().get("user_id").toString(), "latitude", "28.6130", "longitude", "77.2290");
		// The screen posts the waiting fare as "Total Amount = ..." while it shows the passenger.
		poll(() -> marker(wait, "Passenger") != null && booking(0).optString("waiting_fare").startsWith("Total Amount = "));
		waitFor(() -> onMap(wait, "polylines").size() == 1);

		restart(wait);
		Activity restarted = start(NewJourney.class, null);
		// Boarding starts the second booking as "onboard" and opens the ride screen with type
		// "NewJourney".
		restarted.findViewById(R.id.btnonBoard).performClick();
		Activity onward = next(restarted);
		assertEquals(DriversOnBoard.class, onward.getClass());
		assertEquals("NewJourney", onward.getIntent().getStringExtra("type"));
		assertEquals(booking(1).get("bookId").toString(), Constant.bookingid);
		assertEquals("onboard", booking(1).getString("status"));
		// The passenger's phone has two pushes, in this order: code 6 from the accept, then 24.
		assertEquals(List.of(6, 24), RideNowTest.notifyCodes("passenger-phone"));
		waitFor(() -> onMap(onward, "polylines").size() == 1);
		onward.findViewById(R.id.newJourney).performClick();
		assertEquals(NewJourney.class, next(onward).getClass());
	}

	@Test
	public void aDriverRestartedWhileWaitingKeepsTheClockAndCancels() throws Exception {
		Activity ride = driving();
		ride.findViewById(R.id.newJourney).performClick();
		restart(next(ride));
		Activity wait = start(NewJourney.class, null);
		TextView clock = wait.findViewById(R.id.waitingAmount);
		poll(() -> clock.getText().toString().startsWith("Total Amount = "));
		// The regex takes the whole seconds after "Total Amount = ", allowing a sign; "Total
		// Amount = 12 Sec..." gives 12. The clock must read 0 to 59.
		int seconds = Integer.parseInt(clock.getText().toString().replaceAll("Total Amount = (-?\\d+) Sec.*", "$1"));
		assertTrue("" + seconds, seconds >= 0 && seconds < 60);

		// Collecting the amount while waiting cancels the next journey: ride_cancel "2",
		// journey_status "111", and the driver's pref "5".
		wait.findViewById(R.id.collectAmount).performClick();
		Activity end = next(wait);
		assertEquals(DestinationReached.class, end.getClass());
		assertEquals("new", end.getIntent().getStringExtra("type"));
		assertEquals("5", pref("COM_NOW_DRIV_RIDE_STATUS"));
		assertEquals("2", booking(0).getString("ride_cancel"));
		assertEquals("111", booking(0).getString("journey_status"));
	}

	// ---- the passenger's phone

	/** A cash ride now from Connaught Place to India Gate (price 79), booked on this phone, accepted by Ravi Kumar. */
	static JSONObject rideBooked() throws Exception {
		// null keeps the price the server quoted.
		return rideBooked(null);
	}

	/**
	 * A non-null price replaces the offer's, and "Cash" replaces the payment label that offer put
	 * in.
	 */
	static JSONObject rideBooked(String price) throws Exception {
		standAt(28.6315, 77.2167);
		// Pops the home intent the login started, so later next calls see only what the ride
		// opens.
		shadowOf(logIn(RideNowTest.passenger(), "9811111111")).getNextStartedActivity();
		JSONObject driver = RideNowTest.taxi("DL01AB1234", "Ravi Kumar", "9822222222", 28.6519, 77.1909);
		// passenger() here is this class's record lookup, while RideNowTest.passenger signs the
		// passenger up.
		JSONObject offer = RideNowTest.offer(passenger().get("user_id")).put("paymentMethod", "Cash");
		post("vehicleSelection", "details", new JSONArray().put(price == null ? offer : offer.put("price", price)).toString());
		RideNowTest.accept(server.store.table("ride_requests").get(0).getJSONArray("offers").getJSONObject(0));
		// The accept sends this phone exactly one push.
		assertEquals(1, receivePushes());
		return driver;
	}

	/** ConfirmBookNow1, then the wait for the driver (LocationActivity). */
	static Activity waiting() throws Exception {
		Activity confirm = start(ConfirmBookNow1.class, new Intent(app(), ConfirmBookNow1.class).putExtra("from", "vehicle"));
		confirm.findViewById(R.id.btntracking).performClick();
		return next(confirm);
	}

	/** The driver takes the passenger on board: OnBoardMap, its route drawn and its figures polled once. */
	static Activity riding() throws Exception {
		Activity location = waiting();
		// The driver takes the passenger on board ("2"), as the driver's phone posts it.
		post("updatemodifyTripStatus", "bookId", bookId(), "status", "2");
		Activity ride = after(location);
		// txtStandTime is filled once the screen has polled its figures.
		poll(() -> ((TextView) ride.findViewById(R.id.txtStandTime)).length() > 0);
		return ride;
	}

	/** Picks Karol Bagh on ModifyPlan and asks for the new amount; returns the question put. */
	static String choose(Activity plan) {
		pickKarolBagh(plan);
		plan.findViewById(R.id.search).performClick();
		// The address reads "Searching..." until the search answers.
		waitFor(() -> !((TextView) plan.findViewById(R.id.address)).getText().toString().startsWith("Searching"));
		plan.findViewById(R.id.okbtn).performClick();
		// The amount question shows in a dialog once the fare has been worked out.
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
	}

	/** From the ride's screen, the passenger goes to change the destination (ride status "3"), and restarts the app there. */
	static Activity changing(Activity ride) throws Exception {
		ride.findViewById(R.id.btnModify).performClick();
		Activity select = next(ride);
		select.findViewById(R.id.btnModify).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		// Pops the ModifyPlan intent unopened; after forget the screen is started as a relaunch
		// instead.
		started(select);
		assertEquals("3", pref("COM_NOW_PASS_RIDE_STATUS"));
		forget();
		return start(ModifyPlan.class, new Intent(app(), ModifyPlan.class).putExtra("spalsh", "yes"));
	}

	static void pickKarolBagh(Activity screen) {
		AutoCompleteTextView search = screen.findViewById(R.id.searchAddress);
		search.setText("Karol Bagh");
		waitFor(() -> search.getAdapter().getCount() > 0);
		search.getOnItemClickListener().onItemClick(null, null, 0, 0);
	}

	// ---- the driver's phone

	/** Ravi Kumar, logged in on this phone, accepts Asha's ride now (she is on "passenger-phone"): PickupDetails. */
	static Activity accepted() throws Exception {
		// This phone stands where the driver stands; the passenger logs in on "passenger-phone".
		standAt(28.6519, 77.1909);
		logIn(RideNowTest.passenger(), "9811111111", "passenger-phone");
		RideNowTest.taxi("DL01AB1234", "Ravi Kumar", "9822222222", 28.6519, 77.1909);
		// Pops the driver home intent the login started.
		shadowOf(logIn("9822222222@drivers.example", "ravikumar1980")).getNextStartedActivity();
		JSONObject offer = RideNowTest.offer(passenger().get("user_id")).put("paymentMethod", "Cash");
		post("vehicleSelection", "details", new JSONArray().put(offer).toString());
		assertEquals(1, receivePushes());
		Activity request = tap(BookingRequest.class);
		idleFor(1000);
		request.findViewById(R.id.btnAgree).performClick();
		Activity pickup = next(request);
		// Agreeing sends one more push to this phone.
		assertEquals(1, receivePushes());
		return pickup;
	}

	/** The driver has the passenger on board: DriversOnBoard. */
	static Activity driving() throws Exception {
		Activity pickup = accepted();
		pickup.findViewById(R.id.trackOnline).performClick();
		Activity location = next(pickup);
		location.findViewById(R.id.btnonBoard).performClick();
		return next(location);
	}

	/** The passenger's new destination (Karol Bagh) as ModifyPlan sends it: asked (0) or withdrawn (4). */
	static void ask(String amount, String rejectstatus) throws Exception {
		// The new destination is always Karol Bagh at fixed coordinates; only the amount and the
		// rejectstatus vary.
		post("insertmodifyRejectDetails", "fare_details", " Current Amount is : " + amount, "latitude", "28.6519", "longitude",
				"77.1909", "destination", "Karol Bagh, New Delhi, DL, IN", "bookId", bookId(), "passenger_id",
				passenger().get("user_id").toString(), "rejectstatus", rejectstatus, "driver_id", booking(0).get("driverid").toString());
	}

	/** Waits (the screen polling) for the dialog asking about this amount. */
	static Dialog shown(String question) {
		poll(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.text) != null
				&& question.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString()));
		return ShadowDialog.getLatestDialog();
	}

	// ---- both

	static JSONObject passenger() {
		// The users row kept under the passenger's login, or null if that login has not been
		// registered.
		return server.store.find("users", "autogen_email_id", "in9811111111@registration.example");
	}

	static JSONObject booking(int i) {
		return server.store.table("bookings").get(i);
	}

	static String rejectStatus() {
		JSONObject change = server.store.find("modify_requests", "bookId", bookId());
		// "" until a modify request exists, so waits on it can start before the request is filed.
		return change == null ? "" : change.opt("rejectstatus").toString();
	}

	static String bookId() {
		return booking(0).opt("bookId").toString();
	}

	static void moves(JSONObject driver, double lat, double lng) throws Exception {
		post("updateLocation", "userId", driver.get("user_id").toString(), "latitude", "" + lat, "longitude", "" + lng);
	}

	static String pref(String key) {
		// "" for a key that was never saved.
		return prefs().getString(key, "");
	}

	/** A restart: what the ride left in memory is gone, only the prefs stay. */
	static void forget() {
		// Both Constant.bookingid (a string) and Constant.bookingID (an int) are cleared.
		Constant.bookingid = Constant.fare = Constant.destination = Constant.driverid = Constant.passDrivId = "";
		Constant.waitingfare = Constant.RadioId = Constant.Cmpny_RadioId = "";
		Constant.origin = null;
		Constant.bookingID = Constant.New_bookingID = Constant.pasFare = Constant.pasBasic = Constant.pasPrice = 0;
	}

	/** The app is killed on this screen and started again: its timers stop, what it kept in memory is gone. */
	static void restart(Activity screen) {
		// The screen is paused, not destroyed; pausing is what stops its timers.
		new Instrumentation().callActivityOnPause(screen);
		forget();
	}

	/** The screen the given one started, left unopened. */
	static Intent started(Activity screen) {
		// Waits until an intent has been started, then pops it.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Lets the screens' timers run (the main looper's clock goes on) until the condition holds. */
	static void poll(BooleanSupplier condition) {
		// Each check advances the main looper by a second, so the screens' timers get to run.
		waitFor(() -> {
			idleFor(1000);
			return condition.getAsBoolean();
		});
	}

	/** Lets the screen poll until it opens the next one, and opens that. */
	static Activity after(Activity screen) throws Exception {
		poll(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return next(screen);
	}

	static String latLng(Marker marker) {
		// "lat,lng", the same format as KAROL_BAGH and RideNowTest.INDIA_GATE.
		return marker.getPosition().latitude + "," + marker.getPosition().longitude;
	}

	@Test
	public void aClosedWaitingScreenPostsNoMoreAndOneStartedWithoutLoginDrawsTellsAndCancels() throws Exception {
		Activity ride = driving();
		ride.findViewById(R.id.newJourney).performClick();
		// NewJourney is built from the intent the ride started, so the test can destroy it.
		ActivityController<NewJourney> closed = Robolectric.buildActivity(NewJourney.class, started(ride)).setup();
		poll(() -> booking(0).optString("waiting_fare").startsWith("Total Amount = "));
		closed.pause().stop().destroy();
		tasksDone();
		// After the destroy, the fare is cleared; if a poll posted during the next 3 s, it would
		// fill the fare in again.
		booking(0).put("waiting_fare", "");
		idleFor(3000);
		tasksDone();
		assertEquals("", booking(0).getString("waiting_fare"));

		restart(ride);
		// With the passenger's position posted, the screen reopened with no intent must draw the
		// route, show the passenger and post the fare again.
		post("updateLocation", "userId", passenger().get("user_id").toString(), "latitude", "28.6130", "longitude", "77.2290");
		phoneNetworkPolicy();
		Activity wait = start(NewJourney.class, null);
		poll(() -> onMap(wait, "polylines").size() == 1 && marker(wait, "Passenger") != null
				&& booking(0).optString("waiting_fare").startsWith("Total Amount = "));
		wait.findViewById(R.id.collectAmount).performClick();
		assertEquals(DestinationReached.class, next(wait).getClass());
		// Collecting from that screen sets journey_status to "111".
		waitFor(() -> "111".equals(booking(0).optString("journey_status")));
	}

	@Test
	public void aClosedModifyScreenNoLongerAsksAboutTheNewDestination() throws Exception {
		// Restarts while driving, then opens and destroys ModifyTrip.
		restart(driving());
		ActivityController<ModifyTrip> closed = Robolectric.buildActivity(ModifyTrip.class).setup();
		closed.pause().stop().destroy();
		// A withdrawn request; two 5 s rounds, each followed by its queued tasks, start nothing on
		// the destroyed screen.
		ask("250", "4");
		idleFor(5000);
		tasksDone();
		idleFor(5000);
		tasksDone();
		assertNull(shadowOf(closed.get()).getNextStartedActivity());
	}

	/** Lets the clock run on, then the tasks the screens queued by then finish and their answers land. */
	static void settle(long millis) {
		// Timers that fall due within millis queue their tasks, and tasksDone then lets those
		// finish.
		idleFor(millis);
		tasksDone();
	}

	/** The phone's network drops for this long, then comes back. */
	static void offline(long millis) {
		ConnectivityManager network = app().getSystemService(ConnectivityManager.class);
		// Keeps the current network info and restores that same object after the drop.
		NetworkInfo connected = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		idleFor(millis);
		shadowOf(network).setActiveNetworkInfo(connected);
	}

	@Test
	public void aNearNewDestinationIsPricedInKilometresAndItsAnswerSeenOnAPhoneThatLostTheNetwork() throws Exception {
		rideBooked();
		Activity ride = riding();
		// This phone moves some 430 m from Karol Bagh, which prices the new leg with 0 km.
		standAt(28.6480, 77.1909);
		Activity plan = changing(ride);
		// 79 so far, plus 50 + 0 km at 12 + 50 to Karol Bagh, some 430 m away
		assertEquals(" Current Amount is : 179", choose(plan));
		phoneNetworkPolicy();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		waitFor(() -> rejectStatus().equals("0"));
		// The phone is offline for 10 s, and the refusal is posted after the network is back; the
		// polling screen must still see it.
		offline(10000);
		post("updatemodifyRejectStatus", "bookId", bookId(), "status", "1");
		poll(() -> shadowOf(plan).peekNextStartedActivity() != null);
		assertEquals("newjour", started(plan).getStringExtra("type"));
		waitFor(() -> rejectStatus().equals("3"));
	}

	@Test
	public void aNewDestinationNotTakenCanBeAskedAgainOrWithdrawnWithNoFareKept() {
		// With no ride kept, the request cannot be sent and a toast says so; asking a second time,
		// then cancelling, withdraws with type "newjour".
		forget();
		Activity plan = start(ModifyPlan.class, new Intent(app(), ModifyPlan.class).putExtra("spalsh", "yes"));
		plan.findViewById(R.id.okbtn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnok) != null);
		Dialog asked = ShadowDialog.getLatestDialog();
		asked.findViewById(R.id.btnok).performClick();
		waitFor(() -> "Your Request is not sent, Please try again".equals(ShadowToast.getTextOfLatestToast()));
		plan.findViewById(R.id.okbtn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().findViewById(R.id.btncancel) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btncancel).performClick();
		assertEquals("newjour", started(plan).getStringExtra("type"));
	}

	@Test
	public void aNewDestinationAskedAgainWithoutAFixIsNotOfferedAtTheLastAmount() throws Exception {
		rideBooked();
		Activity plan = changing(riding());
		// Asks once at 215, then restarts with both location providers off, so the screen has no
		// fix.
		assertEquals(" Current Amount is : 215", choose(plan));
		Dialog asked = ShadowDialog.getLatestDialog();
		asked.findViewById(R.id.btnok).performClick();
		restart(plan);
		LocationManager gps = app().getSystemService(LocationManager.class);
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(gps).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Activity again = start(ModifyPlan.class, new Intent(app(), ModifyPlan.class).putExtra("spalsh", "yes"));
		again.findViewById(R.id.okbtn).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != asked && ShadowDialog.getLatestDialog().findViewById(R.id.text) != null);
		// Without a fix, the second question reads "On Actual Basis", not the 215 asked before.
		assertEquals(" Current Amount is : On Actual Basis",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void aClosedNewDestinationScreenTakesNoLateAnswer() throws Exception {
		rideBooked();
		ActivityController<ModifyPlan> plan = Robolectric.buildActivity(
				ModifyPlan.class, new Intent(app(), ModifyPlan.class).putExtra("spalsh", "yes")).setup();
		// A request is filed, the screen is destroyed, and only then does the driver accept; after
		// settle(10000), nothing has been started.
		ask("215", "0");
		plan.pause().stop().destroy();
		post("updatemodifyRejectStatus", "bookId", bookId(), "status", "2");
		settle(10000);
		assertNull(shadowOf(plan.get()).getNextStartedActivity());
	}

	@Test
	public void theRideScreenOpensWithNoRideKept() {
		forget();
		// With no ride kept, OnBoardMap still opens, with the header "Ride".
		Activity ride = start(OnBoardMap.class, null);
		assertEquals("Ride", ((TextView) ride.findViewById(R.id.txtheader)).getText().toString());
	}

	@Test
	public void aRideIsFollowedOnAPhoneThatLostTheNetwork() throws Exception {
		JSONObject driver = rideBooked();
		restart(riding());
		phoneNetworkPolicy();
		Activity riding = start(OnBoardMap.class, new Intent(app(), OnBoardMap.class).putExtra("spalsh", "yes"));
		// Two markers are shown before the network drops for 5 s; the driver's later move must
		// still reach the marker.
		waitFor(() -> markers(riding).size() == 2);
		offline(5000);
		moves(driver, 28.6200, 77.2250);
		poll(() -> marker(riding, "Driver") != null && marker(riding, "Driver").getPosition().latitude == 28.62);
	}

	@Test
	public void theWaitForANextJourneyIsFollowedOnAPhoneAndEndsWhenTheDriverCancels() throws Exception {
		rideBooked();
		phoneNetworkPolicy();
		// Extras as the place search passes them: the new place and the ride's fare.
		Activity wait = start(WaitingTime.class, new Intent(app(), WaitingTime.class).putExtra("From", "yes")
				.putExtra("LATITUDE", 28.6519).putExtra("LONGITUDE", 77.1909).putExtra("fare", "79"));
		poll(() -> onMap(wait, "polylines").size() == 1);
		post("updateWaitingFare", "bookId", bookId(), "waitingfare", "Total Amount = 20Sec * 2.0 Amount = 40.0", "waiting_seconds", "40.0");
		poll(() -> ((TextView) wait.findViewById(R.id.waitingAmount)).getText().toString().startsWith("Total Amount = 20Sec"));
		// The driver's cancel and journey status "111" move the wait on, carrying the waiting fare
		// shown.
		post("cancelTrip", "bookId", bookId(), "passangerId", booking(0).get("passId").toString());
		post("updateJourneyStatus", "bookId", bookId(), "newstatus", "111");
		poll(() -> shadowOf(wait).peekNextStartedActivity() != null);
		assertEquals("40.0", started(wait).getStringExtra("waiting"));
	}

	@Test
	public void aWaitForANextJourneyWhoseMapIsNotReadyGoesOnWithoutIt() throws Exception {
		rideBooked();
		Activity wait = start(WaitingTime.class, new Intent(app(), WaitingTime.class).putExtra("From", "yes")
				.putExtra("LATITUDE", 28.6519).putExtra("LONGITUDE", 77.1909).putExtra("fare", "79"));
		// Clears the private map field through reflection; the screen must still close its wait
		// dialog and show the fare.
		Field map = WaitingTime.class.getDeclaredField("googleMap");
		map.setAccessible(true);
		map.set(wait, null); // as getMap leaves it while the map is not ready
		poll(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		post("updateWaitingFare", "bookId", bookId(), "waitingfare", "Total Amount = 20Sec * 2.0 Amount = 40.0", "waiting_seconds", "40.0");
		poll(() -> ((TextView) wait.findViewById(R.id.waitingAmount)).getText().toString().startsWith("Total Amount = 20Sec"));
	}

	@Test
	public void aClosedWaitForANextJourneyPollsNoMore() throws Exception {
		rideBooked();
		ActivityController<WaitingTime> wait = Robolectric.buildActivity(
				WaitingTime.class, new Intent(app(), WaitingTime.class).putExtra("From", "yes")
						.putExtra("LATITUDE", 28.6519).putExtra("LONGITUDE", 77.1909).putExtra("fare", "79")).setup();
		TextView fare = wait.get().findViewById(R.id.waitingAmount);
		post("updateWaitingFare", "bookId", bookId(), "waitingfare", "Total Amount = 20Sec * 2.0 Amount = 40.0", "waiting_seconds", "40.0");
		poll(() -> fare.getText().toString().startsWith("Total Amount = 20Sec"));
		// settle(0) lets the tasks already queued finish before the destroy.
		settle(0);
		wait.pause().stop().destroy();
		post("updateWaitingFare", "bookId", bookId(), "waitingfare", "Total Amount = 30Sec * 2.0 Amount = 60.0", "waiting_seconds", "60.0");
		// After the destroy, the newer fare (30Sec) must not reach the view, which still reads
		// 20Sec.
		settle(3000);
		assertTrue(fare.getText().toString().startsWith("Total Amount = 20Sec"));
	}
}

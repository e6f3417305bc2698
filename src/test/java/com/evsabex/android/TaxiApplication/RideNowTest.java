/*
 * Robolectric tests that walk a ride-now booking through the passenger's and the driver's screens
 * on this phone, against a server whose store the tests seed and read directly. The fixtures below
 * the tests post what the other phones would send: a passenger signing up, a company registering
 * one vehicle and its driver, a passenger ranking offers, and a driver accepting. Tests then click
 * through the screens and check the store, the latest toast, and the pushes queued for the named
 * other devices ("driver-phone", "passenger-phone", "second-phone"). Fixtures must run in order:
 * rank only finds its passenger and two offers after twoDrivers has registered them. Every driver
 * home a test opens goes into driverHomes, and pauseDriverHomes pauses each one after the test.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Driver.BookingRequest;
import com.evsabex.android.TaxiApplication.Driver.DriverHome;
import com.evsabex.android.TaxiApplication.Driver.PickupDetails;
import com.evsabex.android.TaxiApplication.Util.Constant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RideNowTest extends Device {

	/**
	 * Origin and destination as "lat,lng" strings; offer posts them, and TripTest compares
	 * bookings' destinations against INDIA_GATE.
	 */
	static final String CONNAUGHT_PLACE = "28.6315,77.2167", INDIA_GATE = "28.6129,77.2295";
	/** The driver homes a test opened: paused after it, which stops their location heartbeat. */
	final List<Activity> driverHomes = new ArrayList<Activity>();

	/**
	 * JUnit runs this after each test, also after a failing one, so every home in driverHomes is
	 * paused before the next test starts.
	 */
	@After
	public void pauseDriverHomes() {
		for (Activity home : driverHomes) {
			new Instrumentation().callActivityOnPause(home);
		}
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each check in the loop sees only
	 * the screen that the button just clicked started.
	 */
	@Test
	public void thePassengersHomeOpensThePassengerScreens() throws Exception {
		Activity home = next(logIn(passenger(), "9811111111"));
		assertEquals(BookRide.class, home.getClass());
		// buttons and screens are parallel arrays: buttons[i] must start screens[i], so a new
		// button needs its screen at the same index.
		int[] buttons = {R.id.btnBookNow, R.id.btnBookLater, R.id.btnBookFull, R.id.btnProfile, R.id.btnTrackLovedOnes, R.id.btnUses};
		Class<?>[] screens = {BookNow.class, BookLater.class, BookFull.class, PassengerProfile.class, TrackLovedOnes.class, Use_Section.class};
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		// With no bookings filed, My Booking shows a toast instead of opening a screen.
		home.findViewById(R.id.btnMyBooking).performClick();
		waitFor(() -> "You dont have any booking History".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aPassengerBooksARideNowAndSeesTheDriverWhoAccepted() throws Exception {
		Activity home = next(logIn(passenger(), "9811111111"));
		home.findViewById(R.id.btnBookNow).performClick();
		Activity bookNow = next(home);
		// Puts this phone at Connaught Place, which is where FindLocation's my-location button
		// resolves.
		standAt(28.6315, 77.2167);
		pick(bookNow, R.id.fromfindlocation, find -> {
			find.findViewById(R.id.myLocation).performClick();
			waitFor(() -> ((TextView) find.findViewById(R.id.address)).length() > 0);
		});
		pick(bookNow, R.id.Tofindlocation, find -> {
			AutoCompleteTextView search = find.findViewById(R.id.searchAddress);
			search.setText("India Gate");
			// Waits until the autocomplete adapter holds suggestions from the typed text.
			waitFor(() -> search.getAdapter().getCount() > 0);
			// Calls the listener directly with position 0, the first suggestion; it does not read
			// the view arguments, so null is passed for them.
			search.getOnItemClickListener().onItemClick(null, null, 0, 0);
		});
		assertEquals("Connaught Place, New Delhi, DL, IN", ((TextView) bookNow.findViewById(R.id.fromfindlocation)).getText().toString());
		assertEquals("India Gate, New Delhi, DL, IN", ((TextView) bookNow.findViewById(R.id.Tofindlocation)).getText().toString());
		((Spinner) bookNow.findViewById(R.id.spinTypeofVeh)).setSelection(4);
		((Spinner) bookNow.findViewById(R.id.paymentSpin)).setSelection(0);
		((EditText) bookNow.findViewById(R.id.noofpassenger)).setText("2");

		// The driver stands at the Karol Bagh coordinates and is logged in on "driver-phone", so
		// that device queues the driver's pushes.
		JSONObject driver = taxi("DL01AB1234", "Ravi Kumar", "9822222222", 28.6519, 77.1909);
		// With exist_status "1" the search finds no vehicle and toasts; with "0" the same search
		// opens the vehicle list.
		post("updateExistStatus", "userId", driver.get("user_id").toString(), "exist_status", "1");
		bookNow.findViewById(R.id.checkVehicle).performClick();
		waitFor(() -> "You dont have Vehicle".equals(ShadowToast.getTextOfLatestToast()));

		post("updateExistStatus", "userId", driver.get("user_id").toString(), "exist_status", "0");
		bookNow.findViewById(R.id.checkVehicle).performClick();
		Activity selection = next(bookNow);
		ListView list = selection.findViewById(R.id.listVehicle);
		waitFor(() -> list.getAdapter() != null);
		View row = list.getAdapter().getView(0, null, list);
		// 79 is the price the server quotes for this trip; TripTest's rides start from the same
		// figure.
		assertTrue(((TextView) row.findViewById(R.id.txtfare)).getText().toString().endsWith("Fare Payable: 79"));
		assertEquals("Payment Method:CASH", ((TextView) row.findViewById(R.id.txtpayment)).getText().toString());
		// Ticking chkrank ranks this vehicle, and Submit then asks for confirmation in a dialog.
		row.findViewById(R.id.chkrank).performClick();
		selection.findViewById(R.id.btnSubmit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		Activity status = next(selection);
		assertEquals(VehicleStatus.class, status.getClass());

		// Submitting posts exactly one ride request, whose offers hold the ranked vehicles.
		waitFor(() -> server.store.table("ride_requests").size() == 1);
		// The request reaches the driver as one push with notify code 5.
		assertEquals(List.of(5), notifyCodes("driver-phone"));
		JSONObject offer = server.store.table("ride_requests").get(0).getJSONArray("offers").getJSONObject(0);
		assertEquals(driver.get("user_id").toString(), offer.getString("driverid"));
		assertEquals("CASH", offer.getString("paymentMethod"));
		// The driver's answer is posted as BookingRequest would post it; the server then pushes to
		// this phone, and VehicleStatus opens ConfirmBookNow1.
		accept(offer);
		assertEquals(1, receivePushes());
		Activity confirm = next(status);
		assertEquals(ConfirmBookNow1.class, confirm.getClass());
		assertEquals("Ravi Kumar", ((TextView) confirm.findViewById(R.id.DriverName)).getText().toString());
		assertEquals("DL01AB1234", ((TextView) confirm.findViewById(R.id.plateNo)).getText().toString());
	}

	@Test
	public void aCancelledConfirmationOffersToReconsiderOrToExit() throws Exception {
		// A hand-built offer that holds just the fields this test needs; "Result" carries it in a
		// "fields" array, the same shape as the server's search answer.
		JSONObject offer = new JSONObject().put("passenger_capacity", "2").put("fareMethod", "nonmeter").put("price", "83");
		Activity selection = start(VehicleSelection.class, new Intent(app(), VehicleSelection.class)
				.putExtra("Result", new JSONObject().put("fields", new JSONArray().put(offer)).toString()).putExtra("type", "1"));
		ListView list = selection.findViewById(R.id.listVehicle);
		waitFor(() -> list.getAdapter() != null);
		list.getAdapter().getView(0, null, list).findViewById(R.id.chkrank).performClick();
		selection.findViewById(R.id.btnSubmit).performClick();
		// Cancel, rather than OK, opens the screen that asks the passenger to reconsider.
		ShadowDialog.getLatestDialog().findViewById(R.id.btncancel).performClick();
		Activity reconsider = next(selection);
		reconsider.findViewById(R.id.btnmistake).performClick();
		Intent back = shadowOf(reconsider).getNextStartedActivity();
		assertEquals(VehicleSelection.class.getName(), back.getComponent().getClassName());
		// Together, CLEAR_TOP and SINGLE_TOP bring back the VehicleSelection already on the stack
		// instead of stacking a new one.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());

		reconsider.findViewById(R.id.btnexit).performClick();
		Activity help = next(reconsider);
		help.findViewById(R.id.btn_Exit).performClick();
		Activity exit = next(help);
		assertEquals(ExitApp.class, exit.getClass());
		// ExitApp is already finishing when the test first sees it.
		assertTrue(exit.isFinishing());
	}

	@Test
	public void theDriversHomeKeepsDutyPositionAdsAndFriends() throws Exception {
		JSONObject driver = taxi("DL01AB1234", "Ravi Kumar", "9822222222", 28.6519, 77.1909);
		// An advert filed for country IN and state DL; the home shows driverAddImag once it has
		// loaded an advert.
		server.store.table("adverts").add(new JSONObject().put("country", "IN").put("state", "DL").put("img_path", "ads/taxi.jpg"));
		standAt(28.6315, 77.2167);
		// The password follows the rule in taxi: the letters of the name in lower case, then 1980.
		Activity home = next(logIn("9822222222@drivers.example", "ravikumar1980"));
		assertEquals(DriverHome.class, home.getClass());
		driverHomes.add(home);
		// driver is the same JSONObject the store keeps, so the home's posts show up in it: first
		// this phone's position from standAt, with duty_status "0".
		waitFor(() -> driver.optDouble("latitude") == 28.6315 && "0".equals(driver.optString("duty_status")));
		// Each check advances the main looper by a second, so the home's delayed work gets to run
		// between checks.
		waitFor(() -> {
			idleFor(1000);
			return home.findViewById(R.id.driverAddImag).getVisibility() == View.VISIBLE;
		});
		TextView duty = home.findViewById(R.id.btnNotOnDuty);
		// One click pauses duty (exist_status 1) and relabels the button "Resume Duty"; the next
		// click sets exist_status back to 0.
		duty.performClick();
		assertEquals("Resume Duty", duty.getText().toString());
		waitFor(() -> driver.optInt("exist_status") == 1);
		duty.performClick();
		waitFor(() -> driver.optInt("exist_status") == 0);
		// A complete logout sets duty_status to "1".
		home.findViewById(R.id.btncompletlogout).performClick();
		waitFor(() -> "1".equals(driver.optString("duty_status")));

		// A second home started with NonComm true; this is the one whose AddFriend button the test
		// clicks.
		Activity friendly = start(DriverHome.class, new Intent(app(), DriverHome.class).putExtra("NonComm", true));
		driverHomes.add(friendly);
		friendly.findViewById(R.id.AddFriend).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.text)).setText(passenger());
		dialog.findViewById(R.id.btnSubmit).performClick();
		waitFor(() -> "Friend added".equals(ShadowToast.getTextOfLatestToast()));
		// Adding the friend files one friends row whose fuserid is the driver's user id.
		assertEquals(1, server.store.findAll("friends", "fuserid", driver.get("user_id")).size());
	}

	@Test
	public void aDriverAcceptsTheRequest() throws Exception {
		BookingRequest request = requestOnTheDriversPhone();
		assertEquals("Address: India Gate, New Delhi, DL, IN", ((TextView) request.findViewById(R.id.textDestination)).getText().toString());
		request.findViewById(R.id.btnAgree).performClick();
		Activity pickup = next(request);
		assertEquals(PickupDetails.class, pickup.getClass());
		assertEquals("Asha", ((TextView) pickup.findViewById(R.id.pickname)).getText().toString());
		assertEquals("Method Of Payment : CASH", ((TextView) pickup.findViewById(R.id.payment)).getText().toString());
		// The request has made exactly one booking, and accepting it marks that booking
		// "accepted".
		JSONObject booking = server.store.table("bookings").get(0);
		assertEquals("accepted", booking.getString("status"));
		// Accepting pushes code 6 to the passenger, then one push to this phone.
		assertEquals(List.of(6), notifyCodes("passenger-phone"));
		assertEquals(1, receivePushes());
		// Constant.bookingid keeps the accepted booking's id as a string.
		assertEquals(booking.get("bookId").toString(), Constant.bookingid);
	}

	@Test
	public void aDriverWhoRejectsHandsTheRequestToTheNextRank() throws Exception {
		BookingRequest request = requestOnTheDriversPhone();
		// Disagree returns this phone to the driver's home, which is added to driverHomes so it is
		// paused after the test.
		request.findViewById(R.id.btnDissagree).performClick();
		Activity next = next(request);
		driverHomes.add(next);
		Intent home = next.getIntent();
		// The home is brought back with CLEAR_TOP and SINGLE_TOP, so the existing instance is
		// reused.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
		// The passenger gets code 16, and the driver ranked second gets code 5, the same code the
		// first driver got for a new request.
		assertEquals(List.of(16), notifyCodes("passenger-phone"));
		assertEquals(List.of(5), notifyCodes("second-phone"));
	}

	@Test
	public void aRequestLeftUnansweredForAMinuteCloses() throws Exception {
		BookingRequest request = requestOnTheDriversPhone();
		// 61 s is just over the minute the request stays open unanswered.
		idleFor(61000);
		assertTrue(request.isFinishing());
		Activity home = next(request);
		driverHomes.add(home);
		assertEquals(DriverHome.class, home.getClass());
		assertEquals("YOUR ACCEPTANCE TIME ELAPSED", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theBookingHistoryLoadsMorePagesAndTheProfileShows() throws Exception {
		String login = passenger();
		// The store keys users by the login passenger() returns, under autogen_email_id.
		int passId = server.store.find("users", "autogen_email_id", login).getInt("user_id");
		taxi("DL01AB1234", "Ravi Kumar", "9822222222", 28.6519, 77.1909);
		// Twelve bookings, one per round: each vehicleSelection post adds one ride request, so the
		// i-th accept answers the request that round made.
		for (int i = 0; i < 12; i++) {
			post("vehicleSelection", "details", new JSONArray().put(offer(passId)).toString());
			accept(server.store.table("ride_requests").get(i).getJSONArray("offers").getJSONObject(0));
		}
		Activity home = next(logIn(login, "9811111111"));
		home.findViewById(R.id.btnMyBooking).performClick();
		Activity history = next(home);
		ListView list = history.findViewById(R.id.bookinglist);
		// The first page lists 10 bookings plus a load-more row, which sits at index 10.
		assertEquals(10 + 1, list.getAdapter().getCount());
		TextView loadMore = (TextView) list.getAdapter().getView(10, null, list);
		loadMore.performClick();
		// The second page adds the remaining 2, which gives 12 rows plus load-more.
		waitFor(() -> list.getAdapter().getCount() == 12 + 1);
		loadMore.performClick();
		// A third click finds nothing left to load and shows a toast.
		waitFor(() -> "Sorry you dont have any more booking History".equals(ShadowToast.getTextOfLatestToast()));

		home.findViewById(R.id.btnProfile).performClick();
		Activity profile = next(home);
		waitFor(() -> ((TextView) profile.findViewById(R.id.name)).getText().toString().equals("Name:Asha"));
		// The passenger signed up with an empty address, and the profile shows that as "Not
		// Available".
		assertEquals("Address:Not Available", ((TextView) profile.findViewById(R.id.Address)).getText().toString());
	}

	// ---- fixtures: the other phones' posts, as their screens send them

	/** A passenger, signed up as RegisterActivity does; returns the login. */
	static String passenger() throws Exception {
		return passenger("in", "9811111111", "Asha", "emailid", "asha@example.com", "gender", "Female", "dob", "01-01-1990",
				"address", "", "familyemailid", "family@example.com", "profilePic", "");
	}

	/**
	 * A taxi company with one vehicle (basic fare 50, 12 a km by day) and its driver, registered as the company's
	 * screens post them; the driver is logged in on another phone ("driver-phone") and stands at the given place.
	 */
	static JSONObject taxi(String plate, String name, String mobile, double lat, double lng) throws Exception {
		// Payment code "1", which PAYMENTS labels CASH.
		return taxi(plate, name, mobile, lat, lng, "1");
	}

	/** The same, the vehicle taking the payment method of this code (BrandRegistration's 1 Cash ... 4 PayPal, 5 Meter). */
	static JSONObject taxi(String plate, String name, String mobile, double lat, double lng, String payment) throws Exception {
		// The company login is the plate in lower case at company.example; the trailing arguments
		// are key/value pairs.
		int company = company(1, plate.toLowerCase() + "@company.example", "cabs", "userName", plate + " Cabs", "mobileno", mobile,
				"emailid", "cabs@example.com");
		// Keys ending in [] are per-vehicle fields, one row here. The day window covers the whole
		// clock and the night window is empty.
		vehicle(company, plate, "car", "distance_unit[]", "1", "brand_name[]", "Swift", "mode[]", "AC", "pass_capacity[]", "4",
				"payment_method[]", payment, "vehicletype_id[]", "1", "basicdayfare[]", "50", "dayfare[]", "12",
				"basicnightfare[]", "60", "nightfare[]", "15", "waitingfare[]", "2", "City[]", "New Delhi",
				"daytime[]", "12:00AM to 11:59PM", "nighttime[]", "");
		// \W strips spaces and punctuation, so a name "Jo Ann" gives the password "joann1980".
		String password = name.replaceAll("\\W", "").toLowerCase() + "1980";
		JSONObject driver = driver(company, name, mobile, plate, password, "gender[]", "Male", "dob[]", "01-01-1980");
		// The driver logs in on "driver-phone", so that device is where notifyCodes finds the
		// driver's pushes.
		logIn(mobile + "@drivers.example", password, "driver-phone");
		// Places the driver in the store at the given point, which is what the vehicle search
		// measures from.
		post("updateLocation", "userId", driver.get("user_id").toString(), "latitude", "" + lat, "longitude", "" + lng);
		return driver;
	}

	/** BookNow's labels of the payment method codes the server answers (1 Cash, 2 Card, 4 PayPal, 5 Meter, 6 Any). */
	static final String[] PAYMENTS = {"", "CASH", "CARD", "", "PAYPAL", "METER", "ANY"};

	/** The offer of the nearest vehicle from Connaught Place to India Gate, ranked first by the passenger. */
	static JSONObject offer(Object passId) throws Exception {
		return offer(passId, "1", 1);
	}

	/**
	 * The offer at this rank (1 the nearest) for the payment method of this code, as VehicleSelection posts it: the
	 * method under BookNow's label.
	 */
	static JSONObject offer(Object passId, String payment, int rank) throws Exception {
		// The server lists offers in "fields"; rank n takes entry n-1, and getJSONObject throws a
		// JSONException if fewer than n offers come back.
		JSONObject offer = post("bookRidenowDriver", "mode", "AC", "noofPassenger", "2", "origin", CONNAUGHT_PLACE,
				"destination", INDIA_GATE, "brandName", "", "keyvalue", "ANY", "paymentMethod", payment)
				.getJSONArray("fields").getJSONObject(rank - 1);
		// The numeric method is replaced by its label (for example 1 becomes "CASH"); passId and
		// rank are added as strings, which is how VehicleSelection sends them.
		return offer.put("paymentMethod", PAYMENTS[offer.getInt("paymentMethod")]).put("passId", "" + passId).put("rank", "" + rank);
	}

	/** A passenger (on "passenger-phone") and two drivers near Connaught Place, the second on "second-phone". */
	static void twoDrivers() throws Exception {
		// Each taxi call logs its driver in on "driver-phone"; the second driver then logs in on
		// "second-phone", which is where the reject test expects that driver's push.
		logIn(passenger(), "9811111111", "passenger-phone");
		taxi("DL01AB1234", "Ravi Kumar", "9822222222", 28.6519, 77.1909);
		// This driver stands farther from Connaught Place than the first, so the server lists it
		// second.
		taxi("DL02CD5678", "Mohan Lal", "9833333333", 28.5562, 77.1000);
		logIn("9833333333@drivers.example", "mohanlal1980", "second-phone");
	}

	/** The passenger ranks the two drivers, nearest first, as VehicleSelection posts it. */
	static void rank() throws Exception {
		// The passenger's user id, found by the login that passenger() produces.
		Object passId = server.store.find("users", "autogen_email_id", "in9811111111@registration.example").get("user_id");
		// Both offers go in one post: rank 1 from the first listed offer and rank 2 from the
		// second.
		post("vehicleSelection", "details", new JSONArray().put(offer(passId)).put(offer(passId, "1", 2)).toString());
	}

	/** The first of two ranked drivers, logged in on this phone, opens the request from its notification. */
	BookingRequest requestOnTheDriversPhone() throws Exception {
		// This phone stands where the first driver stands.
		standAt(28.6519, 77.1909);
		twoDrivers();
		// This phone logs in as the first driver; its home goes into driverHomes.
		driverHomes.add(next(logIn("9822222222@drivers.example", "ravikumar1980")));
		rank();
		// Ranking sends exactly one push to this phone: the new request.
		assertEquals(1, receivePushes());
		BookingRequest request = tap(BookingRequest.class);
		// Gives the request screen a second of main-looper time to fill in its fields.
		idleFor(1000);
		return request;
	}

	/** The driver's answer as BookingRequest posts it. */
	static void accept(JSONObject o) throws Exception {
		// optString turns a missing field into an empty string instead of throwing. waitingHours,
		// acceptStatus, com_userId and userRole are fixed, and the keys are spelled exactly as the
		// server reads them.
		post("driverAcceptNotification", "passangerCount", o.optString("passenger_capacity"), "vehicleMode", o.optString("mode"),
				"pickupPlace", o.optString("pickup_address"), "dropPlace", o.optString("drop_address"),
				"vehicleType", o.optString("vehicleTypeName"), "brandNname", o.optString("brand_name"),
				"driver_user_id", o.optString("driverid"), "passangerId", o.optString("passId"), "waitingHours", "1",
				"acceptStatus", "1", "origin", o.optString("origin"), "destination", o.optString("destination"),
				"price", o.optString("price"), "kilmeter", o.optString("kilmeter"), "fare", o.optString("fare"),
				"basic", o.optString("basic"), "com_userId", "", "payment", o.optString("paymentMethod"),
				"vehicleId", o.optString("vehicleId"), "waitingfare", o.optString("waitingfare"), "userRole", "3");
	}

	// ---- the phone under test

	/** Picks a place on FindLocation, which the screen starts for a result, and hands the result back. */
	static void pick(Activity screen, int field, Consumer<FindLocation> choice) {
		// Clicking the field starts FindLocation for a result.
		screen.findViewById(field).performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		// Robolectric also records a start-for-result as a plain start, so that record is popped
		// here; otherwise a later getNextStartedActivity on the screen would return it.
		shadowOf(screen).getNextStartedActivity();
		// FindLocation is opened with the same intent the screen started it with.
		FindLocation find = start(FindLocation.class, started.intent);
		choice.accept(find);
		find.findViewById(R.id.okbtn).performClick();
		// OK sets the result and finishes FindLocation; the result is then handed back as
		// onActivityResult would receive it.
		assertTrue(find.isFinishing());
		shadowOf(screen).receiveResult(started.intent, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
	}

	/** The notify codes of the pushes waiting for another phone. */
	static List<Integer> notifyCodes(String device) throws Exception {
		List<Integer> codes = new ArrayList<Integer>();
		// The "details" of each push is a JSON string holding an integer "notify"; the codes keep
		// the order the pushes were queued in.
		for (JSONObject push : pushes(device)) {
			codes.add(new JSONObject(push.getString("details")).getInt("notify"));
		}
		return codes;
	}

	@Test
	public void aSearchWhoseConnectionDropsOnlyClosesItsWait() throws Exception {
		List<Runnable> searches = new ArrayList<Runnable>();
		// AsyncTasks are queued in searches instead of running, so the test decides when the
		// search runs.
		ShadowPausedAsyncTask.overrideExecutor(searches::add);
		// BookNow is filled in by hand instead of through FindLocation.
		Activity bookNow = start(BookNow.class, null);
		((TextView) bookNow.findViewById(R.id.fromfindlocation)).setText("Connaught Place, New Delhi, DL, IN");
		((TextView) bookNow.findViewById(R.id.Tofindlocation)).setText("India Gate, New Delhi, DL, IN");
		((Spinner) bookNow.findViewById(R.id.spinTypeofVeh)).setSelection(4);
		((Spinner) bookNow.findViewById(R.id.paymentSpin)).setSelection(0);
		((EditText) bookNow.findViewById(R.id.noofpassenger)).setText("2");
		bookNow.findViewById(R.id.checkVehicle).performClick();
		// The network drops after the click has queued the search but before the search runs.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// Runs the queued search on its own thread, as an executor would.
		new Thread(searches.get(0)).start();
		Dialog wait = ShadowDialog.getLatestDialog();
		waitFor(() -> !wait.isShowing());
		// The wait dialog closes, and no next screen is started.
		assertNull(shadowOf(bookNow).getNextStartedActivity());
	}

	@Test
	public void anOfferWithoutAPassengerCapacityIsStillListed() throws Exception {
		// The same kind of offer as the cancellation test's, minus passenger_capacity.
		JSONObject offer = new JSONObject().put("fareMethod", "nonmeter").put("price", "83");
		Activity selection = start(VehicleSelection.class, new Intent(app(), VehicleSelection.class)
				.putExtra("Result", new JSONObject().put("fields", new JSONArray().put(offer)).toString()).putExtra("type", "1"));
		ListView list = selection.findViewById(R.id.listVehicle);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void aConfirmationOpenedAfterARestartShowsTheVehicleAndDriverPhotos() throws Exception {
		// ConfirmBookNow1 reads the driver from Constant.gcm_message, where the push left it, so
		// it can open without the push after a restart.
		Constant.gcm_message = new JSONObject().put("d_Name", "Ravi Kumar").put("vImage", photo())
				.put("driverImage", photo()).toString();
		phoneNetworkPolicy();
		Activity confirm = start(ConfirmBookNow1.class, new Intent(app(), ConfirmBookNow1.class).putExtra("from", "vehicle"));
		photoShown(confirm, R.id.imgcar);
		photoShown(confirm, R.id.driverImg);
	}

	/** A picture 3 by 5, as an uploaded photo is kept (Base64 PNG). */
	static final String PHOTO = "iVBORw0KGgoAAAANSUhEUgAAAAMAAAAFCAIAAAAPE8H1AAAAEElEQVR4nGP4z8AAQQxEsgCEuw7yxezkBQAAAABJRU5ErkJggg==";

	/**
	 * Keeps PHOTO on the server as an uploaded photo; returns its path. A picture's URL.getContent() is its stream, as
	 * on Android, whose URLConnection has no image handlers (the JVM's would answer an AWT image source).
	 */
	static String photo() {
		// The JVM lets the content handler factory be set only once; a second call throws an
		// Error, which is caught so later calls keep the first factory.
		try {
			// Non-image types get null, which leaves them to the JVM's own handling.
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// once a JVM
		}
		// The store keeps the photo under "profile" and returns the path the screens load it from.
		return server.store.saveImage(PHOTO, "profile");
	}

	/** Waits for PHOTO to show in the screen's image view. */
	static void photoShown(Activity screen, int image) {
		// A width of 3 picks out PHOTO, as opposed to any placeholder drawable the view shows
		// before the photo loads.
		waitFor(() -> ((ImageView) screen.findViewById(image)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) screen.findViewById(image)).getDrawable()).getBitmap().getWidth() == 3);
	}

	@Test
	public void thePassengersPhotoShowsOnThePickupDetailsOfAPhoneTheRequestStarted() throws Exception {
		standAt(28.6519, 77.1909);
		twoDrivers();
		// The passenger's image_path is set before the request is sent, so PickupDetails loads
		// that photo.
		server.store.find("users", "autogen_email_id", "in9811111111@registration.example").put("image_path", photo());
		driverHomes.add(next(logIn("9822222222@drivers.example", "ravikumar1980")));
		rank();
		assertEquals(1, receivePushes());
		BookingRequest request = tap(BookingRequest.class);
		phoneNetworkPolicy();
		request.findViewById(R.id.btnAgree).performClick();
		photoShown(next(request), R.id.pickImage);
	}

	@Test
	public void aPausedDriversHomeSendsNoPosition() throws Exception {
		JSONObject driver = taxi("DL01AB1234", "Ravi Kumar", "9822222222", 28.6519, 77.1909);
		standAt(28.6315, 77.2167);
		logIn("9822222222@drivers.example", "ravikumar1980");
		// Built through a controller so the test can pause the home itself.
		ActivityController<DriverHome> home = Robolectric.buildActivity(DriverHome.class).setup();
		// The first position post shows the heartbeat is running.
		waitFor(() -> driver.optDouble("latitude") == 28.6315);
		home.pause();
		// Real time lets any post already in flight land before latitude is removed.
		Thread.sleep(500);
		driver.remove("latitude");
		// Eight real seconds; any position post in that time would put latitude back.
		Thread.sleep(8000);
		assertFalse(driver.has("latitude"));
		home.stop().destroy();
	}
}

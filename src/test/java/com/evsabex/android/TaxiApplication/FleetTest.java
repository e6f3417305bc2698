/*
 * Drives a company's screens under Robolectric against the test server that Device provides,
 * checking the results in the server's tables, the notifications posted and the activities or
 * services started. The tests step screen to screen with next and fill forms with type,
 * addVehicles, addDrivers and fillRow. signedInCompany writes the signed-in company into the
 * preferences, so only the most recent call decides whose screens open. Server rows seeded through
 * driver, vehicle, allot and post stand in for other phones. Screens that poll on a timer have it
 * cancelled or are paused, so their refreshes don't reach later steps.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evsabex.android.TaxiApplication.Company.CallDriver;
import com.evsabex.android.TaxiApplication.Company.CompanyHomeScreen;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.CallHandelingService;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.welrivel.api.ISipService;
import org.welrivel.api.SipCallSession;
import org.welrivel.service.ABTOSipService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A company's sign-up with its vehicles and drivers, its home, radio calls and tracking. */
@RunWith(RobolectricTestRunner.class)
public class FleetTest extends Device {

	@Test
	public void aCompanySignsUpWithAVehicleAndADriverThatCanLogIn() throws Exception {
		// Company type 1 is what the owner row is later checked to carry as companyType; the info
		// screen's OK button leads to the company form.
		Activity info = start(infoActivity.class, new Intent(app(), infoActivity.class).putExtra("CompanyType", 1));
		info.findViewById(R.id.ok).performClick();
		Activity company = next(info);
		type(company, R.id.edt_name, "Rapid Cabs");
		type(company, R.id.edtmob, "9876543210");
		type(company, R.id.edtemail, "office@rapid.example");
		company.findViewById(R.id.btnSubmit).performClick();

		// The sign-up chain runs company form, vehicle kinds, brand, drivers, login; each next
		// call must be cast to the screen it expects, or the cast fails.
		VehicleRegistration kinds = (VehicleRegistration) next(company);
		((CheckBox) kinds.findViewById(R.id.lmv)).setChecked(true);
		type(kinds, R.id.ediLmv, "1");
		type(kinds, R.id.Taxi, "1");
		kinds.findViewById(R.id.submit).performClick();

		BrandRegistration brand = (BrandRegistration) next(kinds);
		// One row with a plate is what makes the single vehicle, whose row then links back to the
		// owner's user_id.
		addVehicles(brand, 1, "MH01AB1234");
		brand.findViewById(R.id.submit).performClick();

		NonComDriverReg drivers = (NonComDriverReg) next(brand);
		addDrivers(drivers, "Ravi Kumar", "9123456780");
		drivers.findViewById(R.id.submit).performClick();
		assertEquals(LoginActivity.class, next(drivers).getClass());

		JSONObject owner = server.store.find("users", "user_name", "Rapid Cabs");
		assertEquals(2, owner.getInt("user_role"));
		assertEquals(1, owner.getInt("companyType"));
		JSONObject vehicle = server.store.find("users", "plate_number", "MH01AB1234");
		assertEquals(owner.get("user_id"), vehicle.getInt("company_userid"));
		assertEquals("FWPV", server.store.find("vehicle_types", "v_type_id", vehicle.get("vehicletype_id")).get("category"));
		assertEquals("MH01AB1234", server.store.find("users", "user_name", "Ravi Kumar").get("plate_number"));
		// each account's notification opens RegistrationSucessfully with a login that works, its password neither the
		// mobile number nor shown on the lock screen
		List<Integer> roles = new ArrayList<Integer>();
		// Extras carry bracketed lists, such as one login between square brackets, so the brackets
		// are stripped before logging in.
		for (Intent login : notified()) {
			assertEquals(RegistrationSucessfully.class.getName(), login.getComponent().getClassName());
			String password = login.getStringExtra("PASSWORD").replaceAll("[\\[\\]]", "");
			assertNotEquals("9876543210", password);
			assertFalse(lockScreenText().contains(password));
			JSONObject answer = logIn(login.getStringExtra("USERNAME").replaceAll("[\\[\\]]", ""), password, "");
			roles.add(answer.getInt("userRole"));
		}
		// Sorting makes the order of notifications irrelevant: one owner (role 2), one driver (3)
		// and one vehicle (5) give [2, 3, 5].
		Collections.sort(roles);
		assertEquals("[2, 3, 5]", roles.toString());
	}

	@Test
	public void theCompanyHomeReportsDutyPositionAndAdsAndOpensItsScreens() throws Exception {
		int company = signedInCompany(1);
		// The advert row has to exist before the home opens, since the home is expected to show it
		// without any further step.
		server.store.table("adverts").add(new JSONObject().put("country", "IN").put("img_path", "ads/1.jpg"));
		standAt(28.6315, 77.2167);
		ActivityController<CompanyHomeScreen> screen = Robolectric.buildActivity(CompanyHomeScreen.class).setup();
		CompanyHomeScreen home = screen.get();
		// a paused home sends no position: its timer stops with it
		screen.pause();
		// The half-second wait lets a send already under way land before latitude is removed, so
		// only sends made while paused could bring it back.
		Thread.sleep(500);
		server.store.user(company).remove("latitude");
		// Eight seconds spans several timer periods, so a timer still running would have restored
		// latitude.
		Thread.sleep(8000);
		assertFalse(server.store.user(company).has("latitude"));
		screen.resume();
		waitFor(() -> server.store.user(company).has("latitude"));
		// the advert shows a second after it came
		waitFor(() -> {
			// Each attempt advances the looper by a second, since the advert is only shown a
			// second after it arrives.
			idleFor(1000);
			return home.findViewById(R.id.homeAddImag).isShown();
		});
		assertEquals("0", server.store.user(company).get("duty_status"));
		assertEquals(28.6315, server.store.user(company).getDouble("latitude"), 1e-6);

		// buttons and screens are parallel arrays: index i pairs a button with the activity it
		// must start, and both call buttons open CallDriver.
		int[] buttons = { R.id.AddAdvance, R.id.CallDriver, R.id.CallVehicle, R.id.btntrackdriver, R.id.TrackVehicle,
				R.id.AddVehicle, R.id.AddDriver };
		Class<?>[] screens = { PendingSendRequest.class, CallDriver.class, CallDriver.class, MasterScreenRoad.class,
				VehicleTracking.class, BrandRegistration.class, NonComDriverReg.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each iteration sees only
			// the start caused by its own click.
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
		// Pausing stops the home's timer so that it does not keep posting positions after the
		// test.
		screen.pause();
	}

	@Test
	public void theCompanyHomeRotatesItsAdsOnceAndOnlyWhileShown() throws Exception {
		signedInCompany(1);
		PrivateTest.rotatesThreeAdsOnceAndOnlyWhileShown(CompanyHomeScreen.class);
	}

	@Test
	public void aRadioCallGoesToTheTappedDriverOrVehicle() throws Exception {
		int company = signedInCompany(1);
		JSONObject driver = driver(company, "Ravi Kumar", "9123456780", "MH01AB1234", "secret");
		JSONObject vehicle = vehicle(company, "MH01AB1234");
		ABTOSipService sip = radioOn();

		for (JSONObject callee : new JSONObject[] { driver, vehicle }) {
			Intent intent = new Intent(app(), CallDriver.class);
			// Only the driver call carries the Driver extra; without it CallDriver is expected to
			// list vehicles, which this loop checks with the vehicle's radio id.
			CallDriver calls = start(CallDriver.class, callee == driver ? intent.putExtra("Driver", true) : intent);
			ListView list = (ListView) calls.findViewById(R.id.listDriver);
			// The list fills asynchronously, so the click waits for exactly one row, the single
			// driver or vehicle seeded above.
			waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
			list.performItemClick(list.getChildAt(0), 0, 0);
			idleFor(100);
			// The SIP service's binder is asked for its calls, and the most recent one must be to
			// the tapped row's radio_talk_id.
			SipCallSession[] ringing = ISipService.Stub.asInterface(sip.onBind(null)).getCalls();
			assertEquals("" + callee.get("radio_talk_id"), ringing[ringing.length - 1].getRemoteContact());
			Intent call = lastStartedService();
			assertEquals(CallHandelingService.class.getName(), call.getComponent().getClassName());
			assertEquals("<sip:" + callee.get("radio_talk_id") + "@rideassist.example>", call.getStringExtra("remote_contact"));
			// The default passed is true, so the check only passes if the service intent sets
			// incoming to false.
			assertFalse(call.getBooleanExtra("incoming", true));
		}
	}

	@Test
	public void driversAndVehiclesAreTrackedOnTheMap() throws Exception {
		JSONObject[] onTheRoad = driverAndVehicleOnTheRoad();
		JSONObject driver = onTheRoad[0], vehicle = onTheRoad[1];

		MasterScreenRoad road = start(MasterScreenRoad.class, null);
		waitFor(() -> road.markerlist.size() == 1);
		// Marker titles take the form name,user_id,radio_talk_id, built here from the seeded
		// driver row.
		assertEquals("Ravi Kumar," + driver.get("user_id") + "," + driver.get("radio_talk_id"), road.markerlist.get(0).getTitle());
		// refreshed: the driver moves on the map
		post("updateLocation", "userId", "" + driver.get("user_id"), "latitude", "28.70", "longitude", "77.10");
		// The wait covers a refresh: the marker must move from 28.61 to 28.70 after the server's
		// position changes.
		waitFor(() -> road.markerlist.size() == 1 && road.markerlist.get(0).getPosition().latitude == 28.70);
		TrackFriend tracked = (TrackFriend) tap(road, road.markerlist.get(0));
		// The road screen's timer is cancelled after the tap so it stops polling while the
		// tracking screen is checked.
		road.timer.cancel();
		assertEquals(28.70, tracked.marker.getPosition().latitude, 1e-6);
		// the driver moves on: the tracking screen follows, keeping the company's list
		post("updateLocation", "userId", "" + driver.get("user_id"), "latitude", "28.72", "longitude", "77.11");
		waitFor(() -> tracked.marker.getPosition().latitude == 28.72);
		// arName must still hold exactly the one driver name, which the tracking screen got from
		// the road screen.
		assertEquals("[Ravi Kumar]", tracked.arName.toString());
		tracked.timer.cancel();

		VehicleTracking vehicles = start(VehicleTracking.class, null);
		waitFor(() -> vehicles.markerlist.size() == 1);
		// Cancelling before the tap keeps the vehicle screen from refreshing behind the tracking
		// screen it opens.
		vehicles.timer.cancel();
		TrackFriend vehicleTracked = (TrackFriend) tap(vehicles, vehicles.markerlist.get(0));
		vehicleTracked.timer.cancel();
		assertEquals("" + vehicle.get("user_id"), vehicleTracked.getIntent().getStringExtra("USERID"));
		assertEquals("[MH01AB1234]", vehicleTracked.arName.toString());
		assertTrue(vehicleTracked.getIntent().getBooleanExtra("VEHICLE", false));
		// its search opens the vehicle found, keeping the company's list of vehicles for the next search
		((EditText) vehicleTracked.findViewById(R.id.edtsearch)).setText("MH01AB1234");
		vehicleTracked.findViewById(R.id.search).performClick();
		// A search for the plate opens a new TrackFriend, which must again be the vehicle's, with
		// VEHICLE set and the same one-plate list.
		TrackFriend found = (TrackFriend) next(vehicleTracked);
		found.timer.cancel();
		assertEquals("" + vehicle.get("user_id"), found.getIntent().getStringExtra("USERID"));
		assertEquals("[MH01AB1234]", found.arName.toString());
		assertTrue(found.getIntent().getBooleanExtra("VEHICLE", false));
	}

	@Test
	public void aPlateTakenElsewhereIsRefusedAndNoMoreVehiclesThanAllottedAreOffered() throws Exception {
		// The plate is taken by a different company first; the second signedInCompany call then
		// takes over the preferences.
		vehicle(signedInCompany(1), "MH01AB1234");
		int company = signedInCompany(1);
		allot(company, 2);
		BrandRegistration brand = start(BrandRegistration.class, null);
		// Three rows against an allotment of two must set an error on the quantity field and add
		// no row, so listMaps stays empty.
		addVehicles(brand, 3, null);
		assertNotNull(((EditText) brand.findViewById(R.id.edtQuantity)).getError());
		assertEquals(0, brand.listMaps.size());

		addVehicles(brand, 1, "MH01AB1234");
		brand.findViewById(R.id.submit).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The refusal names the plate in an alert dialog, and no next screen is started.
		assertEquals("Plate No MH01AB1234 Registration Failed",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(brand).getNextStartedActivity());
	}

	@Test
	public void aDriverWhoseMobileIsTakenIsRefused() throws Exception {
		int company = signedInCompany(1);
		vehicle(company, "MH01AB1234");
		driver(company, "Ravi Kumar", "9123456780", "MH01AB1234", "secret");
		NonComDriverReg drivers = start(NonComDriverReg.class, null);
		// The mobile matches the existing driver's while the name differs, so it is the mobile
		// that is refused, and the dialog names the row by its new name.
		addDrivers(drivers, "Ravi K", "9123456780");
		drivers.findViewById(R.id.submit).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Driver Name Ravi K Registration Failed",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(drivers).getNextStartedActivity());
	}

	@Test
	public void driversAddedFromAHomeGoBackToIt() throws Exception {
		int company = signedInCompany(3);
		vehicle(company, "MH01AB1234");
		// With the others and back extras, the screen is expected to finish after registering
		// instead of starting the login screen.
		NonComDriverReg drivers = start(NonComDriverReg.class,
				new Intent(app(), NonComDriverReg.class).putExtra("others", "others").putExtra("back", "back"));
		addDrivers(drivers, "Ravi Kumar", "9123456780");
		drivers.findViewById(R.id.submit).performClick();
		waitFor(drivers::isFinishing);
		assertNull(shadowOf(drivers).getNextStartedActivity());
		assertEquals(company, server.store.find("users", "user_name", "Ravi Kumar").getInt("company_userid"));
	}

	@Test
	public void driversAddedInTwoBatchesFillTheirOwnRowsAndAMissingPlateIsNamed() throws Exception {
		signedInCompany(2);
		NonComDriverReg drivers = start(NonComDriverReg.class, null);
		addDrivers(drivers, "Ravi Kumar", "9123456780");
		// The second call adds a second row; its index is the last child, so it must not overwrite
		// the first row's name.
		addDrivers(drivers, "Sunil Rao", "9123456781");
		drivers.findViewById(R.id.submit).performClick();
		// the company has no vehicle yet, so no plate could be chosen
		assertEquals("Enter All the Plate Number Field", ShadowToast.getTextOfLatestToast());
		// The second map in listMaps holding the second name shows that the two batches filled
		// separate rows.
		assertEquals("Sunil Rao", drivers.listMaps.get(1).get("Driver Name"));
	}

	@Test
	public void aRefusedDeclarationSentAgainCountsEachKindOnceTrucksIncluded() throws Exception {
		int company = signedInCompany(1);
		VehicleRegistration kinds = start(VehicleRegistration.class, null);
		((CheckBox) kinds.findViewById(R.id.lmv)).setChecked(true);
		// With LMV checked but no counts typed, the wait dialog opens and closes without starting
		// the brand screen.
		kinds.findViewById(R.id.submit).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(kinds).getNextStartedActivity());

		type(kinds, R.id.ediLmv, "2");
		type(kinds, R.id.Taxi, "1");
		type(kinds, R.id.edittruck, "1");
		// The second submission has counts for taxis and trucks; the stored types must list each
		// kind once, not once per attempt.
		kinds.findViewById(R.id.submit).performClick();
		assertEquals(BrandRegistration.class, next(kinds).getClass());
		List<String> allotted = new ArrayList<String>();
		for (JSONObject kind : server.store.findAll("vehicle_types", "company_userid", company)) {
			allotted.add(kind.get("category") + " " + kind.get("v_type_name") + " " + kind.get("quantity"));
		}
		assertEquals("[FWPV Taxi 1, FWGC truck 1]", allotted.toString());
	}

	/** A company account of the given type, logged in on this phone as LoginActivity leaves it. */
	static int signedInCompany(int companyType) throws Exception {
		// Mobile numbers come from the size of the users table: with 4 rows, 10000004 gives
		// 9810000004, so each new company gets a new number as long as its creation adds a row.
		String mobile = "98" + (10000000 + server.store.table("users").size());
		int id = company(companyType, mobile + "@company.example", mobile, "userName", "Company " + mobile);
		// These keys make the screens treat this account as a company (role 2) of the given type.
		prefs().edit().putInt("userid", id).putInt("companyType", companyType).putInt("UserRole", 2).commit();
		return id;
	}

	/**
	 * Declares taxi quantities for the company; the count is zero-padded by one digit, so 2 is
	 * sent as "02".
	 */
	static void allot(int company, int taxis) throws Exception {
		post("vehicleRegister", "company_userid", "" + company,
				"Details", "[{\"FWPV\":[{\"vehicleType\":\"Taxi\",\"quantity\":\"0" + taxis + "\"}]}]");
	}

	/** A vehicle of the company, allotted as a taxi, registered as BrandRegistration does from another phone. */
	static JSONObject vehicle(int company, String plate) throws Exception {
		// The allotment of one comes first so that a vehicle can be registered under it.
		allot(company, 1);
		return vehicle(company, plate, "secret");
	}

	/** Adds rows of vehicles of one brand, driven by day; with a plate, fills the first row. */
	static void addVehicles(BrandRegistration brand, int rows, String plate) {
		// The screen loads its allotment from the server, so typing waits until a quantity and the
		// row table exist.
		waitFor(() -> brand.vehicleQuantity > 0 && brand.layTop3 != null);
		type(brand, R.id.DayFromTime, "09:00 AM");
		type(brand, R.id.DayToTime, "06:00 PM");
		type(brand, R.id.edtBrand, "Maruti");
		type(brand, R.id.edtCapacity, "4");
		type(brand, R.id.edtQuantity, "" + rows);
		brand.findViewById(R.id.btnAdd).performClick();
		// A null plate leaves the added rows unfilled, which the validation tests rely on.
		if (plate != null) {
			// Row 1 is the first data row; column 4 is where the plate is typed.
			fillRow(brand.layTop3, 1, 4, plate);
		}
	}

	/** Adds one driver row (the plate spinner keeps its first plate) and fills it. */
	static void addDrivers(NonComDriverReg drivers, String name, String mobile) {
		waitFor(() -> drivers.layTop3 != null);
		type(drivers, R.id.edtQuantity, "1");
		drivers.findViewById(R.id.btnAdd).performClick();
		// Row indexes follow the table's children, so the last child is the row just added; its
		// name goes in the matching child of layTop2.
		int row = drivers.layTop3.getChildCount() - 1;
		((EditText) drivers.layTop2.getChildAt(row)).setText(name);
		// Column 3 of the driver table holds the mobile number.
		fillRow(drivers.layTop3, row, 3, mobile);
	}

	/** Lays the table out (spinners report their first item), types the value into its column, "01-01-1990" elsewhere. */
	static void fillRow(LinearLayout table, int row, int column, String value) {
		// The short idle lets the new rows be laid out before their cells are read.
		idleFor(100);
		LinearLayout cells = (LinearLayout) table.getChildAt(row);
		for (int i = 0; i < cells.getChildCount(); i++) {
			View cell = cells.getChildAt(i);
			// Index i counts every child, text fields or not, so column refers to the position
			// among all cells; fields already holding text are left as they are.
			if (cell instanceof EditText && (i == column || ((EditText) cell).getText().length() == 0)) {
				((EditText) cell).setText(i == column ? value : "01-01-1990");
			}
		}
	}

	/** Taps a marker on the screen's map and opens the screen that starts. */
	static Activity tap(android.support.v4.app.FragmentActivity screen, Marker marker) throws Exception {
		// The map can't be touched under Robolectric, so the marker click listener the screen
		// registered is read from GoogleMap's field by reflection and called with the marker.
		GoogleMap map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		Field listener = GoogleMap.class.getDeclaredField("markerClickListener");
		listener.setAccessible(true);
		((GoogleMap.OnMarkerClickListener) listener.get(map)).onMarkerClick(marker);
		return next(screen);
	}

	static Intent lastStartedService() {
		Intent last = null;
		// Drains every queued service start and keeps the last; null if none was started. Later
		// calls then only see newer starts.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			last = intent;
		}
		return last;
	}

	/** A driver's password is not made of the name and birth year, and no notification tells a password (the lock screen may show it). */
	@Test
	public void aDriversPasswordIsRandomAndShownOnlyBehindItsNotification() throws Exception {
		int company = signedInCompany(2);
		vehicle(company, "MH01AB1234");
		NonComDriverReg drivers = start(NonComDriverReg.class, null);
		addDrivers(drivers, "Ravi Kumar", "9123456780");
		drivers.findViewById(R.id.submit).performClick();
		next(drivers);

		// With a single driver notified, the first notification is this driver's; its password
		// must not be the name and birth year that fillRow types.
		String password = notified().get(0).getStringExtra("PASSWORD").replaceAll("[\\[\\]]", "");
		assertNotEquals("ravikumar1990", password);
		assertFalse(lockScreenText().contains(password));
		// The driver's login is formed from the mobile number, and role 3 is the driver role.
		assertEquals(3, logIn("9123456780@drivers.example", password, "").getInt("userRole"));
	}

	/** Two drivers of three are refused: their rows stay to be mended and only the third is notified; sent again, each once. */
	@Test
	public void refusedDriversStayToBeMendedAndEachRegisteredOneIsNotifiedOnce() throws Exception {
		int company = signedInCompany(2);
		vehicle(company, "MH01AB1234");
		// Two existing drivers own the mobiles that the first and third rows reuse, so only the
		// middle row can be registered.
		driver(company, "Ravi Kumar", "9123456780", "MH01AB1234", "secret");
		driver(company, "Sunil Rao", "9123456781", "MH01AB1234", "secret");
		NonComDriverReg drivers = start(NonComDriverReg.class, null);
		addDrivers(drivers, "Ravi K", "9123456780");
		addDrivers(drivers, "Asha Devi", "9123456782");
		addDrivers(drivers, "Sunil R", "9123456781");
		submitRefused(drivers, drivers.layTop3, "Driver Name Ravi K,Sunil R Registration Failed", "[9123456782@drivers.example]");

		// Column 3 is the mobile column; new numbers for rows 1 and 3 let them register on the
		// second submission.
		sendAgain(drivers, drivers.layTop3, 3, "9123456783", "9123456784");
		assertEquals(LoginActivity.class, next(drivers).getClass());
		// The final notification must list the middle driver and both mended ones, in row order,
		// each logging in as role 3.
		assertLogins(3, "9123456782@drivers.example", "9123456783@drivers.example", "9123456784@drivers.example");
	}

	/** The same for vehicles: the registered one is notified beside the refused plates, and each once when sent again. */
	@Test
	public void vehiclesWithTakenPlatesStayToBeMendedAndEachRegisteredOneIsNotifiedOnce() throws Exception {
		vehicle(signedInCompany(1), "MH01AB1234");
		vehicle(signedInCompany(1), "MH01AB1235");
		// Three companies are made; the last one signed in gets the allotment of three and is the
		// one whose screen opens.
		allot(signedInCompany(1), 3);
		BrandRegistration brand = start(BrandRegistration.class, null);
		addVehicles(brand, 3, "MH01AB1234");
		// Rows 2 and 3 get their plates here: a new one in row 2, the other company's taken plate
		// in row 3.
		fillRow(brand.layTop3, 2, 4, "MH02CD0001");
		fillRow(brand.layTop3, 3, 4, "MH01AB1235");
		submitRefused(brand, brand.layTop3, "Plate No MH01AB1234,MH01AB1235 Registration Failed", "[mh02cd0001@fleet.example]");
		assertFalse(lockScreenText().contains(notified().get(0).getStringExtra("PASSWORD").replaceAll("[\\[\\]]", "")));

		// Column 4 is the plate column; the mended plates let rows 1 and 3 register, after which
		// the drivers' screen opens.
		sendAgain(brand, brand.layTop3, 4, "MH03EF0001", "MH03EF0002");
		assertEquals(NonComDriverReg.class, next(brand).getClass());
		assertLogins(5, "mh02cd0001@fleet.example", "mh03ef0001@fleet.example", "mh03ef0002@fleet.example");
	}

	/** Six vehicles are checked like fewer: an empty field is named and nothing is sent. */
	@Test
	public void sixVehiclesWithAnEmptyFieldAreNotSent() throws Exception {
		allot(signedInCompany(1), 6);
		BrandRegistration brand = start(BrandRegistration.class, null);
		// Only row 1 is filled by addVehicles; rows two to six stay blank, so the check must stop
		// before anything is sent.
		addVehicles(brand, 6, "MH01AB1234");
		brand.findViewById(R.id.submit).performClick();

		assertEquals("Enter All the City Field", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(brand).getNextStartedActivity());
		// No vehicle row exists for the plate, showing that not even the filled first row reached
		// the server.
		assertNull(server.store.find("users", "plate_number", "MH01AB1234"));
	}

	/** Without an answer neither sign-up passes for done (nor for a wrong mobile number); sent again, each is notified once. */
	@Test
	public void aFleetSignUpWithoutAnAnswerSaysSoAndCanBeSentAgain() throws Exception {
		allot(signedInCompany(1), 1);
		BrandRegistration brand = start(BrandRegistration.class, null);
		addVehicles(brand, 1, "MH01AB1234");
		// The offline submit must neither open the next screen nor post a notification, so the
		// same rows can be sent again.
		submitOffline(brand, R.id.submit);
		assertEquals("Registration failed, try again", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(brand).getNextStartedActivity());
		assertTrue(notified().isEmpty());

		// Sent again with the real address, the same vehicle row registers and the drivers' screen
		// opens.
		brand.findViewById(R.id.submit).performClick();
		NonComDriverReg drivers = (NonComDriverReg) next(brand);
		addDrivers(drivers, "Ravi Kumar", "9123456780");
		submitOffline(drivers, R.id.submit);
		assertEquals("Registration failed, try again", ShadowToast.getTextOfLatestToast());
		drivers.findViewById(R.id.submit).performClick();
		assertEquals(LoginActivity.class, next(drivers).getClass());
		assertLogins(5, "mh01ab1234@fleet.example");
		assertLogins(3, "9123456780@drivers.example");
	}

	/** A photo from a gallery that gives no file path (a document provider) fills the vehicle's and the driver's row. */
	@Test
	public void aPhotoWithoutAFilePathFillsTheRow() throws Exception {
		allot(signedInCompany(1), 1);
		BrandRegistration brand = start(BrandRegistration.class, null);
		addVehicles(brand, 1, "MH01AB1234");
		((LinearLayout) brand.layTop3.getChildAt(1)).getChildAt(20).performClick();
		pickProviderPicture(brand);
		assertFalse(brand.listMaps.get(0).get("Photo").isEmpty());

		NonComDriverReg drivers = start(NonComDriverReg.class, null);
		addDrivers(drivers, "Ravi Kumar", "9123456780");
		((LinearLayout) drivers.layTop3.getChildAt(1)).getChildAt(4).performClick();
		pickProviderPicture(drivers);
		assertFalse(drivers.listMaps.get(0).get("Photo").isEmpty());
	}

	/**
	 * Submits three rows of which the first and the last are refused: the dialog names them, they stay shown to be
	 * mended, the middle one goes, and only its login is notified.
	 */
	static void submitRefused(Activity screen, LinearLayout table, String message, String registered) {
		// Both refused rows are named in one dialog, comma-separated, in row order.
		screen.findViewById(R.id.submit).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		List<Integer> rows = new ArrayList<Integer>();
		// The loop starts at 1 to skip the header row; exactly three data rows are expected.
		for (int i = 1; i < table.getChildCount(); i++) {
			rows.add(table.getChildAt(i).getVisibility());
		}
		assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.VISIBLE), rows);
		// The username extra is a bracketed list, so registered is given with its brackets.
		assertEquals(registered, notified().get(0).getStringExtra("USERNAME"));
	}

	/** Mends the column of the refused first and last rows and submits again. */
	static void sendAgain(Activity screen, LinearLayout table, int column, String first, String last) {
		fillRow(table, 1, column, first);
		fillRow(table, 3, column, last);
		screen.findViewById(R.id.submit).performClick();
	}

	/** A notification's screen names exactly these logins, each with a password that logs in as the role. */
	static void assertLogins(int role, String... logins) throws Exception {
		for (Intent shown : notified()) {
			// A notification matches when its username extra equals the list's text, for example
			// two logins as [a, b]; the password extra has the same form and order.
			if (Arrays.asList(logins).toString().equals(shown.getStringExtra("USERNAME"))) {
				String[] passwords = shown.getStringExtra("PASSWORD").replaceAll("[\\[\\]]", "").split(", ");
				for (int i = 0; i < logins.length; i++) {
					// passwords[i] belongs to logins[i] because both lists keep row order.
					assertEquals(role, logIn(logins[i], passwords[i], "").getInt("userRole"));
				}
				return;
			}
		}
		// Reached only when no notification matched; the message gives how many notifications
		// there were instead.
		throw new AssertionError("no notification for " + Arrays.asList(logins) + " but " + notified().size());
	}

	/** What the notifications shown say (title and text), which the lock screen may show. */
	static String lockScreenText() {
		StringBuilder text = new StringBuilder();
		for (Notification shown : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
			// Title and text are joined per notification, so a password appearing in either one is
			// caught by contains.
			text.append(shown.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
					.append(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		return text.toString();
	}

	/** Submits the sign-up while the web API's host can't be reached (no network), until its wait dialog closes. */
	static void submitOffline(Activity screen, int button) {
		String api = Constant.REGISTER_API;
		// REGISTER_API is a static field shared by every screen, so pointing it at a host that
		// can't be reached makes the registration request fail.
		Constant.REGISTER_API = "http://offline.example/webapi/webservice_api.php";
		try {
			screen.findViewById(button).performClick();
			// Waiting for the wait dialog to close lets the failure be handled before the address
			// is put back.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Restoring in finally keeps later requests and later tests on the real address even
			// if the wait fails.
			Constant.REGISTER_API = api;
		}
	}

	/** Answers the picker the screen opened with a picture as a document provider gives it: no file path column. */
	static void pickProviderPicture(Activity screen) {
		Uri picture = Uri.parse("content://pictures.example/document/1");
		RoboCursor rows = new RoboCursor();
		// The cursor offers only the display name column, so no file path can be read from it.
		rows.setColumnNames(Collections.singletonList("_display_name"));
		rows.setResults(new Object[][] { { "car.png" } });
		shadowOf(screen.getContentResolver()).setCursor(picture, rows);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 8 PNG gives the screen real image bytes to read through the stream registered
		// for the URI.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(screen.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
		// The picker intent is started by the click, so the result is only delivered once it has
		// been queued.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		// Answering the started picker intent with RESULT_OK and the URI is taken as the gallery's
		// reply.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
	}

	@Test
	public void closedTrackingScreensPollNoMore() throws Exception {
		JSONObject[] onTheRoad = driverAndVehicleOnTheRoad();
		JSONObject driver = onTheRoad[0], vehicle = onTheRoad[1];
		// each screen is closed once it shows its first places, and the one it follows moves on: a screen still
		// polling would show that within its first refresh, a second later
		ActivityController<MasterScreenRoad> road = Robolectric.buildActivity(MasterScreenRoad.class).setup();
		waitFor(() -> road.get().markerlist.size() == 1);
		// Destroying the screen must stop its timer, so the position change posted next must never
		// reach its marker.
		road.pause().stop().destroy();
		post("updateLocation", "userId", "" + driver.get("user_id"), "latitude", "28.70", "longitude", "77.10");
		ActivityController<VehicleTracking> vehicles = Robolectric.buildActivity(VehicleTracking.class).setup();
		waitFor(() -> vehicles.get().markerlist.size() == 1);
		vehicles.pause().stop().destroy();
		post("updateLocation", "userId", "" + vehicle.get("user_id"), "latitude", "28.75", "longitude", "77.15");
		ActivityController<TrackFriend> tracked = Robolectric.buildActivity(TrackFriend.class, new Intent(app(), TrackFriend.class)
				.putExtra("lat", 28.70).putExtra("USERID", "" + driver.get("user_id")).putStringArrayListExtra("arName", new ArrayList<String>()))
				.setup().pause().stop().destroy();
		post("updateLocation", "userId", "" + driver.get("user_id"), "latitude", "28.72", "longitude", "77.11");
		long until = System.currentTimeMillis() + 3000;
		// Three seconds of waiting keep the looper running across several one-second refreshes.
		waitFor(() -> System.currentTimeMillis() > until);
		// Each marker must still be where its screen first put it: 28.61, 28.65 and 28.70, not the
		// positions posted later.
		assertEquals(28.61, road.get().markerlist.get(0).getPosition().latitude, 1e-6);
		assertEquals(28.65, vehicles.get().markerlist.get(0).getPosition().latitude, 1e-6);
		assertEquals(28.70, tracked.get().marker.getPosition().latitude, 1e-6);
	}

	/** A taxi company's driver at 28.61,77.22 and vehicle at 28.65,77.19, the company signed in on this phone. */
	static JSONObject[] driverAndVehicleOnTheRoad() throws Exception {
		// Both rows share the plate: the driver is created with it and the vehicle registered
		// under it.
		int company = signedInCompany(1);
		JSONObject driver = driver(company, "Ravi Kumar", "9123456780", "MH01AB1234", "secret");
		JSONObject vehicle = vehicle(company, "MH01AB1234");
		// The starting positions are those the tracking tests later compare against.
		post("updateLocation", "userId", "" + driver.get("user_id"), "latitude", "28.61", "longitude", "77.22");
		post("updateLocation", "userId", "" + vehicle.get("user_id"), "latitude", "28.65", "longitude", "77.19");
		return new JSONObject[] { driver, vehicle };
	}
}

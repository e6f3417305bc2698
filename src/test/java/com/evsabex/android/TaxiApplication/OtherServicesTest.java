/*
 * Exercises a company of type 3 and its ambulance through the app's other-services screens against
 * the test server. The @Before method creates the company, an "Ambulance" vehicle type and a
 * vehicle of that type, and a driver on that plate; it also grants fine location and clears three
 * Constant fields that the route screen fills. Tests post checkpoint trips as the company would,
 * then drive the company home, the checkpoint editor, the driver's FollowRoute screen opened
 * through followRoute, and a passenger's VehicleSearch. Results are read back from the server
 * store, Constant fields, map markers and polylines. followRoute binds an ABTOSipService built by
 * Robolectric, so radio calls can be checked in that service's call list.
 */
package com.evsabex.android.TaxiApplication;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.evsabex.android.TaxiApplication.Company.CallDriver;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.CallHandelingService;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.Calling_Service;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.otherServices.AddCheckupPoint;
import com.evsabex.android.TaxiApplication.otherServices.FollowRoute;
import com.evsabex.android.TaxiApplication.otherServices.HomeScreen;
import com.evsabex.android.TaxiApplication.otherServices.VehicleSearch;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.welrivel.api.ISipService;
import org.welrivel.api.SipCallSession;
import org.welrivel.service.ABTOSipService;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Other services (companyType 3): the company's home, a trip's checkpoints, following the route, finding a vehicle. */
@RunWith(RobolectricTestRunner.class)
public class OtherServicesTest extends Device {

	/**
	 * One plate shared by the vehicle, the driver and every posted trip.
	 */
	static final String PLATE = "DL1CAB1234";
	/** Connaught Place and India Gate (places.csv), about 2.4 km apart. */
	static final String TWO_POINTS = "[28.6315, 77.2167, 28.6129, 77.2295]";

	/**
	 * The company's user id, linking the vehicle type, the checkpoints and duty_status in the
	 * store.
	 */
	int company;
	/**
	 * Set only by followRoute; tests that read calls from it must call followRoute first.
	 */
	ABTOSipService sip;

	@Before
	public void anOthersCompanyWithAnAmbulance() throws Exception {
		company = company(3, "rescue@company.example", "rescue1", "userName", "Rescue");
		// Type id 7 is the value later posted as vehicletype_id[], and OTHER-SUB with
		// company_userid ties the type to this company.
		server.store.table("vehicle_types").add(new JSONObject().put("v_type_id", 7).put("v_type_name", "Ambulance")
				.put("category", "OTHER-SUB").put("company_userid", company));
		vehicle(company, PLATE, "van1", "vehicletype_id[]", "7");
		driver(company, "Ravi", "9812345678", PLATE, "ravi1990");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The chained assignment nulls all three, so one test's route values can't leak into the
		// next; aDriverWhosePlateHasNoTrip relies on misfromlat staying null.
		Constant.misfromlat = Constant.destlat = Constant.misTotalDis = null;
	}

	@Test
	public void theHomeOfAnOthersCompanyHandsOnToItsJobs() throws Exception {
		// An advert for country IN, which the home's image view must end up showing.
		server.store.table("adverts").add(new JSONObject().put("country", "IN").put("img_path", "ads/1.jpg"));
		Activity home = next(logIn("rescue@company.example", "rescue1"));
		assertEquals(HomeScreen.class, home.getClass());
		// Logging in puts the company on duty as "0"; the exit button later turns it to "1".
		waitFor(() -> "0".equals(server.store.user(company).optString("duty_status")));
		waitFor(() -> {
			// Each check idles for 1000 first, so the image gets time to load.
			idleFor(1000);
			return home.findViewById(R.id.homeAddImag).getVisibility() == View.VISIBLE;
		});

		// CallDriver is opened by two buttons: the Driver extra set to true for drivers, and no
		// extra at all for vehicles.
		assertEquals(true, opens(home, R.id.CallDriver, CallDriver.class).getBooleanExtra("Driver", false));
		assertFalse(opens(home, R.id.CallVehicle, CallDriver.class).hasExtra("Driver"));
		assertEquals("others", opens(home, R.id.AddDriver, NonComDriverReg.class).getStringExtra("others"));
		assertEquals("others", opens(home, R.id.AddVehicle, BrandRegistration.class).getStringExtra("others"));
		assertTrue(opens(home, R.id.btntrackdriver, MasterScreenRoad.class).getBooleanExtra("OTHERS", false));
		assertTrue(opens(home, R.id.TrackVehicle, VehicleTracking.class).getBooleanExtra("OTHERS", false));
		opens(home, R.id.Addcheckpoint, AddCheckupPoint.class);

		home.findViewById(R.id.btncompExit).performClick();
		assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		waitFor(() -> "1".equals(server.store.user(company).optString("duty_status")));
	}

	@Test
	public void theCompanySetsATripOfCheckpointsForItsVehicle() throws Exception {
		Activity home = next(logIn("rescue@company.example", "rescue1"));
		home.findViewById(R.id.Addcheckpoint).performClick();
		Activity add = next(home);
		checkpoint(add, "Connaught", "Depot");
		checkpoint(add, "India Gate", "Gate, east");
		type(add, R.id.edtNumberPlate, "DL9XYZ0001");
		add.findViewById(R.id.btnSave).performClick();
		// A plate outside the company's fleet is refused with a toast and the screen stays open.
		waitFor(() -> "No such vehicle in your fleet".equals(ShadowToast.getTextOfLatestToast()));

		type(add, R.id.edtNumberPlate, PLATE);
		add.findViewById(R.id.btnSave).performClick();
		waitFor(add::isFinishing);

		String tripcode = post("searchPlateNubmerOthers", "plateNumber", PLATE).getJSONArray("fields").getJSONObject(0).getString("tripcode");
		JSONObject trip = post("getCheckPointsTripcode", "tripcode", tripcode);
		// The server returns the saved coordinates in its "tripcode" field, in the same form as
		// TWO_POINTS.
		assertEquals(TWO_POINTS, trip.getString("tripcode"));
		// The title typed as "Gate, east" comes back as "Gate  east", with the comma turned into a
		// space.
		assertEquals("[Depot, Gate  east]", trip.getString("marker_title"));
	}

	@Test
	public void theDriverFollowsTheRouteOfItsTripAndTalksToTheCompany() throws Exception {
		post("addCheckPoints", "company_userid", "" + company, "plateNumber", PLATE, "checkpoints", TWO_POINTS,
				"marker_title", "[Depot, Gate]");
		FollowRoute follow = followRoute(28.6300, 77.2200);
		// A two-point trip gives four markers and two polylines; a one-point trip gives three
		// markers.
		waitFor(() -> markers(follow).size() == 4);
		assertEquals(2, onMap(follow, "polylines").size());
		// misfromlat is the first point's latitude and destlat the last's; the two points about
		// 2.4 km apart give misTotalDis "2".
		assertEquals("28.6315", Constant.misfromlat);
		assertEquals("28.6129", Constant.destlat);
		assertEquals("2", Constant.misTotalDis);

		int driver = server.store.find("users", "user_name", "Ravi").getInt("user_id");
		waitFor(() -> {
			idleFor(9000);
			// Each round idles 9000 until the driver's stored latitude equals the 28.6300 it was
			// placed at and distanceTracker reads "Yes".
			return server.store.user(driver).optDouble("latitude") == 28.63 && "Yes".equals(Constant.distanceTracker);
		});

		follow.findViewById(R.id.radio).performClick();
		Intent call = shadowOf(follow).getNextStartedService();
		assertEquals(CallHandelingService.class.getName(), call.getComponent().getClassName());
		String companyRadio = server.store.user(company).getString("radio_talk_id");
		// The remote contact is built from the company's radio_talk_id as a sip: URI in angle
		// brackets, and the bound service's latest call must go to that id.
		assertEquals("<sip:" + companyRadio + "@sip.example>", call.getStringExtra("remote_contact"));
		SipCallSession[] calls = ISipService.Stub.asInterface(sip.onBind(null)).getCalls();
		assertEquals(companyRadio, calls[calls.length - 1].getRemoteContact());
	}

	@Test
	public void aPassengerFindsAServiceVehicleNearbyAndSeesItsTrip() throws Exception {
		post("addCheckPoints", "company_userid", "" + company, "plateNumber", PLATE, "checkpoints", TWO_POINTS,
				"marker_title", "[Depot, Gate]");
		JSONObject vehicle = server.store.find("vehicles", "plate_number", PLATE);
		// The vehicle's position is stored under its user id, and the passenger is placed
		// elsewhere to search around it.
		post("updateLocation", "latitude", "28.62", "longitude", "77.22", "userId", vehicle.getString("user_id"));
		standAt(28.6519, 77.1909);

		Activity uses = start(Use_Section.class, null);
		uses.findViewById(R.id.btnSer).performClick();
		Activity search = next(uses);
		assertEquals(VehicleSearch.class, search.getClass());
		Spinner vehicles = search.findViewById(R.id.spinTypeofVeh);
		waitFor(() -> vehicles.getAdapter() != null);
		assertEquals(1, vehicles.getAdapter().getCount());
		// One entry for the company's only vehicle: type name, a space, then plate.
		assertEquals("Ambulance " + PLATE, vehicles.getAdapter().getItem(0));

		vehicles.setSelection(0);
		search.findViewById(R.id.btnSearch).performClick();
		Activity trip = next(search);
		assertEquals(TripActivity.class, trip.getClass());
		// The trip screen gets the vehicle's radio_talk_id as RadioID, and the default of 0 would
		// fail the check.
		assertEquals(vehicle.getInt("radio_talk_id"), trip.getIntent().getIntExtra("RadioID", 0));
		// Three markers and two polylines on the passenger's trip screen for the two-point trip.
		waitFor(() -> markers(trip).size() == 3);
		assertEquals(2, onMap(trip, "polylines").size());
	}

	@Test
	public void aDriverWhosePlateHasNoTripStillSharesItsPosition() throws Exception {
		FollowRoute follow = followRoute(28.6300, 77.2200);
		// Moving after the screen opens checks that new positions still reach the server with no
		// trip posted.
		standAt(28.6400, 77.2100);
		int driver = server.store.find("users", "user_name", "Ravi").getInt("user_id");
		waitFor(() -> {
			idleFor(9000);
			return server.store.user(driver).optDouble("latitude") == 28.64;
		});
		assertEquals(1, markers(follow).size());
		// The single marker sits at the new latitude 28.64, and with no trip misfromlat stays
		// null.
		assertEquals(28.64, ((Marker) markers(follow).get(0)).getPosition().latitude, 0);
		assertEquals(null, Constant.misfromlat);

		Activity search = start(VehicleSearch.class, null);
		type(search, R.id.edtNumberPlate, PLATE);
		search.findViewById(R.id.btnSearch).performClick();
		// A plate with no trip finds no service: a toast, and no screen started.
		waitFor(() -> "NO SERVICES AVAILABLE".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(search).getNextStartedActivity());
	}

	@Test
	public void aTripOfOnePointStartsAndEndsThere() throws Exception {
		post("addCheckPoints", "company_userid", "" + company, "plateNumber", PLATE, "checkpoints", "[28.6129, 77.2295]",
				"marker_title", "[Gate]");
		FollowRoute follow = followRoute(28.6300, 77.2200);
		waitFor(() -> markers(follow).size() == 3);
		assertEquals("28.6129", Constant.misfromlat);
		assertEquals("28.6129", Constant.destlat);
		// With one point, start and end are the same latitude and the distance is "0".
		assertEquals("0", Constant.misTotalDis);
	}

	/** The driver logs in at the given place, with the radio up as the login's Calling_Service brings it, and opens TrackMap. */
	FollowRoute followRoute(double lat, double lng) throws Exception {
		// A fresh service per call, stored in sip and registered so that any bindService to
		// ABTOSipService receives its binder.
		sip = Robolectric.buildService(ABTOSipService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app(), ABTOSipService.class), sip.onBind(null));
		standAt(lat, lng);
		Activity home = next(logIn("9812345678@drivers.example", "ravi1990"));
		// Drains every service the login started, running only Calling_Service with its own intent
		// and dropping the rest.
		for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (service.getComponent().getClassName().equals(Calling_Service.class.getName())) {
				runService(Calling_Service.class, service);
			}
		}
		// ACC_ID in the preferences marks that the radio account is ready before TrackMap is
		// pressed.
		waitFor(() -> prefs().contains("ACC_ID"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.TrackMap).getVisibility());
		home.findViewById(R.id.TrackMap).performClick();
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
		return (FollowRoute) next(home);
	}

	/** Picks the first suggestion for the typed place, gives its title and adds the point. */
	static void checkpoint(Activity add, String place, String title) {
		AutoCompleteTextView field = add.findViewById(R.id.searchAddress);
		field.requestFocus();
		field.setText(place);
		// Waits until the adapter's first suggestion starts with the typed text, then calls the
		// item listener for position 0 directly, with null views.
		waitFor(() -> field.getAdapter().getCount() > 0 && field.getAdapter().getItem(0).toString().startsWith(place));
		field.getOnItemClickListener().onItemClick(null, null, 0, 0);
		type(add, R.id.edtTitle, title);
		add.findViewById(R.id.btnAddPoint).performClick();
	}

	static Intent opens(Activity from, int button, Class<?> screen) {
		from.findViewById(button).performClick();
		// Takes the next started activity out of the queue, so every call must follow its own
		// click.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void aRouteScreenClosedOtherwiseThanByBackStopsSharingThePosition() throws Exception {
		FollowRoute follow = followRoute(28.6300, 77.2200);
		JSONObject driver = server.store.find("users", "user_name", "Ravi");
		waitFor(() -> {
			idleFor(9000);
			return "Yes".equals(Constant.distanceTracker);
		});
		// Pending work finishes before the destroy, so any latitude written after it can only come
		// from sharing that kept going.
		tasksDone();
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(follow);
		// With latitude removed, another 9000 idle must not bring it back, and distanceTracker
		// must be emptied.
		driver.remove("latitude");
		idleFor(9000);
		tasksDone();
		assertFalse(driver.has("latitude"));
		assertEquals("", Constant.distanceTracker);
	}

}

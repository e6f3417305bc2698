/*
 * Tests a background service that watches a company car's GPS fixes and files mails in the
 * server's outbox when the car breaks Maharashtra's alert rules. aCarLogsIn files the rules as
 * misc_params rows for IN/MH, registers a vehicle of type FWPV, logs it in and starts the service.
 * Each test feeds fixes one simulated second apart through fix, waits in rulesKnown until the
 * service holds its rules, then drives at a place and speed and expects one mail of a given type,
 * or none. noRide clears Constant.distanceTracker, which the route test sets.
 */
package com.evsabex.android.TaxiApplication.ServiceAndAlarm;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.evsabex.android.TaxiApplication.Device;
import com.evsabex.android.TaxiApplication.Util.Constant;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VirtualInteligenceTest extends Device {

	/**
	 * Places as {latitude, longitude}.
	 */
	static final double[] PUNE_STATION = {18.5286, 73.8740}, SHIVAJINAGAR = {18.5308, 73.8475},
			EXPRESSWAY = {18.7870, 73.3190}, MUMBAI = {18.9220, 72.8347};

	VirtualInteligence service;
	int car;

	/** Maharashtra's alert rules are on file; a company's car (a vehicle handset, role 5) logs in and the service starts. */
	@Before
	public void aCarLogsIn() throws Exception {
		// Each row is key/value pairs; every row also gets country IN and state MH.
		String[][] rows = {{"mis_max_speed", "40", "mis_email_id", "alerts@fleet.example"}, {"mis_max_speed", "60"},
				{"mis_max_speed", "50"}, {"mis_max_speed", "60"}, {"mis_max_speed", "90"}, {"mis_max_speed", "70"},
				{"mis_count_down", "5"}, {"mis_count_down", "3"},
				{"mis_max_speed", "95", "mis_min_speed", "5", "mis_range", "10", "mis_count_down", "5"},
				{"mis_min_speed", "10", "mis_count_down", "4"}, {"mis_chkpoints_not_meet", "20"}};
		for (String[] row : rows) {
			JSONObject param = new JSONObject().put("country_id", "IN").put("state_id", "MH");
			for (int i = 0; i < row.length; i += 2) {
				param.put(row[i], row[i + 1]);
			}
			server.store.table("misc_params").add(param);
		}
		int company = company(1, "cabs@company.example", "secret");
		server.store.table("vehicle_types").add(new JSONObject().put("v_type_id", 7).put("category", "FWPV"));
		// The car's user id, used to read its record in the store.
		car = vehicle(company, "MH12AB1234", "car1", "vehicletype_id[]", "7").getInt("user_id");
		logIn("mh12ab1234@fleet.example", "car1");
		service = runService(VirtualInteligence.class, new Intent(app(), VirtualInteligence.class));
	}

	@After
	public void noRide() {
		Constant.distanceTracker = "";
	}

	/** A GPS fix at the place and speed, a second after the last one. */
	void fix(double[] at, double kmh) {
		// Advances the clock a second, so each fix comes one second after the last.
		idleFor(1000);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(at[0]);
		location.setLongitude(at[1]);
		// Speed in m/s; adding half a km/h makes 80 read back as 80.5, never a hair under 80
		// through float rounding.
		location.setSpeed((float) ((kmh + 0.5) / 3.6));
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// 150 ms of real time for the service to handle the fix.
		long end = System.currentTimeMillis() + 150;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Drives at the place until the service holds its rules (it is told them once the server has placed the car). */
	void rulesKnown(double[] at) {
		// The first fixes reach the server, which places the car; only after that does the service
		// get its rules, so one more fix follows.
		fix(at, 40);
		fix(at, 40);
		waitFor(() -> server.store.user(car).has("latitude"));
		fix(at, 40);
		// The FWPV type filed for the vehicle shows up in the service as "LMV".
		waitFor(() -> "LMV".equals(service.vehicletype) && service.mis_chkpoints_not_meet != null);
	}

	List<JSONObject> drive(double[] at, double kmh, int seconds) {
		for (int i = 0; i < seconds; i++) {
			fix(at, kmh);
		}
		// The store's live outbox list, so a caller can keep waiting on it after driving.
		return server.store.table("outbox");
	}

	static JSONObject mail(List<JSONObject> outbox, String type) {
		waitFor(() -> !outbox.isEmpty());
		// Exactly one mail is expected, of the given type.
		assertEquals(1, outbox.size());
		assertEquals(type, outbox.get(0).optString("type"));
		return outbox.get(0);
	}

	@Test
	public void speedingInTownForTheCountDownIsReported() throws Exception {
		rulesKnown(SHIVAJINAGAR);
		assertEquals(SHIVAJINAGAR[0], server.store.user(car).getDouble("latitude"), 1e-6);
		// Eight seconds at 80 in town gives a mail of type "1" to the address in the first rules
		// row.
		JSONObject mail = mail(drive(SHIVAJINAGAR, 80, 8), "1");
		assertEquals("alerts@fleet.example", mail.get("to_email"));
		assertEquals("" + car, mail.get("userId"));
		assertEquals("5", mail.get("userRole"));
		assertTrue(mail.getString("caddress"), mail.getString("caddress").startsWith("Shivajinagar, Pune"));
		assertEquals(80, Float.parseFloat(mail.getString("speed")), 1);
	}

	@Test
	public void drivingUnderTheLimitSendsNothing() throws Exception {
		rulesKnown(SHIVAJINAGAR);
		List<JSONObject> outbox = drive(SHIVAJINAGAR, 55, 9);
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
		assertTrue(outbox.isEmpty());
	}

	@Test
	public void speedingOnTheExpresswayUsesTheHighwayLimit() throws Exception {
		rulesKnown(EXPRESSWAY);
		// 80 on the expressway sends nothing, while 94 sends a type "2" mail.
		assertTrue(drive(EXPRESSWAY, 80, 6).isEmpty());
		mail(drive(EXPRESSWAY, 94, 6), "2");
	}

	@Test
	public void standingInAJamIsReported() throws Exception {
		rulesKnown(SHIVAJINAGAR);
		// Seven seconds at 3 km/h gives a type "3" mail.
		mail(drive(SHIVAJINAGAR, 3, 7), "3");
	}

	/** A jam count-down that ends while a speed count-down runs leaves the speed one be (they shared one field). */
	@Test
	public void theEndOfAJamCountDownDoesNotStopASpeedCountDown() throws Exception {
		rulesKnown(SHIVAJINAGAR);
		// A single slow fix starts a jam count-down just before the speeding begins.
		fix(SHIVAJINAGAR, 3);
		mail(drive(SHIVAJINAGAR, 80, 9), "1");
	}

	@Test
	public void leavingTheRouteIsReported() throws Exception {
		// Sets a route from Pune Station to Shivajinagar, 2.8 km long; fixes at Mumbai are off it
		// and give type "5".
		Constant.distanceTracker = "yes";
		Constant.misfromlat = "" + PUNE_STATION[0];
		Constant.misfromlng = "" + PUNE_STATION[1];
		Constant.destlat = "" + SHIVAJINAGAR[0];
		Constant.destlng = "" + SHIVAJINAGAR[1];
		Constant.misTotalDis = "2.8";
		rulesKnown(PUNE_STATION);
		assertTrue(drive(PUNE_STATION, 40, 3).isEmpty());
		mail(drive(MUMBAI, 40, 2), "5");
	}

	/** Once past the attention maximum, a car that then stands still is reported once, not once for each fix. */
	@Test
	public void standingStillAfterTopSpeedIsReportedOnce() throws Exception {
		rulesKnown(SHIVAJINAGAR);
		// One fix at 96, then twenty seconds at 2; exactly one type "4" mail is expected.
		fix(SHIVAJINAGAR, 96);
		List<JSONObject> outbox = drive(SHIVAJINAGAR, 2, 20);
		waitFor(() -> outbox.stream().anyMatch(mail -> "4".equals(mail.optString("type"))));
		assertEquals(1, outbox.stream().filter(mail -> "4".equals(mail.optString("type"))).count());
	}

	/** A stopped service follows the car no more: neither its place nor a jam counted before the stop reaches the server. */
	@Test
	public void aStoppedServiceNoLongerReactsToFixes() throws Exception {
		rulesKnown(SHIVAJINAGAR);
		fix(SHIVAJINAGAR, 3);
		// onDestroy is called directly; afterwards neither the Mumbai fixes nor the jam count-down
		// started before it may reach the server.
		service.onDestroy();
		List<JSONObject> outbox = drive(MUMBAI, 3, 7);
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
		assertTrue(outbox.isEmpty());
		assertEquals(SHIVAJINAGAR[0], server.store.user(car).getDouble("latitude"), 1e-6);
	}
}

/*
 * Checks, under Robolectric, that push codes sent to a logged-in passenger, driver or company post
 * a notification whose intent opens the expected screen with the expected extras. It also checks
 * that silent codes only set Constant fields or preferences and post nothing. Before each test the
 * phone registers and its id goes into Constant.DeviceId. Each check stores a push for a user row
 * in server.store, calls receivePushes to deliver it, then searches the notified() intents. The
 * opened helper wraps this cycle and returns the matching intent for further assertions.
 */
package com.evsabex.android.TaxiApplication;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evsabex.android.TaxiApplication.Company.BookLaterRequest;
import com.evsabex.android.TaxiApplication.Company.FullDayBookLaterRequest;
import com.evsabex.android.TaxiApplication.Company.RideDetails;
import com.evsabex.android.TaxiApplication.Driver.AdvanceBooking;
import com.evsabex.android.TaxiApplication.Driver.BookingRequest;
import com.evsabex.android.TaxiApplication.Driver.FullAdvanceBooking;
import com.evsabex.android.TaxiApplication.Util.Constant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends Device {

	@Before
	public void phoneRegistersForPushes() {
		// Runs before every test, so each test starts with the id from a fresh registration in
		// Constant.DeviceId.
		Constant.DeviceId = registerForPushes();
	}

	/**
	 * Robolectric shadows this manager, so the tests can count and inspect posted notifications.
	 */
	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Pushes the details (and other extras) to the user's phone; returns what the notification it posts opens. */
	static Intent opened(JSONObject user, Class<?> screen, int notify, String... extras) throws Exception {
		// The details string is the push payload and also the key used later to pick out this
		// push's notification; bookId is fixed at 41 for every call.
		JSONObject details = new JSONObject().put("notify", notify).put("bookId", 41);
		Map<String, String> push = new HashMap<String, String>();
		push.put("details", details.toString());
		// Extras come as name/value pairs: with "extraParam", "{...}" the loop runs once at i=0,
		// storing extras[0] -> extras[1]. An odd count makes extras[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			push.put(extras[i], extras[i + 1]);
		}
		server.store.push(user, push);
		// Each call expects exactly one delivered push, otherwise the assertion fails.
		assertEquals(1, receivePushes());
		// Notifications from earlier calls stay posted, so the match goes by the details string,
		// not by position. The first intent whose details extra matches must target the given
		// screen class.
		for (Intent intent : notified()) {
			if (details.toString().equals(intent.getStringExtra("details"))) {
				assertEquals(screen.getName(), intent.getComponent().getClassName());
				return intent;
			}
		}
		// Reached when no posted notification carries these details, for example when the code was
		// handled without posting.
		throw new AssertionError("no notification for " + notify);
	}

	/**
	 * Creates a passenger account and logs in with the same mobile number. Returns the user row
	 * found by the login id, which is the row that pushes are addressed to.
	 */
	static JSONObject passengerLogsIn() throws Exception {
		String login = passenger("in", "9812345678", "Asha");
		logIn(login, "9812345678");
		return server.store.find("users", "autogen_email_id", login);
	}

	@Test
	public void aPassengersNotificationsOpenTheirScreens() throws Exception {
		JSONObject passenger = passengerLogsIn();
		opened(passenger, RideDetails.class, 2);
		assertEquals("1", opened(passenger, RideGuestLaterPick.class, 4).getStringExtra("type"));
		// With code 11 the extraParam push field reaches the screen under its own name, while code
		// 13 passes the same value on as passdetails.
		Intent later = opened(passenger, ConfirmBookNow.class, 11, "extraParam", "{\"plateNo\":\"MH12AB1234\"}");
		assertEquals("{\"plateNo\":\"MH12AB1234\"}", later.getStringExtra("extraParam"));
		assertEquals("Gcm", later.getStringExtra("type"));
		Intent full = opened(passenger, FullConfirmBooking.class, 13, "extraParam", "{\"plateNo\":\"MH12AB1234\"}");
		assertEquals("{\"plateNo\":\"MH12AB1234\"}", full.getStringExtra("passdetails"));
	}

	@Test
	public void aDriversNotificationsOpenTheirScreens() throws Exception {
		RadioTest.driverLogsIn();
		JSONObject driver = server.store.find("users", "autogen_email_id", "9800000001@drivers.example");
		opened(driver, RideNowDriverImd.class, 44);
		assertEquals("ttt", opened(driver, RideNowDriverLater.class, 3).getStringExtra("type"));
		assertEquals("ttt", opened(driver, RideNowDriverLater.class, 33).getStringExtra("type"));
		opened(driver, BookingRequest.class, 5);
		assertEquals("{\"passengerMobile\":\"9812345678\"}", opened(driver, AdvanceBooking.class, 11,
				"extraParam", "{\"passengerMobile\":\"9812345678\"}").getStringExtra("passdetails"));
		opened(driver, FullAdvanceBooking.class, 13, "extraParam", "{}");
		// The count is taken before the silent push, so the last assertion shows that the push
		// posted nothing new.
		int shown = shadowOf(notifications()).getAllNotifications().size();
		// Unlike opened, this push is a bare JSON object with no details wrapper, and bookId is
		// the string "43".
		server.store.push(driver, new JSONObject().put("notify", 15).put("bookId", "43")); // silent
		receivePushes();
		assertEquals("43", Constant.bookingid);
		assertEquals("43", prefs().getString("COM_NOW_DRIV_BOOKING_ID", ""));
		assertEquals(shown, shadowOf(notifications()).getAllNotifications().size());
	}

	@Test
	public void aCompanysNotificationsOpenTheBookingRequests() throws Exception {
		RadioTest.driverLogsIn();
		JSONObject company = server.store.find("users", "autogen_email_id", "radio@company.example");
		logIn("radio@company.example", "secret");
		// Company pushes carry their payload in pass_details, which reaches the screen as
		// passdetails. The ids extra must equal Constant.notifiid as text.
		Intent later = opened(company, BookLaterRequest.class, 10, "pass_details", "[{\"bookId\":41}]");
		assertEquals("[{\"bookId\":41}]", later.getStringExtra("passdetails"));
		assertEquals("GCM", later.getStringExtra("type"));
		assertEquals("" + Constant.notifiid, later.getStringExtra("ids"));
		opened(company, FullDayBookLaterRequest.class, 12, "pass_details", "[{\"bookId\":41}]");
	}

	@Test
	public void silentPushesOnlySetTheirFields() throws Exception {
		JSONObject passenger = passengerLogsIn();
		// Three silent codes are delivered in one batch, so receivePushes must report 3, and each
		// code sets its own fields.
		server.store.push(passenger, new JSONObject().put("notify", 6).put("bookingId", 41).put("price", 250)
				.put("radio_talk_id", "1002").put("company_radio_talk_id", "1001"));
		server.store.push(passenger, new JSONObject().put("notify", 16));
		server.store.push(passenger, new JSONObject().put("notify", 24).put("new_bookId", 42));
		assertEquals(3, receivePushes());
		assertEquals(41, Constant.bookingID);
		assertEquals(250, Constant.pasPrice);
		assertEquals("1002", Constant.RadioId);
		assertEquals("1001", prefs().getString("COM_NOW_PASS_COMPANY_RAD_ID", ""));
		// Code 16 stores the whole push JSON as rejectstatus, which here holds only its notify
		// field.
		assertEquals("{\"notify\":16}", Constant.rejectstatus);
		assertEquals(42, Constant.New_bookingID);
		// None of the three codes posted a notification.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}
}

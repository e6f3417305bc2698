/*
 * Exercises the driver's radio-talk SIP calling under Robolectric. After a company with one driver
 * logs in, the test expects the calling service to start, the SIP account to register and an
 * ongoing notification to show. Call tests turn the radio on and then place or ring a call. They
 * use callScreen to run the queued CallHandelingService and open the CallHandelingActivity it
 * starts, then click its buttons. Hang-up and reject count as done when the activity finishes and
 * the SIP service reports no calls.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.ServiceAndAlarm.CallHandelingService;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.Calling_Service;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.welrivel.api.ISipService;
import org.welrivel.api.SipProfile;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.service.ABTOSipService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioTest extends Device {

	/** A taxi company with one driver, who logs in; returns the company's row with the login screen under "login". */
	static JSONObject driverLogsIn() throws Exception {
		// The number that company returns is passed to driver, which ties the driver to this
		// company. The driver then logs in with the mobile number at the drivers domain and the
		// last argument as the password.
		int company = company(1, "radio@company.example", "secret", "userName", "Radio Cabs");
		driver(company, "Dan", "9800000001", "MH12AB1234", "dan1990");
		// The activity that logIn returns is kept in the company row under "login", so the calling
		// test can reach the next screen from it.
		return server.store.user(company).put("login", logIn("9800000001@drivers.example", "dan1990"));
	}

	/** Runs the CallHandelingService the app started and opens the call screen it starts. */
	static Activity callScreen() {
		// Runs pending main-looper work first, so the service start requested by a click or ring
		// is already queued.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Consumes started services in order until the CallHandelingService one. When none remain,
		// getNextStartedService returns null and the loop throws NullPointerException.
		do {
			intent = shadowOf((Application) app()).getNextStartedService();
		} while (!intent.getComponent().getClassName().equals(CallHandelingService.class.getName()));
		// Builds the intent service and runs its handler synchronously, which leaves the activity
		// it started next in the queue.
		Robolectric.buildIntentService(CallHandelingService.class, intent).create().handleIntent();
		Intent screen = shadowOf((Application) app()).getNextStartedActivity();
		return start(CallHandelingActivity.class, screen);
	}

	static String shown(Activity screen) {
		return ((TextView) screen.findViewById(R.id.callState)).getText().toString();
	}

	@Test
	public void theRadioComesOnAfterLogin() throws Exception {
		driverLogsIn();
		assertTrue(shadowOf((Application) app()).getAllStartedServices().stream()
				.anyMatch(i -> i.getComponent().getClassName().equals(Calling_Service.class.getName())));
		radioOn();
		int radioId = server.store.find("users", "autogen_email_id", "9800000001@drivers.example").getInt("radio_talk_id");
		SipProfile account = ((AbtoApplication) app()).getAbtoPhone().getConfig().getAccount(SaveSharedPreference.getACC_ID(app()));
		// The account id is built from the driver's radio_talk_id, so registration follows the id
		// that the server assigned.
		assertEquals("<sip:" + radioId + "@taxiapp.example>", account.acc_id);
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks up the radio's ongoing notification by its id and checks its title.
		assertEquals("TaxiApp Radio Talk is Active", shadowOf(shadowOf(notifications).getNotification(101)).getContentTitle());
	}

	@Test
	public void theDriverCallsTheCompanyAndHangsUp() throws Exception {
		JSONObject company = driverLogsIn();
		// Binding the engine returns its binder, which is wrapped here so the test can query
		// active calls.
		ISipService sip = ISipService.Stub.asInterface(radioOn().onBind(null));
		// The Call_Company button lives on the screen that follows the login screen.
		next((Activity) company.get("login")).findViewById(R.id.Call_Company).performClick();
		Activity call = callScreen();
		// The screen shows the company's URI at sip-host.example, while the remote contact holds
		// only the number.
		assertEquals("Calling <sip:" + company.getInt("radio_talk_id") + "@sip-host.example>", shown(call));
		assertEquals("" + company.getInt("radio_talk_id"), sip.getCalls()[0].getRemoteContact());
		call.findViewById(R.id.hangUp).performClick();
		// Hang-up finishes asynchronously, so the test waits for the activity to close before
		// checking that no call remains.
		waitFor(call::isFinishing);
		assertEquals(0, sip.getCalls().length);
	}

	@Test
	public void anIncomingCallIsAnsweredThenEnded() throws Exception {
		driverLogsIn();
		ABTOSipService engine = radioOn();
		// Rings the account id stored in preferences, so the call lands on the driver's registered
		// account.
		engine.ringIncoming("<sip:1005@taxiapp.example>", SaveSharedPreference.getACC_ID(app()));
		Activity call = callScreen();
		assertEquals("Incoming call from <sip:1005@taxiapp.example>", shown(call));
		call.findViewById(R.id.answerCall).performClick();
		// Answering is asynchronous, so the test waits until the state text reads Connected.
		waitFor(() -> shown(call).equals("Connected to <sip:1005@taxiapp.example>"));
		call.findViewById(R.id.hangUp).performClick();
		waitFor(call::isFinishing);
	}

	@Test
	public void anIncomingCallIsRejected() throws Exception {
		driverLogsIn();
		ABTOSipService engine = radioOn();
		engine.ringIncoming("<sip:1005@taxiapp.example>", SaveSharedPreference.getACC_ID(app()));
		Activity call = callScreen();
		call.findViewById(R.id.rejectCall).performClick();
		waitFor(call::isFinishing);
		// A fresh binder from the same engine confirms that the rejected call is gone.
		assertEquals(0, ISipService.Stub.asInterface(engine.onBind(null)).getCalls().length);
	}
}

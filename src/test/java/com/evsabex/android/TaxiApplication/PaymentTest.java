/*
 * Robolectric tests that drive the end of a ride-now booking against the stub server. They cover
 * the fare screen, the cash, PayPal and EBS payment screens, the driver's rating, and the
 * certificate warning on both payment web views. Most tests build a booked and accepted ride with
 * ride(), open DestinationReached, and walk the screens with next(). Web payment is played by
 * fetching the loaded URL with browse() and passing the address it ends at to the web view
 * client's onPageFinished. PaymentPages.approveOne decides whether that address is the paid one.
 * Assertions read the booking JSON held in server.store, whose rows change as the server handles
 * each task.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.stubs.server.PaymentPages;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The end of a ride now: the amount, payment in cash, by PayPal or EBS, and the driver's rating. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends Device {

	/**
	 * These are the prefixes of the address a payment page ends at once the payment is paid. The
	 * payment_master_id that follows is cut off in the EBS tests and used to find the payment row.
	 */
	static final String PAYPAL_PAID = "https://payments.example/paypal_new/paypal.php?action=success&payment_master_id=",
			EBS_PAID = "https://payments.example/ebs/response.php?action=success&payment_master_id=";
	/**
	 * This is the wording DestinationReached shows for the fixture ride, whose fare the server
	 * gives as 79.
	 */
	static final String FARE_79 = "Destination Reached Please Pay Amount 79 In Cash If not paid in advance";

	@Test
	public void theRideEndsWithItsFareAndIsLeftOnlyOncePaid() throws Exception {
		ride("4");
		// FROM yes, type now and the pickup coordinates open the on-board map as a ride now for
		// the booked driver.
		Activity onBoard = start(OnBoardMap.class, new Intent(app(), OnBoardMap.class).putExtra("FROM", "yes")
				.putExtra("type", "now").putExtra("driverid", Constant.driverid).putExtra("frlat", "28.6129").putExtra("frlong", "77.2295"));
		// Tapping reached moves on to DestinationReached, which states the fare.
		onBoard.findViewById(R.id.reached).performClick();
		Activity reached = next(onBoard);
		assertEquals(FARE_79, text(reached, R.id.textView1));
		// While the ride is unpaid, both exits are refused with a toast. waitFor polls because the
		// toast does not come at once with the click.
		reached.findViewById(R.id.NoDuty).performClick();
		waitFor(() -> "Please pay the amount to Driver Before Exit the Application".equals(ShadowToast.getTextOfLatestToast()));
		reached.findViewById(R.id.newRequest).performClick();
		waitFor(() -> "Please pay the amount to Driver Before New Journey Starts".equals(ShadowToast.getTextOfLatestToast()));

		// A restart (a new process: the ride's fields empty) comes back to the unpaid ride.
		Constant.fare = "";
		// With the booking id zeroed as well, the splash cannot take the ride from these static
		// fields. It has to rebuild the ride from what it keeps elsewhere.
		Constant.bookingID = 0;
		// The splash goes straight on to DestinationReached with the same 79 fare, so the unpaid
		// state outlives the restart.
		Activity again = next(start(SplashActivity.class, null));
		assertEquals(DestinationReached.class, again.getClass());
		assertEquals(FARE_79, text(again, R.id.textView1));
	}

	@Test
	public void aNewJourneyEndsWithItsWaitingFareOrOnTheMeter() throws Exception {
		Constant.fare = "79";
		// For a new-type journey, the waiting extra is parsed as a number and shown in place of
		// Constant.fare. Here 150 shows as 150.0 although the fare is 79.
		Activity waited = start(DestinationReached.class, reachedAs("new").putExtra("waiting", "150"));
		assertEquals("Destination Reached Please Pay Amount 150.0 In Cash If not paid in advance", text(waited, R.id.textView1));
		// A waiting value of On Actual Basis is not a number. It resets Constant.fare to "0" and
		// shows the meter wording instead of an amount.
		Activity meter = start(DestinationReached.class, reachedAs("new").putExtra("waiting", "On Actual Basis"));
		assertEquals("0", Constant.fare);
		assertEquals("Destination Reached Please Pay Amount On Actual Meter Basis In Cash If not paid in advance",
				text(meter, R.id.textView1));
		// After a restart, the waiting fare WaitingTime kept.
		prefs().edit().putString("COM_NOW_PASS_TYPE", "new")
				.putString("COM_NOW_PASS_NEW_WAITING", "150").putString("COM_NOW_PASS_FARE", "79").commit();
		// With spalsh set and no type or waiting extras, the screen reads type, waiting time and
		// fare from the COM_NOW_PASS_ prefs written just above. It gives 150.0 again.
		Activity restored = start(DestinationReached.class, new Intent(app(), DestinationReached.class).putExtra("spalsh", "yes"));
		assertEquals("Destination Reached Please Pay Amount 150.0 In Cash If not paid in advance", text(restored, R.id.textView1));
	}

	@Test
	public void aCashPaymentCompletesTheRideAndCreditsTheCompany() throws Exception {
		// Payment method 1 books a vehicle that takes cash.
		JSONObject booking = ride("1");
		// payment() taps the Payment button on the end screen and returns the screen it starts.
		Activity payCash = payment(start(DestinationReached.class, reachedAs("now")));
		payCash.findViewById(R.id.btnPayCash).performClick();
		// The ok button of the cash confirmation dialog posts the payment. Only after that does
		// the screen go back to DestinationReached.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		Activity back = next(payCash);
		assertEquals(DestinationReached.class, back.getClass());
		// The type extra is carried back so that the end screen is restored as a ride now.
		assertEquals("now", back.getIntent().getStringExtra("type"));
		// The server marks the booking paid, records the passenger's email as payer and completes
		// the booking.
		assertTrue(booking.getBoolean("paid"));
		assertEquals("asha@example.com", booking.getString("payer_email"));
		assertEquals("completed", booking.getString("status"));
		// A credit note of exactly the fare, 79 with a delta of 0, is stored for the booking's
		// com_userId.
		assertEquals(79, server.store.find("credit_notes", "cid", booking.get("com_userId")).getDouble("amount"), 0);
	}

	@Test
	public void aPayPalPaymentGoesOnOnlyFromThePaidPage() throws Exception {
		// Payment method 4 books a vehicle that takes PayPal.
		JSONObject booking = ride("4");
		Activity payCash = payment(start(DestinationReached.class, reachedAs("now")));
		payCash.findViewById(R.id.btnPaypal).performClick();
		Activity paypal = next(payCash);
		WebView page = paypal.findViewById(R.id.webPaypal);
		// The PayPal address is loaded only after the payer's details arrive, so the test polls
		// until the web view has one.
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		String url = shadowOf(page).getLastLoadedUrl();
		// The query carries the registration email, the fare as product_amount and the first name
		// last, which is why endsWith is used.
		assertTrue(url, url.contains("payer_email=in9811111111@registration.example&") && url.contains("product_amount=79&")
				&& url.endsWith("payer_fname=Asha"));

		// Before approval the page ends somewhere other than the paid address. Handing that
		// address to onPageFinished and idling a second must start no activity.
		String unpaid = browse(url);
		shadowOf(page).getWebViewClient().onPageFinished(page, unpaid);
		idleFor(1000);
		assertEquals(null, shadowOf(paypal).getNextStartedActivity());
		// Approving the pending payment in the stub store makes the same URL redirect to
		// PAYPAL_PAID followed by the id.
		PaymentPages.approveOne(server.store);
		String paid = browse(url);
		assertTrue(paid, paid.startsWith(PAYPAL_PAID));
		shadowOf(page).getWebViewClient().onPageFinished(page, paid);
		Activity back = next(paypal);
		assertEquals(DestinationReached.class, back.getClass());
		assertTrue(booking.getBoolean("paid"));
		assertEquals("completed", booking.getString("status"));
		// Once the ride is paid, NoDuty opens the rating dialog instead of the unpaid toast.
		back.findViewById(R.id.NoDuty).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ratingbar) != null);
	}

	@Test
	public void anEbsPaymentIsLinkedToTheRide() throws Exception {
		JSONObject booking = ride("4");
		Activity ebs = ebsPage();
		WebView page = ebs.findViewById(R.id.webview1);
		String url = shadowOf(page).getLastLoadedUrl();
		// The EBS query is built from the form: the amount, the address typed in ebsPage() with
		// its spaces, and country IN from the spinner choice.
		assertTrue(url, url.contains("amount=79&") && url.contains("&address=12 Park Street&description=")
				&& url.contains("&country=IN&"));
		PaymentPages.approveOne(server.store);
		String paid = browse(url);
		assertTrue(paid, paid.startsWith(EBS_PAID));
		shadowOf(page).getWebViewClient().onPageFinished(page, paid);
		assertEquals(DestinationReached.class, next(ebs).getClass());
		// The id after EBS_PAID links two records: the booking's payment_master_id, and a payments
		// row whose book_ride_id is the booking's bookId.
		String id = paid.substring(EBS_PAID.length());
		assertEquals(id, booking.get("payment_master_id").toString());
		assertEquals(booking.get("bookId"), server.store.find("payments", "payment_master_id", id).get("book_ride_id"));
		assertEquals("completed", booking.getString("status"));
	}

	@Test
	public void anEbsPaymentThePageDidNotTakeLeadsBackToThePaymentMethods() throws Exception {
		JSONObject booking = ride("4");
		Activity ebs = ebsPage();
		WebView page = ebs.findViewById(R.id.webview1);
		// An id of 0 names no payment the server took. The screen goes back to PayCash with the
		// fare in Result, and the booking stays unpaid.
		shadowOf(page).getWebViewClient().onPageFinished(page, EBS_PAID + "0");
		Activity back = next(ebs);
		assertEquals(PayCash.class, back.getClass());
		assertEquals("79", back.getIntent().getStringExtra("Result"));
		assertFalse(booking.optBoolean("paid"));
	}

	@Test
	public void theRatedDriverIsLeftForTheHomeAndTheRateGoesWithTheNextRide() throws Exception {
		// With payment method 1, NoDuty goes straight to the rating dialog without a payment step.
		// The PayPal ride in the first test gets a toast instead.
		JSONObject booking = ride("1");
		Activity reached = start(DestinationReached.class, reachedAs("now"));
		reached.findViewById(R.id.NoDuty).performClick();
		Dialog rank = ShadowDialog.getLatestDialog();
		((RatingBar) rank.findViewById(R.id.dialog_ratingbar)).setRating(4);
		rank.findViewById(R.id.rank_dialog_button).performClick();
		Activity home = next(reached);
		assertEquals(BookRide.class, home.getClass());
		// The home is opened with exactly CLEAR_TOP and SINGLE_TOP, so the ride's screens under it
		// are cleared.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getIntent().getFlags());
		// The default "?" would show if the key were removed; the empty string proves the status
		// was set to empty.
		assertEquals("", prefs().getString("COM_NOW_PASS_RIDE_STATUS", "?"));

		// A second booking for the same passenger is accepted, and the rating of 4 arrives in that
		// ride's gcm message.
		book(booking.get("passId"), "1");
		receivePushes();
		assertEquals(4, new JSONObject(Constant.gcm_message).getInt("rate"));
	}

	// ---- fixtures

	/**
	 * A ride now from Connaught Place to India Gate with a vehicle taking this payment method (1 Cash, 4 PayPal), booked
	 * and accepted through the ride-now tasks and confirmed on this phone by ConfirmBookNow1, which keeps the ride's
	 * prefs; returns the booking.
	 */
	static JSONObject ride(String payment) throws Exception {
		String login = RideNowTest.passenger();
		RideNowTest.taxi("DL01AB1234", "Ravi Kumar", "9822222222", 28.6519, 77.1909, payment);
		// Logging in starts the home screen. Consuming that started intent keeps later next()
		// calls from returning it.
		shadowOf(logIn(login, "9811111111")).getNextStartedActivity(); // the home, left behind
		// The offer is made for the passenger's user_id, looked up by login.
		book(server.store.find("users", "autogen_email_id", login).get("user_id"), payment);
		// This delivers the acceptance push queued by book(), which ConfirmBookNow1 then reads.
		receivePushes();
		Activity confirm = start(ConfirmBookNow1.class, new Intent(app(), ConfirmBookNow1.class).putExtra("from", "vehicle"));
		confirm.findViewById(R.id.btntracking).performClick();
		// Tracking from the confirmation starts LocationActivity. Consuming its intent leaves the
		// started-activity queue empty for the caller.
		assertEquals(LocationActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
		// The last row of bookings is taken as this ride's booking.
		return server.store.table("bookings").get(server.store.table("bookings").size() - 1);
	}

	/** The passenger ranks the nearest offer and its driver accepts (push 6 to this phone). */
	static void book(Object passId, String payment) throws Exception {
		// This is a one-offer vehicleSelection for the given passenger and payment method.
		post("vehicleSelection", "details", new JSONArray().put(RideNowTest.offer(passId, payment, 1)).toString());
		// The newest ride request holds the offer just posted, and its first offer is the one
		// accepted.
		int last = server.store.table("ride_requests").size() - 1;
		RideNowTest.accept(server.store.table("ride_requests").get(last).getJSONArray("offers").getJSONObject(0));
	}

	static Intent reachedAs(String type) {
		return new Intent(app(), DestinationReached.class).putExtra("type", type);
	}

	static Activity payment(Activity reached) throws Exception {
		reached.findViewById(R.id.Payment).performClick();
		return next(reached);
	}

	/** Pays by EBS: the form, filled from the passenger's details and completed, opens the payment page. */
	static Activity ebsPage() throws Exception {
		// The form starts from PayCash of a ride now, as a passenger would reach it.
		Activity payCash = payment(start(DestinationReached.class, reachedAs("now")));
		payCash.findViewById(R.id.btnEbs).performClick();
		Activity form = next(payCash);
		// The name is filled after the server returns the passenger's details, so it is polled.
		// The mobile is read only after that.
		waitFor(() -> text(form, R.id.edt_ebs_name).equals("Asha"));
		assertEquals("9811111111", text(form, R.id.edt_ebs_mob));
		((EditText) form.findViewById(R.id.edt_ebs_address)).setText("12 Park Street");
		((EditText) form.findViewById(R.id.edt_ebs_city)).setText("New Delhi");
		((EditText) form.findViewById(R.id.edt_ebs_state)).setText("Delhi");
		((EditText) form.findViewById(R.id.edt_ebs_zip)).setText("110001");
		Spinner country = form.findViewById(R.id.spinCountry);
		// Index 8 is the country that ends up as IN in the query. The listener is called directly
		// so the form records the country at once.
		country.setSelection(8);
		country.getOnItemSelectedListener().onItemSelected(country, null, 8, 8);
		form.findViewById(R.id.btn_ebs_Submit).performClick();
		return next(form);
	}

	/** Opens a page as the browser does, following where it leads; returns the address it ends at. */
	static String browse(String url) throws Exception {
		// Spaces are escaped because the query carries the typed address unencoded.
		HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
		// Reading the stream makes HttpURLConnection follow redirects, so getURL gives the final
		// address rather than the one asked for.
		c.getInputStream().close();
		return c.getURL().toString();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void aPaymentPageWithABadCertificateIsLeftUnloaded() {
		// One intent serves both screens: type, the fare in Result and price, and who.
		Intent now = new Intent().putExtra("type", "now").putExtra("Result", "79").putExtra("price", "79").putExtra("who", "passenger");
		for (Activity screen : new Activity[] {start(PayPal.class, new Intent(now).setClass(app(), PayPal.class)),
				start(Ebs_WebView.class, new Intent(now).setClass(app(), Ebs_WebView.class))}) {
			// Each screen keeps its page in a web view with its own id.
			WebView page = screen.findViewById(screen instanceof PayPal ? R.id.webPaypal : R.id.webview1);
			// The handler sets these flags: index 0 on proceed and index 1 on cancel.
			boolean[] proceededCancelled = {false, false};
			SslErrorHandler handler = new SslErrorHandler() {
				@Override
				public void proceed() {
					proceededCancelled[0] = true;
				}

				@Override
				public void cancel() {
					proceededCancelled[1] = true;
				}
			};
			// An error for an untrusted certificate is handed to each screen's web view client.
			shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, new SslError(SslError.SSL_UNTRUSTED,
					new SslCertificate("payments.example", "Forged CA", new Date(), new Date()), "https://payments.example/"));
			AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
			// The warning hides its positive button, so the only choice is to go back.
			assertEquals("no way on past the warning", View.GONE, warning.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
			warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// The negative button must cancel the handler, and proceed must not be called.
			waitFor(() -> proceededCancelled[1]);
			assertFalse(proceededCancelled[0]);
		}
	}

	@Test
	public void thePayPalPageOpensOverHttpsWithoutTheScreenWaitingForTheServer() throws Exception {
		// This consumes the home that the login starts.
		shadowOf(logIn(RideNowTest.passenger(), "9811111111")).getNextStartedActivity();
		Activity paypal;
		// start() must return, with no URL loaded, while the store lock is held. This shows the
		// payer's details are not awaited on this thread.
		synchronized (server.store) { // the server busy with another phone: the payer's details come late
			paypal = start(PayPal.class, new Intent(app(), PayPal.class).putExtra("type", "now").putExtra("Result", "79")
					.putExtra("who", "passenger"));
			assertNull(shadowOf((WebView) paypal.findViewById(R.id.webPaypal)).getLastLoadedUrl());
		}
		WebView page = paypal.findViewById(R.id.webPaypal);
		// Once the lock is released the details arrive, and the page loads over https with the
		// payer's email.
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://payments.example/paypal_new/paypal.php?")
				&& url.contains("payer_email=in9811111111@registration.example&"));
	}

	/** The phone's process started at the ride's end (no screen before relaxed its network policy). */
	@Test
	public void aCashPaymentOnAPhoneStartedAtTheRidesEndCompletesTheRide() throws Exception {
		JSONObject booking = ride("1");
		// phoneNetworkPolicy puts this thread under a policy that refuses network calls, as in a
		// process that started at this screen.
		phoneNetworkPolicy();
		Activity payCash = payment(start(DestinationReached.class, reachedAs("now")));
		payCash.findViewById(R.id.btnPayCash).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
		assertEquals(DestinationReached.class, next(payCash).getClass());
		assertEquals("completed", booking.getString("status"));
		assertEquals(79, server.store.find("credit_notes", "cid", booking.get("com_userId")).getDouble("amount"), 0);
	}

	/** The process was ended while the passenger was away from the EBS page and brought it back alone. */
	@Test
	public void anEbsPaymentOnAPageBroughtBackAloneCompletesTheRide() throws Exception {
		JSONObject booking = ride("4");
		Activity ebs = ebsPage();
		WebView page = ebs.findViewById(R.id.webview1);
		PaymentPages.approveOne(server.store);
		// browse() runs on this thread, so the paid address is fetched before the policy is
		// tightened.
		String paid = browse(shadowOf(page).getLastLoadedUrl());
		phoneNetworkPolicy();
		shadowOf(page).getWebViewClient().onPageFinished(page, paid);
		assertEquals(DestinationReached.class, next(ebs).getClass());
		assertEquals("completed", booking.getString("status"));
	}
}

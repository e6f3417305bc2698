package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Company.CompanyHomeScreen;
import com.evsabex.android.TaxiApplication.Driver.DriverHome;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.Calling_Service;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.VirtualInteligence;
import com.evsabex.android.TaxiApplication.otherServices.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Device {

	static ComponentName started(Class<?> service) {
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				return intent.getComponent();
			}
		}
		return null;
	}

	@Test
	public void aPassengerLogsInToTheHomeWithTheRadioAndAlertServices() throws Exception {
		Activity home = next(logIn(passenger("91", "9800000001", "Asha"), "9800000001"));

		assertEquals(BookRide.class, home.getClass());
		SharedPreferences prefs = prefs();
		assertEquals(4, prefs.getInt("UserRole", 0));
		assertTrue(prefs.getBoolean("Remember", false));
		assertTrue(started(Calling_Service.class) != null);
		assertTrue(started(VirtualInteligence.class) != null);
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		String account = passenger("91", "9800000002", "Ravi");
		Activity login = start(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.username)).setText(account);
		((EditText) login.findViewById(R.id.password)).setText("wrong");
		login.findViewById(R.id.btn_signin).performClick();

		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Invalid Username or Incorrect Password ", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** A vehicle handset that went off duty logs in: its home shows the duty it left (the exist_status pref). */
	@Test
	public void aVehicleOffDutyLogsInToTheDriverHome() throws Exception {
		int company = company(1, "fleet@company.example", "secret", "userName", "Fleet");
		int vehicle = vehicle(company, "DL1AB1234", "pw1234").getInt("user_id");
		post("updateExistStatus", "userId", "" + vehicle, "exist_status", "1");

		Activity home = next(logIn("dl1ab1234@fleet.example", "pw1234"));

		assertEquals(DriverHome.class, home.getClass());
		assertEquals("Resume Duty", ((Button) home.findViewById(R.id.btnNotOnDuty)).getText().toString());
	}

	/** A company opens the home of its type; a private owner's driver opens the private driver's home. */
	@Test
	public void eachCompanyTypeAndAPrivateDriverLogInToTheirHomes() throws Exception {
		Class<?>[] homes = {CompanyHomeScreen.class, NonCommHome.class, HomeScreen.class};
		for (int type = 1; type <= 3; type++) {
			company(type, type + "@company.example", "secret", "userName", "Company " + type);
			assertEquals(homes[type - 1], next(logIn(type + "@company.example", "secret")).getClass());
		}
		driver(server.store.find("users", "autogen_email_id", "2@company.example").getInt("user_id"), "Ravi", "9800000004", "",
				"ravi1980");
		assertEquals(NonComDriver.class, next(logIn("9800000004@drivers.example", "ravi1980")).getClass());
	}

	@Test
	public void aPassengerRegistersAndLogsInWithWhatTheNotificationShows() throws Exception {
		Activity login = start(LoginActivity.class, null);
		login.findViewById(R.id.newuser).performClick();
		Activity info = next(login);
		assertEquals(infoActivity.class, info.getClass());
		info.findViewById(R.id.ok).performClick();
		Activity choice = next(info);
		choice.findViewById(R.id.pass_reg).performClick();
		Activity form = next(choice);

		fillIn(form, "9876543210");
		form.findViewById(R.id.btnSubmit).performClick();

		assertEquals(LoginActivity.class, next(form).getClass());
		Intent shown = notified().get(0);
		Activity done = start(RegistrationSucessfully.class, shown);
		assertEquals("User Name:919876543210@registration.example",
				((TextView) done.findViewById(R.id.userName)).getText().toString());
		String password = ((TextView) done.findViewById(R.id.Password)).getText().toString().replace("Password :", "");
		// not the mobile number the login is made of, and not told on the lock screen: only the screen behind it shows it
		assertNotEquals("9876543210", password);
		assertFalse(FleetTest.lockScreenText().contains(password) || FleetTest.lockScreenText().contains("@registration"));

		assertEquals(BookRide.class, next(logIn("919876543210@registration.example", password)).getClass());
	}

	@Test
	public void aMissingNameIsRefusedBeforeAnythingIsSent() throws Exception {
		Activity form = start(RegisterActivity.class, null);
		((EditText) form.findViewById(R.id.edtmob)).setText("9876543210");
		form.findViewById(R.id.btnSubmit).performClick();

		assertEquals("Enter Your Name", ShadowToast.getTextOfLatestToast());
		assertTrue(server.store.table("users").isEmpty());
	}

	/** After login the radio registers its account on the SIP engine; a later launch leaves both services running. */
	@Test
	public void theRadioRegistersAndALaterLaunchDoesNotRestartIt() throws Exception {
		next(logIn(passenger("91", "9800000003", "Kiran"), "9800000003"));
		radioOn();
		runService(VirtualInteligence.class, new Intent(app(), VirtualInteligence.class));
		assertTrue(Calling_Service.isActive);

		shadowOf(app()).clearStartedServices();
		start(SplashActivity.class, null);
		assertNull(started(Calling_Service.class));
	}

	/** A company whose type the server doesn't give stays on the login screen instead of closing the app. */
	@Test
	public void aCompanyOfNoKnownTypeStaysOnTheLoginScreen() throws Exception {
		int company = company(1, "untyped@company.example", "secret");
		server.store.user(company).remove("companyType");
		Activity login = start(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.username)).setText("untyped@company.example");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.btn_signin).performClick();

		waitFor(() -> prefs().getInt("userid", 0) == company);
		assertFalse(login.isFinishing());
		// nor does a later launch close with no screen
		assertEquals(LoginActivity.class, next(start(SplashActivity.class, null)).getClass());
	}

	/** Without an answer (no network, a server fault) the sign-up says it failed, not that the user exists. */
	@Test
	public void aSignUpWithoutAnAnswerIsNotTakenForAnExistingUser() throws Exception {
		Activity form = start(RegisterActivity.class, null);
		fillIn(form, "9876543211");
		FleetTest.submitOffline(form, R.id.btnSubmit);

		assertEquals("Registration failed, try again", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	/** A picture from a gallery that gives no file path (a document provider) becomes the profile picture. */
	@Test
	public void aPictureWithoutAFilePathIsTaken() throws Exception {
		RegisterActivity form = start(RegisterActivity.class, null);
		form.findViewById(R.id.pic).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FleetTest.pickProviderPicture(form);

		assertNotNull(form.userPic);
	}

	/** Fills the passenger's sign-up form: Meera, born today 18 years ago, in India (91). */
	static void fillIn(Activity form, String mobile) {
		((EditText) form.findViewById(R.id.edt_name)).setText("Meera");
		((EditText) form.findViewById(R.id.edtmob)).setText(mobile);
		((EditText) form.findViewById(R.id.edtemail)).setText("meera@mail.example");
		((Spinner) form.findViewById(R.id.spinGender)).setSelection(1);
		((Spinner) form.findViewById(R.id.spinCountry)).setSelection(8); // 91,IN
		form.findViewById(R.id.btndob).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).onClick(null, DatePickerDialog.BUTTON_POSITIVE);
	}
}

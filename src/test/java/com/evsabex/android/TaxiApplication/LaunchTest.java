/*
 * Checks which screen a launch reaches: with nothing stored, ExitApp from the launcher leads to
 * SplashActivity and then LoginActivity, while a passenger remembered with role 4 goes straight to
 * BookRide, whether the preferences are written directly or through
 * SaveSharedPreference.setUserNameRole.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.content.Intent;

import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Device {

	@Test
	public void aNewUserIsAskedToLogIn() throws Exception {
		Activity exitApp = start(ExitApp.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		Activity splash = next(exitApp);
		assertEquals(SplashActivity.class, splash.getClass());
		assertEquals(LoginActivity.class, next(splash).getClass());
	}

	@Test
	public void aRememberedPassengerOpensTheHome() throws Exception {
		// Role 4 and Remember true are written together in one synchronous commit before the
		// splash starts.
		prefs().edit()
				.putInt("UserRole", 4).putBoolean("Remember", true).commit();
		assertEquals(BookRide.class, next(start(SplashActivity.class, null)).getClass());
	}

	@Test
	public void aPassengerRememberedThroughSetUserNameRoleOpensTheHome() throws Exception {
		SaveSharedPreference.setUserNameRole(app(), "919800000001@registration.example", 4, true);
		assertEquals(BookRide.class, next(start(SplashActivity.class, null)).getClass());
	}
}

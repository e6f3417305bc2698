// The start command (mvn -q test -Dtest=AppStart; not one of the tests): runs the app in Robolectric, its host
// here, with the replacement servers running, launches it as Android does (ExitApp, the launcher) and prints the
// screens it opens until one stays.
package com.evsabex.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evsabex.android.TaxiApplication.ExitApp;
import com.evsabex.stubs.server.TaxiServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@BeforeClass
	public static void startServers() throws Exception {
		TaxiServer.start();
	}

	@Test
	public void launch() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity screen = Robolectric.buildActivity(ExitApp.class, launch).setup().get();
		for (int i = 0; i < 10; i++) {
			System.out.println("screen: " + screen.getClass().getName());
			Intent next = null;
			for (long end = System.currentTimeMillis() + 4000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				next = shadowOf(screen).getNextStartedActivity();
			}
			if (next == null) {
				break;
			}
			ActivityController<? extends Activity> controller =
					Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			screen = controller.setup().get();
		}
		System.out.println("opened: " + screen.getClass().getSimpleName());
	}
}

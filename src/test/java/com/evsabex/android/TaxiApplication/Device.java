package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.evsabex.android.TaxiApplication.ServiceAndAlarm.Calling_Service;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.stubs.server.TaxiServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gcm.GCMPushConnection;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.service.ABTOSipService;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the phone under test (Robolectric) and the replacement server the app talks to. */
public abstract class Device {

	protected static TaxiServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TaxiServer.start();
	}

	@Before
	public void emptyServer() {
		server.store.reset();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Posts a task to the web API as another phone would. */
	protected static JSONObject post(String task, String... fieldsAndValues) throws Exception {
		StringBuilder form = new StringBuilder("task=" + task);
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			form.append('&').append(URLEncoder.encode(fieldsAndValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(fieldsAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://taxiapp.example/webapi/webservice_api.php").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			String body = in.hasNext() ? in.next() : "";
			return body.startsWith("{") ? new JSONObject(body) : new JSONObject().put("body", body);
		}
	}

	/** Lets the main looper and the app's background tasks run until the condition holds (at most 15 s). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the clock of the main looper run on (timers, delayed posts). */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** Closes the screens a test opened, as Android would, so that their timers stop with the test. */
	@After
	public void closeScreens() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			try {
				screens.get(i).pause().stop().destroy();
			} catch (RuntimeException alreadyClosed) {
			}
		}
		screens.clear();
	}

	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent == null ? new Intent(app(), screen) : intent);
		screens.add(controller);
		return controller.setup().get();
	}

	/** Opens the next screen the given one started, waiting for it (at most 15 s). */
	protected static Activity next(Activity from) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Registers the phone with the push stand-in, as SplashActivity does, and returns its registration id. */
	protected static String registerForPushes() {
		if (!GCMRegistrar.getRegistrationId(app()).isEmpty()) {
			return GCMRegistrar.getRegistrationId(app());
		}
		GCMRegistrar.register(app(), "YOUR_GCM_SENDER_ID");
		waitFor(() -> !GCMRegistrar.getRegistrationId(app()).isEmpty());
		return GCMRegistrar.getRegistrationId(app());
	}

	/** Receives the phone's pushes and runs GCMIntentService on each, as the phone does. */
	protected static int receivePushes() throws Exception {
		int n = GCMPushConnection.poll(app());
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().endsWith(".GCMIntentService")) {
				Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
			}
		}
		return n;
	}

	protected static <T extends Service> T runService(Class<T> service, Intent intent) {
		return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
	}

	/**
	 * Logs in through LoginActivity as the user does, with this phone registered for pushes as the splash does;
	 * returns that screen once it has closed (next() opens the home).
	 */
	protected static Activity logIn(String login, String password) throws Exception {
		Constant.DeviceId = registerForPushes();
		Activity screen = start(LoginActivity.class, null);
		((EditText) screen.findViewById(R.id.username)).setText(login);
		((EditText) screen.findViewById(R.id.password)).setText(password);
		screen.findViewById(R.id.btn_signin).performClick();
		waitFor(screen::isFinishing);
		return screen;
	}

	/**
	 * Turns the radio on as the login does (runs Calling_Service), with Android's binding of the SIP
	 * engine answered by the engine stand-in, and returns that engine once the account is registered.
	 */
	protected static ABTOSipService radioOn() {
		ABTOSipService engine = Robolectric.buildService(ABTOSipService.class).create().get();
		shadowOf((Application) app()).setComponentNameAndServiceForBindService(
				new ComponentName(app(), ABTOSipService.class), engine.onBind(null));
		runService(Calling_Service.class, new Intent(app(), Calling_Service.class));
		AbtoPhoneCfg config = ((AbtoApplication) app()).getAbtoPhone().getConfig();
		waitFor(() -> config.getAccount(SaveSharedPreference.getACC_ID(app())) != null
				&& config.getAccount(SaveSharedPreference.getACC_ID(app())).active);
		return engine;
	}

	/** What the map stand-in of a screen keeps ("markers", "polylines"), in the order added. */
	protected static List<?> onMap(Activity screen, String what) {
		GoogleMap map = ((SupportMapFragment) ((FragmentActivity) screen).getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		try {
			Field kept = GoogleMap.class.getDeclaredField(what);
			kept.setAccessible(true);
			return (List<?>) kept.get(map);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	protected static List<Marker> markers(Activity screen) {
		return (List<Marker>) onMap(screen, "markers");
	}

	protected static Marker marker(Activity screen, String title) {
		for (Marker marker : markers(screen)) {
			if (title.equals(marker.getTitle())) {
				return marker;
			}
		}
		return null;
	}
}

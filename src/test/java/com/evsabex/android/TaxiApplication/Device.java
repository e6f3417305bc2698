package com.evsabex.android.TaxiApplication;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.ServiceAndAlarm.Calling_Service;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.Util.TaxiDb;
import com.evsabex.stubs.server.TaxiServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gcm.GCMPushConnection;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONArray;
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

import dalvik.system.BlockGuard;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;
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

	private static final ProxySelector JVM_PROXIES = ProxySelector.getDefault();

	/** Set while the push link (Google's process on the phone, not the app's main thread) fetches the pushes. */
	private static boolean elsewhere;

	/** Where the app connected in this test, in order (the tests' own posts, as other phones, take no proxy). */
	protected static final List<URI> connected = new CopyOnWriteArrayList<URI>();

	/**
	 * Each connection's proxy lookup notes where it goes and, on the main thread, asks the thread's network policy,
	 * as the phone's sockets do (Robolectric's don't).
	 */
	@Before
	public void watchConnections() {
		connected.clear();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				connected.add(uri);
				if (!elsewhere && Looper.getMainLooper().isCurrentThread()) {
					BlockGuard.getThreadPolicy().onNetwork();
				}
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	/**
	 * From here on the main thread may use the network only as on the phone (the app targets SDK 22): Android's
	 * policy refuses it (NetworkOnMainThreadException) until a screen relaxes it with StrictMode.permitAll.
	 */
	protected static void phoneNetworkPolicy() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeathOnNetwork().build());
	}

	/** The app asks Google's web services (the user's places and routes) over https only. */
	@After
	public void googleAskedOverHttpsOnly() {
		for (URI uri : connected) {
			assertFalse(uri.toString(), "maps.googleapis.com".equals(uri.getHost()) && "http".equals(uri.getScheme()));
		}
	}

	@After
	public void lenientNetworkPolicy() {
		ProxySelector.setDefault(JVM_PROXIES);
		elsewhere = false;
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
	}

	/** Posts a task to the web API as another phone would. */
	protected static JSONObject post(String task, String... fieldsAndValues) throws Exception {
		StringBuilder form = new StringBuilder("task=" + task);
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			form.append('&').append(URLEncoder.encode(fieldsAndValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(fieldsAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://taxiapp.example/webapi/webservice_api.php")
				.openConnection(Proxy.NO_PROXY);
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
		elsewhere = true;
		int n = GCMPushConnection.poll(app());
		elsewhere = false;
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

	// ---- fixtures: accounts as the sign-up screens of other phones post them

	/** A company of the type (1 taxis, 2 private, 3 other services), more fields given; returns its user id. */
	protected static int company(int type, String login, String password, String... fields) throws Exception {
		return post("userRegistration", with(fields, "userType", "2", "companyType", "" + type, "autogen_email_id", login,
				"password", password)).getInt("userid");
	}

	/** A vehicle of the company as BrandRegistration posts it (more "name[]" fields given); returns its row. */
	protected static JSONObject vehicle(int company, String plate, String password, String... fields) throws Exception {
		post("userRegistration", with(fields, "userType", "5", "company_userid", "" + company, "autogen_email_id[]",
				plate.toLowerCase() + "@fleet.example", "password[]", password, "plate_number[]", plate));
		return server.store.find("vehicles", "plate_number", plate);
	}

	/** A driver of the company as NonComDriverReg posts it (more "name[]" fields given); returns its row. */
	protected static JSONObject driver(int company, String name, String mobile, String plate, String password,
			String... fields) throws Exception {
		post("userRegistration", with(fields, "userType", "3", "company_userid", "" + company, "autogen_email_id[]",
				mobile + "@drivers.example", "password[]", password, "userName[]", name, "mobileno[]", mobile,
				"plate_number[]", plate));
		return server.store.find("users", "autogen_email_id", mobile + "@drivers.example");
	}

	/** A passenger as RegisterActivity posts it, the mobile number standing for its password (more fields given); returns the login. */
	protected static String passenger(String country, String mobile, String name, String... fields) throws Exception {
		String login = country + mobile + "@registration.example";
		post("userRegistration", with(fields, "userType", "4", "autogen_email_id", login, "password", mobile,
				"userName", name, "mobileno", mobile));
		return login;
	}

	private static String[] with(String[] more, String... fields) {
		String[] all = Arrays.copyOf(fields, fields.length + more.length);
		System.arraycopy(more, 0, all, fields.length, more.length);
		return all;
	}

	/** Another phone (its pushes go to the device id) logs in as LoginActivity posts it; returns the answer. */
	protected static JSONObject logIn(String login, String password, String device) throws Exception {
		return post("userLogin", "userLoginName", login, "password", password, "deviceId", device);
	}

	/** The pushes waiting for another phone, fetched as its GCM link does. */
	protected static List<JSONObject> pushes(String device) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		try (Scanner in = new Scanner(new URL("http://taxiapp.example/gcm/fetch?regId=" + device)
				.openConnection(Proxy.NO_PROXY).getInputStream(), "UTF-8")) {
			JSONArray all = new JSONArray(in.useDelimiter("\\A").next());
			for (int i = 0; i < all.length(); i++) {
				found.add(all.getJSONObject(i));
			}
		}
		return found;
	}

	// ---- the phone under test

	/** What the notifications shown open, as a tap sends it. */
	protected static List<Intent> notified() {
		List<Intent> intents = new ArrayList<Intent>();
		for (Notification shown : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
			intents.add(shadowOf(shown.contentIntent).getSavedIntent());
		}
		return intents;
	}

	/** Opens the screen that a notification shown leads to, as a tap does. */
	protected static <T extends Activity> T tap(Class<T> screen) {
		for (Intent intent : notified()) {
			if (intent.getComponent().getClassName().equals(screen.getName())) {
				return start(screen, intent);
			}
		}
		throw new AssertionError("no notification for " + screen.getSimpleName());
	}

	/** The phone's GPS (allowed and on) gives a fix at the place. */
	protected static void standAt(double lat, double lng) {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager manager = app().getSystemService(LocationManager.class);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(here);
	}

	protected static void type(Activity screen, int field, String text) {
		((TextView) screen.findViewById(field)).setText(text);
	}

	protected static SharedPreferences prefs() {
		return app().getSharedPreferences("com.evsabex.android.TaxiApplication", Context.MODE_PRIVATE);
	}

	/** TaxiDb is the process's one database: each test is a new process, with a new application and database. */
	protected static void newDatabase() throws ReflectiveOperationException {
		Field db = TaxiDb.class.getDeclaredField("instance_one");
		db.setAccessible(true);
		db.set(null, null);
	}

	/** Waits until the app's AsyncTasks started so far (they run one after another) have run and posted their results. */
	protected static void tasksDone() {
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
		waitFor(done::get);
	}
}

/*
 * Runs as a sticky foreground service that listens for GPS and network location fixes and turns
 * each fix into speed, distance and rule checks for a driver. At start it registers for fixes and,
 * when online, runs GetMisdetails (country, state and vehicle type), which then runs
 * GetMisdetailsparameters to fill the limit fields by row position. Each later fix derives a km/h
 * speed from the previous fix, adds to the running distance and launches background tasks that
 * post the position, resolve a place name for the speed check and compare the route with an
 * allowed distance. The speed, jam and attention rules each start a CountDownTimer that counts
 * qualifying one-second ticks and, if nearly every tick qualified, posts a numbered alert through
 * sendalertMail. The location and timer callbacks run on the main looper and share the flag
 * fields, while the doInBackground steps read fields such as speed, lat and address from worker
 * threads.
 */
package com.evsabex.android.TaxiApplication.ServiceAndAlarm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GeocoderHelper;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background service to get location details and some action based on location
 */
public class VirtualInteligence extends Service implements LocationListener {
    /**
     * Minimum interval, in milliseconds, passed to both provider registrations in getLocation.
     */
    private final static long MIN_TIME_BW_UPDATES = 500;
    /**
     * Limits and countdowns are kept exactly as the server sends them and are parsed with
     * Integer.parseInt or Long.parseLong each time they are used. A value that is not numeric
     * throws at that point. They stay null until GetMisdetailsparameters fills them, and a row
     * missing from its response leaves the matching fields null.
     */
    String country_code, state_code, city_two_mis_max_speed, city_lmv_mis_max_speed, city_hmv_mis_max_speed, national_two_mis_max_speed,
            national_lmv_mis_max_speed, national_hmv_mis_max_speed, city_max_count_down, national_max_count_down,
            attention_mis_max_speed, attention_mis_min_speed, attention_mis_range, attention_mis_count_down,
            mis_min_speed, jam_count_down, mis_email_id, mis_chkpoints_not_meet;
    /**
     * Stays empty until GetMisdetails succeeds, and onLocationChanged keeps requesting the details
     * on every fix while it is empty. The speed check in misceleneous acts only on the exact
     * values "TWO", "LMV" and "HMV".
     */
    String vehicletype = "";
    /**
     * Timers are created only when a rule triggers, so any of them may still be null when
     * onDestroy runs.
     */
    CountDownTimer speedCountDown, attentionMailCountDown, jamCountDown, attentionCountDown;
    /**
     * A zero distance means fixes are delivered even when the device has not moved, so the only
     * throttle is MIN_TIME_BW_UPDATES.
     */
    private final static long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;
    protected LocationManager locationManager;
    private Context mContext;
    /**
     * Hold the previous fix's coordinates, not the newest one's. locationupdate and
     * DistanceTracker read these values.
     */
    double lat, lng;
    private float speed;
    Marker Currentmarker;
    /**
     * Gates the over-speed rule: while a speed countdown is ticking this is false, so speedmethods
     * starts no second timer, and onFinish sets it back to true.
     */
    boolean flag = true;
    /**
     * Gates the jam rule the same way: it is cleared on each jam tick and restored when the jam
     * countdown finishes.
     */
    boolean jamflag = true;
    /**
     * Arms the attention rule. onLocationChanged sets it once speed reaches the attention maximum.
     * attentionmail starts a watch only while it is true and clears it when the watch starts.
     */
    boolean attentionflag = false;
    /**
     * Last place name from misceleneous. It keeps its previous value when a lookup fails, and is
     * sent with every alert and written to the over-speed log line.
     */
    String address = "India";
    private long CurrentTime;
    private long oldTime;
    /**
     * Running total in metres of the straight-line distances between consecutive fixes.
     * getDistance reports it in km.
     */
    private float distance;
    /**
     * Previous fix. It is null until the first fix arrives, and speed, distance and rule checks
     * are skipped while it is null.
     */
    Location oldlocLocation;
    ConnectionDetector cd;

    /*Initializes the service*/
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Initializing BugSense crash reporting
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        // Lifts the thread policy's restrictions from API 10 on, so blocking disk or network work
        // done on the main thread, such as appendLog, is not penalised.
        if (Build.VERSION.SDK_INT > 9) {
            //allow all operations (disk and network access) on the main thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // mContext must be set before getLocation, which uses it to look up the LocationManager.
        mContext = this;
        cd = new ConnectionDetector(this);
        // Registers this service for location updates and, when online, starts fetching the user's
        // limits. The returned last-known fix is not used here.
        getLocation();


        // An empty intent means tapping the notification does not target any particular screen.
        Intent notificationIntent = new Intent();

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setContentTitle("Cabwatch Virtual Inteligence is Active")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_mic);

        Notification myNotification = notification.build();
        // Running in the foreground with an ongoing notification keeps the location listener alive
        // while the app is not visible.
        startForeground(102, myNotification);
        // START_STICKY asks the system to recreate the service after it is killed, so
        // onStartCommand runs again and registers the listener afresh.
        return START_STICKY;
    }


    /**
     * Function to get the user's current location
     *
     * @return the last known location, or null
     */
    public Location getLocation() {
        // Returns the last known fix and records it in location, latitude and longitude. It also
        // sets canGetLocation, registers this service with each enabled provider on the main
        // looper, and starts GetMisdetails when online. Any exception is only printed, so the
        // result may be null.
        try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off, nothing is registered, canGetLocation stays false and no
            // details are fetched.
            if (!isGPSEnabled && !isNetworkEnabled) {
                // no network provider is enabled
            } else {
                this.canGetLocation = true;

                try {
                    // if GPS Enabled get lat/long using GPS Services
                    if (isGPSEnabled) {
                        // The GPS registration happens only while no fix has been stored yet.
                        if (location == null) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                            Log.d("GPS Enabled", "GPS Enabled");
                            if (locationManager != null) {
                                location = locationManager
                                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                                if (location != null) {
                                    latitude = location.getLatitude();
                                    longitude = location.getLongitude();
                                }
                            }
                        }
                    }
                    // get location from Network Provider
                    if (isNetworkEnabled) {
                        // The network provider is registered even when GPS was, and its last known
                        // fix overwrites the GPS one. With both enabled, the network fix is the
                        // one returned.
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                        Log.d("Network", "Network");
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                } catch (StackOverflowError ee) {
                    ee.printStackTrace();
                } catch (Exception er) {
                    er.printStackTrace();
                }
                /*
                Fetch the miscellaneous parameters for the user in the background
                */
                if (cd.isConnectingToInternet()) {
                    try {
                        // Fetches the country, state and vehicle type, which in turn fetches the
                        // limit rows. Without this the rule checks find null limits and do
                        // nothing.
                        new GetMisdetails().execute();
                    } catch (RejectedExecutionException r) {
                        r.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // May be null when no provider is enabled or neither provider has a cached fix.
        return location;
    }

    /**
     * Set only from the last known fixes in getLocation. The rule checks use lat and lng instead.
     */
    double latitude, longitude;
    Location location;


    /**
     * Main per-fix step. Re-requests the user's details while the vehicle type is unknown, then
     * derives km/h speed and adds distance from the previous fix. It starts the three background
     * tasks and evaluates the jam and attention rules. Finally it records this fix and its time as
     * the previous ones. On the very first fix only the raw provider speed in m/s is stored,
     * because the conversion runs only when a previous fix exists.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (Build.VERSION.SDK_INT > 9) {
            //allow all operations (disk and network access) on the main thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // A details response without vehicle_type leaves this empty, so a request goes out on
        // every fix until one succeeds.
        if (vehicletype.equals("") && cd.isConnectingToInternet()) {
            try {
                new GetMisdetails().execute();
            } catch (RejectedExecutionException r) {
                r.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.speed = location.getSpeed();
        this.location = location;

        if (Currentmarker != null)
            Currentmarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        if (oldlocLocation != null) {
            lat = oldlocLocation.getLatitude();
            lng = oldlocLocation.getLongitude();
            // Straight-line metres between this fix and the previous one. The sum over all fixes
            // becomes the total that getDistance returns.
            float distanceBw = location.distanceTo(oldlocLocation);
            distance += distanceBw;
            CurrentTime = System.currentTimeMillis();
            // Whole seconds since the previous fix. Integer division turns gaps under one second
            // into 0.
            long timdiff = (CurrentTime - oldTime) / 1000;
            // Falls back to distance over time when the provider reports no speed. For example, 50
            // m in 5000 ms gives timdiff 5, so 10 m/s, which the next step turns into 36 km/h. If
            // the fixes are under a second apart, speed stays 0.
            if (speed == 0 && timdiff != 0) {
                speed = distanceBw / timdiff;
            }
            // m/s to km/h
            speed = speed * 3600 / 1000;
            // Posts the position, runs the place lookup and speed-limit check, and runs the
            // route-distance check. All three run in the background and read shared fields later,
            // not a snapshot of this fix.
            try {
                new misceleneous().execute();
                new locationupdate().execute();
                new DistanceTracker().execute();
            } catch (RejectedExecutionException r) {
                r.printStackTrace();
            } catch (Exception ew) {
                ew.printStackTrace();
            }
            appendLog("Location Listenere " + speed);
            // Jam rule: a speed at or below mis_min_speed, under 100 km/h and with no jam
            // countdown running, starts a jam watch.
            if (mis_min_speed != null && !mis_min_speed.equals("")) {
                int limit = Integer.parseInt(mis_min_speed);
                int kmh = (int) speed;
                if (kmh <= limit && jamflag && kmh < 100) {
                    sendMailJam();
                }
            }
            // A speed at or above the attention maximum, and under 100 km/h, arms the attention
            // rule.
            if (attention_mis_max_speed != null && !attention_mis_max_speed.equals("")) {
                int limit = Integer.parseInt(attention_mis_max_speed);
                int kmh = (int) speed;
                if (kmh >= limit && kmh < 100) {
                    attentionflag = true;
                }
            }
            // Once armed, the first fix at or below the same maximum starts an attention watch. A
            // speed exactly at the limit both arms and starts it in one call.
            if (attention_mis_max_speed != null && !attention_mis_max_speed.equals("")) {
                int limit = Integer.parseInt(attention_mis_max_speed);
                int kmh = (int) speed;
                if (kmh <= limit && attentionflag && kmh < 100) {
                    attentionmail();
                }
            }
        }
        // Recording the time and fix after the checks means the next call measures its gap and
        // distance against this fix.
        oldTime = System.currentTimeMillis();
        oldlocLocation = location;
    }



    /*Function to send mail when the traffic jam occured*/
    private void sendMailJam() {
        // The countdown is a whole number of seconds, for example "30" gives a 30000 ms timer that
        // ticks about once a second.
        long seconds = Long.parseLong(jam_count_down);
        final long millis = seconds * 1000;
        ConnectionDetector cd = new ConnectionDetector(this);
        // Each tick samples the current speed. The watch succeeds only if almost every tick was at
        // or below the jam speed.
        jamCountDown = new CountDownTimer(millis, 1000) {
            int countdownspeed;

            public void onTick(long millisUntilFinished) {
                int kmh = (int) speed;
                int limit = Integer.parseInt(mis_min_speed);
                if (kmh <= limit) {
                    countdownspeed++;
                }
                // Clearing jamflag on each tick stops onLocationChanged from starting a second jam
                // watch while this one runs.
                jamflag = false;
            }

            public void onFinish() {
                appendLog("traffic jam : CountDown = " + countdownspeed + "reached time " + millis);
                // One missed tick is tolerated. With 30 seconds, at least 29 slow ticks send a
                // type 3 alert, and only when a connection is available.
                if (countdownspeed >= (int) seconds - 1) {
                    if (cd.isConnectingToInternet()) {
                        /*To send mail*/
                        try {
                            new sendalertMail("3").execute();
                        } catch (RejectedExecutionException r) {
                            r.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Re-arms the jam rule whether or not an alert was sent.
                jamflag = true;
                countdownspeed = 0;
            }
        };
        jamCountDown.start();
    }


    /*Method to handle Needs attention notification*/
    private void attentionmail() {
        // The watch lasts attention_mis_range seconds, and each tick checks the speed against
        // attention_mis_min_speed, not the maximum that armed the rule.
        long seconds = Long.parseLong(attention_mis_range);
        final long millis = seconds * 1000;
        // One watch at a time: fixes start no other until this one ends without an alert.
        attentionflag = false;
        attentionCountDown = new CountDownTimer(millis, 1000) {
            int countdownspeed;

            // Counts ticks at or below the attention minimum speed.
            public void onTick(long millisUntilFinished) {
                int kmh = (int) speed;
                int limit = Integer.parseInt(attention_mis_min_speed);
                if (kmh <= limit) {
                    countdownspeed++;
                }
            }

            public void onFinish() {
                // Nearly every tick slow (at least seconds minus one) moves on to the second,
                // longer watch in attentionmailmail.
                if (countdownspeed >= (int) seconds - 1) {
                    attentionmailmail();

                } else {
                    // A watch that fails re-arms the rule so a later slow fix can start another
                    // one.
                    attentionflag = true;
                }
                countdownspeed = 0;
            }
        };
        attentionCountDown.start();
    }

    /*Method to handle needs attention notification*/
    private void attentionmailmail() {
        ConnectionDetector cd = new ConnectionDetector(this);
        // Second stage of the attention rule: it lasts attention_mis_count_down seconds and again
        // counts ticks at or below the attention minimum speed.
        long seconds = Long.parseLong(attention_mis_count_down);
        final long millis = seconds * 1000;
        attentionMailCountDown = new CountDownTimer(millis, 1000) {
            int countdownspeed;

            public void onTick(long millisUntilFinished) {
                int kmh = (int) speed;
                int limit = Integer.parseInt(attention_mis_min_speed);
                if (kmh <= limit) {
                    countdownspeed++;
                }
                // Keeps the rule disarmed while this stage runs, although onLocationChanged can
                // still set the flag on a fix at or above the maximum.
                attentionflag = false;
            }

            public void onFinish() {
                // Passing this stage as well sends a type 4 alert when a connection is available.
                if (countdownspeed >= (int) seconds - 1) {
                    if (cd.isConnectingToInternet()) {
                        try {
                            new sendalertMail("4").execute();
                        } catch (RejectedExecutionException r) {
                            r.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                attentionMailCountDown.cancel();
                countdownspeed = 0;
                // Re-arms the attention rule after the second stage, whether or not an alert was
                // sent.
                attentionflag = true;
            }
        };
        attentionMailCountDown.start();
    }

    /**
     * Starts the over-speed countdown when the speed reaches the given limit
     */
    private void speedmethods(String speedLimit, String countDown, String road) {
        // Called by misceleneous with the limit and countdown chosen for the vehicle type and road
        // kind. A limit string that is not an integer throws here, and misceleneous catches and
        // logs it.
        int limit = Integer.parseInt(speedLimit);
        // Starts an over-speed watch only when the speed has reached the limit and no other speed
        // watch is running.
        if ((int) speed >= limit && flag) {
            sendMail(speedLimit, countDown, road);
        }

    }

    /*If the user breaks the speed limit then this sendMail method used to send the mail*/
    private void sendMail(String speedLimit, String countDown, String road) {
        // For example, a countdown of "10" gives a 10000 ms timer with about ten one-second ticks.
        long seconds = Long.parseLong(countDown);
        final long millis = seconds * 1000;
        // Each tick counts the speed when it is at or above the limit. Samples of 120 km/h and
        // above are not counted.
        speedCountDown = new CountDownTimer(millis, 1000) {
            int countdownspeed;

            public void onTick(long millisUntilFinished) {
                int kmh = (int) speed;
                int limit = Integer.parseInt(speedLimit);
                if (kmh < 120) {
                    if (kmh >= limit) {
                        countdownspeed++;
                    }
                }
                // Keeps flag false while the watch runs, so repeated fixes over the limit do not
                // start parallel timers.
                flag = false;
            }

            public void onFinish() {
                appendLog("Max Speed : CountDown = " + countdownspeed + "reached time " + millis + "Address = " + address);
                // With 10 seconds, at least 9 counted ticks send the alert. Unlike the jam and
                // attention alerts, this one is sent without checking for a connection.
                if (countdownspeed >= (int) seconds - 1) {
                    try {
                        // Type 1 is for the "city" road kind. Any other value, in practice
                        // "highway", sends type 2.
                        if (road.equals("city")) {
                            new sendalertMail("1").execute();
                        } else {
                            new sendalertMail("2").execute();
                        }
                    } catch (RejectedExecutionException r) {
                        r.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                countdownspeed = 0;
                // Re-arms the over-speed rule after every watch.
                flag = true;
            }
        };
        speedCountDown.start();
    }

    /**
     * In km/h once at least two fixes have arrived, or the raw provider value in m/s after only
     * one.
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * Converts the metre total to km, for example 2500 m gives 2.5.
     */
    public float getDistance() {
        return distance / 1000;
    }


    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }


    /**
     * Null means clients cannot bind. The service is only started.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /*Stops the location updates and the running count-downs*/
    @Override
    public void onDestroy() {
        // Stops fix delivery so onLocationChanged is not called after the service is gone.
        if (locationManager != null)
            locationManager.removeUpdates(this);
        // Only timers that were actually started exist. Cancelling stops their pending ticks and
        // onFinish, so no alert follows destruction.
        for (CountDownTimer timer : new CountDownTimer[]{speedCountDown, attentionMailCountDown, jamCountDown, attentionCountDown})
            if (timer != null)
                timer.cancel();
        super.onDestroy();
    }


    /**
     * To Log the exception or record for any action
     */
    public void appendLog(String text) {
        // Each call opens the file, appends one timestamped line and closes it, creating the file
        // first if needed. Errors are only printed.
        File logFile = new File("sdcard/log.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate = df.format(c.getTime());
            // The true flag appends, so the log grows across service restarts.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append("vesion = 1.1.2; Date = " + formattedDate + " = " + text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /*The sendalertMail is the inner class to send mail or notify user that he is breaking any rule
    * The type defines which alert is sent:
	 *	   1.Max Speed-City-under city-
			2.Max Speed-Highway-under national highways
			3.Traffic Jams-Under traffic jams
			4.Needs Attention-Under needs attention
			5.Distance-beyond the allowed total distance
	  @param type the type received from the above choices*/
    public class sendalertMail extends AsyncTask<String, String, String> {
        /**
         * Holds the server reply. It is returned but not used after posting.
         */
        String res = "";
        String type;

        /**
         * The type selects the alert kind, "1" to "5", as listed above.
         */
        public sendalertMail(String type) {
            this.type = type;
        }

        @Override
        protected String doInBackground(String... params) {
            // Posts one alert with the current speed in km/h and the last resolved address, so
            // both reflect the moment this runs, not the moment the watch finished.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("task", "sendMiscellaneousAlertEmail");
            // For role 4 the booking id from Constant is sent as the user id. Every other role
            // sends the stored user id.
            if (SaveSharedPreference.getUserRole(VirtualInteligence.this) == 4) {
                map.put("userId", "" + Constant.bookingID);
            } else {

                map.put("userId", "" + SaveSharedPreference.getUserId(VirtualInteligence.this));
            }
            map.put("userRole", "" + SaveSharedPreference.getUserRole(VirtualInteligence.this));
            // The recipient comes from row 0 of the limit rows and is null until
            // GetMisdetailsparameters has filled it.
            map.put("to_email", mis_email_id);
            map.put("type", type);
            map.put("speed", "" + speed);
            map.put("caddress", "" + address);
            res = HttpUtils.doPost(map, Constant.REGISTER_API);
            return res;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


        }
    }


    /*Async class to get the miscellaneous parameters (speed limits, countdowns, thresholds)
    * for the user's country and state
    * */
    public class GetMisdetailsparameters extends AsyncTask<String, String, String> {
        String res = "";

        /**
         * Asks the server for the limit rows of the country and state set by GetMisdetails. A
         * failure leaves res empty, and the JSON parse in onPostExecute then fails and is only
         * printed.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                res = HttpUtils.doGet("http://taxi-api.example/webapi/webserviceos_api.php?task=misleniousparam&country_id=" + country_code + "&state_id=" + state_code);
            } catch (RejectedExecutionException i) {
                i.printStackTrace();
            } catch (Exception g) {
                g.printStackTrace();
            }
            return res;
        }

        /**
         * Rows are matched by position, not by any key, so the server must return them in this
         * exact order: max speeds for city TWO, LMV and HMV, then national TWO, LMV and HMV, then
         * the city and national countdowns, the attention settings, the jam settings and the
         * distance percentage. Rows past index 10 are ignored.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONArray rows = new JSONArray(result);
                int count = rows.length();
                for (int i = 0; i < count; i++) {
                    JSONObject row = rows.optJSONObject(i);
                    // Row 0 also supplies the e-mail address that every alert is sent to.
                    if (i == 0) {
                        city_two_mis_max_speed = row.optString("mis_max_speed");
                        mis_email_id = row.optString("mis_email_id");
                    }
                    if (i == 1) {
                        city_lmv_mis_max_speed = row.optString("mis_max_speed");
                    }
                    if (i == 2) {
                        city_hmv_mis_max_speed = row.optString("mis_max_speed");
                    }
                    if (i == 3) {
                        national_two_mis_max_speed = row.optString("mis_max_speed");
                    }
                    if (i == 4) {
                        national_lmv_mis_max_speed = row.optString("mis_max_speed");
                    }
                    if (i == 5) {
                        national_hmv_mis_max_speed = row.optString("mis_max_speed");
                    }
                    if (i == 6) {
                        city_max_count_down = row.optString("mis_count_down");
                    }
                    if (i == 7) {
                        national_max_count_down = row.optString("mis_count_down");
                    }
                    // Row 8 provides all four attention values: the arming maximum, the slow-speed
                    // minimum, and the lengths of the first and second watches.
                    if (i == 8) {
                        attention_mis_max_speed = row.optString("mis_max_speed");
                        attention_mis_min_speed = row.optString("mis_min_speed");
                        attention_mis_range = row.optString("mis_range");
                        attention_mis_count_down = row.optString("mis_count_down");
                    }
                    // Row 9 enables the jam rule, which stays off while mis_min_speed is null or
                    // empty.
                    if (i == 9) {
                        mis_min_speed = row.optString("mis_min_speed");
                        jam_count_down = row.optString("mis_count_down");
                    }
                    // Row 10 holds the percentage margin that DistanceTracker adds to the planned
                    // route length.
                    if (i == 10) {
                        mis_chkpoints_not_meet = row.optString("mis_chkpoints_not_meet");
                    }
                }

            } catch (Exception e) {
                // A parse error keeps whatever limits were set before it, so a partial response
                // can leave later rows unset.
                e.printStackTrace();
            }

        }
    }


    /**
     * Get Miscellaneous details for the specific users:
     * the country and state values and the vehicle type,
     * on the basis of user role and user id
     * calls task  = getMiscellaneousParams
     */
    public class GetMisdetails extends AsyncTask<String, String, String> {
        String res = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                // Fetches the user's country, state and vehicle type by role and id. Exceptions
                // are only printed and leave res empty.
                res = HttpUtils.doGet("http://taxi-api.example/webapi/webserviceos_api.php?task=getMiscellaneousParams&userRole="
                        + SaveSharedPreference.getUserRole(VirtualInteligence.this) + "&driverId=" + SaveSharedPreference.getUserId(VirtualInteligence.this));
            } catch (RejectedExecutionException i) {
                i.printStackTrace();
            } catch (Exception g) {
                g.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The reply is an object whose "fields" and "details" values are read as text and
                // parsed again. Because optString returns a value's text form, this works whether
                // they arrive nested or as encoded strings.
                JSONObject answer = new JSONObject(result);
                String fields = answer.optString("fields");
                String details = answer.optString("details");
                JSONArray fieldList = new JSONArray(fields);
                // When several field rows arrive, the last one's country and state win.
                for (int j = 0; j < fieldList.length(); j++) {
                    JSONObject field = fieldList.optJSONObject(j);
                    country_code = field.optString("mis_country_id");
                    state_code = field.optString("msi_state_id");
                }
                // vehicle_type missing leaves vehicletype empty, which makes onLocationChanged
                // request the details again on the next fix.
                JSONObject vtype = new JSONObject(details);
                vehicletype = vtype.optString("vehicle_type");
                try {
                    // The limit request runs only after country and state are known, because its
                    // query is built from them.
                    new GetMisdetailsparameters().execute();
                } catch (RejectedExecutionException r) {
                    r.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }



/*
    <b>Track distance</b>
    DistanceTracker is the async class that gets the driving distance from the
    last position to the destination and to the origin, and sends an alert
    when the route goes beyond the allowed total distance.*/

    public class DistanceTracker extends AsyncTask<String, String, String[]> {
        /**
         * type and res belong to this task. res stays null when no distance check is active.
         */
        String type;
        String[] res;

        /**
         * Asks the distance-matrix service for driving distances from the previous fix to the
         * destination and to the origin stored in Constant. It returns both replies, or null when
         * Constant.distanceTracker is empty or a request failed.
         */
        @Override
        protected String[] doInBackground(String... params) {
            try {
                // Distance checking is active only while Constant.distanceTracker holds a
                // non-empty value.
                if (Constant.distanceTracker != null && !Constant.distanceTracker.equals("")) {
                    try {
                        // Uses lat and lng, which hold the previous fix, not the newest one.
                        String currlat = "" + lat;
                        String currlng = "" + lng;
                        String destlat = Constant.destlat;
                        String destlng = Constant.destlng;
                        String orglat = Constant.misfromlat;
                        String orglng = Constant.misfromlng;

                        String toDestination = HttpUtils.doGet("https://maps.googleapis.com/maps/api/distancematrix/json?origins="
                                + currlat + "," + currlng + "&destinations=" + destlat + "," + destlng + "&mode=driving&language=en-EN&sensor=false");
                        String toOrigin = HttpUtils.doGet("https://maps.googleapis.com/maps/api/distancematrix/json?origins=" + currlat + ","
                                + currlng + "&destinations=" + orglat + "," + orglng + "&mode=driving&language=en-EN&sensor=false");
                        res = new String[2];
                        res[0] = toDestination;
                        res[1] = toOrigin;
                    } catch (RejectedExecutionException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (RejectedExecutionException i) {
                i.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                // Only an exception that reaches this outer handler yields the "empty" pair, which
                // then fails to parse and is logged.
                res = new String[2];
                res[0] = "empty";
                res[1] = "empty";
            }
            return res;
        }

        /*Parses both distances in km and compares their sum with the allowed total distance*/
        @Override
        protected void onPostExecute(String[] result) {
            // Reads rows[0].elements[0].distance.text from each reply and converts it to km. The
            // margin is mis_chkpoints_not_meet percent of Constant.misTotalDis. A missing element
            // or an unparsable number is caught below and written to the log.
            try {
                // A null result means no check was active or a request failed, and nothing
                // happens.
                if (result != null && !result.equals("") && !result.equals("empty")) {
                    float kmToDestination, kmToOrigin;
                    String destNumber, originNumber;
                    String toDestination = result[0];
                    String toOrigin = result[1];
                    JSONObject destAnswer = new JSONObject(toDestination);
                    JSONArray destRows = destAnswer.optJSONArray("rows");
                    JSONObject destRow = destRows.optJSONObject(0);
                    JSONArray destElements = destRow.optJSONArray("elements");
                    JSONObject destElement = destElements.optJSONObject(0);
                    JSONObject destDistance = destElement.optJSONObject("distance");
                    String destDistanceText = destDistance.optString("text");
                    // Text such as "1,234 km" becomes 1234 after " km" and the commas are removed.
                    if (destDistanceText.contains("km")) {
                        String destDistanceNumber = destDistanceText.replace(" km", "");
                        destNumber = destDistanceNumber.replace(",", "");
                        kmToDestination = Float.parseFloat(destNumber);

                    } else {
                        // Anything without "km" is treated as metres, for example "850 m" becomes
                        // 850, then 0.85 km.
                        String destDistanceNumber = destDistanceText.replace(" m", "");
                        destNumber = destDistanceNumber.replace(",", "");
                        kmToDestination = Float.parseFloat(destNumber) / 1000;
                    }

                    JSONObject originAnswer = new JSONObject(toOrigin);
                    JSONArray originRows = originAnswer.optJSONArray("rows");
                    JSONObject originRow = originRows.optJSONObject(0);
                    JSONArray originElements = originRow.optJSONArray("elements");
                    JSONObject originElement = originElements.optJSONObject(0);
                    JSONObject originDistance = originElement.optJSONObject("distance");
                    String originDistanceText = originDistance.optString("text");
                    if (originDistanceText.contains("km")) {
                        String originDistanceNumber = originDistanceText.replace(" km", "");
                        originNumber = originDistanceNumber.replace(",", "");
                        kmToOrigin = Float.parseFloat(originNumber);
                    } else {
                        String originDistanceNumber = originDistanceText.replace(" m", "");
                        originNumber = originDistanceNumber.replace(",", "");
                        kmToOrigin = Float.parseFloat(originNumber) / 1000;
                    }

                    // Total travelled distance along with Allowed limit
                    float allowedPercent = Float.parseFloat(mis_chkpoints_not_meet);
                    // For example, 10 percent on a 20 km route gives a 2 km margin, so allowedKm
                    // is 22.
                    float allowedFraction = (float) (allowedPercent / 100.0);
                    float routeKm = Float.parseFloat(Constant.misTotalDis);
                    float marginKm = routeKm * allowedFraction;
                    float allowedKm = routeKm + marginKm;

                    // Send an alert when the provided limit is broken
                    if (kmToDestination > allowedKm) {
                        // The remaining distance alone already exceeds the allowance, for example
                        // 23 km to go against 22 allowed, so a type 5 alert is sent.
                        try {
                            new sendalertMail("5").execute();
                        } catch (RejectedExecutionException r) {
                            r.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Otherwise the path through the current position is checked. 8 km from
                        // the origin plus 15 km to the destination is 23, over 22, so it alerts.
                        // Each fix that finds the route over the limit sends its own alert.
                        float viaHereKm = kmToOrigin + kmToDestination;
                        if (viaHereKm > allowedKm) {
                            try {
                                new sendalertMail("5").execute();
                            } catch (RejectedExecutionException r) {
                                r.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                appendLog("Distance tracker Exception " + "" + e.getMessage());
            } catch (NullPointerException e) {
                e.printStackTrace();
                appendLog("Distance tracker Exception " + "" + e.getMessage());
            } catch (Exception i) {
                appendLog("Distance tracker Exception " + "" + i.getMessage());
                i.printStackTrace();
            }


        }
    }
/*
    <b>Update location</b><br>
    Sends the last lat and long to the server
*/


    public class locationupdate extends AsyncTask<String, String, String> {
        /**
         * Posts the previous fix's coordinates with the stored user id on every fix after the
         * first. A failure is only printed.
         */
        String res = "", type;

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> pairs = new HashMap<String, String>();
                pairs.put("task", "updateLocation");
                // lat and lng hold the previous fix, set in onLocationChanged before this task
                // starts.
                pairs.put("latitude", "" + lat);
                pairs.put("longitude", "" + lng);
                pairs.put("userId", "" + SaveSharedPreference.getUserId(VirtualInteligence.this));
                res = HttpUtils.doPost(pairs, Constant.REGISTER_API);
                System.out.println(res);
            } catch (RejectedExecutionException i) {
                i.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null reply is turned into an empty string before it reaches onPostExecute.
            if (res == null) {
                res = "";

            }

            return res;
        }


        @Override
        protected void onPostExecute(String result) {
            try {
                System.out.println(result);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

/*
    <b>Local background activity </b><br>
    The misceleneous is the async class that resolves the address of the last
    location and checks the speed against the city or highway limits
*/

    public class misceleneous extends AsyncTask<String, String, String> {
        /**
         * Resolves a place name in the background, then on the main thread applies the highway or
         * city speed limit for the vehicle type.
         */
        String res = "", type;

        @Override
        protected String doInBackground(String... params) {
            try {
                // oldlocLocation is read when the background step runs, so it is whichever fix
                // onLocationChanged has stored by then.
                GeocoderHelper geo = new GeocoderHelper(VirtualInteligence.this, oldlocLocation.getLatitude(), oldlocLocation.getLongitude());
                // The shared address is updated in place. It is used by this check, by every later
                // alert and by the over-speed log line.
                address = geo.fetchCityName();
            } catch (RejectedExecutionException i) {
                i.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the shared address, so after a failed lookup the previous name, initially
            // "India", is checked again.
            return address;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Any name containing "Highway" or "Expressway" selects the national limits and
                // countdown and the "highway" road kind (alert type 2). Everything else uses the
                // city values (type 1).
                if (result.contains("Highway") || result.contains("Expressway")) {
                    // At most one of the three vehicle branches matches, and a limit that is still
                    // null or empty skips the check.
                    if (vehicletype.equals("TWO")) {
                        if (national_two_mis_max_speed != null && !national_two_mis_max_speed.equals("")) {
                            speedmethods(national_two_mis_max_speed, national_max_count_down, "highway");
                        }
                    }
                    if (vehicletype.equals("LMV")) {
                        if (national_lmv_mis_max_speed != null && !national_lmv_mis_max_speed.equals("")) {
                            speedmethods(national_lmv_mis_max_speed, national_max_count_down, "highway");
                        }
                    }
                    if (vehicletype.equals("HMV")) {
                        if (national_hmv_mis_max_speed != null && !national_hmv_mis_max_speed.equals("")) {
                            speedmethods(national_hmv_mis_max_speed, national_max_count_down, "highway");
                        }
                    }
                } else {
                    // The city branch uses city_max_count_down for every vehicle type.
                    if (vehicletype.equals("TWO")) {
                        if (city_two_mis_max_speed != null && !city_two_mis_max_speed.equals("")) {
                            speedmethods(city_two_mis_max_speed, city_max_count_down, "city");
                        }
                    }
                    if (vehicletype.equals("LMV")) {
                        if (city_lmv_mis_max_speed != null && !city_lmv_mis_max_speed.equals("")) {
                            speedmethods(city_lmv_mis_max_speed, city_max_count_down, "city");
                        }
                    }
                    if (vehicletype.equals("HMV")) {
                        if (city_hmv_mis_max_speed != null && !city_hmv_mis_max_speed.equals("")) {
                            speedmethods(city_hmv_mis_max_speed, city_max_count_down, "city");
                        }
                    }
                }
            } catch (Exception r) {
                // A null name, or a limit or countdown that is not a number, ends up here and is
                // written to the log.
                appendLog("Speed Exception = " + result);
                r.printStackTrace();
            }

        }
    }


}

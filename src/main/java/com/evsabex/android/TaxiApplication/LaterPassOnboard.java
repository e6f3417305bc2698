/*
 * Shows a passenger's ride after a later booking has started. It restores the booking from the
 * launching intent or from shared preferences into the static Constant fields. It then fetches and
 * draws the driving route, and starts a 10-second polling loop. Each round runs GetOnboard, which
 * fetches the driver's position and trip figures, then getmodifyTripStatus, which posts the next
 * round unless the server reports status "5". On status "5" the server is told the ride is
 * complete and DestinationReached opens. The radio button starts a SIP call to the company's radio
 * id, and CallHandelingService is handed the call's state.
 */
package com.evsabex.android.TaxiApplication;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.ServiceAndAlarm.CallHandelingService;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.LocationUpdateService;
import com.evsabex.android.TaxiApplication.Util.CommonClass;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.ImageLoader_HighQuality;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.Util.routeParser;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ride-in-progress screen; its inner tasks and the polling runnable share its fields and the
 * static Constant values, and all UI updates run from AsyncTask callbacks on the main thread.
 */
@SuppressWarnings("deprecation")
public class LaterPassOnboard extends FragmentActivity {
    /**
     * Stays null until initilizeMap obtains it from the map fragment; later uses are inside try
     * blocks, so a missing map only stops the update that needed it.
     */
    private GoogleMap googleMap;
    /**
     * txtCurTime shows remaining distance divided by speed, txtspeed the speed times 3.6 and
     * txtdistRem the raw remaining distance from each polling round.
     */
    TextView txtCurTime, txtspeed, txtdistRem, txtFare1;
    Polyline polyline;
    ConnectionDetector cd;
    /**
     * Created on the first successful GetOnboard round and only moved on later rounds.
     */
    Marker driverMarker;
    private LatLng curloc;
    String distance, Fare;
    /**
     * Coordinates are kept as strings and parsed with Double.parseDouble where used; tolat and
     * tolong come from splitting Constant.destination.
     */
    public String driverid, tolat, fromlat, tolong, fromlong;
    LocationUpdateService gps;
    /**
     * Parsed from the server's destReached field on each round and shown in the toast when the
     * ride completes.
     */
    double destReached;
    LatLngBounds.Builder builder;
    LatLngBounds bounds;
    CameraUpdate cu;
    Double lat, lng;
    /**
     * These four copies feed the distance matrix fallback thread in connectAsyncTask; they hold ""
     * until onCreate copies the coordinates, and "null" if a coordinate was missing.
     */
    String miscurlat = ""; //from lat
    String miscurlng = "";//from lng
    String misdeslat = "";
    String misdeslng = "";
    String str = "";

    /**
     * activeRemoteContact and callId are set by the radio button handler and read by
     * prepareIntent.
     */
    private String activeRemoteContact;
    int callId;
    PendingIntent pi;
    private AbtoPhone abtoPhone;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_later_pass_onboard);

        // Starts crash reporting for this session before any other setup.
        BugSenseHandler.initAndStartSession(this, "BUGSENSE_API_KEY");
        // Used before each network task; without a connection, tasks are skipped or retried later.
        cd = new ConnectionDetector(this);
        // The SIP phone instance comes from the application object, so the application class must
        // be AbtoApplication or a subclass.
        abtoPhone = ((AbtoApplication) getApplication()).getAbtoPhone();
        ((TextView) findViewById(R.id.txtheader)).setText("Ride");


        txtCurTime = (TextView) findViewById(R.id.txtCurTime);//trip progress
        txtdistRem = (TextView) findViewById(R.id.txtdistRem);//distance remaining
        txtspeed = (TextView) findViewById(R.id.txtspeed);//speed
        txtFare1 = (TextView) findViewById(R.id.txtFare1);

        // The booking is stored in this preference file under COM_PASS_* keys; status "2" is
        // written first so that a later launch without the FROM extra finds the ride marked as
        // onboard.
        SharedPreferences pref =  getSharedPreferences("com.evsabex.android.TaxiApplication", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("COM_PASS_RIDE_STATUS", "2");
        edit.commit();

        // Shown at once from the static; replaced below if the booking has to be restored from
        // preferences.
        Fare = Constant.fare;
        txtFare1.setText(Fare);
        gps = new LocationUpdateService(LaterPassOnboard.this);
        Intent extra = getIntent();
        // With the FROM extra, the driver and pickup come from the intent; the booking statics are
        // reloaded from preferences only when origin or destination has been emptied, as happens
        // when the process has been restarted.
        if (extra.hasExtra("FROM")) {
            try {
                driverid = extra.getStringExtra("driverid");
                fromlat = extra.getStringExtra("frlat");
                fromlong = extra.getStringExtra("frlong");
                if (Constant.destination.equals("") || Constant.origin.equals("")) {
                    String origin = pref.getString("COM_PASS_ORIGIN", "");
                    String destination = pref.getString("COM_PASS_DESTINATION", "");
                    String fare = pref.getString("COM_PASS_PRICE", "");
                    String Cmpny_RadioId = pref.getString("COM_PASS_CMPNY_RADIO_ID", "");
                    // A booking id that was never saved reads as 0 and is sent as such in later
                    // requests.
                    int bookingID = pref.getInt("COM_PASS_BOOK_ID", 0);
                    // These locals shadow the fields; the driver id goes only to
                    // Constant.driverid, while the pickup coordinates are copied to the fields
                    // explicitly.
                    String driverid = pref.getString("COM_PASS_DRIV_ID", "");
                    String fromlat = pref.getString("COM_PASS_FROM_LAT", "");
                    String fromlong = pref.getString("COM_PASS_FROM_LNG", "");

                    Constant.origin = origin;
                    Constant.fare = fare;
                    Constant.destination = destination;
                    Constant.Cmpny_RadioId = Cmpny_RadioId;
                    Constant.bookingID = bookingID;
                    Constant.driverid = driverid;
                    this.fromlat = fromlat;
                    this.fromlong = fromlong;

                    Fare = Constant.fare;
                    txtFare1.setText(Fare);


                }
                // Constant.destination is expected as "lat,lng" (restored above when it was lost). A
                // value without a comma makes des[1] throw, which the catch below swallows.
                String[] des = Constant.destination.split(",");
                tolat = des[0];
                tolong = des[1];


            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without the FROM extra, everything comes from preferences, and only when a pickup
            // latitude was saved and the status is "2".
            try {
                String origin = pref.getString("COM_PASS_ORIGIN", "");
                String destination = pref.getString("COM_PASS_DESTINATION", "");
                String fare = pref.getString("COM_PASS_PRICE", "");
                String Cmpny_RadioId = pref.getString("COM_PASS_CMPNY_RADIO_ID", "");
                int bookingID = pref.getInt("COM_PASS_BOOK_ID", 0);
                String driverid = pref.getString("COM_PASS_DRIV_ID", "");
                String fromlat = pref.getString("COM_PASS_FROM_LAT", "");
                String fromlong = pref.getString("COM_PASS_FROM_LNG", "");
                String status = pref.getString("COM_PASS_RIDE_STATUS", "");
                if (fromlat != null && !fromlat.equals("") && status.equals("2")) {

                    Constant.origin = origin;
                    Constant.fare = fare;
                    Constant.destination = destination;
                    Constant.Cmpny_RadioId = Cmpny_RadioId;
                    Constant.bookingID = bookingID;
                    Constant.driverid = driverid;
                    this.fromlat = fromlat;
                    this.fromlong = fromlong;

                    // Same "lat,lng" format as in the other branch; a value without a comma throws
                    // here and leaves the destination unset.
                    String[] des = Constant.destination.split(",");
                    tolat = des[0];
                    tolong = des[1];
                    Fare = Constant.fare;
                    txtFare1.setText(Fare);


                }

            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            builder = new LatLngBounds.Builder();


            // Builds the route request from pickup to destination; any null or non-numeric
            // coordinate throws here, skipping the route fetch and with it the start of polling.
            String url = CommonClass.makeURL(Double.parseDouble(fromlat), Double.parseDouble(fromlong), Double.parseDouble(tolat), Double.parseDouble(tolong));
            // "" + value turns a null coordinate into the text "null", which the fallback request
            // would then send.
            miscurlat = "" + fromlat;
            miscurlng = "" + fromlong;
            misdeslat = "" + tolat;
            misdeslng = "" + tolong;
            // The same coordinates are also published in Constant statics.
            Constant.misfromlat = "" + fromlat;
            Constant.misfromlng = "" + fromlong;
            Constant.destlat = "" + tolat;
            Constant.destlng = "" + tolong;
            // The polling handler is only created when the route task finishes, so without a
            // connection here the route is not drawn and tracking does not start.
            if (cd.isConnectingToInternet()) {
                new connectAsyncTask(url).execute();
            }

        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Exit sends the user to the home screen instead of finishing, so the ride screen and its
        // polling stay alive in the background.
        findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        });
        // The radio button places a SIP call from the passenger's account to the company radio id.
        findViewById(R.id.radio).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The account id saved by SaveSharedPreference identifies the caller; the
                    // company radio id restored into Constant is the callee.
                    abtoPhone.startCall("" + Constant.Cmpny_RadioId, SaveSharedPreference.getACC_ID(LaterPassOnboard.this));

                    // Read right after startCall so that the id belongs to the call just placed.
                    callId = abtoPhone.getActiveCallId();
                    activeRemoteContact = String.format("<sip:%1$s@%2$s>",
                            "" + Constant.Cmpny_RadioId, "sipserver.example");
                    // false marks the call as outgoing; prepareIntent stores it as the "incoming"
                    // extra.
                    startAV(false);
                } catch (ExceptionInInitializerError e) {
                    e.printStackTrace();
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            // Called here and again in onResume; only the first successful call creates the map.
            initilizeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // send the booking e-mail for company type 2
        if (SaveSharedPreference.getCompanyType(LaterPassOnboard.this) == 2) {
            // Runs on every onCreate, so a recreated screen posts the request again.
            new SendEmail().execute();
        }

    }

    @Override
    public void onBackPressed() {
        // Back is swallowed, so the screen can only be left through btnExit or by the ride
        // completing.
        Toast.makeText(LaterPassOnboard.this, "Back pressed is disable", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onResume() {
        super.onResume();
        initilizeMap();
    }


    /** A closed ride screen polls no more: the round in flight finds no handler to post the next one. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mHandler is null when the route never loaded; nulling it here makes a round still in
        // flight stop instead of posting another one.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
    }

    private void initilizeMap() {
        // Once a map is obtained, later calls do nothing.
        if (googleMap == null) {
            SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // getMap can return null when the map isn't ready or available, which the check below
            // reports with a toast.
            googleMap = fm.getMap();
            // check if map is created successfully or not
            if (googleMap == null) {
                Toast.makeText(getApplicationContext(),
                        "Sorry! unable to create maps", Toast.LENGTH_SHORT)
                        .show();
            } else {
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(true);
            }
        }
    }

    /**
     * Parses a Directions JSON response, decodes the first route's overview polyline and adds it
     * to the map as one blue geodesic line of width 5.
     */
    public void drawPath(String result) {

        try {
            // Tranform the string into a json object
            final JSONObject json = new JSONObject(result);
            JSONArray routeArray = json.getJSONArray("routes");
            // Only the first route is used; an empty routes array throws JSONException and nothing
            // is drawn.
            JSONObject routes = routeArray.getJSONObject(0);
            JSONObject overviewPolylines = routes
                    .getJSONObject("overview_polyline");
            String encodedString = overviewPolylines.getString("points");
            List<LatLng> list = decodePoly(encodedString);
            int length = list.size();
            int checkpointsize = length / 5;
            PolylineOptions polyoption = new PolylineOptions();
            int i = 1;
            // Each pair of consecutive points is added, so inner points go into the options twice;
            // with 3 points the loop runs for z = 0 and 1.
            for (int z = 0; z < list.size() - 1; z++) {
                LatLng src = list.get(z);
                LatLng dest = list.get(z + 1);

                if (z == checkpointsize * i) {

                    i++;
                }


                polyoption
                        .add(new LatLng(src.latitude, src.longitude),
                                new LatLng(dest.latitude,
                                        dest.longitude))
                        .width(5).color(Color.BLUE)
                        .geodesic(true);


                // The camera is animated to every source point in turn, so it ends on the
                // second-to-last point at zoom 10.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(src, 10));
            }

            // Any exception above leaves polyline unset and the map without a route line.
            polyline = googleMap.addPolyline(polyoption);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (JSONException e) {

            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes an encoded polyline: each coordinate is a run of characters offset by 63 that carry
     * 5 data bits each, with 0x20 meaning another chunk follows. Values are zigzag-signed deltas
     * from the previous point, in units of 1e-5 degrees. For "AB", 'A' gives 2, so +1 and latitude
     * 0.00001; 'B' gives 3, so -2 and longitude -0.00002.
     */
    private List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;
        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // A truncated string makes charAt throw past the end; drawPath's general catch
                // absorbs it.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Odd values are negative: the low bit is the sign and the rest is the magnitude,
            // complemented.
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            // Deltas accumulate, so each point is relative to the one before it.
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;
            // Integers in 1e-5 degrees become degrees, e.g. 3850000 becomes 38.5.
            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }
        return poly;
    }

    /**
     * Route task: fetches directions, draws the route, reads the total distance, places pickup and
     * destination markers and starts the polling loop.
     */
    public class connectAsyncTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog;
        String url, legs;

        connectAsyncTask(String urlPass) {
            url = urlPass;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog blocks touches outside it while the route loads and is dismissed in
            // onPostExecute.
            progressDialog = new ProgressDialog(LaterPassOnboard.this);
            progressDialog.setMessage("Fetching route, Please wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            routeParser jParser = new routeParser();
            // Returns the response body as a string; a null result skips drawing but the distance
            // is still read from legs.
            String json = jParser.getJSONFromUrl(url);
            // The same URL is fetched again to read the first leg's distance.
            legs = HttpUtils.doGet(url);
            return json;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {


                progressDialog.hide();
                if (result != null) {
                    drawPath(result);
                }

                progressDialog.dismiss();
                // The first leg's distance: "text" is the display string and "value" is in metres.
                JSONObject js = new JSONObject(legs);
                JSONArray jr = js.getJSONArray("routes");
                JSONObject jss = jr.getJSONObject(0);
                JSONArray jrr = jss.getJSONArray("legs");
                JSONObject jsss = jrr.getJSONObject(0);
                JSONObject dis = jsss.getJSONObject("distance");
                distance = HttpUtils.getValueFromJObj(dis, "text");
                Log.e("distance", distance.replace("km", ""));
                // value is in metres, so 12345 gives misTotalDis "12.345".
                long totdis = dis.getLong("value");
                Constant.misTotalDis = (totdis / 1000.0)+"";

                ((TextView) findViewById(R.id.txtTotaldist)).setText(distance);
                // Markers are placed at the pickup and the destination; the driver gets a separate
                // marker in GetOnboard.
                googleMap.addMarker(new MarkerOptions()
                        .position(
                                new LatLng(Double.parseDouble(fromlat),
                                        Double.parseDouble(fromlong))));
                googleMap.addMarker(new MarkerOptions()
                        .position(
                                new LatLng(Double.parseDouble(tolat),
                                        Double.parseDouble(tolong))));
                Log.e("TestLoca1", "Latitude" + fromlat + "LongiTude" + fromlong);

                // The handler belongs to the main thread; the first tracking round runs 10 seconds
                // after the route is shown.
                mHandler = new Handler();
                mHandler.postDelayed(mRunnable, 10 * 1000);


            } catch (final Exception e) {
                e.printStackTrace();

                // The fallback asks the network, so it runs on a plain thread; it only sets
                // Constant.misTotalDis and touches no views.
                new Thread(new Runnable() { public void run() {
                try {
                    // Fallback total distance from the distance matrix service, using the
                    // coordinates copied in onCreate (off the main thread, as it asks the network).
                    String str = HttpUtils.doGet("https://maps.googleapis.com/maps/api/distancematrix/json?origins=" + miscurlat + "," + miscurlng + "&destinations=" + misdeslat + "," + misdeslng + "&mode=driving&language=en-EN&sensor=false");

                    JSONObject jb = new JSONObject(str);
                    // opt* calls return null for missing parts, and the NullPointerException that
                    // follows is caught below.
                    JSONArray rows = jb.optJSONArray("rows");
                    JSONObject row = rows.optJSONObject(0);
                    JSONArray elements = row.optJSONArray("elements");
                    JSONObject element = elements.optJSONObject(0);
                    JSONObject dist = element.optJSONObject("distance");
                    String distance = dist.optString("text");
                    String newdistance;
                    // The unit suffix is stripped, and metres are turned into kilometres, so
                    // misTotalDis holds 12.3 for "12.3 km" and 0.85 for "850 m".
                    if (distance.contains("km")) {
                        newdistance = distance.replace(" km", "");

                    } else {
                        newdistance = "" + Double.parseDouble(distance.replace(" m", "")) / 1000;
                    }
                    double totalKm = Double.parseDouble(newdistance);
                    Constant.misTotalDis = totalKm + "";
                } catch (NullPointerException e1) {
                    e.printStackTrace();
                } catch (JSONException e1) {
                    e.printStackTrace();
                } catch (RejectedExecutionException e1) {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e.printStackTrace();
                }
                }}).start();

            }
        }
    }


    /**
     * One polling round: the background step posts two requests, and the main-thread step shows
     * the results and hands over to getmodifyTripStatus.
     */
    public class GetOnboard extends AsyncTask<String, String, String> {
        Double lat, lng;
        String res = "";
        String latLongRes = "";
        LocationUpdateService gps;
        /**
         * Kept from the constructor; both requests send Constant.driverid instead.
         */
        String driverid;

        //constructor
        public GetOnboard(String driverid) {
            this.driverid = driverid;

            this.gps = new LocationUpdateService(LaterPassOnboard.this);
        }

        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> pairs = new HashMap<String, String>();


                pairs.put("task", "getonboardtracking");
                pairs.put("driverid", Constant.driverid);


                // This tracking response is what onPostExecute receives and parses.
                res = HttpUtils.doPost(pairs, Constant.REGISTER_API);


                HashMap<String, String> latLong = new HashMap<String, String>();
                latLong.put("task", "getLatLong");
                latLong.put("userId", Constant.driverid);

                // The second request gives the driver's latest position; a failure before lat and
                // lng are set leaves them null.
                latLongRes = HttpUtils.doPost(latLong, Constant.REGISTER_API);
                JSONObject jb = new JSONObject(latLongRes);


                // optDouble yields NaN for a missing or non-numeric field rather than throwing.
                lat = jb.optDouble("latitude");
                lng = jb.optDouble("longitude");

            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }


        @SuppressLint("InflateParams")
        @Override
        protected void onPostExecute(String result) {
            try {

                String disRemain, speed, waitinghours, totalDistance, sdestReached;
                // Set to "yes" while tracking runs; cleared when the ride completes.
                Constant.distanceTracker = "yes";
                // A null lat or lng throws while unboxing, which skips the rest of this block but
                // not the status check below.
                curloc = new LatLng(lat, lng);
                if (curloc != null) {


                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(curloc, 14));


                }

                JSONObject jb = new JSONObject(result);
                waitinghours = HttpUtils.getValueFromJObj(jb, "waitingtime");
                ((TextView) findViewById(R.id.txtStandTime)).setText(waitinghours);
                disRemain = HttpUtils.getValueFromJObj(jb, "distanceremaining");
                speed = HttpUtils.getValueFromJObj(jb, "speed");

                totalDistance = HttpUtils.getValueFromJObj(jb, "totaldistance");
                ((TextView) findViewById(R.id.txtTotaldist)).setText(totalDistance);
                // A non-numeric speed or distance throws NumberFormatException and leaves the
                // views from the previous round.
                float tempspeed = Float.parseFloat(speed);
                sdestReached = HttpUtils.getValueFromJObj(jb, "destReached");
                destReached = Double.parseDouble(sdestReached);
                float tempdisRemain = Float.parseFloat(disRemain);
                // A speed of zero would divide by zero, so "infinite" is shown; otherwise 500
                // remaining at speed 10 shows "50.0".
                if (tempspeed == 0) {
                    txtCurTime.setText("infinite");
                } else {
                    txtCurTime.setText("" + (tempdisRemain / tempspeed));
                }
                txtdistRem.setText(disRemain);//distance remaining
                // Multiplying by 3.6 turns metres per second into km/h: 10 becomes 36, and the
                // float then shows as "36.0".
                tempspeed = (int) (tempspeed * 3.6);
                txtspeed.setText("" + tempspeed);


                // The marker icon is rendered once from an inflated layout showing the launcher
                // image with its text hidden.
                if (driverMarker == null) {
                    View marker = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker_layout, null);

                    TextView numTxt = (TextView) marker.findViewById(R.id.txt_marker);
                    ImageView imgMarker = (ImageView) marker.findViewById(R.id.img_marker);
                    imgMarker.setImageBitmap(ImageLoader_HighQuality.drawableToBitmap(LaterPassOnboard.this, getResources().getDrawable(R.drawable.ic_launcher)));
                    imgMarker.setVisibility(View.VISIBLE);
                    numTxt.setVisibility(View.GONE);


                    driverMarker = googleMap.addMarker(new MarkerOptions()
                            .position(curloc)
                            .title("Driver")
                            .icon(BitmapDescriptorFactory.fromBitmap(CommonClass.createDrawableFromView(LaterPassOnboard.this, marker))));
                } else {
                    driverMarker.setPosition(curloc);


                }


            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This runs even when the update above failed, so the loop continues: with network the
            // status task schedules the next round, otherwise it is scheduled here.
            try {
                if (cd.isConnectingToInternet()) {

                    new getmodifyTripStatus().execute();
                } else {
                    // After onDestroy mHandler is null, and the general catch absorbs the
                    // resulting exception, ending the loop.
                    mHandler.postDelayed(mRunnable, 10 * 1000);
                }
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each run starts one GetOnboard round. The next run is posted from getmodifyTripStatus (or,
     * without network, where the round stops), so only one round is in flight at a time.
     */
    private Runnable mRunnable = new Runnable() {

        @SuppressLint("SimpleDateFormat")
        public void run() {

            try {
                // Without network no request is made, and the same runnable is retried 10 seconds
                // later.
                if (cd.isConnectingToInternet()) {
                    new GetOnboard(driverid).execute();
                } else {
                    mHandler.postDelayed(mRunnable, 10 * 1000);
                }
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Handler mHandler;

    /**
     * Asks the server to send the booking mail for this booking id with company type "2"; the
     * response is only printed.
     */
    public class SendEmail extends AsyncTask<String, String, String> {


        @Override
        protected String doInBackground(String... params) {

            try {
                HashMap<String, String> pairs = new HashMap<String, String>();
                pairs.put("task", "sendmaillovedonce");
                pairs.put("bookId", "" + Constant.bookingID);
                pairs.put("cType", "2");
                String str = HttpUtils.doPost(pairs, Constant.REGISTER_API);
                System.out.println("" + str);


            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Reads the booking's modify status after each tracking round and either ends the ride or
     * schedules the next round.
     */
    public class getmodifyTripStatus extends AsyncTask<String, String, String> {

        String res = "";

        protected String doInBackground(String... params) {

            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("task", "getmodifyTripStatus");
            pairs.put("bookId", "" + Constant.bookingID);
            // There is no catch here, so an exception from doPost ends the task and onPostExecute
            // does not run, which stops the loop.
            res = HttpUtils.doPost(pairs, Constant.REGISTER_API);
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            if (mHandler == null) {
                return; // the screen is closed
            }
            try {
                JSONObject jobj = new JSONObject(result);
                String change_status = HttpUtils.getValueFromJObj(jobj, "modify_status");
                // "5" marks the ride complete. The server is told the ride is complete (off the
                // main thread) before moving to DestinationReached.
                if (change_status.equals("5")) { //complete status check
                    HashMap<String, String> pairs = new HashMap<String, String>();
                    pairs.put("task", "updateRidecomplete");
                    pairs.put("bookId", "" + Constant.bookingID);
                    // The runnable passed in runs after the completion request; it shows
                    // destReached, opens DestinationReached with type "later" and finishes this
                    // screen.
                    HttpUtils.doPostInBackground(pairs, Constant.REGISTER_API, new Runnable() { public void run() {
                    Toast.makeText(LaterPassOnboard.this, "" + destReached, Toast.LENGTH_LONG).show();
                    Intent in = new Intent(LaterPassOnboard.this, DestinationReached.class);
                    in.putExtra("type", "later");
                    startActivity(in);
                    finish();
                    }});

                    // Tracking is marked finished and any pending round is removed, so polling
                    // stops here.
                    Constant.distanceTracker = "";
                    mHandler.removeCallbacks(mRunnable);
                } else {
                    mHandler.postDelayed(mRunnable, 10 * 1000);
                }

            } catch (RejectedExecutionException e) {
                // Each failure schedules another round, so a bad or empty response only delays
                // tracking by 10 seconds.
                mHandler.postDelayed(mRunnable, 10 * 1000);
                e.printStackTrace();
            } catch (JSONException e) {
                mHandler.postDelayed(mRunnable, 10 * 1000);
                e.printStackTrace();
            } catch (Exception e) {
                mHandler.postDelayed(mRunnable, 10 * 1000);
                e.printStackTrace();
            }
        }
    }

    /**
     * Bundles the call's state for CallHandelingService: the video flag from the phone, the
     * direction, callId and the remote SIP contact. It is synchronized with startAV on the
     * activity.
     */
    private synchronized Intent prepareIntent(boolean isCallResponding) {
        Intent intent = new Intent(LaterPassOnboard.this, CallHandelingService.class);
        intent.putExtra("send_video", abtoPhone.isVideoCall());
        intent.putExtra("incoming", isCallResponding);
        intent.putExtra("call_id", callId);
        intent.putExtra("remote_contact", activeRemoteContact);

        return intent;
    }

    /**
     * Builds the intent from the current call fields and starts the call service; the radio button
     * handler is the only caller.
     */
    private synchronized void startAV(boolean isCallResponding) {
        Intent intent = prepareIntent(isCallResponding);
        LaterPassOnboard.this.startService(intent);
    }
}

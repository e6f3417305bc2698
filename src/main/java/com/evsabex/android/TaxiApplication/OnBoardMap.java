/*
 * Shows a passenger's ride in progress on a map and keeps its trip figures up to date. onCreate
 * works out the route endpoints from the launching intent or from saved preferences copied into
 * Constant, then starts connectAsyncTask, which draws the route, reads the total distance and only
 * then creates the handler that drives polling. Each poll runs mRunnable, which starts GetOnboard
 * to fetch the trip figures and driver position; GetOnboard then starts getmodifyTripStatus, which
 * either opens DestinationReached when the status is 5 or posts the next tick five seconds later.
 * Ride details are shared through static fields of Constant and the app's private preferences, and
 * the radio button places a call through the phone object and hands it to CallHandelingService.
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

public class OnBoardMap extends FragmentActivity {

    ConnectionDetector cd;
    LocationUpdateService gps;
    PendingIntent pi;
    /**
     * fromlatss and fromlongss hold the pickup point as received; fromlat/fromlong and
     * tolat/tolong are the route's start and end, whose order depends on the ride type handled in
     * onCreate.
     */
    public String driverid, fromlat, fromlong, fromlatss, fromlongss, tolat, tolong;
    String Fare, type, distance,str="";
    /**
     * Copies of the route endpoints, used by the distance matrix fallback in
     * connectAsyncTask.onPostExecute.
     */
    String miscurlat="",miscurlng="",misdeslat="",misdeslng="";
    double destReached;
    /**
     * Created only once the total distance is known; while it is null the status poll cannot post
     * its next tick, and onDestroy sets it back to null.
     */
    private Handler mHandler;
    /**
     * Created on the first successful poll and moved on later ones, so the driver has a single
     * marker.
     */
    Marker driverMarker;
    TextView txtspeed, txtFare1, txtCurTime, txtdistRem;
    Double lat, lng;
    Polyline polyline;
    LatLngBounds.Builder builder;
    LatLngBounds bounds;
    CameraUpdate cu;
    private GoogleMap googleMap;
    private AbtoPhone abtoPhone;
    private String activeRemoteContact;
    private LatLng curloc;
    /**
     * Id of the active call as read right after startCall, passed on to CallHandelingService.
     */
    int callId;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.on_board_map);
        BugSenseHandler.initAndStartSession(OnBoardMap.this, "YOUR_BUGSENSE_API_KEY");
        // The phone object comes from the application, which must be an AbtoApplication or this
        // cast throws.
        abtoPhone = ((AbtoApplication) getApplication()).getAbtoPhone();
        ((TextView) findViewById(R.id.txtheader)).setText("Ride");
        findViewById(R.id.btnModify).setVisibility(View.VISIBLE);
        cd = new ConnectionDetector(this);
        txtCurTime = (TextView) findViewById(R.id.txtCurTime);
        txtdistRem = (TextView) findViewById(R.id.txtdistRem);
        txtspeed = (TextView) findViewById(R.id.txtspeed);
        txtFare1 = (TextView) findViewById(R.id.txtFare1);
        gps = new LocationUpdateService(OnBoardMap.this);

        Intent extra = getIntent();
        builder = new LatLngBounds.Builder();
        SharedPreferences prefs = getSharedPreferences(
				"com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		SharedPreferences.Editor edits = prefs.edit();
		// The in-progress status is committed before any saved status is read, so the status read
		// in the else branch below is "2".
		edits.putString("COM_NOW_PASS_RIDE_STATUS", "2");
		edits.commit();
        // A launch carrying FROM takes the ride type, driver id and pickup point from the intent;
        // without it, the ride is rebuilt from preferences.
        if (extra.hasExtra("FROM")) {
            type = extra.getStringExtra("type");
            driverid = extra.getStringExtra("driverid");
            fromlatss = extra.getStringExtra("frlat");
            fromlongss = extra.getStringExtra("frlong");
            // When Constant has no origin or destination, they are reloaded from preferences
            // together with the other ride fields.
            if (Constant.destination.equals("") || Constant.origin.equals("")) {
                SharedPreferences pref = getSharedPreferences(
						"com.evsabex.android.TaxiApplication", MODE_PRIVATE);
                String origin = pref.getString("COM_NOW_PASS_ORIGIN", "");
                String destination = pref.getString("COM_NOW_PASS_DESTINATION",
						"");
                String fare = pref.getString("COM_NOW_PASS_FARE", "");
                String Cmpny_RadioId = pref.getString(
						"COM_NOW_PASS_COMPANY_RAD_ID", "");
                int bookingID = pref.getInt("COM_NOW_PASS_BOOKING_ID", 0);
                // These locals shadow the fields of the same names, so the field driverid keeps
                // the intent's value and only Constant.driverid takes the saved one.
                String driverid = pref.getString("COM_NOW_PASS_DRIVER_ID", "");
                String fromlat = pref.getString("COM_NOW_PASS_FROM_LAT", "");
                String fromlong = pref.getString("COM_NOW_PASS_FROM_LNG", "");
                Constant.origin = origin;
                Constant.fare = fare;
                Constant.destination = destination;
                Constant.Cmpny_RadioId = Cmpny_RadioId;
                Constant.bookingID = bookingID;
                Constant.driverid = driverid;
                fromlatss = fromlat;
                fromlongss = fromlong;
            }
        } else {
            SharedPreferences pref = getSharedPreferences(
					"com.evsabex.android.TaxiApplication", MODE_PRIVATE);
            String origin = pref.getString("COM_NOW_PASS_ORIGIN", "");
            String destination = pref.getString("COM_NOW_PASS_DESTINATION", "");
            String fare = pref.getString("COM_NOW_PASS_FARE", "");
            String Cmpny_RadioId = pref.getString(
					"COM_NOW_PASS_COMPANY_RAD_ID", "");
            int bookingID = pref.getInt("COM_NOW_PASS_BOOKING_ID", 0);
            String driverid = pref.getString("COM_NOW_PASS_DRIVER_ID", "");
            String fromlat = pref.getString("COM_NOW_PASS_FROM_LAT", "");
            String fromlong = pref.getString("COM_NOW_PASS_FROM_LNG", "");
            String type = pref.getString("COM_NOW_PASS_TYPE", "");
            String status = pref.getString("COM_NOW_PASS_RIDE_STATUS", "");

            // With the status set to "2" above, the restore depends on a saved pickup latitude;
            // without one, Constant keeps what it held and type stays null.
            if (fromlat != null && !fromlat.equals("") && status.equals("2")) {
                Constant.origin = origin;
                Constant.fare = fare;
                Constant.destination = destination;
                Constant.Cmpny_RadioId = Cmpny_RadioId;
                Constant.bookingID = bookingID;
                Constant.driverid = driverid;
                this.type=type;
                fromlatss = fromlat;
                fromlongss = fromlong;
            }
        }
        // Fare keeps the fare at launch; the fare text view is later overwritten by each poll.
        Fare = Constant.fare;
        // A fare of "0" is shown with the same text as a fare that already reads "On Actual
        // Basis".
        if (Constant.fare.equals("0") || (Constant.fare.equals("On Actual Basis"))) {
            txtFare1.setText("On Actual Basis");
        } else {
            txtFare1.setText(Fare);
        }

        // Constant.destination holds "lat,lng"; for "12.97,77.59", des[0] is "12.97" and des[1] is
        // "77.59". A value without a comma makes des[1] throw inside the try below, so no route is
        // fetched and polling never starts.
        String des[] = Constant.destination.split(",");
        // type is null when no saved ride matched; that counts as neither of these kinds.
        // The | operator evaluates both comparisons.
        if ("location".equals(this.type) | "NewJourney".equals(this.type)) {
            try {

                // Pickup-to-destination: the route runs from the pickup point to the first two
                // fields of the destination.
                fromlat = fromlatss;
                fromlong = fromlongss;
                tolat = des[0];
                tolong = des[1];
                String url = CommonClass.makeURL(
						Double.parseDouble(fromlat),
						Double.parseDouble(fromlong),
						Double.parseDouble(tolat), Double.parseDouble(tolong));
                miscurlat=""+fromlat;
                miscurlng=""+fromlong;
                misdeslat=""+tolat;
                misdeslng=""+tolong;
                // The same endpoints are published in Constant for other code to read.
                Constant.misfromlat=""+fromlat;
                Constant.misfromlng=""+fromlong;
                Constant.destlat=""+tolat;
                Constant.destlng=""+tolong;
                // The route task draws the path and, once it has the total distance, starts
                // polling.
                connectAsyncTask urlDirections = new connectAsyncTask(url);
                urlDirections.execute();
            }catch (NullPointerException ex) {
                    ex.printStackTrace();
            } catch (RejectedExecutionException ex) {
                    ex.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            try{
                // Other ride types route from the saved origin to the pickup point, so the pickup
                // becomes the end of the route.
                String org[] = Constant.origin.split(",");
                tolat = fromlatss;
                tolong = fromlongss;
                fromlat = org[0];
                fromlong = org[1];

                String url = CommonClass.makeURL(
						Double.parseDouble(fromlat),
						Double.parseDouble(fromlong),
						Double.parseDouble(tolat), Double.parseDouble(tolong));
                miscurlat=""+fromlat;
                miscurlng=""+fromlong;
                misdeslat=""+tolat;
                misdeslng=""+tolong;
                Constant.misfromlat=""+fromlat;
                Constant.misfromlng=""+fromlong;
                Constant.destlat=""+tolat;
                Constant.destlng=""+tolong;
                connectAsyncTask urlDirections = new connectAsyncTask(url);
                urlDirections.execute();
            } catch (NullPointerException ex) {

                    ex.printStackTrace();

            } catch (RejectedExecutionException ex) {
                    ex.printStackTrace();

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        findViewById(R.id.btnModify).setOnClickListener(
				new View.OnClickListener() {

                    @Override
					public void onClick(View v) {
                        // Opens plan selection with the current fare and the driver id taken from
                        // the intent.
                        Intent plan = new Intent(OnBoardMap.this, SelectPlan.class);
                        plan.putExtra("fare", "" + Constant.fare);
                        plan.putExtra("driverid", driverid);
                        startActivity(plan);
                    }
                });

        findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {

            @Override
			public void onClick(View v) {
                // Sends the user to the home screen without finishing this activity, so the ride
                // screen and its pending polls stay alive.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        });

        findViewById(R.id.reached).setOnClickListener(
				new View.OnClickListener() {

                    @Override
					public void onClick(View v) {
                        SharedPreferences prefs = getSharedPreferences(
								"com.evsabex.android.TaxiApplication",
								MODE_PRIVATE);
                        SharedPreferences.Editor edits = prefs.edit();
                        // Saving type "now" makes a later launch without FROM take the
                        // origin-to-pickup branch.
                        edits.putString("COM_NOW_PASS_TYPE", "now");
                        edits.commit();
                        // Polling is stopped before leaving so no tick fires after finish, and the
                        // shared distance tracking flag is cleared.
                        if (mHandler != null) {
                            mHandler.removeCallbacks(mRunnable);
                            Constant.distanceTracker = "";
                        }
                        Intent in = new Intent(OnBoardMap.this, DestinationReached.class);
                        in.putExtra("type", "now");
                        startActivity(in);
                        finish();
                    }
                });
        findViewById(R.id.radio).setOnClickListener(
				new View.OnClickListener() {
                    @Override
					public void onClick(View v) {
                        // A call needs a company radio id; without one only a toast is shown.
                        if (Constant.Cmpny_RadioId != null && !Constant.Cmpny_RadioId.equals("")) {
                            try {
                                abtoPhone.startCall("" + Constant.Cmpny_RadioId, SaveSharedPreference.getACC_ID(OnBoardMap.this));
                                // The call id and the remote contact are captured before startAV
                                // so that prepareIntent can pass them to the call service.
                                callId = abtoPhone.getActiveCallId();
                                // The contact takes the form <sip:ID@host>, built from the radio
                                // id.
                                activeRemoteContact = String.format("<sip:%1$s@%2$s>", "" + Constant.Cmpny_RadioId, "sip.example");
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
                        } else {
                            Toast.makeText(OnBoardMap.this, "Problem in connecting with company", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Map setup failures are caught here; later map calls then fail inside their own try
        // blocks.
        try{
            initilizeMap();
        }catch(Exception e){
            e.printStackTrace();
        }
        // The mail request is sent only for company type 2.
        if (SaveSharedPreference.getCompanyType(OnBoardMap.this) == 2) {
            new SendEmail().execute();
        }
    }
    /**
     * Posts a mail request for the current booking; the reply is only printed, and every exception
     * is caught and printed.
     */
    public class SendEmail extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("task", "sendmaillovedonce");
                map.put("bookId", "" + Constant.bookingID);
                map.put("cType", "2");
                String str = HttpUtils.doPost(map, Constant.REGISTER_API);
                System.out.println("" + str);
            }catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed, so the ride screen is left only through its buttons or the trip
        // status poll.
        Toast.makeText(OnBoardMap.this, "Back pressed is disable", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retries map setup if it failed earlier; a map already obtained is left as is.
        initilizeMap();
    }

    /** A closed ride screen polls no more: the tick in flight finds no handler to post the next one. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
    }

    /**
     * Obtains the map from the fragment once; getMap can return null, in which case a toast is
     * shown and googleMap stays null for the next attempt.
     */
    private void initilizeMap() {
        if (googleMap == null) {
            SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            googleMap = fm.getMap();

            if (googleMap == null) {
                Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
            } else {
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(true);
            }
        }
    }

    /**
     * Parses a directions response and draws the first route's overview polyline in blue. An empty
     * routes array or a missing field throws and is caught, so nothing is drawn. Each segment adds
     * both of its endpoints, so inner points appear twice in the options, and the camera is
     * animated to each segment's start at zoom 10, the last request targeting the second-to-last
     * point. With fewer than two decoded points the loop does not run and an empty polyline is
     * added.
     */
    public void drawPath(String result) {

        try {
            // Tranform the string into a json object
            final JSONObject json = new JSONObject(result);
            JSONArray routeArray = json.getJSONArray("routes");
            JSONObject routes = routeArray.getJSONObject(0);
            JSONObject overviewPolylines = routes
                    .getJSONObject("overview_polyline");
            String encodedString = overviewPolylines.getString("points");
            List<LatLng> list = decodePoly(encodedString);
            int length = list.size();
            int checkpointsize = length / 5;
            int i = 1;
            PolylineOptions polyoption = new PolylineOptions();
            for (int z = 0; z < list.size() - 1; z++) {
                LatLng src = list.get(z);
                LatLng dest = list.get(z + 1);
                if(z==checkpointsize*i){
                    i++;
                }

                polyoption
                        .add(new LatLng(src.latitude, src.longitude),
								new LatLng(dest.latitude, dest.longitude))
                        .width(5).color(Color.BLUE).geodesic(true);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(src, 10));

            }
            polyline = googleMap.addPolyline(polyoption);
        }catch (JSONException e){
            e.printStackTrace();
        } catch (NullPointerException ex) {
			ex.printStackTrace();
		}catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Decodes an encoded polyline string into points. Each value is a run of characters, each
     * minus 63, carrying 5 bits with the low bits first, and 0x20 is set on every character but
     * the last; the lowest bit of the result marks a negative value. Latitude and longitude deltas
     * alternate and are summed, then divided by 1E5 to give degrees. An input that ends inside a
     * value makes charAt throw, which drawPath catches.
     */
    private List<LatLng> decodePoly(String encoded) {
        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // Example: 'A' is 65, giving 2, which is even, so the delta is 1; '@' gives 1, which
            // is odd, so the delta is ~0, that is -1.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : result >> 1);
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : result >> 1);
            lng += dlng;

            // A running total of 1 becomes 0.00001 degrees.
            LatLng p = new LatLng((((double) lat / 1E5)),
					(((double) lng / 1E5)));
            poly.add(p);
        }

        return poly;
    }

    /**
     * Fetches directions off the UI thread, then draws the route, reads the total distance, places
     * start and end markers and starts polling.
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
            // A dialog that touches outside cannot dismiss covers the screen while the route
            // loads.
            progressDialog = new ProgressDialog(OnBoardMap.this);
            progressDialog.setMessage("Fetching route, Please wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            // If a fetch throws, the rest is skipped: json stays empty, so drawPath catches the
            // parse failure, and legs stays null, which sends onPostExecute to its fallback.
            String json="";
            try{
                routeParser jParser = new routeParser();
                json = jParser.getJSONFromUrl(url);
                // The same URL again, for the first leg's distance.
                legs = HttpUtils.doGet(url);
            }catch(RejectedExecutionException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;
        }

        /**
         * Runs on the UI thread, with the leg distance fetched in doInBackground; the fallback asks
         * the network from a thread of its own.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                progressDialog.hide();
                if (result != null) {
                    drawPath(result);
                }
                progressDialog.dismiss();
                // Parsing legs throws when it is null or has no routes, which leads to the
                // fallback in the catch.
                JSONObject js = new JSONObject(legs);
                JSONArray jr = js.getJSONArray("routes");
                // Only the first leg of the first route gives the total distance. Its "value"
                // field (metres) is stored in km as misTotalDis, and its "text" field is shown.
                JSONObject jss = jr.getJSONObject(0);
                JSONArray jrr = jss.getJSONArray("legs");
                JSONObject jsss = jrr.getJSONObject(0);
                JSONObject dis = jsss.getJSONObject("distance");
                long totdis;
                distance = HttpUtils.getValueFromJObj(dis, "text");
                Log.e("distance", distance.replace("km", ""));
                // For a value of 12345 metres, misTotalDis becomes "12.345".
                totdis = dis.getLong("value");
                ((TextView) findViewById(R.id.txtTotaldist)).setText(distance + "KM");
                Constant.misTotalDis = "" + (totdis / 1000.0);

                // Start and end markers are placed only when the distance was read, since any
                // earlier failure jumps to the catch.
                googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(Double.parseDouble(fromlat), Double.parseDouble(fromlong))));

                googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(Double.parseDouble(tolat), Double.parseDouble(tolong))));

                Log.e("TestLoca1", "Latitude" + fromlat + "LongiTude" + fromlong);
                // Polling starts here, five seconds after the route is ready, on a handler bound
                // to the UI thread.
                mHandler = new Handler();
                mHandler.postDelayed(mRunnable, 5000);
            } catch (final Exception e) {
                e.printStackTrace();
                // Fall back to the distance matrix service for the total distance
                new Thread(new Runnable() { public void run() {
                try {
                    String distss, res = "";
                    // The query uses the endpoint copies saved in onCreate and asks for the
                    // driving distance.
                    res = HttpUtils.doGet("https://maps.googleapis.com/maps/api/distancematrix/json?origins=" + miscurlat + "," + miscurlng + "&destinations=" + misdeslat + "," + misdeslng + "&mode=driving&language=en-EN&sensor=false");
                    JSONObject jb = new JSONObject(res);
                    JSONArray rows = jb.optJSONArray("rows");
                    JSONObject row = rows.optJSONObject(0);
                    JSONArray elements = row.optJSONArray("elements");
                    JSONObject element = elements.optJSONObject(0);
                    JSONObject dist = element.optJSONObject("distance");
                    distss = dist.optString("text");
                    // Strips the unit from the text value, so "12.3 km" becomes 12.3, and turns
                    // metres into kilometres, so "850 m" becomes 0.85.
                    if (distss.contains("km")) {
                        distss = distss.replace(" km", "");
                    } else {
                        distss = "" + Double.parseDouble(distss.replace(" m", "")) / 1000;
                    }
                    double totalKm = Double.parseDouble(distss);
                    Constant.misTotalDis = "" + totalKm;
                    // The handler is created on the UI thread, so the first tick is posted from
                    // there; if the distance could not be read, polling is not started.
                    runOnUiThread(new Runnable() { public void run() {
                    mHandler = new Handler();
                    mHandler.postDelayed(mRunnable, 5000);
                    }});

                }catch (RejectedExecutionException|NumberFormatException|NullPointerException e1) {
                    e.printStackTrace();
                }catch (Exception e1) {
                    e.printStackTrace();
                }
                }}).start();
            }
        }
    }

    /**
     * One poll tick. When there is no connection the tick is skipped and the next one is posted.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
		@SuppressLint("SimpleDateFormat")
        public void run() {

            // The next tick is posted by getmodifyTripStatus at the end of the GetOnboard chain,
            // not here, so ticks are five seconds apart plus the time of the requests in between.
            if (cd.isConnectingToInternet()) {
                try {
                    new GetOnboard(driverid).execute();
                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mHandler.postDelayed(mRunnable, 5000);
            }
        }
    };


    /**
     * Each tick posts two requests, one for the trip figures and one for the driver's coordinates,
     * then updates the screen and hands over to getmodifyTripStatus.
     */
    public class GetOnboard extends AsyncTask<String, String, String> {
        String driverid, res = "",latLongRes="";
        Double lat, lng;
        LocationUpdateService gps = new LocationUpdateService(OnBoardMap.this);

        public GetOnboard(String driverid) {
            this.driverid = driverid;
        }

        @Override
        protected String doInBackground(String... params) {

             JSONObject jb;
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("task", "getonboardtracking");
                // The request uses Constant.driverid, not the id given to the constructor.
                map.put("driverid", Constant.driverid);

                res = HttpUtils.doPost(map, Constant.REGISTER_API);
                map = new HashMap<String, String>();
                map.put("task","getLatLong");
                map.put("userId",Constant.driverid);
                latLongRes=HttpUtils.doPost(map,Constant.REGISTER_API);
                jb=new JSONObject(latLongRes);
                // optDouble gives NaN for a missing key; if the coordinate request fails, lat and
                // lng stay null.
                lat=jb.optDouble("latitude");
                lng=jb.optDouble("longitude");



            }catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (NumberFormatException e){
                e.printStackTrace();
            }catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the tracking response is returned; the coordinates travel in the fields.
            return res;
        }

        @SuppressLint("InflateParams")
		@Override
        protected void onPostExecute(String result) {
            try {
                // Marks distance tracking as active in Constant; the reached button clears it.
                Constant.distanceTracker = "yes";
                JSONObject jb = new JSONObject(result);
                String fare;
                String waitinghours = HttpUtils.getValueFromJObj(jb, "waitingtime");
                ((TextView) findViewById(R.id.txtStandTime)).setText(waitinghours);
                String disRemain = HttpUtils.getValueFromJObj(jb, "distanceremaining");
                String speed = HttpUtils.getValueFromJObj(jb, "speed");
                fare = HttpUtils.getValueFromJObj(jb, "fare");
                txtFare1.setText(fare);
                // The polled fare replaces Constant.fare, which the modify button passes on.
                Constant.fare = fare;
                String totalDistance = HttpUtils.getValueFromJObj(jb, "totaldistance");
                ((TextView) findViewById(R.id.txtTotaldist)).setText(totalDistance + "KM");
                Constant.misTotalDis = "" + totalDistance;
                // A non-numeric speed, destReached or remaining distance throws here and skips
                // every update after it, the driver marker included, but the status check below
                // still runs.
                float tempspeed = Float.parseFloat(speed);
                String sdestReached = HttpUtils.getValueFromJObj(jb, "destReached");
                destReached = Double.parseDouble(sdestReached);
                float tempdisRemain = Float.parseFloat(disRemain);
                // Time left is remaining distance over speed: 6 remaining at speed 30 shows "0.2",
                // and a speed of zero shows "infinite".
                if (tempspeed == 0) {
                    txtCurTime.setText("infinite");
                } else {
                    txtCurTime.setText(""+tempdisRemain/tempspeed );
                }

                txtdistRem.setText(disRemain);
                txtspeed.setText("" + speed);
                // Unboxing null coordinates throws here, leaving the marker where it was.
                curloc = new LatLng(lat, lng);
                if (driverMarker == null) {
                    // The first position builds a custom marker view with the launcher icon and
                    // hidden text, rendered to a bitmap.
                    LayoutInflater mInflater = (LayoutInflater) getSystemService
							(Context.LAYOUT_INFLATER_SERVICE);
                    @SuppressLint("InflateParams") View marker = mInflater.inflate(R.layout.custom_marker_layout, null);
                    TextView numTxt = (TextView) marker.findViewById(R.id.txt_marker);
                    ImageView imgMarker = (ImageView) marker.findViewById(R.id.img_marker);
                    imgMarker.setImageBitmap(ImageLoader_HighQuality.drawableToBitmap(OnBoardMap.this, getResources().getDrawable(R.drawable.ic_launcher)));
                    imgMarker.setVisibility(View.VISIBLE);
                    numTxt.setVisibility(View.GONE);
                    driverMarker = googleMap.addMarker(new MarkerOptions()
                            .position(curloc)
                            .title("Driver")
                            .icon(BitmapDescriptorFactory.fromBitmap(CommonClass.createDrawableFromView(OnBoardMap.this,
							marker))));
                } else {
                    driverMarker.setPosition(curloc);
                }
                // Each tick re-centres the camera on the driver at zoom 14.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(curloc, 14));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Runs in its own try, so the status check and the next tick happen even when the
                // updates above failed.
                new getmodifyTripStatus().execute();
            }catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server for the booking's modify status and either ends the ride or schedules the
     * next tick.
     */
    public class getmodifyTripStatus extends AsyncTask<String, String, String> {
        String res = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("task", "getmodifyTripStatus");
                map.put("bookId", "" + Constant.bookingID);

                res = HttpUtils.doPost(map, Constant.REGISTER_API);

            }catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A reply that is not JSON throws here, and no next tick is posted.
                JSONObject jb = new JSONObject(result);
                // Status "5" ends the ride: polling is stopped and DestinationReached opens with
                // type "now", as the reached button does.
                if (HttpUtils.getValueFromJObj(jb, "modify_status").equals("5")) {
                    if(mHandler!=null){
                        mHandler.removeCallbacks(mRunnable);
                    }
                    Intent in = new Intent(OnBoardMap.this, DestinationReached.class);
                    in.putExtra("type", "now");
                    startActivity(in);
                    finish();

                } else {
                    // mHandler is null before the first route result and after the screen is closed.
                    // In that case the NullPointerException is caught and polling does not continue.
                    mHandler.postDelayed(mRunnable, 5000);
                }
            }catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bundles the call details for CallHandelingService: whether video is sent, the call
     * direction, the call id and the remote contact.
     */
    private synchronized Intent prepareIntent(boolean incoming) {
        Intent intent = new Intent(OnBoardMap.this, CallHandelingService.class);
        intent.putExtra("send_video", abtoPhone.isVideoCall());
        intent.putExtra("incoming", incoming);
        intent.putExtra("call_id", callId);
        intent.putExtra("remote_contact", activeRemoteContact);
        return intent;
    }

    /**
     * Starts the call service for the current call; this method and prepareIntent both lock on the
     * activity.
     */
    private synchronized void startAV(boolean incoming) {
        Intent intent = prepareIntent(incoming);
        startService(intent);
    }
}

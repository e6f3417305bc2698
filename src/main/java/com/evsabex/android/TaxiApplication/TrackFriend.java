/*
 * Shows one person's position on a map and keeps it current, with a search box to switch to
 * another person and a button to start a voice call to them. The person comes from intent extras:
 * latitude, longitude, name, user id and radio id. Once the map exists, a Timer runs MyTimerTask
 * every 11 seconds. Each run posts getLatLong to move the marker and, unless the starting screen
 * supplied its own lists, posts getFriendList to refresh the five parallel lists behind the search
 * suggestions. A search restarts this activity with the chosen entry's values, and the radio
 * button places a call and hands it to CallHandelingService.
 */
package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.ServiceAndAlarm.CallHandelingService;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.IconGenerator;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackFriend extends BackPressFragmentActivity {
    private GoogleMap googleMap;
    AutoCompleteTextView search;

    int userId;
    int posit;
    ArrayAdapter<String> adp;
    /**
     * arlat, arlang, arName, arId and radiolist are parallel lists: index i in each describes the
     * same person, and the search reads all five at one index.
     */
    ArrayList<Double> arlat=new ArrayList<Double>();
    ArrayList<Double> arlang=new ArrayList<Double>();
    ArrayList<String> arName =new ArrayList<String>();
    ArrayList<String> arId =new ArrayList<String>();
    ArrayList<String> radiolist =new ArrayList<String>();
    ArrayList<Marker> markerlist;
    ArrayList<LatLng> markerPoints;
    LatLngBounds.Builder builder;
    JSONArray jsonarr;
    JSONObject job1,job2;
    String UserID;
    LatLngBounds bounds;
    private double latitude;
    private double longitude;
String UserId;
    private String Place;
    Marker marker;
    Timer timer;
    MyTimerTask myTimerTask;
    ConnectionDetector cd;
    static boolean start=true;
    // for calling
    private String activeRemoteContact;
    private AbtoPhone abtoPhone;
    int callId;
    private String RadioId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.master_screen_home);
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

        cd=new ConnectionDetector(this);
        // for calling
        abtoPhone = ((AbtoApplication) this.getApplication()).getAbtoPhone();

        ((TextView) findViewById(R.id.txtheader)).setText("Friend Tracking");
        ((TextView) findViewById(R.id.radio)).setText("Radio Talk To Friend");
        findViewById(R.id.linearLayout1).setVisibility(View.GONE);
        search=(AutoCompleteTextView) findViewById(R.id.edtsearch);
        markerlist=new ArrayList<Marker>();
        // MasterScreenRoad and VehicleTracking pass their drivers or vehicles; these lists then stand in
        // place of the friends list.
        if (getIntent().hasExtra("arName")) {
            // A sender must supply all five lists with equal lengths and the same element types,
            // because the casts are unchecked and the search indexes each list with the same
            // position.
            arName = getIntent().getStringArrayListExtra("arName");
            arlat = (ArrayList<Double>) getIntent().getSerializableExtra("arlat");
            arlang = (ArrayList<Double>) getIntent().getSerializableExtra("arlang");
            arId = (ArrayList<String>) getIntent().getSerializableExtra("arId");
            radiolist = (ArrayList<String>) getIntent().getSerializableExtra("radiolist");
        }
        // The adapter shows suggestions from the arName list object itself, so getFriendList's
        // clear-and-add on that same list changes what is offered.
        adp=new ArrayAdapter<String>(TrackFriend.this, android.R.layout.simple_dropdown_item_1line, arName);
        // Initializing
        markerPoints = new ArrayList<LatLng>();
        builder = new LatLngBounds.Builder();

        // Suggestions appear after a single typed character.
        search.setThreshold(1);
        search.setAdapter(adp);


        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The match is exact and case-sensitive. If nothing matches, posit keeps its
                    // earlier value (0 on a fresh screen), so that entry is opened.
                    int x = arName.size();
                    for (int i = 0; i < x; i++) {
                        if (arName.get(i).equals(search.getText().toString())) {
                            posit = i;
                            break;
                        }
                    }
                    // The activity restarts itself with the extras it was given (the lists and
                    // VEHICLE flag of MasterScreenRoad or VehicleTracking) and the chosen friend's,
                    // then finishes, so the new instance re-reads them in centerMapOnMyLocation.
                    Intent in = new Intent(TrackFriend.this, TrackFriend.class).putExtras(getIntent());
                    // Bundle to pass the selected friend's data
                    Bundle b = new Bundle();
                    // With empty lists, get(0) throws IndexOutOfBoundsException, which the generic
                    // catch absorbs, and no new screen opens.
                    b.putDouble("lat", arlat.get(posit));
                    b.putDouble("long", arlang.get(posit));
                    b.putString("Name", arName.get(posit));
                    b.putString("USERID", arId.get(posit));
                    b.putString("radio", radiolist.get(posit));
                    in.putExtras(b);
                    System.out.println(arName.size());
                    startActivity(in);
                    finish();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        try {
            initilizeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.radio).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // RadioId is the "radio" extra of the friend shown.
                    abtoPhone.startCall(RadioId, SaveSharedPreference
                            .getACC_ID(TrackFriend.this));
                    // The call id is read right after startCall; prepareIntent passes it on to the
                    // service.
                    callId = abtoPhone.getActiveCallId();
                    activeRemoteContact = String.format("<sip:%1$s@%2$s>",
                            RadioId, "voip.example");
                    startAV(false);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                } catch (ExceptionInInitializerError e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();
        // initilizeMap does nothing once googleMap is set, so this only retries when onCreate got
        // no map. As a result, the timer is scheduled at most once per instance.
        initilizeMap();

    }


    /** The polls stop with the screen (a search, for one, finishes it and opens another). */
    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    private void initilizeMap() {
        if (googleMap == null) {
            SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            googleMap = fm.getMap();
            if (googleMap == null) {
                Toast.makeText(getApplicationContext(),
                        "Sorry! unable to create maps", Toast.LENGTH_SHORT)
                        .show();
            }
            if (googleMap != null) {
                googleMap.getUiSettings().setZoomControlsEnabled(false) ;
                googleMap.getUiSettings().setMapToolbarEnabled(true);

                // Centering, and with it the start of polling, happens only once a map exists;
                // without a map nothing is polled.
                centerMapOnMyLocation();
            }
        }
    }

    private void centerMapOnMyLocation() {
        Bundle b;


        b = getIntent().getExtras();

        try {
            // A missing key reads as 0.0. A null bundle throws NullPointerException, which is
            // caught, so no marker is added, yet the timer below is still scheduled.
            latitude = b.getDouble("lat");
            longitude = b.getDouble("long");
            Place = b.getString("Name");
            UserId = b.getString("USERID");
            RadioId =b.getString("radio");
            LatLng myLocation = new LatLng(latitude,
                    longitude);
            IconGenerator factory=new IconGenerator(this);
            factory.setStyle(IconGenerator.STYLE_BLUE);
            factory.makeIcon(Place);
            Bitmap icon=factory.makeIcon();
            MarkerOptions options=new MarkerOptions();
            options.position(myLocation);
            options.icon(BitmapDescriptorFactory.fromBitmap(icon));
            marker=googleMap.addMarker(options);
            // The first view uses zoom 16; position updates in getLatLong zoom to 18.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    myLocation, 16));

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        timer=new Timer();
        myTimerTask=new MyTimerTask();
        // The first run comes after 1 second and then repeats every 11 seconds on the Timer's own
        // background thread.
        timer.schedule(myTimerTask,1000,11000);


    }


    /**
     * Fetches the current user's tracking list and rebuilds the parallel lists used by the search.
     */
    private class getFriendList extends AsyncTask<String, String, String> {
        String res = "";

        @Override
        protected String doInBackground(String... param) {
            HashMap<String, String> map = new HashMap<String, String>();

            map.put("task", "getTrankingFriendsList");
            map.put("userId",""+ SaveSharedPreference.getUserId(TrackFriend.this));


            res = HttpUtils.doPost(map, Constant.REGISTER_API);




            return res;
        }

        protected void onPostExecute(String result) {
            try {
            if (markerlist.size()>0){
                    for (int l=0;l<markerlist.size();l++){
                        markerlist.get(l).remove();
                    }
            }
                // The reply is parsed before any list is cleared, so a null or unparseable reply
                // leaves the previous lists intact.
                job1 = new JSONObject(result);

                // Without a "fields" array this is null: the lists are cleared, then length()
                // throws and is caught, so the lists end up empty.
                jsonarr = job1.optJSONArray("fields");
                arlat.clear();
                arlang.clear();
                arName.clear();
                arId.clear();
                markerlist.clear();radiolist.clear();
                for (int i = 0; i < jsonarr.length(); i++) {
                    job2 = jsonarr.optJSONObject(i);
                    // optDouble gives NaN for a JSON null, the text "null", an empty or a
                    // non-numeric value: such a friend has no known location.
                    if (Double.isNaN(job2.optDouble("latitude")) || Double.isNaN(job2.optDouble("longitude"))){
                        // default position when the friend has no known location
                        arlat.add(28.61);
                        arlang.add(77.23);
                    }else {
                        arlat.add(job2.optDouble("latitude"));
                        arlang.add(job2.optDouble("longitude"));
                    }
                    radiolist.add(job2.optString("radio_talk_id"));
                     // Every friend gets a name, so the lists stay index-aligned. Role 5 is shown
                     // by plate number, the others by user name.
                     int role=job2.optInt("user_role");
                    if (role==3) {

                        arName.add(job2.optString("user_name"));

                    } else if (role==5){
                        arName.add(job2.optString("plate_number"));
                    }else if (role==2){
                        arName.add(job2.optString("user_name"));
                    }else {
                        arName.add(job2.optString("user_name"));
                    }
                    // This id becomes USERID when the entry is searched, and getLatLong then polls
                    // it.
                    arId.add(job2.optString("frnd_follw_userid"));
                }



            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
            // start is static, so it is shared by every TrackFriend instance in the process. This
            // extra poll is scheduled at most once until the process restarts, on the screen's
            // own timer so that it stops with the screen (a closed screen has none left).
            if (start && timer != null){
                 myTimerTask=new MyTimerTask();
                timer.schedule(myTimerTask,1000,11000);
                start=false;
            }







        }
    }
    /**
     * Fetches the latest position of the person shown and moves the marker and camera to it.
     */
    private class getLatLong extends AsyncTask<String, String, String> {
        String res = "";

        @Override
        protected String doInBackground(String... param) {
            HashMap<String, String> map = new HashMap<String, String>();

            map.put("task", "getLatLong");
            // If no USERID extra was given, the concatenation sends the text "null".
            map.put("userId",""+ UserId);


            res = HttpUtils.doPost(map, Constant.REGISTER_API);




            return res;
        }

        protected void onPostExecute(String result) {
        try {


                JSONObject jobj = new JSONObject(result);
                // optString returns "null" for a JSON null and "" for a missing key. An empty
                // value reaches parseDouble, throws NumberFormatException, is caught, and the
                // marker stays put.
                if (jobj.optString("latitude").equals("null")){
                    // The marker and camera are left where they were; only the fields are zeroed.
                    latitude=00;
                    longitude=00;

                }else{
                    latitude = Double.parseDouble(jobj.optString("latitude"));
                    longitude = Double.parseDouble(jobj.optString("longitude"));

                    // If centerMapOnMyLocation added no marker, marker is null here; the
                    // NullPointerException is caught and the camera does not move.
                    marker.setPosition(new LatLng(
                            latitude,
                            longitude));

                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(latitude,
                                    longitude), 18));

                }


        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }


        }

    }

    /**
     * Runs on the Timer thread and only queues the AsyncTasks, which do the network work and
     * update the map.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                // Ticks made while offline queue nothing and wait for the next period.
                if (cd.isConnectingToInternet()) {
                    new getLatLong().execute();
                    // When the starting screen passed its own lists, they are never overwritten by
                    // the friend list.
                    if (!getIntent().hasExtra("arName"))
                        new getFriendList().execute();

                }

            }catch (RejectedExecutionException e){
                // Thrown by execute when the AsyncTask executor refuses more work; that tick is
                // simply skipped.
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }


        }
    }
    // for calling
    private synchronized Intent prepareIntent(boolean incoming) {
        // Carries everything CallHandelingService needs about the call: the video flag, the
        // direction, the call id and the SIP contact built in the radio click handler.
        Intent intent = new Intent(this, CallHandelingService.class);
        intent.putExtra("send_video", abtoPhone.isVideoCall());
        intent.putExtra("incoming", incoming);
        intent.putExtra("call_id", callId);
        intent.putExtra("remote_contact", activeRemoteContact);
        return intent;
    }
    private synchronized void startAV(boolean incoming) {
        Intent intent = prepareIntent(incoming);
        // The service, not this activity, handles the call from here on.
        startService(intent);
    }
}

/*
 * Home menu screen that opens driver, vehicle, tracking and checkpoint screens, reports a duty
 * status to the register API, and rotates advertisement images chosen for the user's country.
 * onCreate loads the user id from preferences and, when online, starts GetAdd and a DutyExit with
 * status "0". The exit button sends status "1", and onRestart sends "0" again. GetAdd
 * reverse-geocodes the GPS position on a background thread, posts an advertisement request, and in
 * onPostExecute fills adList and schedules mRunnable on mHandler. mRunnable shares adList, count
 * and adImage with that method, showing one image per tick until removeCallbacks stops it.
 */
package com.evsabex.android.TaxiApplication.otherServices;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.BrandRegistration;
import com.evsabex.android.TaxiApplication.Company.CallDriver;
import com.evsabex.android.TaxiApplication.NonComDriverReg;
import com.evsabex.android.TaxiApplication.MasterScreenRoad;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.GPSTracker;
import com.evsabex.android.TaxiApplication.Util.ImageLoader;
import com.evsabex.android.TaxiApplication.VehicleTracking;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreen extends BackPressActivity
{

    /**
     * Created by the first ad load that returns at least one ad and null until then, which is why
     * onPause and the error path in GetAdd check it before use.
     */
    private Handler mHandler;
    /**
     * Replaced as a whole by each GetAdd result, with "img_path" and "urllink" in every entry;
     * mRunnable reads it by the index count.
     */
    ArrayList<HashMap<String, String>> adList;
    String urllink;
    ImageView adImage;
    GPSTracker gps;
    String Imagepath;
    ImageLoader imageLoader;
    /**
     * Index of the ad on screen; starting at -1 makes the first increment in mRunnable show entry
     * 0.
     */
    int count = -1;
    ConnectionDetector cd;
    /**
     * Set by loadPref and sent as text in every DutyExit request.
     */
    int userId;

    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.homescreen);
        BugSenseHandler.initAndStartSession(HomeScreen.this, "YOUR_BUGSENSE_API_KEY");
        cd = new ConnectionDetector(this);
        // loadPref runs before the tasks below start, so userId is already set when DutyExit
        // builds its request.
        loadPref();
        ((TextView) findViewById(R.id.txtheader)).setText("Home Screen");
        findViewById(R.id.Addcheckpoint).setVisibility(View.VISIBLE);
        // GetAdd reads gps on its background thread, so it must exist before the task starts
        // below.
        gps = new GPSTracker(HomeScreen.this);
        imageLoader = new ImageLoader(this);

        try
        {
            // When offline, both requests are skipped.
            if (cd.isConnectingToInternet())
            {

                new GetAdd().execute();
                // Status "0" is reported on entering this screen; the exit button reports "1".
                new DutyExit("0").execute();
            }
        } catch (RejectedExecutionException e)
        {
            e.printStackTrace();
        } catch (NullPointerException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        adImage = (ImageView) findViewById(R.id.homeAddImag);
        // Stays hidden until mRunnable shows the first ad.
        adImage.setVisibility(View.GONE);

        findViewById(R.id.CallDriver).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // CallVehicle opens the same activity without the "Driver" extra.
                Intent in = new Intent(HomeScreen.this, CallDriver.class);
                in.putExtra("Driver", true);
                startActivity(in);
            }
        });

        findViewById(R.id.AddDriver).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // NonComDriverReg and BrandRegistration are both given "back" and "others" extras.
                Intent in = new Intent(HomeScreen.this, NonComDriverReg.class);
                in.putExtra("Add", 1);
                in.putExtra("back", "back");
                in.putExtra("others", "others");
                startActivity(in);
            }
        });

        findViewById(R.id.AddVehicle).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent in = new Intent(HomeScreen.this, BrandRegistration.class);
                in.putExtra("ADDEXTRA", true);
                in.putExtra("others", "others");
                in.putExtra("back", "back");
                startActivity(in);
            }
        });

        findViewById(R.id.btntrackdriver).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent in = new Intent(HomeScreen.this, MasterScreenRoad.class);
                in.putExtra("OTHERS", true);
                startActivity(in);
            }
        });

        findViewById(R.id.Addcheckpoint).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent in = new Intent(HomeScreen.this, AddCheckupPoint.class);
                startActivity(in);
            }
        });

        findViewById(R.id.CallVehicle).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent in = new Intent(HomeScreen.this, CallDriver.class);
                startActivity(in);
            }
        });

        findViewById(R.id.TrackVehicle).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent in = new Intent(HomeScreen.this, VehicleTracking.class);
                in.putExtra("OTHERS", true);
                startActivity(in);
            }
        });

        findViewById(R.id.btncompExit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                try
                {
                    if (cd.isConnectingToInternet())
                    {
                        // The launcher's home screen is brought up first and the exit status is
                        // sent afterwards; this activity is not finished, so onRestart fires when
                        // the user comes back.
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                        new DutyExit("1").execute();
                    }
                } catch (RejectedExecutionException e)
                {
                    e.printStackTrace();
                } catch (NullPointerException e)
                {
                    e.printStackTrace();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Posts task "dutyexiststatus" with the given status and userId to the register API and
     * returns the response text.
     */
    public class DutyExit extends AsyncTask<String, String, String>
    {
        String res = "";
        String Status;

        public DutyExit(String status)
        {
            this.Status = status;
        }

        @Override
        protected String doInBackground(String... params)
        {
            HashMap<String, String> map = new HashMap<>();
            map.put("task", "dutyexiststatus");
            map.put("status", Status);
            map.put("userId", "" + userId);

            try
            {
                // On any exception res stays "", and that is returned.
                res = HttpUtils.doPost(map, Constant.REGISTER_API);

            } catch (RejectedExecutionException e)
            {
                e.printStackTrace();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            return res;
        }
    }

    protected void onResume()
    {
        // onResume also runs straight after onCreate, so a first launch starts two GetAdd tasks;
        // each result replaces adList, and there is still one rotation. Unlike onCreate, this call
        // does not check the connection.
        new GetAdd().execute();

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // The ads rotate again once onResume has fetched them.
        if (mHandler != null)
            mHandler.removeCallbacks(mRunnable);
        super.onPause();
    }

    protected void onRestart()
    {
        // Runs when the activity returns from being stopped, for example back from a child screen
        // or from the launcher after exit, and reports status "0" again.
        new DutyExit("0").execute();
        super.onRestart();
    }

    /**
     * Chooses a country for ad lookup from the device's location, then fetches the ad list and
     * starts the rotation on the UI thread.
     */
    public class GetAdd extends AsyncTask<String, String, String>
    {
        String state, Country;
        String res = "";

        @Override
        protected String doInBackground(String... params)
        {
            String lat = "" + gps.getLatitude();
            String lng = "" + gps.getLongitude();
            // Only the first geocode result is read; a status other than "OK" leaves Country null.
            String geocode = HttpUtils.doGet("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=true");
            try
            {
                JSONObject jsonObj = new JSONObject(geocode);
                if (jsonObj.getString("status").equalsIgnoreCase("OK"))
                {
                    JSONArray addressParts = jsonObj.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
                    for (int i = 0; i < addressParts.length(); i++)
                    {
                        JSONObject addressPart = addressParts.getJSONObject(i);
                        // Only the first entry of each component's "types" array is compared, and
                        // the country's "short_name" is kept.
                        if (addressPart.getJSONArray("types").getString(0).equals("country"))
                            Country = addressPart.optString("short_name");
                        if (state != null && Country != null)
                            break;
                    }
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            Log.e("countr", "" + Constant.countryCode);
            // The branch depends on the stored Constant.countryCode, not on the geocoded Country.
            // For "IN" the stored code and a stateId are sent, with an empty stateId when state is
            // null. For any other code the geocoded Country is sent.
            if (Constant.countryCode.equals("IN"))
            {
                HashMap<String, String> map = new HashMap<>();
                map.put("task", "getAdvertisement");
                map.put("country", "" + Constant.countryCode);
                if (state == null)
                    map.put("stateId", "");
                else
                    map.put("stateId", "" + state);
                res = HttpUtils.doPost(map, Constant.REGISTER_API);
            }
            else
            {
                HashMap<String, String> map = new HashMap<>();
                map.put("task", "getAdvertisement");
                map.put("country",Country);
                res = HttpUtils.doPost(map, Constant.REGISTER_API);
            }

            return res;
        }

        protected void onPostExecute(String result)
        {
            try
            {
                // Expects a JSON object with a "fields" array of ads. If "fields" is not an array
                // this throws, and the catch block below checks for the no-ads reply.
                JSONArray ads = new JSONObject(result).getJSONArray("fields");
                adList = new ArrayList<>();
                for (int i = 0; i < ads.length(); i++)
                {
                    JSONObject ad = ads.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("img_path", ad.optString("img_path"));
                    map.put("urllink", ad.optString("urllink"));
                    adList.add(map);
                }
                
                // An empty list leaves any running rotation and the current image as they are.
                if (adList.size() > 0)
                {
                    if (mHandler == null)
                        mHandler = new Handler();
                    // The first ad appears after 1 second, and later ones every 10 seconds. Each
                    // load restarts the one rotation rather than adding another.
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.postDelayed(mRunnable, 1000);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                try
                {
                    // A "fields" value of "0" means there are no ads, and the image is hidden and
                    // the rotation stopped. That only happens when mHandler exists, that is, when
                    // an earlier load had ads.
                    if (new JSONObject(result).optString("fields").equals("0"))
                        if (mHandler != null)
                        {
                            mHandler.removeCallbacks(mRunnable);
                            adImage.setVisibility(View.GONE);
                        }
                } catch (Exception e2)
                {
                    e2.printStackTrace();
                }
            }
        }
    }

    // Cycles through the advertisement images, showing each for 10 seconds
    private Runnable mRunnable = new Runnable()
    {
        public void run()
        {
            count++;
            // Wraps the index: with 3 ads, count runs 0, 1, 2, and the tick that makes it 3 resets
            // it to 0.
            if (count == adList.size())
                count = 0;

            if (!adList.isEmpty())
                if (count < adList.size())
                {
                    // The image URL is the Constant.ADD prefix followed by the ad's "img_path".
                    String path = Constant.ADD + adList.get(count).get("img_path");
                    adImage.setVisibility(View.VISIBLE);
                    imageLoader.DisplayImage(path, adImage);
                    // The runnable re-posts itself, so it keeps rotating until removeCallbacks
                    // stops it: a new list of ads, or onPause.
                    mHandler.postDelayed(mRunnable, 10000);
                }
        }
    };

    @Override
    public void onBackPressed()
    {
        // Back does not leave this screen; it only shows a toast, and the exit button is the way
        // out.
        Toast.makeText(HomeScreen.this, "Press Exit to Close the GuideHelp", Toast.LENGTH_SHORT).show();

    }

    private void loadPref()
    {
        // Reads the app's private preference file, where "userid" is stored as an int.
        SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
        // The default is 0 when no "userid" has been saved under this preference file.
        userId = pref.getInt("userid", 0);
        Log.e("Prefrence Value", "" + userId);
    }
}

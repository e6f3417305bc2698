/*
 * Shows a driver an incoming ride request parsed from the JSON in the "details" intent extra and
 * gives them about sixty seconds to accept or reject it. Three things can end the screen: a
 * CountDownTimer that returns to DriverHome when it runs out, the mrun poll that does the same
 * once Constant.gcmNotificationMessage becomes "yes", and the accept or reject buttons. Both
 * buttons stop the timer and the poll before posting to Constant.REGISTER_API through an
 * AsyncTask. Trip values are kept in the activity's fields and copied into static Constant fields,
 * which the accept task writes to shared preferences before opening PickupDetails.
 */
package com.evsabex.android.TaxiApplication.Driver;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.Util.TaxiDb;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingRequest extends BackPressActivity {
    String Details,mode,price, no_pass, name, mobNo, email, capacity,brandName, Message, payment, paymenttype,destination,origin;
    TextView DestinationAdd, amount,totaldis, noOfpass;
    String pickupAddr,amnt,kilmeter,vehicleId,driverid,vehicltype;
    /**
     * Milliseconds left as reported by the latest timer tick. It starts at 0, so the buttons' time
     * check passes until the first tick sets it.
     */
    long count = 0;
    CountDownTimer timer = null;
    ConnectionDetector cd;
    String dropaddress,distance,passid,imgpath,company_user_id,waitingfare;
    JSONObject jobpass;
    /**
     * Static, so the accept task can cancel notifications through it. It is assigned in onCreate
     * before any task can run.
     */
    static NotificationManager notificationManager;
    JSONObject job;
    int basic,fare;
    String ids;
    private Handler mhandler;
    TaxiDb db;
    Handler updateBarHandler;
    JSONArray jarray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_request);
        BugSenseHandler.initAndStartSession(BookingRequest.this, "BUGSENSE_API_KEY");
        cd = new ConnectionDetector(this);
        TextView head = (TextView) findViewById(R.id.txtheader);
        head.setText("Passenger Ride Request");
        initializeView();

        // Details must hold the request JSON. If it is missing or cannot be parsed, the catch
        // below leaves every text view and trip field set from job unset.
        Details = getIntent().getStringExtra("details");
        Intent in = getIntent();
         if(in!=null){
          ids = getIntent().getStringExtra("ids");
         }
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mhandler = new Handler();
        // The first poll runs one second after this call. By then onCreate has finished, so timer
        // is already assigned when mrun calls cancel on it.
        mhandler.postDelayed(mrun, 1000);
        try {
            job = new JSONObject(Details);

            // Only a "nonmeter" fareMethod shows the server's price. Any other value, including a
            // missing one, puts the text "ON ACTUAL BASIS" in amnt, and AcceptDriver posts that
            // text as price and passes it on as amount.
            if (job.optString("fareMethod").equals("nonmeter")){
                amnt = job.optString("price");
            }else{
                amnt = "ON ACTUAL BASIS";
            }
            dropaddress = job.optString("drop_address");
            distance = job.optString("distance");
            no_pass = job.optString("passenger_capacity");
            pickupAddr = job.optString("pickup_address");
            capacity = job.optString("passenger_capacity");
            vehicltype = job.optString("vehicleTypeName");
            brandName = job.optString("brand_name");
            vehicleId = job.optString("vehicleId");
            driverid = job.optString("driverid");
            passid = job.optString("passId");
            mode = job.optString("mode");
            origin = job.optString("origin");
            payment = job.optString("paymentMethod");
            // optInt yields 0 when basic or fare is absent or not numeric, and those zeros are
            // what get posted and saved.
            basic = job.optInt("basic");
            fare = job.optInt("fare");
            kilmeter = job.optString("kilmeter");
            waitingfare = job.optString("waitingfare");
            paymenttype = job.optString("paymenttype");
            // These static Constant values outlive the activity. AcceptDriver copies them into
            // preferences only after a successful accept.
            Constant.waitingfare = job.optString("waitingfare");
            Constant.passDrivId = passid;
            company_user_id = job.optString("company_userid");
            destination = job.optString("destination");
            Constant.destination = destination;
            Constant.origin = origin;
            Constant.RadioId = job.optString("radio_talk_id");
            Constant.Cmpny_RadioId = job.optString("company_radio_talk_id");

            // payment_type is saved before the driver decides, so each request shown overwrites
            // it, whether it is later accepted or not.
            SharedPreferences pref = this.getSharedPreferences("com.evsabex.android.TaxiApplication",
                    MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("payment_type",payment);
            edit.commit();
             name = job.optString("user_name");
             mobNo = job.optString("user_mobile_number");
             email = job.optString("user_email");
             imgpath = job.optString("image_path");
            // Html.fromHtml colours only the label black. For example, a price of 250 shows as
            // "Amount: RS 250".
            String str = "<font color=#000000>Amount: </font>RS " + amnt;
            amount.setText(Html.fromHtml(str));
            str = "<font color=#000000>Address: </font>" + dropaddress;
            DestinationAdd.setText(Html.fromHtml(str));
            // Float.parseFloat throws on an empty or non-numeric distance, which jumps to the
            // catch and leaves the distance and passenger-count text unset. A distance of "12.5"
            // renders as 12.5km.
            float dis = Float.parseFloat(distance);
            str = "<font color=#000000>Total Approximate Distance" + '\n' + "</font>" + dis + "km";
            totaldis.setText(Html.fromHtml(str));
            str = "<font color=#000000>No Of Passenger: </font>" + no_pass;
            noOfpass.setText(Html.fromHtml(str));
        } catch (Exception e) {

            e.printStackTrace();
        }


        findViewById(R.id.btnAgree).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap is honoured only while count is at or below 60000 ms. Without a connection
                // the tap does nothing and the timer keeps running.
                if (count <= 60000) {
                    try {
                        if (cd.isConnectingToInternet()) {
                            // Stopping the timer and the poll first keeps onFinish or mrun from
                            // leaving the screen while the request is in flight.
                            timer.cancel();
                            mhandler.removeCallbacks(mrun);
                            // Clearing the shared flag keeps the poll of a later request screen
                            // from acting on a leftover value.
                            Constant.gcmNotificationMessage = "";
                            new AcceptDriver().execute();
                        }
                    }catch (RejectedExecutionException e){
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "YOUR ACCEPTANCE TIME ELAPSED", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // A total of 60010 ms with 1000 ms ticks gives about sixty one-second ticks. onTick only
        // records the remaining time.
        timer = new CountDownTimer(60010, 1000) {
            @Override
            public void onTick(long l) {

                count = l;

            }

            @Override
            public void onFinish() {

                // Same teardown as the buttons use: stop the poll, clear the flag, go to
                // DriverHome and close this screen, without posting anything to the server.
                timer.cancel();
                mhandler.removeCallbacks(mrun);
                Constant.gcmNotificationMessage = "";
                Intent ints = new Intent(BookingRequest.this,DriverHome.class);
                startActivity(ints);
                finish();
                Toast.makeText(getApplicationContext(), "YOUR ACCEPTANCE TIME ELAPSED", Toast.LENGTH_SHORT).show();
            }
        }.start();

        findViewById(R.id.btnDissagree).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirrors the accept button's checks and teardown, but starts RejectDriver
                // instead.
                if (count <= 60000) {
                    try {
                        if (cd.isConnectingToInternet()) {
                            timer.cancel();
                            mhandler.removeCallbacks(mrun);
                            Constant.gcmNotificationMessage = "";
                            new RejectDriver().execute();

                        }
                    }catch (RejectedExecutionException e){
                        e.printStackTrace();
                     }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "YOUR ACCEPTANCE TIME ELAPSED", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Must run before the JSON block in onCreate, which writes into these four views.
     */
    private void initializeView() {
        amount = (TextView) findViewById(R.id.textAmount);
        DestinationAdd = (TextView) findViewById(R.id.textDestination);
        totaldis = (TextView) findViewById(R.id.totaldis);
        noOfpass = (TextView) findViewById(R.id.textNoOfPass);

    }

    /**
     * Swallows back presses, so the screen ends only through a button, the timer or the poll.
     */
    @Override
    public void onBackPressed() {

        Toast.makeText(this, "Back pressed is disable", Toast.LENGTH_SHORT).show();
    }

    // Polls every second for the timeout push message and returns to the driver home screen when it arrives
    private Runnable mrun = new Runnable() {
        @Override
        public void run() {
            // Only the exact value "yes" ends the screen. Anything else schedules the next check
            // one second later, so the poll keeps running until a button, the timer or this branch
            // removes it.
            if (Constant.gcmNotificationMessage.equals("yes") && !Constant.gcmNotificationMessage.equals("")) {
                Intent ints = new Intent(BookingRequest.this,DriverHome.class);
                startActivity(ints);
                if (mhandler != null) {
                    mhandler.removeCallbacks(mrun);
                }
                Toast.makeText(getApplicationContext(),"YOUR ACCEPTANCE TIME ELAPSED",Toast.LENGTH_LONG).show();
                Constant.gcmNotificationMessage = "";
                // Cancelling the timer stops onFinish from also starting DriverHome later.
                timer.cancel();

                BookingRequest.this.finish();
            } else {
                mhandler.postDelayed(mrun, 1000);
            }
        }
    };

    /**
     * Posts the driverRejectsNotification task with the stored user id and the passenger id, then
     * closes this screen when the reply arrives.
     */
    class RejectDriver extends AsyncTask<String, Void, String> {
        String res = "";
        Dialog dialog = null;

        /**
         * The wait dialog cannot be cancelled or dismissed by touch, so the driver cannot act
         * while the request runs.
         */
        protected void onPreExecute() {
            dialog = new Dialog(BookingRequest.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.wait_dialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
            super.onPreExecute();
        }

        protected String doInBackground(String... aurl) {
            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("task", "driverRejectsNotification");
            pairs.put("driverId", "" + SaveSharedPreference.getUserId(BookingRequest.this));
            pairs.put("passangerId", passid);

            res = HttpUtils.doPost(pairs, Constant.REGISTER_API);
            dialog.dismiss();
            return res;
        }

        protected void onPostExecute(String result) {
            // Any reply containing the character "1" counts as success and returns to DriverHome
            // with CLEAR_TOP and SINGLE_TOP. With any other reply the screen still finishes,
            // leaving whatever activity lies beneath it.
            if(result.contains("1")){
                Toast.makeText(BookingRequest.this,"You Rejected your Request",Toast.LENGTH_SHORT).show();
                    Intent ints = new Intent(BookingRequest.this, DriverHome.class);
                    ints.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(ints);
                    mhandler.removeCallbacks(mrun);
                    Constant.gcmNotificationMessage = "";
                    dialog.dismiss();

                BookingRequest.this.finish();


            }
            BookingRequest.this.finish();
            if(dialog!=null) {

                dialog.dismiss();
            }
        }

    }


    /**
     * Posts the driverAcceptNotification task with the trip values parsed in onCreate.
     * waitingHours and acceptStatus are always sent as "1".
     */
    class AcceptDriver extends AsyncTask<String, Void, String> {
        String res = "";
        Dialog dialog = null;
        protected void onPreExecute() {
            dialog = new Dialog(BookingRequest.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.wait_dialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
            super.onPreExecute();
        }

        protected String doInBackground(String... aurl) {
            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("task", "driverAcceptNotification");
            pairs.put("passangerCount", capacity);
            pairs.put("vehicleMode", mode);
            pairs.put("pickupPlace", pickupAddr);
            pairs.put("dropPlace", dropaddress);
            pairs.put("vehicleType", vehicltype);
            pairs.put("brandNname",brandName);
            pairs.put("driver_user_id",""+driverid);
            pairs.put("passangerId",passid);
            pairs.put("waitingHours","1");
            pairs.put("acceptStatus","1");
            pairs.put("origin",origin);
            pairs.put("destination",destination);
            pairs.put("price",amnt);
            pairs.put("kilmeter",kilmeter);
            pairs.put("fare",""+fare);
            pairs.put("basic",""+basic);
            pairs.put("com_userId",""+company_user_id);
            pairs.put("payment",payment);
            pairs.put("vehicleId",vehicleId);
            pairs.put("waitingfare",waitingfare);
            pairs.put("userRole", "" + SaveSharedPreference.getUserRole(BookingRequest.this));
            // These static copies are set on the background thread before the post, so they hold
            // this request's values even if the server refuses it.
            Constant.pasBasic = basic;
            Constant.pasFare = fare;
            Constant.fare = amnt;

            res = HttpUtils.doPost(pairs, Constant.REGISTER_API);
            return res;
        }

        protected void onPostExecute(String result) {
            // When the reply contains "1", every booking notification recorded by TaxiDb is
            // cleared, the trip is saved and PickupDetails is opened.
            if (result.contains("1")) {
                Date date = Calendar.getInstance().getTime();
                DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                String today = formatter.format(date);
                db = TaxiDb.getInstance(BookingRequest.this);
                Cursor cs = db.getBookNowDetails();
                if (cs != null && cs.getCount() > 0) {
                    if (cs.moveToFirst()) {
                        do {
                            try {
                                // Column 1 holds a notification id as text. A row whose value is
                                // not an integer throws, is skipped by the catch and is not
                                // deleted.
                                String notif = cs.getString(1);
                                int notify_id = Integer.parseInt(notif);
                                notificationManager.cancel(notify_id);
                                db.deleatBookingids(notify_id);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } while (cs.moveToNext());
                    }
                }

                // The values are saved under COM_NOW_DRIV_* keys so they persist in preferences
                // after this activity ends, unlike the static Constant fields.
                SharedPreferences pref = BookingRequest.this.getSharedPreferences("com.evsabex.android.TaxiApplication",
                        MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("COM_NOW_DRIV_WAITING_FARE",Constant.waitingfare);
                edit.putString("COM_NOW_DRIV_PASS_ID",Constant.passDrivId);
                edit.putString("COM_NOW_DRIV_DESTINATION",Constant.destination);
                edit.putString("COM_NOW_DRIV_ORIGIN",Constant.origin);
                edit.putString("COM_NOW_DRIV_RADIO_ID",Constant.RadioId);
                edit.putString("COM_NOW_DRIV_COMPANY_RADIO_ID",Constant.Cmpny_RadioId);
                edit.putInt("COM_NOW_DRIV_PASS_BASIC",Constant.pasBasic);
                edit.putInt("COM_NOW_DRIV_PASS_FARE",Constant.pasFare);
                edit.putString("COM_NOW_DRIV_FARE",Constant.fare);
                edit.commit();

                Intent in = new Intent(BookingRequest.this, PickupDetails.class);
                in.putExtra("name",name);
                in.putExtra("mobno",mobNo);
                in.putExtra("email",email);
                in.putExtra("nopass",no_pass);
                in.putExtra("amount",amnt);
                in.putExtra("payment",payment);
                in.putExtra("pic",pickupAddr);
                in.putExtra("drop",dropaddress);
                // The pickup time is always the text "11:00". pickDate is the current day
                // formatted as dd/MM/yyyy with the US locale.
                in.putExtra("pictime","11:00");
                in.putExtra("pickDate",today);
                in.putExtra("image",imgpath);
                in.putExtra("origin",origin);
                startActivity(in);
                dialog.dismiss();
                mhandler.removeCallbacks(mrun);
                Constant.gcmNotificationMessage = "";
                BookingRequest.this.finish();

            } else {
                 // On any other reply only the dialog closes. The button has already stopped the
                 // timer and the poll, so the screen stays open with no timeout.
                 dialog.dismiss();
                
            }
            dialog.dismiss();
           

        }


    }
}

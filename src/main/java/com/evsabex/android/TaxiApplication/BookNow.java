/*
 * Collects a ride request (vehicle type, AC mode, passenger count, brand, payment method, pickup
 * and drop points) and looks up matching vehicles from the server. The two location buttons open
 * FindLocation, and onActivityResult stores the returned address and coordinates for pickup or
 * drop. The check button runs getData, turns the payment text into a numeric code, validates the
 * fields, then starts checkVehicle, which posts two queries to the same endpoint off the UI
 * thread. Its onPostExecute parses both replies into maps and merges them by plate number when
 * both carry vehicles. It rebuilds the JSON through CreateJsonRecords, stores it in
 * Constant.BookNow and opens VehicleSelection with it.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.Resource;
import com.evsabex.android.TaxiApplication.adapter.HintSpinnerAdapter;
import com.evsabex.android.TaxiApplication.adapter.PlacesAutoCompleteAdapter;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookNow extends BackPressActivity {
    /**
     * VehicleType stays empty until getData maps a known spinner position. paymentMethod first
     * holds the raw spinner text from getData, then the numeric code set in the click handler;
     * checkVehicle sends that code.
     */
    private String VehicleType = "", origin = "", destination = "", noofpassenger = "", paymentMethod,
            BrandName = "", payment = "";
    String plateNo = "";
    /**
     * Rebuilt in each onPostExecute from whichever vehicle list was chosen; it is null if
     * CreateJsonRecords is given a null list.
     */
    JSONArray records;
    private TextView from, To;
    /**
     * Filled from FindLocation results. Each stays 0.0 until a location is picked, so an unpicked
     * point is sent as "0.0,0.0".
     */
    private double fromlatitude, fromlongitude, tolatitude, tolongitude;
    /**
     * Display names of the ISO countries, in the order Locale.getISOCountries returns them; this
     * is the list the country dialog shows.
     */
    ArrayList<String> country;
    /**
     * Saved list position in the country dialog, read by loadPref so the dialog reopens on the
     * last choice.
     */
    private int spinnerIndex;
    /**
     * rideVehicles holds parsed bookRidenow entries, driverVehicles parsed bookRidenowDriver
     * entries, and finalList their merge by plate number. All three are recreated at the start of
     * each onPostExecute.
     */
    public ArrayList<HashMap<String, String>> rideVehicles, driverVehicles, finalList;
    Handler handler;
    boolean samePlateNo;
    private Context context = this;
    public static Context con = null;
    private Spinner acSpinner, typeofVeh, paymentSpin;
    private String MORETHANDAYSEARCH = "morethandaysearch";
    /**
     * Maps each display name in country back to its two-letter code, for example "Germany" to "DE"
     * under an English locale.
     */
    HashMap<String, String> pair;

    ConnectionDetector cd;
    private RequestBody requestBody;

    /**
     * loadPref runs before ShowDialog can read spinnerIndex. initializeView assigns the spinners
     * and text views that the click handlers below read, so it must come before any click.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.book_now);

        BugSenseHandler.initAndStartSession(BookNow.this,Constant.BugSenseID);
        con = this;
        cd = new ConnectionDetector(BookNow.this);
        TextView header = (TextView) (findViewById(R.id.txtheader));
        header.setText("Book a Ride Now");
        loadPref();
        country = new ArrayList<String>();
        // Resets the shared booking id to 0 each time this screen is created.
        Constant.bookingID = 0;
        initializeView();
        pair = new HashMap<String, String>();
        // If two codes ever shared a display name, pair would keep only the last code while
        // country would list the name twice.
        String[] locales = Locale.getISOCountries();
        for (String countryCode : locales) {
            Locale locale = new Locale("", countryCode);
            pair.put(locale.getDisplayCountry(), locale.getCountry());
            country.add(locale.getDisplayCountry());
        }
        findViewById(R.id.checkVehicle).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // When offline the click does nothing and shows no message.
                        if (cd.isConnectingToInternet()) {
                            // getData must run before the payment mapping below. It sets
                            // paymentMethod to the raw spinner text, so calling it afterwards
                            // would overwrite the numeric code.
                            getData();

                            payment = paymentSpin.getSelectedItem().toString();

                            // Cash becomes 1, Credit Card 2, PayPal 4, Meter 5 and Any 6, the same
                            // codes getPaymentMethod turns back into labels. Any other text, such
                            // as the "Payment Method*" prompt, leaves the raw text in
                            // paymentMethod, but validation below stops the request in that case.
                            if (payment.equals("Cash"))
                                paymentMethod = "1";
                            if (payment.equals("Meter"))
                                paymentMethod = "5";
                            if (payment.equals("Credit Card"))
                                paymentMethod = "2";
                            if (payment.equals("PayPal"))
                                paymentMethod = "4";
                            if (payment.equals("Any"))
                                paymentMethod = "6";
                            // One combined message appears only when every field is missing.
                            // Otherwise the chain reports the first missing field, in the order
                            // vehicle type, origin, destination, payment, passenger count. The
                            // passenger count is only checked for emptiness, not parsed as a
                            // number.
                            if (VehicleType.equals("")
                                    && from.getText().toString().equals("")
                                    && To.getText().toString().equals("")
                                    && payment.equals("Payment Method*")
                                    && noofpassenger.equals("")) {
                                Toast.makeText(BookNow.this,
                                        "Enter all Mandatory Field", Toast.LENGTH_SHORT).show();

                            } else if (VehicleType.equals("")) {
                                Toast.makeText(BookNow.this,
                                        "Enter VehicleType ", Toast.LENGTH_SHORT).show();

                            } else if (from.getText().toString().equals("")) {
                                Toast.makeText(BookNow.this,
                                        "Enter origin", Toast.LENGTH_SHORT).show();

                            } else if (To.getText().toString().equals("")) {
                                Toast.makeText(BookNow.this,
                                        "Enter destination", Toast.LENGTH_SHORT).show();

                            } else if (payment.equals("Payment Method*")) {
                                Toast.makeText(BookNow.this, "Enter payment",
                                        Toast.LENGTH_SHORT).show();

                            } else if (noofpassenger.equals("")) {
                                Toast.makeText(BookNow.this,
                                        "Enter noofpassenger", Toast.LENGTH_SHORT).show();

                            } else if (!VehicleType.equals("")
                                    && !from.getText().toString().equals("")
                                    && !To.getText().toString().equals("")
                                    && !payment.equals("Payment Method*")
                                    && !noofpassenger.equals("")) {

                                try {
                                    // Connectivity is checked again before the request. A new task
                                    // object is made on each click because an AsyncTask instance
                                    // can be executed only once.
                                    if (cd.isConnectingToInternet()) {
                                        new checkVehicle().execute();
                                    }
                                } catch (RejectedExecutionException ex) {
                                    ex.printStackTrace();

                                } catch (Exception ex) {
                                    ex.printStackTrace();

                                }
                            }
                        }

                    }
                });
        // Request code 1 marks the pickup point and 2 the drop point; onActivityResult routes the
        // result by this code.
        findViewById(R.id.fromfindlocation).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent in = new Intent(context, FindLocation.class);
                in.putExtra("NewJourney", false);

                if (cd.isConnectingToInternet()) {
                    startActivityForResult(in, 1);
                }
            }
        });
        findViewById(R.id.Tofindlocation).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent in = new Intent(context, FindLocation.class);
                in.putExtra("NewJourney", false);

                if (cd.isConnectingToInternet()) {
                    startActivityForResult(in, 2);
                }
            }
        });

    }

    /**
     * Binds the form views and gives each spinner a HintSpinnerAdapter. Only the type and payment
     * spinners get an initial selection at their adapter's getCount(), so the AC spinner starts at
     * position 0.
     */
    private void initializeView() {
        from = ((TextView) findViewById(R.id.fromfindlocation));
        To = ((TextView) findViewById(R.id.Tofindlocation));
        acSpinner = (Spinner) findViewById(R.id.acSpinner);
        typeofVeh = (Spinner) findViewById(R.id.spinTypeofVeh);
        paymentSpin = (Spinner) findViewById(R.id.paymentSpin);
        HintSpinnerAdapter typeofveh = new HintSpinnerAdapter(this, R.layout.spinner_layout, Resource.TypeOfVehicle);
        typeofVeh.setAdapter(typeofveh);
        typeofVeh.setSelection(typeofveh.getCount());
        // Besides "AC" and "NON AC" the list has a third, empty entry. That text is what
        // checkVehicle sends as "mode" when it is chosen.
        HintSpinnerAdapter AcAdapter = new HintSpinnerAdapter(this, R.layout.spinner_layout, new String[]{"AC", "NON AC", ""});
        acSpinner.setAdapter(AcAdapter);
        HintSpinnerAdapter paymentAdapter = new HintSpinnerAdapter(this, R.layout.spinner_layout, Resource.paymentMethod);
        paymentSpin.setAdapter(paymentAdapter);
        paymentSpin.setSelection(paymentAdapter.getCount());

    }

    /**
     * Request code 1 writes the pickup fields, and any other code writes the drop fields. If
     * FindLocation returns no intent, data is null and getStringExtra throws; the exception is
     * caught and logged, and both points stay unchanged. A missing coordinate extra reads as 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            final String address = data.getStringExtra("Address");
          
                if (address != null) {
                    if (requestCode == 1) {

                        fromlatitude = data.getDoubleExtra("LATITUDE", 0);
                        fromlongitude = data.getDoubleExtra("LONGITUDE", 0);
                        from.setText("" + address);
                    } else {
                        tolatitude = data.getDoubleExtra("LATITUDE", 0);
                        tolongitude = data.getDoubleExtra("LONGITUDE", 0);
                        To.setText("" + address);
                    }
                } else {
                    Toast.makeText(this, "Unable to Get Address", Toast.LENGTH_SHORT).show();
                }
         
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a modal country picker that cannot be dismissed by touch or back. Each selection is
     * saved at once to SharedPreferences as "CountryCode" and "SpinIndex" and copied to
     * PlacesAutoCompleteAdapter.countryCode; OK only closes the dialog.
     */
    private void ShowDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.country_dialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
        final Spinner spin = (Spinner) dialog.findViewById(R.id.countryspin);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, country);

        spin.setAdapter(adapter);
        // Reopens on the position saved by the last selection, or the first country if none was
        // saved.
        spin.setSelection(spinnerIndex);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                // The spinner items are exactly the keys of pair, so the lookup finds a code;
                // choosing "India" stores "IN".
                edit.putString("CountryCode", "" + pair.get("" + spin.getSelectedItem().toString()));
                edit.putInt("SpinIndex", position);
                // commit writes synchronously, so the saved values are in place before the
                // listener returns.
                edit.commit();

                PlacesAutoCompleteAdapter.countryCode = pair.get("" + spin.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        Button accept = (Button) dialog.findViewById(R.id.btnok);
        accept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();

            }
        });
    }

    /**
     * Reads only the saved country position, defaulting to 0 when nothing is stored.
     */
    private void loadPref() {
        SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);

        spinnerIndex = pref.getInt("SpinIndex", 0);

    }

    /**
     * Reads the form into the fields that checkVehicle sends. For example, a pickup at 12.5 and
     * 77.25 gives origin "12.5,77.25".
     */
    private void getData() {
        noofpassenger = ""
                + ((EditText) findViewById(R.id.noofpassenger)).getText().toString().trim();
        BrandName = "" + ((EditText) findViewById(R.id.BrandName)).getText().toString().trim();
        paymentMethod = paymentSpin.getSelectedItem().toString();
        origin = fromlatitude + "," + fromlongitude;
        destination = tolatitude + "," + tolongitude;
        // Positions 0 to 4 map to server keys in the order of Resource.TypeOfVehicle. Any other
        // position leaves VehicleType as it was, which is empty until a valid type has been chosen
        // once.
        switch (typeofVeh.getSelectedItemPosition()) {
            case 0:
                VehicleType = "FWPV";
                break;
            case 1:
                VehicleType = "TWPV";
                break;
            case 2:
                VehicleType = "PV";
                break;
            case 3:
                VehicleType = "OTHER-SUB";
                break;
            case 4:
                VehicleType = "ANY";
                break;
        }
    }

    /**
     * Copies each vehicle map into a JSONObject with the same keys, except passenger_capacity,
     * which always takes the requested count from noofpassenger. org.json drops a key whose value
     * is null, so keys missing from a map are omitted. It returns null for a null list and an
     * empty array for an empty one. If an exception stops the loop, the entries built so far are
     * returned.
     */
    public JSONArray CreateJsonRecords(ArrayList<HashMap<String, String>> vehicles) {
        Log.e("jsonarr", "" + vehicles);
        JSONArray jsonArry = null;
        if (vehicles != null) {
            try {
                jsonArry = new JSONArray();
                for (int k = 0; k < vehicles.size(); k++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("vehicleTypeName", vehicles.get(k).get("vehicleTypeName"));
                    jsonObject.put("brand_name", vehicles.get(k).get("brand_name"));
                    jsonObject.put("fare", vehicles.get(k).get("fare"));
                    jsonObject.put("waitingfare", vehicles.get(k).get("waitingfare"));
                    jsonObject.put("plate_number", vehicles.get(k).get("plate_number"));
                    jsonObject.put("passenger_capacity", noofpassenger);
                    jsonObject.put("kilmeter", vehicles.get(k).get("kilmeter"));
                    jsonObject.put("distance", vehicles.get(k).get("distance"));
                    jsonObject.put("price", vehicles.get(k).get("price"));
                    jsonObject.put("origin", vehicles.get(k).get("origin"));
                    jsonObject.put("destination", vehicles.get(k).get("destination"));
                    jsonObject.put("vehicleId", vehicles.get(k).get("vehicleId"));
                    jsonObject.put("pickup_address", vehicles.get(k).get("pickup_address"));
                    jsonObject.put("drop_address", vehicles.get(k).get("drop_address"));
                    jsonObject.put("mode", vehicles.get(k).get("mode"));
                    jsonObject.put("basic", vehicles.get(k).get("basic"));
                    jsonObject.put("paymentMethod", vehicles.get(k).get("paymentMethod"));
                    jsonObject.put("paymenttype", vehicles.get(k).get("paymenttype"));
                    jsonObject.put("fareMethod", vehicles.get(k).get("fareMethod"));
                    jsonObject.put("duration", vehicles.get(k).get("duration"));
                    jsonObject.put("driverid", vehicles.get(k).get("driverid"));
                    jsonObject.put("vehicle_radio_talk_id", vehicles.get(k).get("vehicle_radio_talk_id"));

                    jsonArry.put(jsonObject);
                }
                Log.e("jsonarr", "" + jsonArry);

            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonArry;
    }

    /**
     * Turns the numeric payment codes set in the click handler back into labels. Code 3, any
     * unknown code, and the 0 that optInt yields for a missing value all give "".
     */
    private String getPaymentMethod(int code) {
        String paymentMethod = "";
        switch (code) {
            case 1:
                paymentMethod = "CASH";
                break;
            case 2:
                paymentMethod = "CARD";
                break;
            case 4:
                paymentMethod = "PAYPAL";
                break;
            case 5:
                paymentMethod = "METER";
                break;
            case 6:
                paymentMethod = "ANY";
                break;
        }
        return paymentMethod;
    }

    /**
     * Shows a wait dialog, posts both queries in doInBackground, then parses and merges the
     * replies on the UI thread and opens VehicleSelection.
     */
    class checkVehicle extends AsyncTask<String, Void, String[]> {
        /**
         * Shown in onPreExecute and dismissed at the end of onPostExecute on every path.
         */
        Dialog dialog;
        String[] replies;
        /**
         * Both start empty. They are only copied into replies after both posts have returned.
         */
        String rideResponse = "", driverResponse = "";

        @Override
        protected void onPreExecute() {
            dialog = new Dialog(BookNow.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.wait_dialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            super.onPreExecute();
        }

        /**
         * Makes two posts in a row with the same parameters but different tasks. The result array
         * is filled only when both posts return. replies[0] holds the bookRidenow reply and replies[1] the
         * bookRidenowDriver reply.
         */
        protected String[] doInBackground(String... params) {

            // When offline, or when either post throws, replies is never assigned and the method
            // returns null; onPostExecute then fails on the first index and only closes the
            // dialog.
            try {
                if (cd.isConnectingToInternet()) {

                    HashMap<String, String> pairs = new HashMap<String, String>();
                    // The two queries carry identical parameters except "task". "mode" is the AC
                    // spinner text, and "keyvalue" is the vehicle key from getData.
                    pairs.put("task", "bookRidenow");
                    pairs.put("mode", ""
                            + acSpinner.getSelectedItem().toString());
                    pairs.put("noofPassenger", "" + noofpassenger);
                    pairs.put("origin", origin);
                    pairs.put("destination", destination);
                    pairs.put("brandName", BrandName);
                    pairs.put("keyvalue", VehicleType);
                    pairs.put("paymentMethod", paymentMethod);
                    rideResponse = HttpUtils.doPost(pairs, Constant.REGISTER_API);

                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("task", "bookRidenowDriver");
                    map.put("mode", ""
                            + acSpinner.getSelectedItem().toString());
                    map.put("noofPassenger", "" + noofpassenger);
                    map.put("origin", origin);
                    map.put("destination", destination);
                    map.put("brandName", BrandName);
                    map.put("keyvalue", VehicleType);
                    map.put("paymentMethod", paymentMethod);
                    driverResponse = HttpUtils.doPost(map, Constant.REGISTER_API);
                    replies = new String[2];
                    replies[0] = rideResponse;
                    replies[1] = driverResponse;
                }
            } catch (RejectedExecutionException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return replies;

        }

        protected void onPostExecute(String[] result) {

            rideVehicles = new ArrayList<HashMap<String, String>>();
            driverVehicles = new ArrayList<HashMap<String, String>>();
            finalList=new ArrayList<HashMap<String, String>>();
            records = new JSONArray();
            JSONObject rideJson;

            try {
                // result is null when the posts did not run (connection lost); the catch below
                // then only closes the wait dialog.
                rideJson = new JSONObject(result[0]);
                // A reply that is not valid JSON throws JSONException here, which is caught, and
                // the dialog is closed at the end.
                JSONObject driverJson = new JSONObject(result[1]);
                String driverFields=HttpUtils.getValueFromJObj(driverJson,"fields");
                String rideFields=HttpUtils.getValueFromJObj(rideJson,"fields");
                // A "fields" value of "0" means that call found no vehicles. driverFields comes from the
                // driver response (driverJson) and rideFields from the bookRidenow response (rideJson).
                if (driverFields.equals("0")&&rideFields.equals("0")) {
                    Toast.makeText(BookNow.this,
                            "You dont have Vehicle", Toast.LENGTH_SHORT).show();

                }

                else if(rideFields.equals("0") &&  !driverFields.equals("0")){
                    // Only the driver reply has vehicles. Its plate is read from "plate_number".
                    JSONArray driverArray = driverJson.getJSONArray("fields");
                    for (int i = 0; i < driverArray.length(); i++) {
                        JSONObject jObj = driverArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("vehicleTypeName",jObj.optString("vehicleTypeName"));
                        map.put("brand_name", jObj.optString("brand_name"));
                        map.put("fare", jObj.optString("fare"));
                        map.put("waitingfare", jObj.optString("waitingfare"));
                        map.put("plate_number", jObj.optString("plate_number"));
                        map.put("passenger_capacity", jObj.optString("passenger_capacity"));
                        map.put("vehicleId",jObj.optString("vehicleId"));
                        map.put("kilmeter",jObj.optString("kilmeter"));
                        map.put("distance", jObj.optString("distance"));
                        // optInt drops any fraction and yields 0 when the value is missing, so
                        // 250.75 is stored as "250" and a missing price as "0".
                        map.put("price", "" + jObj.optInt("price"));
                        map.put("origin", jObj.optString("origin"));
                        map.put("destination", jObj.optString("destination"));
                        map.put("pickup_address", jObj.optString("pickup_address"));
                        map.put("drop_address", jObj.optString("drop_address"));
                        map.put("mode", jObj.optString("mode"));
                        map.put("basic", jObj.optString("basic"));
                        // Each entry keeps both forms of payment: "paymentMethod" holds the label
                        // and "paymenttype" the raw code. For example, code 2 gives "CARD" and
                        // "2".
                        map.put("paymentMethod", getPaymentMethod(jObj.optInt("paymentMethod")));
                        map.put("paymenttype", jObj.optString("paymentMethod"));
                        map.put("fareMethod", jObj.optString("fareMethod"));
                        map.put("duration", jObj.optString("duration"));
                        map.put("driverid", jObj.optString("driverid"));
                        map.put("vehicle_radio_talk_id", jObj.optString("vehicle_radio_talk_id"));
                        driverVehicles.add(map);
                    }
                    records = CreateJsonRecords(driverVehicles);
                    JSONObject jb = new JSONObject();
                    jb.put("fields", records);
                    // Constant.BookNow keeps the same JSON that is passed as the "Result" extra.
                    // Every branch that opens VehicleSelection sends "type" as "1".
                    Constant.BookNow=""+jb;
                    Intent in = new Intent(BookNow.this, VehicleSelection.class);
                    in.putExtra("Result", "" + jb);
                    in.putExtra("type", "1");
                    startActivity(in);
                }

                else if(!rideFields.equals("0") && driverFields.equals("0")){

                    // Only the bookRidenow reply has vehicles. Its plate comes from
                    // "v_plate_number" but is stored under "plate_number", so CreateJsonRecords
                    // and the merge read a single key.
                    JSONArray rideArray = rideJson.getJSONArray("fields");
            for (int i = 0; i < rideArray.length(); i++) {

                JSONObject jObj = rideArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                        map.put("vehicleTypeName",jObj.optString("vehicleTypeName"));
                        map.put("brand_name", jObj.optString("brand_name"));
                        map.put("fare", jObj.optString("fare"));
                        map.put("waitingfare", jObj.optString("waitingfare"));
                        map.put("plate_number", jObj.optString("v_plate_number"));
                        map.put("passenger_capacity", jObj.optString("passenger_capacity"));
                        map.put("vehicleId",jObj.optString("vehicleId"));
                        map.put("kilmeter",jObj.optString("kilmeter"));
                        map.put("distance", jObj.optString("distance"));
                        map.put("price", "" + jObj.optInt("price"));
                        map.put("origin", jObj.optString("origin"));
                        map.put("destination", jObj.optString("destination"));
                        map.put("pickup_address", jObj.optString("pickup_address"));
                        map.put("drop_address", jObj.optString("drop_address"));
                        map.put("mode", jObj.optString("mode"));
                        map.put("basic", jObj.optString("basic"));
                        map.put("paymentMethod", getPaymentMethod(jObj.optInt("paymentMethod")));
                        map.put("paymenttype", jObj.optString("paymentMethod"));
                        map.put("fareMethod", jObj.optString("fareMethod"));
                        map.put("duration", jObj.optString("duration"));
                        map.put("driverid", jObj.optString("driverid"));
                        map.put("vehicle_radio_talk_id", jObj.optString("vehicle_radio_talk_id"));
                        rideVehicles.add(map);

            }
                    records = CreateJsonRecords(rideVehicles);
                    JSONObject jb = new JSONObject();
                    jb.put("fields", records);
                    Constant.BookNow=""+jb;
                    Intent in = new Intent(BookNow.this, VehicleSelection.class);
                    in.putExtra("Result", "" + jb);
                    in.putExtra("type", "1");
                    startActivity(in);

        } else if(driverFields!="0" && rideFields!="0"){
                    JSONArray rideArray = rideJson.getJSONArray("fields");
                    for (int i = 0; i < rideArray.length(); i++) {

                        JSONObject jObj = rideArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("vehicleTypeName",jObj.optString("vehicleTypeName"));
                        map.put("brand_name", jObj.optString("brand_name"));
                        map.put("fare", jObj.optString("fare"));
                        map.put("waitingfare", jObj.optString("waitingfare"));
                        map.put("plate_number", jObj.optString("v_plate_number"));
                        map.put("passenger_capacity", jObj.optString("passenger_capacity"));
                        map.put("vehicleId",jObj.optString("vehicleId"));
                        map.put("kilmeter",jObj.optString("kilmeter"));
                        map.put("distance", jObj.optString("distance"));
                        map.put("price", "" + jObj.optInt("price"));
                        map.put("origin", jObj.optString("origin"));
                        map.put("destination", jObj.optString("destination"));
                        map.put("pickup_address", jObj.optString("pickup_address"));
                        map.put("drop_address", jObj.optString("drop_address"));
                        map.put("mode", jObj.optString("mode"));
                        map.put("basic", jObj.optString("basic"));
                        map.put("paymentMethod", getPaymentMethod(jObj.optInt("paymentMethod")));
                        map.put("paymenttype", jObj.optString("paymentMethod"));
                        map.put("fareMethod", jObj.optString("fareMethod"));
                        map.put("duration", jObj.optString("duration"));
                        map.put("driverid", jObj.optString("driverid"));
                        map.put("vehicle_radio_talk_id", jObj.optString("vehicle_radio_talk_id"));
                        rideVehicles.add(map);

                    }
                    JSONArray driverArray = driverJson.getJSONArray("fields");
                    for (int i = 0; i < driverArray.length(); i++) {
                        JSONObject jObj = driverArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("vehicleTypeName",jObj.optString("vehicleTypeName"));
                        map.put("brand_name", jObj.optString("brand_name"));
                        map.put("fare", jObj.optString("fare"));
                        map.put("waitingfare", jObj.optString("waitingfare"));
                        map.put("plate_number", jObj.optString("plate_number"));
                        map.put("passenger_capacity", jObj.optString("passenger_capacity"));
                        map.put("vehicleId",jObj.optString("vehicleId"));
                        map.put("kilmeter",jObj.optString("kilmeter"));
                        map.put("distance", jObj.optString("distance"));
                        map.put("price", "" + jObj.optInt("price"));
                        map.put("origin", jObj.optString("origin"));
                        map.put("destination", jObj.optString("destination"));
                        map.put("pickup_address", jObj.optString("pickup_address"));
                        map.put("drop_address", jObj.optString("drop_address"));
                        map.put("mode", jObj.optString("mode"));
                        map.put("basic", jObj.optString("basic"));
                        map.put("paymentMethod", getPaymentMethod(jObj.optInt("paymentMethod")));
                        map.put("paymenttype", jObj.optString("paymentMethod"));
                        map.put("fareMethod", jObj.optString("fareMethod"));
                        map.put("duration", jObj.optString("duration"));
                        map.put("driverid", jObj.optString("driverid"));
                        map.put("vehicle_radio_talk_id", jObj.optString("vehicle_radio_talk_id"));
                        driverVehicles.add(map);

                    }
                    System.out.println(""+driverVehicles.size());
                    System.out.println(""+rideVehicles.size());
                    // merge both result lists, keeping only the first entry per plate number
                    for (int j=0;j<driverVehicles.size();j++) {
                        boolean samePlateNo = true;
                        plateNo = driverVehicles.get(j).get("plate_number");

                        for (int k = 0; k < finalList.size(); k++) {

                            if (finalList.get(k).get("plate_number").equals(plateNo))
                               samePlateNo = false;

                        }
                        if (samePlateNo)
                            finalList.add(driverVehicles.get(j));

                    }
                    for (int j=0;j<rideVehicles.size();j++) {
                        boolean samePlateNo = true;
                        plateNo = rideVehicles.get(j).get("plate_number");

                        for (int k = 0; k < finalList.size(); k++) {

                            if (finalList.get(k).get("plate_number").equals(plateNo))
                                samePlateNo = false;

                        }
                        if (samePlateNo)
                            finalList.add(rideVehicles.get(j));

                    }
                    // finalList holds its own references to the maps, so clearing the source lists
                    // leaves the merged entries intact.
                    rideVehicles.clear();
                    driverVehicles.clear();
                    records = CreateJsonRecords(finalList);
                    JSONObject jb = new JSONObject();
                    jb.put("fields", records);
                    Constant.BookNow=""+jb;
                    Intent in = new Intent(BookNow.this, VehicleSelection.class);
                    in.putExtra("Result", "" + jb);
                    in.putExtra("type", "1");
                    startActivity(in);
                }


                // Also reached after the "no vehicles" toast, so the dialog closes in every
                // branch.
                dialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                dialog.dismiss();
            }
            dialog.dismiss();

        }


    }
}

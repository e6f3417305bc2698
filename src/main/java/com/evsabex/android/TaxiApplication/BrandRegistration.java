/*
 * Collects details for a batch of vehicles of one brand and registers each vehicle as a separate
 * account. At start two background lookups run: one fills the vehicle-type lists and then draws
 * the table header, and the other works out how many more vehicles the company may add. The Add
 * button checks the brand, quantity, capacity and day/night time buttons, creates one map per
 * vehicle in listMaps and draws an editable row for each. Every cell, spinner, date picker, fare
 * dialog and photo picker writes back into its row's map under its column title. Submit checks the
 * rows (unless companyType is 2) and runs Register, which posts every row not yet registered in
 * one form, keeps a generated login and password per row, hides the rows the server accepted, and
 * either reports the failed plates or moves on to NonComDriverReg.
 */
package com.evsabex.android.TaxiApplication;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State shared across callbacks lives in fields. listMaps and the two drawn columns stay
 * index-aligned: row i is child i+1 of layTop2 and layTop3, because child 0 is the header.
 * UserName and password grow in step across submits. The static views and imagePhoto fields point
 * at the cell whose picker was opened last.
 */
public class BrandRegistration extends FragmentActivity {

    /**
     * The activity itself, kept so that anonymous listeners can build views and dialogs without
     * qualifying this.
     */
    Context context=this;
    Button button;
    /**
     * Passed to showDialog by buttonPress and matched in onCreateDialog to build the time picker.
     */
    static final int Time_DIALOG_ID = 1;
    NotificationManager notificationManager;
    Notification myNotification;
    /**
     * Used both as the pending-intent request code and as the notification id, so each new
     * notification replaces the last one and its extras.
     */
    private static final int MY_NOTIFICATION_ID = 9;
    ConnectionDetector cd;
    /**
     * Column titles of the table, in drawing order. Each title is also the key of that column in
     * every row map. makeTable picks the cell kind by index (0, 5 and 6 are spinners, 20 is the
     * photo) and Register reads column j-10 from here, so reordering this array changes both.
     */
    String[] titleTable = { "Mode Of Payment", "City",
            "Daytime", "NightTime",
             "Plate No.", "A/C or Non A/C", "Type Of Vehicle",
            "Registration Number", "Year of Registration",
            "Year of Services Allowed", "Registration Address",
            "Insurance Company", "Insurance Number",
            "Insurance Validity", "Pollution Check Validity","Fare",
             "Permit No.", "Permit Validity Period", "Passenger's Capacity",
             "Stand Address \n Parking Address", "Photo", "E-Mail","Color" };
    /**
     * Screen density, used to turn dp sizes into pixels. A 300 dp cell is 600 px at density 2.
     */
    float scale ;
    /**
     * Form field names sent per row, 33 in all. Names 0 to 8 take the fare values from the fare
     * dialog and name 9 takes the brand name. Each later name j takes the column titleTable[j-10],
     * so for example plate_number at 14 reads "Plate No." at 4.
     */
    String[] titleTable1 = { "basicdayfare", "dayfare", "basicnightfare", "nightfare", "fulldayhour",
            "fulldayfare", "waitingfare", "morethendayhour", "morethendayfare","brand_name","payment_method","City", "daytime",
                             "nighttime", "plate_number", "mode", "vehicletype_id",
                             "reg_number", "year_of_reg", "year_service_allowed", "reg_address", "insurance_comp_name",
                             "insurance_num", "insurance_validity", "pollution_check_validity","Fare",
                             "permit_number", "permit_valid_year", "pass_capacity", "stand_address", "image",
                             "email_id","color" };
    /**
     * distance_unit is 1 for kilometres and 2 for miles. It is set by the fare dialog and sent for
     * every row of the next submit.
     */
    int distance_unit=1, row_count =1;
    /**
     * k holds the index of the first empty column found by Submit. vehicleQuantity stays 0 until
     * getVehicleQuantity sets it. failCount holds the server's count of failed rows, or -1 when
     * there was no usable answer.
     */
    int k=0,capacity,vehicleQuantity,companyType,failCount,companyId;
    /**
     * True until the first makeTable call ends; while it is true, that call draws header cells
     * instead of data cells.
     */
    boolean rcf = true;
    /**
     * One map per vehicle row, keyed by column title plus "Brand Name", the fare keys and a
     * "registered" marker. The list index is the row index.
     */
    ArrayList<HashMap<String, String>> listMaps;
    /**
     * Logins and passwords of registered vehicles, appended in row order by Register and trimmed
     * back in its onPostExecute. Entry n of each list belongs to the same vehicle.
     */
    ArrayList<String> UserName;
    ArrayList<String> password ;
    /**
     * Parallel lists filled together by getVehicleType. The spinner shows the names and stores the
     * id at the same position.
     */
    ArrayList<String> vehicleType ;
    ArrayList<String> vehicleId ;
    public String PassWord;
    /**
     * Set to false after the first successful Add, so only one batch of rows can be added on this
     * screen.
     */
    boolean makeTable = true;
    HorizontalScrollView horizontalScrollView = null;
    /**
     * layTop1 is the layout's container. layTop2 is the vertical brand-name column and layTop3 the
     * vertical list of row layouts inside the horizontal scroll view.
     */
    LinearLayout layTop3 = null,layTop1 = null,layTop2 = null;
    /**
     * Guards the header so that only the first cell of a column is drawn as a title; it is reset
     * after the brand column.
     */
    boolean flagTitle = false;
    Spinner spin;
    String[] AC ={"AC","NON AC"};
    /**
     * Row index and column index of the photo cell that opened the image chooser, read back in
     * onActivityResult.
     */
    int image_pos = 0;
    int image_col=0;
    /**
     * Static targets shared with the static DatePickerFragment, the fare dialog and
     * onActivityResult. Each one is reassigned just before its picker opens.
     */
    static EditText views;
    static ImageView imagePhoto=null;
    /**
     * Passwords are 10 characters drawn from these 36 lowercase letters and digits.
     */
    private static final String PASSWORD_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final int PASSWORD_LENGTH = 10;
    private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

    /** A random password for a new account (also the passenger's and the driver's sign-up). */
    static String generatePassword()
    {
        // Each character is drawn independently with SecureRandom, giving 36^10, about 3.7 ×
        // 10^15, possible passwords. All characters are lowercase word characters, so the
        // stripping and lowercasing in Register leave the result unchanged.
        StringBuilder sb = new StringBuilder(PASSWORD_LENGTH);
        for(int i = 0; i < PASSWORD_LENGTH; i++)
            sb.append(PASSWORD_CHARS.charAt(PASSWORD_RANDOM.nextInt(PASSWORD_CHARS.length())));
        return sb.toString();
    }

    /** The picture a picker returned, read through the resolver (a provider's URI need not have a file path); null if unreadable. */
    static Bitmap pickedPicture(Context context, Uri uri)
    {
        // Reading through the content resolver also works for content URIs with no file behind
        // them. decodeStream gives null for data that is not an image, and any exception also
        // yields null, so callers must check for null.
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            Bitmap picture = BitmapFactory.decodeStream(in);
            in.close();
            return picture;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Sets up the screen. It reads company type and id, puts placeholder text on the four time
     * buttons, starts the two lookups when online, and wires Submit and Add. The header row is
     * drawn later, by getVehicleType.
     */
    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg_driver_brand);
        BugSenseHandler.initAndStartSession(BrandRegistration.this, Constant.BugSenseID);
        UserName = new ArrayList<String>();
        password = new ArrayList<String>();
        vehicleType= new ArrayList<String>();
        vehicleId= new ArrayList<String>();
        cd=new ConnectionDetector(BrandRegistration.this);
        // Must run before Submit can be pressed, since its companyType decides whether the rows
        // are checked.
        loadPref();
        ((Button)findViewById(R.id.NightToTime)).setText("  -  ");
        ((Button)findViewById(R.id.NightFromTime)).setText("  -  ");
        ((Button)findViewById(R.id.DayToTime)).setText("  -  ");
        ((Button)findViewById(R.id.DayFromTime)).setText("  -  ");
        // Without a connection neither task runs. Then the first makeTable call comes from Add,
        // and that call's first row is drawn as the header.
        if(cd.isConnectingToInternet())
        {
            try {
                new getVehicleType().execute();
                new getVehicleQuantity().execute();
            }
            catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Read once here; every cell size in makeTable, drawSpinner and loadPhoto is multiplied by
        // it.
        scale = this.getResources().getDisplayMetrics().density;
        ((TextView)findViewById(R.id.txtheader)).setText("Vehicle Brand Details");
        // Submit does nothing while offline. Otherwise it registers straight away for companyType
        // 2, and for any other type only after every required cell of every row is non-empty.
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cd.isConnectingToInternet())
                {
                    // Company type 2 skips the empty-cell check and registers whatever is in the
                    // rows.
                    if(companyType==2)
                    {
                        new Register().execute();
                    }
                    else
                    {
                        boolean allFilled = true;
                        // The label lets the first empty cell end both loops at once, leaving its
                        // column index in k for the message.
                        out: for(int i = 0; i < listMaps.size(); i++ )
                        {
                            // Stops before the last column, so Color is never required.
                            for(int j = 0; j <titleTable.length-1; j++)
                            {

                                // Photo (20) is optional. Daytime (2) and NightTime (3) are
                                // skipped because makeTable fills them from the time buttons.
                                if(j !=20 && j!=2 && j!=3)
                                {
                                    // Only emptiness is tested. A single space, or the two-space
                                    // placeholder of the Fare cell, counts as filled.
                                    if(listMaps.get(i).get(titleTable[j]).length() < 1)
                                        allFilled = false;
                                    if(allFilled)
                                    {
                                        continue;
                                    }
                                    else
                                    {
                                        k = j;
                                        break out;
                                    }
                                }
                            }
                        }
                        if(allFilled)
                        {
                            try {
                                if(cd.isConnectingToInternet())
                                {
                                    new Register().execute();
                                }
                            }
                            catch (RejectedExecutionException e) {
                                e.printStackTrace();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else
                            Toast.makeText(BrandRegistration.this, "Enter All the "+titleTable[k]+" Field", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Starts empty; Add appends one map per vehicle, and makeTable and the cell listeners
        // write into those maps by row index.
        listMaps =new ArrayList<HashMap<String,String>>();
        findViewById(R.id.edtBrand).setVisibility(View.VISIBLE);
        Button btnAdd = (Button)findViewById(R.id.btnAdd);

        // Checks run in this order: brand, quantity, time windows, quota, capacity. Only when all
        // pass, and only once per screen, are the rows created and drawn. The brand and quantity
        // boxes are cleared at the end whatever the outcome.
        btnAdd.setOnClickListener(new OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {

                EditText edtQuantity = (EditText)findViewById(R.id.edtQuantity);
                EditText edtBrand = (EditText)findViewById(R.id.edtBrand);
                EditText edtcapacity = (EditText)findViewById(R.id.edtCapacity);
                // getText is checked for null before its text is compared with the empty string.
                if(edtBrand.getText() == null || edtBrand.getText().toString().equals(""))
                {
                    Toast.makeText(context, "Please Enter the Brand Name", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    if(edtQuantity.getText() == null || edtQuantity.getText().toString().equals(""))
                    {
                        Toast.makeText(context, "Please Enter the Brand Quantity", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // The buttons show "  -  " until a time is picked, so the placeholder text
                        // marks an unset time.
                        String dayFromtime=((Button)findViewById(R.id.DayFromTime)).getText().toString();
                        String dayTotime  =((Button)findViewById(R.id.DayToTime)).getText().toString();
                        String nightFromtime=((Button)findViewById(R.id.NightFromTime)).getText().toString();
                        String nightTotime  =((Button)findViewById(R.id.NightToTime)).getText().toString();


                        // At least one complete pair (day from and to, or night from and to) is
                        // required, and a half-filled other pair is rejected by the branches that
                        // follow. For example, day 9:00 to 18:00 with only a night start set ends
                        // at "Enter Night ToTime".
                        if(dayFromtime.equals("  -  ")  && dayTotime.equals("  -  ") && nightFromtime.equals("  -  ") && nightTotime.equals("  -  "))
                            Toast.makeText(BrandRegistration.this, "Enter Day Time or Night Time or Both",Toast.LENGTH_SHORT).show();

                        else if(!(!dayFromtime.equals("  -  ") && !dayTotime.equals("  -  ") || !nightFromtime.equals("  -  ") && !nightTotime.equals("  -  ")))
                            Toast.makeText(BrandRegistration.this, "Enter Day Time or Night Time or Both",Toast.LENGTH_SHORT).show();
                        else if(dayFromtime.equals("  -  ") && !dayTotime.equals("  -  "))
                            Toast.makeText(BrandRegistration.this, "Enter Day FromTime",Toast.LENGTH_SHORT).show();
                        else if(!dayFromtime.equals("  -  ") && dayTotime.equals("  -  "))
                            Toast.makeText(BrandRegistration.this, "Enter ToTime",Toast.LENGTH_SHORT).show();
                        else if(!nightFromtime.equals("  -  ") && nightTotime.equals("  -  "))
                            Toast.makeText(BrandRegistration.this, "Enter Night ToTime",Toast.LENGTH_SHORT).show();
                        else if(nightFromtime.equals("  -  ") && !nightTotime.equals("  -  "))
                            Toast.makeText(BrandRegistration.this, "Enter Night FromTime",Toast.LENGTH_SHORT).show();
                        else
                        {
                            // Requires a whole number; the trimmed text is parsed as it stands.
                            int noRows=Integer.parseInt(edtQuantity.getText().toString().trim());
                            // vehicleQuantity is 0 until getVehicleQuantity has answered, so any
                            // positive quantity is refused before then. A quantity of 0 passes and
                            // adds no rows, yet still uses up the single Add.
                            if(noRows<=vehicleQuantity){
                                if(edtcapacity.getText() == null || edtcapacity.getText().toString().equals(""))
                                {
                                    Toast.makeText(context, "Please Enter the Passenger Capacity", Toast.LENGTH_SHORT).show();
                                }
                                else{
                                    // Once a batch has been drawn, further Adds only show the
                                    // message.
                                    if(makeTable)
                                    {
                                        int r = Integer.parseInt(edtQuantity.getText().toString());
                                        capacity =Integer.parseInt(edtcapacity.getText().toString());
                                        // row_count starts at 1, so adding 3 vehicles makes it 4
                                        // and passes 5 to makeTable.
                                        row_count = row_count + r;

                                        // Every column key starts as an empty string, so the
                                        // Submit check and Register's lookups find a value, not
                                        // null, for every title.
                                        for(int j = 0; j < r; j++)
                                        {
                                            HashMap<String, String> hashMap =new HashMap<String, String>();
                                            hashMap.put("Brand Name", "");
                                            for(int i =0; i < titleTable.length ; i++)
                                            {
                                                hashMap.put(titleTable[i], "");
                                            }

                                            listMaps.add(hashMap);
                                        }
                                        // Rows must be in listMaps before this call, because
                                        // makeTable writes brand, time and capacity values into
                                        // them by index.
                                        makeTable(edtBrand.getText().toString(),row_count+1, r);
                                        makeTable = false;
                                    }
                                    else
                                    {
                                        Toast.makeText(context, "Please add vehicle from Website or else from home screen another time", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            else
                            {
                                // The quantity box gets focus and an inline error instead of a
                                // toast.
                                edtQuantity.requestFocus();
                                edtQuantity.setError( Html.fromHtml( "<font color='red'>Please ask the company to increase no of vehicles</font>" ) );
                            }
                        }
                    }
                }
                edtBrand.setText("");
                edtBrand.setHint("Brand Name");
                edtQuantity.setText("");
                edtQuantity.setHint("Quantity");
            }
        });
    }

    //back is disabled unless the starting intent carries the "back" extra
    @Override
    public void onBackPressed() {
        if (!getIntent().hasExtra("back")) {
            Toast.makeText(this, "Back pressed is disable", Toast.LENGTH_SHORT).show();
        }
        else{
            finish();
        }
    }
    /**
     * Remembers which time button was pressed, so the shared time listener writes the picked time
     * onto that button.
     */
    public void buttonPress(View v)
    {
        button = (Button) v;
        // Uses the activity-managed dialog for Time_DIALOG_ID, which onCreateDialog builds as a
        // time picker.
        showDialog(Time_DIALOG_ID);
    }

    /**
     * Draws rows cells for the first rows entries of listMaps. On the first call it also builds
     * the two columns and draws a header cell in each, in place of the first row. The brand column
     * shows brandName and stores it in each row. Each row of titleTable cells becomes a spinner, a
     * photo cell or an EditText, chosen by column index, and each writes its value into listMaps
     * at its row and column title. rowcount is not read.
     */
    private void makeTable(final String brandName, final int rowcount, final int rows)
    {
        // Zero spacing, so the margins set below are all 0.
        int spacing =(int)(0f*scale);
        LinearLayout.LayoutParams myLayoutParams =new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Containers are built once and reused by later calls.
        if(layTop1 == null)
        {
            layTop1 = (LinearLayout) BrandRegistration.this.findViewById(R.id.laytop1);
            // Clears whatever the layout file placed in the container before the columns are
            // added.
            layTop1.removeAllViews();
            if(layTop2 == null)
            {
                layTop2 = new LinearLayout(context);
                myLayoutParams.setMargins(spacing, spacing, spacing, spacing);
                myLayoutParams.gravity = Gravity.CENTER;
                layTop2.setLayoutParams(myLayoutParams);
                layTop2.setId(1100);
                layTop2.setOrientation(LinearLayout.VERTICAL);
                layTop1.addView(layTop2);
            }
        }
        // Brand column: one fixed 200×70 dp cell per row, stacked under the brand header.
        for(int i = 0; i < rows; i++)
        {
            TextView txt = new TextView(context);
            LinearLayout.LayoutParams myLayoutParams1 =new LinearLayout.LayoutParams((int)(200f*scale), (int)(70f*scale));
            myLayoutParams1.gravity = Gravity.CENTER;
            txt.setLayoutParams(myLayoutParams1);
            txt.setId(i + 1100);
            txt.setGravity(Gravity.CENTER);
            txt.setPadding(5, 5, 5, 5);
            // Only the very first cell drawn ever becomes the header. getVehicleType's call passes
            // one row, so that call draws just the two header parts and touches no row map.
            if(rcf && i==0 && !flagTitle)
            {
                flagTitle = true;
                txt.setBackgroundDrawable(getResources().getDrawable(R.drawable.textviewtitle_background));
                txt.setText("Brand Name");
                txt.setTextColor(getResources().getColor(R.color.white));
            }
            else
            {
                txt.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_background_table));
                txt.setTextColor(getResources().getColor(R.color.solid_blue));
                txt.setText(brandName);
                // Row i of this call is listMaps index i. This holds because all rows are added in
                // one batch.
                listMaps.get(i).put("Brand Name", brandName);
            }
            layTop2.addView(txt);
        }
        // Reset so that the header check of the row loop below still sees false on the first call.
        if(flagTitle)
            flagTitle = false;
        // The scroll view and its vertical row list are created once and shared by later calls.
        if(horizontalScrollView == null)
        {
            horizontalScrollView= new HorizontalScrollView(context);
            final LayoutParams myLayoutParams2 = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            horizontalScrollView.setLayoutParams(myLayoutParams2);
            layTop1.addView(horizontalScrollView);
            if(layTop3 == null)
            {
                layTop3 = new LinearLayout(context);
                LinearLayout.LayoutParams myLayoutParams3 =new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                myLayoutParams3.setMargins(spacing, spacing, spacing, spacing);
                myLayoutParams3.gravity = Gravity.CENTER;
                layTop3.setLayoutParams(myLayoutParams3);
                layTop3.setId(1200);
                layTop3.setOrientation(LinearLayout.VERTICAL);
                horizontalScrollView.addView(layTop3);
            }
        }
        // One horizontal layout per row, appended to layTop3. Its position there is the row index
        // plus one because of the header row.
        for(int j = 0; j < rows; j++)
        {
            LinearLayout layTop4;
            int pos;
            LinearLayout.LayoutParams myLayoutParams1 ;
            layTop4 = new LinearLayout(context);
            myLayoutParams1 =new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            myLayoutParams1.setMargins(spacing, spacing, spacing, spacing);
            myLayoutParams1.gravity = Gravity.CENTER;
            layTop4.setLayoutParams(myLayoutParams1);
            layTop4.setId(1300);
            layTop4.setOrientation(LinearLayout.HORIZONTAL);
            layTop3.addView(layTop4);
            pos = j;
            // One cell per column, in titleTable order. The column index npos decides the cell
            // kind and the map key it writes.
            for(int i = 0; i < titleTable.length; i++)
            {
                int npos = i;
                // On the first call, row 0 is drawn as plain title cells, and the map at index 0
                // is left untouched.
                if(rcf && j==0 &&!flagTitle)
                {
                    if(i == titleTable.length)
                        flagTitle = true;
                    TextView txt = new TextView(context);
                    LinearLayout.LayoutParams myLayoutParams2 =new LinearLayout.LayoutParams((int)(300f*scale), (int)(70f*scale));
                    myLayoutParams2.gravity = Gravity.CENTER;
                    txt.setLayoutParams(myLayoutParams2);
                    txt.setBackgroundDrawable(getResources().getDrawable(R.drawable.textviewtitle_background));
                    txt.setId(i + 1300);
                    txt.setGravity(Gravity.CENTER);
                    txt.setPadding(5, 5, 5, 5);
                    txt.setTextColor(Color.WHITE);
                    txt.setText(titleTable[i]);
                    layTop4.addView(txt);
                }
                else
                {
                    // Payment mode (0), A/C (5) and vehicle type (6) are spinners, Photo (20)
                    // opens the image chooser, and every other column is an EditText.
                    switch(npos)
                    {
                        case 0:
                            layTop4.addView(drawSpinner(pos, npos));
                            break;
                        case 5:
                            layTop4.addView(drawSpinner(pos, npos));
                            break;
                        case 6:
                            layTop4.addView(drawSpinner(pos, npos));
                            break;
                        case 20:
                            layTop4.addView(loadPhoto(pos, npos));
                            break;
                        default:
                            // pos and npos are fixed per cell, so the listeners below always write
                            // to the row and column this cell was built for.
                            final EditText edtText = new EditText(context);
                            LinearLayout.LayoutParams myLayoutParams2 =new LinearLayout.LayoutParams((int)(300f*scale), (int)(70f*scale));
                            myLayoutParams2.gravity = Gravity.CENTER;
                            edtText.setLayoutParams(myLayoutParams2);
                            edtText.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_background_table));
                            edtText.setId(i + 1300);
                            edtText.setTag(R.id.mytime+i);
                            edtText.setHint(titleTable[i]);
                            edtText.setSingleLine(true);
                            edtText.setEms(10);
                            // Date columns (8, 9, 13, 14 and 17) cannot take focus or type.
                            // Releasing a touch points views at this field and opens the date
                            // picker, which writes the chosen date back into it.
                            if(npos ==8)//to desable edittext for date picker
                            {
                                edtText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.datepicker, 0);
                                edtText.setFocusable(false);
                                edtText.setClickable(false);
                                edtText.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                            views=edtText;
                                            showDatePickerDialog(v);
                                        }
                                        return false;
                                    }
                                });
                            }
                            // Prefilled from the day buttons with spaces removed. For example
                            // "09:00 AM" and "06:00 PM" become "09:00AM to 06:00PM", and an unset
                            // pair becomes "- to -".
                            if(npos ==2)//to set day time
                            {
                                String from=((Button)findViewById(R.id.DayFromTime)).getText().toString().replace(" ","");
                                String to  =((Button)findViewById(R.id.DayToTime)).getText().toString().replace(" ", "");
                                listMaps.get(pos).put(titleTable[npos], from +" to "+to);
                                edtText.setText(from +" to "+to);
                            }
                            else if(npos ==3)
                            {
                                String from=((Button)findViewById(R.id.NightFromTime)).getText().toString().replace(" ","");
                                String to  =((Button)findViewById(R.id.NightToTime)).getText().toString().replace(" ", "");
                                listMaps.get(pos).put(titleTable[npos], from +" to "+to);
                                edtText.setText(from +" to "+to);
                            }
                            else if(npos == 18)
                            {
                                // Every row starts with the capacity typed before Add, and the
                                // cell stays editable.
                                listMaps.get(pos).put(titleTable[npos], ""+capacity);
                                edtText.setText(""+capacity);
                            }
                            else if(npos == 13)//to desable edittext for date picker
                            {
                                edtText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.datepicker, 0);
                                edtText.setFocusable(false);
                                edtText.setClickable(false);
                                edtText.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_UP) {

                                            views=edtText;
                                            showDatePickerDialog(v);
                                        }
                                        return false;
                                    }
                                });
                            }
                            else if(npos ==14 || npos ==9)//to desable edittext for date picker
                            {
                                edtText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.datepicker, 0);
                                edtText.setFocusable(false);
                                edtText.setClickable(false);
                                edtText.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                            views=edtText;
                                            showDatePickerDialog(v);
                                        }
                                        return false;
                                    }
                                });

                            }
                            else if(npos ==17)//to desable edittext for date picker
                            {
                                edtText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.datepicker, 0);
                                edtText.setFocusable(false);
                                edtText.setClickable(false);
                                edtText.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                            views=edtText;
                                            showDatePickerDialog(v);
                                        }
                                        return false;
                                    }
                                });

                            }
                            else if(npos ==15)//to desable edittext and open the fare dialog
                            {
                                edtText.setFocusable(false);
                                edtText.setClickable(false);
                                // The two-space placeholder already passes Submit's non-empty
                                // check, so the Fare column alone never holds back a submit.
                                listMaps.get(pos).put("Fare", "  ");
                                edtText.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                            // views must point at this cell before the fare dialog
                                            // opens, since the dialog writes its summary through
                                            // views.
                                            views=edtText;
                                            ShowDialog(pos);
                                        }
                                        return false;
                                    }
                                });
                            }
                            layTop4.addView(edtText);
                            // Keeps the row map in step with typing. Picker-set text, including
                            // the fare summary, also passes through this watcher into the column's
                            // key.
                            edtText.addTextChangedListener(new TextWatcher() {

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    listMaps.get(pos).put(titleTable[npos], edtText.getText().toString());
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                                @Override
                                public void afterTextChanged(Editable s) {}
                            });
                    }
                }
            }
        }
        // From now on every cell drawn is a data cell.
        rcf = false;
    }
    /**
     * Date picker opened for date columns; it starts at today's date. Being static, it reaches the
     * target field only through the static views.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * DatePicker months are 0-based, hence month+1 before formatting.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Write the chosen date into the field that opened the picker
            views.setText(padZero(day,month+1,year));
        }
    }

    /**
     * Shown through the support fragment manager under the tag "datePicker".
     */
    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Handles only request code 150, the photo chooser. The picked image is shown in the cell
     * recorded by loadPhoto and stored for its row. A cancel or an unreadable image changes
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 150) {
                Bitmap b = pickedPicture(this, data.getData());
                if(b!=null)
                {
                    imagePhoto.setImageBitmap(b);
                    // Stored as Base64 text of a quality-100 JPEG under the Photo column, which
                    // Register sends as the image field.
                    listMaps.get(image_pos).put(titleTable[image_col],Base64.encodeToString(getBytesFromBitmap(b),Base64.DEFAULT));
                }
            }
        }
    }
    /**
     * Compresses the whole bitmap in memory as JPEG at quality 100 and returns the bytes.
     */
    public byte[] getBytesFromBitmap(Bitmap bitmap)
    {
        ByteArrayOutputStream stream =new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Formats day-month-year with two-digit day and month. Day 5 with month 3 gives "05-03-"
     * followed by the year.
     */
    private static String padZero(int day,int month,int year){
        String d ="";
        if(day<10){
            d="0"+day;
        }else{
            d=""+day;
        }
        String m ="";
        if(month<10){
            m="0"+month;
        }else{
            m=""+month;
        }
        return d+"-"+m+"-"+year;
    }

    /*------------------------------------Add drop down to the Table------------------------------------*/

    private View drawSpinner(final int pos, final int npos) {
        // Builds one 300×70 dp spinner for a given row and column. Payment mode stores the chosen
        // position plus one, A/C stores the chosen text, and vehicle type stores the id paired
        // with the chosen name.
        LinearLayout.LayoutParams myLayoutParams =new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        Spinner spnr = new Spinner(context);
        LinearLayout.LayoutParams myLayoutParams2 =new LinearLayout.LayoutParams((int)(300f*scale), (int)(70f*scale));
        myLayoutParams2.gravity = Gravity.CENTER;
        spnr.setLayoutParams(myLayoutParams2) ;
        spnr.setId(pos + 1300);
        spnr.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector));
        spnr.setPadding(5, 5, 5, 5);


        if(npos == 0)
        {
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                    new String[] {"Cash","Card","Cheque","PayPal","Meter","Any"});
            spnr.setAdapter(arrayAdapter);
            spnr.setOnItemSelectedListener(new OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
                    // Position plus one, so "Cash" is sent as "1" and "Card" as "2".
                    listMaps.get(pos).put(titleTable[npos], (arg2+1)+"");
                }
                public void onNothingSelected(AdapterView<?> arg0) {}
            });
        }
        else if(npos == 5)
        {
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,AC);
            spnr.setAdapter(arrayAdapter);
            spnr.setOnItemSelectedListener(new OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    listMaps.get(pos).put(titleTable[npos], arg0.getSelectedItem().toString()+"");
                }
                public void onNothingSelected(AdapterView<?> arg0) {}
            });
        }
        else if(npos == 6)
        {
            // The adapter shares the vehicleType list, so it shows what getVehicleType loaded
            // before the row was drawn.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,vehicleType);
            spnr.setAdapter(arrayAdapter);
            spnr.setOnItemSelectedListener(new OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // Indexes vehicleId with the name's position; this relies on the two lists
                    // having been filled in step.
                    listMaps.get(pos).put(titleTable[npos], ""+vehicleId.get(arg2));
                }
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
        }
        return spnr;
    }
/*------------------------------------Add Image on Click on the Table------------------------------------*/

    private View loadPhoto(final int pos, final int npos) {
        // Builds a 300×70 dp image cell showing the launcher icon until a photo is chosen.
        LinearLayout.LayoutParams myLayoutParams =new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        ImageView imgPhoto = new ImageView(context);
        LinearLayout.LayoutParams myLayoutParams2 =new LinearLayout.LayoutParams((int)(300f*scale), (int)(70f*scale));
        imgPhoto.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_background_table));
        myLayoutParams2.gravity = Gravity.CENTER;
        imgPhoto.setLayoutParams(myLayoutParams2) ;
        imgPhoto.setId(pos + 1300);
        imgPhoto.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
        imgPhoto.setPadding(5, 5, 5, 5);
        imgPhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Row, column and view are saved in fields because onActivityResult gets only the
                // picked URI back.
                image_pos=pos;
                image_col=npos;
                imagePhoto=imgPhoto;
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 150 is the one onActivityResult matches.
                startActivityForResult(
                        Intent.createChooser(intent, "Select Image "), 150);
            }
        });
        return imgPhoto;
    }
    /**
     * Opens the fare dialog for row pos. The dialog cannot be cancelled, so it closes only through
     * its submit button.
     */
    private void ShowDialog(final int pos)
    {
        final Dialog dialog =new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fare_dialog);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Width is 400 raw pixels, not density-scaled.
        dialog.getWindow().setLayout(400, LayoutParams.WRAP_CONTENT);
        dialog.show();
        Button submit=(Button)dialog.findViewById(R.id.btnSubmit);
        RadioGroup rgrp=(RadioGroup)dialog.findViewById(R.id.unitGroup);
        int defaultRadioButton = rgrp.getId();
        final EditText dayfarerate=(EditText)dialog.findViewById(R.id.dayfarerate);
        final EditText nightfarerate=(EditText)dialog.findViewById(R.id.nightfarerate);
        // The unit choice updates the hints and the activity-wide distance_unit, which Register
        // sends for every row of the next submit, not just this one.
        rgrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId==R.id.kilometer){
                    dayfarerate.setHint("Enter Fare per Kilometer");
                    nightfarerate.setHint("Enter Fare per Kilometer");
                    distance_unit=1;
                }
                else{
                    dayfarerate.setHint("Enter Fare per miles");
                    nightfarerate.setHint("Enter Fare per miles");
                    distance_unit=2;
                }
            }
        });
        submit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Empty boxes give empty strings; nothing in this dialog is checked or parsed as a
                // number.
                String basicdayfare = "" + ((EditText) dialog.findViewById(R.id.dayfare)).getText().toString().trim();
                String dayfare = "" + ((EditText)dialog.findViewById(R.id.dayfarerate)).getText().toString().trim();
                String basicnightfare = "" + ((EditText) dialog.findViewById(R.id.nightfare)).getText().toString().trim();
                String nightfare = "" + ((EditText)dialog.findViewById(R.id.nightfarerate)).getText().toString().trim();
                String hourinfullday = "" + ((EditText) dialog.findViewById(R.id.hourinfull)).getText().toString().trim();
                String fulldayfare = "" + ((EditText) dialog.findViewById(R.id.fulldayfare)).getText().toString().trim();
                String waitingfare = "" + ((EditText) dialog.findViewById(R.id.waitingfare)).getText().toString().trim();
                String hourinmoreday = "" + ((EditText) dialog.findViewById(R.id.hourinmoreday)).getText().toString().trim();
                String fareperday = "" + ((EditText) dialog.findViewById(R.id.fareperday)).getText().toString().trim();

                // The summary puts the waiting fare before the full-day hours, unlike the read
                // order above. With every box blank it is still eight dashes, which fills the Fare
                // cell.
                views.setText(basicdayfare + "-" + dayfare + "-" + basicnightfare + "-" + nightfare + "-" + waitingfare + "-" + hourinfullday + "-" + fulldayfare + "-" + hourinmoreday + "-" + fareperday);
                // Stored under the fare key names Register reads when it fills form fields 0 to 8.
                listMaps.get(pos).put("dayfare", dayfare);
                listMaps.get(pos).put("nightfare", nightfare);
                listMaps.get(pos).put("waitingfare", waitingfare);
                listMaps.get(pos).put("fulldayfare", fulldayfare);
                listMaps.get(pos).put("morethendayfare", fareperday);
                listMaps.get(pos).put("basicdayfare", basicdayfare);
                listMaps.get(pos).put("basicnightfare", basicnightfare);
                listMaps.get(pos).put("fulldayhour", hourinfullday);
                listMaps.get(pos).put("morethendayhour", hourinmoreday);
                dialog.dismiss();
            }
        });
    }
    //shows the picked time in 12 hour format on the pressed from/to button
    @SuppressLint("SimpleDateFormat") public void setTimeOnView(int hour, int min)
    {
        // Builds a zero-padded 24-hour string, parses it and reformats it in 12-hour form. For
        // example hour 21 and minute 5 give "21:05" and then "09:05 PM" (the AM/PM marker follows
        // the default locale). Any parse error is only logged and the button keeps its text.
        try
        {
            String _24HourTime = "";
            String minute = min < 10 ? "0" + min : "" + min;
            if(hour>9)
                _24HourTime= hour+":"+ minute;
            else
                _24HourTime="0"+hour+":"+minute;
            // Both formats use the default time zone and locale, so parsing and reformatting
            // round-trip the same wall time.
            SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
            SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
            Date _24HourDt = _24HourSDF.parse(_24HourTime);
            Log.e("Jorvik", _24HourDt.toString());
            Log.e("Jorvik", _12HourSDF.format(_24HourDt).toString());
            // Writes to the button saved by buttonPress; Add later compares this text with the "
            // -  " placeholder.
            button.setText(_12HourSDF.format(_24HourDt).toString());
        }
        catch(Exception e)
        {
            Log.e("Jorvik", e.toString());
        }
    }
    /**
     * Shared by every time button; the target is chosen at callback time through the button field.
     */
    private TimePickerDialog.OnTimeSetListener timePickerListener =
            new TimePickerDialog.OnTimeSetListener()
            {
                public void onTimeSet(TimePicker view, int hourOfDay,
                                      int minute) {
                    setTimeOnView(hourOfDay, minute);
                }
            };
    /**
     * The activity caches the dialog per id, so all four time buttons reuse one picker. It opens
     * at 9:00 in 12-hour mode.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case Time_DIALOG_ID:
                // time picker starting at 9:00
                return new TimePickerDialog(this,timePickerListener, 9, 0,false);

        }
        return null;
    }

    /**
     * Works out how many vehicles the company may still add. It fetches the total and the
     * available count and stores their difference in vehicleQuantity, which Add compares with the
     * entered quantity.
     */
    class getVehicleQuantity extends AsyncTask<Void, Void, Void>
    {
        String res = "";
        @Override
        protected Void doInBackground(Void... params) {
            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("task", "getTotalVehicleAllotedForCompany");
            pairs.put("company_userid", SaveSharedPreference.getUserId(BrandRegistration.this)+"");
            try{
                // Runs on the background thread. Any network or JSON failure is printed and leaves
                // vehicleQuantity at 0.
                res =HttpUtils.doPost(pairs, Constant.REGISTER_API);
                JSONObject jobj = new JSONObject(res);
                String value=jobj.optString("totalVehicle");
                String vehicleAvailable=jobj.optString("vehicleAvailable");
                if(value!=null && !value.equals(""))
                {
                    try
                    {
                        int vehicleremaining=Integer.parseInt(value);
                        int veh=Integer.parseInt(vehicleAvailable);
                        // totalVehicle 10 and vehicleAvailable 4 give a quota of 6. If either
                        // value is not a number, the quota is left unchanged.
                        vehicleQuantity=vehicleremaining-veh;
                    }catch(NumberFormatException nfe){
                        nfe.printStackTrace();
                    }
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Nothing happens here; the quota is read only when Add is pressed.
         */
        @Override
        protected void onPostExecute(Void result) {
        }
    }
    /**
     * Reads company type and id from the app's private preferences, both defaulting to 0. Register
     * sends this companyId, while the two lookup tasks send SaveSharedPreference.getUserId.
     */
    private void loadPref() {
        SharedPreferences pref=getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
        companyType=pref.getInt("companyType", 0);
        companyId =pref.getInt("userid", 0);
    }

    /**
     * Loads vehicle type names and ids for the spinner behind a wait dialog that cannot be
     * cancelled. After it ends, the table header is drawn, whether or not the lookup worked.
     */
    class getVehicleType extends AsyncTask<Void, Void, Void>
    {
        String res = "";
        Dialog dialog;
        @Override
        protected void onPreExecute() {
            // Shown before the request starts, on the UI thread.
            dialog = new Dialog(BrandRegistration.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.wait_dialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            HashMap<String, String> pairs = new HashMap<String, String>();
            pairs.put("task", "getVehicleType");
            pairs.put("company_userid", SaveSharedPreference.getUserId(BrandRegistration.this)+"");
            try
            {
                res =HttpUtils.doPost(pairs, Constant.REGISTER_API);
                System.out.println(res);
                JSONObject jobj = new JSONObject(res);
                // Fails unless the answer has a "fields" array; any error is swallowed, so the
                // lists may stay empty or hold only the entries read before the error.
                JSONArray jarray =jobj.getJSONArray("fields");
                for(int i = 0; i <jarray.length(); i++)
                {
                    JSONObject obj = jarray.getJSONObject(i);
                    // Name and id are appended together, so index i names the same type in both
                    // lists.
                    vehicleType.add(obj.getString("v_type_name"));
                    vehicleId.add(obj.getString("v_type_id"));
                }
                System.out.println(vehicleType);
                Log.e("Jorvik", vehicleType.toString());
            }catch(Exception e)
            {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            // One row with an empty brand makes the header-only first call, so later Add calls
            // draw data rows only.
            makeTable("", 1, 1);
            super.onPostExecute(result);
        }
    }
    /**
     * Posts every row not yet registered in one form, then reconciles the accepted and failed
     * plates with the rows and credential lists. onPostExecute relies on doInBackground having
     * appended credentials in row order, and on listMaps not changing in between.
     */
    class Register extends AsyncTask<String, String, String>{

        String username="";
        Dialog dialog;
        int sent; // where this submit's logins start in UserName (those before are registered)
        Register(){
        }

        @Override
        protected void onPreExecute() {
            dialog = new Dialog(BrandRegistration.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.wait_dialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            super.onPreExecute();
        }

        @SuppressLint("NewApi")
        @Override
        protected String doInBackground(String... params)
        {
            // Stays empty if anything fails, and onPostExecute treats an empty answer as no
            // answer.
            String result = "";
            InputStream is = null;
            try{
                // Lifts StrictMode checks for the thread running this task.
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy =  new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("task", "userRegistration"));
                nameValuePairs.add(new BasicNameValuePair("userType", "5"));
                nameValuePairs.add(new BasicNameValuePair("company_userid", companyId+""));
                // Entries at this index and after belong to this submit; earlier ones came from
                // earlier submits and are left alone.
                sent = UserName.size();
                for(int i = 0; i <listMaps.size(); i++ )
                {
                    // Rows accepted by an earlier submit are skipped, so a retry sends only the
                    // rows that failed.
                    if(listMaps.get(i).containsKey("registered"))
                        continue;
                    // A fresh password for each row. The same value goes into the form and into
                    // the password list.
                    PassWord = generatePassword();
                    nameValuePairs.add(new BasicNameValuePair("password[]",PassWord.replaceAll("\\W", "").toLowerCase()));
                    nameValuePairs.add(new BasicNameValuePair("distance_unit[]",distance_unit+""));
                    // The login is the plate with non-word characters removed and lowercased, plus
                    // a fixed suffix; "KA 01-AB" becomes "ka01ab". The UserName entry below keeps
                    // the original case, which sendNotification lowercases later.
                    nameValuePairs.add(new BasicNameValuePair("autogen_email_id[]",""+listMaps.get(i).get("Plate No.").replaceAll("\\W", "").toLowerCase()+"@fleet.example"));
                    UserName.add(listMaps.get(i).get("Plate No.").replaceAll("\\W", "")+"@fleet.example");
                    password.add(PassWord.replaceAll("\\W", "").toLowerCase());
                    // Each row adds exactly one value to every array field, so the n-th value of
                    // each field belongs to the same row.
                    for(int j =0; j < titleTable1.length; j++)
                        if(j<=9)
                        {
                            switch(j)
                            {
                                case 0:
                                    nameValuePairs.add(new BasicNameValuePair(titleTable1[j]+"[]",listMaps.get(i).get("basicdayfare")));
                                    break;
                                case 1:
                                    nameValuePairs.add(new BasicNameValuePair(titleTable1[j]+"[]",listMaps.get(i).get("dayfare")));
                                    break;
                                case 2:
                                    nameValuePairs.add(new BasicNameValuePair(titleTable1[j]+"[]",listMaps.get(i).get("basicnightfare")));
                                    break;
                                case 3:
                                    nameValuePairs.add(new BasicNameValuePair(titleTable1[j]+"[]",listMaps.get(i).get("nightfare")));
                                    break;
                                case 4:
                                    nameValuePairs.add(new BasicNameValuePair(titleTable1[j]+"[]",listMaps.get(i).get("fulldayhour")));
                                    break;
                                case 5:
                                    nameValuePairs.add(new BasicNameValuePair(titleTable1[j]+"[]",listMaps.get(i).get("fulldayfare")));
                                    break;
                                case 6:
                                    nameValuePairs.add(new BasicNameValuePair(titleTable1[j]+"[]",listMaps.get(i).get("waitingfare")));
                                    break;
                                case 7:
                                    nameValuePairs.add(new BasicNameValuePair(titleTable1[j]+"[]",listMaps.get(i).get("morethendayhour")));
                                    break;
                                case 8:
                                    nameValuePairs.add(new BasicNameValuePair(titleTable1[j]+"[]",listMaps.get(i).get("morethendayfare")));
                                    break;
                                case 9:
                                    nameValuePairs.add(new BasicNameValuePair(titleTable1[j]+"[]",listMaps.get(i).get("Brand Name")));
                                    break;
                            }

                        }
                        else{
                            // Columns are taken by title from the row map, for example field 14
                            // (plate_number) takes "Plate No." and field 30 (image) takes the
                            // Base64 photo or an empty string.
                            nameValuePairs.add(new BasicNameValuePair(titleTable1[j]+"[]",listMaps.get(i).get(titleTable[j-10])));
                        }
                }
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(Constant.REGISTER_API);
                HttpParams httpParameters = new BasicHttpParams();
                // Only the connection has a 30 second limit; reading the answer has none.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                httppost.setParams(httpParameters);
                // Sent as an URL-encoded form with repeated "[]" names, so each name reaches the
                // server as a list.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response=null;
                response =httpclient.execute(httppost);
                if(response!=null)
                {
                    is = response.getEntity().getContent();
                    // The whole body is read line by line into one string, each line ending in a
                    // newline.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    try {
                        while ((line = reader.readLine()) != null)
                        {
                            sb.append(line + "\n");
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        try {
                            is.close();
                            result=sb.toString();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    System.out.println("Response: " + sb.toString());
                }
            }catch(Exception e){
                // Any failure only logs, and the empty result then leads to the no-answer path in
                // onPostExecute.
                Log.e("log_tag", "Error in http connection "+e.toString());
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            dialog.dismiss();
            JSONObject jsonObj;
            failCount = -1; // stays -1 unless the server answered
            try {
                // An empty or non-JSON answer throws JSONException, so failCount stays -1.
                jsonObj = new JSONObject(result);
                failCount =jsonObj.getInt("failcount");
                if(failCount >0)
                {
                    // Failed plates come back as one comma-separated string; each is trimmed
                    // before comparison.
                    username=jsonObj.getString("plate_number");
                    ArrayList<String> faileduser =new ArrayList<String>();
                    for(String plate : username.split(","))
                    {
                        faileduser.add(plate.trim());
                    }
                    // this submit's rows: a failed plate keeps its row and drops its login, a registered one hides its row
                    for(int i = 0, n = sent; i < listMaps.size(); i++)
                    {
                        // The loop walks the rows in the same order, and with the same skip, as
                        // doInBackground did. n tracks this row's credential index.
                        if(listMaps.get(i).containsKey("registered"))
                            continue;
                        // Plates are compared as typed and trimmed, not in the stripped form used
                        // for the login.
                        if(!faileduser.contains(listMaps.get(i).get("Plate No.").trim()))
                        {
                            listMaps.get(i).put("registered", "yes");
                            // i+1 skips the header child in both columns.
                            layTop2.getChildAt(i+1).setVisibility(View.GONE);
                            layTop3.getChildAt(i+1).setVisibility(View.GONE);
                            n++;
                        }
                        else
                        {
                            // n is not advanced, so the next row's entry, which slides into index
                            // n, is checked next. With sent 0 and rows A, B, C where B fails, the
                            // lists end as A and C.
                            UserName.remove(n);
                            password.remove(n);
                        }
                    }
                    Log.e("Jorvik", UserName.toString());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Every path with a parsed answer goes on to notify if any credentials exist,
            // including those of earlier submits.
            if(failCount < 0){
                // no answer: nothing of this submit was registered
                UserName.subList(sent, UserName.size()).clear();
                password.subList(sent, password.size()).clear();
                Toast.makeText(BrandRegistration.this, "Registration failed, try again", Toast.LENGTH_LONG).show();
            }
            else if(UserName.size()>0){
                // The notification carries every registered login so far, not just this submit's.
                sendNotification();
            }
            // With failures the screen stays open with the failed rows still shown, ready for a
            // retry. With none it moves on.
            if(failCount >0){
                failCountDialog(username);
            }
            else if(failCount == 0){
                // Passes on the "where" or "others" marker it was started with, then closes.
                if(getIntent().hasExtra("where"))
                {
                    Intent in = new Intent(BrandRegistration.this,NonComDriverReg.class);
                    in.putExtra("where", "where");
                    startActivity(in);
                    finish();
                }
                else if (getIntent().hasExtra("others"))
                {
                    Intent in = new Intent(BrandRegistration.this,NonComDriverReg.class);
                    in.putExtra("others", "others");
                    startActivity(in);
                    finish();
                }
                else
                {
                    Intent in = new Intent(BrandRegistration.this,NonComDriverReg.class);
                    startActivity(in);
                    finish();
                }
            }
            super.onPostExecute(result);
            if (dialog != null)
            {
                dialog.dismiss();
            }
        }
    }

    /**
     * Shows the server's plate string in an OK-only alert that does not close on outside touch.
     */
    public void failCountDialog(String faileduser)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Plate No "+faileduser+" Registration Failed");
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Posts a notification whose tap opens RegistrationSucessfully with all logins and passwords
     * so far.
     */
    private void sendNotification() {

        //This pending intent will open after notification click
        Intent myIntent = new Intent(this, RegistrationSucessfully.class);
        // Sent as the lowercased text form of each list, square brackets and commas included.
        myIntent.putExtra("USERNAME",UserName.toString().toLowerCase());
        myIntent.putExtra("PASSWORD", password.toString().toLowerCase());
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
        // request code, so the tap shows the latest lists.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, MY_NOTIFICATION_ID,myIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setWhen(System.currentTimeMillis())
                .setContentText("Tap to see the user names and passwords").setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Registered Brand Successfully").setDefaults(
                        Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS).setContentIntent(pendingIntent);

        myNotification=notificationBuilder.build();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The fixed id replaces any earlier notification from this screen instead of adding
        // another.
        notificationManager.notify(MY_NOTIFICATION_ID, myNotification);

    }
}

/*
 * Builds a driver registration table that is filled in and sent as one batch to the registration
 * endpoint, under the company id kept in shared preferences. On start it fetches the company's
 * plate numbers in the background and then draws the header row. Each Add click appends blank row
 * maps to the shared listMaps and calls makeTable to draw matching widgets, whose listeners copy
 * every edit, spinner choice, picked date and photo back into that row's map. Submit checks names
 * and plates, then Register posts every row not yet registered with a generated password and
 * collects the logins in UserName and password. Its result hides accepted rows, drops the logins
 * of refused drivers, and raises a notification carrying the logins.
 */
package com.evsabex.android.TaxiApplication;

import android.annotation.SuppressLint;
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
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

public class NonComDriverReg extends FragmentActivity  {
	/************************** Initilization of varible *************************/
	private static final int MY_NOTIFICATION_ID = 8;
	NotificationManager notificationManager;
	Notification myNotification;

	Context context = this;

	/**
	 * Column headers and also the keys of each row map; index order is relied on: 0 and 1 become
	 * spinners, 2 the date field, 3 the phone field, 4 the photo cell, and submit validation names
	 * titleTable[1] in its message.
	 */
	String titleTable[] = {"Gender","Plate Number","Date of Birth","Mobile No.","Photo"};

	/** Request parameter names sent to the server **/
	String titleTable1[] = {"userName","gender","plate_number","dob","mobileno","profilePic"};
	int row_count = 1;
	int total_row;
	int add;
	/**
	 * Screen density used to turn the 300 by 70 cell size into pixels, e.g. density 1.5 gives 450
	 * by 105 px.
	 */
	float scale;
	/**
	 * True until the first makeTable call ends; while true, that call draws the header cells
	 * instead of input rows.
	 */
	boolean rcf = true;
	int k = 0;

	boolean registration;
	ConnectionDetector cd;

	/**
	 * -1 means no usable server answer, 0 means every driver was accepted, above 0 means that many
	 * were refused.
	 */
	int failCount;
	/**
	 * UserName and password are parallel: entry n of each is the login of the same driver. They
	 * grow across submits, and only entries from Register.sent onward belong to the submit in
	 * progress.
	 */
	ArrayList<String> UserName = new ArrayList<String>();
	ArrayList<String> password = new ArrayList<String>();
	/**
	 * Filled by getPlateNo and used as the plate spinner's items.
	 */
	ArrayList<String> plateNo = new ArrayList<String>();


	HorizontalScrollView hsv = null;

	LinearLayout layTop3 = null;
	LinearLayout layTop1 = null;
	LinearLayout layTop2 = null;

	/**
	 * Static so the static DatePickerFragment can write the chosen date; holds the date field that
	 * was touched last.
	 */
	static EditText views;
	/**
	 * One map per table row, in row order, keyed by "Driver Name", the titleTable entries, and
	 * "registered" once the server accepted that driver.
	 */
	static ArrayList<HashMap<String,String>> listMaps;
	EditText edtQuantity,edtBrand,edtCapacity;
	boolean flagTitle = false;
	int image_pos = 0,image_col  = 0;
	/**
	 * imgP, image_pos and image_col describe the one photo cell waiting for the chooser result; a
	 * second tap before the result arrives overwrites them.
	 */
	static ImageView imgP = null;
	int companyType;
	int companyId;
	static int datePickPos =1;
	Button btnAdd,button;
	Bundle savedBundle;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_driver_brand);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		cd = new ConnectionDetector(this);
		loadPref();
			try{
				if(cd.isConnectingToInternet()){
					new getPlateNo().execute();
				}} catch (RejectedExecutionException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}

		((TextView)findViewById(R.id.txtheader)).setText("Driver  / Vehicle User Registration");
		scale = getResources().getDisplayMetrics().density;

		registration = getIntent().getBooleanExtra("Register", false);

		// The static table in the layout is hidden; makeTable builds the table inside laytop1
		// instead.
		TableLayout tableLayout = (TableLayout) findViewById(R.id.table);
		tableLayout.setVisibility(View.GONE);
		/** ****************************SUBMIT *******************************/
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				boolean allFilled = true;
				// Add never lets the list exceed five rows, so this check runs on every click.
				if(listMaps.size()<6){
				for(int i = 0;i < listMaps.size();i++){
					// A blank name stops the scan at once and selects the names message.
					if(listMaps.get(i).get("Driver Name").length() < 1){
						allFilled = false;
						k = -1;
						break;
					}
					// A missing plate marks the form incomplete but keeps scanning, so a later
					// blank name can still switch k to -1.
					String plate = listMaps.get(i).get("Plate Number");
					if(plate == null || plate.equals("")){
						k = 1;
						allFilled = false;
					}
				}
				}

				// With no rows at all, allFilled stays true and Register sends only its fixed
				// fields.
				if(allFilled ){
					try{
						// Without a connection the click does nothing.
						if(cd.isConnectingToInternet()){
							new Register().execute();			
						}} catch (RejectedExecutionException e) {
							e.printStackTrace();
						}
						catch (Exception e) {
							e.printStackTrace();
						}

				}
				else{
					if(k == -1){
						Toast.makeText(NonComDriverReg.this, "Enter All the Drivers Name ",Toast.LENGTH_SHORT).show();	
					}else{
						// k is 1 here, giving "Enter All the Plate Number Field".
						Toast.makeText(NonComDriverReg.this, "Enter All the "+ titleTable[k] +" Field",Toast.LENGTH_SHORT).show();	
					}
				}

			}
		});
		// Assigned after the listeners above, which only read it on a click; getPlateNo's
		// onPostExecute also runs on the main thread after onCreate returns, so the list exists by
		// then.
		listMaps =  new ArrayList<HashMap<String, String>>();

		edtQuantity = (EditText) findViewById(R.id.edtQuantity);
		edtBrand = (EditText) findViewById(R.id.edtBrand);
		edtCapacity = (EditText) findViewById(R.id.edtCapacity);
		// Only the quantity box is used on this screen.
		edtBrand.setVisibility(View.GONE);
		edtCapacity.setVisibility(View.GONE);
		edtQuantity.setHint("Enter No. of the Drivers");
		
		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( edtQuantity.getText() != null && !edtQuantity.getText().toString().equals("")){
				int r =Integer.parseInt( edtQuantity.getText().toString());
				// Counts rows already in the table, registered ones included: with 3 rows, asking
				// for 3 gives 6 and is refused, asking for 2 gives 5 and is accepted.
				total_row = listMaps.size()+r;
				if(total_row < 6){
				row_count = row_count + r;
				Toast.makeText(context, ""+listMaps.size(), Toast.LENGTH_SHORT).show();
				for(int j = 0;j<r;j++){
					// Every new row starts with an empty name and an empty value under each column
					// key, so the submit checks and the request never read a missing key.
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("Driver Name", "");
					for(int i = 0;i<titleTable.length;i++){
						hashMap.put(titleTable[i], "");
					}
					listMaps.add(hashMap);}
				Toast.makeText(context, ""+listMaps.size(), Toast.LENGTH_SHORT).show();
				// The maps are appended before makeTable runs, which lets it find this batch as
				// the last r entries.
				makeTable(row_count,r);

			}else{
				Toast.makeText(NonComDriverReg.this, "More Then 5 registration Not Supported",Toast.LENGTH_SHORT).show();	
			}
			}
			else{
				Toast.makeText(context, "Please Enter Number of Drivers", Toast.LENGTH_SHORT).show();
			}
				// The box is cleared whatever the outcome.
				edtQuantity.setText("");
				edtQuantity.setHint("Enter No. of the Drivers");
			}
		});

	}

	/**
	 * Appends r rows to two stacks: layTop2, a vertical column of driver-name fields, and layTop3,
	 * inside a horizontal scroll view, holding one horizontal row of the other fields per driver.
	 * Both stacks get a header at child 0 on the first call, so row i of listMaps is child i+1 in
	 * each, which Register relies on when hiding rows.
	 */
	private void makeTable(int row,int r) {
		/** **********Creating the driver name column container************** */
		LinearLayout.LayoutParams myLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// The containers are found or created once; later calls only append to them.
		if(layTop1==null){
			layTop1 = (LinearLayout) findViewById(R.id.laytop1);
			layTop1.removeAllViews();
			if(layTop2 == null){
			layTop2 = new LinearLayout(context);
			myLayoutParams.setMargins(0, 0, 0, 0);
			myLayoutParams.gravity = Gravity.CENTER;
			layTop2.setLayoutParams(myLayoutParams);
			layTop2.setOrientation(LinearLayout.VERTICAL);
			layTop1.addView(layTop2);
			}
		}
		/**  *******************Creating the driver name field************* */
		for(int rowInBatch = 0;rowInBatch < r;rowInBatch++){
			// On the first call the first item becomes the "Driver Name" header instead of an
			// input field.
			if ((rcf) && (rowInBatch == 0) && (!this.flagTitle)) {

				TextView txt = new TextView(context);
				LinearLayout.LayoutParams myLayoutParams1 = new LinearLayout.LayoutParams(
						(int) (300 * scale), (int) (70 * scale));
				myLayoutParams1.gravity = Gravity.CENTER;
				txt.setLayoutParams(myLayoutParams1);
				txt.setGravity(Gravity.CENTER);
				txt.setPadding(5, 5, 5, 5);
				txt.setBackgroundDrawable(getResources().getDrawable(R.drawable.textviewtitle_background));
				// Stops further headers in this column; reset after the loop so the field loop
				// below can draw its own header row.
				this.flagTitle = true;

				txt.setText("Driver Name");
				txt.setTextColor(Color.WHITE);
				layTop2.addView(txt);
			} else {
				final EditText edtText = new EditText(context);
				LinearLayout.LayoutParams myLayoutParams1 = new LinearLayout.LayoutParams(
						(int) (300 * scale), (int) (70 * scale));
				myLayoutParams1.gravity = Gravity.CENTER;
				edtText.setLayoutParams(myLayoutParams1);
				edtText.setTag(Integer.valueOf(2131165283 + rowInBatch));
				edtText.setHint("Driver Name");
				edtText.setSingleLine(true);
				edtText.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.edittext_background_table));
				edtText.setTextColor(getResources().getColor(R.color.solid_blue));
				edtText.setEms(10);
				layTop2.addView(edtText);
				// this batch's rows are the last r maps
				final int pos = listMaps.size() - r + rowInBatch;
				// Every keystroke copies the whole text into this row's map, so the map always
				// mirrors the field.
				edtText.addTextChangedListener(new TextWatcher() {
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						listMaps.get(pos).put(
								"Driver Name",
								edtText.getText().toString()+"");
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void afterTextChanged(Editable s) {
					}

				});

			}

		}
		if (flagTitle) {
			flagTitle = false;
		}
		/**  *******************CREATING THE SCROLL VIEW************************ */
		if(hsv == null){
		hsv = new HorizontalScrollView(context);
		LinearLayout.LayoutParams myLayoutParams1 = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		hsv.setLayoutParams(myLayoutParams1);
		layTop1.addView(hsv);
		if(layTop3==null){
		
			layTop3 = new LinearLayout(context);
			LinearLayout.LayoutParams myLayoutParams2 = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			myLayoutParams2.setMargins(0, 0, 0, 0);
			myLayoutParams2.gravity = Gravity.CENTER;
			layTop3.setLayoutParams(myLayoutParams2);
			layTop3.setOrientation(LinearLayout.VERTICAL);

			hsv.addView(layTop3);
		}
		}

		/** ********************Creating the other feild************************* */
		for (int j = 0; j < r; j++) {

			// One horizontal row per driver, appended to layTop3 in the same order as the maps.
			LinearLayout layTop4 = new LinearLayout(context);
			LinearLayout.LayoutParams myLayoutParams1 = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			myLayoutParams1.setMargins(0, 0, 0, 0);
			myLayoutParams1.gravity = Gravity.CENTER;
			layTop4.setLayoutParams(myLayoutParams1);
			layTop4.setOrientation(LinearLayout.HORIZONTAL);
			layTop3.addView(layTop4);
			// For the header call from getPlateNo (1, 1) the list is empty and pos is -1, but the
			// header branch never uses it.
			final int pos = listMaps.size() - r + j;

			for (int i = 0; i < titleTable.length; i++) {
				final int npos = i;

				// On the first call row 0 becomes the header row, one title cell per column.
				if ((rcf) && (j == 0) && (!this.flagTitle)) {
					if (i == titleTable.length) {
						this.flagTitle = true;
					}
					TextView txt1 = new TextView(context);
					LinearLayout.LayoutParams myLayoutParams2 = new LinearLayout.LayoutParams(
							(int) (300 * scale), (int) (70 * scale));
					myLayoutParams2.gravity = Gravity.CENTER;
					txt1.setLayoutParams(myLayoutParams2);
					txt1.setGravity(Gravity.CENTER);
					txt1.setPadding(5, 5, 5, 5);

					txt1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.textviewtitle_background));
					txt1.setTextColor(Color.WHITE);
					txt1.setText(titleTable[i]);

					layTop4.addView(txt1);
				} else {
					// Columns 0 and 1 are spinners, column 4 the photo cell, and columns 2 and 3
					// fall through to text fields.
					switch (npos) {
					case 0:
						layTop4.addView(drawSpinner(pos, npos));
						break;
					case 1:
						layTop4.addView(drawSpinner(pos, npos));
						break;

					case 4:
						layTop4.addView(loadPhoto( pos, npos));
						break;
					default:
						final EditText edtText = new EditText(context);
						LinearLayout.LayoutParams myLayoutParams2 = new LinearLayout.LayoutParams(
								(int) (300 * scale), (int) (70 * scale));
						myLayoutParams2.gravity = Gravity.CENTER;
						edtText.setLayoutParams(myLayoutParams2);
						edtText.setTag(Integer.valueOf(2131165283 + i));

						edtText.setHint(titleTable[i]);
						edtText.setSingleLine(true);
						edtText.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.edittext_background_table));
						edtText.setEms(10);

						// Column 3 opens the phone keypad.
						if (npos == 3) {
							edtText.setInputType(InputType.TYPE_CLASS_PHONE);
						}
						// The date column gets no keyboard focus; a tap opens the date picker
						// instead, and the picked date reaches the map through the TextWatcher
						// below.
						if (npos == 2) {
							edtText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.datepicker, 0);
							edtText.setFocusable(false);
							edtText.setClickable(false);
							edtText.setOnTouchListener(new OnTouchListener() {
								
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									// Only the finger lift opens the picker, so one tap shows one
									// dialog; returning false lets the event continue.
									if(event.getAction()==MotionEvent.ACTION_UP){
										views = edtText;
										showDatePickerDialog(v);

									}
									return false;
								}
							});
						}
						layTop4.addView(edtText);

						// Keeps the row map in step with the field under its column title.
						edtText.addTextChangedListener(new TextWatcher() {
							public void onTextChanged(CharSequence s,
									int start, int before, int count) {

								listMaps.get(pos).put(
										titleTable[npos],
										edtText.getText().toString() + "");

							}

							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {
							}

							public void afterTextChanged(Editable s) {
							}

						});
						break;
					}

				}

			}
		}rcf = false;
	}
	/**
	 * Static, so it reaches the target field only through the static views set just before it is
	 * shown.
	 */
	public static class DatePickerFragment extends DialogFragment
	implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year=c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		/**
		 * The picker's month is zero-based, hence the +1.
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {
			views.setText(padZero(day, month +1, year));

		}
	}


	public void showDatePickerDialog(View v) {
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * Pads day and month to two digits, e.g. (5, 3, 1990) gives "05-03-1990".
	 */
	private static String padZero(int day, int month, int year){
		String d = day+"",m = month+"";
		if(day < 10)
			d = "0"+d;
		if(month< 10)
			m = "0"+m;
		return d+"-"+m+"-"+year;
	}

	/**
	 * Builds a fixed-size spinner whose selection is written into this row's map under the column
	 * title: plates from plateNo for column 1, Male or Female for column 0.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private View drawSpinner( final int pos, final int npos) {
		LinearLayout.LayoutParams myLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		final Spinner spnr = new Spinner(context);
		LinearLayout.LayoutParams myLayoutParams1 = new LinearLayout.LayoutParams(
				(int) (300 * scale), (int) (70 * scale));
		myLayoutParams1.gravity = Gravity.CENTER;
		spnr.setLayoutParams(myLayoutParams1);
		spnr.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.selector));
		spnr.setPadding(5, 5, 5, 5);
		ArrayAdapter arrayAdapter = null;
		if(npos==1){
		arrayAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1,plateNo);
		}
		if(npos==0){
			arrayAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, new String[] {
					"Male", "Female" });
		}
		spnr.setAdapter(arrayAdapter);

		// A spinner with items reports its first item once laid out, so gender defaults to "Male"
		// and the plate to the first plate; with no plates nothing is stored and submit refuses
		// the row.
		spnr.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				listMaps.get(pos).put(titleTable[npos],
						  arg0.getSelectedItem().toString()
						  + "");
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		return spnr;

	}
	/**
	 * Builds the photo cell; a tap records which row and column it belongs to and opens a system
	 * image chooser.
	 */
	private View loadPhoto(final int pos,final int npos){
		LinearLayout.LayoutParams myLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		final ImageView imgPhoto = new ImageView(context);
		LinearLayout.LayoutParams myLayoutParams1 = new LinearLayout.LayoutParams(
				(int) (300 * scale), (int) (70 * scale));
		imgPhoto.setBackgroundDrawable(getResources().getDrawable(R.drawable.edittext_background_table));
		myLayoutParams1.gravity = Gravity.CENTER;
		imgPhoto.setLayoutParams(myLayoutParams1);
		imgPhoto.setImageDrawable(getResources().getDrawable(R.drawable.ic_launcher));
		imgPhoto.setPadding(5, 5, 5, 5);

		imgPhoto.setOnClickListener(new OnClickListener() {




			@Override

			public void onClick(View v) {
				image_pos = pos;	
				image_col = npos;
				imgP = imgPhoto;
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 150 is matched in onActivityResult.
				startActivityForResult(Intent.createChooser(intent, "Select Image "), 150);

			}
		});

		return imgPhoto;

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a confirmed pick for request 150 is handled; a cancel leaves the cell unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 150) {
				Bitmap b = BrandRegistration.pickedPicture(this, data.getData());

				// A null bitmap leaves both the cell and the map unchanged, so the row keeps an
				// empty photo.
				if (b != null) {
					imgP.setImageBitmap(b);
					// Stored as Base64 of the JPEG bytes under "Photo", sent later as
					// profilePic[].
					listMaps.get(image_pos).put( titleTable[image_col ],
							Base64.encodeToString(getBytesFromBitmap(b), Base64.DEFAULT));
					System.out.println();
				}

			}
		}

	}

	public byte[] getBytesFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		// Quality 100 keeps full JPEG quality, so the Base64 text grows with the picked image.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}
	/**
	 * companyId comes from the "userid" preference and is 0 when that key is absent.
	 */
	private void loadPref(){
		SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);

		companyType = pref.getInt("companyType", 0);
		companyId = pref.getInt("userid", 0);
	}
	@Override
	public void onBackPressed() {
		// Back only closes the screen when the launching intent carries a "back" extra.
		if (!getIntent().hasExtra("back"))
			Toast.makeText(this, "Back pressed is disable", Toast.LENGTH_SHORT)
			.show();
		else
			finish();
	}
	/**
	 * Shows the server's comma-separated list of refused driver names in a dialog that a tap
	 * outside cannot dismiss.
	 */
	public void failCountDialog(String faileduser) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Driver Name "+faileduser+ " Registration Failed");
		builder.setTitle("User Already exist");
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * Tapping the notification opens RegistrationSucessfully with every login collected so far.
	 */
	private void sendNotification() {
		Intent myIntent = new Intent(this, RegistrationSucessfully.class);
		// The lists are passed in ArrayList text form, e.g. "[a, b]", lower-cased.
		myIntent.putExtra("USERNAME", UserName.toString().toLowerCase());
		myIntent.putExtra("PASSWORD", password.toString().toLowerCase());
		PendingIntent pendingIntent = PendingIntent.getActivity(this, MY_NOTIFICATION_ID,
				myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
		.setWhen(System.currentTimeMillis())
		.setContentText("Tap to see the user names and passwords")
		.setContentIntent(pendingIntent)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle("Registered Driver Successfully")
		.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
		.setContentIntent(pendingIntent);
		myNotification = notificationBuilder.build();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(MY_NOTIFICATION_ID, myNotification);
	}
	static final int Time_DIALOG_ID = 1;

	/**
	 * Remembers the pressed button so setTimeOnView can write to it; showDialog then calls
	 * onCreateDialog with this id.
	 */
	public void buttonPress(View v){
		button = (Button) v;
		showDialog(Time_DIALOG_ID);
	}

	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case Time_DIALOG_ID:
			// Opens at 9:00 in 12-hour mode.
			TimePickerDialog timePickerDialog = new TimePickerDialog(this, timePickerListener,9, 00, false);
			return timePickerDialog;
		}
		return null;
	}
	private TimePickerDialog.OnTimeSetListener timePickerListener =
			new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay,
				int minute) {
			setTimeOnView(hourOfDay, minute);
		}
	};
	/**
	 * Left-pads a single-digit hour so the text fits the HH:mm pattern, parses it and writes the
	 * 12-hour form with an AM/PM marker onto the remembered button; a parse error is only logged.
	 */
	@SuppressLint("SimpleDateFormat")
	public void setTimeOnView(int hour , int min){
		try{
			String _24HourTime;
			if(hour>9)
				 _24HourTime = hour+":"+min+"0";
			else
				_24HourTime =  "0"+hour+":"+min+"0";
		SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
	    SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
	    Date _24HourDt = _24HourSDF.parse(_24HourTime);
	    Log.e("Rowan", _24HourDt.toString());
	    Log.e("Rowan", _12HourSDF.format(_24HourDt));
	    button.setText(_12HourSDF.format(_24HourDt));

	}catch (Exception e) {
		Log.e("Rowan", e.toString());
	}
	}
	/** *******Class to get the Plate No********* **/
	class getPlateNo extends AsyncTask<Void, Void, Void>{
		Dialog dialog;
		String res ="";
		@Override
		protected void onPreExecute() {
			// A dialog that cannot be cancelled covers the screen until the plate list has loaded
			// or failed.
			dialog = new Dialog(NonComDriverReg.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			HashMap<String,String > pairs = new HashMap<String, String>();
			// The server picks the operation from "task" and the company from company_userid.
			pairs.put("task", "getPlateNumberList");
			pairs.put("company_userid", companyId+"");
			try {
				res = HttpUtils.doPost(pairs,Constant.REGISTER_API);
				// Reads plate_no from each object of the "fields" array; any error is printed and
				// leaves plateNo with whatever was read before it.
				JSONArray jarray = new JSONObject(res).getJSONArray("fields");
				for(int i = 0;i<jarray.length();i++){
					JSONObject obj = jarray.getJSONObject(i);
					plateNo.add((obj.getString("plate_no")));
					Log.e("ROwan", ""+plateNo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(dialog != null){
				dialog.dismiss();
			}
			// Runs even when the fetch failed, so the header row is always drawn once.
			makeTable(1, 1);
			
			super.onPostExecute(result);
		}
	}
	/**
	 * Posts every row not yet registered as one form request and turns the server's reply into
	 * hidden rows, kept or dropped logins, a notification and navigation.
	 */
	class Register extends AsyncTask<String, String, String> {
		Dialog dialog;
		String username ="";
		int sent; // where this submit's logins start in UserName (those before are registered)
		protected void onPreExecute() {
			dialog = new Dialog(NonComDriverReg.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();



		}
		@SuppressLint("NewApi")
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				if(Build.VERSION.SDK_INT > 9){
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}

				// Fixed fields sent once per request; the per-driver fields below are repeated.
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("task","userRegistration"));
				nameValuePairs.add(new BasicNameValuePair("userType","3"));
				nameValuePairs.add(new BasicNameValuePair("company_userid",companyId+""));

				int rowCount = listMaps.size();
				// Logins added from here on belong to this submit, so onPostExecute can clear or
				// trim just them.
				sent = UserName.size();
				for(int i = 0;i<rowCount;i++){
					// Rows accepted by an earlier submit are not sent again.
					if(listMaps.get(i).containsKey("registered"))
						continue;
					String pass = BrandRegistration.generatePassword();
					nameValuePairs.add(new BasicNameValuePair("password[]",	pass));

					String mob = listMaps.get(i).get(titleTable[3]);
					// The mobile number must be exactly 10 characters and pass
					// isGlobalPhoneNumber; otherwise the whole request is dropped with "", after
					// logins of earlier rows in this pass were already added.
					if(PhoneNumberUtils.isGlobalPhoneNumber(mob)&& mob.length()==10){
						nameValuePairs.add(new BasicNameValuePair("autogen_email_id[]",	"" + listMaps.get(i).get(titleTable[3]) + "@drivers.example"));
					}else{
						return "";
					}

					// The login matches the autogen_email_id value sent above, and its password
					// sits at the same index.
					UserName.add(""+listMaps.get(i).get(titleTable[3])+"@drivers.example");
					password.add(pass);
					// Field names map onto row keys shifted by one: userName[] takes "Driver
					// Name", gender[] takes Gender, plate_number[] Plate Number, dob[] Date of
					// Birth, mobileno[] Mobile No. and profilePic[] Photo.
					for (int j = 0; j < titleTable1.length; j++) {
						if(j == 0){
							nameValuePairs.add(new BasicNameValuePair(titleTable1[j]+"[]", listMaps.get(i).get("Driver Name")));
						}else{
							nameValuePairs.add(new BasicNameValuePair(titleTable1[j]+"[]", listMaps.get(i).get(titleTable[j-1])));
						}
					}}
				

				HttpClient httpclient = new DefaultHttpClient();
				
			    HttpPost httppost = new HttpPost(Constant.REGISTER_API);
			    HttpParams httpParameters = new BasicHttpParams();
			    // Gives up on connecting after 30 seconds.
			    HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			    httppost.setParams(httpParameters);
				
				// Repeated "[]" keys form parallel arrays, so the n-th value of each belongs to
				// the same driver.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				if(response!=null){

					InputStream is = response.getEntity().getContent();


					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String line = null;
					try {
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();

							// The body text is taken only after the stream is closed, so a failed
							// close leaves result empty.
							result = sb.toString();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}


					System.out.println("Response: "+result);
				}

			} catch(Exception e) {
				Log.e("log_tag", "Error in http connection "+e.toString());
				result = null; // no answer, told apart from a refused mobile number ("")
			}	

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			failCount = -1; // stays -1 unless the server answered
			// "" comes only from the mobile-number check.
			if("".equals(result)){
				Toast.makeText(NonComDriverReg.this, "Mobile No is not Proper", Toast.LENGTH_SHORT).show();
			}else{
			try {
				// A null result makes this throw; the catch below leaves failCount at -1.
				JSONObject jsonObj = new JSONObject(result);
				failCount = jsonObj.getInt("failcount");
				if(failCount > 0){

					// The refused drivers' names, comma-separated, compared trimmed against each
					// row's name.
					username = jsonObj.getString("username");
					ArrayList<String> faileduser = new ArrayList<String>();
					for (String driverName : username.split(",")) {
						faileduser.add(driverName.trim());
					}

					// this submit's rows: a failed driver keeps the row and drops the login, a registered one hides the row
					for (int i = 0, n = sent; i < listMaps.size(); i++) {
						if (listMaps.get(i).containsKey("registered"))
							continue;
						if(!faileduser.contains(listMaps.get(i).get("Driver Name").trim())){
							listMaps.get(i).put("registered", "yes");
							// i+1 skips the header at child 0 of both stacks.
							layTop2.getChildAt(i+1).setVisibility(View.GONE);
							layTop3.getChildAt(i+1).setVisibility(View.GONE);
							n++;
						}
						else{
							// n walks this submit's logins in row order: with sent 0 and rows A,
							// B, C where B is refused, UserName [a, b, c] becomes [a, c] and n
							// ends at 2.
							UserName.remove(n);
							password.remove(n);
						}
					}
					Log.e("Rowan", UserName.toString());

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only with a server answer that did not parse or lacked failcount.
			if(failCount < 0){
				Toast.makeText(NonComDriverReg.this, "Registration failed, try again", Toast.LENGTH_SHORT).show();
			}
			else if (UserName.size() >0){
				sendNotification();
			}
			if(failCount>0){
				failCountDialog(username);
				Toast.makeText(NonComDriverReg.this, "Failed user Already Exit ", Toast.LENGTH_SHORT).show();
			}
			else if(failCount == 0){
				// All accepted: rows are not hidden here, since only the failCount above 0 branch
				// does that.
				if(getIntent().hasExtra("where") || getIntent().hasExtra("others")){
					// back to the home that opened this screen, directly or through BrandRegistration
					finish();
				}else{
					// LoginActivity is started without finishing this screen.
					Intent in = new Intent(NonComDriverReg.this, LoginActivity.class);
					startActivity(in);
				}
			}
			}
			// Also runs for the "" case, which skipped the block above.
			if(failCount < 0){
				// a refused mobile number or no answer: nothing of this submit was registered
				UserName.subList(sent, UserName.size()).clear();
				password.subList(sent, password.size()).clear();
			}
			// Dismissed in every path.
			if(dialog != null){
				dialog.dismiss();
			}
			super.onPostExecute(result);}
	}



}

/*
 * Collects a user's registration details and an optional profile picture from the gallery or
 * camera, then posts them to the registration endpoint. onCreate sets up the spinners, the date
 * button, the photo and the submit listener. The country and date listeners store country_code,
 * country and the picker date in fields, which getdata later reads along with the text boxes. A
 * submit tap with a connection runs getdata, checks the required fields one by one, checks the
 * mobile number, and only then starts a registr task. That task posts the fields in the
 * background. On status 1 it opens the login screen and posts a notification that carries the
 * generated user name and password to RegistrationSucessfully.
 */
package com.evsabex.android.TaxiApplication;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.adapter.CountriesListAdapter;
import com.evsabex.android.TaxiApplication.adapter.HintSpinnerAdapter;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BackPressActivity {

	private EditText edtName ,  edtemail , edtAddress , edtfamily_emailId , edtMobileNo;
	ImageView photo;
	Button dob;
	Spinner  spinCountry, gender_spin ;
	CountriesListAdapter countryAdapter;
	/**
	 * getdata fills these on each submit tap. userPic is the exception: the picture result sets it
	 * as Base64 JPEG text, and it stays null until a picture is chosen.
	 */
	String Name , mobileNo , email , Address , family_emailId , password , userPic , autogen_email_id;
	private static final int MY_NOTIFICATION_ID = 3;
	protected static final int CAMERA_REQUEST = 0;
	protected static final int GALLERY_PICTURE = 1;
	static final int Date_DIALOG_ID = 2;
	String  country ,country_code;
	private Intent pictureActionIntent = null;
	/**
	 * Last date picked, as MM/DD/YYYY. getdata reads the button text, not this field.
	 */
	private String Date = "";
	ConnectionDetector cd;
	String dateofBirth , gender ;
	  /**
	   * Picker state. month is zero-based as in Calendar, so onDateSet adds 1 before display.
	   */
	  private int year, month, day;
	  Notification myNotification;
	  NotificationManager notificationManager;
	  String selectedImagePath;
	  Bitmap bitmap;
	  String[] resourceList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		BugSenseHandler.initAndStartSession(RegisterActivity.this,Constant.BugSenseID);
		((TextView)findViewById(R.id.txtheader)).setText("Register");
		initilaizeView();
		setCurrentDateOnView();
		// The country listener splits each entry on a comma and stores the part before it as
		// country_code.
		resourceList = getResources().getStringArray(R.array.CountryCodes);
	     countryAdapter = new CountriesListAdapter(
				RegisterActivity.this, resourceList);
		spinCountry.setAdapter(countryAdapter);
		spinCountry.setSelection(countryAdapter.getCount());
		
		final HintSpinnerAdapter gender_adapter = new HintSpinnerAdapter(RegisterActivity.this ,
				R.layout.spinner_layout,
				new String[]{"Male",  "Female"  , "Gender*"});
		
		gender_spin.setAdapter(gender_adapter);
		gender_spin.setSelection(gender_adapter.getCount());
	    cd = new ConnectionDetector(RegisterActivity.this);
		
		photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startDialog();
			}
		});
		dob.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(Date_DIALOG_ID);
			}
		});
		
		
		spinCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// An entry with no comma yields one part, so country becomes the hint text
				// "Country*", which the submit check rejects as unselected.
				String [] parts = resourceList[position].split(",");
				 country_code = parts[0].trim();
				if(parts.length >1){
				 country = countryAdapter.getCountryName(parts[1].trim());
				}
				else
				{
					country = "Country*";
				}
				}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The connection is checked here and again just before the task starts, and the
				// task only starts if both checks pass.
				if (cd.isConnectingToInternet()) {
				

					getdata();
					// address and family email are optional
					if (Name.equals("")
							&& mobileNo.equals("")
							&& email.equals("")
							&& dateofBirth.equals("Date of Birth*")
							&& country.equals("Country*") && gender.equals("Gender*")) {
						Toast.makeText(getApplicationContext(),
								"Enter all necessary details", Toast.LENGTH_SHORT).show();
					} else if (Name.equals("")) {
						Toast.makeText(getApplicationContext(),
								"Enter Your Name", Toast.LENGTH_SHORT).show();
					} else if ( gender.equals("Gender*")) {
						Toast.makeText(getApplicationContext(),
								"Select Gender", Toast.LENGTH_SHORT).show();
					} else if (dateofBirth.equals("Date of Birth*")) {
						Toast.makeText(getApplicationContext(),
								"Enter Date of Birth", Toast.LENGTH_SHORT).show();
					}
					else if(mobileNo.equals(""))
					{
						Toast.makeText(getApplicationContext(), "Enter Mobile No", Toast.LENGTH_SHORT).show();

					}
					else if (email.equals("")) {
						Toast.makeText(getApplicationContext(),
								"Enter email ID", Toast.LENGTH_SHORT).show();
					}
					

					else if (country.equals("Country*")) {
						Toast.makeText(getApplicationContext(), "Select Country",
								Toast.LENGTH_SHORT).show();
					}
					else {
						// Besides repeating the field checks, this test also requires the
						// generated password to be non-empty.
						if (!Name.equals("") && !mobileNo.equals("") && !email.equals("")
								&& !dateofBirth.equals("Date of Birth*") &&  !country.equals("Country*") && !gender.equals("Gender*")
								&& !password.equals("")) {
							
							// Requires exactly 10 characters that PhoneNumberUtils accepts as a
							// global number. For example, "9876543210" passes, while
							// "+919876543210" fails on length alone.
							if (PhoneNumberUtils.isGlobalPhoneNumber(mobileNo) && mobileNo.length() == 10) {
							

								try {
									if (cd.isConnectingToInternet()) {
										// An AsyncTask instance can run only once, so each tap
										// creates a new one. execute can throw
										// RejectedExecutionException when the executor is full,
										// which is only printed here.
										new registr().execute();
									}
								} catch (RejectedExecutionException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							else {
								Toast.makeText(getApplicationContext(), "Mobile No is not proper",
										Toast.LENGTH_LONG).show();
							}
						}

					}
				}else {
					Toast.makeText(getApplicationContext(),
							"Error! Check Internet Connection",
							Toast.LENGTH_LONG).show();
				}


			}
		});}
	@Override
	protected void onDestroy() {
		BugSenseHandler.flush(RegisterActivity.this);
		super.onDestroy();
		finish();
	}

	private void startDialog() {
		// Gallery is the positive button and Camera the negative one. Each starts an activity for
		// result, and its request code selects the branch in onActivityResult.
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(RegisterActivity.this);
		myAlertDialog.setTitle("Upload Pictures");
		myAlertDialog.setMessage("How do you want to set your picture?");

		myAlertDialog.setPositiveButton("Gallery",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						pictureActionIntent = new Intent(
								Intent.ACTION_GET_CONTENT, null);
						pictureActionIntent.setType("image/*");
						pictureActionIntent.putExtra("return-data", true);
						startActivityForResult(pictureActionIntent,
								GALLERY_PICTURE);

					}
				});

		myAlertDialog.setNegativeButton("Camera",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						pictureActionIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(pictureActionIntent,
								CAMERA_REQUEST);

					}
				});

		myAlertDialog.show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog =  null;
		switch (id) {
		case Date_DIALOG_ID:
			// open date picker dialog
			 dialog=  new DatePickerDialog(this, datePickerListener, year,
					month, day);
		}
				
		return dialog;
	}

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			// Month and day each get a leading zero only when below 10. Example: month index 2,
			// day 5, year 1990 gives "03/05/1990", while December 25 gives "12/25/1990" unchanged.
			String monthText = "" +(month + 1)  ;
			String dayText ="" + day;
			if ((month+1)>= 10 && day >=10) {
				Date = monthText + "/" + dayText + "/" + (year);
              // The button text keeps a trailing space after the date, and getdata reads it with
              // that space.
              dob.setText(Date +" ");
			}
			else{
				if ((month+1)< 10 ) {
					 monthText = "0" +(month + 1)  ;
				}
				if (day <10 ) {
					 dayText ="" + "0"+day;
				}
				Date = monthText + "/" + dayText + "/" + (year);
				dob.setText(Date +" ");
			}
              
			

		}
	};
	
	// picture picked from the gallery or taken with the camera
			@Override
			protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				super.onActivityResult(requestCode, resultCode, data);
			
				// Both branches scale the picture to 100 by 100 pixels, ignoring aspect ratio.
				// They store it in userPic as Base64 JPEG for the registration post;
				// Base64.DEFAULT wraps that text with line breaks.
				if (requestCode == GALLERY_PICTURE) {
					if (resultCode == RESULT_OK) {
						// A RESULT_OK with no data intent is reported as cancelled. A null bitmap
						// from pickedPicture leaves userPic and the shown image unchanged.
						if(data!=null){
							bitmap = BrandRegistration.pickedPicture(this, data.getData());
						    if (bitmap != null) {
						      System.out.println("SElected Galary Image"+data.getData());
						    
						    bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
						    
						    userPic = Base64.encodeToString(getBytesFromBitmap(bitmap), Base64.DEFAULT);
						    photo.setImageBitmap(bitmap);
						    
						    }
						}else{
						Toast.makeText(getApplicationContext(), "Cancelled",Toast.LENGTH_SHORT).show();
					}
					} else if (resultCode == RESULT_CANCELED) {
						Toast.makeText(getApplicationContext(), "Cancelled",Toast.LENGTH_SHORT).show();
					}
				} else if (requestCode == CAMERA_REQUEST) {
					if (resultCode == RESULT_OK) 
					{
						// The camera result is the small bitmap in the "data" extra, since
						// startDialog requests no output file.
						if (data.hasExtra("data"))
						{
						      bitmap = (Bitmap) data.getExtras().get("data");
						     
						      
						      Cursor cursor = null;
							  cursor = getContentResolver().query(
							      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							      new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION }, MediaStore.Images.Media.DATE_ADDED, null, "date_added ASC");
							  // Rows are sorted by date_added ascending and each pass overwrites
							  // selectedImagePath. The last row, the newest image, is what
							  // remains, and that path is only logged.
							  if (cursor != null && cursor.moveToFirst()) {
							      do 
							      {
							          Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
							          selectedImagePath = uri.toString();
							      } while (cursor.moveToNext());
							      cursor.close();
							  }
							  // selectedImagePath stays null when the query finds no image; Log refuses a null message
							  Log.e("path of the image from camera ====> ", "" + selectedImagePath);
							  bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
							  userPic = Base64.encodeToString(getBytesFromBitmap(bitmap), Base64.DEFAULT);
							  Log.e("USERPIC",userPic);
							  photo.setImageBitmap(bitmap);
						}
						else if(data.getExtras() == null)
						{
							Toast.makeText(getApplicationContext(),
									"No extras to retrieve!", Toast.LENGTH_SHORT).show();
		
						}
					} 
					else if (resultCode == RESULT_CANCELED)
					{
						Toast.makeText(getApplicationContext(), "Cancelled",
								Toast.LENGTH_SHORT).show();
					}
				}
				
			}
			
			 /**
			  * Compresses at JPEG quality 100. The 100 by 100 input keeps the array small before
			  * Base64 encoding.
			  */
			 public byte[] getBytesFromBitmap(Bitmap bitmap) {
				    ByteArrayOutputStream stream = new ByteArrayOutputStream();
				    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				    byte[] image = stream.toByteArray();
				    return image;
			   }

	// default picker date: today, 18 years back
	private void setCurrentDateOnView() {
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		year = year -18 ;
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		
	}

	private void initilaizeView() {
		gender_spin = (Spinner) findViewById(R.id.spinGender);
		spinCountry = (Spinner) findViewById(R.id.spinCountry);
		dob = (Button) findViewById(R.id.btndob);
		photo = (ImageView) findViewById(R.id.pic);
		edtName = (EditText) findViewById(R.id.edt_name);
		edtMobileNo = (EditText) findViewById(R.id.edtmob);
		edtemail = (EditText) findViewById(R.id.edtemail);
		edtAddress = (EditText) findViewById(R.id.edtaddress);
		edtfamily_emailId =(EditText) findViewById(R.id.edtfamily_email);

	}



	@SuppressLint("DefaultLocale")
	private void getdata()
	{
		Name = "" + edtName.getText().toString().trim();
		mobileNo = "" + edtMobileNo.getText().toString().trim();
		email = "" + edtemail.getText().toString().trim();
		Address = "" + edtAddress.getText().toString().trim();
		family_emailId = "" + edtfamily_emailId.getText().toString().trim();
		// A new password is generated on every call, so each submit tap sends a fresh one. The
		// same value is later passed on through the notification.
		password = BrandRegistration.generatePassword();
		String auto_email = country_code+mobileNo;
		autogen_email_id = auto_email.toLowerCase()+"@registration.example";
		 
		
		gender =  ""+gender_spin.getSelectedItem().toString();
		// The button text is read as the date, so it includes the trailing space added in
		// onDateSet. It stays the hint "Date of Birth*" until a date is picked.
		dateofBirth = dob.getText().toString();
	}

	/**
	 * Runs the post off the main thread. onPreExecute shows a wait dialog that cannot be
	 * cancelled, and onPostExecute dismisses it, so the screen stays covered until the answer
	 * arrives.
	 */
	public class registr extends AsyncTask<String, String, String> {
		Dialog dialog;
		String res = "";

		@Override
		protected String doInBackground(String... params) {
			// Reads the activity fields directly, so getdata must run before execute. profilePic
			// is null when no picture was chosen.
			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("task", "userRegistration");
			pairs.put("userName", Name);
			pairs.put("mobileno", mobileNo);
			pairs.put("emailid", email);
			pairs.put("password", password);
			pairs.put("userType", "4");
			pairs.put("autogen_email_id", autogen_email_id);
			pairs.put("gender", gender);
			pairs.put("dob", dateofBirth);
			pairs.put("address", Address);
			pairs.put("familyemailid", family_emailId);
			pairs.put("profilePic", userPic);
			// Any exception leaves res as the empty string. onPostExecute then fails to parse it
			// and keeps status at -1.
			try {
				res = HttpUtils.doPost(pairs, Constant.REGISTER_API);
			} catch (RejectedExecutionException e) {

				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}

			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			int status = -1; // stays -1 unless the server answered
			try {
				JSONObject jObj = new JSONObject(result);
				status = jObj.getInt("status");
			} catch (JSONException e) {

				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Status 1 means success, and -1 means no parsable answer. Any other number, such as
			// 0, is shown as an existing user.
			if (status == 1) {
				Toast.makeText(RegisterActivity.this, 
						"Registered Successfully",
						Toast.LENGTH_LONG).show();
				Intent in = new Intent(RegisterActivity.this, LoginActivity.class);
				startActivity(in);
				// sendNotification reads autogen_email_id and password, which the getdata call for
				// this tap set.
				sendNotification();
				finish();

			}

			else if (status == -1) {
				Toast.makeText(RegisterActivity.this, "Registration failed, try again",
						Toast.LENGTH_LONG).show();
			}

			else {
				Toast.makeText(RegisterActivity.this, "Already existing user",
						Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {

			dialog = new Dialog(RegisterActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}

	}

	/**
	 * Posts under the fixed id 3, so a later registration replaces an earlier notification.
	 * FLAG_UPDATE_CURRENT with request code 0 makes an existing matching PendingIntent take the
	 * new extras.
	 */
	@SuppressWarnings("deprecation")
	private void sendNotification() {
		NotificationCompat.Builder notificationBuilder ;

		Intent myIntent = new Intent(RegisterActivity.this,
				RegistrationSucessfully.class);
		// The generated address, not the email typed in, is passed as the user name.
		myIntent.putExtra("USERNAME", autogen_email_id);
		myIntent.putExtra("PASSWORD", password);

		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, myIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		notificationBuilder = new NotificationCompat.Builder(
				getApplicationContext()).setWhen(System.currentTimeMillis())
				.setContentText("Tap to see your user name and password")
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Registered Successfully")
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.setContentIntent(pendingIntent);
		myNotification = notificationBuilder.build();
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(MY_NOTIFICATION_ID, myNotification);

	}
}

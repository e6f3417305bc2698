/*
 * A screen for booking a later taxi pickup for a guest. On creation, getdriverList posts the
 * logged-in user's id and fills the spinner with the returned drivers and vehicles. The user then
 * picks the origin and destination through FindLocation, whose results arrive in onActivityResult
 * under request codes 1 and 2. Date and time dialogs write formatted text onto their buttons, and
 * an optional gallery or camera photo is kept as a Base64 JPEG. Submit checks the fields in order
 * and starts PicupRequest, which posts the views' text and the stored fields, then closes the
 * screen.
 */
package com.evsabex.android.TaxiApplication;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.adapter.DriverList_Adapter;
import com.evsabex.android.TaxiApplication.model.Driver;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The date format objects are built with fixed patterns and no locale, which the lint suppression
 * covers.
 */
@SuppressLint("SimpleDateFormat") public class LaterPickGuest extends BackPressActivity {

	private Button Pickupdate;
	private Spinner driverspinner;
	/**
	 * Spinner positions index straight into this list, so the submit check and PicupRequest rely
	 * on the adapter being built from this same list; it stays null until getdriverList finishes.
	 */
	ArrayList<Driver> driverlist;
	ImageView photo;
	Bitmap bitmap;
	/**
	 * Base64 of the 100x100 JPEG shown in photo, null until a picture is chosen; it is sent as
	 * image_path1.
	 */
	String userPic;
	/**
	 * Both request codes differ from the 1 and 2 used for FindLocation, so onActivityResult can
	 * branch on the code alone.
	 */
	protected static final int CAMERA_REQUEST = 0x0000003;
	protected static final int GALLERY_PICTURE = 0x0000004;
	private Intent pictureActionIntent = null;
	String selectedImagePath;
	/**
	 * The submit listener refreshes name and noof, while fromaddr and toaddr come from
	 * FindLocation results and are sent as source and destination.
	 */
	String name,fromaddr,toaddr,noof;
	String pickdate,picktime;
	/**
	 * String copies of the coordinates, built in onActivityResult and posted as-is by
	 * PicupRequest; they stay null until a place is picked.
	 */
	public String fromlat,fromlong,tolat,tolong;
	private double fromlatitude,fromlongitude,tolatitude,tolongitude;
	private Button pickupTime;
	/**
	 * Holds the last date written onto the date button, in MM/DD/YYYY form.
	 */
	private String dateText = "";
	/**
	 * Seeded with the current time by setCurrentDateOnView, then overwritten by each time
	 * selection.
	 */
	private int hour,minute;
	TextView from,to;

	//Pick Time
	static final int Time_DIALOG_ID = 1;
	//For Default Date Picker
	static final int Date_DIALOG_ID = 2;
	/**
	 * Month is zero-based, as Calendar and DatePicker use it; the date listener adds 1 only when
	 * formatting.
	 */
	private int year,month,day;


	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.later_pick_guest);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
	
		TextView head = (TextView)findViewById(R.id.txtheader);
		head.setText("Later Pickup");
		
		//references
		driverspinner = (Spinner)findViewById(R.id.driverlatespinner_later);
		photo = (ImageView) findViewById(R.id.pic);
		Pickupdate = (Button)findViewById(R.id.btnpickdate);
		pickupTime = (Button)findViewById(R.id.btnpicktime);
		
		// from and to must be found before the submit listener runs, because it reads their text.
		initialize();
		
		try
		{
			// With no connection the list is never loaded, so driverlist stays null and submit
			// treats that like an empty list.
			if(cd.isConnectingToInternet())
				new getdriverList().execute();
		}
		catch (RejectedExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		//Click Listener to find location 
		findViewById(R.id.fromfindlocation).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(LaterPickGuest.this, FindLocation.class);
				in.putExtra("NewJourney", false);
				// Request code 1 marks the origin; the destination listener uses 2, and
				// onActivityResult routes on that code.
				startActivityForResult(in, 1);
				
			}
		});
		//Click Listener to find location
		findViewById(R.id.Tofindlocation).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(LaterPickGuest.this, FindLocation.class);
				in.putExtra("NewJourney", false);
				startActivityForResult(in, 2);
				
			}
		});
		
		// Seeds the date and time fields before any picker can open, since onCreateDialog builds
		// its dialogs from them.
		setCurrentDateOnView();
		 
	
		findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
			    	
					name       =  "" + ((EditText)findViewById(R.id.edt_name_later)).getText().toString().trim(); 
					noof       =         ((EditText)findViewById(R.id.editNoOfPassenger_later)).getText().toString().trim();
					picktime   =  "" + ((Button)findViewById(R.id.btnpicktime)).getText().toString().trim();
					pickdate   =  "" + ((Button)findViewById(R.id.btnpickdate)).getText().toString().trim();
					
					// the spinner shows a placeholder entry when the list is empty
					String driverName =  driverlist == null || driverlist.isEmpty() ? "NO SERVICES AVAILABLE" : driverlist.get(driverspinner.getSelectedItemPosition()).getName();
					
					// This branch fires only when every field is blank; otherwise the else-if
					// chain reports the first missing value, in order: origin, destination,
					// passengers, date, time, driver.
					if( name.equals("") && from.getText().toString().equals("") && 
							to.getText().toString().equals("") && noof.equals("") &&
							pickdate.equals("") && picktime.equals("")
							)
						{
						Toast.makeText(LaterPickGuest.this, "Enter all Mandatory Field", Toast.LENGTH_SHORT).show();
						}
						else if(from.getText().toString().equals("From*"))
						{
							Toast.makeText(LaterPickGuest.this, "Enter Origin", Toast.LENGTH_SHORT).show();
						}
						else if(to.getText().toString().equals("Destination*"))
						{
							Toast.makeText(LaterPickGuest.this, "Enter Destination", Toast.LENGTH_SHORT).show();
						}
						else if(noof.equals(""))
						{
							Toast.makeText(LaterPickGuest.this, "Enter noofpassenger", Toast.LENGTH_SHORT).show();
						}
						else if(pickdate.equals(""))
						{
							Toast.makeText(LaterPickGuest.this, "Enter Pickup Date", Toast.LENGTH_SHORT).show();
						}
						else if(picktime.equals(""))
						{
							Toast.makeText(LaterPickGuest.this, "Enter Pickup Time", Toast.LENGTH_SHORT).show();
						}
						else if(driverName.equals("Select Vehicle or Driver") || driverName.equals("NO SERVICES AVAILABLE"))
						{
							// Catches the hint row appended after the real entries and the single
							// row shown when no service came back.
							Toast.makeText(LaterPickGuest.this, "Select Driver/Vehicle", Toast.LENGTH_SHORT).show();
						}
						else
						{
							 // An empty name passes the earlier checks but fails this test, so
							 // nothing is sent and no message appears.
							 if(!name.equals("") && 
									 !from.getText().toString().equals("") && 
									 !to.getText().toString().equals("") && 
									 	!noof.equals("") &&
									    !pickdate.equals("") &&
									    	!picktime.equals(""))
							 {
									try
									{
										if(cd.isConnectingToInternet())
											new PicupRequest().execute();
									} 
									catch (RejectedExecutionException e) {
									     e.printStackTrace();
								    } 
									catch (Exception e) {
										e.printStackTrace();
									}
							}
					    }
		     }
		});
		
		pickupTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// showDialog calls onCreateDialog only on the first request for an id and then
				// reuses that dialog, so later openings show the previous choice rather than fresh
				// values.
				showDialog(Time_DIALOG_ID);
			}
		});
		
		Pickupdate.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				showDialog(Date_DIALOG_ID);
			}
		});
		
		photo.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				startDialog();
			}
		});
	}
	private void initialize() {
		from = (TextView)findViewById(R.id.fromfindlocation);
		to = (TextView)findViewById(R.id.Tofindlocation);
		
	}

	protected Dialog onCreateDialog(int id)
	{
		switch (id) {
		case Time_DIALOG_ID:
			// The false argument makes the picker use 12-hour display.
			return new TimePickerDialog(this, timePickerListener, hour, minute,false);
		case Date_DIALOG_ID:
		{
		  	return customDatePicker();
		}
		}
		return null;
	}
	
	public void setCurrentDateOnView() 
	{

		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
	}
	
	//TIME PICKER 
		private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {

			public void onTimeSet(TimePicker view, int hourofDay, int min) {

				hour = hourofDay;
				minute = min;

				try 
				{
					String _24HourTime ;
					
					// Pads only the hour. For example, 9 and 30 give "09:30", which becomes "09:30
					// AM", and 14 and 5 give "14:5", which the parser still reads as minute 5 and
					// shows as "02:05 PM".
					if(hour >9)
						 _24HourTime = hour+":"+min;
					else
						 _24HourTime = "0"+hour+":"+min;
					
					// Parsing in 24-hour form and formatting in 12-hour form puts the AM/PM text
					// on the button that submit later sends as pickupTime.
					SimpleDateFormat _24HourSDF = new SimpleDateFormat("HH:mm");
					SimpleDateFormat _12HourSDF = new SimpleDateFormat("hh:mm a");
					Date _24HourDt = _24HourSDF.parse(_24HourTime);
					pickupTime.setText(_12HourSDF.format(_24HourDt));
				}
				catch(Exception e)
				{
					Log.e("TimeParse", e.toString());
				}
			}
		};
		
		//Camera Operations

		private void startDialog() 
		{

			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
			myAlertDialog.setTitle("Upload Pictures");
			myAlertDialog.setMessage("How do you want to set your picture?");
			myAlertDialog.setPositiveButton("Gallery",
					new DialogInterface.OnClickListener() 
			{
						public void onClick(DialogInterface dialog, int which)
						{
							
							// ACTION_GET_CONTENT restricted to image types lets any picker app
							// answer, and the result comes back under GALLERY_PICTURE.
							pictureActionIntent = new Intent(
									Intent.ACTION_GET_CONTENT, null);
							pictureActionIntent.setType("image/*");
							pictureActionIntent.putExtra("return-data", true);
							startActivityForResult(pictureActionIntent,
									GALLERY_PICTURE);
						}
					});

			myAlertDialog.setNegativeButton("Camera",
					new DialogInterface.OnClickListener()
			{
						public void onClick(DialogInterface dialog, int which)
						{
						      pictureActionIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
							  startActivityForResult(pictureActionIntent, CAMERA_REQUEST);
						}
					});
			myAlertDialog.show();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent intent)
		{
			super.onActivityResult(requestCode, resultCode, intent);
			Cursor cursor;
			if (requestCode == GALLERY_PICTURE)
			{
				if (resultCode == RESULT_OK)
				{
					if (intent != null)
					{
						Uri selectedImage = intent.getData();

						// The file path comes from the DATA column of the returned content row. If
						// decodeFile yields no bitmap, the scaling call throws, the catch blocks
						// absorb it, and the earlier photo and userPic remain.
						cursor = getContentResolver().query(selectedImage,null, null, null,null);
						if (cursor != null)
						{
							cursor.moveToFirst();

							int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

							try 
							{

								selectedImagePath = cursor.getString(idx);
								bitmap = BitmapFactory.decodeFile(selectedImagePath); 
								System.out.println("Selected Galary Image" + selectedImagePath);
								// Both sides are forced to 100 pixels, so the source aspect ratio
								// is not kept.
								bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100,false);
								userPic = Base64.encodeToString(getBytesFromBitmap(bitmap), Base64.DEFAULT);
								photo.setImageBitmap(bitmap);
							}
							catch (IllegalStateException e)
							{
								e.printStackTrace();
							} 
							catch (NullPointerException e) 
							{
					 			e.printStackTrace();
							} 
							catch (Exception e) 
							{
			 					e.printStackTrace();
							}
						}
					} 
					else 
					{
						Toast.makeText(getApplicationContext(),"Cancelled", Toast.LENGTH_SHORT).show();
					}
				} 
				else if (resultCode == RESULT_CANCELED)
				{
					Toast.makeText(getApplicationContext(), "Cancelled",Toast.LENGTH_SHORT).show();
				}
			}
			else if (requestCode == CAMERA_REQUEST)
			{
				if (resultCode == RESULT_OK)
				{
					String[] filePathColumn = { MediaStore.Images.Media.DATA,MediaStore.Images.Media.DATE_ADDED,MediaStore.Images.ImageColumns.ORIENTATION };

					if (intent.hasExtra("data")) 
					{
						// The "data" extra holds the small bitmap the camera app returns, and that
						// bitmap is what gets uploaded.
						bitmap = (Bitmap) intent.getExtras().get("data");
						// Rows come back sorted by DATE_ADDED ascending, so the loop below leaves
						// selectedImagePath holding the last, newest row's path; that path is only
						// logged.
						cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,filePathColumn, MediaStore.Images.Media.DATE_ADDED, null,MediaStore.Images.Media.DATE_ADDED + " ASC");

						if (cursor != null && cursor.moveToFirst())
						{
							do
							{
								Uri pictureUri = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)));
								selectedImagePath = pictureUri.toString();

							} while (cursor.moveToNext());
						    cursor.close();
						}
						
						// selectedImagePath stays null when the query finds no image; Log refuses a null message
						Log.e( "path of the image from camera ====> ",""+selectedImagePath);

						// This uses the same 100x100 scaling and Base64 encoding as the gallery
						// path, so the server receives both sources in one form.
						bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100,false);
						userPic = Base64.encodeToString(getBytesFromBitmap(bitmap), Base64.DEFAULT);
						photo.setImageBitmap(bitmap);

					}
					else if (intent.getExtras() == null)
					{
						Toast.makeText(getApplicationContext(),"No extras to retrieve!", Toast.LENGTH_SHORT).show();
					}
	                    

				} 
				else if (resultCode == RESULT_CANCELED)
				{
					Toast.makeText(getApplicationContext(), "Cancelled",Toast.LENGTH_SHORT).show();
				}
			}
			else if(intent == null)
			{
				// FindLocation closed without a place: the field keeps what it had.
			}
			else if(requestCode == 1)
			{
			    // Reached for request code 1 with a result intent. Missing coordinates default to
			    // 0.0, and a missing address shows as the text "null".
			    String address = intent.getStringExtra("Address");
				fromlatitude = intent.getDoubleExtra("LATITUDE", 0.0);
				fromlongitude = intent.getDoubleExtra("LONGITUDE", 0.0);
				// Stored twice: as doubles and as the strings PicupRequest posts.
				fromlat = fromlatitude+"";
				fromlong = fromlongitude+"";
				from.setText(address+"");
				fromaddr = address; 
			}
			else
			{
				// This final branch handles request code 2, and also any other code that reaches
				// this point with a non-null intent.
				String address = intent.getStringExtra("Address");
				tolatitude = intent.getDoubleExtra("LATITUDE", 0.0);
				tolongitude = intent.getDoubleExtra("LONGITUDE", 0.0);
				tolat = tolatitude+""; 
				tolong = tolongitude+"";
				to.setText(address+"");
				toaddr = address; 
			}
			
		}
		
	
//Date Picker
private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener()
{

		@Override
		public void onDateSet(DatePicker view, int selectedYear,int selectedMonth, int selectedDay) 
		{
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			
		    // Pads month and day to two digits. For example, month index 2 and day 5 give "03/05/"
		    // followed by the year. The trailing space added to the button text is removed by trim
		    // on submit.
		    String m = (month+1)+"";
		    String d = day+"";
			
			if((month+1) >= 10 && day >= 10)
			{
				dateText = m+"/"+d+"/"+year; 
				Pickupdate.setText(dateText+" ");
			}
			else
			{
				if((month+1) < 10)
					m = "0"+(month+1);
				if(day < 10)
					d = "0"+day;

				dateText = m+"/"+d+"/"+year;
				Pickupdate.setText(dateText+" ");
			}
		
	}
};

// date picker with the year field hidden through reflection
private DatePickerDialog customDatePicker()
{
	
	// The dialog opens on the stored year, month and day, which are today's until a date is
	// chosen.
	DatePickerDialog dpd = new DatePickerDialog(this, datePickerListener, year, month, day);

	try {
		// Reflection finds the dialog's private mDatePicker field, then hides that picker's year
		// widget so only month and day can be changed.
		Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();

		for (Field datePickerDialogField : datePickerDialogFields) 
		{
			if (datePickerDialogField.getName().equals("mDatePicker")) 
			{
				datePickerDialogField.setAccessible(true);
				DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpd);
				// This scans only fields declared directly on the field's declared type, and hides
				// whichever of the two year-field names exists.
				Field datePickerFields[] = datePickerDialogField.getType().getDeclaredFields();

				for (Field datePickerField : datePickerFields) 
				{
					if ("mYearPicker".equals(datePickerField.getName())|| "mYearSpinner".equals(datePickerField.getName())) 
					{
						datePickerField.setAccessible(true);
						((View) datePickerField.get(datePicker)).setVisibility(View.GONE);
					}
				}
			}

		}
	}
	catch (Exception ex)
	{
		
	}
	// Any reflection failure is swallowed, so the dialog is still returned, with its year visible.
	return dpd;

}

// convert from bitmap to byte array
public byte[] getBytesFromBitmap(Bitmap bitmap) {

	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	// JPEG at quality 100 into an in-memory stream; the bytes feed the Base64 encoding of userPic.
	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
	byte[] byteArray = stream.toByteArray();
	return byteArray;
}

private class getdriverList extends AsyncTask<String, Void, String>
{
	 Dialog dialog;
	
    protected void onPreExecute()
    {
    	dialog = new Dialog(LaterPickGuest.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.wait_dialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
        super.onPreExecute();
    }
    
    protected String doInBackground(final String... args) 
    {
    	// The id stored in shared preferences is sent as company_userid to fetch drivers and
    	// vehicles linked to this user.
    	int id = SaveSharedPreference.getUserId(LaterPickGuest.this);
    	
    	HashMap<String,String> pairs = new HashMap<String, String>();
    	pairs.put("task", "getLoggedInDriverVehicleList");
    	pairs.put("company_userid","" + id);
    	String response = HttpUtils.doPost(pairs, Constant.REGISTER_API);
    	return response; 
   }

    protected void onPostExecute(String result) 
    {
    	
    	driverlist = new ArrayList<Driver>();
    	try 
    	{
			// The reply must hold a "fields" object. The driver and vehicle arrays inside it are
			// optional, and a missing one is skipped.
			JSONObject jobj = new JSONObject(result).getJSONObject("fields");
			JSONArray jarr = jobj.optJSONArray("driver");
			
			//Filling the Driver List
			if(jarr != null)
			{
				for (int i = 0; i < jarr.length(); i++)
				{
					JSONObject item =   jarr.getJSONObject(i);
					Driver driver  = new Driver();

					// Drivers take their id from driver_id and are tagged with type 3; vehicles
					// below are tagged with type 5. That type is posted later as userRole.
					driver.setID(item.getString("driver_id"));
					driver.setName(item.getString("user_name"));
					driver.setUserType(3);

					driverlist .add(driver);
				}

			}
        	
			//Filling the Vehicle List
			jarr = jobj.optJSONArray("vehicle");
			if(jarr != null)
			{
				for (int i = 0; i < jarr.length(); i++)
				{
					JSONObject item =   jarr.getJSONObject(i);
					Driver driver  = new Driver();

					driver.setID(item.getString("user_id"));
					driver.setName(item.getString("plate_number"));
					driver.setUserType(5);

					driverlist.add(driver);
				}

			}
			
			// The hint row goes after all real entries, so their indexes still match driverlist,
			// and the submit check rejects the hint by its name.
			Driver hint = new Driver();
			if(driverlist.size()!= 0)
			{   
				hint.setName("Select Vehicle or Driver");
				driverlist.add(hint);
				//attaching to spinner
				DriverList_Adapter adapter = new DriverList_Adapter(LaterPickGuest.this, R.layout.driverlist, driverlist);
				driverspinner.setAdapter(adapter);
				// This selects position getCount() of the adapter built around driverlist.
				driverspinner.setSelection(adapter.getCount()); 
			}
			else
			{
				String[] noServices = {"NO SERVICES AVAILABLE"};
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(LaterPickGuest.this,android.R.layout.simple_list_item_1,noServices);
				driverspinner.setAdapter(adapter);
			}
		} 
    	catch (JSONException e) 
    	{
			e.printStackTrace();
		}
    	
    	// The wait dialog is dismissed whether or not parsing succeeded, so a malformed reply
    	// leaves the spinner without a new adapter but does not block the screen.
    	if(dialog != null)
            dialog.dismiss();
    	super.onPostExecute(result);
    }

}

public class PicupRequest extends AsyncTask<String, Void, String> 
{
	Dialog dialog;
	String response = "";
	
    protected void onPreExecute()
    {
    	dialog = new Dialog(LaterPickGuest.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.wait_dialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
    }

    protected String doInBackground(String... params) 
    {
    	HashMap<String,String> pairs = new HashMap<String,String>();
    	
    	// Name, passenger count and guest email are read again from the views here rather than
    	// from the fields set in the submit listener.
    	pairs.put("task", "laterPickupNonCommercial");
        pairs.put("name",((EditText)findViewById(R.id.edt_name_later)).getText().toString().trim());
        pairs.put("count",((EditText)findViewById(R.id.editNoOfPassenger_later)).getText().toString().trim());
        pairs.put("guestEmailId",((EditText)findViewById(R.id.edtlateGuest_later)).getText().toString().trim());
        pairs.put("source",fromaddr);
        pairs.put("destination",toaddr);
        
        //driver id
        pairs.put("driverId",driverlist.get(driverspinner.getSelectedItemPosition()).getuID());
        // This sends the Base64 photo, or null when no picture was chosen.
        pairs.put("image_path1",userPic);
        
        // The date and time are sent exactly as shown on the buttons, for example "03/05/" plus
        // the year, and "02:05 PM".
        pairs.put("pickupTime", pickupTime.getText().toString().trim());
        pairs.put("pickupDate", Pickupdate.getText().toString().trim());
        
        //coordinates
        pairs.put("frlatitude",fromlat);
        pairs.put("frlongitude", fromlong);
        pairs.put("tolatitude", tolat);
        pairs.put("tolongitude", tolong);
        // This sends the type set in getdriverList, 3 for a driver and 5 for a vehicle, taken from
        // the spinner's selected entry.
        pairs.put("userRole", ""+driverlist.get(driverspinner.getSelectedItemPosition()).getUserType());
        
        // The reply is returned to onPostExecute, where only its status field is read.
        response = HttpUtils.doPost(pairs, Constant.REGISTER_API);
        
        System.out.println(response);
        return response;
    }

    protected void onPostExecute(String result) {
		
        Log.e("res",result);
        dialog.dismiss();
        int status = 0;
        try
        {
        	// Only a status of 1 counts as success. A missing status or unparsable body leaves status
        	// at 0, so no toast is shown.
        	status = new JSONObject(result).optInt("status");
        	
        } catch (JSONException e1) {
        	e1.printStackTrace();
        }catch (Exception e1) {
        	e1.printStackTrace();
		}
        // Success shows a toast, while failure shows nothing.
        if(status == 1)
            Toast.makeText(getApplicationContext(), "Guest Pick Up Request Sent Successfully", Toast.LENGTH_SHORT).show();
        
        if(dialog != null)
            dialog.dismiss();
        // The screen closes after every reply, successful or not, so the form is not kept for a
        // retry.
        finish();
	}
}

}

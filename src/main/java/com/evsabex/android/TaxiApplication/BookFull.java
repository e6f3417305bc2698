/*
 * Books a full-day ride: the user picks origin and destination through FindLocation, pickup and
 * return dates and times through picker dialogs, and a vehicle type and AC mode, then submits a
 * form-encoded search whose reply opens VehicleBookLaterList. The two picker listeners share
 * setdateTime, the button that opened them, and store ISO dates and 24-hour times that later picks
 * compare against. Time picks set flag (pickup more than 40 minutes ahead) and moreflag (return
 * more than 60 minutes later), and submit sends nothing until both hold. Each date must be picked
 * before its time, because the time check parses that date.
 */
package com.evsabex.android.TaxiApplication;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.HttpProcessor;
import com.evsabex.android.TaxiApplication.Util.Resource;
import com.evsabex.android.TaxiApplication.adapter.HintSpinnerAdapter;
import com.evsabex.android.TaxiApplication.adapter.PlacesAutoCompleteAdapter;
import com.bugsense.trace.BugSenseHandler;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the full-day booking screen; it also receives the search reply through
 * responseResult, because it registers itself as the HttpProcessor listener.
 */
@SuppressLint("SimpleDateFormat")
public class BookFull extends BackPressActivity implements HttpProcessor.HttpResponser {
	/**
	 * Both views double as the buttons that open FindLocation; their text is the returned address,
	 * and submit checks from's text against the city.
	 */
	private TextView from, to;
	/**
	 * Their visible text is what gets validated and sent: the date as dd-MM-yyyy from onDateSet
	 * and the time as hh:mm a from onTimeSet.
	 */
	private Button Pickupdate, PickupTime;
	private Spinner acSpinner, typeofVeh;
	/**
	 * shownDate is the dd-MM-yyyy text for the button; isoDate is the same day as yyyy-MM-dd for
	 * parsing.
	 */
	private String shownDate = "";
	private String isoDate = "";
	/**
	 * ISO dates of the last pickup and return picks; they stay empty until picked, and then
	 * getminutes and the date comparisons cannot parse them.
	 */
	private String pickupdate1 = "";
	private String returndate1 = "";
	/**
	 * 24-hour times of the last picks with the minute not zero-padded, e.g. 14:05 is kept as
	 * "14:5"; SimpleDateFormat still reads the single digit as 5 minutes.
	 */
	private String piktime = "";
	private String retime = "";
	/**
	 * Set true only by onTimeSet when the pickup time is more than 40 minutes ahead; onDateSet can
	 * reset it to false but never sets it true.
	 */
	boolean flag = false;
	/**
	 * Set true only when the return time is more than 60 minutes after the pickup on the same day,
	 * or otherwise more than 60 minutes from now; onDateSet can only clear it.
	 */
	boolean moreflag = false;
	/**
	 * Code chosen in getData from the vehicle spinner position; it stays empty while no position 0
	 * to 4 has been selected.
	 */
	private String VehicleType = "";
	private String origin = "";
	private String noofpassenger = "";
	private String BrandName = "";
	/**
	 * Copied in getData from the four date and time buttons, sent with the request and later
	 * forwarded as extras to the result list.
	 */
	private String pickupTime, pickupDate, ReturnTime, ReturnDate;
	private String destination;
	/**
	 * Coordinates stay 0 until FindLocation returns a place, so an unpicked destination is sent as
	 * "0.0,0.0".
	 */
	private double fromlatitude, fromlongitude;
	private double tolatitude, tolongitude;
	/**
	 * Used both as the request's task value and as the request tag, which responseResult compares
	 * to recognise its reply.
	 */
	private String MORETHANDAYSEARCH = "morethandaysearch";
	/**
	 * pair maps each display country name to its ISO code; country holds the same names in the
	 * order Locale.getISOCountries returns them, for the country spinner.
	 */
	HashMap<String, String> pair;
	ArrayList<String> country;
	/**
	 * Set when the instance is constructed, before onCreate, and handed to HttpProcessor.
	 */
	private Context context = BookFull.this;
	ConnectionDetector cd;
	private RequestBody requestBody;
	public ArrayList<HashMap<String, String>> arr;
	public ArrayList<HashMap<String, String>> array;
	JSONArray records;
	private String city;
	/**
	 * Position of the last country chosen, read from preferences by loadPref and restored in
	 * ShowDialog.
	 */
	private int spinnerIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_full);
		BugSenseHandler.initAndStartSession(BookFull.this, Constant.BugSenseID);
		// Header text.
		((TextView) findViewById(R.id.txtheader))
				.setText("Book a Ride for Full Day");

		// Seeds hour, minute, day, month and year so the first picker dialogs open at the current
		// moment.
		setCurrentDateOnView();
		loadPref();
		cd = new ConnectionDetector(this);
		// Binds the views before the submit listener below reads from, Pickupdate and PickupTime.
		intializeView();

		// get All country code.
		country = new ArrayList<String>();
		pair = new HashMap<String, String>();
		// Each two-letter code becomes a Locale with no language, so getDisplayCountry gives the
		// country name in the device's default language; if two codes had the same display name,
		// pair would keep only the later code.
		String[] locales = Locale.getISOCountries();
		for (String countryCode : locales) {
			Locale locale = new Locale("", countryCode);
			pair.put(locale.getDisplayCountry(),
					locale.getCountry());
			country.add(locale.getDisplayCountry());
		}

		// on Submit Button
		findViewById(R.id.btnsubmitfull).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When offline, the click does nothing and shows no message.
						if (cd.isConnectingToInternet()) {
							// Refreshes every form value first, so the checks below see the
							// current screen and not the previous submit.
							getData();
							// Fires only when everything is missing at once; otherwise the
							// branches below report the first missing or failed item in this
							// order.
							if (VehicleType.equals("")
									&& from.getText().toString()
											.equals("")
									&& Pickupdate.getText().toString()
											.equals("")
									&& PickupTime.getText().toString()
											.equals("")
									&& noofpassenger.equals("") && !flag
									&& !moreflag && city.equals("")) {
								Toast.makeText(BookFull.this,
										"Enter all Mandatory Field",
										Toast.LENGTH_SHORT).show();
							} else if (VehicleType.equals("")) {
								Toast.makeText(BookFull.this,
										"Enter VehicleType ",
										Toast.LENGTH_SHORT).show();
							} else if (from.getText().toString().equals("")) {
								Toast.makeText(BookFull.this, "Enter origin",
										Toast.LENGTH_SHORT).show();
							} else if (Pickupdate.getText().toString()
									.equals("")) {
								Toast.makeText(BookFull.this,
										"Enter Pickupdate", Toast.LENGTH_SHORT)
										.show();
							} else if (PickupTime.getText().toString()
									.equals("")) {
								Toast.makeText(BookFull.this,
										"Enter PickupTime", Toast.LENGTH_SHORT)
										.show();
							} else if (noofpassenger.equals("")) {
								Toast.makeText(BookFull.this,
										"Enter noofpassenger",
										Toast.LENGTH_SHORT).show();
							} else if (!flag) {
								Toast.makeText(
										BookFull.this,
										"Later Request Pickup Will Be Entertained Only After 40 Minutes",
										Toast.LENGTH_SHORT).show();
							} else if (!moreflag) {
								Toast.makeText(
										BookFull.this,
										"Later Request Pickup Will Be Entertained Only After 60 Minutes",
										Toast.LENGTH_SHORT).show();
							} else if (city.equals("")) {
								Toast.makeText(BookFull.this, "Enter City",
										Toast.LENGTH_SHORT).show();
							} else if (!(from.getText().toString().toLowerCase()
									.trim().trim()).contains(city
									.toLowerCase().trim())) {
								Toast.makeText(
										BookFull.this,
										"Please verify city with your From Address",
										Toast.LENGTH_SHORT).show();
							} else if (!VehicleType.equals("")
									&& !from.getText().toString().equals("")
									&& !Pickupdate.getText().toString()
											.equals("") && !city.equals("")
									&& !PickupTime.getText().toString()
											.equals("")
									&& from.getText().toString().toLowerCase()
											.trim().contains(city.toLowerCase().trim())
									&& !noofpassenger.equals("") && flag
									&& moreflag) {
								try {
									if (cd.isConnectingToInternet()) {
										// Times are sent with spaces removed, e.g. "09:30 AM"
										// becomes "09:30AM"; return date and time are the raw
										// button texts and the AC mode is the spinner's selected
										// label.
										requestBody = new FormEncodingBuilder()
												.add("task", MORETHANDAYSEARCH)
												.add("mode",
														""
																+ acSpinner
																		.getSelectedItem()
																		.toString())
												.add("noofPassenger",
														"" + noofpassenger)
												.add("origin", "" + origin)
												.add("destination",
														"" + destination)
												.add("brandName",
														"" + BrandName)
												.add("keyvalue",
														"" + VehicleType)
												.add("city", "" + city)
												.add("pickupDate",
														"" + pickupDate)
												.add("pickUpTime",
														""
																+ pickupTime
																		.replace(
																				" ",
																				""))
												.add("returnDate",
														"" + ReturnDate)
												.add("returnTime",
														""
																+ ReturnTime
																		.replace(
																				" ",
																				""))
												.build();

										HttpProcessor httpProcessor = new HttpProcessor(
												context, true, "", "POST",
												requestBody);
										// Registers this activity so the reply arrives in
										// responseResult, which matches it by the tag given to
										// executeRequest.
										httpProcessor
												.setHttpResponserListener(BookFull.this);
										httpProcessor
												.executeRequest(MORETHANDAYSEARCH);
									}
								} catch (RejectedExecutionException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

					}
				});

		// on find Location for FromID
		findViewById(R.id.fromfindlocation).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent in = new Intent(BookFull.this,
								FindLocation.class);
						// Request code 1 here and 2 below tell onActivityResult whether the picked
						// place fills From or To.
						in.putExtra("NewJourney", false);
						// Offline, the click is ignored without feedback.
						if (cd.isConnectingToInternet()) {
							startActivityForResult(in, 1);
						}
					}
				});

		// on find Location for TOID
		findViewById(R.id.tofindlocation).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent in = new Intent(BookFull.this,
								FindLocation.class);
						in.putExtra("NewJourney", false);
						if (cd.isConnectingToInternet()) {
							startActivityForResult(in, 2);
						}
					}
				});

	}

	// Creates the date picker and time picker dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds a dialog for the ids passed to showDialog: a 12-hour time picker or the
		// year-hidden date picker; any other id returns null.
		AlertDialog dialog = null;
		switch (id) {
		case Time_DIALOG_ID:
			dialog = new TimePickerDialog(this, timePickerListener, hour,
					minute, false);
			break;
		case Date_DIALOG_ID:
			DatePickerDialog datePickerDialog = customDatePicker();
			dialog = datePickerDialog;
			break;
		}
		return dialog;
	}

	/**
	 * Ids for onCreateDialog; the five ints below are the picker start values, which onDateSet
	 * updates with the picked day and onTimeSet with the picked minute, while hour keeps its start
	 * value.
	 */
	static final int Time_DIALOG_ID = 1;
	static final int Date_DIALOG_ID = 2;
	private int hour;
	private int minute;
	private int day;
	private int month;
	private int year;

	// get current date and time
	public void setCurrentDateOnView() {
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		// Calendar months are 0-based, so January is 0 here and onDateSet adds 1 before
		// formatting.
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
	}

	// Customize Date picker Dialog: hides the year field
	private DatePickerDialog customDatePicker() {
		// Reflection looks up the dialog's own declared field mDatePicker and, within the
		// DatePicker type, mYearPicker or mYearSpinner, hiding whichever exists; if no field has
		// these names nothing is hidden, and any exception is printed and the unchanged dialog
		// still returned.
		DatePickerDialog dpd = new DatePickerDialog(this, datePickerListener,
				year, month, day);
		try {
			Field[] datePickerDialogFields = dpd.getClass()
					.getDeclaredFields();

			for (Field datePickerDialogField : datePickerDialogFields) {
				if (datePickerDialogField.getName().equals("mDatePicker")) {
					datePickerDialogField.setAccessible(true);
					DatePicker datePicker = (DatePicker) datePickerDialogField
							.get(dpd);
					Field[] datePickerFields = datePickerDialogField.getType()
							.getDeclaredFields();
					for (Field datePickerField : datePickerFields) {
						if (datePickerField.getName().equals("mYearPicker")
								|| datePickerField.getName().equals(
										"mYearSpinner")) {
							datePickerField.setAccessible(true);
							Object yearPicker = datePickerField.get(datePicker);
							((View) yearPicker).setVisibility(View.GONE);
						}
					}
				}
			}
		
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dpd;
	}

	private void intializeView() {
		from = (TextView) findViewById(R.id.fromfindlocation);
		to = (TextView) findViewById(R.id.tofindlocation);
		Pickupdate = (Button) findViewById(R.id.btnFullpickUpdate);
		PickupTime = (Button) findViewById(R.id.btnFullpickUptime);
		acSpinner = (Spinner) findViewById(R.id.acSpinnerfull);
		typeofVeh = (Spinner) findViewById(R.id.spinFullTypeofVeh);
		HintSpinnerAdapter typeofveh = new HintSpinnerAdapter(this,
				R.layout.spinner_layout, Resource.TypeOfVehicle);
		typeofVeh.setAdapter(typeofveh);
		// Starts the vehicle spinner on the position equal to the adapter count, so no vehicle
		// code from getData's switch applies until the user chooses one.
		typeofVeh.setSelection(typeofveh.getCount()); // Hidden item to appear
														// in spinner
		HintSpinnerAdapter AcAdapter = new HintSpinnerAdapter(this,
				R.layout.spinner_layout, new String[] { "AC", "NON AC", "" });
		acSpinner.setAdapter(AcAdapter);
	}

	// Receives the picked address and coordinates.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Cancelling FindLocation gives null data, so the NullPointerException is caught and
			// nothing changes; resultCode is not checked, and a missing Address extra shows the
			// text "null".
			String address = data.getStringExtra("Address");
			// Any request code other than 1 fills the destination.
			if (requestCode == 1) {
				fromlatitude = data.getDoubleExtra("LATITUDE", 0);
				fromlongitude = data.getDoubleExtra("LONGITUDE", 0);
				from.setText("" + address);
			} else {
				tolatitude = data.getDoubleExtra("LATITUDE", 0);
				tolongitude = data.getDoubleExtra("LONGITUDE", 0);
				to.setText("" + address);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Country chooser that cannot be cancelled except with its OK button; it opens at the saved
	 * spinnerIndex.
	 */
	private void ShowDialog() {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.country_dialog);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.show();
		final Spinner spin = (Spinner) dialog.findViewById(R.id.countryspin);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, country);
		spin.setAdapter(adapter);
		spin.setSelection(spinnerIndex);
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SharedPreferences pref = getSharedPreferences(
						"com.evsabex.android.TaxiApplication", MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				// Every selection is written at once: the ISO code for the chosen name and its
				// position, so loadPref restores it next time.
				edit.putString(
						"CountryCode",
						""
								+ pair.get(""
										+ spin.getSelectedItem().toString()));
				edit.putInt("SpinIndex", position);
				edit.commit();
				// Also updates the static country code on PlacesAutoCompleteAdapter for this
				// process without waiting for a restart.
				PlacesAutoCompleteAdapter.countryCode = pair.get(""
						+ spin.getSelectedItem().toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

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

	// Reads the form fields into the request values.
	private void getData() {
		noofpassenger = ""
				+ ((EditText) findViewById(R.id.noofpassengerfull)).getText()
						.toString().trim();
		BrandName = ""
				+ ((EditText) findViewById(R.id.edtBrandfull)).getText()
						.toString().trim();

		// Joins coordinates as "lat,lng", e.g. 18.52 and 73.85 give "18.52,73.85".
		origin = fromlatitude + "," + fromlongitude;
		destination = tolatitude + "," + tolongitude;
		ReturnDate = ((Button) findViewById(R.id.ReturnDate)).getText()
				.toString();
		ReturnTime = ((Button) findViewById(R.id.returnTime)).getText()
				.toString();
		pickupTime = PickupTime.getText().toString();
		pickupDate = Pickupdate.getText().toString();
		city = ((EditText) findViewById(R.id.edtCity)).getText()
				.toString().trim();
		// Positions 0 to 4 map to the codes below; any other position, such as the starting hint
		// position, leaves VehicleType as it was.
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
		default:
			break;
		}

	}

	private void loadPref() {
		SharedPreferences pref = getSharedPreferences(
				"com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		// Defaults to 0, the first country, when nothing has been saved yet.
		spinnerIndex = pref.getInt("SpinIndex", 0);
	}

	
	// Opens the time picker for the clicked button.
	public void AddTime(View v) {
		// Remembers which button opened the picker; both listeners read setdateTime to decide
		// which field the pick belongs to.
		setdateTime = (Button) v;
		showTimePickerDialog();
	}

	// Opens the date picker for the clicked button.
	public void AddDate(View v) {
		setdateTime = (Button) v;
		showDatePickerDialog();
	}

	private Button setdateTime;

	// Validation for Later Request
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker arg0, int hourofDay, int min) {
			// Stored so the next time dialog opens at this minute; the hour is not stored.
			minute = min;
			try {
				String _24HourTime;
				// Pads only the hour: 9:05 becomes "09:5" and 14:30 stays "14:30"; both branches
				// then do the same work.
				if (hourofDay > 9) {
					_24HourTime = "" + hourofDay + ":" + min;
					int minutes = getminutes(_24HourTime);

					if (setdateTime.getId() == R.id.returnTime) {
						retime = _24HourTime;
					}
					if (setdateTime.getId() == R.id.btnFullpickUptime) {
						piktime = _24HourTime;
					}

					// Any button other than the return time button is treated as the pickup time
					// and checked against the 40-minute rule.
					if (setdateTime.getId() != R.id.returnTime) {
						// Strictly more than 40: picking 10:40 at 10:00 gives 40 and is rejected,
						// 10:41 passes.
						if (minutes > 40) {
							flag = true;
							System.out.println("" + minutes);
						} else {
							flag = false;
							System.out.println("" + minutes);
							Toast.makeText(
									BookFull.this,
									"Request Pickup Will Be Entertained Only After 40 Minutes",
									Toast.LENGTH_LONG).show();
						}
					} else {
						// Picking a return time leaves flag as the pickup time set it: the
						// 40-minute rule is applied only when the pickup time itself is picked.
						String pic = pickupdate1;
						// A same-day return is checked against the pickup time; otherwise minutes
						// still holds the gap from now to the return time computed by getminutes.
						String re = returndate1;
						// Example: pickup 10:00 and return 11:00 on the same day give 60, which
						// fails; 11:01 gives 61 and passes.
						if (pic.equals(re) && !pic.equals("")
								&& !re.equals("")) {
							try {
								SimpleDateFormat formats = new SimpleDateFormat(
										"yyyy-MM-dd");
								Date returnDay = formats.parse(returndate1);
								String formattedDate = formats.format(returnDay) + " "
										+ retime;
								SimpleDateFormat _24HourSDF1 = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm");
								Date returnAt = _24HourSDF1.parse(formattedDate);
								System.out.println("" + returnAt);
								SimpleDateFormat df = new SimpleDateFormat(
										"yyyy-MM-dd");
								Date pickupDay = df.parse(pickupdate1);
								String formattedDate1 = df.format(pickupDay) + " "
										+ piktime;
								SimpleDateFormat _24HourSDF = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm");
								Date pickupAt = _24HourSDF.parse(formattedDate1);
								System.out.println("" + pickupAt);
								// If no pickup time was picked, the parse throws, the exception is
								// printed and moreflag keeps its previous value.
								long difference = returnAt.getTime() - pickupAt.getTime();
								String minutesText = String.format(
										"%d",
										TimeUnit.MILLISECONDS
												.toMinutes(difference));
								// toMinutes truncates toward zero, so a return before the pickup
								// yields a negative count and fails the check.
								minutes = Integer.parseInt(minutesText);
								if (minutes > 60) {
									moreflag = true;
									System.out.println("" + minutes);
								} else {
									moreflag = false;
									System.out.println("" + minutes);
									Toast.makeText(
											BookFull.this,
											"Request Pickup Will Be Entertained Only After 60 Minutes",
											Toast.LENGTH_LONG).show();
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
							} catch (NullPointerException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							// For a different day, or when either date is missing, the gap is
							// measured from now; a missing return date makes getminutes return 0,
							// which fails.
							if (minutes > 60) {
								moreflag = true;
								System.out.println("" + minutes);
							} else {
								moreflag = false;
								System.out.println("" + minutes);
								Toast.makeText(
										BookFull.this,
										"Request Pickup Will Be Entertained Only After 60 Minutes",
										Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					// Same steps as the branch above, with the hour padded to two digits.
					_24HourTime = "0" + hourofDay + ":" + min;
					int minutes = getminutes(_24HourTime);

					if (setdateTime.getId() == R.id.returnTime) {
						retime = _24HourTime;
					}
					if (setdateTime.getId() == R.id.btnFullpickUptime) {
						piktime = _24HourTime;
					}

					if (setdateTime.getId() != R.id.returnTime) {
						if (minutes > 40) {
							flag = true;
							System.out.println("" + minutes);
						} else {
							flag = false;
							System.out.println("" + minutes);
							Toast.makeText(
									BookFull.this,
									"Request Pickup Will Be Entertained Only After 40 Minutes",
									Toast.LENGTH_LONG).show();
						}
					} else {

						// As above, a same-day return is compared with the pickup time, and
						// otherwise with now.
						String pic = pickupdate1;
						String re = returndate1;
						if (pic.equals(re) && !pic.equals("")
								&& !re.equals("")) {
							try {
								SimpleDateFormat formats = new SimpleDateFormat(
										"yyyy-MM-dd");
								Date returnDay = formats.parse(returndate1);
								String formattedDate = formats.format(returnDay) + " "
										+ retime;
								SimpleDateFormat _24HourSDF1 = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm");
								Date returnAt = _24HourSDF1.parse(formattedDate);
								System.out.println("" + returnAt);
								SimpleDateFormat df = new SimpleDateFormat(
										"yyyy-MM-dd");
								Date pickupDay = df.parse(pickupdate1);
								String formattedDate1 = df.format(pickupDay) + " "
										+ piktime;
								SimpleDateFormat _24HourSDF = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm");
								Date pickupAt = _24HourSDF.parse(formattedDate1);
								System.out.println("" + pickupAt);
								long difference = returnAt.getTime() - pickupAt.getTime();
								String minutesText = String.format(
										"%d",
										TimeUnit.MILLISECONDS
												.toMinutes(difference));
								minutes = Integer.parseInt(minutesText);
								if (minutes > 60) {
									moreflag = true;
									System.out.println("" + minutes);
								} else {
									moreflag = false;
									System.out.println("" + minutes);
									Toast.makeText(
											BookFull.this,
											"Request Pickup Will Be Entertained Only After 60 Minutes",
											Toast.LENGTH_LONG).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							if (minutes > 60) {
								moreflag = true;
								System.out.println("" + minutes);
							} else {
								moreflag = false;
								System.out.println("" + minutes);
								Toast.makeText(
										BookFull.this,
										"Request Pickup Will Be Entertained Only After 60 Minutes",
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}

				// Converts the 24-hour string to the 12-hour text shown on the button, e.g. "14:5"
				// becomes "02:05 PM"; the button is updated even when the check above failed.
				SimpleDateFormat _24HourSDFf = new SimpleDateFormat("HH:mm");
				SimpleDateFormat _12HourSDFf = new SimpleDateFormat("hh:mm a");
				Date _24HourDtf = _24HourSDFf.parse(_24HourTime);
				setdateTime.setText(_12HourSDFf.format(_24HourDtf));

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// Minutes from now until the picked time on its own date: the return date for the return
		// time, else the pickup date.
		private int getminutes(String _24HourTime) {
			int minutes = 0;
			try {
				Calendar c = Calendar.getInstance();
				SimpleDateFormat formats = new SimpleDateFormat("yyyy-MM-dd");
				// An empty or unpicked date throws on parse, the exception is printed, and 0 is
				// returned, which fails both the 40- and 60-minute checks.
				Date pickedDay = formats.parse(setdateTime.getId() == R.id.returnTime ? returndate1 : pickupdate1);
				String formattedDate = formats.format(pickedDay) + " " + _24HourTime;
				SimpleDateFormat _24HourSDF = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm");
				Date pickedAt = _24HourSDF.parse(formattedDate);
				System.out.println("" + pickedAt);
				// Formatting now to whole minutes and parsing it back drops seconds, so at
				// 10:00:45 the difference is taken from 10:00.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				String formattedDate1 = df.format(c.getTime());
				Log.e("val", "Date " + formattedDate1);
				Date now = df.parse(formattedDate1);
				// Negative when the picked moment is in the past; toMinutes then truncates toward
				// zero.
				long difference = pickedAt.getTime() - now.getTime();
				String minutesText = String.format(
						"%d",
						TimeUnit.MILLISECONDS
								.toMinutes(difference));
				minutes = Integer.parseInt(minutesText);

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return minutes;
		}

	};

	public void showTimePickerDialog() {
		// Opens at the stored hour and minute in 12-hour mode; the result goes to
		// timePickerListener.
		TimePickerDialog timeDialog = new TimePickerDialog(this, timePickerListener,
				hour, minute, false);
		timeDialog.show();
	}

	public void showDatePickerDialog() {
		// The year field is hidden by customDatePicker, so the dialog opens on the stored year.
		DatePickerDialog dpd = customDatePicker();
		dpd.show();
	}

	// Validation for picked pickup and return dates.
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			// Stored so the next date dialog opens on this day.
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			String m = "" + (month + 1);
			String d = "" + day;
			// With both month and day two digits no padding is needed; otherwise the else branch
			// pads, so day 5 of month 3 gives "05-03-" and "-03-05" around the year.
			if (month + 1 >= 10 && day >= 10) {
				shownDate = d + "-" + m + "-" + year;
				isoDate = year + "-" + m + "-" + d;
				setdateTime.setText("" + shownDate);
				// A pickup date later than the return date clears flag, forcing a new pickup time
				// pick; equal dates pass, and no return date yet only shows a reminder.
				if (setdateTime.getId() == R.id.btnFullpickUpdate) {
					pickupdate1 = isoDate;
					String pic = pickupdate1;
					String re = returndate1;
					try {
						SimpleDateFormat formats = new SimpleDateFormat(
								"yyyy-MM-dd");
						if (re != null && !re.equals("")) {
							Date picda = formats.parse(pic);
							Date reda = formats.parse(re);
							if (picda.getTime() > reda.getTime()) {
								Toast.makeText(
										BookFull.this,
										"Pickupdate Must Be Smaller than Return date",
										Toast.LENGTH_LONG).show();
								flag = false;
							}
						} else {
							Toast.makeText(BookFull.this, "Enter Return Date",
									Toast.LENGTH_LONG).show();
						}

					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					String pic;
					String re;
					// Any button other than the pickup date is treated as the return date; a
					// return date earlier than the pickup date clears moreflag.
					returndate1 = isoDate;
					pic = pickupdate1;
					re = returndate1;
					try {
						SimpleDateFormat formats = new SimpleDateFormat(
								"yyyy-MM-dd");
						if (pic != null && !pic.equals("")) {
							Date picda = formats.parse(pic);
							Date reda = formats.parse(re);
							if (picda.getTime() > reda.getTime()) {
								Toast.makeText(
										BookFull.this,
										"Pickupdate Must Be Smaller than Return date",
										Toast.LENGTH_LONG).show();
								moreflag = false;
							}
						} else {
							Toast.makeText(BookFull.this, "Enter Pickup Date",
									Toast.LENGTH_LONG).show();
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Pads month and day below 10 so the ISO string has the fixed width the parsers
				// and equality checks expect.
				if (month + 1 < 10) {
					m = "0" + (month + 1);
				}
				if (day < 10) {
					d = "0" + day;
				}
				shownDate = d + "-" + m + "-" + year;
				isoDate = year + "-" + m + "-" + d;
				setdateTime.setText("" + shownDate);

				// Same pickup check as above, on the padded date.
				if (setdateTime.getId() == R.id.btnFullpickUpdate) {
					pickupdate1 = isoDate;
					String pic = pickupdate1;
					String re = returndate1;
					try {
						SimpleDateFormat formats = new SimpleDateFormat(
								"yyyy-MM-dd");
						if (re != null && !re.equals("")) {
							Date picda = formats.parse(pic);
							Date reda = formats.parse(re);
							if (picda.getTime() > reda.getTime()) {
								Toast.makeText(
										BookFull.this,
										"Pickupdate Must Be Smaller than Return date",
										Toast.LENGTH_LONG).show();
								flag = false;
							}
						} else {
							Toast.makeText(BookFull.this, "Enter Return Date",
									Toast.LENGTH_LONG).show();
						}

					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					String pic;
					String re;
					// Same return-date check as above, on the padded date.
					returndate1 = isoDate;
					pic = pickupdate1;
					re = returndate1;
					
					try {
						SimpleDateFormat formats = new SimpleDateFormat(
								"yyyy-MM-dd");
						if (pic != null && !pic.equals("")) {
							Date picda = formats.parse(pic);
							Date reda = formats.parse(re);
							if (picda.getTime() > reda.getTime()) {
								Toast.makeText(
										BookFull.this,
										"Pickupdate Must Be Smaller than Return date",
										Toast.LENGTH_LONG).show();
								moreflag = false;
							}
						} else {
							Toast.makeText(BookFull.this, "Enter Picukp Date",
									Toast.LENGTH_LONG).show();
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	// Handles the search response from the back end.
	@Override
	public void responseResult(String result, String TAG,
			boolean networkConncectivity) {
		// Ignores replies with other tags and null results; networkConncectivity is not used.
		if (TAG.equals(MORETHANDAYSEARCH) && result != null) {
			try {
				if (result.length() > 0) {
					// A blank or literal "null" body means nothing matched the search.
					if (result.trim().equals("")
							|| result.trim().equals("null")) {
						Toast.makeText(
								this,
								"You dont have Vehicle Please Modify Your Search",
								Toast.LENGTH_SHORT).show();
					} else {
						try {
							// optString gives "" when "fields" is missing, so a missing field and
							// "0" are both treated as no vehicles.
							String fields = ""
									+ new JSONObject(result)
											.optString("fields");
							if (fields.equals("0")
									|| fields.equals("")) {
								Toast.makeText(
										this,
										"You dont have Vehicle Please Modify Your Search",
										Toast.LENGTH_SHORT).show();
							} else {
								// Passes the raw reply and the request's date and time texts to
								// the result list, with "from" marking this screen as the source.
								Intent in = new Intent(
										this,
										VehicleBookLaterList.class);
								Bundle extras = new Bundle();
								extras.putString("PickupTime",
										pickupTime);
								extras.putString("PickupDate",
										pickupDate);
								extras.putString("ReturnTime",
										ReturnTime);
								extras.putString("ReturnDate",
										ReturnDate);
								extras.putString("Result", ""
										+ result);
								extras.putString("from", "bookfull");
								in.putExtras(extras);
								startActivity(in);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}

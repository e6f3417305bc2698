/*
 * Collects the details of a ride booked for later, checks them, and posts them to the server as a
 * form. The pickup and drop addresses come back from FindLocation through onActivityResult, using
 * request code 1 for the origin and 2 for the destination. The date and time pickers share
 * isoDate, _24HourTime and flag, and each recomputes flag once both values are known. So the date
 * and time can be picked in either order. The submit button reads the form through getData, checks
 * the fields in a fixed order, and sends an HttpProcessor request tagged "ride_later".
 * responseResult then opens VehicleBookLaterList when the reply reports matches.
 */
package com.evsabex.android.TaxiApplication;

import android.annotation.SuppressLint;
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
 * Activity state is shared by all listeners below; picker results and getData write fields that
 * the submit handler and responseResult read later.
 */
@SuppressLint("SimpleDateFormat")
public class BookLater extends BackPressActivity implements HttpProcessor.HttpResponser {

	private TextView from, To;
	private Button PickupTime, Pickupdate;
	private Spinner acSpinner, typeofVeh;
	/**
	 * These strings start empty, and the validation chain tests for "" to detect fields the user
	 * has not filled.
	 */
	private String shownDate = "", isoDate = "", VehicleType = "", origin = "", destination = "",
			noofpassenger = "", BrandName = "", City = "";
	private double fromlatitude, fromlongitude;
	private double tolatitude, tolongitude;
	/**
	 * Filled in onCreate: country holds display names for the country spinner, and pair maps each
	 * display name to its ISO country code.
	 */
	HashMap<String, String> pair;
	ArrayList<String> country;
	/**
	 * Initial country spinner position, read from preferences by loadPref and applied in
	 * ShowDialog.
	 */
	private int spinnerIndex;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	static final int Time_DIALOG_ID = 1, Date_DIALOG_ID = 2;
	private int year, month, day, hour, minute;
	/**
	 * Chosen time as "H:m" text with the hour zero-padded below 10, e.g. 9:05 gives "09:5"; it
	 * stays empty until the time picker fires.
	 */
	String _24HourTime = "";
	public ArrayList<HashMap<String, String>> arr;
	/**
	 * True only when the chosen date and time are more than 40 whole minutes after the current
	 * minute; set by the picker listeners and required by submit.
	 */
	boolean flag = false;
	ConnectionDetector cd;
	String pickupDate;
	String pickupTime;
	private RequestBody requestBody;
	/**
	 * Request tag given to executeRequest and matched in responseResult to route the reply.
	 */
	private String RIDE_LATER = "ride_later";
	private Context context = this;
	public ArrayList<HashMap<String, String>> array;
	JSONArray records;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setCurrentDateOnView must run before any dialog is built, because the pickers open on
		// the year, month, day, hour and minute fields it fills.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_later);
		BugSenseHandler.initAndStartSession(this, Constant.BugSenseID);
		((TextView) findViewById(R.id.txtheader)).setText("Book a Ride Later");
		setCurrentDateOnView();
		loadPref();
		cd = new ConnectionDetector(BookLater.this);
		intializeView();
		country = new ArrayList<String>();
		pair = new HashMap<String, String>();
		// Builds one entry per ISO country; a display name that repeats would keep only the last
		// code in pair.
		String[] locales = Locale.getISOCountries();
		for (String countryCode : locales) {
			Locale locale = new Locale("", countryCode);
			pair.put(locale.getDisplayCountry(), locale.getCountry());
			country.add(locale.getDisplayCountry());
		}
		PickupTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(Time_DIALOG_ID);
			}

		});
		Pickupdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(Date_DIALOG_ID);
			}
		});
		findViewById(R.id.btnsubmit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing happens at all when there is no connection; no message is shown.
                if (cd.isConnectingToInternet()) {
                    // Refreshes the text fields, coordinates, vehicle key and placeholder-stripped
                    // date and time before any check reads them.
                    getData();
                    // The combined message appears only when every field is empty and flag is
                    // false; otherwise the branches below report the first missing item in order:
                    // vehicle, origin, destination, date, time, passengers, city, timing.
                    if (VehicleType.equals("")
                            && from.getText().toString().equals("")
                            && To.getText().toString().equals("")
                            && Pickupdate.getText().toString().equals("")
                            && PickupTime.getText().toString().equals("")
                            && noofpassenger.equals("")
                            && City.equals("")
                            && !flag) {
                        Toast.makeText(BookLater.this,
                                "Enter all Mandatory Field", Toast.LENGTH_SHORT)
                                .show();
                    } else if (VehicleType.equals("")) {
                        Toast.makeText(BookLater.this,
                                "Enter VehicleType ", Toast.LENGTH_SHORT).show();
                    } else if (from.getText().toString().equals("")) {
                        Toast.makeText(BookLater.this, "Enter origin",
                                Toast.LENGTH_SHORT).show();
                    } else if (To.getText().toString().equals("")) {
                        Toast.makeText(BookLater.this, "Enter destination",
                                Toast.LENGTH_SHORT).show();
                    } else if (pickupDate.equals("")) {
                        Toast.makeText(BookLater.this, "Enter Pickupdate",
                                Toast.LENGTH_SHORT).show();
                    } else if (pickupTime.equals("")) {
                        Toast.makeText(BookLater.this, "Enter PickupTime",
                                Toast.LENGTH_SHORT).show();
                    } else if (noofpassenger.equals("")) {
                        Toast.makeText(BookLater.this, "Enter noofpassenger",
                                Toast.LENGTH_SHORT).show();
                    } else if (City.equals("")) {
                        Toast.makeText(BookLater.this, "Enter City",
                                Toast.LENGTH_SHORT).show();
                    } else if (!flag) {
                        Toast.makeText(BookLater.this, "Later Request Pickup Will Be Entertained Only After 40 Minutes", Toast.LENGTH_SHORT).show();
                    } else if (!from.getText().toString().toLowerCase().trim().contains(City.toLowerCase().trim())) {
                        Toast.makeText(BookLater.this, "Please verify city with your From Address", Toast.LENGTH_SHORT).show();
                    } else if (!VehicleType.equals("") &&
                            !from.getText().toString().equals("") &&
                            from.getText().toString().toLowerCase().trim().contains(City.toLowerCase().trim()) &&
                            !To.getText().toString().equals("") &&
                            !Pickupdate.getText().toString().equals("") &&
                            !PickupTime.getText().toString().equals("") &&
                            !noofpassenger.equals("") &&
                            flag) {
                        try {
                            if (cd.isConnectingToInternet()) {
                                // Builds the form from values getData prepared; origin and
                                // destination are "lat,lng" strings, and spaces are removed from
                                // the time, so "10:30 PM" is sent as "10:30PM".
                                requestBody = new FormEncodingBuilder()
                                        .add("task", "bookRidelater")
                                        .add("mode",
                                                ""
                                                        + acSpinner
                                                        .getSelectedItem()
                                                        .toString())
                                        .add("noofPassenger",
                                                "" + noofpassenger)
                                        .add("origin", "" + origin)
                                        .add("destination", "" + destination)
                                        .add("brandName", "" + BrandName)
                                        .add("keyvalue", "" + VehicleType)
                                        .add("city", "" + City)
                                        .add("pickupDate",
                                                "" + pickupDate)
                                        .add(
                                                "pickUpTime",
                                                ""
                                                        + pickupTime.replace(
                                                        " ", "")).build();

                                // The reply arrives in responseResult, because this activity is
                                // registered as the listener and the tag is RIDE_LATER.
                                HttpProcessor httpProcessor = new HttpProcessor(
                                        context, true, "", "POST", requestBody);
                                httpProcessor
                                        .setHttpResponserListener(BookLater.this);
                                httpProcessor.executeRequest(RIDE_LATER);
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
		findViewById(R.id.fromfindlocation).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
					    Intent in = new Intent(BookLater.this, FindLocation.class);
                        in.putExtra("NewJourney", false);
						if (cd.isConnectingToInternet()) {
							// Request code 1 tells onActivityResult to fill the origin; the
							// destination button uses 2.
							startActivityForResult(in,1);
						}
					}
				});
		findViewById(R.id.Tofindlocation).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
					    Intent in = new Intent(BookLater.this, FindLocation.class);
                        in.putExtra("NewJourney", false);
						if (cd.isConnectingToInternet()) {
							startActivityForResult(in,2);
						}
					}
				});
	}

	/**
	 * Through the Activity managed-dialog mechanism, this runs on the first showDialog for an id,
	 * so the time dialog opens at the hour and minute held at that moment.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case Time_DIALOG_ID:
			return new TimePickerDialog(this, timePickerListener, hour, minute,false);
		case Date_DIALOG_ID:
			return customDatePicker();
		}
		return null;
	}

	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		// Stores the chosen time, recomputes flag when a date already exists, and then shows the
		// time in 12-hour form.
		public void onTimeSet(TimePicker view, int hourofDay, int min) {
			hour = hourofDay;
			minute = min;
			try {
				// Only the hour is zero-padded; the minute stays unpadded, e.g. 14:07 becomes
				// "14:7".
				if (hour > 9) {
					_24HourTime = hour + ":" + min;
				} else {
					_24HourTime = "0" + hour + ":" + min;
				}
				// Without a date, flag keeps its previous value and only the displayed time
				// changes.
				if (isoDate != null && !isoDate.equals("")) {
					Calendar c = Calendar.getInstance();
					SimpleDateFormat formats = new SimpleDateFormat("yyyy-MM-dd");
					Date pickupDay = formats.parse(isoDate);
					String formattedDate = formats.format(pickupDay);
					formattedDate = formattedDate + " " + _24HourTime;
					System.out.println("" + formattedDate);
					SimpleDateFormat _24HourSDF = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					Date pickupAt = _24HourSDF.parse(formattedDate);
					System.out.println(""+pickupAt);
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					String formattedDate1 = df.format(c.getTime());
					Log.e("val", "Date " + formattedDate1);
					// Formatting now and parsing it back drops seconds and milliseconds, so both
					// sides of the difference are whole minutes.
					Date now = df.parse(formattedDate1);
					long difference = pickupAt.getTime() - now.getTime();
					String minutesText = String.format("%d",
							TimeUnit.MILLISECONDS.toMinutes(difference));
					int minutes = Integer.parseInt(minutesText);
					// Example: now 10:00 and pickup 10:45 the same day gives 45, so flag becomes
					// true; a pickup at 10:30 gives 30, so flag becomes false and a warning is
					// shown.
					if (minutes > 40) {
						flag = true;
						System.out.println("" + minutes);
					} else {
						flag = false;
						System.out.println("" + minutes);
						Toast.makeText(
								BookLater.this,
								"Later Request Pickup Will Be Entertained Only After 40 Minutes",
								Toast.LENGTH_LONG).show();
					}
	            }
				// Re-parses the 24-hour text so it can be shown as "hh:mm a", e.g. "22:30" shows
				// as "10:30 PM" with the AM/PM marker of the default locale.
				SimpleDateFormat _24HourSDFf = new SimpleDateFormat("HH:mm");
				SimpleDateFormat _12HourSDFf = new SimpleDateFormat("hh:mm a");
				Date _24HourDtf = _24HourSDFf.parse(_24HourTime);
				PickupTime.setText(_12HourSDFf.format(_24HourDtf));
			} catch (RejectedExecutionException e) {
				// Any failure, including a ParseException, is only printed; flag and the displayed
				// time may then keep their old values.
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		// Stores the chosen date, builds shownDate and isoDate, and repeats the 40-minute check
		// against whatever time is already stored.
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			String m = "" + (month + 1);
			String d = "" + day;
			// This branch needs no padding because both parts already have two digits. The else
			// branch pads single digits, so isoDate is always yyyy-MM-dd. For example, 5 March 2024
			// becomes "2024-03-05", and shownDate becomes "03/05/2024".
			if (month + 1 >= 10 && day >= 10) {
				shownDate = "" + m + "/" + d + "/" + year;
				isoDate = "" + year + "-" + m + "-" + d;
				try {
					Calendar c = Calendar.getInstance();
					SimpleDateFormat formats = new SimpleDateFormat("yyyy-MM-dd");
					Date pickupDay = formats.parse(isoDate);
					String formattedDate = formats.format(pickupDay);
					// Until a time is picked, _24HourTime is empty, the combined text cannot be
					// parsed, and the catch leaves flag unchanged; the time picker then runs the
					// check.
					formattedDate = formattedDate + " " + _24HourTime;
					System.out.println("" + formattedDate);
					SimpleDateFormat _24HourSDF = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					Date pickupAt = _24HourSDF.parse(formattedDate);
					System.out.println(""+pickupAt);
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					String formattedDate1 = df.format(c.getTime());
					Log.e("val", "Date " + formattedDate1);
					Date now = df.parse(formattedDate1);
					long difference = pickupAt.getTime() - now.getTime();
					String minutesText = String.format("%d",
							TimeUnit.MILLISECONDS.toMinutes(difference));
					int minutes = Integer.parseInt(minutesText);
					if (minutes > 40) {
						flag = true;
						System.out.println("" + minutes);
					} else {
						flag = false;
						System.out.println("" + minutes);
						Toast.makeText(
								BookLater.this,
								"Later Request Pickup Will Be Entertained Only After 40 Minutes",
								Toast.LENGTH_LONG).show();
					}
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The button shows the date with a trailing space, and getData sends that text
				// unchanged as pickupDate.
				Pickupdate.setText(shownDate + " ");
			} else {
				// Month is zero-based in the picker, so 1 is added before padding; e.g.
				// selectedMonth 2 gives "03".
				if (month + 1 < 10)
					m = "0" + (month + 1);
				if (day < 10)
					d = "0" + day;
				shownDate = "" + m + "/" + d + "/" + year;
				isoDate = "" + year + "-" + m + "-" + d;

				try {
					Calendar c = Calendar.getInstance();
					SimpleDateFormat formats = new SimpleDateFormat("yyyy-MM-dd");
					Date pickupDay = formats.parse(isoDate);
					String formattedDate = formats.format(pickupDay);
					formattedDate = formattedDate + " " + _24HourTime;
					System.out.println("" + formattedDate);
					SimpleDateFormat _24HourSDF = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					Date pickupAt = _24HourSDF.parse(formattedDate);
					System.out.println(""+pickupAt);
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm");
					String formattedDate1 = df.format(c.getTime());
					Log.e("val", "Date " + formattedDate1);
					Date now = df.parse(formattedDate1);
					long difference = pickupAt.getTime() - now.getTime();
					String minutesText = String.format("%d",
							TimeUnit.MILLISECONDS.toMinutes(difference));
					int minutes = Integer.parseInt(minutesText);
					if (minutes > 40) {
						flag = true;
						System.out.println("" + minutes);
					} else {
						flag = false;
						System.out.println("" + minutes);
						Toast.makeText(
								BookLater.this,
								"Later Request Pickup Will Be Entertained Only After 40 Minutes",
								Toast.LENGTH_LONG).show();
					}
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Pickupdate.setText(shownDate + " ");
			}
		}
	};

	/**
	 * Seeds the initial values of both pickers with the current local date and time.
	 */
	public void setCurrentDateOnView() {
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);
	}

	// Builds the date picker and hides its year picker via reflection
	private DatePickerDialog customDatePicker() {
		// The picker opens on the year, month and day fields, which onDateSet updates after each
		// pick.
		DatePickerDialog dpd = new DatePickerDialog(BookLater.this,
				datePickerListener, year, month, day);
		try {
			// getDeclaredFields only searches the exact runtime class, so if no matching field
			// exists the loops simply change nothing.
			Field[] datePickerDialogFields = dpd.getClass()
					.getDeclaredFields();
			for (Field datePickerDialogField : datePickerDialogFields) {
				if (datePickerDialogField.getName().equals("mDatePicker")) {
					datePickerDialogField.setAccessible(true);
					DatePicker datePicker = (DatePicker) datePickerDialogField
							.get(dpd);
					Field[] datePickerFields = datePickerDialogField.getType()
							.getDeclaredFields();
					// Either field name hides the year view; any reflection failure is caught
					// below and the dialog is returned unchanged with the year visible.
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
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dpd;
	}

	private void intializeView() {
		// The origin and destination views double as the buttons that open FindLocation, and their
		// text is the address returned from it.
		from = (TextView) findViewById(R.id.fromfindlocation);
		To = (TextView) findViewById(R.id.Tofindlocation);
		Pickupdate = (Button) findViewById(R.id.btnpickUpdate);
		PickupTime = (Button) findViewById(R.id.btnpickUptime);
		acSpinner = (Spinner) findViewById(R.id.acSpinner);
		typeofVeh = (Spinner) findViewById(R.id.spinTypeofVeh);
		HintSpinnerAdapter typeofveh = new HintSpinnerAdapter(this,
				R.layout.spinner_layout, Resource.TypeOfVehicle);
		typeofVeh.setAdapter(typeofveh);
		// Selects the position equal to the adapter's count; getData maps only positions 0 to 4,
		// so this initial position leaves VehicleType empty.
		typeofVeh.setSelection(typeofveh.getCount());

		// Its selected item text is sent as the "mode" form value on submit.
		HintSpinnerAdapter AcAdapter = new HintSpinnerAdapter(
				this,
				R.layout.spinner_layout,
				new String[] { "AC", "NON AC", "" });
		acSpinner.setAdapter(AcAdapter);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			String address = data.getStringExtra("Address");
			// Any request code other than 1 is treated as the destination.
			if (requestCode == 1) {
				// The coordinates default to 0 when the extras are absent, and getData then sends
				// "0.0,0.0".
				fromlatitude = data.getDoubleExtra("LATITUDE", 0);
				fromlongitude = data.getDoubleExtra("LONGITUDE", 0);
				from.setText("" + address);
			} else {
				tolatitude = data.getDoubleExtra("LATITUDE", 0);
				tolongitude = data.getDoubleExtra("LONGITUDE", 0);
				To.setText("" + address);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows a modal country chooser that the user can leave only through its OK button, opening on
	 * the saved spinnerIndex.
	 */
	private void ShowDialog() {
		final Dialog dialog = new Dialog(BookLater.this);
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
				// Each selection is saved at once with commit(), so the code and index persist
				// even though the dialog has no cancel path.
				SharedPreferences pref = getSharedPreferences(
						"com.evsabex.android.TaxiApplication",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("CountryCode",
						"" + pair.get("" + spin.getSelectedItem().toString()));
				edit.putInt("SpinIndex", position);
				edit.commit();
				// Also updates the static country code on the places adapter, so later
				// autocomplete lookups in the process use the chosen country.
				PlacesAutoCompleteAdapter.countryCode = pair.get(""
						+ spin.getSelectedItem().toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Button accept = (Button) dialog.findViewById(R.id.btnok);
		accept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Reads the form into fields for the submit handler; it must run before the validation chain,
	 * because that chain reads these fields and not the views.
	 */
	private void getData() {
		noofpassenger = ""
				+ ((EditText) findViewById(R.id.noofpassenger)).getText().toString().trim();
		BrandName = ""
				+ ((EditText) findViewById(R.id.edtBrand)).getText().toString().trim();
		City = ""
				+ ((EditText) findViewById(R.id.edtcity)).getText().toString().trim();
		// The coordinates are joined as "lat,lng" with Java double formatting, e.g. 18.52 and
		// 73.85 give "18.52,73.85".
		origin = fromlatitude + "," + fromlongitude;
		destination = tolatitude + "," + tolongitude;
		pickupTime = "" + PickupTime.getText().toString();
		// The button still shows its placeholder label until a time is picked, so that label
		// counts as empty.
		if (pickupTime.equals("Pick-up Time*")) {
			pickupTime = "";
		}
		pickupDate = ""
				+ Pickupdate.getText().toString();
		if (pickupDate.equals("Pick-up Date*")) {
			pickupDate = "";
		}
		// Maps spinner positions 0 to 4 to the server's vehicle keys; any other position falls to
		// default and keeps the previous VehicleType.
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

	/**
	 * Restores the saved country spinner index, defaulting to 0; userid is read only to be
	 * printed.
	 */
	private void loadPref() {
		SharedPreferences pref = getSharedPreferences(
				"com.evsabex.android.TaxiApplication", Context.MODE_PRIVATE);
		spinnerIndex = pref.getInt("SpinIndex", 0);
		int id = pref.getInt("userid", 0);
		System.out.println(id);
	}

	/**
	 * Called by HttpProcessor for each tagged request; only the "ride_later" tag is handled here.
	 */
	@Override
	public void responseResult(String result, String TAG,
			boolean networkConncectivity) {
		if (TAG.equals(RIDE_LATER)) {
			try {
				JSONObject reply = new JSONObject(result);
				String fields = reply.optString("fields");
				// optString gives "" when "fields" is missing, so a missing value and "0" both
				// mean no vehicles; any other value passes the raw reply and the search values to
				// the list screen.
				if (!fields.equals("0") && !fields.equals("")) {
					Intent in = new Intent(BookLater.this,
							VehicleBookLaterList.class);
					Bundle extras = new Bundle();
					extras.putString("PickupTime", pickupTime);
					extras.putString("PickupDate", pickupDate);
					extras.putString("Result", "" + result);
					extras.putString("noofpassenger", noofpassenger);
					extras.putString("from", "booklater");
					in.putExtras(extras);
					startActivity(in);
				} else {
					Toast.makeText(BookLater.this,"You dont have Vehicle Please Modify Your Search",Toast.LENGTH_SHORT).show();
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
}

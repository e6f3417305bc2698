/*
 * Runs a vehicle registration form. Category checkboxes show or hide groups of count fields, and a
 * plus button adds rows for extra vehicle types; each row's text is copied into listMaps. On
 * submit, getTwoWheel and getCountHmv read every count field, and the per-type sums are checked
 * against the group totals typed into four total fields. When they match, the two-wheeler, LMV,
 * HMV and extra-row groups are added to jsonArray in that order. Register then posts jsonArray
 * with the stored company id and, when the reply status is 1, opens BrandRegistration with the
 * summed total.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.model.PrefixedEditText;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the form's views, parsed counts and JSON under construction as instance fields, so the
 * click handlers, the builder methods and Register all share one set of state per activity
 * instance.
 */
public class VehicleRegistration extends BackPressActivity {
	/**
	 * jsonArray is the request payload. It and the seven group arrays are recreated on each submit
	 * that passes the checks, so a second submit does not append to the first one's entries.
	 */
	JSONArray jsonArray, twoWheelerTypes, twpvTypes, twgcTypes, fwpvTypes, fwgcTypes, pvTypes, gcTypes;
	/**
	 * twoWheelerGroup, lmvGroups, hmvGroups and otherGroup each become one element of jsonArray
	 * and hold their arrays under group keys such as TWO-WHEELER, TWPV, PV or OTHER-SUB.
	 */
	JSONObject motorCycleEntry, mopedEntry, twoWheelerGroup, lmvGroups, scooterEntry, motorisedCycleEntry, hmvGroups, otherGroup;
	/**
	 * Count fields. The checkbox listeners only change their visibility, and getTwoWheel and
	 * getCountHmv read their text whether shown or not, so text left in a hidden field is still
	 * read, summed and sent.
	 */
	PrefixedEditText Taxi, Ambulance, Stationwagon, van, truck, Crane, Dumper, Taxicab, inValidCarraige, Demonstrationvan, Mobileshopvehicle;
	PrefixedEditText MOTORCYCLE, moped, scooter, motorisedCycle, Doubledeekerbus;
	PrefixedEditText Towtruck, MotorCar, jeep, Jeepstagecarriage, Truck;
	PrefixedEditText ordinary, express, town, mini, stagecar, passenger, campers, campaign, tourist, autorickshaw, motrcylerickshaw;
	PrefixedEditText Mobilevancanteen, Mobilepostofficevehicle, Mobilelibraryvan, Mobileclinic, invcarriage, deliveryVan;
	PrefixedEditText Rig, Pickupvan, Animalambulance, Forklift, Tracklesstrolleycoach, MobilePostOffice, Mobileworkshop;
	PrefixedEditText ForkLift, Postalvan, Postalvan1, mobileclinic, goodTruck;
	PrefixedEditText Refusecollector, Tanker;
	/**
	 * Tapping plusOther appends a new type and quantity row to linplusAddOther.
	 */
	TextView plusOther;
	LinearLayout linplusAddOther;
	/**
	 * LMV counts kept as text: each is the field's trimmed text with a leading "0", so an empty
	 * field gives "0". dojsonLmv sends these strings as the quantities, not the parsed ints.
	 */
	public String strAutoRickshaw, strMotoried_cycle, strInvalidCarriage, strDeliveryVan, strMotorCar, strJeep, strJeepstagecarriage, strAmbulance, strTaxi, strStationwagon,
			strinValidCarraige, strVan, strTaxicab, strtruck, strForkLift, strPostalvan, strMobilePostOffice, strmobileclinic;
	/**
	 * Two-wheeler counts as "0"-prefixed text, sent unchanged. For example, a motorcycle field
	 * holding 5 gives MotorCycle "05", which is sent as "05", while motorCycleCount parses to 5.
	 */
	public String MotorCycle, Moped, Scooter, MotorisedCycle, strinvalid;
	/**
	 * Ints parsed from the strings above on submit and added into the two-wheeler and LMV sums.
	 */
	public int motorCycleCount, mopedCount, scooterCount, motorisedCycleCount, sStationwagon, sVan, sTaxi, sTaxicab, sAmbulance, struck, sForkLift, sinvalid, sJeepstagecarriage;
	/**
	 * Group totals typed into ediTwowheel, ediLMV, ediHMV and ediOthers. Others is only added into
	 * vehicleQuantity and is not compared with any sum.
	 */
	public int Lmv, Hmv, Others, Two_Wheel, sJeep;
	public int AutoRickshaw, Motorised_cycle, InvalidCarriage, DeliveryVan;
	public int sMotorCar, sPostalvan, sMobilePostOffice, smobileclinic;
	/**
	 * HMV counts parsed directly by getCountHmv. doJsonHmv sends these as JSON numbers, unlike the
	 * string quantities of the other groups.
	 */
	public int Stagecar, Ordinary, Express, Town, Mini, Passenger, Campers, Campaign, Tourist, tracklesstrolleycoach, doubledeekerbus, GoodTruck;
	public int mobilevancanteen, mobilepostofficevehicle, mobilelibraryvan, mobileworkshop, postalvan1;
	public int tanker, animalambulance, mobileshopvehicle, demonstrationvan, mobileClinic, crane, dumper,
			forklift, refusecollector, rig, pickupvan, towtruck;
	EditText ediTwowheel, ediLMV, ediOthers, ediHMV;
	/**
	 * Static, so the number of plus taps outlives this activity instance and is shared by any
	 * other instance; onCreate does not reset it.
	 */
	public static int count = 0;
	CheckBox chkVehreg, chkGoods, chkPass, chkPassVeh, chkTwoWheels, chkFourWheelPassenger, chkFourWheelGoods, chgoodCarraige, chkLMV, chkHMV, chkOther;
	/**
	 * Also static, but onCreate replaces it with an empty list. Entry i holds the type and
	 * quantity text of the row whose watchers captured index i.
	 */
	static ArrayList<HashMap<String, String>> listMaps;
	/**
	 * companyType and companyId come from loadPref; vehicleQuantity is the total passed to the
	 * next screen after a successful post.
	 */
	int companyType, companyId, vehicleQuantity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_registration1);
		// Starts the BugSense session with the id from Constant before the rest of setup.
		BugSenseHandler.initAndStartSession(this, Constant.BugSenseID);
		((TextView) findViewById(R.id.txtheader)).setText("Vehicle Registration");
		plusOther = (TextView) findViewById(R.id.plusOther);
		linplusAddOther = (LinearLayout) findViewById(R.id.addPlusOther);
		initialize();
		// loadPref fills companyId and companyType, which Register reads only after a submit, so
		// this order only needs to precede any tap.
		loadPref();
		// The objects are created once per activity (each submit puts the same keys again); the
		// arrays are made afresh on each submit.
		motorCycleEntry = new JSONObject();
		mopedEntry = new JSONObject();
		twoWheelerGroup = new JSONObject();
		lmvGroups = new JSONObject();
		scooterEntry = new JSONObject();
		motorisedCycleEntry = new JSONObject();
		hmvGroups = new JSONObject();
		otherGroup = new JSONObject();
		// listMaps starts empty for this instance, while count keeps whatever static value it
		// already had.
		listMaps = new ArrayList<HashMap<String, String>>();
		// Index 0 is the key for the typed vehicle type and index 1 the key for the quantity, in
		// listMaps and in the OTHER-SUB entries.
		final String[] mp = { "type", "quantity" };

		plusOther.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// count goes up first, so the row added by this tap uses index count - 1.
				count++;
				Log.e("count", count + "");
				Toast.makeText(getApplicationContext(), "count" + count, Toast.LENGTH_SHORT).show();
				/*
				 * In this for loop i am doing, based on count variable how many rows has been generated .that many hashmap
				 * objects are created with keys are having values and are added to a arraylist
				 */
				for (int i, j = listMaps.size(); j < count; j++) {
					// Each map added here starts with both keys set to an empty string, so the
					// submit loop's get(...).trim() never meets a null. If listMaps holds 0 maps
					// and count is now 3, maps 0, 1 and 2 are added, and only index 2 gets a row
					// on this tap.
					HashMap<String, String> h = new HashMap<String, String>();
					for (i = 0; i < mp.length; i++) {
						h.put(mp[i], "");
					}
					listMaps.add(h);
				}
				/*
				 * Here i am defining LinearLayout view to hold two EditText fields, 1st EditText is used for other type
				 * of vehicle, 2nd EditText is used for enter quantity, for these two EditText fields i put params like
				 * margin height and width. params and details are added to the LinearLayout
				 */
				LinearLayout linear = new LinearLayout(VehicleRegistration.this);
				// The horizontal row holds the type field and the quantity field side by side,
				// with 2-pixel margins.
				linear.setOrientation(LinearLayout.HORIZONTAL);
				LayoutParams prm = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				prm.setMargins(2, 2, 2, 2);
				linear.setLayoutParams(prm);
				/*
				 * Adds the row for the newest count; each field writes its text into the matching hashmap
				 */
				for (int k = count - 1; k < count; k++) {

					// The enclosing loop runs once, for k = count - 1, so each tap adds exactly
					// one row. The type field is 170 pixels wide.
					LayoutParams params = new LayoutParams(170, LayoutParams.WRAP_CONTENT);
					params.setMargins(2, 2, 2, 2);
					final EditText typeField = new EditText(VehicleRegistration.this);
					typeField.setId(R.id.othersName);
					typeField.setHint("Enter Vehicle type");
					typeField.setLayoutParams(params);
					// m fixes the row index for the watchers, which fire long after this loop has
					// ended.
					final int m = k;
					Log.e("size", "" + listMaps.size());
					linear.addView(typeField);
					typeField.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Each keystroke overwrites the map's type with the field's whole
							// current text, so the map always mirrors the field. The count
							// parameter here shadows the static count.
							listMaps.get(m).put(mp[0], typeField.getText().toString() + "");

						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {

						}
					});

					// The quantity field is 135 pixels wide.
					LayoutParams params1 = new LayoutParams(135, LayoutParams.WRAP_CONTENT);
					params.setMargins(2, 2, 2, 2);
					final EditText quantityField = new EditText(VehicleRegistration.this);
					quantityField.setId(R.id.OthersQuantity);
					quantityField.setHint("Enter Quantity");
					quantityField.setLayoutParams(params1);
					// The numeric input type limits the keyboard, but the quantity is still stored
					// and sent as text, and it never enters any sum or vehicleQuantity.
					quantityField.setInputType(InputType.TYPE_CLASS_NUMBER);
					linear.addView(quantityField);
					quantityField.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence v, int start, int before, int count) {
							// Mirrors the quantity field the same way, into the same map at index
							// m.
							listMaps.get(m).put(mp[1], quantityField.getText().toString() + "");

						}

						@Override
						public void beforeTextChanged(CharSequence v, int start, int count, int after) {

						}

						@Override
						public void afterTextChanged(Editable v) {

						}
					});
					// The finished row goes below any earlier rows inside linplusAddOther.
					linplusAddOther.addView(linear);
				}
			}
		});

		findViewById(R.id.submit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				int twoWheelSum, lmvSum, hmvSum;
				// At least one of the four category boxes must be ticked. Which box is ticked does
				// not narrow what is read: every field is read and summed below.
				if (!chkTwoWheels.isChecked() && !chkLMV.isChecked() && !chkHMV.isChecked() && !chkOther.isChecked()) {
					Toast.makeText(getApplicationContext(), "Please Choose Category", Toast.LENGTH_SHORT).show();
				} else {
					// getTwoWheel fills the strings that the parses below need, so it must come
					// first. getCountHmv sets the HMV ints directly.
					getTwoWheel();
					getCountHmv();
					// Each string starts with "0", so an empty field parses to 0 and "12" parses
					// as "012" to 12. Text that is not all digits, or that is too large for an
					// int, throws NumberFormatException, which this handler does not catch.
					motorCycleCount = Integer.parseInt(MotorCycle);
					mopedCount = Integer.parseInt(Moped);
					scooterCount = Integer.parseInt(Scooter);
					motorisedCycleCount = Integer.parseInt(MotorisedCycle);
					AutoRickshaw = Integer.parseInt(strAutoRickshaw);
					Motorised_cycle = Integer.parseInt(strMotoried_cycle);
					InvalidCarriage = Integer.parseInt(strInvalidCarriage);
					DeliveryVan = Integer.parseInt(strDeliveryVan);
					sMotorCar = Integer.parseInt(strMotorCar);
					sJeep = Integer.parseInt(strJeep);
					sJeepstagecarriage = Integer.parseInt(strJeepstagecarriage);
					sTaxi = Integer.parseInt(strTaxi);
					sTaxicab = Integer.parseInt(strTaxicab);
					sAmbulance = Integer.parseInt(strAmbulance);
					sStationwagon = Integer.parseInt(strStationwagon);
					sVan = Integer.parseInt(strVan);
					struck = Integer.parseInt(strtruck);
					sForkLift = Integer.parseInt(strForkLift);
					sPostalvan = Integer.parseInt(strPostalvan);
					sMobilePostOffice = Integer.parseInt(strMobilePostOffice);
					smobileclinic = Integer.parseInt(strmobileclinic);
					sinvalid = Integer.parseInt(strinvalid);
					sMobilePostOffice = Integer.parseInt(strMobilePostOffice);
					smobileclinic = Integer.parseInt(strmobileclinic);
					// The four total fields are looked up again on every submit rather than kept
					// from initialize.
					ediTwowheel = (EditText) findViewById(R.id.ediTwowheel);
					ediLMV = (EditText) findViewById(R.id.ediLmv);
					ediHMV = (EditText) findViewById(R.id.ediHmv);
					ediOthers = (EditText) findViewById(R.id.ediOthers);
					// Same "0" prefix rule as the count fields, so an empty total reads as 0.
					Two_Wheel = Integer.parseInt("0" + ediTwowheel.getText().toString().trim());
					Lmv = Integer.parseInt("0" + ediLMV.getText().toString().trim());
					Hmv = Integer.parseInt("0" + ediHMV.getText().toString().trim());
					Others = Integer.parseInt("0" + ediOthers.getText().toString().trim());
					// vehicleQuantity includes the Others total, even though the extra rows'
					// quantities are never added up and compared with it.
					vehicleQuantity = Two_Wheel + Lmv + Hmv + Others;
					// Sums the four two-wheeler counts; for example, 2 motorcycles and 1 scooter
					// give 3, which must equal Two_Wheel.
					twoWheelSum = (motorCycleCount) + (mopedCount) + (scooterCount) + (motorisedCycleCount);
					// lmvSum covers the three-wheeler and four-wheeler LMV fields; sinvalid is the
					// value read from inValidCarraige.
					lmvSum = (AutoRickshaw) + (Motorised_cycle) + (InvalidCarriage) + (DeliveryVan) + sMotorCar + sJeep + sJeepstagecarriage + sTaxi + sTaxicab + sAmbulance
							+ sStationwagon + sVan + struck + sForkLift + sPostalvan + sinvalid + sMobilePostOffice + smobileclinic;
					// hmvSum adds all 29 HMV counts from getCountHmv: the 11 passenger types and
					// the 18 goods types, including tanker, whose field no checkbox shows or
					// hides.
					hmvSum = (GoodTruck) + (tanker) + (doubledeekerbus) + (tracklesstrolleycoach) + (Campaign) + (Campers) + (Tourist) + (Passenger) + (Town) + (Mini)
							+ (Stagecar) + (Ordinary) + (Express) + (refusecollector) + (towtruck) + (rig) + (pickupvan) + (forklift) + (dumper) + (crane) + (animalambulance)
							+ (mobileshopvehicle) + (demonstrationvan) + (mobileworkshop) + (mobileClinic) + (postalvan1) + (mobilepostofficevehicle) + (mobilelibraryvan)
							+ (mobilevancanteen);

					// All three checks must hold before anything is built or sent. For example,
					// totals of 3, 5 and 0 pass only when the per-type fields add up to exactly
					// those numbers. When only the HMV total differs, neither branch below matches
					// and no message is shown.
					if (Two_Wheel == twoWheelSum && Lmv == lmvSum && Hmv == hmvSum) {
						// New arrays on each passing submit, so jsonArray carries only this
						// submit's groups.
						jsonArray = new JSONArray();
						twoWheelerTypes = new JSONArray();
						twpvTypes = new JSONArray();
						twgcTypes = new JSONArray();
						fwpvTypes = new JSONArray();
						fwgcTypes = new JSONArray();
						pvTypes = new JSONArray();
						gcTypes = new JSONArray();
						try {
							// The two-wheeler quantities go out as the "0"-prefixed strings, not
							// the parsed ints.
							motorCycleEntry.put("vehicleType", "MotorCycle");
							motorCycleEntry.put("quantity", MotorCycle);
							mopedEntry.put("vehicleType", "Moped");
							mopedEntry.put("quantity", Moped);
							scooterEntry.put("vehicleType", "Scooter");
							scooterEntry.put("quantity", Scooter);
							motorisedCycleEntry.put("vehicleType", "Motorised Cycle");
							motorisedCycleEntry.put("quantity", MotorisedCycle);
							twoWheelerTypes.put(motorCycleEntry);
							twoWheelerTypes.put(mopedEntry);
							twoWheelerTypes.put(scooterEntry);
							twoWheelerTypes.put(motorisedCycleEntry);
							// twoWheelerGroup is not added to jsonArray here; dojsonLmv adds it
							// ahead of lmvGroups.
							twoWheelerGroup.put("TWO-WHEELER", twoWheelerTypes);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The order of these calls fixes the order of the top-level array:
						// two-wheeler (twoWheelerGroup), then LMV groups (lmvGroups), then HMV groups
						// (hmvGroups), then the extra rows (otherGroup).
						dojsonLmv();
						doJsonHmv();
						try {
							// The extra rows are rebuilt from listMaps on each submit, so a row
							// that was never typed into still sends two empty strings.
							JSONArray jarray = new JSONArray();

							for (int row = 0; row < listMaps.size(); row++) {
								JSONObject jobj = new JSONObject();
								// trim drops spaces around the typed type and quantity before they
								// are sent.
								jobj.put("vehicleType", listMaps.get(row).get(mp[0]).trim() + "");
								jobj.put("quantity", listMaps.get(row).get(mp[1]).trim() + "");
								jarray.put(jobj);
							}
							// OTHER-SUB holds an empty array when no row was ever added.
							otherGroup.put("OTHER-SUB", jarray);
							jsonArray.put(otherGroup);
						} catch (Exception e) {
							e.printStackTrace();
						}

						try {
							// The post starts only when cd.isConnectingToInternet() returns true.
							// Otherwise the submit ends with no message, and jsonArray stays built
							// but unsent.
							if (cd.isConnectingToInternet()) {
								// execute runs Register off the main thread; exceptions thrown
								// while starting it are only printed.
								new Register().execute();
							}
						} catch (RejectedExecutionException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (Two_Wheel != twoWheelSum) {
						Toast.makeText(getApplicationContext(), "Quantity and Two Wheel total counts are MisMatched", Toast.LENGTH_SHORT).show();
					} else if (Lmv != lmvSum) {
						Toast.makeText(getApplicationContext(), "Quantity and LMV total counts are MisMatched", Toast.LENGTH_SHORT).show();
					} 
				}
			}
		});
		// Each checkbox shows its group with VISIBLE and hides it with GONE. Hiding keeps any
		// typed text, which is still read and summed on submit.
		chkVehreg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (chkVehreg.isChecked()) {
					MOTORCYCLE.setVisibility(View.VISIBLE);
					moped.setVisibility(View.VISIBLE);
					scooter.setVisibility(View.VISIBLE);
					motorisedCycle.setVisibility(View.VISIBLE);
				} else {
					MOTORCYCLE.setVisibility(View.GONE);
					moped.setVisibility(View.GONE);
					scooter.setVisibility(View.GONE);
					motorisedCycle.setVisibility(View.GONE);
				}
			}

		});

		// chkGoods toggles only the delivery van field, which counts toward the LMV total and is
		// sent under TWGC.
		chkGoods.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (chkGoods.isChecked()) {
					deliveryVan.setVisibility(View.VISIBLE);
				} else {
					deliveryVan.setVisibility(View.GONE);
				}
			}

		});
		// chkPass toggles the three-wheeler passenger fields that are sent under TWPV and summed
		// into lmvSum.
		chkPass.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (chkPass.isChecked()) {
					autorickshaw.setVisibility(View.VISIBLE);
					motrcylerickshaw.setVisibility(View.VISIBLE);
					invcarriage.setVisibility(View.VISIBLE);
				} else {
					autorickshaw.setVisibility(View.GONE);
					motrcylerickshaw.setVisibility(View.GONE);
					invcarriage.setVisibility(View.GONE);
				}
			}

		});
		// chkPassVeh toggles the eleven HMV passenger fields sent under PV.
		chkPassVeh.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (chkPassVeh.isChecked()) {
					stagecar.setVisibility(View.VISIBLE);
					ordinary.setVisibility(View.VISIBLE);
					express.setVisibility(View.VISIBLE);
					town.setVisibility(View.VISIBLE);
					mini.setVisibility(View.VISIBLE);
					passenger.setVisibility(View.VISIBLE);
					tourist.setVisibility(View.VISIBLE);
					campers.setVisibility(View.VISIBLE);
					campaign.setVisibility(View.VISIBLE);
					Tracklesstrolleycoach.setVisibility(View.VISIBLE);
					Doubledeekerbus.setVisibility(View.VISIBLE);
				} else {
					stagecar.setVisibility(View.GONE);
					ordinary.setVisibility(View.GONE);
					express.setVisibility(View.GONE);
					town.setVisibility(View.GONE);
					mini.setVisibility(View.GONE);
					passenger.setVisibility(View.GONE);
					tourist.setVisibility(View.GONE);
					campers.setVisibility(View.GONE);
					campaign.setVisibility(View.GONE);
					Tracklesstrolleycoach.setVisibility(View.GONE);
					Doubledeekerbus.setVisibility(View.GONE);
				}
			}

		});
		// chkFourWheelPassenger toggles the nine four-wheeler passenger fields sent under FWPV.
		chkFourWheelPassenger.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (chkFourWheelPassenger.isChecked()) {
					jeep.setVisibility(View.VISIBLE);
					Jeepstagecarriage.setVisibility(View.VISIBLE);
					Taxi.setVisibility(View.VISIBLE);
					Taxicab.setVisibility(View.VISIBLE);
					Ambulance.setVisibility(View.VISIBLE);
					Stationwagon.setVisibility(View.VISIBLE);
					inValidCarraige.setVisibility(View.VISIBLE);
					MotorCar.setVisibility(View.VISIBLE);
					van.setVisibility(View.VISIBLE);
				} else {
					jeep.setVisibility(View.GONE);
					Jeepstagecarriage.setVisibility(View.GONE);
					Taxi.setVisibility(View.GONE);
					Taxicab.setVisibility(View.GONE);
					Ambulance.setVisibility(View.GONE);
					Stationwagon.setVisibility(View.GONE);
					inValidCarraige.setVisibility(View.GONE);
					MotorCar.setVisibility(View.GONE);
					van.setVisibility(View.GONE);
				}
			}

		});
		// chgoodCarraige toggles 17 of the HMV goods fields. Tanker, the 18th entry sent under GC,
		// is not among them.
		chgoodCarraige.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (chgoodCarraige.isChecked()) {
					Refusecollector.setVisibility(View.VISIBLE);
					Towtruck.setVisibility(View.VISIBLE);
					Rig.setVisibility(View.VISIBLE);
					Pickupvan.setVisibility(View.VISIBLE);
					Forklift.setVisibility(View.VISIBLE);
					Dumper.setVisibility(View.VISIBLE);
					Crane.setVisibility(View.VISIBLE);
					Animalambulance.setVisibility(View.VISIBLE);
					Mobileshopvehicle.setVisibility(View.VISIBLE);
					Demonstrationvan.setVisibility(View.VISIBLE);
					Mobileworkshop.setVisibility(View.VISIBLE);
					Mobileclinic.setVisibility(View.VISIBLE);
					Postalvan1.setVisibility(View.VISIBLE);
					Mobilepostofficevehicle.setVisibility(View.VISIBLE);
					Mobilelibraryvan.setVisibility(View.VISIBLE);
					Mobilevancanteen.setVisibility(View.VISIBLE);
					goodTruck.setVisibility(View.VISIBLE);

				} else {
					goodTruck.setVisibility(View.GONE);
					Refusecollector.setVisibility(View.GONE);
					Towtruck.setVisibility(View.GONE);
					Rig.setVisibility(View.GONE);
					Pickupvan.setVisibility(View.GONE);
					Forklift.setVisibility(View.GONE);
					Dumper.setVisibility(View.GONE);
					Crane.setVisibility(View.GONE);
					Animalambulance.setVisibility(View.GONE);
					Mobileshopvehicle.setVisibility(View.GONE);
					Demonstrationvan.setVisibility(View.GONE);
					Mobileworkshop.setVisibility(View.GONE);
					Mobileclinic.setVisibility(View.GONE);
					Postalvan1.setVisibility(View.GONE);
					Mobilepostofficevehicle.setVisibility(View.GONE);
					Mobilelibraryvan.setVisibility(View.GONE);
					Mobilevancanteen.setVisibility(View.GONE);
				}
			}

		});
		// chkFourWheelGoods toggles the five FWGC fields. These are separate views from the
		// similarly named HMV goods fields, such as ForkLift and Forklift.
		chkFourWheelGoods.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (chkFourWheelGoods.isChecked()) {
					truck.setVisibility(View.VISIBLE);
					ForkLift.setVisibility(View.VISIBLE);
					Postalvan.setVisibility(View.VISIBLE);
					MobilePostOffice.setVisibility(View.VISIBLE);
					mobileclinic.setVisibility(View.VISIBLE);
				} else {
					truck.setVisibility(View.GONE);
					ForkLift.setVisibility(View.GONE);
					Postalvan.setVisibility(View.GONE);
					MobilePostOffice.setVisibility(View.GONE);
					mobileclinic.setVisibility(View.GONE);
				}
			}

		});
	}

	/**
	 * Parses each HMV field into its int field with the "0" prefix, so an empty field gives 0. A
	 * value that is not all digits throws NumberFormatException out to the submit handler. This
	 * must run before hmvSum and doJsonHmv read these fields.
	 */
	private void getCountHmv() {
		Stagecar = Integer.parseInt("0" + stagecar.getText().toString().trim());
		Ordinary = Integer.parseInt("0" + ordinary.getText().toString().trim());
		Express = Integer.parseInt("0" + express.getText().toString().trim());
		Town = Integer.parseInt("0" + town.getText().toString().trim());
		Mini = Integer.parseInt("0" + mini.getText().toString().trim());
		Passenger = Integer.parseInt("0" + passenger.getText().toString().trim());
		Tourist = Integer.parseInt("0" + tourist.getText().toString().trim());
		Campers = Integer.parseInt("0" + campers.getText().toString().trim());
		Campaign = Integer.parseInt("0" + campaign.getText().toString().trim());
		tracklesstrolleycoach = Integer.parseInt("0" + Tracklesstrolleycoach.getText().toString().trim());
		doubledeekerbus = Integer.parseInt("0" + Doubledeekerbus.getText().toString().trim());
		tanker = Integer.parseInt("0" + Tanker.getText().toString().trim());
		animalambulance = Integer.parseInt("0" + Animalambulance.getText().toString().trim());
		refusecollector = Integer.parseInt("0" + Refusecollector.getText().toString().trim());
		towtruck = Integer.parseInt("0" + Towtruck.getText().toString().trim());
		rig = Integer.parseInt("0" + Rig.getText().toString().trim());
		pickupvan = Integer.parseInt("0" + Pickupvan.getText().toString().trim());
		forklift = Integer.parseInt("0" + Forklift.getText().toString().trim());
		dumper = Integer.parseInt("0" + Dumper.getText().toString().trim());
		crane = Integer.parseInt("0" + Crane.getText().toString().trim());
		mobileshopvehicle = Integer.parseInt("0" + Mobileshopvehicle.getText().toString().trim());
		demonstrationvan = Integer.parseInt("0" + Demonstrationvan.getText().toString().trim());
		mobileworkshop = Integer.parseInt("0" + Mobileworkshop.getText().toString().trim());
		mobileClinic = Integer.parseInt("0" + Mobileclinic.getText().toString().trim());
		postalvan1 = Integer.parseInt("0" + Postalvan1.getText().toString().trim());
		mobilepostofficevehicle = Integer.parseInt("0" + Mobilepostofficevehicle.getText().toString().trim());
		mobilelibraryvan = Integer.parseInt("0" + Mobilelibraryvan.getText().toString().trim());
		mobilevancanteen = Integer.parseInt("0" + Mobilevancanteen.getText().toString().trim());
		// goodTruck is the HMV truck field, separate from the LMV truck field read by getTwoWheel.
		GoodTruck = Integer.parseInt("0" + goodTruck.getText().toString().trim());
	}

	/**
	 * Builds the LMV groups TWPV, TWGC, FWPV and FWGC into lmvGroups, then appends twoWheelerGroup
	 * and lmvGroups to jsonArray. twoWheelerGroup must already be filled, so this runs after the
	 * two-wheeler block.
	 */
	protected void dojsonLmv() {
		// The entries are local, so each call builds new ones. Each holds a vehicleType label and
		// the "0"-prefixed quantity string taken from getTwoWheel.
		JSONObject autoRickshawEntry = new JSONObject();
		JSONObject motorisedCycleRickshawEntry = new JSONObject();
		JSONObject invalidCarriageEntry = new JSONObject();
		JSONObject motorCarEntry = new JSONObject();
		JSONObject jeepEntry = new JSONObject();
		JSONObject jeepStageCarriageEntry = new JSONObject();
		JSONObject taxiEntry = new JSONObject();
		JSONObject taxicabEntry = new JSONObject();
		JSONObject ambulanceEntry = new JSONObject();
		JSONObject deliveryVanEntry = new JSONObject();
		JSONObject stationWagonEntry = new JSONObject();
		JSONObject vanEntry = new JSONObject();
		JSONObject truckEntry = new JSONObject();
		JSONObject forkLiftEntry = new JSONObject();
		JSONObject postalVanEntry = new JSONObject();
		JSONObject mobileClinicEntry = new JSONObject();
		JSONObject mobilePostOfficeEntry = new JSONObject();
		JSONObject fourWheelInvalidCarriageEntry = new JSONObject();

		try {
			// These labels are the exact strings sent. Some differ from the on-screen prefixes;
			// for example, the motorised cycle rickshaw field is sent as "Motorised_cycle".
			autoRickshawEntry.put("vehicleType", "AutoRickshaw");
			autoRickshawEntry.put("quantity", strAutoRickshaw);
			motorisedCycleRickshawEntry.put("vehicleType", "Motorised_cycle");
			motorisedCycleRickshawEntry.put("quantity", strMotoried_cycle);
			invalidCarriageEntry.put("vehicleType", "InvalidCarriage");
			invalidCarriageEntry.put("quantity", strInvalidCarriage);
			motorCarEntry.put("vehicleType", "MotorCar");
			motorCarEntry.put("quantity", strMotorCar);
			jeepEntry.put("vehicleType", "Jeep");
			jeepEntry.put("quantity", strJeep);
			jeepStageCarriageEntry.put("vehicleType", "Jeepstagecarriage");
			jeepStageCarriageEntry.put("quantity", strJeepstagecarriage);
			taxiEntry.put("vehicleType", "Taxi");
			taxiEntry.put("quantity", strTaxi);
			taxicabEntry.put("vehicleType", "Taxicab");
			taxicabEntry.put("quantity", strTaxicab);
			ambulanceEntry.put("vehicleType", "Ambulance");
			ambulanceEntry.put("quantity", strAmbulance);
			deliveryVanEntry.put("vehicleType", "DeliveryVan");
			deliveryVanEntry.put("quantity", strDeliveryVan);
			stationWagonEntry.put("vehicleType", "Stationwagon");
			stationWagonEntry.put("quantity", strStationwagon);
			vanEntry.put("vehicleType", "Van");
			vanEntry.put("quantity", strVan);
			truckEntry.put("vehicleType", "truck");
			truckEntry.put("quantity", strtruck);
			forkLiftEntry.put("vehicleType", "ForkLift");
			forkLiftEntry.put("quantity", strForkLift);
			postalVanEntry.put("vehicleType", "Postalvan");
			postalVanEntry.put("quantity", strPostalvan);
			mobileClinicEntry.put("vehicleType", "mobileclinic");
			mobileClinicEntry.put("quantity", strmobileclinic);
			mobilePostOfficeEntry.put("vehicleType", "MobilePostOffice");
			mobilePostOfficeEntry.put("quantity", strMobilePostOffice);
			fourWheelInvalidCarriageEntry.put("vehicleType", "invalidcarriage");
			fourWheelInvalidCarriageEntry.put("quantity", strinvalid);
			// TWPV lists the three-wheeler passenger entries in this order: auto rickshaw,
			// motorised cycle rickshaw, invalid carriage.
			twpvTypes.put(autoRickshawEntry);
			twpvTypes.put(motorisedCycleRickshawEntry);
			twpvTypes.put(invalidCarriageEntry);
			lmvGroups.put("TWPV", twpvTypes);
			// JSONArray.put returns the same array, so TWGC holds twgcTypes with the single
			// delivery van entry.
			lmvGroups.put("TWGC", twgcTypes.put(deliveryVanEntry));
			fwpvTypes.put(motorCarEntry);
			fwpvTypes.put(jeepEntry);
			fwpvTypes.put(jeepStageCarriageEntry);
			fwpvTypes.put(taxiEntry);
			fwpvTypes.put(taxicabEntry);
			fwpvTypes.put(ambulanceEntry);
			fwpvTypes.put(stationWagonEntry);
			fwpvTypes.put(vanEntry);
			// fourWheelInvalidCarriageEntry carries strinvalid, which is read from the same field as
			// strinValidCarraige.
			fwpvTypes.put(fourWheelInvalidCarriageEntry);
			lmvGroups.put("FWPV", fwpvTypes);
			// FWGC order is truck, fork lift, postal van, mobile post office, mobile clinic.
			fwgcTypes.put(truckEntry);
			fwgcTypes.put(forkLiftEntry);
			fwgcTypes.put(postalVanEntry);
			fwgcTypes.put(mobilePostOfficeEntry);
			fwgcTypes.put(mobileClinicEntry);
			lmvGroups.put("FWGC", fwgcTypes);

		} catch (JSONException e) {
			// On a JSONException the remaining puts are skipped, but both groups are still added
			// to jsonArray below.
			e.printStackTrace();
		}
		// Adding here puts the two-wheeler group at index 0 and lmvGroups at index 1 of jsonArray.
		jsonArray.put(twoWheelerGroup);
		jsonArray.put(lmvGroups);
		// Logs the payload built so far under the "output" tag.
		String regs = jsonArray.toString();
		Log.e("output", regs);
	}

	/**
	 * Builds the HMV groups PV (11 passenger types) and GC (18 goods types) into hmvGroups, then
	 * appends it to jsonArray after the LMV entries.
	 */
	protected void doJsonHmv() {

		// Local entries again. The quantities here are the ints from getCountHmv, so they
		// serialize as JSON numbers; a field holding 3 is sent as 3, not "03".
		JSONObject stageCarEntry = new JSONObject();
		JSONObject ordinaryEntry = new JSONObject();
		JSONObject expressEntry = new JSONObject();
		JSONObject townEntry = new JSONObject();
		JSONObject miniEntry = new JSONObject();
		JSONObject passengerGoodCarriageEntry = new JSONObject();
		JSONObject touristCoachEntry = new JSONObject();
		JSONObject campersVanEntry = new JSONObject();
		JSONObject campingTrailerEntry = new JSONObject();
		JSONObject tracklessTrolleyCoachEntry = new JSONObject();
		JSONObject doubleDeckerBusEntry = new JSONObject();
		JSONObject animalAmbulanceEntry = new JSONObject();
		JSONObject craneEntry = new JSONObject();
		JSONObject truckEntry = new JSONObject();
		JSONObject postalVanEntry = new JSONObject();
		JSONObject dumperEntry = new JSONObject();
		JSONObject forkLiftEntry = new JSONObject();
		JSONObject pickUpVanEntry = new JSONObject();
		JSONObject rigEntry = new JSONObject();
		JSONObject towTruckEntry = new JSONObject();
		JSONObject refuseCollectorEntry = new JSONObject();
		JSONObject demonstrationVanEntry = new JSONObject();
		JSONObject mobileVanCanteenEntry = new JSONObject();
		JSONObject mobileLibraryVanEntry = new JSONObject();
		JSONObject mobilePostOfficeVehicleEntry = new JSONObject();
		JSONObject mobileClinicEntry = new JSONObject();
		JSONObject mobileWorkshopEntry = new JSONObject();
		JSONObject mobileShopVehicleEntry = new JSONObject();
		JSONObject tankerEntry = new JSONObject();
		try {
			stageCarEntry.put("vehicleType", "Stagecar");
			stageCarEntry.put("quantity", Stagecar);
			ordinaryEntry.put("vehicleType", "Ordinary");
			ordinaryEntry.put("quantity", Ordinary);
			expressEntry.put("vehicleType", "Express");
			expressEntry.put("quantity", Express);
			townEntry.put("vehicleType", "Town");
			townEntry.put("quantity", Town);
			miniEntry.put("vehicleType", "Mini");
			miniEntry.put("quantity", Mini);
			// Passenger holds the field labelled "carriage" on screen and is sent as
			// Passenger_good_carraige.
			passengerGoodCarriageEntry.put("vehicleType", "Passenger_good_carraige");
			passengerGoodCarriageEntry.put("quantity", Passenger);
			touristCoachEntry.put("vehicleType", "Tourist Coach");
			touristCoachEntry.put("quantity", Tourist);
			campersVanEntry.put("vehicleType", "Campers Van");
			campersVanEntry.put("quantity", Campers);
			campingTrailerEntry.put("vehicleType", "Camping_trailer_House_trailer");
			// Campaign is the count read from the camping trailer field.
			campingTrailerEntry.put("quantity", Campaign);
			tracklessTrolleyCoachEntry.put("vehicleType", "Trackless_trolley_coach");
			tracklessTrolleyCoachEntry.put("quantity", tracklesstrolleycoach);
			doubleDeckerBusEntry.put("vehicleType", "Double_deeker_bus");
			doubleDeckerBusEntry.put("quantity", doubledeekerbus);
			/* Goods carriage entries */
			animalAmbulanceEntry.put("vehicleType", "Animal_Ambulance");
			animalAmbulanceEntry.put("quantity", animalambulance);
			craneEntry.put("vehicleType", "Crane");
			craneEntry.put("quantity", crane);
			truckEntry.put("vehicleType", "Truck");
			// The HMV truck and postal van entries take GoodTruck and postalvan1, not the LMV
			// values with similar names.
			truckEntry.put("quantity", GoodTruck);
			postalVanEntry.put("vehicleType", "Postalvan");
			postalVanEntry.put("quantity", postalvan1);
			dumperEntry.put("vehicleType", "Dumper");
			dumperEntry.put("quantity", dumper);
			forkLiftEntry.put("vehicleType", "Fork-lift");
			forkLiftEntry.put("quantity", forklift);
			pickUpVanEntry.put("vehicleType", "Pick Up van");
			pickUpVanEntry.put("quantity", pickupvan);
			rigEntry.put("vehicleType", "Rig");
			rigEntry.put("quantity", rig);
			towTruckEntry.put("vehicleType", "Tow Truck");
			towTruckEntry.put("quantity", towtruck);
			refuseCollectorEntry.put("vehicleType", "Refuse Collector");
			refuseCollectorEntry.put("quantity", refusecollector);
			demonstrationVanEntry.put("vehicleType", "Demenstration Van");
			demonstrationVanEntry.put("quantity", demonstrationvan);
			mobileVanCanteenEntry.put("vehicleType", "Mobile Van Canteen");
			mobileVanCanteenEntry.put("quantity", mobilevancanteen);
			mobileLibraryVanEntry.put("vehicleType", "Mobile Library Van");
			mobileLibraryVanEntry.put("quantity", mobilelibraryvan);
			mobilePostOfficeVehicleEntry.put("vehicleType", "Mobile Postoffice Vehicle");
			mobilePostOfficeVehicleEntry.put("quantity", mobilepostofficevehicle);
			mobileClinicEntry.put("vehicleType", "Mobile Clinic");
			mobileClinicEntry.put("quantity", mobileClinic);
			mobileWorkshopEntry.put("vehicleType", "Mobile workshop");
			mobileWorkshopEntry.put("quantity", mobileworkshop);
			mobileShopVehicleEntry.put("vehicleType", "Mobile Shop Vehicle");
			mobileShopVehicleEntry.put("quantity", mobileshopvehicle);
			tankerEntry.put("vehicleType", "Tanker");
			tankerEntry.put("quantity", tanker);
			pvTypes.put(stageCarEntry);
			pvTypes.put(ordinaryEntry);
			pvTypes.put(expressEntry);
			pvTypes.put(townEntry);
			pvTypes.put(miniEntry);
			pvTypes.put(passengerGoodCarriageEntry);
			pvTypes.put(touristCoachEntry);
			pvTypes.put(campersVanEntry);
			pvTypes.put(campingTrailerEntry);
			pvTypes.put(tracklessTrolleyCoachEntry);
			pvTypes.put(doubleDeckerBusEntry);
			// PV keeps the order stage carriage, ordinary, express, town, mini, carriage, tourist,
			// campers, camping trailer, trolley coach, double decker.
			hmvGroups.put("PV", pvTypes);
			gcTypes.put(animalAmbulanceEntry);
			gcTypes.put(craneEntry);
			gcTypes.put(truckEntry);
			gcTypes.put(postalVanEntry);
			gcTypes.put(dumperEntry);
			gcTypes.put(forkLiftEntry);
			gcTypes.put(pickUpVanEntry);
			gcTypes.put(rigEntry);
			gcTypes.put(towTruckEntry);
			gcTypes.put(refuseCollectorEntry);
			gcTypes.put(demonstrationVanEntry);
			gcTypes.put(mobileVanCanteenEntry);
			gcTypes.put(mobileLibraryVanEntry);
			gcTypes.put(mobilePostOfficeVehicleEntry);
			gcTypes.put(mobileClinicEntry);
			gcTypes.put(mobileWorkshopEntry);
			gcTypes.put(mobileShopVehicleEntry);
			gcTypes.put(tankerEntry);
			hmvGroups.put("GC", gcTypes);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// hmvGroups goes to index 2, after the two entries dojsonLmv added. The submit handler
		// then adds otherGroup at index 3.
		jsonArray.put(hmvGroups);
		String regs = jsonArray.toString();
		Log.e("output", regs);

	}

	/**
	 * Reads the two-wheeler and LMV fields as text, each prefixed with "0" so an empty field
	 * becomes "0". Nothing is parsed here, so bad input only fails later, at the submit handler's
	 * parseInt calls.
	 */
	private void getTwoWheel() {
		/* Twowheeler */
		MotorCycle = "0" + MOTORCYCLE.getText().toString().trim();
		Moped = "0" + moped.getText().toString().trim();
		Scooter = "0" + scooter.getText().toString().trim();
		MotorisedCycle = "0" + motorisedCycle.getText().toString().trim();
		/* Three wheeler */
		strAutoRickshaw = "0" + autorickshaw.getText().toString().trim();
		strMotoried_cycle = "0" + motrcylerickshaw.getText().toString().trim();
		strInvalidCarriage = "0" + invcarriage.getText().toString().trim();
		strDeliveryVan = "0" + deliveryVan.getText().toString().trim();
		/* Four Wheeler Passnger carraige */
		strMotorCar = "0" + MotorCar.getText().toString().trim();
		strJeep = "0" + jeep.getText().toString().trim();
		strJeepstagecarriage = "0" + Jeepstagecarriage.getText().toString().trim();
		strTaxi = "0" + Taxi.getText().toString().trim();
		strTaxicab = "0" + Taxicab.getText().toString().trim();
		strAmbulance = "0" + Ambulance.getText().toString().trim();
		strStationwagon = "0" + Stationwagon.getText().toString().trim();
		strinValidCarraige = "0" + inValidCarraige.getText().toString().trim();
		strVan = "0" + van.getText().toString().trim();
		strtruck = "0" + truck.getText().toString().trim();
		strForkLift = "0" + ForkLift.getText().toString().trim();
		strPostalvan = "0" + Postalvan.getText().toString().trim();
		strMobilePostOffice = "0" + MobilePostOffice.getText().toString().trim();
		strmobileclinic = "0" + mobileclinic.getText().toString().trim();
		// strinvalid reads the same inValidCarraige field. It is the value parsed into sinvalid,
		// summed into lmvSum and sent under FWPV.
		strinvalid = "0" + inValidCarraige.getText().toString().trim();
	}

	/**
	 * Looks up every checkbox and count field, sets each count field's label prefix, and hides the
	 * fields whose groups start collapsed. It must run before onCreate attaches the listeners,
	 * since they use these fields.
	 */
	public void initialize() {
		/* user input Implementation */
		chkHMV = (CheckBox) findViewById(R.id.hmv);
		chkLMV = (CheckBox) findViewById(R.id.lmv);
		chkOther = (CheckBox) findViewById(R.id.others);
		MOTORCYCLE = (PrefixedEditText) findViewById(R.id.mot);
		// Most prefixes follow the form name plus "-0"; the field starts hidden until chkVehreg is
		// ticked.
		MOTORCYCLE.setPrefix("MOTOR CYCLE" + "-0");
		MOTORCYCLE.setVisibility(View.GONE);
		scooter = (PrefixedEditText) findViewById(R.id.scooter);
		scooter.setPrefix("Scooter" + "-0");
		scooter.setVisibility(View.GONE);
		moped = (PrefixedEditText) findViewById(R.id.moped);
		moped.setPrefix("Moped" + "-0");
		moped.setVisibility(View.GONE);
		motorisedCycle = (PrefixedEditText) findViewById(R.id.motcycle);
		motorisedCycle.setPrefix("Motorised Cycle" + "-0");
		motorisedCycle.setVisibility(View.GONE);
		autorickshaw = (PrefixedEditText) findViewById(R.id.txtautoRicshaw);
		autorickshaw.setPrefix("Auto rickshaw" + "-0");
		autorickshaw.setVisibility(View.GONE);
		motrcylerickshaw = (PrefixedEditText) findViewById(R.id.txtMotorCycle);
		motrcylerickshaw.setPrefix("Motorised Cycle Rickshaw" + "-0");
		motrcylerickshaw.setVisibility(View.GONE);
		invcarriage = (PrefixedEditText) findViewById(R.id.txtInvalidCarriage);
		invcarriage.setPrefix("Invalid Carriage" + "-0");
		invcarriage.setVisibility(View.GONE);
		deliveryVan = (PrefixedEditText) findViewById(R.id.txtDeliveryVan);
		deliveryVan.setPrefix("Delivery Van" + "-0");
		chkVehreg = (CheckBox) findViewById(R.id.chkVehReg);
		chkGoods = (CheckBox) findViewById(R.id.chkThreeWheelGoods);
		chkPass = (CheckBox) findViewById(R.id.chkThreeWheelPass);
		chkPassVeh = (CheckBox) findViewById(R.id.chkPassVeh);
		chkTwoWheels = (CheckBox) findViewById(R.id.chkTwoWheels);
		stagecar = (PrefixedEditText) findViewById(R.id.txtStgCarrigae);
		stagecar.setPrefix("Stage Carriage" + "-0");
		stagecar.setVisibility(View.GONE);
		ordinary = (PrefixedEditText) findViewById(R.id.txtOrdinary);
		ordinary.setPrefix("Ordinary" + "-0");
		ordinary.setVisibility(View.GONE);
		express = (PrefixedEditText) findViewById(R.id.txtExpress);
		express.setPrefix("Express Bus" + "-0");
		express.setVisibility(View.GONE);
		town = (PrefixedEditText) findViewById(R.id.txtTown);
		town.setPrefix("Town/City Bus" + "-0");
		town.setVisibility(View.GONE);
		mini = (PrefixedEditText) findViewById(R.id.txtMini);
		mini.setPrefix("Mini Bus" + "-0");
		mini.setVisibility(View.GONE);
		passenger = (PrefixedEditText) findViewById(R.id.txtPassenger);
		passenger.setPrefix("carriage" + "-0");
		passenger.setVisibility(View.GONE);
		tourist = (PrefixedEditText) findViewById(R.id.txtTourist);
		tourist.setPrefix("Tourist Coach" + "-0");
		tourist.setVisibility(View.GONE);
		campers = (PrefixedEditText) findViewById(R.id.txtCampers);
		campers.setPrefix("Campers Van" + "-0");
		campers.setVisibility(View.GONE);
		campaign = (PrefixedEditText) findViewById(R.id.txtCampaign);
		campaign.setPrefix("Camping trailer/House trailer" + "-0");
		campaign.setVisibility(View.GONE);
		Tracklesstrolleycoach = (PrefixedEditText) findViewById(R.id.Tracklesstrolleycoach);
		Tracklesstrolleycoach.setPrefix("Trackless Trolley Coach" + "-0");
		Tracklesstrolleycoach.setVisibility(View.GONE);
		Doubledeekerbus = (PrefixedEditText) findViewById(R.id.Doubledeekerbus);
		Doubledeekerbus.setPrefix("Doubledeekerbus");
		Doubledeekerbus.setVisibility(View.GONE);
		chkFourWheelPassenger = (CheckBox) findViewById(R.id.chkFourWheelPassenger);
		chkFourWheelGoods = (CheckBox) findViewById(R.id.chkFourWheelGoods);
		chgoodCarraige = (CheckBox) findViewById(R.id.chgoodCarraige);
		// The four-wheeler passenger fields and many HMV goods fields get no GONE call here, so
		// their starting visibility is whatever the layout gives them.
		jeep = (PrefixedEditText) findViewById(R.id.jeep);
		jeep.setPrefix("Jeep" + "-0");
		Jeepstagecarriage = (PrefixedEditText) findViewById(R.id.Jeepstagecarriage);
		Jeepstagecarriage.setPrefix("Jeeo Stage Carriage" + "-0");
		Taxi = (PrefixedEditText) findViewById(R.id.Taxi);
		Taxi.setPrefix("Taxi" + "-0");
		Taxicab = (PrefixedEditText) findViewById(R.id.Taxicab);
		Taxicab.setPrefix("Taxi Cab" + "-0");
		Ambulance = (PrefixedEditText) findViewById(R.id.Ambulance);
		Ambulance.setPrefix("Ambulance" + "-0");
		Stationwagon = (PrefixedEditText) findViewById(R.id.Stationwagon);
		Stationwagon.setPrefix("Station Wagon" + "-0");
		inValidCarraige = (PrefixedEditText) findViewById(R.id.inValidCarraige);
		inValidCarraige.setPrefix("InValid Carraige" + "-0");
		MotorCar = (PrefixedEditText) findViewById(R.id.MotorCar);
		MotorCar.setPrefix("Motor Car" + "-0");
		van = (PrefixedEditText) findViewById(R.id.van);
		van.setPrefix("Van" + "-0");
		truck = (PrefixedEditText) findViewById(R.id.edittruck);
		truck.setPrefix("Truck" + "-0");
		// Postalvan, ForkLift and MobilePostOffice are the LMV four-wheeler goods fields.
		// Postalvan1, Forklift and Mobilepostofficevehicle further down are the separate HMV
		// fields.
		Postalvan = (PrefixedEditText) findViewById(R.id.postalvan);
		Postalvan.setPrefix("Postal Van" + "-0");
		Postalvan.setVisibility(View.GONE);
		ForkLift = (PrefixedEditText) findViewById(R.id.forklift);
		ForkLift.setPrefix("Fork Lift" + "-0");
		ForkLift.setVisibility(View.GONE);
		MobilePostOffice = (PrefixedEditText) findViewById(R.id.mobilepostoffice);
		MobilePostOffice.setPrefix("Mobile Post Office" + "-0");
		MobilePostOffice.setVisibility(View.GONE);
		mobileclinic = (PrefixedEditText) findViewById(R.id.mobileclinic);
		mobileclinic.setPrefix("Mobile Clinic" + "-0");
		Tanker = (PrefixedEditText) findViewById(R.id.Tanker);
		Tanker.setPrefix("Tanker" + "-0");
		Refusecollector = (PrefixedEditText) findViewById(R.id.Refusecollector);
		Refusecollector.setPrefix("Refusecollector" + "-0");
		Towtruck = (PrefixedEditText) findViewById(R.id.Towtruck);
		Towtruck.setPrefix("Tow Truck" + "-0");
		Rig = (PrefixedEditText) findViewById(R.id.Rig);
		Rig.setPrefix("Rig" + "-0");
		Pickupvan = (PrefixedEditText) findViewById(R.id.Pickupvan);
		Pickupvan.setPrefix("Pick up van" + "-0");
		Forklift = (PrefixedEditText) findViewById(R.id.Forklift);
		Forklift.setPrefix("Forklift" + "-0");
		Dumper = (PrefixedEditText) findViewById(R.id.Dumper);
		Dumper.setPrefix("Dumper" + "-0");
		Crane = (PrefixedEditText) findViewById(R.id.Crane);
		Crane.setPrefix("Crane" + "-0");
		Animalambulance = (PrefixedEditText) findViewById(R.id.Animalambulance);
		Animalambulance.setPrefix("Animalambulance" + "-0");
		Mobileshopvehicle = (PrefixedEditText) findViewById(R.id.Mobileshopvehicle);
		Mobileshopvehicle.setPrefix("Mobile Shop Vehicle" + "-0");
		Demonstrationvan = (PrefixedEditText) findViewById(R.id.Demonstrationvan);
		Demonstrationvan.setPrefix("Demonstrationvan" + "-0");
		Mobileworkshop = (PrefixedEditText) findViewById(R.id.Mobileworkshop);
		Mobileworkshop.setPrefix("Mobile Workshop" + "-0");
		Mobileclinic = (PrefixedEditText) findViewById(R.id.Mobileclinic);
		Mobileclinic.setPrefix("Mobile Clinic" + "-0");
		Postalvan1 = (PrefixedEditText) findViewById(R.id.Postalvan1);
		Postalvan1.setPrefix("Postalvan" + "-0");
		Mobilepostofficevehicle = (PrefixedEditText) findViewById(R.id.Mobilepostofficevehicle);
		Mobilepostofficevehicle.setPrefix("Mobile Post Office Vehicle" + "-0");
		Mobilelibraryvan = (PrefixedEditText) findViewById(R.id.Mobilelibraryvan);
		Mobilelibraryvan.setPrefix("Mobile Library Van" + "-0");
		Mobilevancanteen = (PrefixedEditText) findViewById(R.id.Mobilevancanteen);
		Mobilevancanteen.setPrefix("Mobilevancanteen" + "-0");
		// goodTruck uses R.id.truck, while the LMV truck uses R.id.edittruck, and each feeds a
		// different total.
		goodTruck = (PrefixedEditText) findViewById(R.id.truck);
		goodTruck.setPrefix("Truck" + "-0");
		goodTruck.setVisibility(View.GONE);
	}

	/**
	 * Reads companyType and userid from the app's private preferences. A missing key gives 0, and
	 * a companyId of 0 is then posted as company_userid.
	 */
	private void loadPref() {
		SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		companyType = pref.getInt("companyType", 0);
		companyId = pref.getInt("userid", 0);
	}

	/**
	 * Posts the built jsonArray off the main thread while a blocking wait dialog shows. It reads
	 * jsonArray, companyId, companyType and vehicleQuantity from the activity at the time each
	 * step runs.
	 */
	class Register extends AsyncTask<String, String, String> {
		Dialog dialog;
		String status = "";

		@Override
		protected void onPreExecute() {
			// The dialog cannot be closed by back or by an outside touch, so it stays until
			// onPostExecute dismisses it.
			dialog = new Dialog(VehicleRegistration.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// The posted form holds the task name, the company id as text, and the whole payload
			// as one JSON string under Details.
			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("task", "vehicleRegister");
			pairs.put("company_userid", "" + companyId);
			pairs.put("Details", jsonArray.toString());
			// doPost's reply is kept in the status field and returned, so onPostExecute receives
			// it as result.
			status = HttpUtils.doPost(pairs, Constant.REGISTER_API);
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			// This local status shadows the field and starts at 0, so a reply that does not parse
			// as JSON with an integer status leaves it at 0 and nothing further happens.
			int status = 0;
			dialog.dismiss();
			try {
				// A reply such as {"status":1} gives 1 and moves on. Any other value keeps the
				// user on this screen with no message.
				status = new JSONObject(result).getInt("status");
				Log.e("Status", "Status" + status);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (status == 1) {
				Intent in;
				// Every company type opens BrandRegistration, which keeps the companyType 2 branch.
				if (companyType == 2) {
					in = new Intent(VehicleRegistration.this, BrandRegistration.class);
				} else {
					in = new Intent(VehicleRegistration.this, BrandRegistration.class);
				}
				// Quantity carries vehicleQuantity, the sum of all four typed totals including
				// Others.
				in.putExtra("Quantity", vehicleQuantity);
				startActivity(in);
			}
			super.onPostExecute(result);
		}
	}
}

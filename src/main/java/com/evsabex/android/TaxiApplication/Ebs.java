/*
 * Collects billing details for a card payment and hands them to the Ebs_WebView activity. onCreate
 * reads the launch mode from the "type" extra and keeps the extras that mode needs. When online,
 * it starts GetPassDetails, whose reply prefills the form fields. The spinner listener sets the
 * country name and code, and the submit button calls getdata, checks the fields in a fixed order
 * and forwards everything to the web view before finishing.
 */
package com.evsabex.android.TaxiApplication;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.adapter.CountriesListAdapter;
import com.evsabex.httputil.HttpUtils;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class Ebs extends BackPressActivity {

	Spinner spinCountry;
	CountriesListAdapter countryAdapter;
	/**
	 * The str* fields are filled by getdata on each submit click, except strcountry, which the
	 * spinner listener sets. price, Result, who and selecteditem hold intent extras that are
	 * passed on unchanged to the payment screen.
	 */
	String price, strName, strMob, strEmail, strState, strZip, strcountry,
			Result, strAddress, strCity, who, selecteditem;
	ConnectionDetector cd;
	/**
	 * country holds the upper-cased code part of the chosen spinner entry, which is the value sent
	 * as the "country" extra. type mirrors the launch extra.
	 */
	String country, type;
	String[] resourceList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ebs);

		// From API level 10 on, the thread policy is replaced with one built by permitAll, so
		// StrictMode flags nothing run on the main thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		spinCountry = (Spinner) findViewById(R.id.spinCountry);
		cd = new ConnectionDetector(Ebs.this);
		((TextView) findViewById(R.id.txtheader))
				.setText("EBS Payment Details");

		Intent in = getIntent();
		if (in != null) {
			String type = in.getStringExtra("type");
			this.type = type;
			// In "now" mode the amount arrives under the "Result" key rather than "price", and the
			// Result field stays null.
			if (type.equals("now")) {
				price = getIntent().getStringExtra("Result");
				who = getIntent().getStringExtra("who");
			}

			if (type.equals("later")) {
				Result = getIntent().getStringExtra("Result");
				price = getIntent().getStringExtra("price");
			}

			if (type.equals("full")) {
				Result = getIntent().getStringExtra("Result");
				price = getIntent().getStringExtra("price");
				selecteditem = getIntent().getStringExtra("selectedItem");
			}
		}

		resourceList = getResources().getStringArray(R.array.CountryCodes);
		countryAdapter = new CountriesListAdapter(Ebs.this, resourceList);

		spinCountry.setAdapter(countryAdapter);
		// Preselects the position equal to getCount(), so the entry shown first depends on how
		// CountriesListAdapter counts its items.
		spinCountry.setSelection(countryAdapter.getCount());

		// type is read unguarded here and in the branches below, so the launching intent must
		// carry a "type" extra of "now", "later" or "full"; any other value skips the prefill and
		// the submit does nothing.
		if (type.equals("now")) {

			// A driver-side payment fetches the profile for Constant.passDrivId. Every other case,
			// including the "later" and "full" modes, uses the logged-in user id from
			// SaveSharedPreference.
			if (who.equals("driver")) {

				try {
					// Offline, no fetch happens and the form stays empty for manual entry.
					// Exceptions from execute are only logged.
					if (cd.isConnectingToInternet()) {
						new GetPassDetails("" + Constant.passDrivId).execute();
					}
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					if (cd.isConnectingToInternet()) {
						new GetPassDetails("" + SaveSharedPreference.getUserId(
								Ebs.this)).execute();
					}
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (type.equals("later")) {

			try {
				if (cd.isConnectingToInternet()) {
					new GetPassDetails("" + SaveSharedPreference.getUserId(Ebs.this))
							.execute();
				}
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (type.equals("full")) {
			try {
				if (cd.isConnectingToInternet()) {
					new GetPassDetails("" + SaveSharedPreference.getUserId(Ebs.this))
							.execute();
				}
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		spinCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Entries are "name,code"; the code part is what gets sent on
				String[] entry = resourceList[position].split(",");
				// strcountry gets the name part, which the submit checks test for emptiness. For
				// example, an entry "India, in" gives strcountry "India" and country "IN".
				strcountry = entry[0].trim();

				if (entry.length > 1) {
					country = entry[1].trim().toUpperCase();
					Log.e("ZEPHYR", country.trim());
				} else {
					// If an entry has no comma, the literal "Country*" becomes the country code
					// sent to the payment screen.
					country = "Country*";
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.btn_ebs_Submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The connection is checked again on every click; when offline, only the
						// error toast is shown.
						if (cd.isConnectingToInternet()) {

							// getdata must run before the checks, because the text fields are read
							// only there.
							getdata();

							// The all-empty case comes first, so a blank form gets one general
							// message. After that, the first empty field in the order name,
							// mobile, email, state, city, address, zip, country decides which
							// toast appears.
							if (strName.equals("") && strMob.equals("")
									&& strEmail.equals("")
									&& strState.equals("")
									&& strcountry.equals("")
									&& strCity.equals("")
									&& strAddress.equals("")
									&& strZip.equals("")) {
								Toast.makeText(getApplicationContext(),
										"Enter all necessary details",
										Toast.LENGTH_SHORT).show();
							} else if (strName.equals("")) {
								Toast.makeText(getApplicationContext(),
										"Enter Your Name", Toast.LENGTH_SHORT)
										.show();
							} else if (strMob.equals("")) {
								Toast.makeText(getApplicationContext(),
										"Enter Your Mobile No",
										Toast.LENGTH_SHORT).show();
							} else if (strEmail.equals("")) {
								Toast.makeText(getApplicationContext(),
										"Enter Email", Toast.LENGTH_SHORT)
										.show();
							}

							else if (strState.equals("")) {
								Toast.makeText(getApplicationContext(),
										"Enter State", Toast.LENGTH_SHORT)
										.show();
							} else if (strCity.equals("")) {
								Toast.makeText(getApplicationContext(),
										"Enter City", Toast.LENGTH_SHORT)
										.show();
							} else if (strAddress.equals("")) {
								Toast.makeText(getApplicationContext(),
										"Enter Address", Toast.LENGTH_SHORT)
										.show();
							} else if (strZip.equals("")) {
								Toast.makeText(getApplicationContext(),
										"Enter ZipCode", Toast.LENGTH_SHORT)
										.show();
							} else if (strcountry.equals("")) {
								Toast.makeText(getApplicationContext(),
										"Select Country", Toast.LENGTH_SHORT)
										.show();
							}

							else if (strName.equals("")
									|| strMob.equals("")
									|| strEmail.equals("")
									|| strState.equals("")
									|| strcountry.equals("")
									|| strAddress.equals("")
									|| strCity.equals("")) {
							} else {

								// The mobile number must pass isGlobalPhoneNumber and be exactly
								// 10 characters. For example, "9876543210" passes, while
								// "+919876543210" fails on length alone.
								if (PhoneNumberUtils.isGlobalPhoneNumber(strMob)
										&& strMob.length() == 10) {

									// The type is read again from the intent rather than from
									// the field; both come from the same extra, so they agree.
									Intent in = getIntent();
									if (in != null) {
										String type = in
												.getStringExtra("type");
										// Each mode sends the same address, contact and country
										// extras. "now" adds price and who, "later" adds Result
										// and price, and "full" also adds selectedItem. finish()
										// closes this form, so going back from the web view does
										// not return here.
										if (type.equals("now")) {
											Intent pay = new Intent(Ebs.this,
													Ebs_WebView.class);
											pay.putExtra("name", strName);
											pay.putExtra("address", strAddress);
											pay.putExtra("city", strCity);
											pay.putExtra("state", strState);
											pay.putExtra("postal_code", strZip);
											pay.putExtra("country", country);
											pay.putExtra("phone", strMob);
											pay.putExtra("email", strEmail);
											pay.putExtra("price", price);
											pay.putExtra("type", "now");
											pay.putExtra("who", who);
											startActivity(pay);
											finish();
										}

										if (type.equals("later")) {
											Intent pay = new Intent(Ebs.this,
													Ebs_WebView.class);
											pay.putExtra("name", strName);
											pay.putExtra("address", strAddress);
											pay.putExtra("city", strCity);
											pay.putExtra("state", strState);
											pay.putExtra("postal_code", strZip);
											pay.putExtra("country", country);
											pay.putExtra("phone", strMob);
											pay.putExtra("email", strEmail);
											pay.putExtra("Result", Result);
											pay.putExtra("price", price);
											pay.putExtra("type", "later");
											startActivity(pay);
											finish();
										}

										if (type.equals("full")) {
											Intent pay = new Intent(Ebs.this,
													Ebs_WebView.class);
											pay.putExtra("name", strName);
											pay.putExtra("address", strAddress);
											pay.putExtra("city", strCity);
											pay.putExtra("state", strState);
											pay.putExtra("postal_code", strZip);
											pay.putExtra("country", country);
											pay.putExtra("phone", strMob);
											pay.putExtra("email", strEmail);
											pay.putExtra("Result", Result);
											pay.putExtra("price", price);
											pay.putExtra("type", "full");
											pay.putExtra("selectedItem",
													selecteditem);
											startActivity(pay);
											finish();
										}

									}
								} else {
									Toast.makeText(getApplicationContext(),
											"Mobile No is not proper",
											Toast.LENGTH_LONG).show();
								}
							}
						}

						else {
							Toast.makeText(getApplicationContext(),
									"Error! Check Internet Connection",
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Reads the seven text fields, each trimmed, so input made only of spaces counts as empty in
	 * the submit checks. The country is not read here; it comes from the spinner listener.
	 */
	private void getdata() {
		strName = ((EditText) findViewById(R.id.edt_ebs_name)).getText()
				.toString().trim();
		strEmail = ((EditText) findViewById(R.id.edt_ebs_email)).getText()
				.toString().trim();
		strState = ((EditText) findViewById(R.id.edt_ebs_state)).getText()
				.toString().trim();
		strZip = ((EditText) findViewById(R.id.edt_ebs_zip)).getText()
				.toString().trim();
		strMob = ((EditText) findViewById(R.id.edt_ebs_mob)).getText()
				.toString().trim();
		strAddress = ((EditText) findViewById(R.id.edt_ebs_address)).getText()
				.toString().trim();
		strCity = ((EditText) findViewById(R.id.edt_ebs_city)).getText()
				.toString().trim();
	}

	/**
	 * Posts task "getPassengerDetails" with the given userId to Constant.REGISTER_API and copies
	 * the profile in the reply into the form. A progress dialog covers the screen while the
	 * request runs.
	 */
	public class GetPassDetails extends AsyncTask<String, String, String> {
		String res = "";
		ProgressDialog dialog;
		String userid = "";

		public GetPassDetails(String userid) {
			this.userid = userid;
		}

		@Override
		protected void onPreExecute() {
			// The dialog ignores both the back key and outside touches, so only onPostExecute
			// closes it.
			dialog = new ProgressDialog(Ebs.this);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "getPassengerDetails");
			map.put("userId", "" + userid);
			// Runs off the main thread; the string doPost returns is handed to onPostExecute as
			// result.
			res = HttpUtils.doPost(map, Constant.REGISTER_API);

			return res;
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// The reply must be a JSON object whose "fields" member holds name, email, state,
				// zip, mobileno, address and city. optString turns a nested object into its text
				// for the second parse and returns "" for absent keys, so a missing key clears its
				// field.
				JSONObject reply = new JSONObject(result);
				String fields = reply.optString("fields");

				JSONObject details = new JSONObject(fields);

				((EditText) findViewById(R.id.edt_ebs_name)).setText(details
						.optString("name"));
				((EditText) findViewById(R.id.edt_ebs_email)).setText(details
						.optString("email"));
				((EditText) findViewById(R.id.edt_ebs_state)).setText(details
						.optString("state"));
				((EditText) findViewById(R.id.edt_ebs_zip)).setText(details
						.optString("zip"));
				((EditText) findViewById(R.id.edt_ebs_mob)).setText(details
						.optString("mobileno"));
				((EditText) findViewById(R.id.edt_ebs_address)).setText(details
						.optString("address"));
				((EditText) findViewById(R.id.edt_ebs_city)).setText(details
						.optString("city"));

				dialog.dismiss();
			} catch (JSONException e) {
				// A parse failure or any other exception is only logged, and the dialog is closed.
				// Fields already set before the failure keep their new values.
				e.printStackTrace();
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				dialog.dismiss();
			}

			// Closes the dialog if it is still showing after the try block.
			if (dialog.isShowing())
				dialog.dismiss();
		}
	}
}

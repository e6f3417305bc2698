/*
 * Signs a user in and opens the home screen that fits their role. The sign-in click copies the
 * trimmed text fields into loginName and password. If both have at least two characters and a
 * connection exists, it starts the authenticate task. That task shows a blocking wait dialog and
 * posts the credentials with the device id. On the reply it stores role and ids in shared
 * preferences, starts two services on success and calls NextActivity. The reply values live in
 * activity fields (status, userRole, CompanyRole, userId), which NextActivity reads to pick the
 * next screen.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Company.CompanyHomeScreen;
import com.evsabex.android.TaxiApplication.Driver.DriverHome;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.Calling_Service;
import com.evsabex.android.TaxiApplication.ServiceAndAlarm.VirtualInteligence;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.otherServices.HomeScreen;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BackPressActivity {
	String loginName = "", password = "";
	ConnectionDetector cd;
	int status, userRole, existStatus, logintype,CompanyRole;
	EditText username;
	int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		// permitAll lifts the StrictMode thread checks, so network or disk calls on the main
		// thread are not flagged; API level 9 and below skip this.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		BugSenseHandler.initAndStartSession(LoginActivity.this, Constant.BugSenseID);
		((TextView) findViewById(R.id.txtheader)).setText("Login");
		username = (EditText) findViewById(R.id.username);
		cd = new ConnectionDetector(this);
		// Fills loginName and password from stored preferences; a click on sign-in overwrites both
		// from the text fields before they are checked.
		loadPref();
		
		findViewById(R.id.btn_signin).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			
				// Without a connection the click does nothing and shows no message.
				if (cd.isConnectingToInternet()) {
					getData();
					// Needs at least two characters in each field: "ab" passes, while "a" or an
					// empty field shows the toast and resets both fields.
					if (loginName.length() > 1 && password.length() > 1) {
						try {
							if (cd.isConnectingToInternet()) {
								new authenticate().execute();
							}
						} catch (RejectedExecutionException e) {

							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else {
						Toast.makeText(LoginActivity.this, "Enter UserName and PassWord", Toast.LENGTH_SHORT).show();
						EditText username = (EditText) findViewById(R.id.username);
						// The name field is refilled with a fixed text instead of being cleared.
						username.setText("@company.example");
						EditText pass = (EditText) findViewById(R.id.password);
						pass.setText("");
					}
				}
			}
		});

		findViewById(R.id.newuser).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(LoginActivity.this, infoActivity.class);
				in.putExtra("CompanyType", 0);
				startActivity(in);
				finish();
			}
		});
	}

	/**
	 * Sends the login request off the main thread. getData must fill loginName and password before
	 * execute. The fields it writes are read afterwards by NextActivity on the main thread.
	 */
	public class authenticate extends AsyncTask<String, Void, String> {
		String res = "";
		Dialog dialog;

		@Override
		protected String doInBackground(String... arg0) {
			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("task", "userLogin");
			pairs.put("userLoginName", loginName);
			pairs.put("password", password);
			pairs.put("deviceId", Constant.DeviceId);
			try {
				// If the post throws, res stays empty, and parsing "" in onPostExecute raises
				// JSONException, which shows the invalid-credentials toast.
				res = HttpUtils.doPost(pairs, Constant.REGISTER_API);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPreExecute creates the dialog on the main thread before this runs, so it is set
			// here.
			dialog.dismiss();
			Log.e("result", result);
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(result);
				// status, userRole and userid are required, and a reply missing any of them ends
				// in the JSONException branch; optInt gives 0 when radio_talk_id is absent.
				status = jsonObj.getInt("status");
				userRole = jsonObj.getInt("userRole");
				userId = jsonObj.getInt("userid");
				int radio_talk_id = jsonObj.optInt("radio_talk_id");
				// companyType is read only when present and not the text "null"; otherwise
				// CompanyRole keeps its earlier value, which is 0 on a first attempt.
				if (jsonObj.has("companyType")) {
					if (!jsonObj.getString("companyType").equals("null")) {
						CompanyRole = jsonObj.getInt("companyType");
					}
				}
				if (status == 1) {
					// This is the same preference file loadPref reads; commit writes synchronously
					// before the two services start.
					SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("USERID", loginName);
					edit.putInt("UserRole", userRole);
					edit.putInt("companyType", CompanyRole);
					edit.putInt("userid", userId);
					edit.putInt("RADIO_ID", radio_talk_id);
					if (userRole != 4) {
						edit.putBoolean("Remember", true);
					} else {
						edit.putBoolean("Remember", true);
					}
					edit.commit();
					Intent StartService = new Intent(LoginActivity.this, Calling_Service.class);
					startService(StartService);
					Intent startVirtual = new Intent(LoginActivity.this, VirtualInteligence.class);
					startService(startVirtual);
				}

				// Runs for roles 3 and 5 whatever the status; a reply without exist_status throws
				// here and shows the invalid-credentials toast.
				if (userRole == 3 || userRole == 5) {
					existStatus = jsonObj.getInt("exist_status");
					SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					edit.putInt("exist_status", existStatus);
					edit.commit();
					SaveSharedPreference.setCompRadioID(LoginActivity.this, jsonObj.optInt("company_radio_talk_id"));
				}
				if (status == 0) {

					Toast.makeText(LoginActivity.this, "Invalid Username or Incorrect Password ", Toast.LENGTH_SHORT)
							.show();
					EditText username = (EditText) findViewById(R.id.username);
					username.setText("@company.example");

					EditText pass = (EditText) findViewById(R.id.password);
					pass.setText("");
				}
				// Called for every reply that parses; with status 0 it starts nothing, so this
				// screen stays.
				NextActivity();
			} catch (JSONException e) {
				Toast.makeText(LoginActivity.this, "Invalid Username or Incorrect Password ", Toast.LENGTH_SHORT)
						.show();
				EditText username = (EditText) findViewById(R.id.username);
				username.setText("@company.example");

				EditText pass = (EditText) findViewById(R.id.password);
				pass.setText("");
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			dialog = new Dialog(LoginActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}
	}

	/**
	 * Routes only when status is 1. Role 4 opens BookRide, and role 2 picks a company home by
	 * CompanyRole 1, 2 or 3. Roles 3 and 5 open DriverHome, or NonComDriver when CompanyRole is 2;
	 * for example, userRole 3 with CompanyRole 2 opens NonComDriver.
	 */
	private void NextActivity() {
		Intent in = null;
		if (userRole == 4 && status == 1) {
			in = new Intent(LoginActivity.this, BookRide.class);
			startActivity(in);
			finish();
		} else {
			if (userRole == 2 && status == 1) {
				switch (CompanyRole) {
				case 1:
					in = new Intent(LoginActivity.this, CompanyHomeScreen.class);
					startActivity(in);
					finish();
					break;
				case 2:
					in = new Intent(LoginActivity.this, NonCommHome.class);
					startActivity(in);
					finish();
					break;
				case 3:
					in = new Intent(LoginActivity.this, HomeScreen.class);
					startActivity(in);
					finish();
					break;
				default:
					break;
				}
				// With a CompanyRole that matches no case nothing is started, so the login screen stays.
				if (in != null) {
					finish();
				}
			}else{
				if (userRole == 3 && status == 1) {
					if(CompanyRole != 2){
						in = new Intent(LoginActivity.this, DriverHome.class);
					}else{
						in = new Intent(LoginActivity.this, NonComDriver.class);
					}
					startActivity(in);
					finish();
				}else{
					if (userRole == 5 && status == 1) {
						if(CompanyRole != 2){
							in = new Intent(LoginActivity.this, DriverHome.class);
						}else{
							in = new Intent(LoginActivity.this, NonComDriver.class);
						}
						startActivity(in);
						finish();
					}
				}
			}
		}
	}

	private void getData() {
		// Surrounding spaces are dropped, so "  ab " is sent as "ab".
		loginName = "" + username.getText().toString().trim();
		password = "" + ((EditText) findViewById(R.id.password)).getText().toString().trim();
	}

	private void loadPref() {
		SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		// Stored values replace the fields only when the keys exist; otherwise the current values
		// are kept as defaults.
		password = pref.getString("PASSWORD", password);
		loginName = pref.getString("USERID", loginName);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so Back never leaves this screen.
		Toast.makeText(this, "Back pressed is disable", Toast.LENGTH_SHORT).show();
	}

}

/*
 * Registers a company account. Submit reads four trimmed fields, builds a login name from the
 * mobile number, generates a password and checks the input, then runs Register. Register posts a
 * userRegistration with userType 2 behind a wait dialog that cannot be cancelled. When a user id
 * comes back, the id and the company type are saved in shared preferences, a notification carries
 * the login name and password to RegistrationSucessfully, and VehicleRegistration replaces this
 * screen.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.httputil.HttpUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The company's own account (role 2 of the CompanyType infoActivity passes on). Its user id and
 * company type are kept for the fleet screens that follow: VehicleRegistration, BrandRegistration
 * and NonComDriverReg.
 */
public class CompanyRegistration extends BackPressActivity {
	/**
	 * Used both as the notification id and as the PendingIntent request code, so a second
	 * registration replaces the first notification and its pending intent.
	 */
	private static final int MY_NOTIFICATION_ID = 7;
	int companyType;
	String name, mobileNo, email, address, autogen_email_id, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_registration);
		// With no CompanyType extra, the company type is 1.
		companyType = getIntent().getIntExtra("CompanyType", 1);
		((TextView) findViewById(R.id.txtheader)).setText("Company Registration");
		findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				name = text(R.id.edt_name);
				mobileNo = text(R.id.edtmob);
				email = text(R.id.edtemail);
				address = text(R.id.edtaddress);
				autogen_email_id = mobileNo + "@company.example";
				// A new password is made on every tap, even when the checks below then fail. Only
				// the password from the tap that runs Register is sent and shown.
				password = BrandRegistration.generatePassword();
				// The address may be empty; name, mobile and email may not.
				if (name.equals("") || mobileNo.equals("") || email.equals("")) {
					Toast.makeText(CompanyRegistration.this, "Enter all necessary details", Toast.LENGTH_SHORT).show();
				} else if (!PhoneNumberUtils.isGlobalPhoneNumber(mobileNo) || mobileNo.length() != 10) {
					Toast.makeText(CompanyRegistration.this, "Mobile No is not proper", Toast.LENGTH_LONG).show();
				} else if (cd.isConnectingToInternet()) {
					new Register().execute();
				} else {
					Toast.makeText(CompanyRegistration.this, "Error! Check Internet Connection", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private String text(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	class Register extends AsyncTask<String, String, String> {
		Dialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new Dialog(CompanyRegistration.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			// The dialog cannot be cancelled and covers the form, so Submit cannot be pressed
			// again while the request runs.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("task", "userRegistration");
			pairs.put("userType", "2");
			pairs.put("companyType", "" + companyType);
			pairs.put("userName", name);
			pairs.put("mobileno", mobileNo);
			pairs.put("emailid", email);
			pairs.put("password", password);
			pairs.put("autogen_email_id", autogen_email_id);
			pairs.put("address", address);
			return HttpUtils.doPost(pairs, Constant.REGISTER_API);
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// userId stays 0 when the status is not 1, when the reply does not parse, or when the
			// server returns userid 0. All three cases show the same "Already existing user"
			// toast.
			int userId = 0;
			try {
				JSONObject jObj = new JSONObject(result);
				if (jObj.getInt("status") == 1) {
					userId = jObj.getInt("userid");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (userId == 0) {
				Toast.makeText(CompanyRegistration.this, "Already existing user", Toast.LENGTH_LONG).show();
				return;
			}
			// Same preference file that the driver screens open as PREFS. Any later screen that
			// reads userid and companyType depends on this commit happening before it starts.
			getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE).edit()
					.putInt("userid", userId).putInt("companyType", companyType).commit();
			sendNotification();
			startActivity(new Intent(CompanyRegistration.this, VehicleRegistration.class));
			// Finishing here means Back from VehicleRegistration does not return to a form that
			// has already been submitted.
			finish();
		}
	}

	private void sendNotification() {
		Intent myIntent = new Intent(this, RegistrationSucessfully.class);
		myIntent.putExtra("USERNAME", autogen_email_id);
		myIntent.putExtra("PASSWORD", password);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
		// request code, so the notification always opens with the latest credentials.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, MY_NOTIFICATION_ID, myIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(this).setWhen(System.currentTimeMillis())
				.setContentText("Tap to see your user name and password")
				.setContentIntent(pendingIntent).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("Registered Company Successfully").build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(MY_NOTIFICATION_ID, notification);
	}
}

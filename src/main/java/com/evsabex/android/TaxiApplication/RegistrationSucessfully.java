/*
 * Shows the credentials from the USERNAME and PASSWORD extras, which the registration notification
 * sends, as labelled text. A missing extra is read as null and shown as "null".
 */
package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.bugsense.trace.BugSenseHandler;

public class RegistrationSucessfully extends BackPressActivity {
	String userName, password;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_sucessfully);
		BugSenseHandler.initAndStartSession(RegistrationSucessfully.this,Constant.BugSenseID);
		((TextView)findViewById(R.id.txtheader)).setText("Register");
		Intent in = getIntent();
		userName = in.getStringExtra("USERNAME");
		password = in.getStringExtra("PASSWORD");
		((TextView) findViewById(R.id.userName)).setText("User Name:"
				+ userName);
		((TextView) findViewById(R.id.Password)).setText("Password :"
				+ password);
	}
}

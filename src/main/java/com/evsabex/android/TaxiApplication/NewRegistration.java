/*
 * Lets the user pick a registration type. The passenger button opens RegisterActivity. The other
 * three buttons open infoActivity, each passing a different int "CompanyType" extra (1, 2 or 3),
 * which is the only difference between them. Pressing back broadcasts a finish-all action before
 * the normal back handling runs.
 */
package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.bugsense.trace.BugSenseHandler;

public class NewRegistration extends BackPressActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_registration);
		BugSenseHandler.initAndStartSession(NewRegistration.this,Constant.BugSenseID);
		TextView tv = (TextView) findViewById(R.id.txtheader);
		tv.setText("New User Registration Process");
		findViewById(R.id.pass_reg).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(NewRegistration.this,	RegisterActivity.class);
				startActivity(in);

			}
		});
		findViewById(R.id.trans_reg).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(NewRegistration.this,infoActivity.class);
				// CompanyType is an int extra; infoActivity receives 1 here, 2 from private_reg
				// and 3 from other_reg.
				in.putExtra("CompanyType", 1);
				startActivity(in);

			}
		});
		findViewById(R.id.private_reg).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent in = new Intent(NewRegistration.this,infoActivity.class);
						in.putExtra("CompanyType", 2);
						startActivity(in);

					}
				});
		findViewById(R.id.other_reg).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in = new Intent(NewRegistration.this,infoActivity.class);
				in.putExtra("CompanyType", 3);
				startActivity(in);

			}
		});
	
	}
	@Override
	public void onBackPressed() {
		// The broadcast is sent before super.onBackPressed, so any receivers registered for this
		// action can close their activities while this screen leaves.
		sendBroadcast(new Intent("com.evsabex.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"));
		super.onBackPressed();
	}

}

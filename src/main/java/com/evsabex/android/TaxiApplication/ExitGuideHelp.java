/*
 * Shows a choice screen titled "Select" with two buttons. Exit starts ExitApp with "Exit me" set
 * to true, which makes ExitApp finish. Home screen opens NonCommHome for company type 2 and
 * BookRide for any other type. Both buttons then finish this screen.
 */
package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.bugsense.trace.BugSenseHandler;

public class ExitGuideHelp extends AppBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exit_guide_help);
		BugSenseHandler.initAndStartSession(this,
				Constant.BugSenseID);

		TextView txtheader = (TextView) findViewById(R.id.txtheader);
		txtheader.setText("Select");

		findViewById(R.id.btn_Exit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent in = new Intent(ExitGuideHelp.this, ExitApp.class);
						// CLEAR_TOP finishes any screens above an existing ExitApp in the task,
						// and "Exit me" makes ExitApp close instead of starting SplashActivity.
						in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						in.putExtra("Exit me", true);
						startActivity(in);
							finish();
					}
				});

		findViewById(R.id.btn_HomeScreen).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						try {
							int companytyp = SaveSharedPreference
									.getCompanyType(ExitGuideHelp.this);
							// CLEAR_TOP|SINGLE_TOP reuse a home screen already in the back stack
							// and drop the screens above it instead of stacking a new copy.
							if (companytyp == 2) {

								Intent in = new Intent(ExitGuideHelp.this,
										NonCommHome.class);
								in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(in);
								finish();
							} else {

								Intent in = new Intent(ExitGuideHelp.this,
										BookRide.class);
								in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(in);
								finish();
							}

						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}
}

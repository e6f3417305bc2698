/*
 * Shown after a ride ends. Its only action is the exit button, which blanks the stored ride state
 * and returns to a start screen chosen by user role and company type. Company type is read through
 * SaveSharedPreference for the passenger clearing and for navigation, but the driver clearing
 * reads the "companyType" int directly from the app preferences. Passenger keys (NON_PASS_*) are
 * blanked for role 4 or company type "2"; driver keys (NON_DRIV_*) are blanked for roles 3 and 5
 * only when that stored int is 2. Any role and type not matched below starts no screen and keeps
 * this one open.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;

public class NonComDestinationReached extends Activity {
	String type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.non_com_destination_reached);
		type = getIntent().getStringExtra("type");

		TextView tv = (TextView) findViewById(R.id.txtheader);
		tv.setText("Destination Reached");
		findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int userRole = SaveSharedPreference.getUserRole(NonComDestinationReached.this);
						// Read once here and used only by the navigation checks at the end.
						int cmptype=SaveSharedPreference.getCompanyType(NonComDestinationReached.this);
						
						// String form of the same company type, compared against "2" in the
						// passenger clearing condition.
						String usertype = SaveSharedPreference.getCompanyType(NonComDestinationReached.this) + "";

						//remove data from the passenger radius
						if (userRole == 4 || usertype != null && usertype.equals("2")) {
							// For a guest (role 4) and company type 2 the stored passenger ride
							// state is blanked so that a later screen finds no ride in progress.
							SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication",MODE_PRIVATE);
							SharedPreferences.Editor edit = pref.edit();
							edit.putString("NON_PASS_RAD_ID", "");
							edit.putString("NON_PASS_CMPNY_RAD_ID", "");
							edit.putString("NON_PASS_BOOK_ID", "");
							edit.putString("NON_PASS_LAST_ALARM", "");
							edit.putString("NON_PASS_DRIV_ID", "");
							edit.putString("NON_PASS_FRLAT", "");
							edit.putString("NON_PASS_FRLNG", "");
							edit.putString("NON_PASS_TOLAT", "");
							edit.putString("NON_PASS_TOLNG", "");
							edit.putString("NON_PASS_RIDE_STATUS", "");
							// commit writes the blank values synchronously, so they are saved
							// before the navigation below starts another screen.
							edit.commit();
						}
						if (userRole == 3 || userRole == 5) {
							SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication",MODE_PRIVATE);
							// Defaults to 0 when the key is missing, and in that case the driver
							// keys are left untouched.
							int companyType = pref.getInt("companyType", 0);
							if(companyType==2){
								SharedPreferences.Editor edit = pref.edit();
								edit.putString("NON_DRIV_BOOK_ID", "");
								edit.putString("NON_DRIV_LAST_ALARM", "");
								edit.putString("NON_DRIV_RAD_ID", "");
								edit.putString("NON_DRIV_DRIV_ID", "");
								edit.putString("NON_DRIV_FRLAT", "");
								edit.putString("NON_DRIV_FRLNG", "");
								edit.putString("NON_DRIV_TOLAT", "");
								edit.putString("NON_DRIV_TOLNG", "");
								edit.putString("NON_DRIV_RIDE_STATUS", "");
								edit.commit();
							}
							
						}
						// Role 4 goes to BookRide; roles 3 and 5 go to NonComDriver, and role 2
						// goes to NonCommHome, but only when the company type is 2. For example,
						// role 2 with company type 1 clears nothing and starts nothing.
						if (userRole == 4) {
							Intent intent = new Intent(NonComDestinationReached.this,BookRide.class);
							// With CLEAR_TOP and finish(), if BookRide is already in the back
							// stack, the screens above it are removed, so pressing back does not
							// return to the finished ride.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						} else if ((userRole == 3 || userRole == 5) && cmptype == 2) {
							Intent in = new Intent(NonComDestinationReached.this,NonComDriver.class);
							in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(in);
							finish();
						} 
						else if (userRole == 2 && cmptype== 2) {
							Intent in = new Intent(NonComDestinationReached.this,NonCommHome.class);
							in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(in);
							finish();
						}
					}
				});

	}
}

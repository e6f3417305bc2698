/*
 * Shows registration help for one of four registration kinds, chosen by the CompanyType extra,
 * then sends the user on to a registration screen. The help is an HTML string picked by a switch
 * and shown in a WebView. OK opens NewRegistration for type 0 and CompanyRegistration, with the
 * same type passed on, for any other value.
 */
package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.bugsense.trace.BugSenseHandler;

public class infoActivity extends BackPressActivity {
	private WebView wview;
	/**
	 * companyType defaults to 0 when the extra is absent, which selects the general help and
	 * NewRegistration.
	 */
	int companyType;
	/**
	 * RegInfo holds the help page body for the chosen type and stays null for any type outside 0
	 * to 3.
	 */
	String RegInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.infoactivity);
		
		BugSenseHandler.initAndStartSession(this, Constant.BugSenseID);
		companyType = getIntent().getIntExtra("CompanyType", 0);
		
		wview = (WebView) findViewById(R.id.webView1);
		// The layout background shows behind the page text.
		wview.setBackgroundColor(Color.TRANSPARENT);
		((TextView) findViewById(R.id.txtheader)).setText("Help");
		
		// Case 0 describes every registration kind. Cases 1 to 3 list the documents needed for
		// transport service, private vehicle and other registrations, in the order case 0 names
		// them.
		switch (companyType) {
		
		case 0:
			// Each list item names one registration kind and gives the web or mail contact to use
			// for it, with the mail subject to quote.
			RegInfo = "<html>    <head> <title></title> <style type='text/css'>"
					+ "#hs{text-align:justify;text-justify:inter-word }"
					+ "</style></head>"
					+ "<p align=\"center\">Welcome to Ride Assist new user registration process."
					+ "<br><br></p>"
					+ "<ul>"
					+ "<li><b><u>Passenger Registration</b></u> : Person has to register here, who would like to book a "
					+ "ride service and would contract with the service provider. This registration also helps the loved "
					+ "ones track the passenger on road from anywhere in the globe with the data network enabled android "
					+ "device.<br><br> </li><li><b><u>Transport Service Registration</b></u> : Any individual or company who is providing"
					+ " transport service on chargeable basis registers here or at <a href=http://www.rideassist.example>http://www.rideassist.example</a> "
					+ "and receives requests from clients after successful registration. For more information contact at "
					+ "<a href=mailto:info@rideassist.example>info@rideassist.example</a> with subject * <i>transport service registration.</i>."
					+ "<br><br> </li><li><b><u>Private Vehicle Non Commercial Registration</b></u> : Any one having any type of"
					+ " vehicle that is for private use can register his vehicle and can track the vehicle anywhere and contact "
					+ "with Radio Talk having data network enabled android device. For more information contact at "
					+ "<a href=mailto:info@rideassist.example>info@rideassist.example</a> with subject *<i>Private Vehicle Non Commercial Registration</i>."
					+ "<br><br> </li><li><b><u>Other's</b></u> : Vehicles of various Government and Non-Government organisations that are for"
					+ " public services are registered here. For more information contact at <a href=mailto:info@rideassist.example>info@rideassist.example</a> with "
					+ "subject *<i> other service registration.<i><br><br> </li></ul>";
			
			break;
		case 1:
			RegInfo = "<html>    <head> <title></title> <style type='text/css'>#hs{text-align:justify;text-justify:inter-word }</style></head><p align=\"center\">Welcome To Transport Service Registration Help.</p><br>Before you proceed please keep in hand the following:<ol><li>Vehicles Registration Certificate and Permits</li><li>Insurance Papers</li><li>Driver's License</li><li>Digital Images of Vehicle and Driver</li></ol> You can proceed for registration with a Personal computer at <a href=http://www.rideassist.example>http://www.rideassist.example</a> or on your android handset. Upon successful registration your vehicle and your driver will be provided with a unique e-mail address that is also login id.<br><br>Note: You can track your vehicle by installing a android handset in your vehicle or simply by your driver's android handset or by both device.";
			break;
		case 2:
			RegInfo = "<html>    <head> <title></title> <style type='text/css'>#hs{text-align:justify;text-justify:inter-word }</style></head><p align=\"center\">Welcome To Private Vehicle Non Commercial Service Registration Help</p><br>Before you proceed please keep in hand the following:<ol><li>Vehicles Registration Certificate and Permits</li><li>Insurance Papers</li><li>Driver's License</li><li>Digital Image of Vehicle, it's user's (Passenger's) and Driver</li></ol>You can proceed for registration with a Personal computer at  <a href=http://www.rideassist.example>http://www.rideassist.example</a>  or on your data network enabled android handset. Upon successful registration your vehicle or your driver will be provided with a unique e-mail address that is also login id.If your family uses the vehicle as a passenger then you can add their names as well to create their unique e-mail if they also carry a data network enabled android handset.For more information you can contact at <a href=mailto:info@rideassist.example>info@rideassist.example</a>  with subject * <i>Private Vehicle Non Commercial Registration</i>.<br><br>Note: You can track your vehicle by installing data network enabled android handset in your vehicle or simply by your driver's data network enabled android handset or by both devices.";
			break;
		case 3:
			RegInfo = "<html>    <head> <title></title> <style type='text/css'>#hs{text-align:justify;text-justify:inter-word }</style></head><p align=\"center\">Welcome To Other's Service Registration Help</p><br>Before you proceed please keep in hand the following:<ol><li>Vehicles Registration Certificate and Permits</li><li>Insurance Papers</li><li>Driver's License</li><li>Digital Image of Vehicle and Driver</li></ol>You can proceed for registration with a Personal computer at <a href=http://www.rideassist.example>http://www.rideassist.example</a> or on your data network enabled android handset. Upon successful registration your vehicle or your driver will be provided with a unique e-mail address that is also login id. You can also provide a dedicate route map that your driver has to follow and your clients can know their travel in advance. For more information you can contact at <a href=mailto:info@rideassist.example>info@rideassist.example</a>  with subject * <i>dedicated route mapping</i>.<br><br>Note: You can track your vehicle by installing data network enabled android handset in your vehicle or simply by your driver's data network enabled android handset or by both devices.";
			break;

		// Any other type leaves RegInfo null, and string concatenation turns that null into the
		// text null inside the page.
		default:
			break;
		}
		// With a null base URL the page has no base for relative links; every link in these
		// strings is absolute.
		wview.loadDataWithBaseURL(null, "<html>"+ RegInfo + "</html>", "text/html", "utf-8",null);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent in;
				// Type 0 goes to the general new-user registration. Any other value, including one
				// with no help text, goes to CompanyRegistration with the type passed on.
				if (companyType == 0) {
					in = new Intent(infoActivity.this, NewRegistration.class);
					startActivity(in);
					// finish removes the help screen, so going back from the registration screen
					// does not return here.
					finish();
				} else {
					in = new Intent(infoActivity.this,
							CompanyRegistration.class);
					in.putExtra("CompanyType", companyType);
					startActivity(in);
					finish();
				}

			}
		});
	}
}

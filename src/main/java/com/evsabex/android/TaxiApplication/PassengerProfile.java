/*
 * Shows the signed-in passenger's profile. onCreate titles the screen and, only when a connection
 * is available, starts the profile task. The task shows a blocking wait dialog, posts a profile
 * request keyed by the stored user name, and parses five text fields from the reply's "fields"
 * object into its own members. Back on the main thread it closes the dialog and, if parsing
 * succeeded, hands those fields to setView, which fills the labels and loads the picture.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.ImageLoader;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public class PassengerProfile extends BackPressActivity {
	ConnectionDetector cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passenger_profile);
		BugSenseHandler.initAndStartSession(PassengerProfile.this, "YOUR_BUGSENSE_API_KEY");

		cd = new ConnectionDetector(this);
		// 1.Set Passenger Profile View

		((TextView) findViewById(R.id.txtheader)).setText("My Profile");

		// 2.Call Profile API
		try {
			// Without a connection no request is made, so no dialog appears and the labels keep
			// their layout defaults.
			if (cd.isConnectingToInternet()) {
				new profile().execute();
			}
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the profile labels with fixed prefixes; the ID label shows the stored user name, while
	 * the email argument goes to the separate emailId label.
	 */
	private void setView(String Name, String phoneNo, String email,
			String Address, String url) {

		((TextView) findViewById(R.id.name)).setText("Name:" + Name);
		((TextView) findViewById(R.id.PhoneNo)).setText("Phone No:" + phoneNo);
		((TextView) findViewById(R.id.autoEmail)).setText("GuideHelp ID:"
				+ SaveSharedPreference.getUserName(PassengerProfile.this));

		// A JSON null comes back from getString as the text "null", so that text marks a missing
		// address here and a missing picture below, where no image load is started.
		if (!Address.equals("null"))
			((TextView) findViewById(R.id.Address)).setText("Address:"
					+ Address);
		else
			((TextView) findViewById(R.id.Address))
					.setText("Address:Not Available");

		if (!url.equals("null")) {
			ImageView profilepic = (ImageView) findViewById(R.id.PassPic);
			ImageLoader img_load = new ImageLoader(PassengerProfile.this);
			// The reply's path is relative and is joined onto the Constant.IMAGE base.
			String imageUrl = Constant.IMAGE + url;
			img_load.DisplayImage(imageUrl, profilepic);
		}

		((TextView) findViewById(R.id.emailId)).setText("Email:" + email);
	}

	private class profile extends AsyncTask<String, Void, Boolean> {
		Dialog dialog;
		String Name = "";
		String phoneNo = "";
		String EmailID = "";
		String Address = "";
		String ImgUrl;

		@Override
		protected Boolean doInBackground(String... params) {

			boolean success = false;

			try {
				HashMap<String, String> pairs = new HashMap<String, String>();
				pairs.put("task", "passengerProfile");
				pairs.put("autogen_email_id",
						SaveSharedPreference.getUserName(PassengerProfile.this));
				pairs.put("userType", "4");
				String res = HttpUtils.doPost(pairs, Constant.REGISTER_API);
				
				//Parsing the response Json
				JSONObject jb = new JSONObject(res);
				// Any missing key makes getString throw, so success stays false and onPostExecute
				// leaves the screen unfilled.
				JSONObject jb1 = jb.getJSONObject("fields");
					Name=jb1.getString("user_name");
					phoneNo=jb1.getString("user_mobile_number");
					EmailID=jb1.getString("user_email");
					Address=jb1.getString("user_address");
					ImgUrl=jb1.getString("image_path");
					
					
					
				
				success=true;
			} catch (NullPointerException e) {

				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPreExecute() {
			dialog = new Dialog(PassengerProfile.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			dialog.setContentView(R.layout.wait_dialog);
			// The user cannot dismiss the wait dialog; only onPostExecute closes it.
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog != null)
				dialog.dismiss();
			if (result) {
				setView(Name, phoneNo, EmailID, Address, ImgUrl);
			}
			super.onPostExecute(result);
		}

	}

}

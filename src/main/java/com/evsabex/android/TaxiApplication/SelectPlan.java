/*
 * Lets a passenger either keep the current trip, returning to OnBoardMap, or ask to modify it.
 * Modifying passes through two dialogs that cannot be cancelled, a fare warning and then a
 * stop-the-vehicle notice; only the second starts ModifyStatus. That task posts the booking id
 * held in the static Constant.bookingID to the server with status 1. On a "1" reply it saves the
 * fare and ride status 3 to preferences and opens ModifyPlan with the fare and driver id from this
 * screen's own launching intent.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectPlan extends Activity {
	
	/**
	 * Both come from the launching intent and are passed unchanged to ModifyPlan after a
	 * successful request.
	 */
	String fare,driverid;
	ConnectionDetector cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_plan);
		
		BugSenseHandler.initAndStartSession(SelectPlan.this, Constant.BugSenseID);
		((TextView)findViewById(R.id.txtheader)).setText("Select Plan");
		cd = new ConnectionDetector(this);
		
		fare = getIntent().getStringExtra("fare");
		driverid = getIntent().getStringExtra("driverid");
		
		findViewById(R.id.notMod).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(SelectPlan.this,OnBoardMap.class);
				// CLEAR_TOP with SINGLE_TOP returns to an existing OnBoardMap and drops the
				// screens above it.
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(in);
				finish();
			}
		});
		
		findViewById(R.id.btnModify).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShowDialog();
			}
		});
	}
	
	private void ShowDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		// Neither back nor a touch outside closes it, so one of its two buttons must be chosen.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.show();
		
		TextView txt = (TextView)dialog.findViewById(R.id.text);
		txt.setTextColor(Color.parseColor("#090E13"));
		
		txt.setText("ALERT -If Your New Travel Plan Amounts Less Then previous contractual Amount Then the previous travel amount has to be paid.In conclusion You have to pay whichever Amount is Exceeding(Greater)");
		
		Button accept = (Button)dialog.findViewById(R.id.btnok);
		accept.setText("Accept");
		
		Button back = (Button)dialog.findViewById(R.id.btncancel);
		back.setText("Back");
		back.setHeight(30);
		back.setWidth(50);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		accept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The warning is dismissed before the stop notice opens, so only one dialog is on
				// screen at a time.
				dialog.dismiss();
				
				showStopDialog();
			}
		});
	}
	
	private void showStopDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_modify);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.show();
		
		TextView txt = (TextView)dialog.findViewById(R.id.text);
		txt.setTextColor(Color.parseColor("#090E13"));
		
		txt.setText("Please Instruct The Driver To Stop Vehicle At Secure Side Of The Road");
		
		Button agree = (Button)dialog.findViewById(R.id.btnok);
		agree.setText("Ok");
		
		agree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try{
					// Without a connection nothing happens and the dialog stays open, so Ok can be
					// pressed again once online.
					if(cd.isConnectingToInternet()){
						dialog.dismiss();
						new ModifyStatus().execute();
					}
				}
				catch(RejectedExecutionException e){
					e.printStackTrace();
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Back only shows a toast, so leaving takes one of the two buttons.
		Toast.makeText(SelectPlan.this, "Please choose option from Screen", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends the modify request off the main thread and handles the reply on it.
	 */
	public class ModifyStatus extends AsyncTask<String, String, String>{

		String res = "";
		
		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("task", "updatemodifyTripStatus");
			// Constant.bookingID is static state set by other screens, such as the reminder screen
			// when it parses a booking.
			map.put("bookId", ""+Constant.bookingID);
			map.put("status", "1");
			
			res = HttpUtils.doPost(map, Constant.REGISTER_API);
			
			return res;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try{
				// Only status 1 or 0 is acted on. Any other reply, or a result that does not
				// parse, leaves the screen as it is.
				String status = HttpUtils.getValueFromJObj(new JSONObject(result), "status");
				if(status.equals("1")){
					SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
					SharedPreferences.Editor edit = pref.edit();
					edit.putString("COM_NOW_PASS_FARE", fare);
					// Stores the fare and ride status 3 under the COM_NOW_PASS keys before
					// ModifyPlan opens.
					edit.putString("COM_NOW_PASS_RIDE_STATUS", "3");
					edit.commit();
					
					Intent in = new Intent(SelectPlan.this,ModifyPlan.class);
					in.putExtra("fare", fare);
					in.putExtra("driverid", driverid);
					in.putExtra("FROM", "yes");
					startActivity(in);
					finish();
				}
				else if(status.equals("0")){
					Toast.makeText(SelectPlan.this, "You could not able to Modify", Toast.LENGTH_SHORT).show();
				}
			}
			catch(JSONException e){
				e.printStackTrace();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
}

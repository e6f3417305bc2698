/*
 * Chooses how a ride is paid, based on the "type" extra: "now", "later" or "full". The PayPal and
 * Ebs buttons forward the booking JSON in "Result" to their screens; for "later" and "full" they
 * first add that gateway's card fee and tax to the booking price. The cash button is hidden unless
 * type is "now". It asks for confirmation and then runs the Paycash task, which looks up the
 * passenger, records the cash payment, completes the ride and credits the company, then opens
 * DestinationReached. The static helpers wrap the ride-completion and credit-note requests.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class PayCash extends BackPressActivity {
	/**
	 * Result holds the booking JSON passed in, and who says which party is on this screen
	 * ("driver" or otherwise). selecteditem is set only for "full", and price is filled just
	 * before a gateway screen opens.
	 */
	String Result, type, who,selecteditem,price;
	ConnectionDetector cd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_cash);
		BugSenseHandler.initAndStartSession(PayCash.this, "YOUR_BUGSENSE_API_KEY");
		cd=new ConnectionDetector(this);
		((TextView) findViewById(R.id.txtheader)).setText("Payment Method");

		// 1 Payment Options
		Intent in = getIntent();

		if (in != null) {
			type = in.getStringExtra("type");

			// The three types are checked independently; only "now" reads who, and the cash button
			// stays visible only for "now".
			if (type.equals("now")) {
				Result = getIntent().getStringExtra("Result");
				 who=getIntent().getStringExtra("who");
				
			}

			if (type.equals("later")) {
				Result = getIntent().getStringExtra("Result");
				findViewById(R.id.btnPayCash).setVisibility(View.GONE);
			}
			if (type.equals("full")) {
				Result = getIntent().getStringExtra("Result");
				selecteditem=getIntent().getStringExtra("selectedItem");
				findViewById(R.id.btnPayCash).setVisibility(View.GONE);
			}

		}

		// 2.Paypal
		findViewById(R.id.btnPaypal).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// For "now" the price is left to the PayPal screen; "later" and "full" pass a
				// fee-inclusive price, and "full" also forwards the selected item. finish() closes
				// this screen so back does not return here.
				if (type.equals("now")) {
					Intent in = new Intent(PayCash.this, PayPal.class);
					in.putExtra("Result", ""+Result);
					in.putExtra("type", "now");
					in.putExtra("who", who);
					startActivity(in);
					finish();

				}
				if (type.equals("later")) {
					price=calculatepricefullpaypal(Result);
					Intent in = new Intent(PayCash.this, PayPal.class);
					in.putExtra("Result", ""+Result);
					in.putExtra("price", price);
					in.putExtra("type", "later");
					startActivity(in);
					finish();
					

				}
				if (type.equals("full")) {
					price=calculatepricefullpaypal(Result);
					Intent in = new Intent(PayCash.this, PayPal.class);
					in.putExtra("Result", ""+Result);
					in.putExtra("price", price);
					in.putExtra("type", "full");
					in.putExtra("selectedItem", selecteditem);
					startActivity(in);
					finish();
					

				}

			}
		});

		// 3.Ebs
		findViewById(R.id.btnEbs).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same routing as the PayPal button, but prices use the Ebs fee rates from
				// calculatepricefullebs.
				if (type.equals("now")) {
					Intent in = new Intent(PayCash.this, Ebs.class);
					in.putExtra("Result", ""+Result);
					in.putExtra("type", "now");
					in.putExtra("who", who);
					startActivity(in);
					finish();

				}
				if (type.equals("later")) {
					price=calculatepricefullebs(Result);
					Intent in = new Intent(PayCash.this, Ebs.class);
					in.putExtra("Result", ""+Result);
					in.putExtra("price", price);
					in.putExtra("type", "later");
					startActivity(in);
					finish();
					

				}
				if (type.equals("full")) {
					price=calculatepricefullebs(Result);
					Intent in = new Intent(PayCash.this, Ebs.class);
					in.putExtra("Result", ""+Result);
					in.putExtra("price", price);
					in.putExtra("type", "full");
					in.putExtra("selectedItem", selecteditem);
					startActivity(in);
					finish();
					

				}

			}
		});

		// 4.PayCash
		findViewById(R.id.btnPayCash).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						final Dialog dialog = new Dialog(PayCash.this);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
						dialog.setContentView(R.layout.dialog);
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);
						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						dialog.show();
						
						 TextView txt = (TextView) dialog.findViewById(R.id.text);
						 txt.setTextColor(Color.parseColor("#090E13"));
						
						// Any who other than "driver" is treated as the passenger.
						if(who.equals("driver"))
						txt.setText("Please get the Cash from Passenger. If done click ok or else cancel");
						else
						txt.setText("Please pay the Cash to Driver. If done click ok or else cancel");					
						
						Button accept = (Button) dialog.findViewById(R.id.btnok);
						accept.setText("Ok");
						Button back = (Button) dialog.findViewById(R.id.btncancel);
						back.setText("Cancel");
						back.setHeight(30);	
						back.setWidth(50);
						
						accept.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								
								// A driver submits the id held in Constant.passDrivId; a passenger
								// submits the stored user id. Without a connection the dialog just
								// closes and nothing is sent.
								if(who.equals("driver")){
									try{
										if(cd.isConnectingToInternet()){
										new Paycash(""+Constant.passDrivId).execute();
										}
									}
									catch(RejectedExecutionException e){
										e.printStackTrace();
									} catch (Exception e) {

										e.printStackTrace();
									}
								}
								
								else{
									try{
										if(cd.isConnectingToInternet()){
										new Paycash(""+SaveSharedPreference.getUserId(PayCash.this)).execute();
										}
									}
									catch(RejectedExecutionException e){
										e.printStackTrace();
									} catch (Exception e) {

										e.printStackTrace();
									}
								}								
							}
						});

						back.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
							}
						});
					}
				});
	}
	
	/*********Calculation of Pay use paypal****************/
	private String  calculatepricefullpaypal(String bprice) {
		// Returns the booking price plus a 4.4% card fee and a 0.3% service tax, as text with two
		// decimals: a price of "100" adds 4.4 + 0.3 and returns "104.70". If the JSON cannot be
		// read it returns ""; if the price is not a number it returns the price text unchanged.
		String price = "";
		float calprice, fees, creditcardfee, servicetax = 0.0f;
		double cardFeeRate, taxRate;
		float total;
		try {
			price = new JSONObject(bprice).optString("price");
			calprice = Float.parseFloat(price);

		
			cardFeeRate = 4.4 / 100;
			creditcardfee = (float) (calprice * cardFeeRate);
			
			taxRate = 0.3 / 100;
			servicetax = (float) (calprice * taxRate);
			
			fees = creditcardfee + servicetax;
			total = calprice + fees;
			price = String.format("%.2f", total);

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return price;
	}

	/*********Calculation of Pay use Ebs****************/
	private String calculatepricefullebs(String bprice) {
		// Same as the PayPal calculation but with a 3.4% card fee and 14% tax: "100" adds 3.4 + 14
		// and returns "117.40". Failures return "" or the unparsed price text in the same way.
		String price = "";
		float calprice, fees, creditcardfee, servicetax = 0.0f;
		double cardFeeRate, taxRate;
		float total;
		try {
			price = new JSONObject(bprice).optString("price");
			calprice = Float.parseFloat(price);

			cardFeeRate = 3.4/ 100;
			creditcardfee = (float) (calprice * cardFeeRate);
			
			taxRate = 14.0 / 100;
			servicetax = (float) (calprice * taxRate);
			
			fees = creditcardfee + servicetax;
			total = calprice + fees;
			price = String.format("%.2f", total);

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
		return price;
	}	

	/**
	 * Once a payment's answer says paid (a status other than 0), the booking's ride is completed on
	 * the server; returns whether it was paid. A network call: from a task's background work.
	 */
	static boolean completeRide(String answer, String bookId) {
		try {
			// A missing status reads as 0 and an unreadable answer throws, so both count as
			// unpaid. The server's reply to the completion request is only printed.
			if (new JSONObject(answer).optInt("status") != 0) {
				HashMap<String, String> pairs = new HashMap<String, String>();
				pairs.put("task", "updateRidecomplete");
				pairs.put("bookId", bookId);
				System.out.println("" + HttpUtils.doPost(pairs, Constant.REGISTER_API));
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Once a booking's answer says sent (status 1), the company is credited with the price of the
	 * booking's details (JSON). A network call: from a task's background work.
	 */
	static void creditCompany(String answer, String details) {
		try {
			// Only a status of exactly 1 triggers the credit; a missing price key is sent as an
			// empty amount.
			if (new JSONObject(answer).optInt("status") == 1) {
				creditNote("" + new JSONObject(details).optString("price"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Adds the amount to the company's credit note (a network call). */
	static void creditNote(String amount) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("task", "updateCreditNote");
		// The credit always goes to the company id in Constant.companyUserid, and the reply is
		// ignored.
		map.put("cid", Constant.companyUserid);
		map.put("amount", amount);
		HttpUtils.doPost(map, Constant.REGISTER_API);
	}

	/*******Paying using cash*********/
	private class Paycash extends AsyncTask<Void, Void, String> {
		Dialog dialog;
		/**
		 * res stays null if the work fails before the payment request returns, which onPostExecute
		 * reports as a timeout.
		 */
		String res;String userid="";
		
		public Paycash(String userid) {
			this.userid=userid;
		}

		@Override
		protected void onPreExecute() {
			
			dialog = new Dialog(PayCash.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {

			try {
				String name,email;
				
				
				// Company type 2 skips the lookup and uses the fixed name and email from Constant.
				// Any other type fetches them by userid from the reply's "fields" entry, which is
				// read as text and parsed again as an object.
				if(SaveSharedPreference.getCompanyType(PayCash.this) != 2){					
					//1 Get Passenger Details Method
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("task", "getPassengerDetails");
					map.put("userId","" + userid);
					String result = HttpUtils.doPost(map, Constant.REGISTER_API);
					
					String fields = new JSONObject(result).optString("fields");
					JSONObject passenger = new JSONObject(fields);
					name = passenger.optString("name");
					email = passenger.optString("email");
				}
				else{
					name=Constant.noncomName;
					email=Constant.noncomEmail;
				}
				
				//2 Pay use cash method
				HashMap<String, String> pair = new HashMap<String, String>();
				pair.put("task", "cashPaymentAddAmount");
				pair.put("passengerName", name);
				pair.put("passengerEmail", email);
				// Drivers and passengers read the booking id from two different Constant fields,
				// bookingid and bookingID.
				if(who.equals("driver"))
					pair.put("bookId",""+Constant.bookingid);
				else
				pair.put("bookId", ""+Constant.bookingID);
				// The amount charged is Constant.fare, not a value from this screen's booking
				// JSON.
				pair.put("Price",""+Constant.fare);
				res = HttpUtils.doPost(pair, Constant.REGISTER_API);

				// Once paid, the ride is completed and the company credited here, off the main
				// thread, before the next screen opens.
				if (completeRide(res, pair.get("bookId"))) {
					//3 Update Credit Note
					creditNote(""+Constant.fare);
				}

			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}

			return res;

		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null && !result.equals("")) {
					JSONObject reply = new JSONObject(result);
					int status = reply.optInt("status");
					// Any non-zero status counts as paid; both roles then open DestinationReached
					// with type "now" and close this screen.
					if (status != 0) {					
						dialog.dismiss();
						Toast.makeText(PayCash.this, "Successfully Paid Amount", Toast.LENGTH_SHORT).show();

						if(who.equals("driver")){
						Intent in=new Intent(PayCash.this,DestinationReached.class);
						in.putExtra("type","now");
						startActivity(in);
						finish();
						}
						else{
						Intent in=new Intent(PayCash.this,DestinationReached.class);
						in.putExtra("type","now");
						startActivity(in);						
						finish();
						}						
					}
					else {
						Toast.makeText(PayCash.this, "Payment Failed", Toast.LENGTH_SHORT).show();
					}

				} else {
					Toast.makeText(PayCash.this, "Payment Failed.. Connection TimedOut", Toast.LENGTH_SHORT)
							.show();
				}
			} catch (RejectedExecutionException e) {

				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Dismissed again on every path so the wait dialog also closes after a failure or an
			// exception.
			dialog.dismiss();
		}

	}
	
}

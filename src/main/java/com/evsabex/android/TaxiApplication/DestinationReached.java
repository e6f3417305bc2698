/*
 * Shows the end-of-ride payment screen, choosing the fare text by booking type ("new", "now",
 * "later" or "full") read from intent extras or saved preferences. Payment opens PayCash with the
 * fare. newRequest opens FindLocation at once for METER or cash payment, and otherwise only after
 * the server's "checkPaymentDone" reply has status 1. NoDuty leads to the driver-rating dialog,
 * gated by the same check, but on a driver's phone driverLeaves sends the user to DriverHome
 * instead. DriverRating posts the rating, then clears the saved ride-now keys and opens
 * NonCommHome or BookRide. onCreate must set the fields type, driver and paymentMethod before any
 * button is used.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Driver.DriverHome;
import com.evsabex.android.TaxiApplication.Driver.DriverLocationActivity;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationReached extends BackPressActivity {
	/**
	 * The rating dialog, built again each time it is shown; DriverRating dismisses it, so it must
	 * exist before a DriverRating task finishes.
	 */
	Dialog rankDialog;
	String waiting, type, paymentMethod;
	/**
	 * Starts at 3 to match the rating bar's initial setRating(3), so submitting without touching
	 * the bar sends "3.0".
	 */
	float ratings = 3;
	/** On a driver's phone (user role 3 or 5) the screen ends the driver's side of a ride now. */
	boolean driver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.destination_reached);
		BugSenseHandler.initAndStartSession(DestinationReached.this,
				Constant.BugSenseID);
		TextView title = (TextView) findViewById(R.id.txtheader);
		title.setText("Payment Options");
		int role = SaveSharedPreference.getUserRole(this);
		driver = role == 3 || role == 5;
		// Must come after driver is set, because the preference key it reads depends on the role.
		loadPref();
		Intent in = getIntent();

		// Reached from the splash screen the intent carries no ride data, so type, waiting and
		// fare are restored from the saved "COM_NOW_PASS_" keys instead (a driver's from the
		// "COM_NOW_DRIV_" keys). The extra is spelled "spalsh" and must match that spelling.
		if (in.hasExtra("spalsh") && driver) {
			DriverLocationActivity.restore(this);
			// With type forced to "now", the fare text below comes from the else branch, which
			// shows Constant.fare as it stands after restore.
			type = "now";
		} else if (in.hasExtra("spalsh")) {
			SharedPreferences pref = this.getSharedPreferences(
					"com.evsabex.android.TaxiApplication", MODE_PRIVATE);
			type = pref.getString("COM_NOW_PASS_TYPE", "");
			waiting = pref.getString("COM_NOW_PASS_NEW_WAITING", "");
			Constant.fare = pref.getString("COM_NOW_PASS_FARE", "");
			// 0 when no booking id was saved.
			Constant.bookingID = pref.getInt("COM_NOW_PASS_BOOKING_ID", 0);
			// The driver to rate and the company credited for a cash payment.
			Constant.driverid = pref.getString("COM_NOW_PASS_DRIVER_ID", "");
			Constant.companyUserid = pref.getString("COM_NOW_PASS_COMPANY_USER_ID", "");
		} else {
			type = in.getStringExtra("type"); // booking type
		}

		// A "new" ride shows the waiting amount as its fare and overwrites Constant.fare with it.
		if (type.equals("new")) {
			if (!in.hasExtra("spalsh")) {
				waiting = in.getStringExtra("waiting"); // waiting amount
			}
			// The output uses float formatting, so a stored "150" is shown as "150.0". A waiting
			// fare "On Actual Basis" (or none) is no number: it is paid on the meter (fare "0").
			String total_amnt;
			try {
				total_amnt = Float.parseFloat(waiting) + "";
				Constant.fare = total_amnt;
			} catch (RuntimeException e) {
				total_amnt = "On Actual Meter Basis";
				Constant.fare = "0";
			}
			((TextView) findViewById(R.id.textView1))
					.setText("Destination Reached Please Pay Amount "
							+ total_amnt
							+ " In Cash If not paid in advance");
			((Button) findViewById(R.id.Payment)).setText("Payment Method");
		} else {

			// "0" marks a meter-basis fare, the same value the catch above stores for a new ride.
			if (Constant.fare.equals("0")) {
				((TextView) findViewById(R.id.textView1))
						.setText("Destination Reached Please Pay Amount On Actual Meter Basis In Cash If not paid in advance");
				((Button) findViewById(R.id.Payment)).setText("Payment Method");

			} else {
				((TextView) findViewById(R.id.textView1))
						.setText("Destination Reached Please Pay Amount "
								+ Constant.fare
								+ " In Cash If not paid in advance");
				((Button) findViewById(R.id.Payment)).setText("Payment Method");
			}

		}
		// Until the driver is rated, a restart of a ride now comes back here (the splash's status "5").
		if (!driver && (type.equals("now") || type.equals("new"))) {
			// commit() writes synchronously, so the status is stored before the user can leave the
			// screen.
			getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE).edit()
					.putString("COM_NOW_PASS_RIDE_STATUS", "5").commit();
		}
		// for later type
		if (type.equals("later")) {
			findViewById(R.id.Payment).setVisibility(View.GONE);
			findViewById(R.id.newRequest).setVisibility(View.GONE);

			SharedPreferences pref = this.getSharedPreferences(
					"com.evsabex.android.TaxiApplication", MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("COM_PASS_RADIO_ID", "");
			editor.putString("COM_PASS_CMPNY_RADIO_ID", "");
			editor.putString("COM_PASS_DESTINATION", "");
			editor.putString("COM_PASS_PRICE", "");
			editor.putString("COM_PASS_DRIV_ID", "");
			editor.putString("COM_PASS_LAST_ALARM", "");
			editor.putString("COM_PASS_RIDE_STATUS", "");
			editor.putString("COM_PASS_FROM_LAT", "");
			editor.putString("COM_PASS_FROM_LNG", "");
			editor.putInt("COM_PASS_BOOK_ID", 0);

			editor.commit();
		}

		// for full day
		if (type.equals("full")) {
			findViewById(R.id.Payment).setVisibility(View.GONE);
			findViewById(R.id.newRequest).setVisibility(View.GONE);

			try {
				if (cd.isConnectingToInternet()) {
					SharedPreferences pref = this.getSharedPreferences(
							"com.evsabex.android.TaxiApplication", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("COM_PASS_MORE_DESTINATION", "");
					editor.putString("COM_PASS_MORE_ORIGIN", "");
					editor.putString("COM_PASS_MORE_NO_DAYS", "");
					editor.putString("COM_PASS_MORE_FARE", "");
					editor.putString("COM_PASS_MORE_DRIV_ID", "");
					editor.putInt("COM_PASS_MORE_BOOKING_ID", 0);
					editor.putString("COM_PASS_MORE_LAST_ALARM", "");
					editor.putString("COM_PASS_RIDE_MORE_STATUS", "");
					editor.putString("COM_PASS_TYPE", "");
					editor.putString("COM_PASS_MORE_CMPNY_RADIO_ID", "");
					editor.putString("COM_PASS_MORE_RETURN_DATE", "");
					editor.putString("COM_PASS_MORE_PICKUP_DATE", "");
					editor.putString("COM_PASS_MORE_RETURN_TIME", "");
					editor.putString("COM_PASS_MORE_RADIO_ID", "");
					editor.putString("COM_PASS_MORE_FROM_LAT", "");
					editor.putString("COM_PASS_MORE_FROM_LNG", "");
					editor.putString("COM_PASS_MORE_RIDE_STATUS", "");
					editor.commit();

					HashMap pairs = new HashMap();
					pairs.put("task", "updateRidecomplete");
					// Uses the passenger-side Constant.bookingID, not bookId(), whatever the role.
					pairs.put("bookId", Constant.bookingID + "");
					// Sent from a background thread: Android refuses the network on the main thread.
					HttpUtils.doPostInBackground(pairs, Constant.REGISTER_API, null);
				}
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// METER or cash, in any letter case, skips the server check. Any other method, including
		// the "" default, first needs the server to confirm payment.
		findViewById(R.id.newRequest).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.e("payme", paymentMethod);
						if (paymentMethod.equalsIgnoreCase("METER")
								|| paymentMethod.equalsIgnoreCase("cash")) {
							Intent in = new Intent(DestinationReached.this,
									FindLocation.class);
							in.putExtra("NewJourney", true);
							startActivity(in);
							finish();
						}

						else {
							try {
								if (cd.isConnectingToInternet()) {
									// Offline, the tap does nothing and shows no message.
									new CheckPaymentDoneOrNot().execute();
								}
							} catch (RejectedExecutionException e1) {
								e1.printStackTrace();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				});

		// cashPayment
		findViewById(R.id.Payment).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent in = new Intent(DestinationReached.this,
								PayCash.class);
						// The amount is passed as text; "0" means meter basis.
						in.putExtra("Result", Constant.fare + ""); // amount
						in.putExtra("type", "now"); // Type
						// Tells PayCash which side of the ride is paying.
						in.putExtra("who", driver ? "driver" : "passenger"); // status
						startActivity(in);
					}
				});

		findViewById(R.id.NoDuty).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A local copy of the field with the same value.
						String type = DestinationReached.this.type;
						// Scheduled and full-day rides go to rating without any payment check.
						if (type.equals("later") || type.equals("full")) {
							Exitwithranking();
						} else {
							if (paymentMethod.equalsIgnoreCase("METER")
									|| paymentMethod.equalsIgnoreCase("cash")) {
								Exitwithranking();
							}

							else {
								try {
									if (cd.isConnectingToInternet()) {
										HashMap map = new HashMap();
										map.put("task", "checkPaymentDone");
										// bookId() picks the driver's or the passenger's booking
										// id by role.
										map.put("bookId", bookId());
										new CheckPaymentDoneOrNotexit().execute(map);
									}

								} catch (RejectedExecutionException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}

							}

						}
					}
				});
	}

	// for Exit with ranking
	protected void Exitwithranking() {
		// A driver's phone leaves here, before the GPS change and the rating dialog.
		if (driverLeaves()) {
			return;
		}
		// Auto Turn off GPS
		try {
			// LOCATION_PROVIDERS_ALLOWED lists the enabled providers, so the toggle broadcast is
			// sent only while GPS is on; any failure here, such as a null list, is caught and the
			// dialog still opens.
			String provider = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (provider.contains("gps")) { // if gps is enabled
				final Intent poke = new Intent();
				poke.setClassName("com.android.settings",
						"com.android.settings.widget.SettingsAppWidgetProvider");
				poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
				poke.setData(Uri.parse("3")); // 3 = GPS toggle of the settings widget
				sendBroadcast(poke);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		rankDialog = new Dialog(this, R.style.FullHeightDialog);
		rankDialog.setContentView(R.layout.rank_dialog);
		rankDialog.setCancelable(true);
		RatingBar ratingBar = (RatingBar) rankDialog
				.findViewById(R.id.dialog_ratingbar);
		ratingBar.setRating(3);

		TextView text = (TextView) rankDialog
				.findViewById(R.id.rank_dialog_text1);
		text.setText("Rank Driver");

		Button updateButton = (Button) rankDialog
				.findViewById(R.id.rank_dialog_button);
		ratingBar
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						// Stored in the field so DriverRating sends the latest value.
						ratings = rating;
						TextView driRating = (TextView) rankDialog
								.findViewById(R.id.drivRanking);

						driRating.setText("Driver's Ranking is : " + ratings);

					}
				});
		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					if (cd.isConnectingToInternet()) {
						// Offline, the tap does nothing and the rating dialog stays open.
						new DriverRating().execute();
					}
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		rankDialog.show();
	}
	// end for ranking

	@Override
	public void onBackPressed() {
		// Leaving out super.onBackPressed() blocks the back key, so the user can leave only
		// through the buttons.
		Toast.makeText(DestinationReached.this,
				"CHOOSE OPTIONS AVAILABLE ON PAYMENT SCREEN", Toast.LENGTH_LONG).show();
	}

	/**
	 * NOTE: Class check if payment done or not for New Ride exit Without payment
	 * Gives Reminder
	 */
	private class CheckPaymentDoneOrNotexit extends
			AsyncTask<HashMap, Void, String> {
		Dialog dialog;

		/**
		 * Before starting background thread show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new Dialog(DestinationReached.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

		}

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(HashMap... args) {
			String result = null;
			try {

				String url = Constant.REGISTER_API;

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);

				HttpParams httpParams = new BasicHttpParams();
				try {
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					for (Iterator keys = args[0].keySet().iterator(); keys
							.hasNext();) {
						String key = (String) keys.next();
						String value = (String) args[0].get(key);
						nameValuePairs.add(new BasicNameValuePair(key, value));
					}
					// If encoding fails, the request is still sent, but without a body.
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (Exception e) {
					e.printStackTrace();
				}
				HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
				httpPost.setParams(httpParams);
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity httpEntity = response.getEntity();
				InputStream is;
				is = httpEntity.getContent();
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, "iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();

					return result;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null or non-JSON result makes onPostExecute end in one of its catches, so only the
			// wait dialog closes.
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jObj = new JSONObject(result);
				// optInt gives 0 when status is missing or not numeric, so such a reply counts as
				// unpaid; a string "1" still parses to 1.
				int status = jObj.optInt("status");
				if (status == 1) {
					dialog.dismiss();
					if (driverLeaves()) {
						// The finally block still dismisses the wait dialog on this early return.
						return;
					}
					rankDialog = new Dialog(DestinationReached.this,
							R.style.FullHeightDialog);
					rankDialog.setContentView(R.layout.rank_dialog);
					rankDialog.setCancelable(true);
					RatingBar ratingBar = (RatingBar) rankDialog
							.findViewById(R.id.dialog_ratingbar);
					ratingBar.setRating(3);

					TextView text = (TextView) rankDialog
							.findViewById(R.id.rank_dialog_text1);
					text.setText("Rank Driver");

					Button updateButton = (Button) rankDialog
							.findViewById(R.id.rank_dialog_button);
					ratingBar
							.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

								@Override
								public void onRatingChanged(RatingBar ratingBar,
										float rating, boolean fromUser) {
									ratings = rating;
									TextView driRating = (TextView) rankDialog
											.findViewById(R.id.drivRanking);

									driRating
											.setText("Driver's Ranking is : "
													+ ratings);

								}
							});
					updateButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Unlike the button in Exitwithranking, this one starts the task
							// without a connectivity check.
							new DriverRating().execute();

						}
					});
					rankDialog.show();

				} else {
					dialog.dismiss();
					Toast.makeText(
							DestinationReached.this,
							"Please pay the amount to Driver Before Exit the Application",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs after every branch. It covers the exception paths, where no earlier dismiss
				// ran.
				dialog.dismiss();
			}
		}
	}

	/**
	 * NOTE: Class check if payment done or not for New Ride
	 */
	private class CheckPaymentDoneOrNot extends AsyncTask<Void, Void, String> {
		Dialog dialog;
		String res;

		/**
		 * Before starting background thread show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new Dialog(DestinationReached.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

		}

		@Override
		protected String doInBackground(Void... arg0) {
			HashMap map = new HashMap();
			map.put("task", "checkPaymentDone");
			map.put("bookId", bookId());
			res = HttpUtils.doPost(map, Constant.REGISTER_API);
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject jObj = new JSONObject(result);
				int status = jObj.optInt("status");
				if (status == 1) {
					dialog.dismiss();

					Intent in = new Intent(DestinationReached.this,
							FindLocation.class);
					in.putExtra("NewJourney", true);
					startActivity(in);
					finish();
				} else {
					dialog.dismiss();
					Toast.makeText(
							DestinationReached.this,
							"Please pay the amount to Driver Before New Journey Starts",
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dialog.dismiss();
			}
		}
	}

	/**
	 * NOTE: Class driver rating from Passenger
	 */
	public class DriverRating extends AsyncTask<String, String, String> {
		Dialog dialog;
		String res = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new Dialog(DestinationReached.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

		}

		@Override
		protected String doInBackground(String... arg0) {
			HashMap map = new HashMap();
			map.put("task", "driverRating");
			map.put("driverId", Constant.driverid);
			// The float becomes text; for example, a 4.5-star rating is sent as "4.5".
			map.put("rate", ratings + "");
			res = HttpUtils.doPost(map, Constant.REGISTER_API);
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			// Both dialogs close before the reply is read. A failed or unparsable reply leaves the
			// user on this screen with no message.
			rankDialog.dismiss();
			dialog.dismiss();
			try {
				JSONObject jObj = new JSONObject(result);
				// optString turns a numeric status 1 into "1", so both forms pass the check.
				String status = jObj.optString("status");
				if (status.equals("1")) {
					Toast.makeText(DestinationReached.this,
							"Rated Successfully", Toast.LENGTH_SHORT).show();
					int companytype = SaveSharedPreference
							.getCompanyType(DestinationReached.this);
					// open book ride page after rating done

					SharedPreferences pref = DestinationReached.this
							.getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					// Blanks the ride-now keys, including the "5" status that onCreate wrote, so a
					// restart no longer returns to this screen.
					editor.putInt("COM_NOW_PASS_BOOKING_ID", 0);
					editor.putInt("COM_NOW_PASS_PASS_FARE", 0);
					editor.putInt("COM_NOW_PASS_BASIC_FARE", 0);
					editor.putInt("COM_NOW_PASS_PASS_PRICE", 0);
					editor.putString("COM_NOW_PASS_RADIO_ID", "");
					editor.putString("COM_NOW_PASS_COMPANY_RAD_ID", "");
					editor.putString("COM_NOW_PASS_FROM_LAT", "");
					editor.putString("COM_NOW_PASS_FROM_LNG", "");
					editor.putString("COM_NOW_PASS_TYPE", "");
					editor.putString("COM_NOW_PASS_RIDE_STATUS", "");
					editor.putString("COM_NOW_PASS_NEW_WAITING", "");
					editor.commit();

					// Company type 2 opens NonCommHome, and every other type opens BookRide.
					// CLEAR_TOP with SINGLE_TOP reuses an existing instance and drops the
					// activities above it.
					if (companytype == 2) {
						Intent in = new Intent(DestinationReached.this,
								NonCommHome.class);
						in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(in);
						finish();
					} else {
						Intent in = new Intent(DestinationReached.this,
								BookRide.class);
						in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(in);
						finish();
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** The ride's booking id: the driver's own on a driver's phone, else the passenger's. */
	private String bookId() {
		// The driver's id is already a string, while the passenger's int is turned into text; for
		// example, 42 becomes "42".
		return driver ? Constant.bookingid : Constant.bookingID + "";
	}

	/**
	 * On a driver's phone the ride ends with no rating (that is the passenger's): the driver's ride
	 * status is cleared and DriverHome opens. Returns false on a passenger's phone.
	 */
	private boolean driverLeaves() {
		if (!driver) {
			return false;
		}
		// Blanking the driver's ride status stops a restart from returning to this ride.
		getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE).edit()
				.putString("COM_NOW_DRIV_RIDE_STATUS", "").commit();
		Intent in = new Intent(this, DriverHome.class);
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(in);
		finish();
		return true;
	}

	/**
	 * Falls back to "" when no payment method was saved, so newRequest and NoDuty take the
	 * server-check path. A driver's phone keeps it as BookingRequest stores it.
	 */
	private void loadPref() {
		SharedPreferences pref = this.getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
		// The key depends on driver, so this must run after driver is set in onCreate.
		paymentMethod = pref.getString(driver ? "payment_type" : "payment_method", "");
	}
}

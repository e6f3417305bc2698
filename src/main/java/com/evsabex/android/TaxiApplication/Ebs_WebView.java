/*
 * Loads a hosted payment page in a WebView, filling the query string with billing details from the
 * launching intent, and watches finished page loads for the success response URL. When that URL
 * appears, the code takes the payment id from it. The intent's "type" extra ("now", "later" or
 * "full") then picks one of three background tasks that post the payment to Constant.REGISTER_API.
 * Each task shows a wait dialog that cannot be cancelled, posts off the main thread, reads
 * "status" from the JSON reply to choose the next screen, and then dismisses the dialog. The
 * shared fields link the steps: onCreate fills the billing fields, onPageFinished sets
 * payment_master_id, and the tasks read both later.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

public class Ebs_WebView extends Activity {

	/**
	 * Set from intent extras in onCreate according to "type": who is read only for "now", Result
	 * only for "later" and "full", and selecteditem only for "full". payment_master_id is set
	 * later from the success URL.
	 */
	String strcountry, strState, strCity, strAddress, strZip, strMob,
			strEmail, strName, payment_master_id, Result, price, selecteditem,who;

	ConnectionDetector cd;

	/**
	 * Holds the last success URL that started a task. It starts empty, so the first success URL
	 * always differs from it.
	 */
	String urlnew = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ebs__web_view);
		BugSenseHandler.initAndStartSession(this,
				"YOUR_BUGSENSE_API_KEY");

		cd = new ConnectionDetector(this);

		Intent in = getIntent();
		if (in != null) {
			String type = in.getStringExtra("type");

			// The three type blocks read the same billing extras. "now" adds who but not Result,
			// and "full" also reads selectedItem; any other or missing type leaves every field
			// null.
			if (type != null && type.equals("now")) {

				strName = getIntent().getStringExtra("name");
				strAddress = getIntent().getStringExtra("address");
				strCity = getIntent().getStringExtra("city");
				strState = getIntent().getStringExtra("state");
				strZip = getIntent().getStringExtra("postal_code");
				strcountry = getIntent().getStringExtra("country");
				strMob = getIntent().getStringExtra("phone");
				strEmail = getIntent().getStringExtra("email");
				price = getIntent().getStringExtra("price");
				who = getIntent().getStringExtra("who");
				
			}

			if (type != null && type.equals("later")) {

				strName = getIntent().getStringExtra("name");
				strAddress = getIntent().getStringExtra("address");
				strCity = getIntent().getStringExtra("city");
				strState = getIntent().getStringExtra("state");
				strZip = getIntent().getStringExtra("postal_code");
				strcountry = getIntent().getStringExtra("country");
				strMob = getIntent().getStringExtra("phone");
				strEmail = getIntent().getStringExtra("email");
				Result = getIntent().getStringExtra("Result");
				price = getIntent().getStringExtra("price");
			}

			if (type != null && type.equals("full")) {

				strName = getIntent().getStringExtra("name");
				strAddress = getIntent().getStringExtra("address");
				strCity = getIntent().getStringExtra("city");
				strState = getIntent().getStringExtra("state");
				strZip = getIntent().getStringExtra("postal_code");
				strcountry = getIntent().getStringExtra("country");
				strMob = getIntent().getStringExtra("phone");
				strEmail = getIntent().getStringExtra("email");
				Result = getIntent().getStringExtra("Result");
				price = getIntent().getStringExtra("price");
				selecteditem = getIntent().getStringExtra("selectedItem");
			}
		}

		try {
			WebView webView = (WebView) findViewById(R.id.webview1);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

			// Values are joined in as they are, so a null field becomes the text "null" through
			// Java string concatenation.
			String url = "https://payments.example/ebs/secure.php?amount=" + price + "&phone="
					+ strMob + "&email=" + strEmail + "&address=" + strAddress
					+ "&description=description&postal_code=" + strZip
					+ "&name=" + strName + "&state=" + strState + "&country="
					+ strcountry + "&city=" + strCity
					+ "&mode=TEST&book_ride_id="
					+ Constant.bookingid;

			webView.loadUrl(url);

			webView.setWebViewClient(new WebViewClient() {

				// Returning true after loading the URL in this same view keeps every followed link
				// inside this WebView instead of passing it to another app.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;

				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {

					System.out.println(failingUrl);
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}

				@Override
				public void onPageFinished(WebView view, String url) {

					Log.e("URL", url);

					// Only this success response prefix triggers a post; every other finished page
					// is just logged.
					if (url.contains("https://payments.example/ebs/response.php?action=success&payment_master_id")) {

						// the payment id is the value after the last '='
						int lastindex = url.lastIndexOf("=");
						// Example: for ".../response.php?action=success&payment_master_id=4711"
						// the last '=' sits just before 4711, so payment_master_id becomes "4711".
						payment_master_id = url.substring(lastindex + 1,
								url.length());

						Intent in = getIntent();
						if (in != null) {
							String type = in.getStringExtra("type");

							if (type != null && type.equals("now")) {

								// urlnew is updated only after execute() returns and only when
								// online. If the page finishes again with the same URL, nothing is
								// posted twice. While offline nothing is posted and urlnew stays
								// as it was, so a later load of the same URL can still post.
								if (!urlnew.equals(url)) {

									try {
										if (cd.isConnectingToInternet()) {

											// execute() can throw RejectedExecutionException; it
											// is caught here before urlnew is assigned, so the URL
											// still counts as unposted.
											new sendRequsetNow().execute();
											urlnew = url;
										}
									} catch (RejectedExecutionException e) {

										e.printStackTrace();
									} catch (Exception e) {

										e.printStackTrace();
									}
								}
							}

							if (type != null && type.equals("later")) {

								if (!urlnew.equals(url)) {

									try {
										if (cd.isConnectingToInternet()) {

											new sendRequset_later().execute();
											urlnew = url;
										}
									} catch (RejectedExecutionException e) {

										e.printStackTrace();

									} catch (Exception e) {

										e.printStackTrace();
									}
								}

							}

							if (type != null && type.equals("full")) {

								if (!urlnew.equals(url)) {

									try {
										if (cd.isConnectingToInternet()) {

											new sendRequset_full().execute();
											urlnew = url;
										}
									} catch (RejectedExecutionException e) {

										e.printStackTrace();
									} catch (Exception e) {

										e.printStackTrace();
									}
								}

							}
						}
					}
				}

				@Override
				public void onReceivedSslError(WebView view,
						final SslErrorHandler handler, SslError error) {

					// The dialog offers only a cancel button, which calls handler.cancel() so the
					// page that raised the certificate error does not load.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							Ebs_WebView.this);
					builder.setMessage("SSL Warning ");
					builder.setNegativeButton("cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									handler.cancel();

								}
							});

					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			});

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Task for "now": posts paymentMasterUpdateBookId to link payment_master_id to a booking id.
	 * Then it opens DestinationReached on a nonzero status or PayCash on status 0.
	 */
	private class sendRequsetNow extends AsyncTask<Void, Void, String> {

		Dialog dialog;

		String str = "";

		@Override
		protected void onPreExecute() {

			dialog = new Dialog(Ebs_WebView.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {

			HashMap<String, String> pairs = new HashMap<String, String>();

			pairs.put("task", "paymentMasterUpdateBookId");
		
			// who comes only from the "now" extras. "driver" sends Constant.bookingid, and any
			// other value sends Constant.bookingID.
			if (who.equals("driver")) {

				pairs.put("bookId", "" + Constant.bookingid);

			} else {

				pairs.put("bookId", "" + Constant.bookingID);

			}
			pairs.put("payment_master_id", payment_master_id);

			str = HttpUtils.doPost(pairs, Constant.REGISTER_API);

			// A linked payment completes the ride here, off the main thread, before the next screen opens.
			PayCash.completeRide(str, pairs.get("bookId"));
			return str;
		}

		@Override
		protected void onPostExecute(String result) {

			try {

				// optInt gives 0 when "status" is absent or not numeric, so such a reply takes the
				// PayCash branch. A reply that is not JSON throws, is caught below, and opens no
				// screen.
				int status = new JSONObject(result).optInt("status");
				// Any nonzero status counts as paid here, while the "full" and "later" tasks need
				// exactly 1.
				if (status != 0) {

					dialog.dismiss();

					Toast.makeText(Ebs_WebView.this,
							"Successfully Amount Paid", Toast.LENGTH_SHORT)
							.show();
					if (who.equals("driver")) {

						Intent in = new Intent(Ebs_WebView.this,
								DestinationReached.class);
						in.putExtra("type", "now");
						startActivity(in);
						finish();

					} else {

						Intent in = new Intent(Ebs_WebView.this,
								DestinationReached.class);
						in.putExtra("type", "now");
						startActivity(in);
						finish();
					}

				} else {

					// On status 0 the price is handed to PayCash under the "Result" key, together
					// with who and type "now".
					if (who.equals("driver")) {

						Intent in = new Intent(Ebs_WebView.this,
								PayCash.class);
						in.putExtra("type", "now");
						in.putExtra("Result", price);
						in.putExtra("who", who);
						startActivity(in);

						finish();
					} else {

						Intent in = new Intent(Ebs_WebView.this,
								PayCash.class);
						in.putExtra("type", "now");
						in.putExtra("Result", price);
						in.putExtra("who", who);
						startActivity(in);

						finish();
					}
				}
			} catch (RejectedExecutionException e) {

				e.printStackTrace();
			} catch (JSONException e) {

				e.printStackTrace();
			} catch (Exception e) {

				e.printStackTrace();
			}

			// Runs after the try so the dialog also closes when parsing fails and no screen is
			// started.
			dialog.dismiss();

		}
	}

	/**
	 * Task for "full": adds notify 12, the saved user id as passId, the payment id, the passenger
	 * name and type "ebs" to the Result JSON. It posts that JSON as "details" under task
	 * morethanDayNotification.
	 */
	private class sendRequset_full extends AsyncTask<String, String, String> {

		Dialog dialog;
		String str = "";

		@Override
		protected void onPreExecute() {

			dialog = new Dialog(Ebs_WebView.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.wait_dialog);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String res = "";
			try {
				// If Result is null or not valid JSON, the exception is caught, str stays "" and
				// "details" is posted empty.
				JSONObject selectedData = new JSONObject(Result);
				selectedData.put("notify", 12);
				selectedData.put(
						"passId",
						""
								+ SaveSharedPreference
										.getUserId(Ebs_WebView.this));
				selectedData.put("payment_master_id", payment_master_id);
				selectedData.put("passengerName", "" + strName);
				selectedData.put("type", "ebs");
				str = selectedData.toString();
			} catch (JSONException e) {

				e.printStackTrace();
			}

			try {
				// Connectivity is checked again on the worker thread. When offline, res stays "",
				// the parse in onPostExecute fails, and only the dialog is dismissed before
				// finish().
				if (cd.isConnectingToInternet()) {

					HashMap<String, String> pair = new HashMap<String, String>();
					pair.put("task", "morethanDayNotification");
					pair.put("details", "" + str);
					res = HttpUtils.doPost(pair, Constant.REGISTER_API);
					// Called with the raw reply and the original Result string, inside the same
					// try, so any exception it throws is caught and the reply is still returned.
					PayCash.creditCompany(res, Result);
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

			dialog.dismiss();
			try {
				// Only a status of exactly 1 counts as success; a missing or other status takes
				// the declined branch.
				if (new JSONObject(result).optInt("status") == 1) {

					int companytype = SaveSharedPreference
							.getCompanyType(Ebs_WebView.this);

					Intent in = null;
					// Company type 2 opens NonCommHome and any other type opens BookRide. On
					// success CLEAR_TOP|SINGLE_TOP bring an existing instance forward and drop the
					// screens above it; the declined branch starts the screen without flags.
					if (companytype == 2) {

						in = new Intent(Ebs_WebView.this, NonCommHome.class);
					} else {

						in = new Intent(Ebs_WebView.this, BookRide.class);
					}
					in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(in);
					Toast.makeText(Ebs_WebView.this,
							"Successfully sent request", Toast.LENGTH_SHORT)
							.show();

					if (dialog != null) {
						dialog.dismiss();
					}
					finish();

				} else {

					int companytype = SaveSharedPreference
							.getCompanyType(Ebs_WebView.this);

					Intent in = null;
					if (companytype == 2) {

						in = new Intent(Ebs_WebView.this, NonCommHome.class);
					} else {

						in = new Intent(Ebs_WebView.this, BookRide.class);
					}
					startActivity(in);
					Toast.makeText(Ebs_WebView.this,
							"Failed to sent request as payment declined",
							Toast.LENGTH_SHORT).show();

					if (dialog != null) {
						dialog.dismiss();
					}

				}
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// finish() runs on every path, including parse failure, so this screen never stays
			// open after the "full" task ends.
			finish();

		}
	}

	/**
	 * Task for "later": like the "full" task but without notify or passId. It posts the enriched
	 * Result JSON as "details" under task BookLaterRequest.
	 */
	private class sendRequset_later extends AsyncTask<Void, Void, String> {

		Dialog dialog;
		String str = "";

		@Override
		protected void onPreExecute() {

			dialog = new Dialog(Ebs_WebView.this);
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
				JSONObject jobj = new JSONObject(Result);

				jobj.put("payment_master_id", payment_master_id);
				jobj.put("passengerName", "" + strName);
				jobj.put("type", "ebs");

				str = jobj.toString();
			} catch (JSONException e) {

				e.printStackTrace();
			}

			String res = "";

			try {
				if (cd.isConnectingToInternet()) {

					HashMap<String, String> pair = new HashMap<String, String>();
					pair.put("task", "BookLaterRequest");
					pair.put("details", "" + str);

					res = HttpUtils.doPost(pair, Constant.REGISTER_API);
					PayCash.creditCompany(res, Result);

					System.out.println(res);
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

				// Only the success branch calls finish(). On a declined status or a parse failure
				// the home screen is started or nothing happens, and this activity is left in
				// place.
				if (new JSONObject(result).optInt("status") == 1) {

					Toast.makeText(getApplicationContext(), "success",
							Toast.LENGTH_SHORT).show();

					int companytype = SaveSharedPreference
							.getCompanyType(Ebs_WebView.this);

					Intent in = null;
					if (companytype == 2) {

						in = new Intent(Ebs_WebView.this, NonCommHome.class);
					} else {

						in = new Intent(Ebs_WebView.this, BookRide.class);
					}
					in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(in);
					dialog.dismiss();
					finish();
				} else {

					int companytype = SaveSharedPreference
							.getCompanyType(Ebs_WebView.this);

					Intent in = null;
					if (companytype == 2) {

						in = new Intent(Ebs_WebView.this, NonCommHome.class);
					} else {

						in = new Intent(Ebs_WebView.this, BookRide.class);
					}
					startActivity(in);
					Toast.makeText(Ebs_WebView.this,
							"Failed to sent request as payment declined",
							Toast.LENGTH_SHORT).show();

					if (dialog != null) {
						dialog.dismiss();
					}

				}
				if (dialog != null) {
					dialog.dismiss();
				}
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Closes the wait dialog on every path, including exceptions caught above.
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}

/*
 * Takes a payment amount from the launching intent, fetches the passenger's name and email from
 * the profile API in the background, and then loads a web payment page that carries those values.
 * A WebViewClient keeps every navigation inside the web view and shows a progress dialog for each
 * load. It also watches for the success page, takes the payment id from that page's URL, and,
 * depending on the intent's "type" extra ("now", "later" or "full"), starts one of three
 * AsyncTasks that post the result to the server and route to the next screen. The fields filled in
 * onCreate and by the profile task are shared state that those tasks read later. Because the page
 * loads only in the profile task's onPostExecute, the profile fetch has already run before any
 * success page can appear.
 */
package com.evsabex.android.TaxiApplication;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPal extends BackPressActivity {


    /**
     * A single progress dialog is shown at start and again on each overridden navigation, and
     * dismissed in onPageFinished.
     */
    ProgressDialog pd;
    /**
     * Result holds the booking JSON for the "later" and "full" flows. who picks which booking id
     * the "now" flow sends, and payment_master_id is filled from the success URL.
     */
    String payment_master_id, Result, selecteditem, who;
    String Emailid, price, PassName;
    /**
     * Holds the success URL whose request has already been started; onPageFinished compares
     * against it so one success page starts only one request.
     */
    String urlnew = "";


    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_pal);
        BugSenseHandler.initAndStartSession(PayPal.this, "BUGSENSE_API_KEY");

        // permitAll lifts every StrictMode thread check for this thread, so main-thread disk or
        // network access is not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        pd = new ProgressDialog(PayPal.this);
        pd.setMessage("Loading...");
        pd.setCanceledOnTouchOutside(false);
        // Shown before anything loads; it stays up until the first onPageFinished dismisses it.
        pd.show();


        // For "now", the amount arrives under "Result" and the payer role under "who". For "later"
        // and "full", "Result" is the booking JSON and the amount is under "price". A missing or
        // other type leaves all of these null.
        Intent in = getIntent();
        if (in != null) {
            String type = in.getStringExtra("type");

            if (type != null && type.equals("now")) {
                price = getIntent().getStringExtra("Result");
                who = getIntent().getStringExtra("who");
            }
            if (type != null && type.equals("later")) {
                Result = getIntent().getStringExtra("Result");
                price = getIntent().getStringExtra("price");
            }
            if (type != null && type.equals("full")) {
                Result = getIntent().getStringExtra("Result");
                price = getIntent().getStringExtra("price");
                selecteditem = getIntent().getStringExtra("selectedItem");
            }
        }

        final WebView webView = (WebView) findViewById(R.id.webPaypal);
        // The payer's details are asked off the main thread; the page opens with them.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The profile lookup is keyed by the stored user name and the user role (sent as a
                // string).
                HashMap<String, String> pairs = new HashMap<String, String>();
                pairs.put("task", "passengerProfile");
                pairs.put("autogen_email_id", SaveSharedPreference.getUserName(PayPal.this));
                pairs.put("userType", "" + SaveSharedPreference.getUserRole(PayPal.this));
                try {
                    // getJSONObject and getString throw when "fields" or a key is absent; the
                    // catch below then leaves PassName and Emailid unchanged, null on first use.
                    String res = HttpUtils.doPost(pairs, Constant.REGISTER_API);
                    JSONObject profile = new JSONObject(res);
                    JSONObject fields = profile.getJSONObject("fields");

                    PassName = fields.getString("user_name");
                    Emailid = fields.getString("autogen_email_id");

                } catch (RejectedExecutionException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }

                // The URL is built even after a failed lookup; Java concatenation turns a null
                // field into the text "null". With price "25", product_amount is 25, quantity is
                // fixed at 1 and the currency at USD.
                return "https://payments.example/paypal_new/paypal.php?cmd=_cart&payer_email="
                        + Emailid
                        + "&product_quantity=1&product_name=Taxi Booking&sandbox=1&action=process&book_ride_id="+Constant.bookingid+"&product_amount="+price+"&currency_code=USD&payer_fname="
                        + PassName;
            }

            @Override
            protected void onPostExecute(String url) {
                // onPostExecute runs on the main thread, so the first page load starts here.
                webView.loadUrl(url);
            }
        }.execute();

        // The payment page needs scripts and may open windows by itself, so both are enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new WebViewClient() {
            // Loading each URL in this same view and returning true keeps the whole payment flow
            // inside the app. The progress dialog reappears for every hop.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                pd.show();

                return true;
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           final SslErrorHandler handler, SslError error) {

                // The dialog's only button calls handler.cancel(), which stops the load of the
                // page that raised the SSL error.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        PayPal.this);
                builder.setMessage("SSL Warning ");
                builder.setNegativeButton("cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Every finished page hides the progress dialog, whether or not it is the success
                // page.
                if (pd.isShowing()) {
                    pd.dismiss();
                }
                // once for each success page, however often the web view reports it finished
                if (url
                        .contains("https://payments.example/paypal_new/paypal.php?action=success&payment_master_id")
                        && !urlnew.equals(url)) {
                    // the payment id is the value after the last '=' of the success url
                    int lastindex = url.lastIndexOf("=");
                    // Example: a URL ending in "payment_master_id=ABC123" gives lastIndexOf('=')
                    // at the last '=' and a substring of "ABC123".
                    payment_master_id = url.substring(lastindex + 1,
                            url.length());

                    // The type is read again from the same launching intent, so it matches the
                    // value used in onCreate.
                    Intent in = getIntent();
                    if (in != null) {
                        String type = in.getStringExtra("type");

                        if (type != null && type.equals("now")) {
                            try {
                                // urlnew is set only after the task starts. When this check fails,
                                // a later finish of the same success URL can still start the
                                // request.
                                if (cd.isConnectingToInternet()) {

                                    new sendRequsetNow().execute();

                                    urlnew = url;
                                }

                            } catch (RejectedExecutionException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }

                        if (type != null && type.equals("later")) {
                            try {
                                if (cd.isConnectingToInternet()) {

                                    new sendRequset().execute();
                                    urlnew = url;
                                }


                            } catch (RejectedExecutionException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (type != null && type.equals("full")) {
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
        });

    }


    /**
     * The "now" flow: posts the amount paid with the passenger's name and email, then opens
     * DestinationReached on a non-zero status.
     */
    private class sendRequsetNow extends AsyncTask<Void, Void, String> {
        String str = "";
        Dialog dialog;

        @Override
        protected void onPreExecute() {
            // The wait dialog cannot be cancelled or touched away, so the screen is blocked until
            // onPostExecute dismisses it.
            dialog = new Dialog(PayPal.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.wait_dialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            HashMap<String, String> pair = new HashMap<String, String>();
            pair.put("task", "cashPaymentAddAmount");
            pair.put("passengerName", PassName);

            pair.put("passengerEmail", Emailid);
            // A "driver" payer sends Constant.bookingid; any other value sends Constant.bookingID.
            if (who.equals("driver")) {

                pair.put("bookId", "" + Constant.bookingid);
            } else {

                pair.put("bookId", "" + Constant.bookingID);
            }

            // Prefixing "" makes a null price go out as the text "null" rather than a null map
            // value.
            pair.put("Price", "" + price);
            str = HttpUtils.doPost(pair, Constant.REGISTER_API);
            // Once paid, the ride is completed here, off the main thread, before the next screen opens.
            PayCash.completeRide(str, pair.get("bookId"));
            return str;
        }

        protected void onPostExecute(String result) {


            try {
                // optInt returns 0 when "status" is missing or not numeric, so only a present
                // non-zero status counts as success. Otherwise the user stays here and only the
                // wait dialog closes.
                JSONObject mObj = new JSONObject(result);
                int status = mObj.optInt("status");
                if (status != 0) {

                    dialog.dismiss();


                    Toast.makeText(PayPal.this, "Successfully Amount Paid", Toast.LENGTH_SHORT).show();

                    // Every branch opens DestinationReached with type "now". For "driver" that is
                    // the only extra; otherwise price is passed as "Result" along with who.
                    if (who.equals("driver")) {

                        Intent in = new Intent(PayPal.this, DestinationReached.class);
                        in.putExtra("type", "now");
                        startActivity(in);
                        finish();

                    } else if (who.equals("driver")) {
                        Intent in = new Intent(PayPal.this, DestinationReached.class);
                        in.putExtra("type", "now");
                        in.putExtra("Result", price);
                        in.putExtra("who", who);
                        startActivity(in);
                        finish();
                    } else {
                        Intent in = new Intent(PayPal.this, DestinationReached.class);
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
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Runs on every path, including a zero status and a JSON parse failure, so the wait
            // dialog never stays open.
            dialog.dismiss();
        }
    }

    /**
     * The "full" flow: adds the payment to the booking JSON, posts it as a
     * morethanDayNotification, and returns to the home screen whatever the outcome.
     */
    private class sendRequset_full extends AsyncTask<String, String, String> {
        String str = "";
        Dialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new Dialog(PayPal.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.wait_dialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // If Result is null or not valid JSON, the exception is caught, str stays "" and
                // the request still goes out with empty details.
                JSONObject mObselectedData = new JSONObject(Result);
                // Besides the payment id, notify 12, the passenger id and type "paypal" are added
                // here; the "later" flow adds only the id, an empty passengerName and the type.
                mObselectedData.put("notify", 12);
                mObselectedData.put("passId", ""
                        + SaveSharedPreference.getUserId(PayPal.this));
                mObselectedData.put("payment_master_id", payment_master_id);
                mObselectedData.put("passengerName", "");
                mObselectedData.put("type", "paypal");

                str = mObselectedData.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
            HashMap<String, String> pair = new HashMap<String, String>();
            pair.put("task", "morethanDayNotification");
            pair.put("details", "" + str);
            String res = HttpUtils.doPost(pair, Constant.REGISTER_API);
            PayCash.creditCompany(res, Result);
            return res;
        }

        protected void onPostExecute(String result) {
            dialog.dismiss();
            try {
                // Here only a status of exactly 1 counts as success; a missing status reads as 0
                // and takes the failure branch.
                JSONObject mObj = new JSONObject(result);
                int status = mObj.optInt("status");

                if (status == 1) {

                    // Company type 2 goes to NonCommHome; any other value goes to BookRide.
                    int companytype = SaveSharedPreference
                            .getCompanyType(PayPal.this);
                    Intent in;
                    if (companytype == 2) {
                        in = new Intent(PayPal.this, NonCommHome.class);
                    } else {
                        in = new Intent(PayPal.this, BookRide.class);
                    }


                        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target
                        // screen and drops the activities above it.
                        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);




                    startActivity(in);
                    Toast.makeText(PayPal.this, "Successfully sent request",
                            Toast.LENGTH_SHORT).show();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    PayPal.this.finish();

                } else {

                    // The failure path opens the same home screen without those flags and shows a
                    // failure toast.
                    int companytype = SaveSharedPreference
                            .getCompanyType(PayPal.this);
                    Intent in;

                    if (companytype == 2) {
                        in = new Intent(PayPal.this, NonCommHome.class);
                    } else {
                        in = new Intent(PayPal.this, BookRide.class);
                    }
                    startActivity(in);
                    Toast.makeText(PayPal.this, "Failed to sent request",
                            Toast.LENGTH_SHORT).show();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                }
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // PayPal is finished on every path, including failures and parse errors, so this flow
            // always leaves the payment screen.
            PayPal.this.finish();
        }
    }

    /**
     * The "later" flow: adds the payment id to the booking JSON, posts a BookLaterRequest, and
     * routes home by company type.
     */
    private class sendRequset extends AsyncTask<Void, Void, String> {
        String str = "";
        Dialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new Dialog(PayPal.this);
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
                // A null or malformed Result is caught here, so the request is sent with str left
                // as "".
                JSONObject mObselectedData = new JSONObject(Result);
                mObselectedData.put("payment_master_id", payment_master_id);
                mObselectedData.put("passengerName", "");
                mObselectedData.put("type", "paypal");
                str = mObselectedData.toString();

            } catch (JSONException e) {

                e.printStackTrace();
            }

            HashMap<String, String> pair = new HashMap<String, String>();
            pair.put("task", "BookLaterRequest");
            pair.put("details", "" + str);
            String res = HttpUtils.doPost(pair, Constant.REGISTER_API);
            PayCash.creditCompany(res, Result);
            System.out.println(res);
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject mObj = new JSONObject(result);
                int status = mObj.optInt("status");

                // On success the home screen opens with CLEAR_TOP and SINGLE_TOP and PayPal
                // finishes.
                if (status == 1) {
                    Toast.makeText(getApplicationContext(), "success", Toast.LENGTH_SHORT).show();

                    int companytype = SaveSharedPreference
                            .getCompanyType(PayPal.this);
                    Intent in;
                    if (companytype == 2) {
                        in = new Intent(PayPal.this, NonCommHome.class);
                    } else {
                        in = new Intent(PayPal.this, BookRide.class);
                    }
                    in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(in);
                    dialog.dismiss();
                    PayPal.this.finish();

                } else {
                    // Unlike the success branch, this branch does not finish PayPal, so it stays
                    // on the back stack under the home screen.
                    int companytype = SaveSharedPreference
                            .getCompanyType(PayPal.this);
                    Intent in;
                    if (companytype == 2) {
                        in = new Intent(PayPal.this, NonCommHome.class);
                    } else {
                        in = new Intent(PayPal.this, BookRide.class);
                    }

                    startActivity(in);
                    Toast.makeText(PayPal.this, "Failed to sent request",
                            Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Covers the paths that throw before either branch dismisses the dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}

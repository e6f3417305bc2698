/*
 * Shows a full-day advance booking built from the "details" journey JSON and the first entry of
 * the "passdetails" JSON array, with the return date and time visible. When opened with type
 * "GCM", it first deletes every stored TaxiDb row whose column 3 text equals the "ids" extra.
 * jsonParser fills the display model and also sets passID, vehicleID, payment_master_id and
 * bookId, which the notify task sends later. jsonParser therefore has to run before Continue can
 * start notify. Once notify finishes both posts, the screen returns to CompanyHomeScreen and
 * closes.
 */
package com.evsabex.android.TaxiApplication.Company;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.ImageLoader;
import com.evsabex.android.TaxiApplication.Util.TaxiDb;
import com.evsabex.android.TaxiApplication.model.JourneyDetails;
import com.evsabex.httputil.HttpUtils;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullDayBookLaterRequest extends BackPressActivity
{
	/**
	 * msg holds the journey JSON; notify rewrites it with bookId and a new notify value before
	 * sending it.
	 */
	String msg,type;
	String passdetails,ids;
	/**
	 * Set by jsonParser; each stays 0 if its key is missing or parsing stops earlier.
	 */
	int passID,bookId;  
    String vehicleID,payment_master_id;
    TaxiDb db;
	 @Override 
	    protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.advance_booking);
			TextView header=(TextView)findViewById(R.id.txtheader);
			header.setText("Book a Ride for Full Day");
			findViewById(R.id.return_date).setVisibility(View.VISIBLE);
		    findViewById(R.id.return_time).setVisibility(View.VISIBLE);
			Intent in=getIntent();
			// Precondition: the intent carries a "type" extra, because type.equals is called on
			// it.
			if(in!=null)
			{
				type=getIntent().getStringExtra("type");
				if(type.equals("GCM"))
				{
				msg=getIntent().getStringExtra("details");
				passdetails=getIntent().getStringExtra("passdetails");
				ids= getIntent().getStringExtra("ids");
				}
				else
				{
				  msg=getIntent().getStringExtra("details");
				  passdetails=getIntent().getStringExtra("passdetails");
				}
				
			}
			// Walks every stored row. Any row whose column 3 text matches ids is deleted, using
			// ids parsed as an int for the row id.
			if(type.equals("GCM"))
			{
				db = TaxiDb.getInstance(this);
				Cursor cs = db.getAllContacts();
				   if (cs != null && cs.getCount() > 0) 
				   {
				    if (cs.moveToFirst()) 
				    {
				     do 
				     {
				    	try
				    	{
				   				
				 			// A null column gives a null string here, so equals throws. That row
				 			// is skipped by the catch below.
				 			String storedIds=cs.getString(3);
				 			if(storedIds.equals(ids))
				 			 {
				 				 
				 				// A non-numeric ids value throws NumberFormatException, which is
				 				// caught for this row only.
				 				int rowId=Integer.parseInt(ids);
				 				db.deleatPdetails2(rowId);
				 			  } 
				 			 
				 			
				    	}
				    	catch(Exception e)
				    	{
				    		e.printStackTrace();
				    	}
				 			
				     }while (cs.moveToNext());
				    }
				    
				   }
				   
			}
			// Read again after the branch, so both type paths parse the same extras.
			msg=getIntent().getStringExtra("details");
			passdetails=getIntent().getStringExtra("passdetails");
			// Must run before the Continue button is used, since it sets the ids and bookId that
			// notify posts.
			JourneyDetails journey=jsonParser(msg,passdetails);
			 
			 ((TextView)findViewById(R.id.passName)).setText(journey.getPass_name());
		     ((TextView)findViewById(R.id.phone)).setText(journey.getPass_mobile_no());
		     ((TextView)findViewById(R.id.emailid)).setText(journey.getPass_email());
		     
		     
		     ((TextView)findViewById(R.id.type_of_vehicle)).setText(Html.fromHtml("<font color=#000000>Type of Vehicle : </font>"+journey.getTypeOfVehicle()));
			 ((TextView)findViewById(R.id.AC)).setText(Html.fromHtml("<font color=#000000>A.C.,NON A.C. : </font>"+journey.getMode()));
			 ((TextView)findViewById(R.id.BrandName)).setText(Html.fromHtml("<font color=#000000>Brand Name Of Vehicle : </font>"+journey.getBrand_name()));
			 ((TextView)findViewById(R.id.NumberPass)).setText(Html.fromHtml("<font color=#000000>Number Of Passenger : </font>"+journey.getNoofpassenger()));
			 
			 ((TextView)findViewById(R.id.amount)).setText(Html.fromHtml("<font color=#000000>Amount : </font>"+journey.getPrice()));
			 ((TextView)findViewById(R.id.payment)).setText(Html.fromHtml("<font color=#000000>Method Of Payment : </font>"+journey.getMethodofpayment()));
			 ((TextView)findViewById(R.id.pickup)).setText(Html.fromHtml("<font color=#000000>Pickup location : </font>"+journey.getPickUpaddress()));
			 ((TextView)findViewById(R.id.destination)).setText(Html.fromHtml("<font color=#000000>Destination Address : </font>"+journey.getDropAddress()));
			 ((TextView)findViewById(R.id.pickup_date)).setText(Html.fromHtml("<font color=#000000>Pick-up Date : </font>"+journey.getPickupdate()));
			 ((TextView)findViewById(R.id.pickup_time)).setText(Html.fromHtml("<font color=#000000>Pick-up Time : </font>"+journey.getPickupTime()));
			 ((TextView)findViewById(R.id.return_date)).setText(Html.fromHtml("<font color=#000000>Return Date : </font>"+journey.getRetrunDate()));
			    ((TextView)findViewById(R.id.return_time)).setText(Html.fromHtml("<font color=#000000>Return Time : </font>"+journey.getReturnTime()));
			    ((TextView)findViewById(R.id.reminder)).setText("Continue");
			    
			    String url=journey.getPass_imgurl();
				// Android's getString turns a JSON null into the text "null", so that text is
				// excluded along with a real null.
				if(url!=null && !url.equals("null"))
				{
				ImageView profilepic=(ImageView)findViewById(R.id.img);
				ImageLoader img_load = new ImageLoader(this);
				// The passenger photo URL is the Constant.IMAGE prefix plus the stored image path.
				String imageUrl=Constant.IMAGE+url;
				img_load.DisplayImage(imageUrl, profilepic);
				}
				
		findViewById(R.id.reminder).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					try{
    					ConnectionDetector cd=new ConnectionDetector(FullDayBookLaterRequest.this);
    					// Without a connection, Continue does nothing.
    					if(cd.isConnectingToInternet()){
    					new notify().execute();
    				   }
    					}
    					catch(RejectedExecutionException e)
    					{
    						e.printStackTrace();
    					}
    					catch(Exception e)
    					{
    						e.printStackTrace();
    					}
							}
								});

	 
	 }

					  /**
					   * Reads the journey fields with opt methods, so missing keys give "" or 0.
					   * The payment method is always set to "Card". The passenger fields come from
					   * the first element of passdetails and use getX methods, which throw on
					   * missing keys. On any exception the remaining fields are skipped and the
					   * partly filled journey is returned.
					   */
					  private JourneyDetails jsonParser(String msg,String passdetails)
	                  {
	                	  JourneyDetails journey=new JourneyDetails();
	                	  try 
	                	  {
	  						JSONObject obj = new JSONObject(msg);
	  						 journey.setTypeOfVehicle(obj.optString("vehicleTypeName"));
	  					    journey.setPickupTime(obj.optString("pickup_time"));
	  					    journey.setPickupdate(obj.optString("pickup_date"));
	  					    journey.setPickUpaddress(obj.optString("pickup_address"));
	  					    journey.setDropAddress(obj.optString("drop_address"));
	  					    journey.setNoofpassenger(obj.optInt("passenger_capacity"));
	  					    journey.setBrand_name(obj.optString("brand_name"));
	  					    journey.setMethodofpayment("Card");
	  					    journey.setMode(obj.optString("mode"));
	                        // optInt truncates, so a price of 250.5 is shown as "250", and a
	                        // missing price as "0".
	                        journey.setPrice(""+obj.optInt("price"));
	  					    journey.setRetrunDate(obj.optString("return_date"));
	  					    journey.setReturnTime(obj.optString("return_time"));
	  					    
	  					    passID=obj.optInt("passId");
	  					    vehicleID=obj.optString("vehicleID");
	  					   payment_master_id=obj.optString("payment_master_id");
	  					    JSONArray jarr=new JSONArray(passdetails);
	  					  System.out.println(jarr);
                          // Only the first passenger entry is read; an empty array throws and
                          // leaves all passenger fields and bookId unset.
                          obj=jarr.getJSONObject(0);
                          // For type "ebs" the name comes from pasName; for other types it comes
                          // from user_name, which must be present.
                          if(obj.getString("type").equals("ebs"))
	  					    {
	  					    journey.setPass_name(obj.optString("pasName"));
	  					    }
	  					    else
	  					    {
	  					    journey.setPass_name(obj.getString("user_name"));
	  					    }
	  					    journey.setPass_mobile_no(obj.getString("user_mobile_number"));
	  						journey.setPass_imgurl(obj.getString("image_path"));
	  						journey.setPass_email(obj.getString("user_email"));
	  					    // Read last, so any earlier missing key leaves bookId at 0 and notify
	  					    // posts 0.
	  					    bookId=obj.getInt("bookId");
                        	
	                	  }
	                	  catch (JSONException e)
	                	  {
	  						e.printStackTrace();
	  					 }
	                	  catch(Exception e)
	                	  {
	                		  e.printStackTrace();
	                	  }
	                	  return journey;
	                  }
	                  /**
	                   * Accepts the booking on the server, then links the payment record to bookId.
	                   * Holds a non-cancelable wait dialog until both posts finish.
	                   */
	                  private class notify extends AsyncTask<Void, Void, Void>
	              	{
	              	 Dialog dialog;
	              		@Override
	              		protected void onPreExecute() {
	              	
	              		dialog=new Dialog(FullDayBookLaterRequest.this);
	              		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	                    dialog.setContentView(R.layout.wait_dialog);
	                    // The wait dialog cannot be dismissed by the user; it closes only in
	                    // onPostExecute.
	                    dialog.setCancelable(false);
	                    dialog.setCanceledOnTouchOutside(false);
	                    dialog.show();
	              	
	              			super.onPreExecute();
	              		}
	              @Override
	              	protected Void doInBackground(Void... params) 
	              	{
	             	  try 
	             	  {
						// Adds bookId and replaces any existing "notify" value with 13. If msg is
						// not valid JSON, the exception is logged and msg is sent unchanged.
						JSONObject obj = new JSONObject(msg);
						obj.put("bookId", bookId);
						obj.remove("notify");
						obj.put("notify", 13);
						msg=obj.toString();
	             	  } 
	             	  catch (JSONException e) 
	             	  {
						e.printStackTrace();
	             	  }
	             	  HashMap<String, String> pairs=new HashMap<String, String>();
	             	  // If jsonParser stopped before reading vehicleID, the field is null and this
	             	  // sends the text "null".
	             	  pairs.put("vehicleID",vehicleID+"");
	             	  pairs.put("passId",passID+"");
	             	  pairs.put("task","booklateraccepted");
	             	  pairs.put("traveldetails", msg);
	            	  // The acceptance response is only printed; the payment update below runs
	            	  // whatever it says.
	            	  String response=HttpUtils.doPost(pairs, Constant.REGISTER_API);
	            	  System.out.println(""+response);
	              	pairs=new HashMap<String, String>();
	              	pairs.put("task", "paymentMasterUpdateBookId");
	            	  pairs.put("bookId", bookId+"");
	            	  pairs.put("payment_master_id", payment_master_id);
	               	  // This second post runs on the task's background thread too, and
	               	  // finishes before navigation.
	               	  response=HttpUtils.doPost(pairs, Constant.REGISTER_API);
	               	  System.out.println(""+response);
	              		return null;
	              	}
	              	 
	              @Override
	              protected void onPostExecute(Void result) 
	              {
	                  
	                 if(dialog!=null)
	            	  {
	            		  dialog.dismiss();
	            	  }
	            	  Intent in=new Intent(FullDayBookLaterRequest.this,CompanyHomeScreen.class);
	            	  // If CompanyHomeScreen is already in the back stack, CLEAR_TOP removes the
	            	  // activities above it.
	            	  in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            	  startActivity(in);
	              	super.onPostExecute(result);
	              	// Closes this screen after the navigation is started.
	              	finish();
	              }
	              }

}

package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.bugsense.trace.BugSenseHandler;

import java.util.Timer;

public class VehicleStatus extends Activity {
	ProgressBar pro[];
	int k=0;
	int pos=0;
	Thread t;
	Timer timer;
	TextView product1[];
	

	int progCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_status);
		
		//BugSenseHandler
		BugSenseHandler.initAndStartSession(this,
				  Constant.BugSenseID);
		
		// The number of ranked vehicles sent; each one gets a row with a rank label, a status text
		// and a progress bar.
		progCount = getIntent().getIntExtra("count", 0);

		// Fixed at four slots, so progCount must not exceed 4.
		pro = new ProgressBar[4];
		product1= new TextView[4];
		
		while (k < progCount) {

			LinearLayout lm = (LinearLayout) findViewById(R.id.sample);
			lm.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout ll1 = new LinearLayout(this);
			ll1.setOrientation(LinearLayout.VERTICAL);

			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.HORIZONTAL);

			int x=k+1;
			TextView product = new TextView(this);
			product.setText(" Rank "+x+"    ");
			product.setTextSize(20);
			ll.addView(product);
			
			product1[k] = new TextView(this);
			// Every status view gets the same id, so looking one up by id does not single out a
			// row.
			product1[k].setId(R.id.txtAcceptStatus);
			product1[k].setVisibility(View.GONE);
			product1[k].setTextSize(20);
			ll.addView(product1[k]);
			
			
			pro[k] = new ProgressBar(this, null,
					android.R.attr.progressBarStyleHorizontal);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 10, 10, 10);
			pro[k].setLayoutParams(params);
			pro[k].setMax(20);
			
			ll1.addView(pro[k]);
			lm.addView(ll);
			lm.addView(ll1);

			k++;
		}

		// The arrays always have length 4, so this check always passes; with a count of 0, pro[0]
		// is null.
		if (pro != null && pro.length > 0) {
			progress(pro[pos]);
		}
		

	}

	/**
	 * Waits for the vehicle at index pos. The bar gains one step every 3 s against a maximum of
	 * 20, so each vehicle has about 60 s. Shared static values on Constant decide whether it was
	 * rejected, accepted (a non-zero bookingID), or timed out.
	 */
	private void progress(final ProgressBar p2) {
		
		t = new Thread(new Runnable() {
			public void run() {
				try {		
				    // Raised before the loop starts, so inside the loop pos-1 is the index of the
				    // bar being tracked.
				    pos++;

					// Uses <= against the maximum, so the loop keeps running after the bar is full
					// until interrupt() ends the sleep.
					while (p2.getProgress() <= p2.getMax()) {

						Thread.sleep(3000);
						p2.incrementProgressBy(1);

						try {

							if (pos <=progCount) {
								
								
								Log.e("pos", "  "+ pos);
								Log.e("k", "  "+ k);

								
								if(Constant.rejectstatus.equals("") && Constant.bookingID==0)
								{
								

							// Timeout: the row is marked Reject. Past the last vehicle the screen
							// goes back to the selection, otherwise the next vehicle is tried.
							if (p2.getProgress() == p2.getMax()) {
								
										// The row is fixed now: the next vehicle's thread raises pos.
										final int row = pos;
										runOnUiThread(new Runnable() {
											public void run() {
												product1[row-1].setVisibility(View.VISIBLE);
												product1[row-1].setText("Reject");
												
									if (row == progCount) {
										 
												Intent ints = new Intent(VehicleStatus.this, VehicleSelection.class);
												ints.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
												startActivity(ints);
												t.interrupt();		
													} 
											}
									});
									
										

								 if (t != null && pos < progCount) {
									
									t.interrupt();
									// Starts a new thread for the next bar and stores it in t, so
									// later interrupt() calls reach the new thread and not this
									// one.
									progress(pro[pos]);
									if(!Constant.rejectstatus.equals("")){
										
									}

								} 
							}
						}
								
								
								else {
									if (!Constant.rejectstatus.equals("")) {
										
									
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												product1[pos-1].setVisibility(View.VISIBLE);
												product1[pos-1].setText("Reject");
												
												pro[pos-1].setProgress(p2.getProgress());
												
												// The reject flag is cleared so the next vehicle's
												// wait does not see it at once.
												Constant.rejectstatus="";
												t.interrupt();
												
												if (pos == progCount) {
													
													Intent ints = new Intent(VehicleStatus.this, VehicleSelection.class);
													ints.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
													startActivity(ints);
													t.interrupt();
													
												} else {
													progress(pro[pos]);
												}
												
											}
										});
									
									} else {
										
										if (Constant.bookingID!=0) {
											
											
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
																					
													product1[pos-1].setVisibility(View.VISIBLE);
													product1[pos-1].setText("Accept");
													
													
													pro[pos-1].setProgress(p2.getProgress());
													
													Intent ins = new Intent(VehicleStatus.this,ConfirmBookNow1.class);
													ins.putExtra("from", "vehicle");
													startActivity(ins);
													t.interrupt();
													// The booking was accepted: the screen moves to
													// confirmation and closes, so back never returns
													// here.
													finish();
												}
											});
									
									}else {

										if (pos == progCount
												&& p2.getProgress() == p2
														.getMax()) {
											if(Constant.rejectstatus.equals("") && Constant.bookingID!=0){
											
											Intent ints =new Intent(VehicleStatus.this, VehicleSelection.class);
											ints.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
											startActivity(ints);
											t.interrupt();
												
											}

										}
						} 

					} // if else end
								}
							}

						} catch (Exception e) {

							e.printStackTrace();
						}
					}

				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		});
		t.start();

	}

	@Override
	public void onBackPressed() {
	
		// Back is blocked while requests are pending, so leaving is only possible through the
		// flows above.
		Toast.makeText(getApplicationContext(), "BackPress is disable", Toast.LENGTH_LONG).show();

	}
	
	

}

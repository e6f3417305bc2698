/*
 * Shows one progress row per ranked vehicle and moves through them in rank order while waiting for
 * a driver's answer. onCreate builds the rows and starts progress on the first bar. Each progress
 * thread advances its bar once every three seconds and checks the shared Constant.rejectstatus and
 * Constant.bookingID fields. A reject, or a full bar with no answer, marks the row Reject and
 * passes control to a new thread for the next bar; after the last row the app returns to
 * VehicleSelection. A booking marks the row Accept and opens ConfirmBookNow1.
 */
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
	/**
	 * Fixed at four slots; a slot is filled for each row built in onCreate.
	 */
	ProgressBar bars[];
	int k=0;
	/**
	 * One-based index of the row currently counting; each new progress thread raises it by one
	 * before its first tick.
	 */
	int pos=0;
	Thread t;
	Timer timer;
	TextView statuses[];
	

	int progCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_status);
		
		//BugSenseHandler
		BugSenseHandler.initAndStartSession(this,
				  Constant.BugSenseID);
		
		// The number of ranked vehicles sent by VehicleSelection; it defaults to 0 when the extra
		// is absent.
		progCount = getIntent().getIntExtra("count", 0);

		bars = new ProgressBar[4];
		statuses= new TextView[4];
		
		while (k < progCount) {

			LinearLayout rows = (LinearLayout) findViewById(R.id.sample);
			rows.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout barRow = new LinearLayout(this);
			barRow.setOrientation(LinearLayout.VERTICAL);

			LinearLayout labelRow = new LinearLayout(this);
			labelRow.setOrientation(LinearLayout.HORIZONTAL);

			int rank=k+1;
			TextView rankLabel = new TextView(this);
			rankLabel.setText(" Rank "+rank+"    ");
			rankLabel.setTextSize(20);
			labelRow.addView(rankLabel);
			
			statuses[k] = new TextView(this);
			statuses[k].setId(R.id.txtAcceptStatus);
			statuses[k].setVisibility(View.GONE);
			statuses[k].setTextSize(20);
			labelRow.addView(statuses[k]);
			
			
			bars[k] = new ProgressBar(this, null,
					android.R.attr.progressBarStyleHorizontal);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(10, 10, 10, 10);
			bars[k].setLayoutParams(params);
			// With a maximum of 20 and one step every 3000 ms, a row takes about 60 seconds to
			// fill.
			bars[k].setMax(20);
			
			barRow.addView(bars[k]);
			rows.addView(labelRow);
			rows.addView(barRow);

			k++;
		}

		// The arrays always have length 4, so this check always passes; with a count of 0, bars[0]
		// is null.
		if (bars != null && bars.length > 0) {
			progress(bars[pos]);
		}
		

	}

	/**
	 * Starts a thread that drives one bar, stored in t. Every tick sleeps three seconds, advances
	 * the bar, then chooses a case. With no reject and no booking, a full bar marks the row Reject
	 * and either returns to VehicleSelection (last row) or starts the next bar. A pending reject
	 * does the same at once and clears rejectstatus. A booking id marks the row Accept and opens
	 * ConfirmBookNow1.
	 */
	private void progress(final ProgressBar bar) {
		
		t = new Thread(new Runnable() {
			public void run() {
				try {		
				    pos++;

					while (bar.getProgress() <= bar.getMax()) {

						Thread.sleep(3000);
						bar.incrementProgressBy(1);

						try {

							if (pos <=progCount) {
								
								
								Log.e("pos", "  "+ pos);
								Log.e("k", "  "+ k);

								
								if(Constant.rejectstatus.equals("") && Constant.bookingID==0)
								{
								

							if (bar.getProgress() == bar.getMax()) {
								
										// The row is fixed now: the next vehicle's thread raises pos.
										final int row = pos;
										runOnUiThread(new Runnable() {
											public void run() {
												statuses[row-1].setVisibility(View.VISIBLE);
												statuses[row-1].setText("Reject");
												
									if (row == progCount) {
										 
												Intent ints = new Intent(VehicleStatus.this, VehicleSelection.class);
												ints.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
												startActivity(ints);
												t.interrupt();		
													} 
											}
									});
									
										

								 if (t != null && pos < progCount) {
									
									// Interrupting the current thread before progress reassigns t
									// makes its next sleep throw, which ends this loop through the
									// outer catch.
									t.interrupt();
									progress(bars[pos]);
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
												statuses[pos-1].setVisibility(View.VISIBLE);
												statuses[pos-1].setText("Reject");
												
												bars[pos-1].setProgress(bar.getProgress());
												
												// Cleared so the next row's thread does not see this
												// same reject.
												Constant.rejectstatus="";
												t.interrupt();
												
												if (pos == progCount) {
													
													Intent ints = new Intent(VehicleStatus.this, VehicleSelection.class);
													ints.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
													startActivity(ints);
													t.interrupt();
													
												} else {
													// pos has already been raised for this row, so
													// bars[pos] is the next row's bar.
													progress(bars[pos]);
												}
												
											}
										});
									
									} else {
										
										if (Constant.bookingID!=0) {
											
											
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
																					
													statuses[pos-1].setVisibility(View.VISIBLE);
													statuses[pos-1].setText("Accept");
													
													
													bars[pos-1].setProgress(bar.getProgress());
													
													// The from extra tells ConfirmBookNow1 that it was
													// opened from this screen.
													Intent ins = new Intent(VehicleStatus.this,ConfirmBookNow1.class);
													ins.putExtra("from", "vehicle");
													startActivity(ins);
													t.interrupt();
													finish();
												}
											});
									
									}else {

										if (pos == progCount
												&& bar.getProgress() == bar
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
	
		// super is not called, so the back key only shows this message and never leaves the
		// screen.
		Toast.makeText(getApplicationContext(), "BackPress is disable", Toast.LENGTH_LONG).show();

	}
	
	

}

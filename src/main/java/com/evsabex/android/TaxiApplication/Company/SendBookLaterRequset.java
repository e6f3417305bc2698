/*
 * Shows a plate and driver selection screen whose spinners hold fixed lists, each ending with a
 * hint entry. Submit opens a chain of two confirmation dialogs, and the second dialog's OK starts
 * CompanyHomeScreen.
 */
package com.evsabex.android.TaxiApplication.Company;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.BackPressActivity;
import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.adapter.HintSpinnerAdapter;

public class SendBookLaterRequset extends BackPressActivity
{
	Spinner Platespin,DriverSpin;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_plate);
		TextView header=(TextView)findViewById(R.id.txtheader);
		header.setText("Taxi Company Details");
		Platespin=(Spinner)findViewById(R.id.plateSpin);
		DriverSpin=(Spinner)findViewById(R.id.DriverSpin);
		HintSpinnerAdapter plateadapter = new HintSpinnerAdapter(this,
				R.layout.spinner_layout, new String[]{"MH 1234","KA 1234",
				"Select Plate Number"});
		HintSpinnerAdapter Driveradapter = new HintSpinnerAdapter(this,
				R.layout.spinner_layout, new String[]{"Ram","Shyam",
				"Select Driver"});
		Platespin.setAdapter(plateadapter);
		DriverSpin.setAdapter(Driveradapter);
		// Each array ends with its hint string; the first selection is the adapter's reported
		// count, which points at that last entry when HintSpinnerAdapter reports one fewer than
		// the array holds.
		Platespin.setSelection(plateadapter.getCount());
		DriverSpin.setSelection(Driveradapter.getCount());
		findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				ShowDialog(true);	
			}
		});
		
	}
	/**
	 * With type true the first message is shown and its OK opens this dialog again with false;
	 * with false the second message is shown and OK goes home. The dialog cannot be cancelled by
	 * back or an outside touch, so only OK moves on.
	 */
	private void ShowDialog(final boolean type)
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_modify);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
        
		dialog.getWindow().setBackgroundDrawable(
			    new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        TextView txt=(TextView) dialog.findViewById(R.id.text);
        txt.setTextColor(Color.parseColor("#474747"));
        if(type)
        	txt.setText("Passenger & Driver Has Been Provided with Vehicle and Driver Details\n\nThanks You And Have A Prosperous Business");
        else
        	txt.setText("Driver has Noted The Appoinment \n\nAnd Has Set an Alarm 1 hour prior to pickup with 10 minutes Interval of Alarm");
        
        Button agree=(Button)dialog.findViewById(R.id.btnok);
        agree.setText("Ok");
        agree.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismissing first keeps the next dialog or screen from opening over a stale one.
				dialog.dismiss();
				if(type)
					ShowDialog(false);
				else{
					Intent in=new Intent(SendBookLaterRequset.this,CompanyHomeScreen.class);
					// This activity is not finished, so it stays in the back stack under the home
					// screen.
					startActivity(in);
				}
			}
		});
	}
}

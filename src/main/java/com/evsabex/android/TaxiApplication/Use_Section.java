/*
 * Menu screen offering two uses: one button opens BookRide and the other opens VehicleSearch, each
 * started as a new activity on top of this one.
 */
package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.otherServices.VehicleSearch;
import com.bugsense.trace.BugSenseHandler;

public class Use_Section extends BackPressActivity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uses);
		BugSenseHandler.initAndStartSession(this, Constant.BugSenseID);
		
		((TextView)findViewById(R.id.txtheader)).setText("Select Use Type");
		
		// Commercial choice leads to the ride booking screen.
		findViewById(R.id.btnComm).setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				Intent in = new Intent(Use_Section.this,BookRide.class);
				startActivity(in);
			}
		});
		
		// Service choice leads to the vehicle search screen.
		findViewById(R.id.btnSer).setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				Intent in = new Intent(Use_Section.this,VehicleSearch.class);
				startActivity(in);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.uses, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

}

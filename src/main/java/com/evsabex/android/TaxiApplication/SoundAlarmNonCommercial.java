package com.evsabex.android.TaxiApplication;

import android.os.Bundle;
import android.view.Menu;

/**
 * Screen for the sound alarm, with its own layout and menu.
 */
public class SoundAlarmNonCommercial extends BackPressActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound_alarm_non_commercial);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_sound_alarm_non_commercial, menu);
		return true;
	}

}

/*
 * Lets screens close together: a subclass calls registerBaseActivityReceiver to listen for
 * FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION, and each screen registered at the time of that broadcast
 * calls finish() on itself.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base of the screens that close together when NewRegistration sends its finish-all broadcast.
 */
public class AppBaseActivity extends Activity {

	public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.evsabex.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";

	private final BroadcastReceiver baseActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	protected void registerBaseActivityReceiver() {
		registerReceiver(baseActivityReceiver, new IntentFilter(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION));
	}

	/**
	 * Android throws IllegalArgumentException when asked to unregister a receiver that is not
	 * registered, so call this only after registerBaseActivityReceiver and only once.
	 */
	protected void unRegisterBaseActivityReceiver() {
		unregisterReceiver(baseActivityReceiver);
	}
}

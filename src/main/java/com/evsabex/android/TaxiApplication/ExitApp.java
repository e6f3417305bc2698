/*
 * Acts as an exit-or-restart entry point. When the intent was brought to the front of an existing
 * task, it finishes at once and skips receiver registration. Otherwise it registers the base
 * receiver and either finishes (when "Exit me" is true) or starts SplashActivity. Any touch
 * finishes it.
 */
package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.bugsense.trace.BugSenseHandler;

public class ExitApp extends AppBaseActivity {
	/**
	 * Cleared only on the brought-to-front path, so onDestroy unregisters the receiver only when
	 * onCreate registered it.
	 */
	Boolean destroy = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(this, Constant.BugSenseID);
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			destroy = false;
			finish();
		} else {
			registerBaseActivityReceiver();
			try {
				if (getIntent().getBooleanExtra("Exit me", false)) {
					finish();
				} else {
					Intent in = new Intent(ExitApp.this, SplashActivity.class);
					startActivity(in);						
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (destroy) {
			unRegisterBaseActivityReceiver();
		}
	}

}

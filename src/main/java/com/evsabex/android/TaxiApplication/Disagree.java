/*
 * Shows the disagree layout under the header "Reconsider" and starts a BugSense session; it adds
 * no behaviour beyond what BackPressActivity provides.
 */
package com.evsabex.android.TaxiApplication;

import android.os.Bundle;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;

public class Disagree extends BackPressActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disagree);
		BugSenseHandler.initAndStartSession(Disagree.this,
				"YOUR_BUGSENSE_API_KEY");
		TextView tv = (TextView) findViewById(R.id.txtheader);
		tv.setText("Reconsider");
	}
}

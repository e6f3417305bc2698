// Stand-in for the BugSense crash-report client: accepts the calls and reports nothing (the service is not rebuilt).
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

	public static void initAndStartSession(Context context, String apiKey) {
	}

	public static void flush(Context context) {
	}
}

package com.evsabex.pushnotification;

import android.content.Context;
import android.content.Intent;

/**
 * Constants and helpers for push notifications.
 */
public final class CommonUtilities {

	// server registration url
		public static final String SERVER_URL = " http://server.example/webapi/webservice_api.php";

		// Google project id
		public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

		/**
		 * Tag used on log messages.
		 */
		public static final String TAG = "TaxiApplication GCM";

		/**
		 * Intent used to display a message in the screen.
		 */
		public static final String DISPLAY_MESSAGE_ACTION = "com.evsabex.pushnotification.DISPLAY_MESSAGE";

		/**
		 * Intent's extra that contains the message to be displayed.
		 */
		public static final String EXTRA_MESSAGE = "message";

		/**
		 * Notifies UI to display a message.
		 * 
		 * @param context
		 *            application's context.
		 * @param message
		 *            message to be displayed.
		 */
		public static void displayMessage(Context context, String message) {
			// Receivers must register for DISPLAY_MESSAGE_ACTION and read EXTRA_MESSAGE to get the
			// text.
			Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
			intent.putExtra(EXTRA_MESSAGE, message);
			// Broadcast is sent to every receiver registered for the action, not to one screen, so
			// several may react to one message.
			context.sendBroadcast(intent);
		}
}

package com.evsabex.pushnotification;

import android.content.Context;

import com.evsabex.httputil.HttpUtils;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

/**
 * Tells the app's server which GCM registration id belongs to this device.
 */
public final class ServerUtilities {

	/**
	 * Registers the device on the server; a non-empty answer marks it as registered.
	 */
	public static void register(Context context, String name, String regId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("task", "registerDevice");
		params.put("regId", regId);
		params.put("name", name);
		String answer = HttpUtils.doPost(params, CommonUtilities.SERVER_URL);
		if (answer != null && answer.length() > 0) {
			GCMRegistrar.setRegisteredOnServer(context, true);
			CommonUtilities.displayMessage(context, "Your device registered on the server");
		}
	}

	/**
	 * Unregisters the device on the server; a non-empty answer clears the registered mark.
	 */
	public static void unregister(Context context, String regId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("task", "unregisterDevice");
		params.put("regId", regId);
		String answer = HttpUtils.doPost(params, CommonUtilities.SERVER_URL);
		if (answer != null && answer.length() > 0) {
			GCMRegistrar.setRegisteredOnServer(context, false);
			CommonUtilities.displayMessage(context, "Your device unregistered from the server");
		}
	}
}

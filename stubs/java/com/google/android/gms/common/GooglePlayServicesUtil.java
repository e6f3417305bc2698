// Stand-in for Google Play services' availability check: the stand-in maps are always there, so it answers SUCCESS.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		// Any code but SUCCESS counts here; the real check accepts only the few errors a user can
		// fix.
		return errorCode != ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
			DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog = new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode).create();
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}
}

// Stand-in for the GCM client library (com.google.android.gcm): receiver for push and registration intents.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands every RECEIVE and REGISTRATION intent to the app's GCMIntentService. */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Always the package name plus ".GCMIntentService"; the library asks
        // getGCMIntentServiceClassName, which an app can override.
        GCMBaseIntentService.runIntentInService(context, intent,
                context.getPackageName() + ".GCMIntentService");
    }
}

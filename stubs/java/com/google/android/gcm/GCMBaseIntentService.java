// Stand-in for the GCM client library (com.google.android.gcm): base of the app's GCMIntentService.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * Runs the intents that GCMBroadcastReceiver hands on and calls the matching callback. The
 * receiver takes a wake lock before starting the service; it is released when the intent is done.
 */
public abstract class GCMBaseIntentService extends IntentService {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static final Object LOCK = new Object();
    private static PowerManager.WakeLock sWakeLock;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /** Returning true lets the registration be tried again (the app asks again on its next start). */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    /** Takes the wake lock and starts the named service with the intent. */
    static void runIntentInService(Context context, Intent intent, String className) {
        synchronized (LOCK) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GCM_LIB");
            }
            sWakeLock.acquire();
        }
        intent.setClassName(context, className);
        context.startService(intent);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            Context context = getApplicationContext();
            String action = intent.getAction();
            if (ACTION_REGISTRATION.equals(action)) {
                String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
                String error = intent.getStringExtra(EXTRA_ERROR);
                if (regId != null) {
                    GCMRegistrar.setRegistrationId(context, regId);
                    onRegistered(context, regId);
                } else if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
                    String old = GCMRegistrar.getRegistrationId(context);
                    GCMRegistrar.setRegistrationId(context, "");
                    onUnregistered(context, old);
                } else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                    onRecoverableError(context, error);
                } else if (error != null) {
                    onError(context, error);
                }
            } else if (ACTION_RECEIVE.equals(action)) {
                if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                    String total = intent.getStringExtra("total_deleted");
                    onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
                } else {
                    onMessage(context, intent);
                }
            } else {
                Log.w(GCMRegistrar.TAG, "Unexpected intent " + intent);
            }
        } finally {
            synchronized (LOCK) {
                if (sWakeLock != null && sWakeLock.isHeld()) {
                    sWakeLock.release();
                }
            }
        }
    }
}

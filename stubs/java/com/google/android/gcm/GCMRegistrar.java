// Stand-in for the GCM client library (com.google.android.gcm): registration against the local push service.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Keeps the registration id in the stand-in's own preferences file and obtains new ids from
 * the push service at {@link #REGISTER_URL}.
 */
public final class GCMRegistrar {

    static final String TAG = "GCMRegistrar";
    static final String REGISTER_URL = "http://taxiapp.example/gcm/register";
    static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** The stand-in's push service needs nothing from the device. */
    public static void checkDevice(Context context) {
    }

    /** The stand-in's push service needs nothing from the manifest. */
    public static void checkManifest(Context context) {
    }

    /**
     * Gives the stored id even after an app update; the library answers "" then, so the app
     * registers again.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(KEY_REG_ID, regId).commit();
    }

    /**
     * No expiry here; the library's flag lapses once its on-server lifespan has passed.
     */
    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(KEY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    /**
     * Asks the push service for a registration id on a background thread, stores it and hands a
     * REGISTRATION intent to the app's GCMIntentService (with "error" when the service fails).
     */
    public static void register(Context context, final String... senderIds) {
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent result = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
                try {
                    String regId = requestId(app, senderIds);
                    // Stored before the intent goes out; in the library, storing is left to
                    // GCMBaseIntentService.
                    setRegistrationId(app, regId);
                    result.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
                } catch (IOException e) {
                    Log.w(TAG, "Registration failed", e);
                    result.putExtra(GCMBaseIntentService.EXTRA_ERROR, GCMBaseIntentService.ERROR_SERVICE_NOT_AVAILABLE);
                }
                deliver(app, result);
            }
        }, "GCMRegistrar").start();
    }

    /** Nothing stays registered by the stand-in between calls. */
    public static void onDestroy(Context context) {
    }

    /** Sends the intent to the app's own GCMBroadcastReceiver. */
    static void deliver(Context context, Intent intent) {
        intent.setComponent(new ComponentName(context.getPackageName(), GCMBroadcastReceiver.class.getName()));
        context.sendBroadcast(intent);
    }

    private static String requestId(Context context, String[] senderIds) throws IOException {
        StringBuilder senders = new StringBuilder();
        for (String id : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }
            senders.append(id);
        }
        byte[] form = ("sender=" + URLEncoder.encode(senders.toString(), "UTF-8")
                + "&app=" + URLEncoder.encode(context.getPackageName(), "UTF-8")).getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(REGISTER_URL).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form);
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Push service answered " + conn.getResponseCode());
            }
            String regId = readAll(conn.getInputStream()).trim();
            if (regId.length() == 0) {
                throw new IOException("Push service gave no registration id");
            }
            return regId;
        } finally {
            conn.disconnect();
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buf.write(chunk, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

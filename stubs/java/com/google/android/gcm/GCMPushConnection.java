// Stand-in for the GCM client library (com.google.android.gcm): the device's link to the push service.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Where the real client keeps a connection open, the stand-in fetches on request: {@link #poll}
 * takes what the push service holds for this device and delivers each message as a RECEIVE
 * intent to GCMBroadcastReceiver.
 */
public final class GCMPushConnection {

    static final String FETCH_URL = "http://taxiapp.example/gcm/fetch";

    private GCMPushConnection() {
    }

    /** Returns how many messages were delivered (0 when not registered or the service fails). */
    public static int poll(Context context) {
        String regId = GCMRegistrar.getRegistrationId(context);
        if (regId.length() == 0) {
            return 0;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(FETCH_URL + "?regId="
                    + URLEncoder.encode(regId, "UTF-8")).openConnection();
            JSONArray messages;
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(GCMRegistrar.TAG, "Push service answered " + conn.getResponseCode());
                    return 0;
                }
                messages = new JSONArray(GCMRegistrar.readAll(conn.getInputStream()));
            } finally {
                conn.disconnect();
            }
            for (int i = 0; i < messages.length(); i++) {
                JSONObject extras = messages.getJSONObject(i);
                Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
                Iterator<String> keys = extras.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns numbers and booleans in the answer into text, so every extra
                    // arrives as a String.
                    intent.putExtra(key, extras.getString(key));
                }
                GCMRegistrar.deliver(context, intent);
            }
            return messages.length();
        } catch (IOException e) {
            Log.w(GCMRegistrar.TAG, "Fetching pushes failed", e);
        } catch (JSONException e) {
            Log.w(GCMRegistrar.TAG, "Bad answer from the push service", e);
        }
        return 0;
    }
}

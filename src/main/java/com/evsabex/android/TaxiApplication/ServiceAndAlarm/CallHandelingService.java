/*
 * Relays a request from a service into CallHandelingActivity: it copies the received intent with
 * all its extras, retargets it to the activity and starts it in a new task, printing any
 * exception.
 */
package com.evsabex.android.TaxiApplication.ServiceAndAlarm;

import android.app.IntentService;
import android.content.Intent;

import com.evsabex.android.TaxiApplication.CallHandelingActivity;

public class CallHandelingService extends IntentService {
    public CallHandelingService() {
        super("StartAVService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Intent activityIntent = new Intent(intent);
            activityIntent.setClass(this, CallHandelingActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activityIntent);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}

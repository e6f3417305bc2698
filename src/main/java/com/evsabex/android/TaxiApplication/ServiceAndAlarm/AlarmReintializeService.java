/*
 * Rebuilds the app's scheduled alarms on a worker thread, choosing which TaxiDb routines to run
 * from the saved company type and user role. Company type 2 runs non_com_alarm_reinitialise then
 * reintializeAlarm, roles 3 and 5 run exactly one of them, and everyone else runs
 * reintializeAlarm.
 */
package com.evsabex.android.TaxiApplication.ServiceAndAlarm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.android.TaxiApplication.Util.TaxiDb;

public class AlarmReintializeService extends IntentService {
    public AlarmReintializeService() {
        super("AlarmReintializeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TaxiDb db = TaxiDb.getInstance(this);
        // Concatenating with an empty string turns the int into text, so the value is never null
        // and an unset type reads as "0".
        String companyType=""+SaveSharedPreference.getCompanyType(this);
        int userRole=SaveSharedPreference.getUserRole(this);
        if(companyType!=null&&companyType.equals("2"))
        {
            db.non_com_alarm_reinitialise();
            db.reintializeAlarm();
        }
        else if(userRole==3 || userRole==5)
        {
            SharedPreferences sharedpreferences;
            sharedpreferences =  this.getSharedPreferences("com.evsabex.android.TaxiApplication", Context.MODE_PRIVATE);
            int compType = sharedpreferences.getInt("companyType", 0);
            if(compType==2)
            {
                db.non_com_alarm_reinitialise();
            }
            else
            {
                db.reintializeAlarm();
            }
        }
        else
        {
            db.reintializeAlarm();
        }

    }
}

/*
 * Receives broadcasts and turns them into work. On device boot it starts AlarmReintializeService
 * so saved alarms are scheduled again. For an "ALARM" broadcast it reads the alarm's extras and
 * opens the screen chosen by the "type" extra. Each screen gets only the extras it needs, and some
 * types are renamed on the way. Every activity is started with new-task and clear-top flags
 * because a receiver has no activity to launch from.
 */
package com.evsabex.android.TaxiApplication.ServiceAndAlarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.ConfirmBookNow;
import com.evsabex.android.TaxiApplication.Driver.FullAdvanceBooking;
import com.evsabex.android.TaxiApplication.FullConfirmBooking;
import com.evsabex.android.TaxiApplication.DriverLaterOnboard;
import com.evsabex.android.TaxiApplication.RideGuestLaterPick;
import com.evsabex.android.TaxiApplication.RideNowDriverLater;
import com.evsabex.android.TaxiApplication.SoundAlert;

public class BootReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Intent serviceIntent = new Intent(context, AlarmReintializeService.class);
            context.startService(serviceIntent);

            // Shown on every boot broadcast as a visible sign that the receiver ran.
            Toast toast = Toast.makeText(context, "Taxi BootReceiver Called", Toast.LENGTH_SHORT);
            toast.show();
        } else
        if(intent.getAction().equals("ALARM"))
        {
            // Missing extras fall back to defaults: row 0, not the last alarm, and duration 2; the
            // string extras become null.
            long id = intent.getLongExtra("RowID", 0);
            boolean lastAlarm = intent.getBooleanExtra("LastAlarm", false);
            int duration=intent.getIntExtra("Duration",2);
            String msg=intent.getStringExtra("msg");
            String type=intent.getStringExtra("type");
            String CompRadioID=intent.getStringExtra("CompRadioID");
            String passRadioId=intent.getStringExtra("passRadioId");
            String vehradioid=intent.getStringExtra("vehradioid");


            // The type checks are separate ifs, but each compares against a different value, so at
            // most one screen opens per broadcast; a null or unknown type opens nothing.
            if(type!=null&&type.equals("1"))
            {
                Intent in = new Intent(context, SoundAlert.class);
                in.putExtra("RowID", id);
                in.putExtra("LastAlarm", lastAlarm);
                in.putExtra("Duration",duration);
                in.putExtra("passRadioId",passRadioId);
                in.putExtra("CompRadioID", CompRadioID);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                // context; FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task and
                // closes the activities above it.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(in);
            }

            // Types 2 and 3 forward the company and vehicle radio IDs but not the passenger radio
            // ID or the message.
            if(type!=null&&type.equals("2"))
            {
                Intent in = new Intent(context, ConfirmBookNow.class);
                in.putExtra("RowID", id);
                in.putExtra("LastAlarm", lastAlarm);
                in.putExtra("type","2");
                in.putExtra("Duration", duration);
                in.putExtra("CompRadioID", CompRadioID);
                in.putExtra("vehradioid",vehradioid);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(in);
            }
            if(type!=null&&type.equals("3"))
            {
                Intent in = new Intent(context, FullConfirmBooking.class);
                in.putExtra("RowID", id);
                in.putExtra("LastAlarm", lastAlarm);
                in.putExtra("type","3");
                in.putExtra("Duration", duration);
                in.putExtra("vehradioid",vehradioid);
                in.putExtra("CompRadioID", CompRadioID);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(in);
            }

            // Type 4 is the only booking screen besides the sound alert that receives passRadioId,
            // and it gets no CompRadioID.
            if(type!=null&&type.equals("4"))
            {
                Intent in = new Intent(context, FullAdvanceBooking.class);
                in.putExtra("RowID", id);
                in.putExtra("LastAlarm", lastAlarm);
                in.putExtra("type","4");
                in.putExtra("Duration", duration);
                in.putExtra("passRadioId",passRadioId);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(in);
            }
            // Types 5 and 6 pass the action "ALARM" on and rewrite type, 5 becoming "2" and 6
            // becoming "1", so the target screen sees its own numbering; both carry msg.
            if(type!=null&&type.equals("5"))
            {
                Intent in = new Intent(context, RideGuestLaterPick.class);
                in.setAction("ALARM");
                in.putExtra("type","2");
                in.putExtra("RowID", id);
                in.putExtra("LastAlarm", lastAlarm);
                in.putExtra("msg",msg);
                in.putExtra("Duration", duration);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(in);
            }

            if(type!=null&&type.equals("6"))
            {
                Intent in = new Intent(context, RideNowDriverLater.class);
                in.setAction("ALARM");
                in.putExtra("type","1");
                in.putExtra("RowID", id);
                in.putExtra("LastAlarm", lastAlarm);
                in.putExtra("msg",msg);
                in.putExtra("Duration", duration);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(in);
            }

            // The day count is read only for these two types, and the original type is passed
            // unchanged; no row ID or last-alarm flag is sent.
            if((type!=null&&type.equals("fullpass"))||(type!=null&&type.equals("fulldriv")))
            {
                  String noofdays=intent.getStringExtra("nofdays");
                Intent in = new Intent(context, DriverLaterOnboard.class);
                in.putExtra("type",type);
                in.putExtra("Duration", duration);
                in.putExtra("nofdays", noofdays);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(in);
            }

        }
    }
}

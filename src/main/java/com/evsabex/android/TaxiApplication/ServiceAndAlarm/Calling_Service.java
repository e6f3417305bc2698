/*
 * Keeps a SIP phone, taken from the application's AbtoPhone, running as a foreground service. On
 * start it configures codecs and initializes the phone unless a call is in progress, then
 * registers listeners. A successful initialization adds an account named by the saved radio ID,
 * stores its ID and registers. Each incoming call is handed to CallHandelingService with the
 * call's ID and remote contact. The incoming-call listener writes callId and activeRemoteContact,
 * which prepareIntent then reads.
 */
package com.evsabex.android.TaxiApplication.ServiceAndAlarm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.sdk.OnIncomingCallListener;
import org.welrivel.sdk.OnInitializeListener;
import org.welrivel.sdk.OnRegistrationListener;
import org.welrivel.utils.codec.Codec;

public class Calling_Service extends Service {
    /**
     * Static flag other classes can read; it is set to true on every start command.
     */
    public static boolean isActive = false;
    private AbtoPhone abtoPhone;

    private int callId;
    private int accId;
    private String activeRemoteContact;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("SIP_INITIALIZE", "Received Start Foreground Intent ");
        // The application object must be an AbtoApplication, otherwise this cast throws.
        abtoPhone = ((AbtoApplication) getApplication()).getAbtoPhone();
        // A negative active call ID means no call is in progress; only then are codecs set and the
        // phone initialized, otherwise this step is skipped and only listeners and the
        // notification are set up.
        if (abtoPhone.getActiveCallIdInProgress() < 0) {
            AbtoPhoneCfg config = abtoPhone.getConfig();
            // The priority values rank H264 at 220, H263_1998 at 210, PCMU at 200 and PCMA at 100.
            config.setCodecPriority(Codec.PCMU, (short) 200);
            config.setCodecPriority(Codec.PCMA, (short) 100);
            config.setCodecPriority(Codec.H264, (short) 220);
            config.setCodecPriority(Codec.H263_1998, (short) 210);

            org.welrivel.utils.Log.setLogLevel(5);
            org.welrivel.utils.Log.setUseFile(true);

            abtoPhone.initialize();


        }
        isActive = true;

        abtoPhone.setInitializeListener(new OnInitializeListener() {
            @Override
            public void onInitializeState(InitializeState state, String message) {
                Log.e("AYAZ_SIP", "" + message);
                // Only the SUCCESS state adds the account; every state is logged.
                switch (state) {
                    case SUCCESS:

                        int radioId = SaveSharedPreference.getRadio_ID(Calling_Service.this);

                        // The radio ID is passed twice, as the second and fifth arguments; the
                        // returned account ID is narrowed to int and saved through setACC_ID.
                        accId = (int) abtoPhone.getConfig().addAccount("taxiapp.example",
                                radioId + "", "SIP_PASSWORD", null, radioId + "", 300, true);
                        System.out.println(accId + "");
                        SaveSharedPreference.setACC_ID(Calling_Service.this, accId);

                        try {

                            if (abtoPhone.getActiveCallIdInProgress() < 0) {
                                abtoPhone.register();

                            }

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;


                }
                Log.e("Test", "Initializer Called");
            }
        });

        abtoPhone.setRegistrationStateListener(new OnRegistrationListener() {

            public void onRegistrationFailed(long account, int statusCode, String statusText) {
                Log.e("AYAZ_SIP", "Reg Fail ");
            }

            public void onRegistered(long account) {
                Log.e("AYAZ_SIP", "Reg Succes ");

            }

            public void onUnRegistered(long account) {
            }
        });


        abtoPhone.setIncomingCallListener(new OnIncomingCallListener() {
            public void OnIncomingCall(String remoteContact, long accountId) {
                activeRemoteContact = remoteContact;
                callId = abtoPhone.getActiveCallId();
                startAV(true);
            }
        });

        // The notification's tap target is an empty Intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        // setSmallIcon is called twice, and the later ic_mic icon is the one used.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setContentTitle("TaxiApp Radio Talk is Active")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_mic);
        Notification myNotification = notification.build();


        // Running in the foreground with this ongoing notification keeps the service a
        // high-priority process; START_STICKY asks the system to restart it after it is killed.
        startForeground(101, myNotification);

        return START_STICKY;
    }

    private synchronized Intent prepareIntent(boolean incoming) {
        Intent intent = new Intent(this, CallHandelingService.class);
        intent.putExtra("send_video", abtoPhone.isVideoCall());
        intent.putExtra("incoming", incoming);
        intent.putExtra("call_id", callId);
        intent.putExtra("remote_contact", activeRemoteContact);
        return intent;
    }

    private synchronized void startAV(boolean incoming) {
        Intent intent = prepareIntent(incoming);
        startService(intent);
    }
}

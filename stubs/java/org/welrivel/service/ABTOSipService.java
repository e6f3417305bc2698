// Stand-in for the SIP engine (not the real one): a service that reaches no SIP server and carries no media.
package org.welrivel.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.welrivel.api.ISipService;
import org.welrivel.api.MediaState;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipProfile;
import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.utils.Log;

/**
 * Answers AbtoPhone in this process: every account registers at once, a started call gets an id
 * and stays calling, an answered call is confirmed, a hung-up call is gone. Events go back to the
 * messenger AbtoPhone hands in. Nothing rings unless ringIncoming is called (tests only).
 */
public class ABTOSipService extends Service
{
    private static final String THIS_FILE = "ABTOSipService";

    private final List<SipCallSession> calls = new ArrayList<>();
    private Messenger messenger;
    private int nextCallId = 1;

    private final ISipService.Stub binder = new ISipService.Stub()
    {
        public void addMessenger(Intent intent)
        {
            messenger = intent.getParcelableExtra("EXTRA_MESSENGER");
        }

        public boolean isCreated() { return true; }

        public void addAllAccounts()
        {
            for (SipProfile account : accounts())
                send(AbtoPhone.ON_REGISTERED, accountData(account.id));
        }

        public void removeAllAccounts()
        {
            for (SipProfile account : accounts())
                send(AbtoPhone.ON_UNREGISTERED, accountData(account.id));
        }

        // Both call methods ignore accId and the options and only hand out the next call id,
        // whereas the real engine places the call from the account that accId names.
        public void makeCall(String callee, long accId)
        {
            startCall(callee, false);
        }

        public void makeCallWithOptions(String callee, long accId, Bundle options)
        {
            startCall(callee, false);
        }

        /** 2xx confirms the call, 3xx and up refuse it, anything lower leaves it ringing. */
        public void answer(int callId, int status, boolean withVideo)
        {
            SipCallSession call = find(callId);
            if (call == null || status < 200)
                return;
            if (status >= 300)
            {
                hangup(callId, status);
                return;
            }
            call.setConfirmed();
            Bundle data = callData(call);
            send(AbtoPhone.CONFIRMED, data);
        }

        public void hangup(int callId, int status)
        {
            SipCallSession call = find(callId);
            if (call == null)
                return;
            call.setEnded();
            calls.remove(call);
            Bundle data = callData(call);
            data.putInt(AbtoPhone.CALL_LOG_ID, -1); // the stand-in keeps no call log
            data.putInt(AbtoPhone.CODE, status);
            send(AbtoPhone.DISCONNECTED, data);
        }

        public SipCallSession[] getCalls()
        {
            return calls.toArray(new SipCallSession[0]);
        }

        public MediaState getCurrentMediaState() { return new MediaState(); }

        public long confGetRxTxLevel(int port) { return 0; }

        public void createTransports() {}
        public void setBluetoothOn(boolean on) {}
        public void hold(int callId) {}
        public void reinvite(int callId, boolean unhold) {}
        public void xfer(int callId, String callee) {}
        public void playWaveFile(String filePath, int callId, int way) {}
        public void stopWaveFile(int callId) {}
        public void startRecording(int callId, String filePath) {}
        public void stopRecording(int callId) {}
        public void sendMessage(String message, String callee, long accId) {}
        public void sendDtmf(int callId, int keyCode) {}
        public void addBuddy(String uri) {}
        public void removeBuddy(String uri) {}
        public void setPresence(int status, String statusText, long accId) {}
        public void setSpeakerphoneOn(boolean on) {}
        public void setMicrophoneMute(boolean on) {}
        public void sipStop() {}
        public void sipStart() {}
        public void forceStopService() {}
        public void confAdjustTxLevel(int port, float value) {}
        public void confAdjustRxLevel(int port, float value) {}
        public void updateCallOptions(int callId, Bundle options) {}
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    /** Rings an incoming call from remoteContact on account accId and returns its call id. */
    public int ringIncoming(String remoteContact, long accId)
    {
        SipCallSession call = startCall(remoteContact, true);
        Bundle data = accountData(accId);
        data.putString(AbtoPhone.REMOTE_CONTACT, remoteContact);
        send(AbtoPhone.INCOMING, data);
        return call.getCallId();
    }

    public static void setVideoWindow(int callId, SurfaceView window, boolean local)
    {
    }

    private SipCallSession startCall(String remoteContact, boolean incoming)
    {
        SipCallSession call = new SipCallSession(nextCallId++, incoming, remoteContact);
        calls.add(call);
        Bundle data = new Bundle();
        data.putInt(AbtoPhone.CALL_ID, call.getCallId());
        send(AbtoPhone.SET_CALL_ID, data);
        return call;
    }

    private SipCallSession find(int callId)
    {
        for (SipCallSession call : calls)
            if (call.getCallId() == callId)
                return call;
        return null;
    }

    private List<SipProfile> accounts()
    {
        return ((AbtoApplication) getApplication()).getAbtoPhone().getConfig().getAccounts();
    }

    private static Bundle accountData(long accId)
    {
        Bundle data = new Bundle();
        data.putLong(AbtoPhone.ACCOUNT_ID, accId);
        return data;
    }

    private static Bundle callData(SipCallSession call)
    {
        Bundle data = new Bundle();
        data.putInt(AbtoPhone.CALL_ID, call.getCallId());
        data.putString(AbtoPhone.REMOTE_CONTACT, call.getRemoteContact());
        return data;
    }

    private void send(int what, Bundle data)
    {
        if (messenger == null)
            return;
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        try
        {
            messenger.send(msg);
        } catch (RemoteException e)
        {
            Log.w(THIS_FILE, "event " + what + " not delivered", e);
        }
    }
}

/*
 * Wraps a bound SIP service in one phone object for an app. It starts and binds the service,
 * passes call, registration, messaging, presence, media and video requests to it over ISipService,
 * and reads messages and call logs from the application's content provider. Events come back
 * through a Messenger wrapping mHandler, which dispatches each Message by its what code to
 * whichever listener the app has set and updates the shared callId, hold, registration and hang-up
 * flags. Most request methods do nothing while mService is null, so initialize must run and the
 * connection must complete before requests take effect.
 */
package org.welrivel.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.welrivel.api.ISipService;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.jni.pjsua;
import org.welrivel.jni.pjsua_call_vid_strm_op;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesWrapper;
import org.webrtc.videoengine.ViERenderer;

/**
 * Instances come only from the package-private init factory because the constructor is private.
 * One instance carries the listeners, the tracked call state and the video views, and every
 * service event is routed through it.
 */
public class AbtoPhone
{
    private static final String THIS_FILE = "AbtoPhone";
    private static final boolean DEBUG = false;
    /**
     * Static, so it holds the context of the most recently constructed phone. getContext, the
     * receivers and every content-provider lookup share it.
     */
    private static Context mContext;

    /**
     * Remote service proxy, set in onServiceConnected and cleared on disconnect. Most public
     * methods check it for null and silently do nothing while unbound.
     */
    private ISipService mService = null;

    private OnInitializeListener mInitializeListener = null;
    private OnIncomingCallListener mIncomingCallListener = null;
    private OnCallConnectedListener mCallConnectedListener = null;
    private OnCallDisconnectedListener mCallDisconnectedListener = null;
    private OnCallHeldListener mOnCallHeldListener = null;
    private OnRegistrationListener mRegistrationListener = null;
    private OnTextMessageListener mInMessageListener = null;
    private OnTextMessageStatusListener mTextMessageStatusListener = null;
    private OnNetworkEventListener mNetworkEventListener = null;
    private OnPlayFinishedListener mPlayFinishedListener = null;
    private OnRemoteAlertingListener mRemoteAlertingListener = null;
    private OnCallErrorListener mCallErrorListener = null;
    private OnToneReceivedListener mToneReceivedListener = null;
    private OnCallLogAddedListener mCallLogAddedListener = null;
    private OnPresenceListener mPresenceListener = null;
    private OnCallTransferListener mCallTransferListener = null;
    private ZRTPEventHandler mZrtpEventHandler = null;

    private AbtoPhoneCfg mCfg = null;

    /**
     * isLocalHold is refreshed by each ON_MEDIA_STATE event and decides whether holdRetriveCall
     * holds or re-invites. isHold remembers any hold, local or remote, so that leaving the hold is
     * reported once.
     */
    private boolean isLocalHold = false;
    private boolean isHold = false;
    private boolean isRecording = false;
    /**
     * Set by hangUp so the DISCONNECTED handler can flag the call-log row as ended locally. That
     * handler then clears it.
     */
    private boolean isLocalHangUp = false;
    /**
     * Id of the call this object tracks. SET_CALL_ID events write it, and it is reset to
     * INVALID_CALL_ID when that same call disconnects.
     */
    private int callId = INVALID_CALL_ID;
    private boolean isVideoMute = false;

    /**
     * True while an addAllAccounts or removeAllAccounts request is pending. Every registration
     * event handled by mHandler clears it.
     */
    private boolean registrationSent = false;
    /**
     * Containers and surfaces are kept by setVideoWindows so that refreshVideoView and
     * holdRetriveCall can re-attach the same views later.
     */
    private ViewGroup capturerParent;
    private ViewGroup rendererParent;
    private SurfaceView renderer;
    private SurfaceView capturer;

    /**
     * Builds the configuration from the same context and overwrites the shared static context.
     */
    private AbtoPhone(Context context){
        mContext = context;
        mCfg = new AbtoPhoneCfg(context);
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Asks the bound service to create its transports. It needs a connected service because
     * mService is dereferenced without a check.
     */
    void startTransport() throws RemoteException {
        mService.createTransports();
    }

    /**
     * Builds the phone and registers two receivers on the context. One relays
     * ACTION_CALL_LOG_ADDED to the call-log listener; the other reacts to shutdown and quick-boot
     * power-off. destroy does not unregister them, so each call to init adds another pair bound to
     * the new instance.
     */
    static AbtoPhone init(Context ctx)
    {
        // Logging is initialised before anything else in this class writes a log line.
        Log.init(ctx);

        AbtoPhone abtoPhone = new AbtoPhone(ctx);
        final CallLogReceiver callLogReceiver = new CallLogReceiver(abtoPhone);
        IntentFilter receiverFilter = new IntentFilter(ACTION_CALL_LOG_ADDED);
        // The constructor on the line above has already set mContext to ctx, so the receivers are
        // registered on that same context.
        mContext.registerReceiver(callLogReceiver, receiverFilter);

        IntentFilter shutdownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        shutdownFilter.addAction(ShutdownReceiver.ACTION_QUICKBOOT_POWEROFF);
        ShutdownReceiver shutdownReceiver = new ShutdownReceiver(abtoPhone);
        mContext.registerReceiver(shutdownReceiver, shutdownFilter);

        return abtoPhone;
    }

    /**
     * Binds with BIND_AUTO_CREATE so the service is created on demand. The extras tell it whether
     * to start SIP and whether to run sticky, under the same keys that initialize uses.
     */
    private void bindToService(boolean startSip, boolean startSticky)
    {
        Intent sipServiceIntent = new Intent(mContext, ABTOSipService.class);
        sipServiceIntent.putExtra("startSip", startSip);
        sipServiceIntent.putExtra("SERVICE_START_STICKY", startSticky);
        sipServiceIntent.setAction("org.welrivel.service.ABTOSipService");
        mContext.bindService(sipServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Hands mMessenger to the service so its events arrive as Messages at mHandler; without this
     * no listener would fire. A remote failure is only printed, and nothing is sent while unbound.
     */
    private void setServiceMessenger()
    {
        if (mService != null)
        {
            Intent intent = new Intent("org.welrivel.action.SET_MESSENGER");
            intent.putExtra("EXTRA_MESSENGER", mMessenger);

            try
            {
                mService.addMessenger(intent);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    public AbtoPhoneCfg getConfig()
    {
        return mCfg;
    }

    public void setInitializeListener(OnInitializeListener mInitializeListener)
    {
        this.mInitializeListener = mInitializeListener;
    }

    public void setRegistrationStateListener(OnRegistrationListener registrationStateListener)
    {
        this.mRegistrationListener = registrationStateListener;
    }

    public void setIncomingCallListener(OnIncomingCallListener mIncomingCallListener)
    {
        this.mIncomingCallListener = mIncomingCallListener;
    }

    public void setCallConnectedListener(OnCallConnectedListener mCallConnectedListener)
    {
        this.mCallConnectedListener = mCallConnectedListener;
    }

    public void setCallDisconnectedListener(OnCallDisconnectedListener mCallDisconnectedListener)
    {
        this.mCallDisconnectedListener = mCallDisconnectedListener;
    }

    public void setOnCallHeldListener(OnCallHeldListener mOnCallHeldListener)
    {
        this.mOnCallHeldListener = mOnCallHeldListener;
    }

    public void setInMessageListener(OnTextMessageListener mInMessageListener)
    {
        this.mInMessageListener = mInMessageListener;
    }

    public void setTextMessageStatusListener(OnTextMessageStatusListener onTextMessageStatusListener)
    {
        this.mTextMessageStatusListener = onTextMessageStatusListener;
    }

    public void setNetworkEventListener(OnNetworkEventListener mNetworkEventListener)
    {
        this.mNetworkEventListener = mNetworkEventListener;
    }

    public void setPlayFinishedListener(OnPlayFinishedListener mPlayFinishedListener)
    {
        this.mPlayFinishedListener = mPlayFinishedListener;
    }

    public void setCallErrorListener(OnCallErrorListener mCallErrorListener)
    {
        this.mCallErrorListener = mCallErrorListener;
    }

    public void setRemoteAlertingListener(OnRemoteAlertingListener mRemoteAlertingListener)
    {
        this.mRemoteAlertingListener = mRemoteAlertingListener;
    }

    public void setPresenceListener(OnPresenceListener presenceListener)
    {
        this.mPresenceListener = presenceListener;
    }

    public void setToneReceivedListener(OnToneReceivedListener mToneReceivedListener)
    {
        this.mToneReceivedListener = mToneReceivedListener;
    }

    public void setCallLogAddedListener(OnCallLogAddedListener mCallLogAddedListener)
    {
        this.mCallLogAddedListener = mCallLogAddedListener;
    }

    public void setCallTransferListener(OnCallTransferListener callTransferListener)
    {
        this.mCallTransferListener = callTransferListener;
    }

    public void setZrtpEventHandler(ZRTPEventHandler zrtpEventHandler)
    {
        this.mZrtpEventHandler = zrtpEventHandler;
    }

    /**
     * Same result as isCreated: true only when bound and the service reports itself created.
     */
    public boolean isActive()
    {
        return isCreated();
    }

    public void initialize()
    {
        initialize(false);
    }

    /**
     * Restarts SIP on an existing binding, then stops, starts and binds the service with the given
     * sticky flag. The connection callback later reports initialization. It also clears the
     * has_been_quit preference that ShutdownReceiver sets to true on power-off.
     */
    public void initialize(boolean sticky)
    {
        Log.d(THIS_FILE, "Start init");

        // When a binding already exists, the running SIP stack is restarted before the service is
        // stopped and started again.
        if ((mService != null) || (mConnection == null)) {
            restartSip();
        }


        Intent intent = new Intent(mContext, ABTOSipService.class);
        intent.putExtra("startSip", true);
        intent.putExtra("SERVICE_START_STICKY", sticky);
        intent.setAction("org.welrivel.service.ABTOSipService");
        mContext.stopService(intent);

        mContext.startService(intent);

        // The bind follows startService, so onServiceConnected fires once the service is up. The
        // binding lasts until destroy unbinds it.
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        (new PreferencesWrapper(mContext)).setPreferenceBooleanValue("has_been_quit", false);
    }

    /**
     * Places an audio call through the service to the given destination and account. It is ignored
     * while unbound.
     */
    public void startCall(String destination, long accountId) throws RemoteException
    {
        if (mService != null)
            mService.makeCall(destination, accountId);
    }

    /**
     * Returns false when unbound or when the remote check throws.
     */
    private boolean isCreated()
    {
        boolean result = false;
        try
        {
            Log.d(THIS_FILE, "Service " + ((mService != null) ? "not" : "is") + " null");
            result = (mService != null && mService.isCreated());
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Places a call with the opt_call_video option set. When the configuration disables video
     * calls, nothing is dialled at all, not even an audio call.
     */
    public void startVideoCall(String destination, long accId) throws RemoteException
    {
        if (mService != null && getConfig().isVideoCallEnabled())
        {
            Bundle options = new Bundle();
            options.putBoolean("opt_call_video", true);
            mService.makeCallWithOptions(destination, accId, options);
        }
    }

    /**
     * Ends the tracked call. Recording and playback are stopped and speakerphone and microphone
     * mute are reset first, so the next call starts from default audio settings. isLocalHangUp is
     * set after the hangup request, and the DISCONNECTED handler uses it to mark the call-log row.
     * Nothing happens while unbound or when no call is tracked.
     */
    public void hangUp() throws RemoteException
    {
        if (mService != null && getActiveCallId() != INVALID_CALL_ID) {
            stopRecording();
            stopPlayback();
            setSpeakerphoneOn(false);
            setMicrophoneMute(false);
            mService.hangup(getActiveCallId(), 0);
            isLocalHangUp = true;
        }
    }

    public void setBluetoothOn(boolean on) throws RemoteException
    {
        if (mService != null)
            mService.setBluetoothOn(on);
    }

    public boolean isBluetoothConnected() throws RemoteException
    {
        // Reads the Bluetooth SCO state from the service's current media state; returns false
        // while unbound.
        return mService != null ? mService.getCurrentMediaState().isBluetoothScoOn : false;
    }

    /**
     * Video is sent only when the caller asks for it and the configuration enables video calls;
     * otherwise the call is answered audio-only.
     */
    public void answerCall(int status, boolean withVideo) throws RemoteException
    {
        if (mService != null)
            mService.answer(getActiveCallId(), status, withVideo && getConfig().isVideoCallEnabled());
    }

    /**
     * Hangs up with SIP status 486 (Busy Here). It needs a bound service because mService is used
     * without a null check.
     */
    public void rejectCall() throws RemoteException
    {
        mService.hangup(getActiveCallId(), 486);
    }

    /**
     * Toggles hold on the tracked call using isLocalHold. When the call is not locally held, it
     * re-attaches the local capture view to preview slot -1 and requests hold; the flag becomes
     * true only when a later media-state event reports LOCAL_HOLD. When held, it sends a re-invite
     * and clears the flag at once, without waiting for that event.
     */
    public void holdRetriveCall() throws RemoteException
    {
        if (mService != null)
        {
            if (!isLocalHold)
            {
                ABTOSipService.setVideoWindow(-1, capturer, true);
                mService.hold(getActiveCallId());
            } else
            {
                mService.reinvite(getActiveCallId(), true);
                isLocalHold = false;
            }
        }
    }

    /**
     * Transfers the tracked call to callee, filling any scheme, domain or transport that parsing
     * leaves empty from the current account. Example: callee with only a user part on a TCP
     * account gets the account's scheme and SIP domain and transport TCP. On a UDP account the
     * transport stays empty. Remote failures are logged, not thrown.
     */
    public void callXfer(String callee)
    {
        if (mService != null)
        {
            try
            {
                SipUri.ParsedSipContactInfos remoteCallee = SipUri.parseSipContact(callee);

                final SipProfile account = getConfig().getAccount(getCurrentAccountId());

                // The scheme is taken from the account's registration URI.
                if (remoteCallee.scheme.equals(""))
                    remoteCallee.scheme = SipUri.parseSipUri(account.reg_uri).scheme;

                if (remoteCallee.domain.equals(""))
                    remoteCallee.domain = account.getSipDomain();

                // UDP is the default transport, so a transport is named only when the account uses
                // another one. The enum constant's text from getTypeByValue becomes the transport
                // value.
                if (remoteCallee.transport.equals("") &&
                        account.transport != AbtoPhoneCfg.SignalingTransportType.UDP.getValue()   /* on UDP it by default*/)
                    remoteCallee.transport = AbtoPhoneCfg.SignalingTransportType.getTypeByValue(account.transport).toString();

                Log.e(THIS_FILE, remoteCallee.toString(false));

                mService.xfer(getActiveCallId(), remoteCallee.toString(false));
            } catch (RemoteException e)
            {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    /**
     * Checks the mobile network first, then Wi-Fi, through per-type ConnectivityManager lookups.
     * Any exception counts as offline. ShutdownReceiver uses the result to decide whether to
     * unregister.
     */
    private boolean isNetworkOnline()
    {
        boolean status = false;
        try
        {
            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
            {
                status = true;
            } else
            {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                    status = true;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return status;
    }

    /**
     * Plays a wave file on the tracked call. way selects local, remote or both, sent as 1, 2 or 3.
     */
    public void playFile(String filePath, PlayFileWay way) throws RemoteException
    {
        if (mService != null)
            mService.playWaveFile(filePath, getActiveCallId(), way.getValue());
    }

    public void stopPlayback() throws RemoteException
    {
        if (mService != null)
            mService.stopWaveFile(getActiveCallId());
    }

    /**
     * isRecording keeps start and stop paired: a second start is ignored until stopRecording runs.
     * hangUp calls stopRecording before ending the call.
     */
    public void startRecording(String filePath) throws RemoteException
    {
        if (mService != null && !isRecording)
        {
            mService.startRecording(getActiveCallId(), filePath);
            isRecording = true;
        }
    }

    public void stopRecording() throws RemoteException
    {
        if (mService != null && isRecording)
        {
            mService.stopRecording(getActiveCallId());
            isRecording = false;
        }
    }
    
    /**
     * Sends a text message from the given account and is ignored while unbound. The delivery
     * status arrives later as an ON_PAGER_STATUS event carrying the stored message id.
     */
    public void sendTextMessage(long accountId, String msg, String toNumber) throws RemoteException {

        if (mService != null)
        {
            mService.sendMessage(msg, toNumber, accountId);
        }
    }

    /**
     * Sends a DTMF digit on the tracked call, identified by its Android key code.
     */
    public void sendTone(int keyCode) throws RemoteException
    {
        if (mService != null)
            mService.sendDtmf(getActiveCallId(), keyCode);
    }

    /**
     * Maps a dial-pad character to its key code and sends it, with letters matched
     * case-insensitively. Any character outside 0-9, A-D, F, * and # sends nothing.
     */
    public void sendTone(char tone) throws RemoteException
    {
        switch (tone)
        {
            case '0':
                sendTone(KeyEvent.KEYCODE_0);
            break;
            case '1':
                sendTone(KeyEvent.KEYCODE_1);
            break;
            case '2':
                sendTone(KeyEvent.KEYCODE_2);
            break;
            case '3':
                sendTone(KeyEvent.KEYCODE_3);
            break;
            case '4':
                sendTone(KeyEvent.KEYCODE_4);
            break;
            case '5':
                sendTone(KeyEvent.KEYCODE_5);
            break;
            case '6':
                sendTone(KeyEvent.KEYCODE_6);
            break;
            case '7':
                sendTone(KeyEvent.KEYCODE_7);
            break;
            case '8':
                sendTone(KeyEvent.KEYCODE_8);
            break;
            case '9':
                sendTone(KeyEvent.KEYCODE_9);
            break;
            case 'a':
            case 'A':
                sendTone(KeyEvent.KEYCODE_A);
            break;
            case 'b':
            case 'B':
                sendTone(KeyEvent.KEYCODE_B);
            break;
            case 'c':
            case 'C':
                sendTone(KeyEvent.KEYCODE_C);
            break;
            case 'd':
            case 'D':
                sendTone(KeyEvent.KEYCODE_D);
            break;

            case 'f':
            case 'F':
                sendTone(KeyEvent.KEYCODE_F);
            break;

            case '*':
                sendTone(KeyEvent.KEYCODE_STAR);
            break;
            case '#':
                sendTone(KeyEvent.KEYCODE_POUND);
            break;
        }
    }

    /**
     * Asks the service to register all accounts once. Later calls are ignored until an
     * ON_REGISTERED, ON_UNREGISTERED or ON_REGISTRATION_FAILED event clears registrationSent.
     */
    public void register() throws RemoteException
    {
        if (mService != null && !registrationSent) {
            mService.addAllAccounts();
            registrationSent = true;
        }
    }

    /**
     * Subscribes to the presence of contactUri; changes arrive as ON_BUDDY_STATE events. Remote
     * failures are logged.
     */
    public void addBuddy(String contactUri)
    {
        if (mService != null)
        {
            try
            {
                mService.addBuddy(contactUri);
            } catch (RemoteException e)
            {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    public void removeBuddy(String contactUri)
    {
        if (mService != null)
        {
            try
            {
                mService.removeBuddy(contactUri);
            } catch (RemoteException e)
            {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    /**
     * The status is sent as its enum ordinal, and the ON_BUDDY_STATE case maps an int back through
     * PresenceStatus.values(). The order of that enum must therefore stay stable.
     */
    public void setPresence(long accId, SipManager.PresenceStatus status, String statusText)
    {
        if (mService != null)
        {
            try
            {
                mService.setPresence(status.ordinal(), statusText, accId);
            } catch (RemoteException e)
            {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    /**
     * Removes all accounts from the service under the same registrationSent guard as register. It
     * runs only when no register or unregister request is pending, and then sets the flag until
     * the next registration event.
     */
    public void unregister() throws RemoteException
    {
        if (mService != null && !registrationSent) {
            mService.removeAllAccounts();
            registrationSent = true;
        }
    }

    public void setSpeakerphoneOn(boolean on) throws RemoteException
    {
        if (mService != null)
            mService.setSpeakerphoneOn(on);
    }

    public void setMicrophoneMute(boolean on) throws RemoteException
    {
        if (mService != null)
            mService.setMicrophoneMute(on);
    }

    /**
     * Stops and then starts the SIP stack inside the existing service. A bound service is required
     * because mService is not checked for null.
     */
    public void restartSip() {
        try {
            mService.sipStop();
            mService.sipStart();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Force-stops the service if bound, then unbinds and releases the configuration. unbindService
     * runs even when mService is null, so destroy must follow a successful bindService on this
     * context; otherwise Android throws IllegalArgumentException.
     */
    public void destroy() throws RemoteException
    {
        if (mService != null)
            mService.forceStopService();
        mContext.unbindService(mConnection);
        mCfg.onDestroy();
    }

    /**
     * Returns INVALID_CALL_ID while unbound; otherwise it returns the callId last set by
     * SET_CALL_ID. The loop returns that same value early when the service lists a live call with
     * that id.
     */
    public int getActiveCallId()
    {
        int result = INVALID_CALL_ID;
        if (mService != null)
        {
            try
            {
                final SipCallSession[] uaCalls = mService.getCalls();

                for (SipCallSession existCall : uaCalls)
                {
                    if (!existCall.isAfterEnded() && existCall.getCallId() == callId)
                    {
                        return callId;
                    }
                }
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
            result = callId;
        }
        return result;
    }

    /**
     * Returns callId only when the service lists an ongoing call with that id. Otherwise, or on a
     * remote error, it returns INVALID_CALL_ID. getBeforeConfirmedCallId and getAfterEndedCallId
     * follow the same pattern for other call states.
     */
    public int getActiveCallIdInProgress()
    {
        int result = INVALID_CALL_ID;
        if (mService != null)
        {
            try
            {
                final SipCallSession[] uaCalls = mService.getCalls();

                for (SipCallSession existCall : uaCalls)
                    if (existCall.isOngoing() && existCall.getCallId() == callId)
                    {
                        return callId;
                    }

            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same check, for a call that has not yet been confirmed. isVideoCall uses it so that a call
     * before confirmation is still recognised.
     */
    public int getBeforeConfirmedCallId()
    {
        int result = INVALID_CALL_ID;
        if (mService != null)
        {
            try
            {
                final SipCallSession[] uaCalls = mService.getCalls();

                for (SipCallSession existCall : uaCalls)
                    if (existCall.isBeforeConfirmed() && existCall.getCallId() == callId)
                    {
                        return callId;
                    }

            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Looks up any call id, not only the tracked one. It returns false when the id is absent or on
     * a remote error, and it needs a bound service.
     */
    public boolean isIncomingCall(int callId)
    {
        try
        {
            final SipCallSession[] uaCalls = mService.getCalls();
            for (SipCallSession existCall : uaCalls)
                if (existCall.getCallId() == callId)
                    return existCall.isIncoming();
        } catch (RemoteException e)
        {
            Log.e(THIS_FILE, e.getMessage());
        }
        return false;
    }

    /**
     * Re-invites the tracked call with the same true flag as the unhold branch of holdRetriveCall.
     */
    public void reinvite()
    {
        try
        {
            mService.reinvite(getActiveCallId(), true);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    public int getAfterEndedCallId()
    {
        int result = INVALID_CALL_ID;
        if (mService != null)
        {
            try
            {
                final SipCallSession[] uaCalls = mService.getCalls();

                for (SipCallSession existCall : uaCalls)
                    if (existCall.isAfterEnded() && existCall.getCallId() == callId)
                    {
                        return callId;
                    }

            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Treats the first row of the accounts table as the current account. It returns -1 when there
     * are no accounts, the cursor is null or reading fails, and the cursor is closed in every
     * case. Callers such as getCallLog test for -1 to mean no account.
     */
    public long getCurrentAccountId()
    {
        final Cursor c = ((AbtoApplication) mContext.getApplicationContext())
                .getContentProvider()
                .query(SipProfile.ACCOUNT_URI,
                        DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
        if (c != null)
        {
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    final SipProfile account = new SipProfile(c);
                    return account.id;
                }
            } catch (Exception e)
            {
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally
            {
                c.close();
            }
        }

        return -1;
    }

    /**
     * Loads one message by id. It returns null when no row matches or reading fails.
     */
    public SipMessage getMessage(long messageId)
    {
        SipMessage message = null;
        final Cursor c = ((AbtoApplication) mContext.getApplicationContext())
                .getContentProvider()
                .query(ContentUris.withAppendedId(SipMessage.MESSAGE_ID_URI_BASE, messageId),
                        null,
                        null, null, null);
        if (c != null)
        {
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    message = new SipMessage(c);
                }
            } catch (Exception e)
            {
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally
            {
                c.close();
            }
        }

        return message;
    }

    /**
     * Negative ids are ignored, so -1 can stand for no message.
     */
    public void removeMessage(long messageId)
    {
        if (messageId > -1)
        {
            ((AbtoApplication) mContext.getApplicationContext())
                    .getContentProvider()
                    .delete(ContentUris.withAppendedId(SipMessage.MESSAGE_URI, messageId), null, null);
        }
    }

    /**
     * Finds messages where num equals sender or full_sender, or where num without its first and
     * last characters equals contact. Example: "<sip:100@host>" is compared to contact as
     * "sip:100@host". No wildcards are added, so LIKE acts as a case-insensitive equality unless
     * num contains % or _. num must be at least two characters long.
     */
    public List<SipMessage> getAllMessages(String num)
    {
        final List<SipMessage> messages = new LinkedList<>();

        String selection = "sender LIKE ?"
                + " OR full_sender LIKE ?" +
                " OR contact LIKE ?";


        String[] selectionArgs = new String[]
                {num, num, num.substring(1, num.length() - 1)};

        final Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider()
                .query(SipMessage.MESSAGE_URI, null, selection, selectionArgs, null);

        if (c != null)
        {
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    do
                    {
                        SipMessage m = new SipMessage(c);
                        messages.add(m);
                    } while (c.moveToNext());
                }
            } catch (Exception e)
            {
                Log.e("Login Screen", "Error on getting messages", e);
            } finally
            {
                c.close();
            }
        }

        return messages;

    }

    /**
     * Collects both directions of a conversation. The first half of the selection matches messages
     * sent by from with contact to; the second half matches messages sent by to with contact from.
     * Contact values lose their first and last characters as in getAllMessages(String), so both
     * arguments need at least two characters.
     */
    public List<SipMessage> getAllMessages(String from, String to)
    {
        final List<SipMessage> messages = new LinkedList<>();

        String selection = "( " +
                "(sender LIKE ? OR full_sender LIKE ?) AND contact LIKE ?"
                + " )";

        // Doubling the clause gives six placeholders, filled in order by the six arguments below.
        selection += " OR " + selection;

        String[] selectionArgs = new String[]
                {from, from, to.substring(1, to.length() - 1), to, to, from.substring(1, from.length() - 1)};

        final Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider()
                .query(SipMessage.MESSAGE_URI, null, selection, selectionArgs, null);

        if (c != null)
        {
            try
            {
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    do
                    {
                        SipMessage m = new SipMessage(c);
                        messages.add(m);
                    } while (c.moveToNext());
                }
            } catch (Exception e)
            {
                Log.e("Login Screen", "Error on getting messages", e);
            } finally
            {
                c.close();
            }
        }

        return messages;

    }

    public List<SipMessage> getUnreadedMessages(String num) {

        final List<SipMessage> messages = new LinkedList<>();

        final String selection = "contact LIKE ?" +
                " AND read=0";

        // Strings that don't match DESTINATION_PATTERN give an empty list without any query.
        if (!Pattern.matches(DESTINATION_PATTERN, num)) {
            return messages;
        }
        // Strips the enclosing characters before matching contact, as in getAllMessages:
        // "<sip:100@host>" becomes "sip:100@host".
        final String[] selectionArgs = new String[]
                {num.substring(1, num.length() - 1)};
        final Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider()
                .query(SipMessage.MESSAGE_URI, null, selection, selectionArgs, null);

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    Log.d(THIS_FILE + ".getUnreadMessages", "found " + c.getCount() + " unread messages");
                    c.moveToFirst();
                    do {
                        messages.add(new SipMessage(c));
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "Error on getting messages", e);
            } finally {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Identifies the row by full sender, receiver and date together, so every stored row with that
     * same triple gets the read flag. A null message is ignored.
     */
    public void setMessageRead(SipMessage message, boolean read) {

        if (message != null) {
            ContentValues vals = new ContentValues();
            vals.put("read", read ? 1 : 0);

            String where = String.format("%1$s=? AND %2$s=? AND %3$s=?",
                    "full_sender",
                    "receiver",
                    "date");
            String[] selectionArgs = new String[]
                    {message.getFullFrom(), message.getTo(), message.getDate() + ""};

            ((AbtoApplication) mContext.getApplicationContext())
                    .getContentProvider()
                    .update(SipMessage.MESSAGE_URI, vals, where, selectionArgs);
        }

    }

    /**
     * Reads call-log rows for the current account in the order the provider returns them, up to
     * limit rows. Example: limit 2 with five rows adds row one (count 1), continues since 1 < 2,
     * adds row two (count 2) and stops. It returns an empty list when there is no current account
     * or no cursor.
     */
    public List<CallLog> getCallLog(int limit) {

        List<CallLog> calls = new LinkedList<>();

        ContentValues values = new ContentValues();

        if (getCurrentAccountId() == -1)
            return calls;

        // The account is loaded by its database id, and call logs are then filtered by its acc_id
        // string.
        SipProfile acc = SipProfile.getProfileFromDbId(mContext, getCurrentAccountId(), DBProvider.ACCOUNT_FULL_PROJECTION);

        String selection = "account_id LIKE ?";
        String[] selectionArgs = new String[]{acc.acc_id};

        final Cursor c = ((AbtoApplication) mContext.getApplicationContext())
                .getContentProvider()
                .query(
                        SipManager.CALLLOG_URI,
                        null, selection, selectionArgs, null);
        try {
            if (c == null) {
                return calls;
            }
            if (c.getCount() > 0) {
                c.moveToFirst();

                int count = 0;
                // a non-positive limit means no limit
                do {
                    DatabaseUtils.cursorRowToContentValues(c, values);
                    CallLog s = new CallLog(values);
                    calls.add(s);
                    count++;
                } while (c.moveToNext() && (limit <= 0 || count < limit));
            }
        } catch (Exception e) {
            Log.e("getCallLog", "Error on getting recent calls", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return calls;
    }

    /**
     * Loads a single call-log entry, or null when absent or on error.
     */
    public CallLog getCallLogById(long id) {
        final Cursor c = ((AbtoApplication) mContext.getApplicationContext())
                .getContentProvider()
                .query(ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, id),
                        null, null, null, null);

        CallLog callLog = null;

        ContentValues values = new ContentValues();

        try {
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                DatabaseUtils.cursorRowToContentValues(c, values);
                callLog = new CallLog(values);
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "Something went wrong while retrieving the call log", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return callLog;
    }

    public void removeCallLog(long id) {
        ((AbtoApplication) mContext.getApplicationContext())
                .getContentProvider()
                .delete(ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, id), null, null);
    }

    /**
     * Deletes every call-log row, for all accounts.
     */
    public void removeAllCallLogs() {
        ((AbtoApplication) mContext.getApplicationContext())
                .getContentProvider()
                .delete(SipManager.CALLLOG_URI, null, null);
    }

    /**
     * Creates fresh render surfaces, replaces the children of the given containers with them and
     * hands them to the service: the remote view goes to the tracked call, the local preview to
     * slot -1. A null container detaches that side, which the DISCONNECTED handler relies on by
     * passing two nulls. Nothing happens when video calls are disabled.
     */
    public void setVideoWindows(ViewGroup capturer, ViewGroup renderer)
    {
        if (getConfig().isVideoCallEnabled())
        {
            capturerParent = capturer;
            rendererParent = renderer;

            if (rendererParent != null) {

                this.renderer = ViERenderer.CreateRenderer(mContext, true);
                this.renderer.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                rendererParent.removeAllViews();
                rendererParent.addView(this.renderer);

                ABTOSipService.setVideoWindow(getActiveCallId(), this.renderer, false);
            } else {
                ABTOSipService.setVideoWindow(getActiveCallId(), null, false);
            }

            if (capturerParent != null) {
                this.capturer = ViERenderer.CreateLocalRenderer(mContext);
                capturerParent.removeAllViews();
                capturerParent.addView(this.capturer);
                ABTOSipService.setVideoWindow(-1, this.capturer, true);
            } else {
                ABTOSipService.setVideoWindow(-1, null, true);
            }
        }
    }

    /**
     * Calls the native library directly, bypassing the service, with the rotation's value in
     * degrees for the tracked call.
     */
    public void rotatePreview(Rotation degree)
    {
        pjsua.vid_set_preview_rotation(getActiveCallId(), degree.getValue());
    }

    public void rotateCapturer(Rotation degree)
    {
        pjsua.vid_set_capturer_rotation(getActiveCallId(), degree.getValue());
    }

    /**
     * Applies the level to conference port 0 through the service, then saves it under a Bluetooth
     * key or a built-in key depending on whether Bluetooth SCO is on. Each audio route therefore
     * keeps its own stored level.
     */
    public void setSpeakerLevel(float level) throws RemoteException {
        mService.confAdjustTxLevel(0, level);

        String prefKey = isBluetoothConnected() ? "snd_bt_speaker_level" : "snd_speaker_level";
        mCfg.getConfigService().setPreferenceFloatValue(prefKey, level);
    }

    public void setMicrophoneLevel(float level) throws RemoteException{
        mService.confAdjustRxLevel(0, level);

        String prefKey = isBluetoothConnected() ? "snd_bt_mic_level" : "snd_mic_level";
        mCfg.getConfigService().setPreferenceFloatValue(prefKey, level);
    }

    /**
     * The service packs both signal levels into one value:
     * tx level in the low byte, rx level in the next byte.
     *
     * @throws RemoteException
     */
    public int getMicrophoneLevel() throws RemoteException
    {
        // Example: a packed value of 0x1A2B gives a microphone level of 0x2B, which is 43.
        long rxtxLevel = mService.confGetRxTxLevel(0);
        int tx_level = (int) (rxtxLevel & 0xFF); // mask low byte
        return tx_level;
    }

    public int getSpeakerLevel() throws RemoteException
    {
        long rxtxLevel = mService.confGetRxTxLevel(0);
        // Second byte: for 0x1A2B the speaker level is 0x1A, which is 26.
        int rx_level = (int) ((rxtxLevel >> 8) & 0xFF);

        return rx_level;
    }

    public void muteLocalVideo(boolean mute) {
        isVideoMute = mute;
        pjsua_call_vid_strm_op op;
        if (mute)
            op = pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_STOP_TRANSMIT;
        else
            op = pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_START_TRANSMIT;
    }

    /**
     * Sets opt_call_video on the tracked call under the same option key that startVideoCall uses.
     * It is ignored when video calls are disabled, and remote failures are printed.
     */
    public void setSendingVideo(boolean send)
    {
        if (getConfig().isVideoCallEnabled())
        {
            Bundle options = new Bundle();
            options.putBoolean("opt_call_video", send);

            try
            {
                mService.updateCallOptions(getActiveCallId(), options);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when video is enabled, the service lists a call whose id matches the tracked id
     * (active or still before confirmation), and that call's media has video. Both id getters
     * query the service again for each session checked. A bound service is required.
     */
    public boolean isVideoCall()
    {
        boolean isVideo = false;

        try
        {
            if (mCfg.isVideoCallEnabled())
            {
                final SipCallSession[] calls = mService.getCalls();
                if (calls == null || calls.length == 0) return isVideo;

                for (SipCallSession session : calls) {
                    if (session.getCallId() == getActiveCallId() ||
                            session.getCallId() ==  getBeforeConfirmedCallId()){
                        return session.mediaHasVideo();
                    }
                }
            }

        } catch (RemoteException e)
        {
            e.printStackTrace();
        }

        return isVideo;
    }

    /**
     * Re-attaches the kept renderer and capturer to the service and puts the capturer back into
     * its container. capturerParent must be non-null; the ON_MEDIA_STATE handler checks this
     * before calling.
     */
    public synchronized void refreshVideoView()
    {
        if (getConfig().isVideoCallEnabled())
        {
            // re-attach renderer and capturer to the current call
            ABTOSipService.setVideoWindow(getActiveCallId(), renderer, false);
            ABTOSipService.setVideoWindow(-1, capturer, true);

            capturerParent.removeAllViews();
            capturerParent.addView(capturer);
        }
    }

    private AbtoPhoneExecutor mExecutor;

    /**
     * Creates the executor on first use. Every executor shares one static background thread, so
     * tasks run one at a time in submission order.
     */
    public AbtoPhoneExecutor getExecutor() {
        if (mExecutor == null) {
            mExecutor = new AbtoPhoneExecutor();
        }
        return mExecutor;
    }

    /**
     * Started once and never quit, so it lives as long as the process.
     */
    private static HandlerThread executorThread = null;

    private static Looper createLooper() {


        if (executorThread == null) {
            Log.d(THIS_FILE, "Creating new handler thread");
            executorThread = new HandlerThread("SipService.Executor");
            executorThread.start();
        }

        // HandlerThread.getLooper blocks until the started thread has prepared its looper, so the
        // Handler below always receives a ready looper.
        return executorThread.getLooper();
    }


    /**
     * Handler bound to the shared executor thread that runs posted Runnables. A Throwable from a
     * task is logged and swallowed, so the thread keeps serving later tasks.
     */
    public static class AbtoPhoneExecutor extends Handler {

        AbtoPhoneExecutor()  {
            super(createLooper());
        }

        /**
         * The task travels as the message object; the what code is not read.
         */
        public void execute(Runnable task){
            Message.obtain(this, 0/* don't care */, task).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof Runnable) {
                executeInternal((Runnable) msg.obj);
            } else {
                Log.w(THIS_FILE, "can't handle msg: " + msg);
            }
        }

        private void executeInternal(Runnable task) {
            try {
                task.run();
            } catch (Throwable t) {
                Log.e(THIS_FILE, "run task: " + task, t);
            }
        }

    }

    //////////////////////////////////// Constants and enums //////////////////////////////////////
    public static final int INCOMING = 0;
    public static final int CONFIRMED = 1;
    public static final int DISCONNECTED = 2;

    /**
     * Marks the absence of a tracked call. The call-id getters return it, and SET_CALL_ID falls
     * back to it when the id is missing.
     */
    public static final int INVALID_CALL_ID = -1;

    public static final String ACTION_SHUT_DOWN = "org.welrivel.action.ACTION_SHUT_DOWN";
    public static final String ACTION_REFRESH_CAPTURE = "org.welrivel.action.ACTION_REFRESH_CAPTURE";
    public static final String ACTION_CALL_LOG_ADDED = "org.welrivel.calllog.ACTION_CALL_LOG_ADDED";

    /**
     * Matches an optional quoted display name, an optional angle bracket, the scheme sip, sips or
     * tel, then user@host. Groups: 1 display name, 2 scheme, 3 user, 4 host. Example:
     * "<sip:100@host>" matches with user 100 and host host.
     */
    public static final String DESTINATION_PATTERN = "^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?(sip(?:s)?|tel):([^@]+)@([^>]+)(?:>)?$";

    /**
     * Bundle keys under which the service puts event data; mHandler reads each event's fields with
     * them.
     */
    public static final String ZRTP_SAS = "zrtp_sas";
    public static final String REMOTE_CONTACT = "remote_contact";
    public static final String ACCOUNT_ID = "acc_id";
    public static final String NETWORK_CONNECTED = "is_connected";
    public static final String NETWORK_TYPE = "network_type";
    public static final String CALL_ID = "call_id";
    public static final String STATUS_CODE = "status_code";
    public static final String STATUS_TEXT = "status_text";
    public static final String HOLD_STATUS = "is_held";
    public static final String DTMF_TONE = "tone_digit";
    public static final String CODE = "code";
    public static final String EXPIRES = "status_text";
    public static final String MESSAGE = "message";
    public static final String CALL_LOG_ID = "call_log_id";


    /**
     * Message.what codes handled by mHandler. INCOMING, CONFIRMED and DISCONNECTED above share
     * this numbering, so every code must stay unique.
     */
    public static final int ON_INITIALIZE = 8;
    public static final int ON_SIP_RESTARTED = 9;

    public static final int ON_PAGER = 7;

    // Registration events
    public static final int ON_REGISTERED = 4;
    public static final int ON_UNREGISTERED = 5;
    public static final int ON_REGISTRATION_FAILED = 6;

    // Calls events
    public static final int ON_MEDIA_STATE = 3;
    public static final int ON_CALL_ERROR = 13;

    public static final int ON_DTMF_RECEIVED = 14;

    public static final int SET_CALL_ID = 15;

    public static final int ON_BUDDY_STATE = 16;
    public static final int ON_PAGER_STATUS = 17;

    // Transfer events
    public static final int ON_CALL_TRANSFER_STATUS = 18;

    /**
     * state for ZRTP listener
     */
    public static final int ON_ZRTP_SHOW_SAS = 19;

    // Network event
    public static final int ON_NETWORK_EVENT = 10;

    // External events
    public static final int ON_PLAY_FINISHED = 11;
    public static final int ON_REMOTE_ALLERTING = 12;

    /**
     * The numeric value is what playWaveFile receives.
     */
    public static enum PlayFileWay {
        /**
         * play file on local device
         */
        LOCAL(1),

        /**
         * play file on remote device
         */
        REMOTE(2),

        /**
         * play file on both devices
         */
        BOTH(3);

        private int value;
        PlayFileWay(int value) {
            this.value = value;
        }
        public int getValue() { return value; }
    }

    public static enum Rotation {
        ROTATION_0(0),
        ROTATION_90(90),
        ROTATION_180(180),
        /**
         * 270 degrees is passed as -90, the same orientation measured the other way.
         */
        ROTATION_270(-90);

        private int val;
        Rotation(int val) {
            this.val = val;
        }

        public int getValue() { return val; }
    }

    /**
     * On power-off it records has_been_quit, unregisters the current account if that account is
     * active and a network is up, destroys the phone and kills the process. A RemoteException
     * skips the destroy and kill steps.
     */
    private static class ShutdownReceiver extends BroadcastReceiver {

        public static final String ACTION_QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";

        private AbtoPhone phone;
        public ShutdownReceiver(AbtoPhone phone) {
            this.phone = phone;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
                        if (action.equalsIgnoreCase(Intent.ACTION_SHUTDOWN) ||
                                action.equalsIgnoreCase(ACTION_QUICKBOOT_POWEROFF)) {
                try {
                    Log.d("Shutdown", "Device Shutdown");

                            (new PreferencesWrapper(context)).setPreferenceBooleanValue("has_been_quit", true);

                            // The current account is the first stored one, found through
                            // getCurrentAccountId.
                            SipProfile currentAccount = phone.getConfig().getAccount(phone.getCurrentAccountId());

                            if (currentAccount != null && currentAccount.active) {

                                // Unregistration is sent only while mobile or Wi-Fi is connected,
                                // and only in that branch is the account marked inactive and
                                // saved.
                                if (phone.isNetworkOnline()) {

                                    phone.unregister();
                                    currentAccount.active = false;
                                    phone.getConfig().updateAccount(currentAccount);

                                }
                            }

                    phone.destroy();

                    // The process is killed right after destroy, so nothing later in this process
                    // runs.
                    android.os.Process.killProcess(android.os.Process.myPid());

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Relays ACTION_CALL_LOG_ADDED broadcasts to the call-log listener with the entry id, using -1
     * when the extra is missing. Without a listener the broadcast is dropped.
     */
    private static class CallLogReceiver extends BroadcastReceiver {

        private AbtoPhone phone;

        public CallLogReceiver(AbtoPhone phone) {
            this.phone = phone;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equalsIgnoreCase(ACTION_CALL_LOG_ADDED)) {
                if (phone.mCallLogAddedListener != null) {

                    long logId = intent.getLongExtra(CALL_LOG_ID, -1);
                    phone.mCallLogAddedListener.onCallLogAdded(logId);
                }
            }
        }
    }

    ///////////////////////////////// Service binding //////////////////////////////////////
    private ServiceConnection mConnection = new ServiceConnection()
    {
        // Clearing mService turns the guarded methods into no-ops until the next connection.
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
            Log.d(THIS_FILE, "service disconnected");

        }

        // Runs on each connection. It stores the proxy, registers the messenger and, on a first
        // connection to a service that is already created, reports initialization as if the
        // service had sent it.
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // True only when no proxy was held before, so the synthetic init event is not repeated
            // for an existing connection.
            boolean createSipService = mService == null;
            mService = ISipService.Stub.asInterface(binder);
            // The messenger is registered before the init event is posted, so service events reach
            // mHandler from the start.
            setServiceMessenger();

            if (createSipService) {
                try {
                    // If the service reports it is already created, a SUCCESS ON_INITIALIZE is
                    // sent through this object's own messenger. The init listener then fires on
                    // mHandler just as it would for a service-sent event.
                    if (mService.isCreated()) {
                        Bundle ev_data = new Bundle();
                        ev_data.putInt("init_state", OnInitializeListener.InitializeState.SUCCESS.getValue());
                        ev_data.putString(MESSAGE, "Initialization success");

                        Message msg = Message.obtain();
                        msg.what = AbtoPhone.ON_INITIALIZE;
                        msg.getData().putAll(ev_data);

                        try {
                            mMessenger.send(Message.obtain(msg));
                        }
                        catch (RemoteException e) {
                            Log.w(getClass().getName(), "Exception sending message", e);
                        }
                        catch (RuntimeException e) {
                            Log.w(getClass().getName(), "Exception Message.obtain", e);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            Log.d(THIS_FILE, "service connected");
        }
    };

    // Dispatches service events to the registered listeners
    private Handler mHandler = new Handler()
    {
        // mHandler is built with the no-argument Handler constructor, so it runs on the looper of
        // the thread that creates this phone; that thread must have a Looper. Each case reads its
        // Bundle keys and calls its listener when one is set, besides updating the flags noted
        // below.
        @Override
        public void handleMessage(Message msg)
        {
            int event = msg.what;

            switch (event){

                case ON_INITIALIZE:
                    // valueOf can yield null for an unknown code, in which case the event is
                    // dropped.
                    OnInitializeListener.InitializeState state = OnInitializeListener.InitializeState.valueOf(msg.getData().getInt("init_state"));
                    if (mInitializeListener != null && state != null){
                        String init_message = msg.getData().getString(MESSAGE);
                        mInitializeListener.onInitializeState(state, init_message);
                    }
                break;

                case INCOMING:
                    Log.d(THIS_FILE, "Incoming Call");

                    if (mIncomingCallListener != null){
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        long accID = msg.getData().getLong(ACCOUNT_ID);

                        Log.d(THIS_FILE, "Incoming Call notify sent");
                        mIncomingCallListener.OnIncomingCall(remoteContact, accID);
                    }

                break;

                case ON_CALL_TRANSFER_STATUS:
                    if (mCallTransferListener != null) {
                        int callId = msg.getData().getInt(CALL_ID);
                        int statusCode = msg.getData().getInt(STATUS_CODE);
                        String statusText = msg.getData().getString(STATUS_TEXT);

                        mCallTransferListener.onCallTransferState(callId, statusCode, statusText);
                    }
                break;

                case ON_ZRTP_SHOW_SAS:
                    if (mZrtpEventHandler != null){
                        int callId = msg.getData().getInt(CALL_ID);
                        String sas = msg.getData().getString(ZRTP_SAS);
                        mZrtpEventHandler.onZrtpSas(callId, sas);
                    }
                break;

                case CONFIRMED:
                    Log.d(THIS_FILE, "Call connected");
                    if (mCallConnectedListener != null)
                    {
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        mCallConnectedListener.onCallConnected(remoteContact);
                        Log.d(THIS_FILE, "Call connected listener sent");
                    }
                break;

                case DISCONNECTED:
                    int callLogId = msg.getData().getInt(CALL_LOG_ID);
                    int disconnectCallId = msg.getData().getInt(CALL_ID);

                    int sCode = msg.getData().getInt(CODE);
                    if (mCallDisconnectedListener != null)
                    {
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        mCallDisconnectedListener.onCallDisconnected(remoteContact, disconnectCallId, sCode);
                    }
                    // Video views are detached on every disconnect, including calls other than the
                    // tracked one.
                    setVideoWindows(null, null);
                    Log.d(THIS_FILE, "callId = " + callId);
                    Log.d(THIS_FILE, "disconnectCallId = " + disconnectCallId);
                    // Only the end of the tracked call updates the call-log row and resets the
                    // hold flags and callId; other calls leave this state alone.
                    if (callId == disconnectCallId) {
                        if (isLocalHangUp){
                            ContentValues cv = new ContentValues();
                            // The row is matched by its _id from CALL_LOG_ID, so only that entry
                            // has is_local_hangup set to 1.
                            cv.put("is_local_hangup", isLocalHangUp ? 1 : 0);

                            ((AbtoApplication) mContext.getApplicationContext()).getContentProvider()
                                    .update(SipManager.CALLLOG_URI,
                                            cv,
                                            "_id=?",
                                            new String[]{callLogId + ""});

                            isLocalHangUp = false;
                        }
                        Log.d(THIS_FILE, "hold receted");
                        isLocalHold = false;
                        isHold = false;
                        callId = INVALID_CALL_ID;
                    }

                break;

                case ON_MEDIA_STATE:

                    int held = msg.getData().getInt(HOLD_STATUS);
                    // isLocalHold follows each media event, so holdRetriveCall acts on the latest
                    // reported state.
                    isLocalHold = held == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue();
                    Log.d(THIS_FILE, "Media State: " + OnCallHeldListener.HoldState.getByValue(held).toString());

                    if (capturer != null && capturerParent != null) {
                        refreshVideoView();
                    }

                    // A local or remote hold always notifies. Any other state notifies only when
                    // leaving a hold, so resuming is reported once rather than on every media
                    // update.
                    if (held == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue() || held == OnCallHeldListener.HoldState.REMOTE_HOLD.getValue()) {
                        isHold = true;
                        if (mOnCallHeldListener != null){
                            mOnCallHeldListener.onCallHeld(OnCallHeldListener.HoldState.getByValue(held));
                        }
                    } else if (isHold) {
                        Log.d(THIS_FILE, "unhold");
                        isHold = false;
                        if (mOnCallHeldListener != null){
                            mOnCallHeldListener.onCallHeld(OnCallHeldListener.HoldState.getByValue(held));
                        }
                    }

                break;

                // Each registration outcome clears registrationSent and syncs the stored account's
                // active flag before the listener runs.
                case ON_REGISTERED:
                    registrationSent = false;
                    long accId = msg.getData().getLong(ACCOUNT_ID);
                    SipProfile acc = getConfig().getAccount(accId);
                    if (acc != null){
                        acc.active = true;
                        getConfig().updateAccount(acc);
                    }

                    if (mRegistrationListener != null)
                    {
                        mRegistrationListener.onRegistered(accId);
                    }

                break;

                case ON_UNREGISTERED:
                    registrationSent = false;
                    long accountId = msg.getData().getLong(ACCOUNT_ID);
                    SipProfile account = getConfig().getAccount(accountId);
                    if (account != null){
                        account.active = false;
                        getConfig().updateAccount(account);
                    }
                    if (mRegistrationListener != null)
                    {
                        mRegistrationListener.onUnRegistered(accountId);
                    }

                break;

                case ON_REGISTRATION_FAILED:
                    registrationSent = false;
                    long accID = msg.getData().getLong(ACCOUNT_ID);
                    SipProfile failedAccount = getConfig().getAccount(accID);
                    if (failedAccount != null){
                        failedAccount.active = false;
                        getConfig().updateAccount(failedAccount);
                    }

                    if (mRegistrationListener != null)
                    {
                        int statusCode = msg.getData().getInt(STATUS_CODE);
                        String statusText = msg.getData().getString(STATUS_TEXT);

                        mRegistrationListener.onRegistrationFailed(accID, statusCode, statusText);
                    }

                break;

                case ON_PAGER:
                    if (mInMessageListener != null) {
                        String message = msg.getData().getString(MESSAGE);
                        String sender = msg.getData().getString(REMOTE_CONTACT);
                        // For this event the ACCOUNT_ID key holds a string.
                        String receiver = msg.getData().getString(ACCOUNT_ID);
                        mInMessageListener.onTextMessageReceived(message, sender, receiver);
                    }
                break;

                case ON_PAGER_STATUS:
                    if(mTextMessageStatusListener != null) {
                        long messageId = msg.getData().getLong(MESSAGE);
                        // An id of -1 means no stored message and is skipped. Otherwise the
                        // listener gets the row from getMessage, which may be null.
                        if (messageId != -1) mTextMessageStatusListener.onTextMessageStatus(getMessage(messageId));
                    }

                break;

                case ON_NETWORK_EVENT:

                    if (mNetworkEventListener != null)
                    {
                        String networkType = msg.getData().getString(NETWORK_TYPE);
                        boolean isConnected = msg.getData().getBoolean(NETWORK_CONNECTED);
                        mNetworkEventListener.onNetworkStateChanged(isConnected, networkType);
                    }

                break;

                case ON_PLAY_FINISHED:

                    if (mPlayFinishedListener != null)
                    {
                        mPlayFinishedListener.onPlayFinished();
                    }

                break;

                case ON_REMOTE_ALLERTING:

                    if (mRemoteAlertingListener != null)
                    {
                        long accid = msg.getData().getLong(ACCOUNT_ID);
                        int statusCode = msg.getData().getInt(STATUS_CODE);
                        // -1 stands for an unknown account and is replaced by the current account
                        // id.
                        if (accid == -1){
                            accid = getCurrentAccountId();
                        }
                        mRemoteAlertingListener.onRemoteAlerting(accid, statusCode);
                    }

                    break;

                case ON_CALL_ERROR:

                    if (mCallErrorListener != null){
                        String remoteContact = msg.getData().getString(REMOTE_CONTACT);
                        String message = msg.getData().getString(MESSAGE);
                        int code = msg.getData().getInt(CODE);
                        mCallErrorListener.onCallError(remoteContact, code, message);
                    }

                break;

                case ON_DTMF_RECEIVED:

                    if (mToneReceivedListener != null){
                        final int tone = msg.getData().getInt(DTMF_TONE);
                        // The tone arrives as an int code and is cast to a char.
                        mToneReceivedListener.onToneReceived((char)tone);
                    }

                break;

                case SET_CALL_ID:

                    // A missing key clears tracking by falling back to INVALID_CALL_ID.
                    callId = msg.getData().getInt(CALL_ID, INVALID_CALL_ID);

                    Log.d(THIS_FILE, "call Id = " + callId);
                break;


                case ON_BUDDY_STATE:
                    if (mPresenceListener != null) {
                        String uri = msg.getData().getString(REMOTE_CONTACT);
                        int pres = msg.getData().getInt(STATUS_CODE);
                        String note = msg.getData().getString(STATUS_TEXT);

                        // STATUS_CODE carries the PresenceStatus ordinal; a value outside the enum
                        // throws ArrayIndexOutOfBoundsException.
                        mPresenceListener.onPresenceChanged(uri, SipManager.PresenceStatus.values()[pres], note);
                    }
                break;

                default:
                    Log.w(THIS_FILE, "Unknown event type");

            }

        }
    };

    /**
     * Declared after mHandler because field initializers run in textual order; an earlier
     * declaration would wrap a null handler and fail.
     */
    final private Messenger mMessenger = new Messenger(mHandler);

    private Handler demoTask = new Handler();

    private Runnable demoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                hangUp();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
}

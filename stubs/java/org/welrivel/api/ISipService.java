// Stand-in for the SIP engine (not the real one): the service interface AbtoPhone calls, in-process only.
package org.welrivel.api;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISipService extends IInterface
{
    abstract class Stub extends Binder implements ISipService
    {
        private static final String DESCRIPTOR = "org.welrivel.api.ISipService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object behind a binder of this process, or null. */
        public static ISipService asInterface(IBinder binder)
        {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, where an AIDL-generated Stub would
            // wrap it in a proxy; onTransact is not overridden either, so no call arrives across
            // processes.
            return local instanceof ISipService ? (ISipService) local : null;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }

    void createTransports() throws RemoteException;
    void addMessenger(Intent intent) throws RemoteException;
    boolean isCreated() throws RemoteException;
    void makeCall(String callee, long accId) throws RemoteException;
    void makeCallWithOptions(String callee, long accId, Bundle options) throws RemoteException;
    void hangup(int callId, int status) throws RemoteException;
    void setBluetoothOn(boolean on) throws RemoteException;
    MediaState getCurrentMediaState() throws RemoteException;
    void answer(int callId, int status, boolean withVideo) throws RemoteException;
    void hold(int callId) throws RemoteException;
    void reinvite(int callId, boolean unhold) throws RemoteException;
    void xfer(int callId, String callee) throws RemoteException;
    void playWaveFile(String filePath, int callId, int way) throws RemoteException;
    void stopWaveFile(int callId) throws RemoteException;
    void startRecording(int callId, String filePath) throws RemoteException;
    void stopRecording(int callId) throws RemoteException;
    void sendMessage(String message, String callee, long accId) throws RemoteException;
    void sendDtmf(int callId, int keyCode) throws RemoteException;
    void addAllAccounts() throws RemoteException;
    void removeAllAccounts() throws RemoteException;
    void addBuddy(String uri) throws RemoteException;
    void removeBuddy(String uri) throws RemoteException;
    void setPresence(int status, String statusText, long accId) throws RemoteException;
    void setSpeakerphoneOn(boolean on) throws RemoteException;
    void setMicrophoneMute(boolean on) throws RemoteException;
    void sipStop() throws RemoteException;
    void sipStart() throws RemoteException;
    void forceStopService() throws RemoteException;
    SipCallSession[] getCalls() throws RemoteException;
    void confAdjustTxLevel(int port, float value) throws RemoteException;
    void confAdjustRxLevel(int port, float value) throws RemoteException;
    long confGetRxTxLevel(int port) throws RemoteException;
    void updateCallOptions(int callId, Bundle options) throws RemoteException;
}

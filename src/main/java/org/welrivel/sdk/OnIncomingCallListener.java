package org.welrivel.sdk;

public interface OnIncomingCallListener
{
    void OnIncomingCall(String remoteContact, long accountId);
}

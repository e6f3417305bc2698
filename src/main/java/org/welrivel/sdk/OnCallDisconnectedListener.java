package org.welrivel.sdk;

public interface OnCallDisconnectedListener
{
    void onCallDisconnected(String remoteContact, int callId, int statusCode);
}

package org.welrivel.sdk;

public interface OnCallConnectedListener
{
    void onCallConnected(String remoteContact);
}

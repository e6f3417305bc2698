package org.welrivel.sdk;

public interface OnNetworkEventListener
{
    void onNetworkStateChanged(boolean connected, String networkType);
}

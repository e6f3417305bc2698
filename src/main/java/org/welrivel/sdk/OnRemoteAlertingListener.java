package org.welrivel.sdk;

public interface OnRemoteAlertingListener
{
    void onRemoteAlerting(long accId, int statusCode);
}

package org.welrivel.sdk;

public interface OnRegistrationListener
{
    void onRegistered(long accId);

    void onUnRegistered(long accId);

    void onRegistrationFailed(long accId, int statusCode, String statusText);
}

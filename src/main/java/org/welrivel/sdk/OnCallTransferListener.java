package org.welrivel.sdk;

public interface OnCallTransferListener
{
    void onCallTransferState(int callId, int statusCode, String statusText);
}

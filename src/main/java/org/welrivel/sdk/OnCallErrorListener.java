package org.welrivel.sdk;

public interface OnCallErrorListener
{
    void onCallError(String remoteContact, int statusCode, String message);
}

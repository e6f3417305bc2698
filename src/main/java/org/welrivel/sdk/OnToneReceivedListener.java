package org.welrivel.sdk;

public interface OnToneReceivedListener
{
    void onToneReceived(char tone);
}

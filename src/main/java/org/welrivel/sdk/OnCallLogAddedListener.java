package org.welrivel.sdk;

public interface OnCallLogAddedListener
{
    void onCallLogAdded(long callLogId);
}

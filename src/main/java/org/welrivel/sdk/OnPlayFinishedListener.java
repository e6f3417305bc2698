package org.welrivel.sdk;

public interface OnPlayFinishedListener
{
    void onPlayFinished();
}

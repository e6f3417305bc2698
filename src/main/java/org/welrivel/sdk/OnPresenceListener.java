package org.welrivel.sdk;

import org.welrivel.api.SipManager;

public interface OnPresenceListener
{
    void onPresenceChanged(String remoteContact, SipManager.PresenceStatus status, String note);
}

// Stand-in for the SIP engine (not the real one): the call-log addresses and presence states.
package org.welrivel.api;

import android.net.Uri;

public class SipManager
{
    public static final Uri CALLLOG_URI = Uri.parse("content://org.welrivel.db/calllogs");
    public static final Uri CALLLOG_ID_URI_BASE = Uri.parse("content://org.welrivel.db/calllogs/");

    public enum PresenceStatus
    {
        UNKNOWN, ONLINE, OFFLINE, AWAY, BUSY
    }
}

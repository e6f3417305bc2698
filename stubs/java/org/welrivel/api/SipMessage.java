// Stand-in for the SIP engine (not the real one): a text message row.
package org.welrivel.api;

import android.database.Cursor;
import android.net.Uri;

public class SipMessage
{
    public static final Uri MESSAGE_URI = Uri.parse("content://org.welrivel.db/messages");
    public static final Uri MESSAGE_ID_URI_BASE = Uri.parse("content://org.welrivel.db/messages/");

    private final String fullFrom;
    private final String to;
    private final long date;

    public SipMessage(Cursor c)
    {
        fullFrom = c.getString(c.getColumnIndexOrThrow("full_sender"));
        to = c.getString(c.getColumnIndexOrThrow("receiver"));
        date = c.getLong(c.getColumnIndexOrThrow("date"));
    }

    public String getFullFrom() { return fullFrom; }

    public String getTo() { return to; }

    public long getDate() { return date; }
}

// Stand-in for the SIP engine (not the real one): a SIP account.
package org.welrivel.api;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SipProfile
{
    public static final Uri ACCOUNT_URI = Uri.parse("content://org.welrivel.db/accounts");

    public long id = -1;
    public String acc_id;
    public String reg_uri;
    public int transport;
    public boolean active;

    public SipProfile()
    {
    }

    /** Reads a row of DBProvider.ACCOUNT_FULL_PROJECTION. */
    public SipProfile(Cursor c)
    {
        id = c.getLong(c.getColumnIndexOrThrow("id"));
        acc_id = c.getString(c.getColumnIndexOrThrow("acc_id"));
        reg_uri = c.getString(c.getColumnIndexOrThrow("reg_uri"));
        transport = c.getInt(c.getColumnIndexOrThrow("transport"));
        active = c.getInt(c.getColumnIndexOrThrow("active")) != 0;
    }

    /** The host of the registrar URI, e.g. "example.org" for "sip:example.org". */
    public String getSipDomain()
    {
        return SipUri.parseSipUri(reg_uri).domain;
    }

    /** The stand-in keeps no account table, so no profile is found. */
    public static SipProfile getProfileFromDbId(Context ctx, long id, String[] projection)
    {
        return null;
    }
}

// Stand-in for the SIP engine (not the real one): one call-log row.
package org.welrivel.utils;

import android.content.ContentValues;

public class CallLog
{
    private final ContentValues values;

    public CallLog(ContentValues values)
    {
        this.values = new ContentValues(values);
    }
}

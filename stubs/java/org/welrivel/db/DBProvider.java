// Stand-in for the SIP engine (not the real one): its database keeps no rows, so queries find nothing.
package org.welrivel.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class DBProvider extends ContentProvider
{
    public static final String[] ACCOUNT_FULL_PROJECTION = {"id", "acc_id", "reg_uri", "transport", "active"};

    private final Context context;

    /** Made by hand (AbtoApplication), not by the system, so it keeps the context itself. */
    public DBProvider(Context context)
    {
        this.context = context;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}

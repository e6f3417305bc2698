/*
 * Creates the phone object and a database content provider when the process starts, hands both out
 * through getters, and destroys the phone on termination.
 */
package org.welrivel.sdk;

import android.app.Application;
import android.content.ContentProvider;
import android.os.RemoteException;

import org.welrivel.db.DBProvider;

public class AbtoApplication extends Application {
    public static final String BUILD = "20160719";
    private AbtoPhone abtoPhone;
    private ContentProvider dbProvider;

    @Override
    public void onCreate() {
        super.onCreate();

        abtoPhone = AbtoPhone.init(this);
        dbProvider = new DBProvider(this);
        // The provider is constructed here by hand, so its onCreate must be called explicitly
        // before anything queries it.
        dbProvider.onCreate();
    }

    public ContentProvider getContentProvider() {
        return dbProvider;
    }

    @Override
    public void onTerminate() {
        try {
            // A RemoteException is only printed, so super.onTerminate still runs.
            abtoPhone.destroy();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        super.onTerminate();
    }

    public AbtoPhone getAbtoPhone() {
        return abtoPhone;
    }
}

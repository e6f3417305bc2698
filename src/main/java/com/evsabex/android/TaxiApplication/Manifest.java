/*
 * Holds one constant, the app's C2D_MESSAGE permission name, for use in code.
 */
package com.evsabex.android.TaxiApplication;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.evsabex.android.TaxiApplication.permission.C2D_MESSAGE";
    }
}

/*
 * Wraps one private SharedPreferences file with static getters and setters for login, role,
 * company, radio and SIP account values. Each setter commits synchronously, and each getter
 * returns 0 or an empty string when its key is unset.
 */
package com.evsabex.android.TaxiApplication.Util;

import android.content.Context;
import android.content.SharedPreferences;

public class SaveSharedPreference {
    /**
     * AlarmReintializeService opens this same file by name, so both see the same keys.
     */
    static SharedPreferences getPreferences(Context ctx) {
        return ctx.getSharedPreferences("com.evsabex.android.TaxiApplication", Context.MODE_PRIVATE);
    }

    /**
     * The user name is stored under the key "USERID", which getUserName reads back.
     */
    public static void setUserNameRole(Context ctx, String userName,int Role,Boolean login) {
        SharedPreferences.Editor editor = getPreferences(ctx).edit();
        editor.putString("USERID", userName);
        editor.putInt("UserRole",Role);
        editor.putBoolean("Remember",login);
        editor.commit();
    }

    public static String getUserName(Context ctx) {
        return getPreferences(ctx).getString("USERID", "");
    }
    /**
     * Reads the int key "userid", which is separate from the string key "USERID".
     */
    public static int getUserId(Context ctx){return getPreferences(ctx).getInt("userid", 0);}
    public static int getUserRole(Context ctx) {
        return getPreferences(ctx).getInt("UserRole",0);
    }
    public static int getCompanyType(Context ctx) {
        return getPreferences(ctx).getInt("companyType",0);
    }
    public static int getRadio_ID(Context ctx) {
        return getPreferences(ctx).getInt("RADIO_ID",0);
    }

    /**
     * Calling_Service stores here the account ID returned when it adds its SIP account.
     */
    public static void setACC_ID(Context ctx,int accId) {
        SharedPreferences.Editor editor = getPreferences(ctx).edit();
        editor.putInt("ACC_ID", accId);
        editor.commit();
    }
    public static int getACC_ID(Context ctx) {
        return getPreferences(ctx).getInt("ACC_ID",0);
    }

    public static void setCompRadioID(Context ctx,int radioId) {
        SharedPreferences.Editor editor = getPreferences(ctx).edit();
        editor.putInt("CompRadioID", radioId);
        editor.commit();
    }
    public static int getCompRadioID(Context ctx) {
        return getPreferences(ctx).getInt("CompRadioID",0);
    }


}

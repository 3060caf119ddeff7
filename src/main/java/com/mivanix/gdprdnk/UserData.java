/*
 * Stores and reads string values in one private SharedPreferences file. Init opens it lazily with
 * whichever Context arrives first and keeps it, with a single shared editor, in static fields.
 */
package com.mivanix.gdprdnk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class UserData {
    private SharedPreferences prefs;

    private static String gdprSaveFile = "dat_gdpr_f_wcom";
    static SharedPreferences sPrefs;
    static SharedPreferences.Editor editor;


    static void Init(Context mContext)
    {
        if (sPrefs == null)
            sPrefs = mContext.getSharedPreferences(gdprSaveFile, Context.MODE_PRIVATE);
        if (editor == null)
            editor = sPrefs.edit();
    }

    public static void Save(Context context, String key, String value){
        Init(context);
        editor.putString(key, value);
        // apply writes to disk in the background but updates memory at once, so the Load below
        // already sees the new value.
        editor.apply();
        Log.d("GDPR", "Load Saved: "+Load(context, key));
    }

    public static String Load(Context context, String key){
        Init(context);
        return sPrefs.getString(key, "");
    }

    private static String getDefaultSharedPreferencesName(Context context) {
        return context.getApplicationContext().getPackageName() + "_preferences";
    }
}

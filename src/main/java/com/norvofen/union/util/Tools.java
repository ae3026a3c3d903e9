package com.norvofen.union.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

public class Tools {
    public static boolean ShowLog = false;

    public static void showText(String text) {
        if (ShowLog) {
            Log.d("NorvofenAdapter", text);
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The field as text, or "" when json is no JSON object or lacks the key. */
    public static String getJsonValue(String json, String key) {
        try {
            return new JSONObject(json).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }
}

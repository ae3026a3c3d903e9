package com.norvofen.idtool.d;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Device {
    /** This install's device id: a random UUID made on the first call and kept after it. */
    public static synchronized String getid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("norvofen_device", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}

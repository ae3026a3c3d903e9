package com.norvofen.union.util;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class PropertyUtil {
    /** The app's assets/config.properties, read on the first call. */
    private static Properties properties;

    /** The value of key in the app's assets/config.properties, or def. */
    public static synchronized String getConfig(Context context, String key, String def) {
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = context.getAssets().open("config.properties")) {
                properties.load(new InputStreamReader(in, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return properties.getProperty(key, def);
    }
}

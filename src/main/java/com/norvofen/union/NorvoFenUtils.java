package com.norvofen.union;

import com.fxlib.util.FJHttp;
import com.norvofen.union.util.Tools;

import java.util.HashMap;
import java.util.Map;

public class NorvoFenUtils {
    /** The settings file's error_url; NorvofenAdapter.setActivity sets it. */
    public static String NORVOFEN_ERROR_URL = "";

    public static void PostErrorMsgToServer(String msg) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("msg", msg);
        PostErrorMsgToServer(map);
    }

    /** Posts the report as a form on a worker thread, so callers on the UI thread may use it. */
    public static void PostErrorMsgToServer(final Map<String, String> map) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = FJHttp.request(NORVOFEN_ERROR_URL, map, "post");
                Tools.showText("PostErrorMsgToServer " + map + " ->> " + reply);
            }
        }).start();
    }
}

/*
 * Holds what every platform adapter shares: the host Activity, a debug flag and the order-detail
 * map, which the game sets before calling the abstract init, login, order and pay steps that
 * subclasses implement. setActivity also points the shared error reporter at error_url from
 * assets/config.properties; until it runs, NorvoFenUtils posts to its default empty URL. The
 * optional hooks extension, onActivityResult and onDestroy do nothing unless a subclass overrides
 * them.
 */
package com.norvofen.union.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norvofen.union.NorvoFenUtils;
import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.util.PropertyUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the platform adapters. The game hands in its Activity, the debug flag and the order's
 * details; the adapter reads them back while it logs in, creates orders and pays.
 */
public abstract class NorvofenAdapter {
    private Activity activity;
    private boolean debug = false;
    private Map<String, String> norvofenInfo = new HashMap<String, String>();

    public abstract void platformLogin(DefaultCallback callback);

    public abstract void switchAccount();

    public abstract void ltuserLogin(DefaultCallback callback);

    public abstract void init(DefaultCallback callback);

    public abstract void setConfig(String config);

    public abstract void createLtOrder(DefaultCallback callback);

    public abstract void platformPay(DefaultCallback callback);

    /**
     * The default ignores its arguments and never calls jsonCallback, so a caller waiting on it
     * gets no answer from this base class.
     */
    public void extension(String jsonName, String jsonStr, DefaultCallback jsonCallback) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        // PropertyUtil reads config.properties only on its first call, so a later setActivity
        // still sees the values cached then; a missing key leaves the URL empty.
        NorvoFenUtils.NORVOFEN_ERROR_URL = PropertyUtil.getConfig(activity, "error_url", "");
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getAppContext() {
        // Needs setActivity first; with no Activity set this throws a NullPointerException.
        return activity.getApplicationContext();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setNorvofenInfo(Map<String, String> norvofenInfo) {
        // Keeps the caller's map itself, so later changes the game makes to that map show up in
        // getNorvofenInfo.
        this.norvofenInfo = norvofenInfo;
    }

    public Map<String, String> getNorvofenInfo() {
        return norvofenInfo;
    }

    public String getNorvofenInfo(String key) {
        String value = norvofenInfo.get(key);
        // A missing key gives "" instead of null, so callers can put the value straight into
        // requests or strings.
        return value == null ? "" : value;
    }
}

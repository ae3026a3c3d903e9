/*
 * Stand-in for Google Play in-app billing (a store service, not rebuilt here), written from the
 * adapter's calls. The store's side is this helper's in-memory list of owned purchases, which
 * starts empty: a purchase is owned only once the store's screen hands back a paid result through
 * handleActivityResult. The screen is started with startActivityForResult and an intent carrying
 * the sku, the item type and the developer payload.
 */
package com.googlePay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final List<Purchase> owned = new ArrayList<Purchase>();
    private boolean debugLogging = false;
    private int purchaseRequestCode;
    private String purchasingItemType;
    /** Set while a purchase flow waits for the store screen's result. */
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * The key is dropped and no purchase signature is ever checked; the real helper verifies each
     * purchase's signature against this key.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Reports success at once on the calling thread; the real helper first binds to the Play
        // billing service and answers later.
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotAsync("queryInventory");
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(owned));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        launch(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        launch(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    private void launch(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        checkNotAsync("launchPurchaseFlow");
        if (sku.isEmpty()) {
            listener.onIabPurchaseFinished(new IabResult(4, "Item unavailable: no sku"), null);
            return;
        }
        purchaseRequestCode = requestCode;
        purchasingItemType = itemType;
        purchaseListener = listener;
        if (debugLogging) {
            Log.d("IabHelper", "launching the store's screen for " + sku + " (" + itemType + ")");
        }
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.putExtra(EXTRA_SKU, sku);
        intent.putExtra(EXTRA_TYPE, itemType);
        intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, extraData);
        // Starts a plain intent with these extras; the real helper gets a buy intent from the
        // billing service and starts it with startIntentSenderForResult.
        act.startActivityForResult(intent, requestCode);
    }

    /** Takes the store screen's result for the waiting purchase flow; other results give false. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        int response = data == null ? 6 : data.getIntExtra(RESPONSE_CODE, 0);
        if (resultCode == Activity.RESULT_OK && response == 0) {
            Purchase purchase;
            try {
                purchase = new Purchase(purchasingItemType, data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
                        data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(6, "Failed to parse purchase data."), null);
                return true;
            }
            owned.add(purchase);
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        }
        return true;
    }

    /** One-time ("inapp") purchases that are owned leave the owned list; anything else fails. */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkNotAsync("consume");
        if (ITEM_TYPE_INAPP.equals(purchase.getItemType()) && owned.remove(purchase)) {
            // Answers synchronously on the caller's thread; the real consumeAsync works on a
            // worker thread and posts its result back to the UI thread.
            listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume."));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned or not consumable."));
        }
    }

    public void disposeWhenFinished() {
        purchaseListener = null;
    }

    private void checkNotAsync(String operation) throws IabAsyncInProgressException {
        if (purchaseListener != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": a purchase flow is in progress.");
        }
    }
}

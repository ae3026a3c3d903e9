/*
 * Connects an SDK adapter to Google Play in-app billing through IabHelper. init works on a
 * background thread. It loads the URLs, public key and product list from config, or fetches the
 * list over HTTP unless debug_pay is true, and fills the shared static product map. It then sets
 * up IabHelper on the UI thread, registers the purchases-updated receiver and queries inventory.
 * createLtOrder stores a server order id that platformPay puts into the developer payload before
 * it launches a one-time or subscription flow. The host must forward onActivityResult so that the
 * purchase listener fires; that listener posts to the notify URL and then consumes the purchase or
 * reports it through mPayCallback.
 */
package com.norvofen.union.platform;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.fxlib.util.FJHttp;
import com.googlePay.util.IabBroadcastReceiver;
import com.googlePay.util.IabHelper;
import com.googlePay.util.IabResult;
import com.googlePay.util.Inventory;
import com.googlePay.util.Purchase;
import com.norvofen.idtool.d.Device;
import com.norvofen.union.NorvoFenUtils;
import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.util.PropertyUtil;
import com.norvofen.union.util.SystemUtil;
import com.norvofen.union.util.Tools;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NorvofenGoogle extends NorvofenAdapter implements IabBroadcastReceiver.IabBroadcastListener {
    /**
     * These URLs are static and shared by all instances. Either init or setConfig sets them, and
     * background threads read them for the product-list, order and notify requests.
     */
    public static String NORVOFEN_PRODUCTLIST_URL = "";
    public static String NORVOFEN_ORDER_URL = "";
    public static String NORVOFEN_CALLBACK_URL = "";

    /**
     * Maps keys of the form "id_" + ProductId to store SKUs; platformPay looks up SKUs here. Being
     * static, it outlives instances, and it is never cleared: each load overwrites duplicate keys
     * and keeps entries from earlier loads.
     */
    public static HashMap<String, String> mProductList = new HashMap<String, String>();

    // (来自开发者控制台的)你的应用的公钥
    private String publicKey = "";

    /**
     * Expected to be JSON with an integer "status" and, when status is 1, a "product_list" object
     * whose values are strings.
     */
    private String productListData = "";
    /**
     * When true, init skips the HTTP product-list fetch, createLtOrder parses debugOrder instead
     * of calling the order URL, and platformPay uses ProductId directly as the SKU.
     */
    private boolean debugPay = false;
    private String debugOrder = "";
    /**
     * Set true only inside the successful IabHelper setup callback; platformPay logs a warning
     * when it is false but carries on.
     */
    public boolean isGgInitSuccess = false;

    /**
     * Registered after IabHelper setup succeeds and unregistered in onDestroy; its broadcasts lead
     * to receivedBroadcast.
     */
    IabBroadcastReceiver mBroadcastReceiver;

    // 内购辅助类
    public IabHelper mHelper;

    // 回调
    public DefaultCallback mPayCallback;

    // (自行选择一个唯一的数值) 请求代码，用来监测来自google play回来的响应
    private static final int RC_REQUEST = 10001;

    public void extension(String jsonName, String jsonStr, DefaultCallback jsonCallback) {
        super.extension(jsonName,jsonStr,jsonCallback);
    }
    /**
     * Returns path unchanged if external storage is not mounted or path already starts with the
     * storage root; otherwise it prefixes the root. For example, root "/storage/emulated/0" and
     * "a/b.txt" give "/storage/emulated/0/a/b.txt".
     */
    private static String getExternalStoragePath( String path )
    {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED))
            return path;

        String dir = Environment.getExternalStorageDirectory().getPath();
        if (!path.startsWith(dir))
        {
            return dir + File.separator + path;
        }
        return path;
    }

    @Override
    public void platformLogin(DefaultCallback callback) {
        // 暂时不需要
    }

    /**
     * 切换账号
     */
    @Override
    public void switchAccount() {
        // 暂时不需要
    }

    /**
     * ltuser登录
     */
    @Override
    public void ltuserLogin(DefaultCallback callback) {
        // 暂时不需要
    }

    /**
     * Runs in two stages: a worker thread loads config and the product list, then runOnUi does
     * IabHelper setup on the UI thread. The callback gets code 10 "Init Success" after setup, or
     * code 11 "Init Failed" from whichever stage fails.
     */
    @Override
    public void init(final DefaultCallback callback) {
        Tools.showText("google init start");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String errorMsg = "";
                // Ties Tools logging to the adapter's debug flag before any of the showText calls
                // below.
                Tools.ShowLog = isDebug();
                try {
                    NORVOFEN_PRODUCTLIST_URL = PropertyUtil.getConfig(getAppContext(), "product_list_url", "");
                    NORVOFEN_ORDER_URL = PropertyUtil.getConfig(getAppContext(), "order_url", "");
                    NORVOFEN_CALLBACK_URL = PropertyUtil.getConfig(getAppContext(), "notify_url", "");

                    productListData = PropertyUtil.getConfig(getAppContext(),"product_list_data","");
                    // The comparison ignores case, so "TRUE" or "True" also enables debug pay; a
                    // missing value gives the empty default and leaves it false.
                    debugPay = PropertyUtil.getConfig(getAppContext(),"debug_pay","").equalsIgnoreCase("true");
                    debugOrder = PropertyUtil.getConfig(getAppContext(),"debug_order","");

                    publicKey = PropertyUtil.getConfig(getAppContext(), "google_publickey", "");

                    // In normal mode the configured product_list_data is replaced by the server
                    // response. The form body is, for example, "platType=google&force=1&appId="
                    // followed by the package name.
                    if (!debugPay) {
                        String params = "platType=google&force=1&appId=" + getAppContext().getPackageName();
                        productListData = FJHttp.request(NORVOFEN_PRODUCTLIST_URL, params, "post");
                        Tools.showText("请求商品列表信息 ->> " + NORVOFEN_PRODUCTLIST_URL + "?" + params);
                        Tools.showText("get data: " + productListData);
                    }
                    Tools.showText("publickey=" + publicKey);
                    Tools.showText("NORVOFEN_PRODUCTLIST_URL=" + NORVOFEN_PRODUCTLIST_URL);
                    Tools.showText("NORVOFEN_ORDER_URL=" + NORVOFEN_ORDER_URL);
                    Tools.showText("NORVOFEN_CALLBACK_URL=" + NORVOFEN_CALLBACK_URL);
                    Tools.showText("debugPay=" + debugPay);
                    Tools.showText("debugOrder=" + debugOrder);
                    Tools.showText("productListData=" + productListData);

                    // An unparseable response, or a missing "status" key, throws here and drops to
                    // the catch, so the failure path below runs.
                    JSONObject obj = new JSONObject(productListData);
                    if (obj.getInt("status") == 1) {
                        JSONObject list = obj.getJSONObject("product_list");
                        Iterator<String> iterator = list.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = list.getString(key);
                            mProductList.put(key, value);
                        }
                        Tools.showText("ProductList:" + mProductList);
                        if (!mProductList.isEmpty()) {
                            // The return is what keeps a successful load from also reaching the
                            // failure callback below it.
                            runOnUi(callback);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMsg = e.toString();
                }
                // Reached on any exception, on a status other than 1, or when the map is still
                // empty. The callback then runs on this worker thread, not the UI thread.
                callback.onCallback(11, "Init Failed", null);
                NorvoFenUtils.PostErrorMsgToServer("get productList failed \r\n " + errorMsg);
            }

            // Moves IabHelper creation and setup onto the UI thread through the activity, so
            // getActivity() must be non-null by the time the product list has loaded.
            private void runOnUi(final DefaultCallback callback) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 创建内购辅助类 mHelper
                        mHelper = new IabHelper(getActivity(), publicKey);
                        // 允许调试日志
                        mHelper.enableDebugLogging(isDebug());
                        // 开启setup，连接、初始化、查询
                        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                            public void onIabSetupFinished(IabResult result) {
                                // result处理成功或失败
                                if (!result.isSuccess()) {
                                    // When setup fails, no receiver is registered and
                                    // isGgInitSuccess stays false, but mHelper keeps the failed
                                    // helper.
                                    NorvoFenUtils.PostErrorMsgToServer("Init Failed:" + result.toString());
                                    callback.onCallback(11, "Init Failed", null);
                                    Tools.showText("result:" + result.toString());
                                    Tools.showText("google init end");
                                    return;
                                }

                                if (mHelper != null) {
                                    // 注册广播
                                    mBroadcastReceiver = new IabBroadcastReceiver(NorvofenGoogle.this);
                                    // This action fires when purchases change outside the app; the
                                    // receiver then calls receivedBroadcast, which queries
                                    // inventory again.
                                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                                    getActivity().registerReceiver(mBroadcastReceiver, broadcastFilter);

                                    // 查询、开始异步初始化，获取一个Inventory(物品资料)对象
                                    try {
                                        // Starts recovery of purchases already owned. If another
                                        // async operation is running, the exception is only
                                        // printed and init still reports success.
                                        mHelper.queryInventoryAsync(mGotInventoryListener);
                                    } catch (IabHelper.IabAsyncInProgressException e) {
                                        e.printStackTrace();
                                    }
                                    // Success is reported as soon as the query has been started;
                                    // the inventory result arrives later in mGotInventoryListener.
                                    isGgInitSuccess = true;
                                    if (isGgInitSuccess) {
                                        callback.onCallback(10, "Init Success", null);
                                    }
                                    Tools.showText("google init end");
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    // 查询购买的商品
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Handles purchases that are still owned, for example ones left unconsumed by an earlier
        // session. It posts each to the notify URL on a worker thread, then consumes the one-time
        // ones that the server took.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // onDestroy sets mHelper to null, so results that arrive after teardown are dropped
            // here.
            if (mHelper == null) return;
            // result处理失败
            if (result.isFailure()) {
                Log.e("NorvofenAdapter", "Failed to query inventory: " + result);
                Tools.showText("Failed to query inventory: " + result);
                return;
            }
            Tools.showText("Query inventory was successful.");
            //遍历商品
            final List<Purchase> purchases = inventory.getAllPurchases();
            // A null or empty purchase list means nothing is pending, so no thread is started.
            if (purchases == null || purchases.isEmpty()) return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                            // A single try wraps the whole loop, so an exception on one purchase
                            // skips every purchase after it in this pass.
                            for (Purchase p : purchases) {
                                Map<String, String> data = new HashMap<String, String>();
                                data.put("item_type", p.getItemType());
                                data.put("purchase",p.getOriginalJson());
                                data.put("signature",p.getSignature());
                                Tools.showText("mGotInventoryListener post map= "+ data);
                                String data_str = FJHttp.request(NORVOFEN_CALLBACK_URL, data, "post");
                                Tools.showText("mGotInventoryListener  reset orders post reqData result "+data_str);
                                // As in the purchase listener, only a non-empty reply consumes, and
                                // only one-time products; subscriptions stay owned. consumeAsync
                                // moves the consume call back to the UI thread.
                                if (data_str != null && !"".equals(data_str) && p.getItemType().equals("inapp")) {
                                    consumeAsync(p);
                                }
                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                        NorvoFenUtils.PostErrorMsgToServer("Init Game Consume Exception:" + e.getMessage());
                    }
                }
            }).start();
        }
    };

    /**
     * Triggered by the registered receiver, which exists only after setup succeeded, so mHelper is
     * set at that point unless onDestroy has already run.
     */
    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the same settings as init from one JSON string instead of properties and HTTP. It
     * leaves debugPay and debugOrder as they are and does not create IabHelper.
     */
    @Override
    public void setConfig(String config) {
        Log.i("NorvofenAdapter", ">> NorvofenGoogle setConfig()");
        try {
            JSONObject obj = new JSONObject(config);
            // getString throws on the first missing key. Fields assigned before that key keep
            // their new values, and the exception is only printed.
            publicKey = obj.getString("google_publickey");
            NORVOFEN_PRODUCTLIST_URL = obj.getString("product_list_url");
            NORVOFEN_ORDER_URL = obj.getString("order_url");
            NORVOFEN_CALLBACK_URL = obj.getString("notify_url");

            productListData = obj.getString("product_list_data");
            JSONObject pobj = new JSONObject(productListData);
            // Any status other than 1 leaves mProductList as it was; there is no empty check or
            // callback here, unlike init.
            if (pobj.getInt("status") == 1) {
                JSONObject list = pobj.getJSONObject("product_list");
                Iterator<String> iterator = list.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = list.getString(key);
                    mProductList.put(key, value);
                }
                Tools.showText("ProductList:" + mProductList);
            }
            Tools.showText("publickey=" + publicKey);
            Tools.showText("NORVOFEN_PRODUCTLIST_URL=" + NORVOFEN_PRODUCTLIST_URL);
            Tools.showText("NORVOFEN_ORDER_URL=" + NORVOFEN_ORDER_URL);
            Tools.showText("NORVOFEN_CALLBACK_URL=" + NORVOFEN_CALLBACK_URL);
            Tools.showText("debugPay=" + debugPay);
            Tools.showText("debugOrder=" + debugOrder);
            Tools.showText("productListData=" + productListData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a server-side order and stores its id in mLtOrderId for platformPay's payload. The
     * HTTP call runs on the caller's thread. The callback gets code 10 on success or code 11 on
     * any failure.
     */
    @Override
    public void createLtOrder(DefaultCallback callback) {
        try {
            Tools.showText("执行 -> createLtOrder");
            Map<String, String> orderForm = new HashMap<String, String>();
            orderForm.put("userid", getNorvofenInfo("LtJoyId"));
            orderForm.put("appId", getNorvofenInfo("LtAppId"));
            orderForm.put("instantid", getNorvofenInfo("LtInstantId"));
            orderForm.put("reserve", getNorvofenInfo("LtReserve"));
            orderForm.put("androidId", Tools.getAndroidId(getActivity()));
            // Values from getNorvofenInfo and the device helpers are added as they are; uuid and
            // game_deviceid below are the only optional fields.
            orderForm.put("lt_device_id", Device.getid(getActivity()));

            String game_deviceid = getNorvofenInfo("game_deviceid");
            if (!TextUtils.isEmpty(game_deviceid)) {
                orderForm.put("game_deviceid", game_deviceid);
            }

            // uuid is sent only when READ_PHONE_STATE is granted; otherwise the key is absent from
            // the request.
            if (SystemUtil.checkPermission(getActivity(), "android.permission.READ_PHONE_STATE")) {
                orderForm.put("uuid", Device.getid(getAppContext()));
            }

            // plat_data is sent as the JSON text {"version":"1"}.
            JSONObject json = new JSONObject();
            json.put("version", "1");
            orderForm.put("plat_data", json.toString());
            orderForm.put("advertisingId", getNorvofenInfo("advertisingId"));
            orderForm.put("osType", "android");
            orderForm.put("gameMoney", getNorvofenInfo("MoneyAmount"));
            orderForm.put("productId", getNorvofenInfo("ProductId"));
            orderForm.put("chargeId", getNorvofenInfo("ChargeId"));
            orderForm.put("plat_type", "google");
            orderForm.put("sandbox", "0");

            String rdata = "";
            // In debug mode the configured debugOrder string stands in for the server response and
            // must still be JSON with an "orderId" field.
            if (debugPay) {
                rdata = debugOrder;
            } else {
                Tools.showText("createLtOrder() ->> request:" + orderForm.toString());
                Tools.showText("创建订单请求 ->> " + NORVOFEN_ORDER_URL + "?" + FJHttp.praseMap(orderForm, "UTF-8"));
                rdata = FJHttp.request(NORVOFEN_ORDER_URL, orderForm, "post");
                Tools.showText("createLtOrder() ->> rdata:" + rdata);
            }

            // A missing "orderId" throws and lands in the catch, which also reports code 11.
            JSONObject object = new JSONObject(rdata);
            mLtOrderId = object.getString("orderId");
            Tools.showText("ltUserId: " + getNorvofenInfo("LtJoyId"));
            Tools.showText("orderId: " + mLtOrderId);
            if (mLtOrderId == null || mLtOrderId.length() <= 0) {
                callback.onCallback(11, "Create Order Failed, orderid=0", null);
                NorvoFenUtils.PostErrorMsgToServer("Create Order Failed, orderid=0");
                return;
            }
            callback.onCallback(10, "Create Order Success", null);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onCallback(11, "Create Order Failed", null);
            NorvoFenUtils.PostErrorMsgToServer("Create Order Exception:" + e.getMessage());
        }
    }

    /**
     * Written by createLtOrder and read by platformPay, so orders must be created before each
     * payment to avoid sending a stale id.
     */
    private String mLtOrderId = "";

    /**
     * 进入调用付费
     */
    @Override
    public void platformPay(DefaultCallback callback) {
        // Only warns; the purchase flow below is still attempted when setup has not succeeded.
        if (!isGgInitSuccess) {
            Tools.showText("google 计费未初始化成功，请检查google计费环境是否正常！");
        }
        Tools.showText("Start Google Pay");
        mPayCallback = callback;
        try {
            // Turns the game's ProductId into a store SKU. For example, ProductId "3" looks up key
            // "id_3" in mProductList; if that key is absent, pid is empty.
            String ptId = getNorvofenInfo().get("ProductId");
            String pid = "";
            if (debugPay) {
                pid = ptId;
            } else {
                String key = "id_"+ptId;
                if (mProductList.containsKey(key)) {
                    pid = mProductList.get(key);
                } else {
                    pid = "";
                }
            }
            String ltReserve = getNorvofenInfo().get("LtReserve");
            String productType = getNorvofenInfo().get("ProductType");
            // Kept as a fallback reserve for failure or consume callbacks that arrive with no
            // Purchase to read a payload from.
            reserve0 = ltReserve;
            // Builds the developer payload, for example {"mLtOrderId":"...","reserve":"..."}. The
            // listeners later read "reserve" back from getDeveloperPayload.
            JSONObject payload = new JSONObject();
            payload.put("mLtOrderId", mLtOrderId);
            payload.put("reserve", ltReserve);
            String extraStr = payload.toString();
            Tools.showText("extraStr:" + extraStr);
            Tools.showText("pid:"+ptId);
            Tools.showText("mProductList:"+pid);
            Tools.showText("productType:"+productType);

            // A null or empty ProductType is treated as "0", a one-time product; any other value
            // starts a subscription flow.
            if (TextUtils.isEmpty(productType)) {
                productType = "0";
            }
            if (productType.equals("0")) {
                // The result comes back through onActivityResult with RC_REQUEST, which
                // handleActivityResult routes to mPurchaseFinishedListener.
                mHelper.launchPurchaseFlow(getActivity(), pid, RC_REQUEST,
                        mPurchaseFinishedListener, extraStr);
            } else {
                mHelper.launchSubscriptionPurchaseFlow(getActivity(), pid, RC_REQUEST,
                        mPurchaseFinishedListener, extraStr);
            }
        } catch (Exception e) {
            // Any exception here, such as billing not set up or another operation in progress, is
            // printed, reported to the server and given to the game as code 21 "Pay Failed".
            e.printStackTrace();
            NorvoFenUtils.PostErrorMsgToServer("Pay Exception:" + e.getMessage());
            callback.onCallback(21, "Pay Failed", reserve0);
        }
    }

    /**
     * Holds the LtReserve value from the most recent platformPay call.
     */
    String reserve0 = "";

    /**
     * On success it posts the purchase to the notify URL on a worker thread, then finishes the
     * purchase by item type. On failure it sends code 21 "Pay Failed" with the best reserve it can
     * find.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            Tools.showText("result=" + result.getResponse() + "|" + result.getMessage());
            String reserve = "";
            if (mHelper == null) {
                return;
            }
            // The HTTP post cannot run on the thread that delivers this result, so a new thread
            // does the network work.
            if (result.isSuccess()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String post_str = "";
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("item_type", purchase.getItemType());
                                map.put("purchase", purchase.getOriginalJson());
                                map.put("signature", purchase.getSignature());
                                // The billing response code and message are sent along with the
                                // purchase JSON and signature.
                                map.put("Response", result.getResponse() + "");
                                map.put("Message", result.getMessage());
                                Tools.showText("mPurchaseFinishedListener post map= " + map);
                                post_str = FJHttp.request(NORVOFEN_CALLBACK_URL, map, "post");
                                Tools.showText("mPurchaseFinishedListener post reqData result "
                                        + post_str);

                                String itemType = purchase.getItemType();
                                // Only a non-empty server reply finishes the purchase. Otherwise
                                // the purchase stays owned, and the next inventory query from init
                                // or the broadcast receiver posts it again.
                                if (post_str != null && !"".equals(post_str)) {
                                    // 消耗型商品(inapp)
                                    if (itemType.equals("inapp")) {
                                        consumeAsync(purchase);
                                    } else if (itemType.equals("subs")) {
                                        // 订阅商品(subs)
                                        subsProcess(purchase);
                                    }
                                }
                        } catch (Exception e) {
                            e.printStackTrace();
                            NorvoFenUtils.PostErrorMsgToServer("Consume Exception2:" + e.getMessage());
                        }
                    }
                }).start();
            } else {
                // With no Purchase, reserve falls back to reserve0, the value saved by the latest
                // platformPay call.
                if (purchase == null)
                {
                    Tools.showText("支付结果1 goole支付返回结果: purchase == null");
                    Tools.showText("使用 reserve0: " + reserve0);
                    reserve = reserve0;
                }
                else
                {
                    String DeveloperPayload = purchase.getDeveloperPayload();
                    Tools.showText("支付结果1 DeveloperPayload:" + DeveloperPayload);
                    // Reads the "reserve" field back from the payload that platformPay wrote.
                    reserve = Tools.getJsonValue(DeveloperPayload, "reserve");
                    Tools.showText("支付结果1 reserve:" + reserve);
                }
                Map<String, String> map = new HashMap<String, String>();
                map.put("Response", result.getResponse() + "");
                map.put("Message", result.getMessage());
                Tools.showText("map=" + map);
                // The billing response and message are reported to the server before the game is
                // told.
                NorvoFenUtils.PostErrorMsgToServer(map);
                if (mPayCallback != null) {
                    mPayCallback.onCallback(21, "Pay Failed", reserve);
                }
            }
        }
    };

    /**
     * Final step for one-time purchases. It reports code 20 "Consume Success" or code 21 "Consume
     * Failed" with the reserve taken from the purchase payload.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Tools.showText("Consumption finished. Purchase: " + purchase + ", result: "
                    + result);
            if (mHelper == null) return;
            // The reserve0 default is always replaced from the payload or abandoned. A null
            // purchase returns without any callback.
            String reserve = reserve0;
            if (purchase != null) {
                String DeveloperPayload = purchase.getDeveloperPayload();
                Tools.showText("支付结果2 DeveloperPayload:" + DeveloperPayload);
                reserve = Tools.getJsonValue(DeveloperPayload, "reserve");
                Tools.showText("支付结果2 reserve:" + reserve);
            }
            else
            {
                Tools.showText("支付结果2 goole支付返回结果: purchase == null");
                Tools.showText("使用 reserve0: " + reserve0);
                return;
            }
            if (result.isSuccess()) {
                if (mPayCallback != null) {
                    mPayCallback.onCallback(20, "Consume Success", reserve);
                }
            } else {
                if (mPayCallback != null) {
                    mPayCallback.onCallback(21, "Consume Failed", reserve);
                }
                NorvoFenUtils.PostErrorMsgToServer("Consume Failed:" + result.getMessage());
            }
        }
    };

    /**
     * Consumes a purchase so it can be bought again. It is called from worker threads, so it moves
     * the IabHelper call onto the UI thread.
     */
    public void consumeAsync(final Purchase purchase) {
        Tools.showText("Start Google Consume");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 调用mHelper.consumeAsync()发送消费请求
                try {
                    // If another async operation is in progress, the consume is skipped and only
                    // reported. The purchase stays owned and is picked up by a later inventory
                    // query.
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    NorvoFenUtils.PostErrorMsgToServer("Consume Exception:" + e.getMessage());
                    e.printStackTrace();
                }
                Tools.showText("Purchase:" + purchase.toString());
            }
        });
    }

    /**
     * Subscriptions are not consumed. This only reports code 20 "subs Success" with the payload's
     * reserve, on the purchase listener's worker thread.
     */
    public void subsProcess(final Purchase purchase) {
        Tools.showText("Start Google subs");
        try {
            String reserve = reserve0;
            // A null purchase returns without invoking mPayCallback.
            if (purchase == null)
            {
                Tools.showText("支付结果 google支付返回结果: purchase == null");
                Tools.showText("使用 reserve0: " + reserve0);
                return;
            }
            else
            {
                String DeveloperPayload = purchase.getDeveloperPayload();
                Tools.showText("支付结果 DeveloperPayload:" + DeveloperPayload);
                reserve = Tools.getJsonValue(DeveloperPayload, "reserve");
                Tools.showText("支付结果 reserve:" + reserve);
            }
            mPayCallback.onCallback(20, "subs Success", reserve);
            Tools.showText("Purchase:" + purchase.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The host activity must forward its results here, or purchase flows never reach
     * mPurchaseFinishedListener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 将回到的activity bridge到iab helper
        if (mHelper != null) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Unregisters the receiver first so no broadcast can re-query a helper that is being disposed.
     * It then disposes the helper, ignoring errors, and nulls mHelper so any listener still in
     * flight returns early.
     */
    @Override
    public void onDestroy() {
        // 销毁mHelper
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        }
        if (mHelper != null) {
            try {
                mHelper.disposeWhenFinished();
            } catch (Exception e) {}
            mHelper = null;
        }

        super.onDestroy();
    }
}

package com.norvofen.union.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.norvofen.union.common.DefaultCallback;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class NorvofenGoogleTest {
    /**
     * Fed by the callback from whatever thread the adapter answers on; a blocking queue lets the
     * test thread wait on it safely.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    private final DefaultCallback callback = new DefaultCallback() {
        @Override
        public void onCallback(int code, String msg, String data) {
            // Joins the three values into one text, so a null data shows as "null", as in "10 Init
            // Success null".
            results.add(code + " " + msg + " " + data);
        }
    };
    private PayServer server;
    private Activity activity;
    private NorvofenGoogle adapter;

    @Before
    public void setUp() throws Exception {
        // Fixed port 8765, so only one server can run at a time; tearDown stops it so the next
        // test can bind the port again.
        server = new PayServer(8765, Paths.get("stubs/payserver/products.properties"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new NorvofenGoogle();
        adapter.setActivity(activity);
        adapter.setDebug(true);
        // ProductId 1 with ProductType 0 is a one-time purchase; the init test expects the server
        // to map id_1 to com.norvofen.union.gem60.
        adapter.setNorvofenInfo(order("1", "0"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Map<String, String> order(String productId, String productType) {
        Map<String, String> info = new HashMap<String, String>();
        info.put("LtJoyId", "joy-7");
        info.put("LtAppId", "com.norvofen.union");
        info.put("LtInstantId", "s1");
        info.put("LtReserve", "reserve-1");
        info.put("ProductId", productId);
        info.put("ProductType", productType);
        return info;
    }

    /** Lets the main looper and the adapter's threads work until a callback comes, or gives null. */
    private String await(int rounds) throws InterruptedException {
        // Each round idles the main looper, then waits up to 20 ms; for example, 500 rounds gives
        // an answer about 10 seconds to arrive.
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String result = results.poll(20, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private void initAndOrder() throws Exception {
        adapter.init(callback);
        assertEquals("10 Init Success null", await(500));
        adapter.createLtOrder(callback);
        // A plain poll with no waiting relies on createLtOrder answering before it returns.
        assertEquals("10 Create Order Success null", results.poll());
    }

    /** The store screen's paid answer to the purchase screen the adapter launched. */
    private static Intent paid(Intent launched) throws Exception {
        JSONObject purchase = new JSONObject()
                .put("productId", launched.getStringExtra("sku"))
                .put("purchaseToken", "token-" + System.nanoTime())
                .put("developerPayload", launched.getStringExtra("developerPayload"));
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "signature");
    }

    @Test
    public void setConfigFillsTheSettingsUntilAKeyIsMissing() {
        adapter.setConfig("{\"google_publickey\":\"key\",\"product_list_url\":\"http://a/list\","
                + "\"order_url\":\"http://a/order\",\"notify_url\":\"http://a/notify\","
                + "\"product_list_data\":\"{\\\"status\\\":1,\\\"product_list\\\":{\\\"id_9\\\":\\\"sku.nine\\\"}}\"}");
        assertEquals("http://a/list", NorvofenGoogle.NORVOFEN_PRODUCTLIST_URL);
        assertEquals("http://a/order", NorvofenGoogle.NORVOFEN_ORDER_URL);
        assertEquals("http://a/notify", NorvofenGoogle.NORVOFEN_CALLBACK_URL);
        assertEquals("sku.nine", NorvofenGoogle.mProductList.get("id_9"));

        // The second config lacks order_url and notify_url. The adapter's URL fields are static,
        // so the order URL from the first call stays in place.
        adapter.setConfig("{\"google_publickey\":\"key\",\"product_list_url\":\"http://b/list\"}");
        assertEquals("http://b/list", NorvofenGoogle.NORVOFEN_PRODUCTLIST_URL);
        assertEquals("http://a/order", NorvofenGoogle.NORVOFEN_ORDER_URL);
    }

    @Test
    public void initTakesTheProductListFromTheServer() throws Exception {
        adapter.init(callback);
        assertEquals("10 Init Success null", await(500));
        assertEquals("com.norvofen.union.gem60", NorvofenGoogle.mProductList.get("id_1"));
        assertTrue(adapter.isGgInitSuccess);
    }

    @Test
    public void initFailsAndReportsWhenTheServerLacksTheApp() throws Exception {
        // Restarts the server on a products file that lists only another.app, so the request for
        // this app's product list fails.
        server.stop();
        Path data = Files.createTempFile("products", ".properties");
        Files.write(data, "another.app=1:another.sku\n".getBytes("UTF-8"));
        server = new PayServer(8765, data);
        adapter.init(callback);
        assertEquals("11 Init Failed null", await(500));
        // The error report is posted from a worker thread, so this waits up to 250 × 20 ms for the
        // server to record it.
        for (int i = 0; i < 250 && server.errors.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(server.errors.get(0).get("msg").startsWith("get productList failed"));
    }

    @Test
    public void createLtOrderKeepsTheServersOrder() throws Exception {
        initAndOrder();
        Map<String, String> kept = server.orders.values().iterator().next();
        assertEquals("joy-7", kept.get("userid"));
        assertEquals("1", kept.get("productId"));

        // Asking for product 99 makes the server return order id 0, which the adapter reports as
        // code 11 without starting payment.
        adapter.setNorvofenInfo(order("99", "0"));
        adapter.createLtOrder(callback);
        assertEquals("11 Create Order Failed, orderid=0 null", results.poll());
    }

    @Test
    public void oneTimePayNotifiesTheServerAndConsumes() throws Exception {
        initAndOrder();
        String orderId = server.orders.keySet().iterator().next();
        adapter.platformPay(callback);
        IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.norvofen.union.gem60", launched.intent.getStringExtra("sku"));
        assertEquals("inapp", launched.intent.getStringExtra("type"));
        JSONObject payload = new JSONObject(launched.intent.getStringExtra("developerPayload"));
        // The developer payload carries the server's order id and LtReserve back through the
        // store, so the paid reply can be matched to the order.
        assertEquals(orderId, payload.getString("mLtOrderId"));
        assertEquals("reserve-1", payload.getString("reserve"));
        // A second pay while the first screen is still open fails at once with 21, because the
        // billing helper refuses a new flow while one is waiting.
        adapter.platformPay(callback);
        assertEquals("21 Pay Failed reserve-1", results.poll());

        adapter.onActivityResult(launched.requestCode, Activity.RESULT_OK, paid(launched.intent));
        // Code 20 comes only after the server has been notified and the purchase consumed, so
        // await must cover both network and looper steps.
        assertEquals("20 Consume Success reserve-1", await(500));
        assertTrue(server.paid.contains(orderId));

        adapter.platformPay(callback);
        launched = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled screen returns a null Intent, which the adapter reports as a failed payment.
        adapter.onActivityResult(launched.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("21 Pay Failed reserve-1", await(500));
    }

    @Test
    public void subscriptionPayIsReportedNotConsumed() throws Exception {
        // ProductType 1 switches to the subscription flow, so the sku is launched with type subs
        // and the purchase is reported without being consumed.
        adapter.setNorvofenInfo(order("3", "1"));
        initAndOrder();
        adapter.platformPay(callback);
        IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.norvofen.union.vip_month", launched.intent.getStringExtra("sku"));
        assertEquals("subs", launched.intent.getStringExtra("type"));

        adapter.onActivityResult(launched.requestCode, Activity.RESULT_OK, paid(launched.intent));
        assertEquals("20 subs Success reserve-1", await(500));
        assertTrue(server.paid.contains(server.orders.keySet().iterator().next()));
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        // A later purchases-updated broadcast brings no second answer for the subscription that
        // was already reported.
        assertNull(await(50));
    }

    @Test
    public void aRefusedPurchaseIsKeptUntilTheServerTakesIt() throws Exception {
        initAndOrder();
        String orderId = server.orders.keySet().iterator().next();
        // Taking the order off the server makes it refuse the notify, so the paid purchase stays
        // owned and nothing is reported.
        Map<String, String> order = server.orders.remove(orderId);
        adapter.platformPay(callback);
        IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        adapter.onActivityResult(launched.requestCode, Activity.RESULT_OK, paid(launched.intent));
        assertNull(await(50));
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertNull(await(50));

        server.orders.put(orderId, order);
        // With the order back, a broadcast makes the adapter retry the owned purchase, which is
        // now accepted and consumed.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertEquals("20 Consume Success reserve-1", await(500));
        assertTrue(server.paid.contains(orderId));
    }

    @Test
    public void onDestroyUnregistersAndDropsLaterResults() throws Exception {
        initAndOrder();
        adapter.platformPay(callback);
        IntentForResult launched = shadowOf(activity).getNextStartedActivityForResult();
        // By the time the purchase screen is open, the adapter has registered a receiver on the
        // application context.
        assertFalse(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());

        adapter.onDestroy();
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
        // After onDestroy, a paid result gets no answer and is never sent to the server.
        adapter.onActivityResult(launched.requestCode, Activity.RESULT_OK, paid(launched.intent));
        assertNull(await(50));
        assertTrue(server.paid.isEmpty());
    }
}

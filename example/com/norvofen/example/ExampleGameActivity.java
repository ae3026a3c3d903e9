package com.norvofen.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.platform.NorvofenGoogle;

import java.util.HashMap;
import java.util.Map;

/**
 * An example game's screen doing the host's part: it creates the Google Play adapter, hands it
 * itself and the order's details, then runs init, createLtOrder and platformPay, each after the
 * one before reports 10, and forwards its activity results and its end.
 */
public class ExampleGameActivity extends Activity {
    private final NorvofenGoogle adapter = new NorvofenGoogle();
    /** Set when a callback reports a failure. */
    public volatile boolean failed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, String> order = new HashMap<String, String>();
        order.put("LtJoyId", "player-1001");
        order.put("LtAppId", "com.norvofen.union");
        order.put("LtInstantId", "server-1");
        order.put("LtReserve", "example-reserve");
        order.put("ProductId", "1");
        order.put("ProductType", "0");
        order.put("MoneyAmount", "0.99");
        order.put("ChargeId", "charge-1");
        order.put("advertisingId", "example-advertising-id");
        adapter.setActivity(this);
        adapter.setDebug(true);
        adapter.setNorvofenInfo(order);
        adapter.init(new Printed("init") {
            @Override
            void next() {
                // createLtOrder makes its HTTP call on the caller's thread: keep it off the UI thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.createLtOrder(new Printed("createLtOrder") {
                            @Override
                            void next() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.platformPay(new Printed("platformPay"));
                                    }
                                });
                            }
                        });
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        adapter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        adapter.onDestroy();
        super.onDestroy();
    }

    /** Prints each answer; on 10 it takes the next step, on 11 or 21 it marks the flow failed. */
    private class Printed implements DefaultCallback {
        private final String step;

        Printed(String step) {
            this.step = step;
        }

        void next() {
        }

        @Override
        public void onCallback(int code, String msg, String data) {
            System.out.println("[example game] " + step + ": " + code + " " + msg + " " + data);
            if (code == 10) {
                next();
            } else if (code == 11 || code == 21) {
                failed = true;
            }
        }
    }
}

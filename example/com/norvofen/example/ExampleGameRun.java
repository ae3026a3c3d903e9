package com.norvofen.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Brings the example game up under Robolectric, the Android host here, and lets it run until the
 * store's purchase screen is launched or a step fails. Needs the payment server stand-in on
 * 127.0.0.1:8765; the README gives both commands.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRun {
    @Test
    public void run() throws InterruptedException {
        ActivityController<ExampleGameActivity> controller = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        ShadowActivity game = shadowOf(controller.get());
        for (int i = 0; i < 1000 && game.peekNextStartedActivityForResult() == null && !controller.get().failed; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ShadowActivity.IntentForResult launched = game.getNextStartedActivityForResult();
        System.out.println("[example game] purchase screen: "
                + (launched == null ? "not launched" : launched.intent + " " + launched.intent.getExtras()));
        controller.pause().stop().destroy();
    }
}

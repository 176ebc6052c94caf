/*
 * Base for the Robolectric tests. Before each test it resets MainActivity's static
 * isFindRateClicked and isDonateClicked flags, which building a new activity does not reset, and
 * binds a fresh PlayStoreStandIn. start builds MainActivity and keeps its controller for recreate;
 * the helpers read views and the stcdata preferences and wait for network answers.
 */
package com.Calculator.SalesTaxCalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreStandIn;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The host's part in every test: the Play Store stand-in bound, then MainActivity started. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PlayStoreStandIn playStore;
    protected ActivityController<MainActivity> controller;

    /** Binds the Play Store stand-in for the billing intent, as a device's Play Store would be. */
    static PlayStoreStandIn registerPlayStore() {
        Application app = RuntimeEnvironment.getApplication();
        PlayStoreStandIn playStore = new PlayStoreStandIn(app);
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // A bindService with this intent is answered with playStore as the binder and this
        // component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", "InAppBillingService"), playStore);
        return playStore;
    }

    @Before
    public void setUpHost() {
        MainActivity.isFindRateClicked = false;
        MainActivity.isDonateClicked = false;
        // A new instance each test, so purchases recorded in one test are gone in the next.
        playStore = registerPlayStore();
    }

    protected MainActivity start() {
        // controller is kept so tests can recreate the activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** The app's stored settings, SharedPreferences stcdata. */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("stcdata", Context.MODE_PRIVATE);
    }

    protected static EditText field(MainActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    protected static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until done, as answers from the network arrive there. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Stops after 200 rounds of 25 ms, about 5 seconds, without failing, so a wait that never
        // ends shows up in the assertions that follow; the sleep lets Volley's worker threads post
        // their answers.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}

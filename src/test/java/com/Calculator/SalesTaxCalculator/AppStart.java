/*
 * Launches whichever activity the manifest names as launcher, then prints each visible text view
 * of its window, depth first, with its id name, text and any hint; nothing is asserted.
 */
package com.Calculator.SalesTaxCalculator;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device would: the Play Store stand-in bound, MainActivity launched from its
 * manifest entry, then what the screen shows printed. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppTestBase.registerPlayStore();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity, and
        // Class.forName needs that class on the test classpath.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the layout is in place
        // before printing.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        print(activity.getWindow().getDecorView(), activity);
    }

    private static void print(View view, Activity activity) {
        // A hidden view's children are skipped with it; only a hidden adView is reported.
        if (view.getVisibility() != View.VISIBLE) {
            if (view.getId() == R.id.adView) {
                System.out.println("adView: gone");
            }
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // getResourceEntryName needs a real id, so views whose id is not above 0 are labelled
            // title.
            String name = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : "title";
            System.out.println(view.getClass().getSimpleName() + " " + name + ": " + textView.getText()
                    + (textView.getHint() != null ? " (hint: " + textView.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }
}

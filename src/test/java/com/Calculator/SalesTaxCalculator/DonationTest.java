/*
 * Checks the donate dialog and ad visibility against PlayStoreStandIn, which owns nothing until a
 * test calls recordPurchase. donate opens the dialog, presses one button and returns the
 * purchase-screen intent the activity launched, or null if none.
 */
package com.Calculator.SalesTaxCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Donations and ads through the unpaid Play Store stand-in. */
public class DonationTest extends AppTestBase {

    /** Presses Donate, then the given button of the donate dialog; returns the intent launched. */
    private static Intent donate(MainActivity activity, int button) {
        activity.findViewById(R.id.donateButton).performClick();
        // Runs posted main-looper tasks so the dialog the press shows exists before
        // getLatestDialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void donateLaunchesTheBuyIntentOfTheChosenSku() {
        MainActivity activity = start();
        assertNull(donate(activity, R.id.donatebuttonCancel));
        Intent purchaseScreen = donate(activity, R.id.donatebutton3);
        assertEquals("donate2", purchaseScreen.getStringExtra("ITEM_ID"));
    }

    @Test
    public void returningDonorsPurchaseIsConsumedAndThanked() throws Exception {
        playStore.recordPurchase("donate");
        MainActivity activity = start();
        Intent purchaseScreen = donate(activity, R.id.donatebutton5);
        assertEquals("donate3consume", purchaseScreen.getStringExtra("ITEM_ID"));

        String purchase = playStore.recordPurchase("donate3consume");
        // Hands the purchase screen's result back as Play would: RESULT_OK, response code 0 and
        // the new purchase's data with its token.
        shadowOf(activity).receiveResult(purchaseScreen, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase));
        // Waits, about 5 seconds at most, until one owned item is left; the check below then wants
        // that item to be the earlier donate, so only donate3consume was consumed.
        idleUntil(() -> playStore.getPurchases(3, "", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size() == 1);
        assertEquals(Collections.singletonList("donate"),
                playStore.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
        assertEquals("Thanks for your donation!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pastDonationsDecideTheAds() {
        View ad = start().findViewById(R.id.adView);
        // With nothing owned and nothing stored, the app stores nodonated and keeps the ad.
        assertEquals("nodonated", prefs().getString("donated", ""));
        assertEquals(View.VISIBLE, ad.getVisibility());

        playStore.recordPurchase("donate");
        // Once nodonated is stored, a new purchase leaves the ad up; after the preferences are
        // cleared below, the owned donate gives yesdonated and hides it.
        assertEquals(View.VISIBLE, start().findViewById(R.id.adView).getVisibility());

        prefs().edit().clear().commit();
        assertEquals(View.GONE, start().findViewById(R.id.adView).getVisibility());
        assertEquals("yesdonated", prefs().getString("donated", ""));
    }
}

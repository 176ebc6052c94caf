/*
 * Drives the calculator through its buttons and the rate field's Done action, checking the tax and
 * total lines, the emptied price field and the stored tax_rate. Totals accumulate across
 * calculations until Clear, and a blank or unparsable field gets an error while totals and the
 * stored rate stay as they were.
 */
package com.Calculator.SalesTaxCalculator;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class CalculatorTest extends AppTestBase {

    @Test
    public void startFillsInTheStoredRate() {
        prefs().edit().putString("tax_rate", "7.5").commit();
        MainActivity activity = start();
        assertEquals("7.5", text(activity, R.id.taxRateET));
        assertEquals("Total Tax: $0.00", text(activity, R.id.taxTV));
    }

    @Test
    public void calculateAddsItemsUpAndStoresTheRate() {
        MainActivity activity = start();
        EditText price = field(activity, R.id.itemPriceET);
        EditText rate = field(activity, R.id.taxRateET);
        price.setText("10");
        rate.setText("8.25");
        activity.findViewById(R.id.submitButton).performClick();
        // 10 at 8.25% gives 0.825 tax, shown $0.83, and $10.83 in all; the price field is emptied
        // for the next item.
        assertEquals("Total Tax: $0.83", text(activity, R.id.taxTV));
        assertEquals("Total Price: $10.83", text(activity, R.id.totalTV));
        assertEquals("", price.getText().toString());

        price.setText("5");
        // Done on the rate field calculates like the button: 5 at 8.25% adds 0.4125, so tax 0.825
        // + 0.4125 = 1.2375 shows $1.24 and price 15 + 1.2375 = 16.2375 shows $16.24.
        rate.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Total Tax: $1.24", text(activity, R.id.taxTV));
        assertEquals("Total Price: $16.24", text(activity, R.id.totalTV));
        assertEquals("8.25", prefs().getString("tax_rate", ""));
        // One calculatePress event per calculation, counted in the lines the FirebaseAnalytics
        // class logs under its own tag.
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.startsWith("calculatePress")).count());
    }

    @Test
    public void blankOrUnparsableFieldIsRefusedAndChangesNothing() {
        MainActivity activity = start();
        EditText price = field(activity, R.id.itemPriceET);
        EditText rate = field(activity, R.id.taxRateET);
        rate.setText("8");
        activity.findViewById(R.id.submitButton).performClick();
        assertEquals("Can't leave this field blank!", price.getError().toString());

        price.setText("10");
        rate.setText("");
        activity.findViewById(R.id.submitButton).performClick();
        assertEquals("Can't leave this field blank!", rate.getError().toString());
        // The refused calculation keeps the typed price, leaves the total at $0.00 and stores no
        // rate.
        assertEquals("10", price.getText().toString());
        assertEquals("Total Price: $0.00", text(activity, R.id.totalTV));
        assertEquals("", prefs().getString("tax_rate", ""));

        // A lone dot is not blank but does not parse, which gives the second message.
        price.setText(".");
        rate.setText("8");
        activity.findViewById(R.id.submitButton).performClick();
        assertEquals("Not a valid number!", price.getError().toString());

        price.setText("10");
        rate.setText(".");
        activity.findViewById(R.id.submitButton).performClick();
        assertEquals("Not a valid number!", rate.getError().toString());
        assertEquals("Total Price: $0.00", text(activity, R.id.totalTV));
    }

    @Test
    public void clearResetsTheTotals() {
        MainActivity activity = start();
        field(activity, R.id.itemPriceET).setText("20");
        field(activity, R.id.taxRateET).setText("10");
        activity.findViewById(R.id.submitButton).performClick();
        field(activity, R.id.itemPriceET).setText("3");
        activity.findViewById(R.id.clearButton).performClick();
        assertEquals("Total Tax: $0.00", text(activity, R.id.taxTV));
        assertEquals("Total Price: $0.00", text(activity, R.id.totalTV));
        assertEquals("", text(activity, R.id.itemPriceET));
    }
}

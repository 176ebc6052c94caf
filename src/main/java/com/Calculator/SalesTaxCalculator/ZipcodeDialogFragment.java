/*
 * Shows a cancelable alert dialog with one numeric text field where the user types a zipcode when
 * their location can't be found, and hands that text to the host activity. onAttach makes sure the
 * host activity implements ZipcodeDialogListener. onCreateDialog builds the dialog and wires its
 * Go button to that callback. onSaveInstanceState keeps the typed text under
 * ZIPCODE_DIALOG_EDITTEXT so a rebuilt dialog can restore it. The field noLocZip is created in
 * onCreateDialog and read by the button handler and by onSaveInstanceState, so both of those
 * depend on the dialog having been built first.
 */
package com.Calculator.SalesTaxCalculator;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

// User adds zipcode when location can't be found
public class ZipcodeDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity, which gets the raw typed text with no checks applied,
     * together with the dialog itself.
     */
    public interface ZipcodeDialogListener {
        // Button action
        void positiveZipDialogClick(String zipcode, DialogInterface dialog);
    }

    private EditText noLocZip;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure host activity implements the callback interface
        if (!(activity instanceof ZipcodeDialogListener)) {
            // If not, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ZipcodeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Location Services Offline");
        builder.setMessage("Can't find your location.");
        builder.setCancelable(true);

        // Create EditText
        noLocZip = new EditText(getActivity());
        noLocZip.setHint("Enter zipcode");
        // Setting the raw input type only picks a numeric keyboard with a decimal key; it does not
        // limit what text can end up in the field.
        noLocZip.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        noLocZip.requestFocus();
        // When the dialog is rebuilt, restores the text that onSaveInstanceState stored under the
        // same key.
        if(savedInstanceState != null)
            noLocZip.setText(savedInstanceState.getString("ZIPCODE_DIALOG_EDITTEXT"));

        // Add edittext to a linear layout
        LinearLayout layout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        noLocZip.setLayoutParams(params);
        layout.addView(noLocZip);
        layout.setPadding(60, 0, 60, 0);

        builder.setView(layout);
        builder.setIcon(R.drawable.ic_alert);
        builder.setPositiveButton("Go", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The cast relies on onAttach having already rejected hosts that don't implement
                // the listener.
                ZipcodeDialogListener activity = (ZipcodeDialogListener) getActivity();
                activity.positiveZipDialogClick(noLocZip.getText().toString(), dialog);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.show();
        // Asks for the soft keyboard to open as soon as the window appears, so the user can type
        // right away.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Clears the shared static flag on MainActivity each time the dialog is built.
        MainActivity.isFindRateClicked = false;
        return alert;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("ZIPCODE_DIALOG_EDITTEXT", noLocZip.getText().toString());
    }

}

/*
 * Shows a dialog with three donation buttons and a cancel button, and passes each donation tap to
 * the hosting activity through the DonateDialogListener callbacks. onAttach makes sure the host
 * implements that interface, so the casts in onClick hold. onCreateDialog builds and shows the
 * dialog, keeps it for later dismissal, and clears MainActivity's donate flag so the donate button
 * can open the dialog again.
 */
package com.Calculator.SalesTaxCalculator;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

/**
 * This class manages the lifecycle of the fragment that is used to
 * make donations.
 */

public class DonateDialogFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Set in onCreateDialog and used by onClick to close the dialog after any button, so onClick
     * depends on onCreateDialog having run first.
     */
    private AlertDialog dialog;

    /**
     * This sets the interface that is used.
     */

    public interface DonateDialogListener{
        void oneDollar();
        void threeDollar();
        void fiveDollar();
    }

    /**
     * This checks whether the interface is implemented.
     */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rejecting a host that lacks the interface here means the unchecked casts in onClick
        // cannot fail later.
        if(!(activity instanceof DonateDialogListener)){
            throw new ClassCastException(activity.toString()
                    + " must implement DonateDialogListener");
        }
    }

    /**
     * This creates the dialog.
     */

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_donate, null);
        dialogView.findViewById(R.id.donatebutton1).setOnClickListener(this);
        dialogView.findViewById(R.id.donatebutton3).setOnClickListener(this);
        dialogView.findViewById(R.id.donatebutton5).setOnClickListener(this);
        dialogView.findViewById(R.id.donatebuttonCancel).setOnClickListener(this);

        builder.setView(dialogView);
        dialog = builder.show();

        // Clears the static guard that MainActivity's donate button sets, so a later tap can show
        // a new dialog.
        MainActivity.isDonateClicked = false;
        return dialog;
    }

    /**
     * This determines which button is pressed. They correspond to
     * an in-app option for the user.
     */

    @Override
    public void onClick(View v) {
        // The cancel button closes the dialog without a callback, and a view with any other id is
        // ignored.
        switch (v.getId()){
            case R.id.donatebutton1:
                ((DonateDialogListener) getActivity()).oneDollar();
                dialog.dismiss();
                break;
            case R.id.donatebutton3:
                ((DonateDialogListener) getActivity()).threeDollar();
                dialog.dismiss();
                break;
            case R.id.donatebutton5:
                ((DonateDialogListener) getActivity()).fiveDollar();
                dialog.dismiss();
                break;
            case R.id.donatebuttonCancel:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }
}

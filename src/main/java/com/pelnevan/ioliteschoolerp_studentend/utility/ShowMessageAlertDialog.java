/*
 * Shows a message in an alert with a single OK button. The text comes from the "msg" argument, so
 * arguments holding that key must be set before showing; with no arguments this throws.
 */
package com.pelnevan.ioliteschoolerp_studentend.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ShowMessageAlertDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("msg");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            // The listener does nothing, since a positive button closes the alert dialog on its
            // own.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        return builder.create();
    }
}

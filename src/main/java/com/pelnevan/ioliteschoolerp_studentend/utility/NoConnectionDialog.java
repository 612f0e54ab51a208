package com.pelnevan.ioliteschoolerp_studentend.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Tells the user there is no internet connection, with a single OK button. It takes no arguments.
 */
public class NoConnectionDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Pressing OK only closes the dialog, which an AlertDialog button does by default.
        builder.setMessage("You are not connected to Internet").setPositiveButton("OK", null);
        return builder.create();
    }
}

package com.pelnevan.ioliteschoolerp_studentend.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Tells the user there is no internet connection, with a single OK button. The support-library
 * twin of utility.NoConnectionDialog, for support FragmentManagers.
 */
public class NoInternetConnectionFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Pressing OK only closes the dialog, which an AlertDialog button does by default.
        builder.setMessage("You are not connected to Internet").setPositiveButton("OK", null);
        return builder.create();
    }
}

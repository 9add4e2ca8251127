package com.syrinex.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.syrinex.Application;
import com.syrinex.R;
import com.localytics.android.Localytics;

public class ContinueRegistrationFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setPositiveButton(R.string.continue_registration, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dismiss();
                }
            })
            .setNegativeButton(R.string.go_to_map, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    skipRegistration();
                }
            })
            .setCancelable(true);

        builder.setMessage(R.string.registration_continue_alert);

        return builder.create();
    }

    /**
     * Back or a tap outside the dialog leaves as "go to the map" does. The fragment is the
     * dialog's cancel listener, so a listener set on the builder would never be called.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        skipRegistration();
    }

    private void skipRegistration()
    {
        Localytics.tagEvent("Skip Registration");

        getActivity().getSharedPreferences(Application.PREF_REGISTRATION, Context.MODE_PRIVATE)
                .edit()
                .putString(Application.PREF_REGISTRATION_STATE, Application.RegistrationState.SKIPPED.toString())
                .putBoolean(Application.PREF_REGISTRATION_CUT_DONE, true)
                .apply();

        Application.getInstance().openMainView();

        dismiss();
        getActivity().finish();
    }
}

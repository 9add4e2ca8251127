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

/**
 * Asks whether to leave the registration: stay dismisses, leave records it as skipped and opens the map.
 */
public class LeavingRegistrationFragment extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
            .setMessage(R.string.leaving_registration_alert)
            .setPositiveButton(R.string.continue_registration, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dismiss();
                }
            })
            .setNegativeButton(R.string.go_to_map, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    leaveRegistration();
                }
            })
            .create();
    }

    private void leaveRegistration()
    {
        Localytics.tagEvent("Skip Registration");

        getActivity().getSharedPreferences(Application.PREF_REGISTRATION, Context.MODE_PRIVATE)
                .edit()
                .putString(Application.PREF_REGISTRATION_STATE, Application.RegistrationState.SKIPPED.toString())
                .apply();

        Application.getInstance().openMainView();

        dismiss();
        getActivity().finish();
    }
}

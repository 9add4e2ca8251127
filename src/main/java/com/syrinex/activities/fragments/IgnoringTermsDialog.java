/*
 * Asks the user to confirm going on without the terms, with wording chosen by the
 * "explicit_ignore" argument, and reports the choice to its target fragment. Cancel reports false.
 * Continue records an analytics event and reports true, and both buttons close the dialog. The
 * dialog cannot be cancelled, so the answer only comes through these buttons.
 */
package com.syrinex.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.syrinex.R;
import com.localytics.android.Localytics;

public class IgnoringTermsDialog extends DialogFragment {

    /**
     * Implemented by the target fragment; ignore is true for Continue and false for Cancel.
     */
    interface OnIgnoringTermsDialogDismissListener {
        void onIgnoringTermsDialogDismiss(boolean ignore);
    }

    /**
     * The flag is kept in the arguments so onCreateDialog can read it each time the dialog is
     * built.
     */
    public static IgnoringTermsDialog newInstance(boolean explicit_ignore) {
        IgnoringTermsDialog dialog = new IgnoringTermsDialog();

        Bundle args = new Bundle();
        args.putBoolean("explicit_ignore", explicit_ignore);

        dialog.setArguments(args);
        return dialog;
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // true shows the terms-ignoring message, false the missing-terms one.
        boolean explicit_ignore = getArguments().getBoolean("explicit_ignore");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(explicit_ignore ? R.string.terms_ignoring : R.string.missing_terms)
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   // Requires a target fragment that implements the listener; otherwise the cast
                   // fails on click.
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       ((OnIgnoringTermsDialogDismissListener) getTargetFragment()).onIgnoringTermsDialogDismiss(false);
                       IgnoringTermsDialog.this.dismiss();
                   }
               })
               .setPositiveButton(R.string.continue_txt, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       Localytics.tagEvent("Terms Reject");
                       ((OnIgnoringTermsDialogDismissListener) getTargetFragment()).onIgnoringTermsDialogDismiss(true);
                       IgnoringTermsDialog.this.dismiss();
                   }
               })
               .setCancelable(false);

        return builder.create();
    }
}

/*
 * Shows a dialog that asks for an email or username and requests a password reset. OK stays
 * disabled until verify finds the input matches the email or username pattern. Pressing OK sends
 * the input as the identity parameter of a GET request and locks the dialog while it runs. When
 * the request finishes, a toast reports the outcome and the dialog closes.
 */
package com.syrinex.activities.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.syrinex.R;
import com.syrinex.helpersJSON.RegistrationResponse;
import com.syrinex.utils.AsyncTask;
import com.syrinex.utils.Param;
import com.syrinex.utils.ProgressBar;

public class ForgotPasswordFragment extends DialogFragment {

    private EditText mEmail;
    private FrameLayout mContentView;
    private ProgressBar mProgressbar;
    private AlertDialog dialog;
    /**
     * Captured when the dialog is built; the toasts shown after the request use it instead of
     * calling getActivity again.
     */
    private Activity activity;

    public static ForgotPasswordFragment newInstance() {
        Bundle args = new Bundle();

        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);
        activity = getActivity();
        // Inflated without a parent because the view is handed to the builder through setView.
        mContentView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_forgot_password, null);

        // The request's progress is shown on the dialog's own wait overlay.
        mProgressbar = new ProgressBar(mContentView.findViewById(R.id.wait_overlay));

        mEmail = (EditText) mContentView.findViewById(R.id.syrinex_registration_email);
        // Every edit reruns verify, which enables or disables OK.
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* nothing to do */ }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { /* nothing to do */ }

            @Override
            public void afterTextChanged(Editable s) {
                verify();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancel only dismisses; no request is sent.
        builder.setTitle(R.string.change_password).setCancelable(true).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                //noinspection unchecked
                new AsyncTask<RegistrationResponse>(mProgressbar, getString(R.string.registration_api_base) + getString(R.string.registration_api_user_forgot_password), AsyncTask.HTTPMethod.GET,
                        RegistrationResponse.class, true) {

                    @Override
                    protected void doOnPreExecute() {
                        super.doOnPreExecute();
                        // While the request runs, both buttons are disabled and cancelling is
                        // turned off, so OK cannot start a second request from this dialog.
                        ForgotPasswordFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        ForgotPasswordFragment.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                        ForgotPasswordFragment.this.dialog.setCancelable(false);
                    }

                    @Override
                    protected void doOnPostExecute(RegistrationResponse registrationResponse) {
                        super.doOnPostExecute(registrationResponse);

                        // An error text equal, ignoring case, to the NOT_FOUND representation
                        // gives the unknown-username toast. Any other error gives the generic
                        // server message.
                        if (registrationResponse.isError()) {
                            if (registrationResponse.getError().equalsIgnoreCase(RegistrationResponse.ErrorCause.NOT_FOUND
                                    .representation)) {
                                Toast.makeText(ForgotPasswordFragment.this.activity, R.string.unknown_username, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ForgotPasswordFragment.this.activity, R.string.server_uknown_error, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(ForgotPasswordFragment.this.activity, R.string.check_email_toast, Toast.LENGTH_LONG).show();
                        }

                        // The dialog closes after every outcome, so the locked buttons and
                        // cancelability are never restored.
                        dialog.dismiss();

                    }

                }.execute(new Param(getString(R.string.registration_api_field_identity), mEmail.getText().toString()));
            }
        }).setView(mContentView);

        dialog = builder.create();

        // AlertDialog buttons exist only once the dialog is shown, so OK is disabled here rather
        // than at build time.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // This is made to disable the 'OK' when the Dialog is created the first time
                ForgotPasswordFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });

        return dialog;
    }

    /**
     * OK is enabled when the whole input matches either pattern, since String.matches needs a full
     * match. It runs only from the text watcher, after the dialog is shown and its buttons exist.
     */
    private void verify() {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(mEmail.getText().toString().matches(getString(R.string.email_regex))
                || mEmail.getText().toString().matches(getString(R.string.username_regex)));
    }


}

/*
 * Shows a dialog that takes a new password twice and sends it, with the account's API token, to
 * the registration API's change-password endpoint. Both fields call verify() on every edit, and
 * verify() enables OK only for a non-empty password that matches the configured pattern and equals
 * the confirmation. OK is rerouted in the show listener so the dialog stays open while the request
 * runs. On success the new password is also written to the registration preferences; on failure
 * both fields are cleared for another try.
 */
package com.syrinex.activities.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.syrinex.Application;
import com.syrinex.R;
import com.syrinex.helpersJSON.RegistrationResponse;
import com.syrinex.utils.AsyncTask;
import com.syrinex.utils.Param;
import com.syrinex.utils.ProgressBar;

public class ChangePasswordFragment extends DialogFragment {

    private ProgressBar mProgressbar;

    private FrameLayout mContentView;
    private EditText mPassword;
    private EditText mConfirm;
    private Activity activity;

    /**
     * Kept so the request callbacks and verify() can reach its buttons; inside the listeners the
     * onClick parameter named dialog shadows it.
     */
    private AlertDialog dialog;
    /**
     * The positive listener is saved here so the button's own click handler, set in onShow, can
     * call it.
     */
    private DialogInterface.OnClickListener onOk;

    /**
     * Define a new instance of your dialog.
     * @return your dialog.
     */
    public static ChangePasswordFragment newInstance() {
        // No arguments are needed, but an empty bundle is still attached.
        Bundle args = new Bundle();

        ChangePasswordFragment fragment = new ChangePasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        activity = getActivity();
        mContentView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_change_password, null);
        mProgressbar = new ProgressBar(mContentView.findViewById(R.id.wait_overlay));

        mPassword = ((EditText) mContentView.findViewById(R.id.syrinex_registration_password));
        mConfirm = ((EditText) mContentView.findViewById(R.id.syrinex_registration_confirm));

        // Either field changing re-runs the same check, so editing only the confirmation can
        // enable or disable OK.
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                verify();
            }
        });

        mConfirm.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                verify();
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.change_password)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, onOk = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which)
                    {
                        // Only the API token and the new password are posted; the confirmation is
                        // checked locally by verify() and never sent.
                        new AsyncTask<RegistrationResponse>(mProgressbar, getString(R.string.registration_api_base)+ getString(R.string.registration_api_user_change_password),
                                AsyncTask.HTTPMethod.POST, RegistrationResponse.class, true) {
                            @Override
                            protected void doOnPreExecute ()
                            {
                                super.doOnPreExecute();

                                // Locks both buttons, and back or outside-tap dismissal, for the
                                // duration of the request.
                                ChangePasswordFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                ChangePasswordFragment.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                                ChangePasswordFragment.this.dialog.setCancelable(false);
                            }

                            @Override
                            protected void doOnPostExecute(RegistrationResponse registrationResponse)
                            {
                                super.doOnPostExecute(registrationResponse);

                                // On error both fields are cleared and OK is disabled explicitly,
                                // while Cancel and cancelling work again, so the dialog stays open
                                // for a new attempt.
                                if (registrationResponse.isError())
                                {
                                    Toast.makeText(activity, R.string.invalid_password, Toast.LENGTH_LONG).show();
                                    mPassword.getText().clear();
                                    mConfirm.getText().clear();
                                    ChangePasswordFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                    ChangePasswordFragment.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                                    ChangePasswordFragment.this.dialog.setCancelable(true);
                                }
                                else
                                {
                                    // On success the password kept in the registration preferences
                                    // is replaced with the value from the field; apply() writes it
                                    // without blocking this callback.
                                    Application.getInstance().getSharedPreferences(Application.PREF_REGISTRATION, Context.MODE_PRIVATE)
                                            .edit()
                                            .remove(Application.PREF_REGISTRATION_SHARED_PASSWORD)
                                            .putString(Application.PREF_REGISTRATION_SHARED_PASSWORD, mPassword.getText().toString())
                                            .apply();

                                    // This is the onClick parameter, which is the fragment's
                                    // AlertDialog handed in from the show listener.
                                    dialog.dismiss();
                                }
                            }
                        }.execute(
                                new Param(getString(R.string.registration_api_field_syrinex_api_token), Application.getInstance().getAccountConnection().getApiKey()),
                                new Param(getString(R.string.registration_api_field_password), mPassword.getText().toString())
                        );
                    }
                })
                .setView(mContentView);

        dialog = builder.create();
        // The buttons can be fetched only once the dialog is shown, so the disabled start state
        // and the rerouted click handler are set here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ChangePasswordFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                // OK runs through the button's own listener, so the dialog stays open until the
                // server answers: after an error the user corrects the fields and tries again.
                ChangePasswordFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOk.onClick(ChangePasswordFragment.this.dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Called from both watchers. For example, if both fields hold "abc", OK is enabled only if
     * "abc" matches password_regex. An empty password is rejected by the length check whatever the
     * pattern accepts. A password that passes but differs from the confirmation keeps OK disabled.
     */
    private void verify()
    {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
            mPassword.getText().length() > 0 && mPassword.getText().toString().matches(getString(R.string.password_regex)) &&
                mPassword.getText().toString().equals(mConfirm.getText().toString())
        );
    }
}

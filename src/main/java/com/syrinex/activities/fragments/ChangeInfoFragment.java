/*
 * Shows a dialog for editing a user's username, email, mobile prefix and mobile number for one
 * service, and posts the new values to the registration API. Each field has a text watcher that
 * records whether its value passes a check and then calls valid(), which enables OK only while all
 * four pass. OK is rerouted in the show listener so the dialog stays open during the request. onOk
 * starts the POST and locks the buttons while it runs. Afterwards it either clears the form for
 * another try, or reports the service id to the target fragment and closes.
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

public class ChangeInfoFragment extends DialogFragment {

    /**
     * Wraps the wait overlay of the inflated layout and is handed to each request task.
     */
    private ProgressBar mProgressbar;

    private FrameLayout mContentView;
    private EditText mUsername;
    private EditText mEmail;
    private EditText mPrefix;
    private EditText mMobile;
    private Activity activity;

    /**
     * Kept because the watchers and the request callbacks need its buttons; inside the listeners a
     * parameter named dialog shadows this field, hence the ChangeInfoFragment.this qualifier.
     */
    private AlertDialog dialog;
    /**
     * The positive listener is saved here so the show listener can call it from the button's own
     * click handler.
     */
    private DialogInterface.OnClickListener onOk;
    /**
     * Read from the arguments in onCreateDialog; it is sent with the request and passed back to
     * the target fragment.
     */
    private int serviceId;

    /**
     * Callback the target fragment must implement: after a successful update the dialog casts
     * getTargetFragment() to this type and passes it the service id, so a target that is unset or
     * of another type fails at that call.
     */
    interface OnDataChangedListener {
        public void onDataChanged(int serviceId);
    }

    /**
     * Pass flags by field: 0 username, 1 email, 2 mobile prefix, 3 mobile number. They start false
     * and change only from the watchers, so OK stays disabled until every field has been edited
     * into a passing value.
     */
    private boolean[] validFields = new boolean[]{false, false, false, false};

    /**
     * Define a new instance of your dialog.
     * @return your dialog.
     */
    public static ChangeInfoFragment newInstance(int serviceId) {
        // The service id travels in the arguments bundle that onCreateDialog reads, so the
        // fragment has to be created through this method.
        Bundle args = new Bundle();
        args.putInt("serviceId", serviceId);

        ChangeInfoFragment fragment = new ChangeInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        activity = getActivity();
        serviceId = getArguments().getInt("serviceId");
        // Inflated without a parent because the builder attaches it as the dialog's view below.
        mContentView = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_update_info, null);
        mProgressbar = new ProgressBar(mContentView.findViewById(R.id.wait_overlay));

        // The watchers below use indexes 0 to 3 for these fields, in this order.
        mUsername = ((EditText) mContentView.findViewById(R.id.syrinex_registration_username));
        mEmail = ((EditText) mContentView.findViewById(R.id.syrinex_registration_email));
        mPrefix = ((EditText) mContentView.findViewById(R.id.syrinex_registration_mobile_prefix));
        mMobile = ((EditText) mContentView.findViewById(R.id.syrinex_registration_mobile));

        mUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // String.matches must match the whole text, so a partial match of the username
                // pattern from the string resources still counts as a failure.
                if (mUsername.getText().toString().matches(getString(R.string.username_regex)))
                    valid(0, true);
                else
                    valid(0, false);
            }
        });

        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (mEmail.getText().toString().matches(getString(R.string.email_regex)))
                    valid(1, true);
                else
                    valid(1, false);
            }
        });

        mPrefix.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (mPrefix.getText().toString().matches(getString(R.string.mobile_prefix_regex)))
                    valid(2, true);
                else
                    valid(2, false);
            }
        });

        mMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The mobile number is checked only by length, and any characters count: "1234567"
                // (7 characters) passes, "123456" fails.
                if (mMobile.getText().toString().length() >= 7)
                    valid(3, true);
                else
                    valid(3, false);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.info_update)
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
                        // POSTs to the base URL joined with the modify-info path; the values
                        // passed to execute below are read from the fields at the moment OK is
                        // pressed.
                        new AsyncTask<RegistrationResponse>(mProgressbar, getString(R.string.registration_api_base)+ getString(R.string.registration_api_user_service_modify_info),
                                AsyncTask.HTTPMethod.POST, RegistrationResponse.class, true) {
                            @Override
                            protected void doOnPreExecute ()
                            {
                                super.doOnPreExecute();

                                // Locks both buttons, and back or outside-tap dismissal, while the
                                // request runs, so the form can be neither resent nor closed
                                // mid-request.
                                ChangeInfoFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                ChangeInfoFragment.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                                ChangeInfoFragment.this.dialog.setCancelable(false);
                            }

                            @Override
                            protected void doOnPostExecute(RegistrationResponse registrationResponse)
                            {
                                super.doOnPostExecute(registrationResponse);

                                // On an error the whole form is cleared and OK is disabled
                                // explicitly, so the user has to re-enter every field; Cancel and
                                // cancelling work again.
                                if (registrationResponse.isError())
                                {
                                    Toast.makeText(activity, R.string.incomplete_form, Toast.LENGTH_LONG).show();

                                    mUsername.getText().clear();
                                    mEmail.getText().clear();
                                    mPrefix.getText().clear();
                                    mMobile.getText().clear();

                                    ChangeInfoFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                    ChangeInfoFragment.this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
                                    ChangeInfoFragment.this.dialog.setCancelable(true);
                                }
                                else
                                {
                                    // Success shows a short confirmation and notifies the target
                                    // fragment before the dialog closes.
                                    Toast.makeText(activity, R.string.updated_info, Toast.LENGTH_SHORT).show();
                                    ((OnDataChangedListener)getTargetFragment()).onDataChanged(serviceId);

                                    // Here dialog is the onClick parameter, which is the
                                    // fragment's AlertDialog handed in by the show listener.
                                    dialog.dismiss();
                                }
                            }
                        }.execute(
                            new Param(getString(R.string.registration_api_field_syrinex_api_token), Application.getInstance().getAccountConnection().getApiKey()),
                            new Param(getString(R.string.registration_api_field_service),                Integer.toString(serviceId)),
                            new Param(getString(R.string.registration_api_field_username),                    mUsername.getText().toString()),
                            new Param(getString(R.string.registration_api_field_email),            mEmail.getText().toString()),
                            new Param(getString(R.string.registration_api_field_mobile_prefix),    mPrefix.getText().toString()),
                            new Param(getString(R.string.registration_api_field_mobile_number),    mMobile.getText().toString())
                        );
                    }
                })
                .setView(mContentView);

        dialog = builder.create();
        // The AlertDialog's buttons can be fetched only once it is shown, so the initial state of
        // OK and its rerouted handler are set here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // OK starts disabled to match the all-false validFields.
                ChangeInfoFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                // OK runs through the button's own listener, so the dialog stays open until the
                // server answers: after an error the user corrects the fields and tries again.
                ChangeInfoFragment.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOk.onClick(ChangeInfoFragment.this.dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Records one field's result and enables OK only when every flag is true; for example, flags
     * {true, true, false, true} keep it disabled until the prefix passes.
     */
    private void valid(int item, boolean result)
    {
        validFields[item] = result;

        boolean valid = true;
        for (boolean b : validFields)
            valid &= b;

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(valid);
    }
}

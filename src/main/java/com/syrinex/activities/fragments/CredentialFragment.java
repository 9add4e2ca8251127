/*
 * Runs the first registration step. It collects username, email, password with confirmation, PIN,
 * a reuse checkbox and a list of legal terms, and submits them to create a new account.
 * onCreateView binds the views, registers each input with its validation rule, and downloads the
 * terms into a list shared with TermsAdapter, whose rows add a required checkbox per term.
 * Validity changes arrive through update and enable or disable Next. onResume attaches the Next,
 * Skip and password listeners and onPause removes them; Next either advances the step or clears
 * rejected fields and shows a summary.
 */
package com.syrinex.activities.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.util.Predicate;
import com.syrinex.Application;
import com.syrinex.R;
import com.syrinex.activities.RegistrationActivity;
import com.syrinex.helpersJSON.RegistrationResponse;
import com.syrinex.helpersJSON.Terms;
import com.syrinex.helpersJSON.UserData;
import com.syrinex.utils.AsyncTask;
import com.syrinex.utils.Param;
import com.syrinex.utils.ProgressBar;
import com.syrinex.utils.RegistrationFragment;
import com.syrinex.utils.RichLinearLayout;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;

public class CredentialFragment extends RegistrationFragment {
    private TextView                   mUsernameLabel;
    private TextView                   mEmailLabel;
    private TextView                   mPasswordLabel;
    private TextView                   mConfirmLabel;
    private TextView                   mPinLabel;
    private TextView                   mReuseLabel;
    private TextView                   mTermsLabel;
    private EditText                   mUsername;
    private EditText                   mEmail;
    private EditText                   mPassword;
    private EditText                   mConfirm;
    private EditText                   mPin;
    private CheckBox                   mReuse;
    private RichLinearLayout mTerms;
    private RelativeLayout             mBackground;
    private ScrollView                 mScrollView;
    private Button                     mSkip;
    private Button                     mNext;

    /**
     * Adapter over the terms list; built in onCreateView and notified when the terms download
     * finishes.
     */
    private TermsAdapter               termsAdapter;


    /**
     * Records the flag twice: in the arguments bundle under "in_registration" and on the instance
     * through setInRegistration. A fragment made with false throws from Next, Skip and
     * toggleEditability.
     */
    public static CredentialFragment newInstance(boolean inRegistration) {
        Bundle args = new Bundle();
        args.putBoolean("in_registration", inRegistration);

        CredentialFragment fragment = new CredentialFragment();
        fragment.setArguments(args);
        fragment.setInRegistration(inRegistration);

        return fragment;
    }

    /**
     * Clears the confirmation after any edit of the password, so a confirmation typed for an
     * earlier password never stays filled. The confirmation rule then compares the new password
     * with what is typed next. It is added in onResume and removed in onPause.
     */
    private final TextWatcher passwordConfirmationReset = new TextWatcher() {

                                                            @Override
                                                            public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* nothing to do */ }

                                                            @Override
                                                            public void onTextChanged(CharSequence s, int start, int before, int count) { /* nothing to do */ }

                                                            @Override
                                                            public void afterTextChanged(Editable s) {
                                                                CredentialFragment.this.mConfirm.setText("");
                                                            }
                                                        };

    public CredentialFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the returned view is what the fragment
        // shows.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_syrinex_credential, container, false);

        mBackground = (RelativeLayout) rootView.findViewById(R.id.background);
        mScrollView = (ScrollView) rootView.findViewById(R.id.scrollview);

        mUsernameLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_username_label);
        mUsername = (EditText) rootView.findViewById(R.id.syrinex_registration_username);

        mEmailLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_email_label);
        mEmail = (EditText) rootView.findViewById(R.id.syrinex_registration_email);

        mPasswordLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_password_label);
        mPassword = (EditText) rootView.findViewById(R.id.syrinex_registration_password);

        mConfirmLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_confirm_label);
        mConfirm = (EditText) rootView.findViewById(R.id.syrinex_registration_confirm);

        mPinLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_pin_label);
        mPin = (EditText) rootView.findViewById(R.id.syrinex_registration_pin);

        mReuseLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_reuse_label);
        mReuse = (CheckBox) rootView.findViewById(R.id.syrinex_registration_reuse);

        mTermsLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_terms_label);
        mTerms = (RichLinearLayout) rootView.findViewById(R.id.syrinex_registration_terms_list);

        mSkip = (Button) rootView.findViewById(R.id.welcome_skip);
        mNext = (Button) rootView.findViewById(R.id.welcome_next);

        // register listener for fields
        addRegistrationField(mUsername, mUsernameLabel, FVF.newPattern(this.getString(R.string.username_regex)), getString(R.string.registration_username_not_valid));
        addRegistrationField(mEmail, mEmailLabel, FVF.newPattern(this.getString(R.string.email_regex)), getString(R.string.registration_email_not_valid));
        addRegistrationField(mPassword, mPasswordLabel, FVF.newPattern(this.getString(R.string.password_regex)), getString(R.string.registration_password_not_valid));
        // The confirmation has no pattern; it is valid only when its text equals the current
        // password text exactly, so "abc1" and "abc1 " do not match.
        addRegistrationField(mConfirm, mConfirmLabel, FVF.newGenericValidation(new Predicate<EditText>() {

            @Override
            public boolean apply(EditText editText) {
                return CredentialFragment.this.mPassword.getText().toString().equals(editText.getText().toString());
            }
        }), getString(R.string.registration_confirmation_password_non_valid));
        addRegistrationField(mPin, mPinLabel, FVF.newPattern(this.getString(R.string.pin_regex)), getString(R.string.registration_pin_not_valid));
        // The reuse checkbox is registered with its label but without a validation rule, unlike
        // the inputs above.
        addRegistrationField(mReuse, mReuseLabel);

        // The adapter wraps the same list object that the download later refills, so new terms
        // appear after notifyDataSetChanged without a new adapter.
        termsAdapter = new TermsAdapter(terms);
        this.mTerms.setAdapter(termsAdapter);

        //noinspection unchecked
        new AsyncTask<Terms>(CredentialFragment.this.getActivityProgressBar(), getString(R.string.registration_api_base) + getString(R.string.registration_api_legal_terms), AsyncTask.HTTPMethod.GET, Terms.class,
                true) {
            // Runs once the GET request for the legal terms completes; the URL is the base string
            // resource joined with the terms path resource.
            @Override
            protected void doOnPostExecute(Terms terms) {
                super.doOnPostExecute(terms);
                // Received terms replace the shared list's content; the list outlives the view, so
                // a recreated view must not get them a second time.
                CredentialFragment.this.terms.clear();
                CredentialFragment.this.terms.addAll(terms.getTerms());
                // Redraws the term rows; each getView call registers that row's checkbox again.
                CredentialFragment.this.termsAdapter.notifyDataSetChanged();
            }
        }.execute();

        // set checked and selected
        mReuse.setChecked(true);
        // The reuse option starts checked and the username field starts selected.
        mUsername.setSelected(true);

        registerOutClickListenere(mBackground);
        registerScrollListener(mScrollView);

        return rootView;
    }


    /**
     * Called when the fields' validity changes. Only a RegistrationFields observable with a
     * Boolean payload changes Next; anything else leaves the button as it was.
     */
    @Override
    public void update(Observable observable, Object data) {
        // enable "next" according to the validity of the registration fields
        if ((observable instanceof RegistrationFields) && (data instanceof Boolean)) {
            mNext.setEnabled((Boolean) data);
        }
    }

    /**
     * Non-registration mode is not supported, so this override throws on every call.
     */
    @Override
    protected void toggleEditability() {
        throw new IllegalStateException("Credential Fragment do not support NON REGISTRATION mode.");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are attached here and detached in onPause. Next, Skip and the password reset
        // therefore act only while the fragment is resumed, and resuming after a pause does not
        // stack a second password watcher.
        mPassword.addTextChangedListener(passwordConfirmationReset);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // City, redeem code and opt-in services come from the private registration
                // preferences. Missing keys become an empty string or an empty TreeSet.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(Application.PREF_REGISTRATION, Context.MODE_PRIVATE);
                // The progress bar may be null; it is started only when present and ended in the
                // observer below.
                final ProgressBar pb = getActivityProgressBar();
                if (pb != null) {
                    pb.backgroundStarted();
                }

                // register account
                Application.getInstance().getAccountConnection()
                        .register(CredentialFragment.this.mUsername.getText().toString(),
                                CredentialFragment.this.mEmail.getText().toString(),
                                CredentialFragment.this.mPassword.getText().toString(),
                                CredentialFragment.this.mPin.getText().toString(),
                                sharedPreferences.getString(Application.PREF_REGISTRATION_CITY, ""),
                                sharedPreferences.getString(Application.PREF_REGISTRATION_REDEEM, ""),
                                CredentialFragment.this.mReuse.isChecked(),
                                sharedPreferences.getStringSet(Application.PREF_REGISTRATION_OPTIN_SERVICES, new TreeSet<String>()),
                                new Observer() {
                                    @Override
                                    public void update(Observable observable, Object data) {
                                        // Handles only the first AccountConnection notification.
                                        // It unregisters itself at once so later account events do
                                        // not rerun this result handling.
                                        if (observable instanceof Application.AccountConnection) {
                                            observable.deleteObserver(this);
                                            try {
                                                if (null != pb) {
                                                    pb.backgroundEnded();
                                                }
                                            } catch (NullPointerException e) {
                                                e.printStackTrace();
                                            }

                                            Application.AccountConnection ac = (Application.AccountConnection) observable;
                                            // Starts empty and is replaced only when data is a
                                            // non-empty List whose first element is an ErrorFiled.
                                            // Null, an empty list or any other payload counts as
                                            // no errors.
                                            List<RegistrationResponse.ErrorFiled> errorFileds = new LinkedList<RegistrationResponse.ErrorFiled>();
                                            // check data
                                            if (data instanceof List) {
                                                @SuppressWarnings("unchecked")
												List<RegistrationResponse.ErrorFiled> tmp = (List<RegistrationResponse.ErrorFiled>) data;
                                                // Only the first element's type is checked before
                                                // the whole list is used as errors.
                                                if (!tmp.isEmpty() && tmp.get(0) instanceof RegistrationResponse.ErrorFiled) {
                                                    errorFileds = tmp;
                                                }
                                            }

                                            // correct response and not errors
                                            if (errorFileds.isEmpty() && ac.isLogged()) {

                                                // Success needs both no errors and a logged-in
                                                // connection. The user object is then fetched, and
                                                // the registration activity refreshes its current
                                                // step.
                                                if (isInRegistration()) {
                                                    // immediate get user object and invoke the listener
                                                    Application.getInstance().getAccountConnection().getAsyncUser(true, new Application.OnUserFetchedListener() {
                                                        @Override
                                                        public void onUserFetched(UserData user) {
                                                            // The activity may be null, in which case the step
                                                            // is not refreshed.
                                                            OnRegistrationStepEventListener activity = getRegistrationActivity();
                                                            if (activity != null) {
                                                                activity.refreshCurrentStep();
                                                            }
                                                        }
                                                    }, getActivity());
                                                } else {
                                                    throw new IllegalStateException("Credential Fragment do not support NON REGISTRATION mode.");
                                                }
                                            } else if (isAdded()) {
                                                // The errors are shown only while the screen is
                                                // still there; a detached step has no resources.
                                                String invalidMessages = "";
                                                // Each reported field is matched to its input, which
                                                // is cleared. Password and pin errors clear their
                                                // field but add no line to the message.
                                                TextView field;
                                                for (RegistrationResponse.ErrorFiled f : errorFileds) {
                                                    field = null;
                                                    // Names are compared in lower case; an unknown name
                                                    // leaves field null, so nothing is cleared for it.
                                                    switch (f.getField().toLowerCase()) {
                                                        case "username":
                                                            field = CredentialFragment.this.mUsername;
                                                            // Example: errors [username DUPLICATE, pin with any
                                                            // reason] clear username and pin and build "\n- "
                                                            // followed by the duplicated-username text.
                                                            if (f.getReason() == RegistrationResponse.ErrorCause.DUPLICATE) {
                                                                invalidMessages += "\n- " + getString(R.string.registration_duplicated_username);
                                                            }
                                                            break;
                                                        case "email":
                                                            field = CredentialFragment.this.mEmail;
                                                            if (f.getReason() == RegistrationResponse.ErrorCause.DUPLICATE) {
                                                                invalidMessages += "\n- " + getString(R.string.registration_duplicated_email);
                                                            }
                                                            break;
                                                        case "password":
                                                            field = CredentialFragment.this.mPassword;
                                                            break;
                                                        case "pin":
                                                            field = CredentialFragment.this.mPin;
                                                            break;
                                                    }

                                                    // reset text field
                                                    if (field != null) {
                                                        field.setText("");
                                                    }
                                                }

                                                // With no duplicate line, the toast shows the
                                                // generic incomplete-form text instead. This covers
                                                // a logged-out response with no errors and one with
                                                // only password errors.
                                                if (invalidMessages.length() == 0) {
                                                    invalidMessages = getString(R.string.incomplete_form);
                                                }

                                                // set as enabled the username
                                                CredentialFragment.this.mUsername.setEnabled(true);
                                                // Returns the form to its top before the summary
                                                // toast.
                                                CredentialFragment.this.mScrollView.scrollTo(0, 0);

                                                // show a summary of issues
                                                Toast.makeText(getActivity(), invalidMessages, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                },
                                getActivity());
            }
        });
        // Skip hands control to the registration activity; outside registration mode it throws.
        mSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInRegistration()) {
                    CredentialFragment.this.getRegistrationActivity().onSkipRegistration();
                } else {
                    throw new IllegalStateException("Credential Fragment do not support NON REGISTRATION mode.");
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        mPassword.removeTextChangedListener(passwordConfirmationReset);
        // With the click listeners cleared, a tap while paused does nothing.
        mNext.setOnClickListener(null);
        mSkip.setOnClickListener(null);
    }

    /**
     * Each time the step becomes visible in registration mode, two analytics events are recorded,
     * so a step shown several times is counted several times.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        if (visible && isInRegistration()) {
            RegistrationActivity.registerAnalytics("Step", "First Page");
            Localytics.tagEvent("First Registration Step");
        }
    }

    /**
     * getView reads each row array as texts in the languages of R.array.terms_languages, leaving
     * the last element out of the text choice. Element 2 is used as a link when it is present. The
     * list is created once per instance, and the download clears it before refilling.
     */
    private List<String[]> terms = new ArrayList<String[]>();

    private class TermsAdapter extends ArrayAdapter<String[]> {
        public TermsAdapter(List<String[]> terms) {
            // getActivity is read when the adapter is built, which happens inside onCreateView.
            super(CredentialFragment.this.getActivity(), R.layout.row_terms, terms);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row keeps its inflated layout; only a null convertView inflates a new
            // row.
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.row_terms, null);
            }

            final String p[] = this.getItem(position);
            if (p != null) {
                ImageButton img = (ImageButton) v.findViewById(R.id.term_link);
                TextView txt = (TextView) v.findViewById(R.id.term_text);
                CheckBox chk = (CheckBox) v.findViewById(R.id.term_check);

                if (img != null) {
                    // The link button shows only when element 2 exists and is non-null. Otherwise
                    // its old listener is removed and it is hidden but keeps its space, so a
                    // recycled row cannot open a previous term's link.
                    if (p.length >= 3 && p[2] != null) {
                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the link with whichever app handles ACTION_VIEW for that
                                // URI.
                                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(p[2])));
                            }
                        });
                        img.setVisibility(View.VISIBLE);
                    } else {
                        img.setOnClickListener(null);
                        img.setVisibility(View.INVISIBLE);
                    }
                }

                if (txt != null) {
                    String lang     = getString(R.string.terms_language);
                    String fallback = getString(R.string.terms_fallback_language);
                    String[] langMapping = getResources().getStringArray(R.array.terms_languages);
                    // Default when neither language matches: the second-to-last element, which is
                    // the last text candidate.
                    int res = p.length - 2;

                    // The first match with the current language wins and ends the scan, while a
                    // fallback match is only remembered. Example: p = {"Testo", "Text", link},
                    // mapping {"it", "en"}, language "en", fallback "it": i=0 sets res=0, then i=1
                    // sets res=1 and breaks, showing "Text". With language "fr" the result stays
                    // 0. The mapping needs at least p.length - 1 entries.
                    for (int i = 0; i < p.length - 1; i++) {
                        if (langMapping[i].equalsIgnoreCase(lang)) {
                            res = i;
                            break;
                        } else if (langMapping[i].equalsIgnoreCase(fallback)) {
                            res = i;
                        }
                    }

                    txt.setText(p[res]);
                }

                if (chk != null) {
                    // getView runs on every redraw and for recycled rows, so the checkbox is
                    // removed before it is added again. The term's text view serves as its label
                    // for the required-check message.
                    removeRegistrationField(chk);
                    addRegistrationField(chk, txt, FVF.checkRequired(), CredentialFragment.this.getString(R.string.registration_check_required));
                }
            }
            return v;
        }

    }
}

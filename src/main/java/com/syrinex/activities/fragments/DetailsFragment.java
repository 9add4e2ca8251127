/*
 * Shows and submits the user's personal details: name, gender, birth date and place, national ID,
 * mobile number and home address. onCreateView binds the views, registers each input with its
 * label and validator, fills both country spinners and loads the stored user into the form when
 * not in registration; onResume attaches the click and selection listeners that onPause detaches
 * again. Next posts every field to the add-personal-data endpoint, then either clears the inputs
 * the server rejects or refetches the user and moves the flow on. Choosing a country shows or
 * hides its province spinner, and choosing a province switches the matching city field between a
 * picker and free text, with the shared refreshing counter telling that step to restore the stored
 * city instead of clearing it.
 */
package com.syrinex.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.util.Predicate;
import com.syrinex.Application;
import com.syrinex.R;
import com.syrinex.activities.RegistrationActivity;
import com.syrinex.adapters.CustomArrayAdapter;
import com.syrinex.helpersJSON.RegistrationResponse;
import com.syrinex.helpersJSON.UserData;
import com.syrinex.utils.AsyncTask;
import com.syrinex.utils.CityPickerFragment;
import com.syrinex.utils.DatePickerFragment;
import com.syrinex.utils.Param;
import com.syrinex.utils.RegistrationFragment;
import com.localytics.android.Localytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;

/**
 * Works in one of two modes fixed at creation: inside the registration flow, where the form starts
 * editable and Next/Skip drive the flow, or outside it, where it starts read-only, is filled from
 * the stored user and is switched in and out of edit mode by the service activity.
 */
public class DetailsFragment extends RegistrationFragment {

    //region Views Declaration
    private RelativeLayout mBackground;
    private EditText mFirstname;
    private TextView mFirstnameLabel;
    private EditText mSurname;
    private TextView mSurnameLabel;
    private EditText mBirthdate;
    private TextView mBirthdateLabel;
    private EditText mBirthcity;
    private TextView mBirthcityLabel;
    private EditText mNationalid;
    private TextView mNationalidLabel;
    /**
     * Holds the international mobile prefix; it is set to "39" when a registration starts and
     * again on resume whenever it is empty.
     */
    private EditText mMobilePrefix;
    private TextView mMobilePrefixLabel;
    /**
     * Holds the first three characters of the stored mobile number; on submit it is put in front
     * of mMobileNumber to rebuild the full number.
     */
    private EditText mMobileNationalPrefix;
    private EditText mMobileNumber;
    private TextView mMobileNumberLabel;
    private EditText mCity;
    private TextView mCityLabel;
    private EditText mAddress;
    private TextView mAddressLabel;
    private EditText mNumber;
    private TextView mNumberLabel;
    private EditText mPostalcode;
    private TextView mPostalcodeLabel;
    private Button mNext;
    private Button mSkip;
    private Spinner mGender;
    private TextView mGenderLabel;
    private TextView mBirthcountryLabel;
    /**
     * Country spinners hold Application.Country items from a CustomArrayAdapter, while the
     * province spinners (mBirthstate, mState) hold plain strings and are shown only for the
     * country code "IT".
     */
    private Spinner mBirthcountry;
    private TextView mBirthstateLabel;
    private Spinner mBirthstate;
    private TextView mCountryLabel;
    private Spinner mCountry;
    private TextView mStateLabel;
    private Spinner mState;
    /**
     * Scrolled back to the top whenever the server rejects fields.
     */
    private ScrollView mScrollView;

    //endregion

    //region Fields Declaration

    private int refreshing = 0;
    /**
     * Set in onCreateView; reloadContents does nothing until it is true, because
     * setUserVisibleHint can call it before any view exists.
     */
    private boolean viewIsInitialized = false;

    //endregion

    //region Constructor

    public static DetailsFragment newInstance(boolean inRegistration) {
        DetailsFragment f = new DetailsFragment();

        Bundle b = new Bundle();
        b.putBoolean("in_registration", inRegistration);
        // The mode flag is set on the instance at once as well as stored under "in_registration"
        // in the arguments.
        f.setInRegistration(inRegistration);

        f.setArguments(b);
        return f;
    }

    //endregion

    //region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the reloadContents call at the end of this method, which otherwise would skip
        // filling the form.
        viewIsInitialized = true;
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_syrinex_details, container, false);

        //region Bind Views
        mBackground = (RelativeLayout) rootView.findViewById(R.id.background);
        mScrollView = (ScrollView) rootView.findViewById(R.id.scrollview);

        mGenderLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_gender_label);
        mGender = (Spinner) rootView.findViewById(R.id.syrinex_registration_gender);

        mFirstnameLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_firstname_label);
        mFirstname = (EditText) rootView.findViewById(R.id.syrinex_registration_firstname);

        mSurnameLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_surname_label);
        mSurname = (EditText) rootView.findViewById(R.id.syrinex_registration_surname);

        mBirthdateLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_birthdate_label);
        mBirthdate = (EditText) rootView.findViewById(R.id.syrinex_registration_birthdate);

        mBirthcountryLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_birthcountry_label);
        mBirthcountry = (Spinner) rootView.findViewById(R.id.syrinex_registration_birthcountry);

        mBirthstateLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_birthstate_label);
        mBirthstate = (Spinner) rootView.findViewById(R.id.syrinex_registration_birthstate);

        mBirthcityLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_birthplace_label);
        mBirthcity = (EditText) rootView.findViewById(R.id.syrinex_registration_birthplace);

        mNationalidLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_nationalid_label);
        mNationalid = (EditText) rootView.findViewById(R.id.syrinex_registration_nationalid);


        mMobilePrefixLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_mobile_prefix_label);
        mMobilePrefix = (EditText) rootView.findViewById(R.id.syrinex_registration_mobile_prefix);
        mMobileNationalPrefix = (EditText) rootView.findViewById(R.id.syrinex_registration_mobile_national_prefix);

        mMobileNumberLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_mobile_label);
        mMobileNumber = (EditText) rootView.findViewById(R.id.syrinex_registration_mobile);

        mCountryLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_homecountry_label);
        mCountry = (Spinner) rootView.findViewById(R.id.syrinex_registration_homecountry);

        mStateLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_homestate_label);
        mState = (Spinner) rootView.findViewById(R.id.syrinex_registration_homestate);

        mCityLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_homecity_label);
        mCity = (EditText) rootView.findViewById(R.id.syrinex_registration_homecity);

        mAddressLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_homeaddress_label);
        mAddress = (EditText) rootView.findViewById(R.id.syrinex_registration_homeaddress);

        mNumberLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_homenumber_label);
        mNumber = (EditText) rootView.findViewById(R.id.syrinex_registration_homenumber);

        mPostalcodeLabel = (TextView) rootView.findViewById(R.id.syrinex_registration_postalcode_label);
        mPostalcode = (EditText) rootView.findViewById(R.id.syrinex_registration_postalcode);

        mNext = (Button) rootView.findViewById(R.id.welcome_next);
        mSkip = (Button) rootView.findViewById(R.id.welcome_skip);

        //endregion

        //region Setup Fields
        mBirthdate.setFocusable(false);

        // Spinners are registered with their label only; text inputs also get a validator and an
        // error message, which is empty for the plain nonempty fields.
        addRegistrationField(mGender, mGenderLabel);
        addRegistrationField(mFirstname, mFirstnameLabel, FVF.newPattern(getString(R.string.nonempty_regex)), "");
        addRegistrationField(mSurname, mSurnameLabel, FVF.newPattern(getString(R.string.nonempty_regex)), "");
        // Accepts the date only if the user has reached minimum_age full years today, comparing
        // year first, then month, then day; text that cannot be parsed fails.
        addRegistrationField(mBirthdate, mBirthdateLabel, FVF.newGenericValidation(new Predicate<EditText>() {
            @Override
            public boolean apply(EditText editText) {
                boolean result = true;
                // Parses with the date_format resource in the device locale; the picker writes
                // day-month-year with dashes, so this format has to read that text or every picked
                // date fails.
                SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_format), getResources().getConfiguration().locale);
                try {
                    Calendar today = Calendar.getInstance();
                    today.setTime(new Date());

                    Calendar birthDate = Calendar.getInstance();
                    birthDate.setTime(sdf.parse(editText.getText().toString()));
                    // res is the year difference minus the minimum age: above zero is old enough,
                    // below zero too young, and zero means the limit year, settled by month and
                    // then day. For example, in the limit year with today at month 5 day 10, a
                    // birth on month 5 day 11 gives month difference 0 and day difference -1, so
                    // it is rejected, while day 10 gives 0 and passes.
                    int res = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR) - getResources().getInteger(R.integer.minimum_age);
                    if (res <= 0) {
                        if (res == 0) {
                            res = today.get(Calendar.MONTH) - birthDate.get(Calendar.MONTH);
                            if (res <= 0) {
                                if (res == 0) {
                                    res = today.get(Calendar.DAY_OF_MONTH) - birthDate.get(Calendar.DAY_OF_MONTH);
                                    if (res < 0) {
                                        result = false;
                                    }
                                } else {
                                    result = false;
                                }
                            }
                        } else {
                            result = false;
                        }
                    }
                } catch (ParseException e) {
                    // Empty or malformed text is reported as invalid instead of propagating the
                    // exception.
                    result = false;
                }

                return result;
            }
        }), getString(R.string.registration_birthdate_not_valid));
        addRegistrationField(mBirthcountry, mBirthcountryLabel);
        addRegistrationField(mBirthstate, mBirthstateLabel);
        addRegistrationField(mBirthcity, mBirthcityLabel, FVF.newPattern(getString(R.string.nonempty_regex)), "");
        // Only the birthdate and the national ID carry their own error message; every other text
        // input passes an empty one.
        addRegistrationField(mNationalid, mNationalidLabel, FVF.newPattern(getString(R.string.nonempty_regex)), getString(R.string.registration_nationalid_not_valid));
        // The mobile prefix is registered with an extra true flag, and the national prefix input
        // shares the prefix label, so both inputs report to one label.
        addRegistrationField(mMobilePrefix, mMobilePrefixLabel, FVF.newPattern(getString(R.string.mobile_prefix_regex)), "", true);
        addRegistrationField(mMobileNationalPrefix, mMobilePrefixLabel, FVF.newPattern(getString(R.string.mobile_national_prefix_regex)), "");
        addRegistrationField(mMobileNumber, mMobileNumberLabel, FVF.newPattern(getString(R.string.mobile_number_regex)), "");
        addRegistrationField(mCountry, mCountryLabel);
        addRegistrationField(mState, mStateLabel);
        addRegistrationField(mCity, mCityLabel, FVF.newPattern(getString(R.string.nonempty_regex)), "");
        addRegistrationField(mAddress, mAddressLabel, FVF.newPattern(getString(R.string.nonempty_regex)), "");
        addRegistrationField(mNumber, mNumberLabel, FVF.newPattern(getString(R.string.nonempty_regex)), "");
        addRegistrationField(mPostalcode, mPostalcodeLabel, FVF.newPattern(getString(R.string.nonempty_regex)), "");

        //endregion

        //region Setup Spinner Adapters
        // Set up country state spinners
        mBirthcountry.setAdapter(new CustomArrayAdapter<>(getActivity(), Application.getInstance().getCountries()));
        // Both country spinners use the same country list and start on the application's default
        // country, located by its adapter position.
        mCountry.setAdapter(new CustomArrayAdapter<>(getActivity(), Application.getInstance().getCountries()));
        mBirthcountry.setSelection(((CustomArrayAdapter<Application.Country>) mBirthcountry.getAdapter()).
                getPosition(Application.getInstance().getDefaultCountry()));
        mCountry.setSelection(((CustomArrayAdapter<Application.Country>) mCountry.getAdapter()).
                getPosition(Application.getInstance().getDefaultCountry()));

        //endregion

        //region Setup Base Views
        registerOutClickListenere(mBackground);
        registerScrollListener(mScrollView);
        //endregion

        //region Process Parameters
        if (isInRegistration()) {
            // if we are in registration activity
            setEditable(true);
            // A new registration starts with the prefix "39"; outside registration reloadContents
            // loads the stored prefix instead.
            mMobilePrefix.setText("39");
        } else {
            // if we are not in registration activity
            setEditable(false);
        }

        // Does nothing in registration mode; otherwise it fetches the stored user into the form.
        reloadContents();
        //endregion

        return rootView;
    }

    /**
     * Applies the current isEditable value to every input at once and shows Next and Skip only
     * while editable, so a read-only form offers no submit or cancel.
     */
    @Override
    protected void toggleEditability() {
        mGender.setEnabled(isEditable());
        mFirstname.setEnabled(isEditable());
        mSurname.setEnabled(isEditable());
        mBirthdate.setEnabled(isEditable());
        mBirthcountry.setEnabled(isEditable());
        mBirthstate.setEnabled(isEditable());
        mBirthcity.setEnabled(isEditable());
        mNationalid.setEnabled(isEditable());
        mMobilePrefix.setEnabled(isEditable());
        mMobileNationalPrefix.setEnabled(isEditable());
        mMobileNumber.setEnabled(isEditable());
        mCountry.setEnabled(isEditable());
        mState.setEnabled(isEditable());
        mCity.setEnabled(isEditable());
        mAddress.setEnabled(isEditable());
        mNumber.setEnabled(isEditable());
        mPostalcode.setEnabled(isEditable());

        if (isEditable()) {
            mNext.setVisibility(View.VISIBLE);
            mSkip.setVisibility(View.VISIBLE);
        } else {
            mNext.setVisibility(View.GONE);
            mSkip.setVisibility(View.GONE);
        }
    }

    /**
     * Listeners installed here are cleared in onPause, so they exist only while the fragment is
     * resumed and each resume installs new listener objects.
     */
    @Override
    public void onResume() {
        super.onResume();

        //region Setup Fields
        mBirthdate.setFocusable(false);
        // Puts the default prefix back if the field was emptied, for example after a server
        // rejection of mobile_prefix cleared it.
        if (mMobilePrefix.getText().toString().length() == 0) {
            mMobilePrefix.setText("39");
        }
        //endregion

        //region Setup Click Listeners

        // Setup Next button click
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // POSTs to registration_api_base plus the add-personal-data path, decoding a
                // RegistrationResponse and showing the activity progress bar while it runs.
                AsyncTask<RegistrationResponse> asyncTask = new AsyncTask<RegistrationResponse>(
                        getActivityProgressBar(),
                        /* API_REF: add personal data */
                        getActivity().getString(R.string.registration_api_base)
                                + getActivity().getString(R.string.registration_api_user_add_personal_data),
                        AsyncTask.HTTPMethod.POST,
                        RegistrationResponse.class, true) {
                    @Override
                    protected void doOnPostExecute(RegistrationResponse response) {
                        // The parent handler runs before the response is inspected.
                        super.doOnPostExecute(response);

                        // Map each server-side field error to its input and clear it
                        if (response.isError()) {
                            // Extra messages are gathered only for the two country errors, since
                            // spinners cannot be cleared like text inputs; when none are gathered
                            // the toast falls back to incomplete_form.
                            String invalidMessages = "";
                            for (RegistrationResponse.ErrorFiled f : response.getErrors()) {
                                View field = null;
                                // Server field names are matched in lower case, and unknown names
                                // leave field null so they are skipped; birth_province and
                                // birth_state both point at mBirthstate, and home_state points at
                                // mCountry.
                                switch (f.getField().toLowerCase()) {
                                    case "first_name":
                                        field = mFirstname;
                                        break;
                                    case "last_name":
                                        field = mSurname;
                                        break;
                                    case "birthday":
                                        field = mBirthdate;
                                        break;
                                    case "birth_town":
                                        field = mBirthcity;
                                        break;
                                    case "birth_province":
                                        field = mBirthstate;
                                        break;
                                    case "birth_state":
                                        field = mBirthstate;
                                        invalidMessages += "\n- " + getString(R.string.registration_birthcountry_not_valid);
                                        break;
                                    case "security_number":
                                        field = mNationalid;
                                        break;
                                    case "mobile_prefix":
                                        field = mMobilePrefix;
                                        break;
                                    case "mobile_number":
                                        field = mMobileNumber;
                                        break;
                                    case "home_city":
                                        field = mCity;
                                        break;
                                    case "home_province":
                                        field = mState;
                                        break;
                                    case "home_state":
                                        field = mCountry;
                                        invalidMessages += "\n- " + getString(R.string.registration_homecountry_not_valid);
                                        break;
                                    case "home_address":
                                        field = mAddress;
                                        break;
                                    case "home_number":
                                        field = mNumber;
                                        break;
                                    case "home_cap":
                                        field = mPostalcode;
                                        break;
                                }

                                // Only text inputs are cleared: a Spinner is not a TextView, so
                                // rejected spinners keep their selection.
                                if (field != null && field instanceof TextView) {
                                    ((TextView) field).setText("");
                                }
                            }

                            mScrollView.scrollTo(0, 0);

                            // Each gathered message sits on its own line beginning with "- ".
                            Toast.makeText(getActivity(),
                                    invalidMessages.length() > 0 ? invalidMessages : getString(R.string.incomplete_form),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // On success the user is fetched again with true (reloadContents
                            // passes false); in registration the activity then refreshes the
                            // current step, otherwise the service activity leaves edit mode.
                            if (isInRegistration()) {
                                Application.getInstance().getAccountConnection()
                                        .getAsyncUser(true, new Application.OnUserFetchedListener() {
                                    @Override
                                    public void onUserFetched(UserData user) {
                                        // The host activity may be gone when the fetch returns, so
                                        // a null host is ignored.
                                        OnRegistrationStepEventListener activity = getRegistrationActivity();
                                        if (activity != null) {
                                            activity.refreshCurrentStep();
                                        }
                                    }
                                }, getActivity());
                            } else {
                                Application.getInstance().getAccountConnection()
                                        .getAsyncUser(true, new Application.OnUserFetchedListener() {
                                    @Override
                                    public void onUserFetched(UserData user) {
                                        OnServiceEventListener activity = getServiceActivity();
                                        if (activity != null) {
                                            activity.toggleEditability(false);
                                        }
                                    }
                                }, getActivity());
                            }

                        }
                    }
                };
                // Sends every field as a named Param whose name comes from a string resource:
                // gender as the R.array.gender entry at the spinner position, countries as their
                // Application.Country code, provinces as the selected string, and the mobile
                // number as national prefix plus number, so "123" and "4567890" become
                // "1234567890", which reloadContents splits back the same way. The API token comes
                // first, from the account connection.
                asyncTask.execute(
                        new Param(getString(R.string.registration_api_field_syrinex_api_token),
                                Application.getInstance().getAccountConnection().getApiKey()),
                        new Param(getString(R.string.registration_api_field_first_name),
                                mFirstname.getText().toString()),
                        new Param(getString(R.string.registration_api_field_last_name),
                                mSurname.getText().toString()),
                        new Param(getString(R.string.registration_api_field_gender),
                                getResources().getStringArray(R.array.gender)[mGender.getSelectedItemPosition()]),
                        new Param(getString(R.string.registration_api_field_birthday),
                                mBirthdate.getText().toString()),
                        new Param(getString(R.string.registration_api_field_brithstate),
                                ((Application.Country) mBirthcountry.getSelectedItem()).code),
                        new Param(getString(R.string.registration_api_field_birth_town),
                                mBirthcity.getText().toString()),
                        new Param(getString(R.string.registration_api_field_birth_province),
                                (String) mBirthstate.getSelectedItem()),
                        new Param(getString(R.string.registration_api_field_national_id_number),
                                mNationalid.getText().toString()),
                        new Param(getString(R.string.registration_api_field_mobile_prefix),
                                mMobilePrefix.getText().toString()),
                        new Param(getString(R.string.registration_api_field_mobile_number),
                                mMobileNationalPrefix.getText().toString() + mMobileNumber.getText().toString()),
                        new Param(getString(R.string.registration_api_field_home_city),
                                mCity.getText().toString()),
                        new Param(getString(R.string.registration_api_field_home_province),
                                (String) mState.getSelectedItem()),
                        new Param(getString(R.string.registration_api_field_home_state),
                                ((Application.Country) mCountry.getSelectedItem()).code),
                        new Param(getString(R.string.registration_api_field_home_address),
                                mAddress.getText().toString()),
                        new Param(getString(R.string.registration_api_field_home_street_number),
                                mNumber.getText().toString()),
                        new Param(getString(R.string.registration_api_field_home_postal_code),
                                mPostalcode.getText().toString()));
            }
        });

        // Setup Skip button click
        mSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In registration Skip hands control to the activity; outside it Skip acts as
                // cancel, with reloadContents overwriting the edits from the stored user before
                // the service activity leaves edit mode.
                if (isInRegistration()) {
                    getRegistrationActivity().onSkipRegistration();
                } else {
                    reloadContents();
                    getServiceActivity().toggleEditability(false);
                }
            }
        });

        // Setup Birthdate click
        mBirthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new picker is made per tap; the birthdate field is not focusable, so a tap
                // reaches this listener rather than opening a keyboard.
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setOnDateSetListener(new DatePickerFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerFragment datePickerFragment, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months are zero-based, hence the +1: day 7 with monthOfYear 0
                        // becomes "07-01-" followed by the four-digit year.
                        mBirthdate.setText(String.format("%02d-%02d-%04d", dayOfMonth, monthOfYear + 1, year));
                    }
                });
                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        // Setup Country & State listeners
        mBirthcountry.setOnItemSelectedListener(new ShowStateListener(mBirthstate));
        // Changing a country shows or hides its province spinner, and changing a province switches
        // its city field between picker and free text.
        mCountry.setOnItemSelectedListener(new ShowStateListener(mState));
        mBirthstate.setOnItemSelectedListener(new EnableCitySpinnerListener(mBirthcity));
        mState.setOnItemSelectedListener(new EnableCitySpinnerListener(mCity));
        //endregion
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reloads each time the page becomes visible, so the stored data replaces stale or unsaved
        // text; reloadContents itself skips this before the view exists or during registration.
        if (isVisibleToUser) {
            reloadContents();
        }
    }

    /**
     * Fetches the user with getAsyncUser(false, ...) and copies its personal data into the inputs;
     * backgroundStarted on the progress bar is matched by backgroundEnded at the end of the
     * callback.
     */
    private void reloadContents() {

        //region Retrieve User Data
        if (viewIsInitialized && !isInRegistration()) {
            getActivityProgressBar().backgroundStarted();
            Application.getInstance().getAccountConnection().getAsyncUser(false, new Application.OnUserFetchedListener() {
                @Override
                public void onUserFetched(UserData userData) {
                    UserData.PersonalData user = userData.personal_data;

                    if (user != null) {
                        // Gender defaults to index 0 when no R.array.gender entry equals user.sex
                        // ignoring case.
                        int selection = 0;
                        String[] genders = getResources().getStringArray(R.array.gender);
                        for (int i = 0; i < genders.length; i++) {
                            if (genders[i].equalsIgnoreCase(user.sex)) {
                                selection = i;
                                break;
                            }
                        }
                        mGender.setSelection(selection);

                        mFirstname.setText(user.first_name);

                        mSurname.setText(user.last_name);

                        mBirthdate.setText(user.birthday);

                        // The country is found from its stored code; the province loop below runs
                        // only for "IT", the one code for which ShowStateListener shows a province
                        // spinner.
                        mBirthcountry.setSelection(((CustomArrayAdapter<Application.Country>) mBirthcountry.getAdapter()).
                                getPosition(Application.getInstance().getCountryByAcronym(user.birth_state)));

                        if (user.birth_state.equalsIgnoreCase("IT")) {
                            selection = 0;
                            // Picks the entry equal to the stored province ignoring case; with no
                            // match it keeps the last "--" entry seen, or else index 0. With items
                            // ["--", "A", "B"], province "B" selects 2 and an unknown province
                            // selects 0.
                            for (int i = 0; i < mBirthstate.getAdapter().getCount(); i++) {
                                String elem = (String) mBirthstate.getAdapter().getItem(i);
                                if (elem.equalsIgnoreCase(user.birth_province)) {
                                    selection = i;
                                    break;
                                } else if (elem.equalsIgnoreCase("--")) {
                                    selection = i;
                                }
                            }
                            mBirthstate.setSelection(selection, true);
                        }
                        // Raises the counter read by EnableCitySpinnerListener.toggle: while it is
                        // above zero, a province selection writes the cached user's birth or home
                        // city into the field and lowers it by one, instead of blanking the field.
                        refreshing++;

                        mBirthcity.setText(user.birth_town);

                        mNationalid.setText(user.security_number);

                        mMobilePrefix.setText(user.mobile_prefix);

                        // Splits the stored number after its third character, so "1234567890"
                        // gives "123" and "4567890"; it needs at least three characters, as
                        // substring throws on a shorter string.
                        mMobileNationalPrefix.setText(user.mobile_number.substring(0, 3));
                        mMobileNumber.setText(user.mobile_number.substring(3));

                        mCountry.setSelection(((CustomArrayAdapter<Application.Country>) mCountry.getAdapter()).
                                getPosition(Application.getInstance().getCountryByAcronym(user.home_state)));

                        if (user.home_state.equalsIgnoreCase("IT")) {
                            selection = 0;
                            for (int i = 0; i < mState.getAdapter().getCount(); i++) {
                                String elem = (String) mState.getAdapter().getItem(i);
                                if (elem.equalsIgnoreCase(user.home_province)) {
                                    selection = i;
                                    break;
                                } else if (elem.equalsIgnoreCase("--")) {
                                    selection = i;
                                }
                            }
                            mState.setSelection(selection, true);
                        }
                        // Second increment, for the home province selection just made.
                        refreshing++;

                        mCity.setText(user.home_city);

                        mAddress.setText(user.home_address);

                        mNumber.setText(user.home_number);

                        mPostalcode.setText(user.home_cap);
                    }

                    // Outside registration the buttons read Cancel and OK: Skip then reloads the
                    // stored data and Next saves.
                    mSkip.setText(android.R.string.cancel);
                    mNext.setText(android.R.string.ok);

                    // Ends the progress indicator started above, including when personal_data is
                    // null.
                    getActivityProgressBar().backgroundEnded();
                }
            }, getActivity());
        }
        //endregion
    }

    @Override
    public void onPause() {
        super.onPause();

        //region Remove Listeners
        mNext.setOnClickListener(null);

        // Click and selection listeners are detached while paused and reattached by onResume.
        mSkip.setOnClickListener(null);

        // The city fields keep their picker listener: it follows the province selection, which
        // onResume does not select again.

        mBirthcountry.setOnItemSelectedListener(null);

        mCountry.setOnItemSelectedListener(null);

        mBirthstate.setOnItemSelectedListener(null);

        mState.setOnItemSelectedListener(null);
        //endregion
    }

    @Override
    public void update(Observable observable, Object data) {
        // Next follows the Boolean that RegistrationFields publishes; other observables or
        // payloads are ignored.
        if (observable instanceof RegistrationFields && data instanceof Boolean) {
            mNext.setEnabled((Boolean) data);
        }
    }
    //endregion

    //region Listeners
    private class ShowStateListener implements AdapterView.OnItemSelectedListener {
        /**
         * The registration field wrapping the province spinner, looked up once when the listener
         * is built, so the spinner must already be registered through addRegistrationField.
         */
        public final RegistrationFields.RegistrationField stateField;

        public ShowStateListener(View stateField) {
            this.stateField = getRegistrationField(stateField);
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            CustomArrayAdapter<Application.Country> countryAdapter = (CustomArrayAdapter<Application.Country>) adapterView.getAdapter();
            // Only the code "IT" shows the province spinner; every other country hides it.
            if (countryAdapter.getItem(i).code.equals("IT")) {
                toggle(View.VISIBLE);
            } else {
                toggle(View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            toggle(View.GONE);
        }

        /**
         * Shows or hides the province through its registration field and resets its selection, to
         * index 0 when hidden and index 1 when shown; that selection can in turn fire
         * EnableCitySpinnerListener for the province, which updates the city field.
         */
        private void toggle(int visibility) {
            stateField.setVisibility(visibility);
            int spinnerSelection;
            switch (visibility) {
                case View.GONE:
                case View.INVISIBLE:
                    spinnerSelection = 0;
                    break;
                case View.VISIBLE:
                default:
                    spinnerSelection = 1;
                    break;
            }
            ((Spinner) (stateField.getField())).setSelection(spinnerSelection, true);
        }
    }

    /**
     * Switches a city field between read-only picker mode, for a real province, and free typing,
     * for "--" or no selection.
     */
    private class EnableCitySpinnerListener implements AdapterView.OnItemSelectedListener {
        public final TextView cityField;

        public EnableCitySpinnerListener(TextView cityField) {
            this.cityField = cityField;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Province spinner items are plain strings.
            String province = (String) adapterView.getAdapter().getItem(i);
            toggle(province);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            toggle(null);
        }

        private void toggle(final String province) {
            // With no pending refresh the city is cleared, since it may not belong to the newly
            // chosen province; during a refresh the stored city is written back and one pending
            // refresh is used up.
            if (refreshing == 0) {
                cityField.setText("");
            } else {
                String text = "";
                // Identity comparison decides which stored city belongs to this field, read from
                // the account connection's user via getUser.
                if (cityField == mCity) {
                    text = Application.getInstance().getAccountConnection().getUser(getActivity()).personal_data.home_city;
                } else if (cityField == mBirthcity) {
                    text = Application.getInstance().getAccountConnection().getUser(getActivity()).personal_data.birth_town;
                }
                cityField.setText(text);
                refreshing--;
            }
            // The captured final province is passed to the picker, which is created per tap.
            if (province != null && !province.equals("--")) {
                // Dropping the key listener and focus stops typing, so the city can only come from
                // the picker, and the field takes the spinner background.
                cityField.setKeyListener(null);
                cityField.setFocusable(false);
                cityField.setFocusableInTouchMode(false);
                cityField.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CityPickerFragment newFragment = CityPickerFragment.newInstance(province);
                        newFragment.setOnSelectionListener(new CityPickerFragment.OnSelectionListener() {
                            @Override
                            public void onSelection(String selectedItem) {
                                cityField.setText(selectedItem);
                                // Clears any error shown on the city once a value is picked.
                                cityField.setError(null);
                            }
                        });
                        newFragment.show(getActivity().getSupportFragmentManager(), "cityPicker");
                    }
                });
                cityField.setBackgroundDrawable(getResources().getDrawable(R.drawable.spinner_selector));
            } else {
                // Free-text mode restores text input, focus and the plain field background, and
                // removes the picker click.
                cityField.setInputType(InputType.TYPE_CLASS_TEXT);
                cityField.setFocusable(true);
                cityField.setFocusableInTouchMode(true);
                cityField.setOnClickListener(null);
                cityField.setBackgroundDrawable(getResources().getDrawable(R.drawable.field));
            }
        }
    }


    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // Reports the step to both analytics calls each time the page becomes visible during
        // registration.
        if (visible && isInRegistration()) {
            RegistrationActivity.registerAnalytics("Step", "Second Step");
            Localytics.tagEvent("Second Registration Step");
        }
    }

    //endregion
}

/*
 * Shows a driving-licence form that collects licence data during registration, or shows and edits
 * the stored licence outside registration. onCreateView binds the widgets, gives each its check
 * and wraps two empty lists in the authority and country spinners. onStart fetches those lists,
 * and each arrival refreshes its spinner and calls reloadContents, which outside registration
 * fills the form from the fetched user. Outside registration the form starts read-only. onResume
 * attaches the Next, Skip and date handlers: Next posts every field and either clears the fields
 * the server rejects or refetches the user and tells the host activity. onPause detaches Next and
 * Skip, and update enables Next from the form's combined check result.
 */
package com.syrinex.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import com.syrinex.helpersJSON.LicenceAuthorities;
import com.syrinex.helpersJSON.LicenceCountries;
import com.syrinex.helpersJSON.RegistrationResponse;
import com.syrinex.helpersJSON.UserData;
import com.syrinex.utils.AsyncTask;
import com.syrinex.utils.DatePickerFragment;
import com.syrinex.utils.Param;
import com.syrinex.utils.RegistrationFragment;
import com.localytics.android.Localytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

/**
 * One form serves two modes chosen by isInRegistration: in registration it starts editable with
 * Next and Skip, and otherwise it starts read-only with the buttons relabelled OK and Cancel.
 */
public class LicenceFragment extends RegistrationFragment {
    private RelativeLayout mBackground;
    private ScrollView mScrollView;

    private TextView mTopCaption;

    private TextView mNumberLabel;
    private EditText mNumber;

    private TextView mAuthLabel;
    private Spinner mAuth;

    private TextView mCityLabel;
    private EditText mCity;

    private TextView mIssueLabel;
    private EditText mIssue;

    private TextView mExpiryLabel;
    private EditText mExpiry;

    private TextView mNameLabel;
    private EditText mName;

    private TextView mTypeLabel;
    private Spinner mType;

    private TextView mCountryLabel;
    private Spinner mCountry;

    private Button mNext;
    private Button mSkip;

    /**
     * Guards reloadContents, since setUserVisibleHint and the list callbacks can run before
     * onCreateView has assigned the widgets.
     */
    private boolean viewIsInitialized = false;

    /**
     * Backing lists of the country and authority spinner adapters; they are refilled in place with
     * clear and addAll so the adapters keep the same list and only need notifyDataSetChanged.
     */
    private ArrayList<LicenceCountries.Country> countryList = new ArrayList<LicenceCountries.Country>();
    private ArrayList<LicenceAuthorities.Authority> authorityList = new ArrayList<LicenceAuthorities.Authority>();

    /**
     * The flag goes into the arguments bundle under "in_registration" and is also set directly on
     * the new instance.
     */
    public static LicenceFragment newInstance(boolean inRegistration) {
        LicenceFragment licenceFragment = new LicenceFragment();

        Bundle args = new Bundle();
        args.putBoolean("in_registration", inRegistration);

        licenceFragment.setInRegistration(inRegistration);

        licenceFragment.setArguments(args);
        return licenceFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set before anything else so reloadContents, called from onResume once the form's checks
        // are in place, is allowed to run.
        viewIsInitialized = true;
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_syrinex_licence, container, false);

        mBackground = (RelativeLayout) view.findViewById(R.id.background);
        mScrollView = (ScrollView) view.findViewById(R.id.scrollview);
        mTopCaption = (TextView) view.findViewById(R.id.syrinex_registration_licence_introduction);
        // The introduction caption only makes sense in registration, so the profile view drops it
        // from the layout.
        if (!isInRegistration())
            mTopCaption.setVisibility(View.GONE);
        mNumberLabel = (TextView) view.findViewById(R.id.syrinex_registration_licence_number_label);
        mNumber = (EditText) view.findViewById(R.id.syrinex_registration_licence_number);
        mAuthLabel = (TextView) view.findViewById(R.id.syrinex_registration_licence_authority_label);
        mAuth = (Spinner) view.findViewById(R.id.syrinex_registration_licence_authority);
        mCityLabel = (TextView) view.findViewById(R.id.syrinex_registration_licence_city_label);
        mCity = (EditText) view.findViewById(R.id.syrinex_registration_licence_city);
        mIssueLabel = (TextView) view.findViewById(R.id.syrinex_registration_licence_issue_date_label);
        mIssue = (EditText) view.findViewById(R.id.syrinex_registration_licence_issue_date);
        mExpiryLabel = (TextView) view.findViewById(R.id.syrinex_registration_licence_expiry_date_label);
        mExpiry = (EditText) view.findViewById(R.id.syrinex_registration_licence_expiry_date);
        mNameLabel = (TextView) view.findViewById(R.id.syrinex_registration_licence_name_label);
        mName = (EditText) view.findViewById(R.id.syrinex_registration_licence_name);
        mTypeLabel = (TextView) view.findViewById(R.id.syrinex_registration_licence_type_label);
        mType = (Spinner) view.findViewById(R.id.syrinex_registration_licence_type);
        mCountryLabel = (TextView) view.findViewById(R.id.syrinex_registration_licence_country_label);
        mCountry = (Spinner) view.findViewById(R.id.syrinex_registration_licence_country);
        mNext = (Button) view.findViewById(R.id.welcome_next);
        mSkip = (Button) view.findViewById(R.id.welcome_skip);

        // Free-text fields must match the nonempty_regex pattern; the spinners registered below
        // get no check of their own.
        addRegistrationField(mNumber, mNumberLabel, FVF.newPattern(getString(R.string.nonempty_regex)), "");
        addRegistrationField(mAuth, mAuthLabel);
        addRegistrationField(mCity, mCityLabel, FVF.newPattern(getString(R.string.nonempty_regex)), "");
        // The issue date passes only if its text parses with date_format in the configuration
        // locale and lies strictly before the current moment; text that fails to parse fails the
        // check.
        addRegistrationField(mIssue, mIssueLabel, FVF.newGenericValidation(new Predicate<EditText>() {
            @Override
            public boolean apply(EditText input) {
                boolean result = false;

                // A new formatter is built on each check. SimpleDateFormat is lenient by default,
                // so out-of-range days or months roll over instead of failing, and parse ignores
                // trailing text after a valid date.
                SimpleDateFormat format = new SimpleDateFormat(getString(R.string.date_format), getResources().getConfiguration().locale);

                try {
                    Date date = format.parse(input.getText().toString());
                    result = (new Date()).after(date);

                } catch (ParseException e) {
                    e.printStackTrace();
                    result = false;
                }

                return result;
            }
        }), "");
        // The expiry date passes only if it parses and lies strictly after the current moment; a
        // date equal to now or earlier fails.
        addRegistrationField(mExpiry, mExpiryLabel, FVF.newGenericValidation(new Predicate<EditText>() {
            @Override
            public boolean apply(EditText input) {
                boolean result = false;

                SimpleDateFormat format = new SimpleDateFormat(getString(R.string.date_format), getResources().getConfiguration().locale);

                try {
                    Date date = format.parse(input.getText().toString());
                    result = date.after(new Date());

                } catch (ParseException e) {
                    e.printStackTrace();
                    result = false;
                }
                return result;
            }
        }), "");

        addRegistrationField(mName, mNameLabel, FVF.newPattern(getString(R.string.nonempty_regex)), "");
        addRegistrationField(mType, mTypeLabel);
        addRegistrationField(mCountry, mCountryLabel);

        // Both spinners start with empty lists and only get entries once the requests started in
        // onStart return.
        mAuth.setAdapter(new CustomArrayAdapter<LicenceAuthorities.Authority>(getActivity(), authorityList));
        mCountry.setAdapter(new CustomArrayAdapter<LicenceCountries.Country>(getActivity(), countryList));

        registerOutClickListenere(mBackground);
        registerScrollListener(mScrollView);

        // Registration opens the form for input, while the profile view opens it read-only and
        // relabels the buttons for confirming or cancelling an edit.
        if (isInRegistration())
            setEditable(true);
        else
        {
            setEditable(false);
            mNext.setText(android.R.string.ok);
            mSkip.setText(android.R.string.cancel);
        }

        return view;
    }

    @Override
    protected void toggleEditability() {
        mNumber.setEnabled(isEditable());
        mAuth.setEnabled(isEditable());
        mCity.setEnabled(isEditable());
        mIssue.setEnabled(isEditable());
        mExpiry.setEnabled(isEditable());
        mName.setEnabled(isEditable());
        mType.setEnabled(isEditable());
        mCountry.setEnabled(isEditable());

        if (isEditable())
        {
            mNext.setVisibility(View.VISIBLE);
            mSkip.setVisibility(View.VISIBLE);
        }
        else
        {
            mNext.setVisibility(View.GONE);
            mSkip.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the form from the server's user record, but only outside registration and once the
     * view exists. It is called on resume, on becoming visible, after each list arrives and after
     * Skip cancels an edit, so each call discards unsent edits.
     */
    private void reloadContents()
    {
        if (viewIsInitialized && !isInRegistration())
        {
            // Paired with backgroundEnded inside the callback, which runs whether or not a licence
            // is stored.
            getActivityProgressBar().backgroundStarted();
            Application.getInstance().getAccountConnection().getAsyncUser(false, new Application.OnUserFetchedListener() {
                @Override
                public void onUserFetched(UserData userData) {
                    UserData.Licence license = userData.license;

                    if (license != null)
                    {
                        mNumber.setText(license.number);
                        // Authorities are matched by text: the stored value is turned into a
                        // string resource name, so an authority of 3 looks up the string named
                        // auth_3, which is compared case-insensitively with each entry's name;
                        // without a match, or before the list arrives, position 0 is selected.
                        int authPos = 0;
                        for (int i = 0; i < mAuth.getAdapter().getCount(); i++)
                        {
                            LicenceAuthorities.Authority elem = (LicenceAuthorities.Authority) mAuth.getAdapter().getItem(i);
                            if (getString(getResources().getIdentifier("auth_" + license.authority, "string", getActivity().getPackageName())).equalsIgnoreCase(elem.name))
                            {
                                authPos = i;
                                break;
                            }
                        }
                        mAuth.setSelection(authPos);
                        mCity.setText(license.release_city);
                        mIssue.setText(license.release_date);
                        mExpiry.setText(license.valid_until);
                        mName.setText(license.name);
                        // Positions in this array must line up with mType's entries, because the
                        // submit handler sends the code at mType's selected position from the same
                        // array.
                        String[] types = getResources().getStringArray(R.array.encoded_licences_types);

                        // The stored type is compared case-insensitively with the sent type
                        // codes; no match selects position 0.
                        int sel = 0;
                        for (int i = 0; i < types.length; i++)
                            if (types[i].equalsIgnoreCase(license.license_type))
                            {
                                sel = i;
                                break;
                            }
                        mType.setSelection(sel);
                        int countryPos = 0;
                        // Countries are matched by id. Without a match the first position is
                        // selected; once countryList arrives the page is reloaded to match again.
                        for (int i = 0; i < countryList.size(); i++)
                            if (countryList.get(i).id == license.release_state)
                            {
                                countryPos = i;
                                break;
                            }
                        mCountry.setSelection(countryPos);
                    }

                    // Relabels the buttons on every reload, so they read OK and Cancel whenever
                    // the form shows stored data.
                    mSkip.setText(android.R.string.cancel);
                    mNext.setText(android.R.string.ok);

                    getActivityProgressBar().backgroundEnded();

                }
            }, getActivity());
        }
    }

    /**
     * Both lists are requested on every start, and their completion order is not fixed; because
     * each completion reloads the form, whichever arrives last fixes the final spinner selections.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The endpoint URL is the API base string followed by the path string; both requests use
        // GET.
        AsyncTask<LicenceCountries> getCountries = new AsyncTask<LicenceCountries>(getActivityProgressBar(), getActivity().getString(R.string.registration_api_base) + getActivity().getString(R.string.registration_api_license_states), AsyncTask.HTTPMethod.GET, LicenceCountries.class, true) {
            @Override
            protected void doOnPostExecute(LicenceCountries licenceCountries) {
                super.doOnPostExecute(licenceCountries);

                // Replaces any list from an earlier start rather than appending, so restarts do
                // not duplicate entries.
                countryList.clear();
                countryList.addAll(licenceCountries.states);
                ((ArrayAdapter)mCountry.getAdapter()).notifyDataSetChanged();
                // The page may have been dropped by the pager before the list arrived.
                if (isAdded())
                    reloadContents();
            }
        };

        AsyncTask<LicenceAuthorities> getAuthorities = new AsyncTask<LicenceAuthorities>(getActivityProgressBar(), getActivity().getString(R.string.registration_api_base) + getActivity().getString(R.string.registration_api_license_authorities), AsyncTask.HTTPMethod.GET, LicenceAuthorities.class, true) {
            @Override
            protected void doOnPostExecute(LicenceAuthorities licenceAuthorities) {
                super.doOnPostExecute(licenceAuthorities);

                authorityList.clear();
                authorityList.addAll(licenceAuthorities.authorities);
                ((ArrayAdapter)mAuth.getAdapter()).notifyDataSetChanged();
                // The page may have been dropped by the pager before the list arrived.
                if (isAdded())
                    reloadContents();
            }
        };

        getAuthorities.execute();
        getCountries.execute();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser)
            reloadContents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The checks are in place now, so the loaded values count as valid.
        reloadContents();

        mSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In registration Skip passes control to the activity; in the profile view it
                // leaves edit mode and reloads, throwing away any unsent changes.
                if (isInRegistration())
                    getRegistrationActivity().onSkipRegistration();
                else
                {
                    getServiceActivity().toggleEditability(false);
                    reloadContents();
                }
            }
        });
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the form to the add-license endpoint; the response either lists rejected
                // fields or means the licence was stored.
                AsyncTask<RegistrationResponse> create = new AsyncTask<RegistrationResponse>(getActivityProgressBar(), getActivity().getString(R.string.registration_api_base) + getActivity().getString(R.string.registration_api_user_add_license), AsyncTask.HTTPMethod.POST, RegistrationResponse.class, true) {
                    @Override
                    protected void doOnPostExecute(RegistrationResponse registrationResponse) {
                        super.doOnPostExecute(registrationResponse);

                        // Each rejected field name from the server is mapped to its widget; names
                        // not in the switch leave the target null and are ignored.
                        if (registrationResponse.isError())
                        {
                            for (RegistrationResponse.ErrorFiled err : registrationResponse.getErrors())
                            {
                                View target = null;

                                switch (err.getField().toLowerCase())
                                {
                                    case "number":
                                        target = mNumber;
                                        break;
                                    case "name":
                                        target = mName;
                                        break;
                                    case "authority":
                                        target = mAuth;
                                        break;
                                    case "release_date":
                                        target = mIssue;
                                        break;
                                    case "release_state":
                                        target = mCountry;
                                        break;
                                    case "valid_until":
                                        target = mExpiry;
                                        break;
                                    case "licence_type":
                                        target = mType;
                                        break;
                                    case "release_city":
                                        target = mCity;
                                        break;
                                }

                                // Only text fields are cleared, since EditText is a TextView and
                                // Spinner is not, so rejected spinner fields keep their selection.
                                // An emptied date no longer parses and so fails its check.
                                if (target != null && target instanceof TextView)
                                    ((TextView) target).setText("");
                            }
                            // Scrolling to the top before the toast brings the first fields back
                            // into view.
                            mScrollView.scrollTo(0, 0);
                            Toast.makeText(getActivity(), getString(R.string.incomplete_form), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // On success the user is fetched again and the host is told:
                            // registration refreshes the current step, the profile view leaves
                            // edit mode. Each callback checks the host for null because the
                            // fragment may have been detached by then.
                            if (isInRegistration())
                                Application.getInstance().getAccountConnection().getAsyncUser(true, new Application.OnUserFetchedListener() {
                                    @Override
                                    public void onUserFetched(UserData userData) {
                                        OnRegistrationStepEventListener callback = getRegistrationActivity();
                                        if (callback != null)
                                            callback.refreshCurrentStep();
                                    }
                                }, getActivity());
                            else
                                Application.getInstance().getAccountConnection().getAsyncUser(true, new Application.OnUserFetchedListener() {
                                    @Override
                                    public void onUserFetched(UserData userData) {
                                        OnServiceEventListener callback = getServiceActivity();
                                        if (callback != null)
                                            callback.toggleEditability(false);
                                    }
                                }, getActivity());
                        }
                    }
                };
                // Sends the API token plus one parameter per field. Authority and country go as
                // the ids of the selected entries rather than their names, the licence type as the
                // code at mType's position, and dates as their text.
                create.execute(
                        new Param(
                                getString(R.string.registration_api_field_syrinex_api_token),
                                Application.getInstance().getAccountConnection().getApiKey()
                        ),
                        new Param(
                                getString(R.string.registration_api_field_licence_number),
                                mNumber.getText().toString()
                        ),
                        new Param(
                                getString(R.string.registration_api_field_licence_name),
                                mName.getText().toString()
                        ),
                        new Param(
                                getString(R.string.registration_api_field_licence_authority),
                                Integer.toString(((LicenceAuthorities.Authority) mAuth.getSelectedItem()).id)
                        ),
                        new Param(
                                getString(R.string.registration_api_field_licence_release_date),
                                mIssue.getText().toString()
                        ),
                        new Param(
                                getString(R.string.registration_api_field_licence_nation),
                                Integer.toString(((LicenceCountries.Country) mCountry.getSelectedItem()).id)
                        ),
                        new Param(
                                getString(R.string.registration_api_field_licence_valid_until),
                                mExpiry.getText().toString()
                        ),
                        new Param(
                                getString(R.string.registration_api_field_licence_type),
                                getResources().getStringArray(R.array.encoded_licences_types)[mType.getSelectedItemPosition()]
                        ),
                        new Param(
                                getString(R.string.registration_api_field_licence_issue_city),
                                mCity.getText().toString()
                        )
                );
            }
        });
        // Tapping a date field opens a picker instead of relying on typed input; each picker has
        // its own tag in the activity's fragment manager.
        mIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setOnDateSetListener(new DatePickerFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerFragment dialog, int year, int month, int day) {
                        // The picker's month is zero-based, hence the +1: day 5 and month 2 give
                        // text starting 05-03-. The date checks parse this text with date_format,
                        // so that format must read day-month-year with dashes for picked dates to
                        // pass.
                        mIssue.setText(String.format("%02d-%02d-%04d", day, month + 1, year));
                    }
                });
                newFragment.show(getActivity().getSupportFragmentManager(), "issueDatePicker");
            }
        });
        mExpiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setOnDateSetListener(new DatePickerFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerFragment dialog, int year, int month, int day) {
                        mExpiry.setText(String.format("%02d-%02d-%04d", day, month + 1, year));
                    }
                });
                newFragment.show(getActivity().getSupportFragmentManager(), "expiryDatePicker");
            }
        });
    }

    @Override
    public void onPause() {
        // Removing the Next and Skip listeners stops clicks from sending requests while paused;
        // onResume attaches them again.
        super.onPause();

        mNext.setOnClickListener(null);
        mSkip.setOnClickListener(null);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof RegistrationFields && data instanceof Boolean)
            mNext.setEnabled((Boolean) data);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if (menuVisible && isInRegistration()) {
            RegistrationActivity.registerAnalytics("Step", "Third Page");
            Localytics.tagEvent("Third Registration Step");
        }
    }
}

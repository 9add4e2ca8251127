/*
 * Serves as the final registration page: it lists the services the user opted into, lets them
 * enter a friend (redeem) code, and finishes registration when Next is pressed. The owner passes
 * the chosen ids to registerOptedInServices. That method either uses the map the application's
 * services connection already holds, or observes the connection until update() receives one.
 * servicesReceived then filters the map, unlocks the code field when enough services were chosen,
 * and refreshes the adapter. Next posts the code, and onCompletedRegistration runs on success or
 * when the user chooses to go on without a code.
 */
package com.syrinex.activities.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrinex.Application;
import com.syrinex.R;
import com.syrinex.activities.RegistrationActivity;
import com.syrinex.helpersJSON.RegistrationResponse;
import com.syrinex.helpersJSON.ServiceList;
import com.syrinex.utils.AsyncTask;
import com.syrinex.utils.Param;
import com.syrinex.utils.RegistrationFragment;
import com.syrinex.utils.RichLinearLayout;
import com.localytics.android.Localytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class CompletedFragment extends RegistrationFragment
{
    /**
     * Built in onCreateView over the services list below.
     */
    ServicesAdapter servicesAdapter;
    private TextView mNoServices;
    private RichLinearLayout mLinearLayout;
    /**
     * Ids chosen on an earlier page; registerOptedInServices replaces the whole set.
     */
    private Set<Integer> optedInServices               = new HashSet<>();
    /**
     * This is the adapter's backing list, and servicesReceived changes it in place rather than
     * reassigning it, so the adapter always sees the current contents.
     */
    private List<ServiceList.Service> services          = new ArrayList<>();
    private Button    mNext;
    private EditText  mFriendCode;

    @Override
    public void update(Observable observable, Object data)
    {
        // Only a services notification that carries a map is handled; the observer is removed
        // first, so the list is built once each time the observer is added.
        if ((observable instanceof Application.ServicesConnection) && (data instanceof Map))
        {
            Application.getInstance().getServiceConnection().deleteObserver(this);

            servicesReceived(
                Application.getInstance().getServiceConnection().getServices()
            );
        }
    }

    public static CompletedFragment newInstance(boolean inRegistration)
    {
        Bundle args = new Bundle();
        args.putBoolean("in_registration", inRegistration);
        CompletedFragment fragment = new CompletedFragment();
        fragment.setArguments(args);
        // The flag is both stored in the arguments and set directly on the new instance.
        fragment.setInRegistration(inRegistration);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
            R.layout.fragment_syrinex_completed, container, false
        );

        mLinearLayout = (RichLinearLayout) rootView.findViewById(R.id.service_list);
        mNoServices   = (TextView) rootView.findViewById(R.id.service_none);
        mFriendCode   = (EditText) rootView.findViewById(R.id.friend_code);
        mNext         = (Button) rootView.findViewById(R.id.welcome_next);

        servicesAdapter = new ServicesAdapter();
        mLinearLayout.setAdapter(servicesAdapter);

        return rootView;
    }

    @Override
    protected void toggleEditability()
    {
        // This page has no mode outside registration, so any call there throws.
        if (!isInRegistration())
            throw new IllegalStateException("Credential Fragment do not support NON REGISTRATION mode.");
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The Next handler is attached here and removed in onPause, so taps act only while the
        // fragment is resumed.
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Posts the API token and whatever the friend code field holds, which is empty
                // when the field is locked.
                new AsyncTask<RegistrationResponse>(getActivityProgressBar(),
                    getString(R.string.registration_api_base) + getString(R.string.registration_api_user_save_redeem_code),
                    AsyncTask.HTTPMethod.POST,
                    RegistrationResponse.class,
                    false
                )
                {
                    @Override
                    protected void doOnPostExecute(RegistrationResponse response)
                    {
                        super.doOnPostExecute(response);

                        // An error response opens a choice: OK or cancelling clears the code and
                        // stays on the page, while the negative button completes registration
                        // without a code.
                        if (response.isError())
                        {
                            new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.alert_no_friend_code)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        mFriendCode.setText("");
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.proceed_without_friend_code, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        if (!isInRegistration()) throw new IllegalStateException("Credential Fragment do not support NON REGISTRATION mode.");
                                        getRegistrationActivity().onCompletedRegistration();
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(true)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        mFriendCode.setText("");
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                        }
                        else
                        {
                            if (!isInRegistration()) throw new IllegalStateException("Credential Fragment do not support NON REGISTRATION mode.");
                            getRegistrationActivity().onCompletedRegistration();
                        }
                    }
                }.execute(
                    new Param(getString(R.string.registration_api_field_syrinex_api_token), Application.getInstance().getAccountConnection().getApiKey()),
                    new Param(getString(R.string.registration_api_field_redeem_code),         mFriendCode.getText().toString())
                );
            }
        });
    }

    /**
     * Needs the views from onCreateView, so it must not run before the view exists. Example: with
     * opted-in ids {2, 5} and a map holding 1, 2 and 5, the list becomes the services for 2 and 5.
     * If the redeem minimum is 2, the code field is enabled and prefilled with the user's saved
     * code when there is one; otherwise it is disabled and emptied.
     */
    private void servicesReceived(Map<Integer, ServiceList.Service> services)
    {
        this.services.clear();
        for (Map.Entry<Integer, ServiceList.Service> service : services.entrySet())
            if (optedInServices.contains(service.getKey()))
                this.services.add(service.getValue());

        String code = Application.getInstance().getAccountConnection().getUser(getActivity()).user.saved_redeem;
        if (this.services.size() >= getActivity().getResources().getInteger(R.integer.minimum_services_for_redeem))
        {
            mFriendCode.setEnabled(true);
            mFriendCode.setHint(R.string.redeem_hint);

            if (code != null)
                mFriendCode.setText(code);
        }
        else
        {
            mFriendCode.setEnabled(false);
            mFriendCode.setHint(R.string.locked_redeem_hint);
            mFriendCode.getText().clear();
        }

        if (this.services.isEmpty() || this.services.size() == 0)
            mNoServices.setVisibility(View.VISIBLE);
        else
            mNoServices.setVisibility(View.GONE);

        // Refreshes the rows from the list rebuilt above.
        servicesAdapter.notifyDataSetChanged();

        // Ends the background state started in registerOptedInServices.
        getActivityProgressBar().backgroundEnded();
    }

    public void registerOptedInServices(Set<Integer> services)
    {
        this.optedInServices = services;

        // Paired with backgroundEnded() at the end of servicesReceived, which runs either right
        // below or later from update().
        getActivityProgressBar().backgroundStarted();

        Application.ServicesConnection sc = Application.getInstance().getServiceConnection();

        // The observer is added before the map is read, so services arriving after the check still
        // reach update(); when the map is already present, the observer is removed and the list is
        // built at once.
        sc.addObserver(this);

        Map<Integer, ServiceList.Service> serviceList = sc.getServices();

        if (serviceList != null)
        {
            sc.deleteObserver(this);
            servicesReceived(serviceList);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        mNext.setOnClickListener(null);
    }

    @Override
    public void setMenuVisibility(final boolean visible)
    {
        super.setMenuVisibility(visible);

        // Analytics for this step are tagged only when the page becomes visible during
        // registration.
        if (visible && isInRegistration())
        {
            RegistrationActivity.registerAnalytics("Step", "Fifth Page");
            Localytics.tagEvent("Fifth Registration Step");
        }
    }

    private class ServicesAdapter extends ArrayAdapter<ServiceList.Service>
    {
        /**
         * Wraps the services field itself, so the changes made by servicesReceived appear after
         * notifyDataSetChanged().
         */
        public ServicesAdapter()
        {
            super(getActivity(), R.layout.row_registration_service, services);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;

            // Reuses a recycled row when one is given.
            if (v == null)
                v = LayoutInflater.from(getContext()).inflate(R.layout.row_registration_service, null);

            ServiceList.Service p = getItem(position);

            if (p == null)
                return v;

            ImageView img = (ImageView) v.findViewById(R.id.icon_label);
            TextView txt = (TextView) v.findViewById(R.id.text_label);
            CheckBox chk = (CheckBox) v.findViewById(R.id.checkbox);

            if (img != null)
            {
                // Builds a drawable name from the service name: it is lowercased, non-word
                // characters are removed and "_logo" is appended, so "My Service!" looks up
                // myservice_logo. getIdentifier gives 0 when no drawable has that name, and the
                // code then falls back to book_done.
                int resourceID = getActivity().getResources().getIdentifier(p.getName().toLowerCase().replaceAll("\\W", "") + "_logo", "drawable", getActivity().getPackageName());

                if (resourceID == 0)
                    resourceID = R.drawable.book_done;

                img.setImageDrawable(getActivity().getResources().getDrawable(resourceID));
            }

            // The service text is rendered as HTML.
            if (txt != null)
                txt.setText(Html.fromHtml(p.getText()));

            // The row layout's checkbox is hidden in this list, which only displays the chosen
            // services.
            if (chk != null)
                chk.setVisibility(View.GONE);

            return v;
        }
    }
}

/*
 * Displays the signed-in account (username, email, masked shared password, PIN and redeem codes)
 * above one row per registerable service, each row showing registration status, an optional login
 * button and the stored service password. refreshContents fetches the user asynchronously and
 * reads the service map from the services connection, observing that connection until the map
 * arrives. servicesReceived then refills the services list that the adapter shares. Each row
 * caches its fetched status on its AllServiceInfo, so setting that status to null and notifying
 * the adapter forces a refetch. Terms acceptance and info changes come back from dialogs through
 * onTermsDialogDismiss and onDataChanged.
 */
package com.syrinex.activities.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrinex.Application;
import com.syrinex.R;
import com.syrinex.connection.LoginInterface;
import com.syrinex.helpersJSON.AllServiceInfo;
import com.syrinex.helpersJSON.ServiceInformation;
import com.syrinex.helpersJSON.ServiceList;
import com.syrinex.helpersJSON.ServiceRegistrationResponse;
import com.syrinex.helpersJSON.ServiceStatusResponse;
import com.syrinex.helpersJSON.UserData;
import com.syrinex.utils.AsyncTask;
import com.syrinex.utils.Param;
import com.syrinex.utils.ProgressBar;
import com.syrinex.utils.RegistrationFragment;
import com.syrinex.utils.RichLinearLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

public class ServiceFragment extends RegistrationFragment implements TermsDialogFragment.OnTermsDialogDismissListener, ChangeInfoFragment.OnDataChangedListener {

    /**
     * Whether mPassword shows the account password in clear text. The show-password button flips
     * it, and every user fetch resets it to false through togglePassword(false).
     */
    private boolean isPasswordVisible = false;

    private TextView mUsername;
    private TextView mEmail;
    private TextView mPassword;
    private TextView mPin;
    private TextView mFriendCode;

    /**
     * The redeem code the user entered. Both it and its label show the same explanatory toast when
     * tapped.
     */
    private TextView mUsedFriendCode;
    private TextView mUsedFriendCodeLabel;

    private Button mLogout;
    private ImageButton mShowPassword;
    private ImageButton mChangePassword;


    private Button mShareButton;

    /**
     * Row holding the user's own friend code. Its background colour tells whether the code still
     * has uses left, has none left, or does not exist.
     */
    private LinearLayout mFriendCodeLine;

    /**
     * Receives its rows from the adapter through setAdapter in onCreateView.
     */
    private RichLinearLayout mServiceList;
    /**
     * Created in onCreateView over the very same list object as the services field, so edits to
     * that field become visible once notifyDataSetChanged is called.
     */
    private ServicesAdapter adapter;

    /**
     * True only between onCreateView and onDestroyView. refreshContents checks it so that it only
     * touches widget fields that are bound, since setUserVisibleHint and onResume may be called
     * when no view exists.
     */
    private boolean isViewInitialized = false;

    /**
     * One entry per registerable service, in the iteration order of the map from the services
     * connection. The list is cleared and refilled but never replaced, because the adapter holds a
     * reference to this exact list.
     */
    private List<AllServiceInfo> services = new ArrayList<>();

    /**
     * Builds one row per AllServiceInfo. A row whose item has a cached status is drawn right away.
     * When the status is null the row asks the services connection and fills itself in the
     * callback, so a null status is the signal to fetch.
     */
    private class ServicesAdapter extends ArrayAdapter<AllServiceInfo> {

        /**
         * Hands the list to ArrayAdapter by reference, so the adapter reads items straight from
         * the fragment's list. The fragment's activity must be attached when this runs.
         */
        public ServicesAdapter(List<AllServiceInfo> services) {
            super(ServiceFragment.this.getActivity(), R.layout.row_service, services);
        }


        /**
         * Returns the row for position, reusing convertView when one is given. The row is drawn
         * either at once from the cached status or later by the async callbacks below, which keep
         * references to this row's views. Each of the three callbacks ends the row's progress
         * count.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Rows are recycled, so a reused view still carries visibility, text and listeners
            // from another item. This is why showService and showServiceNotFound set every control
            // they use instead of relying on layout defaults.
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.row_service, null);
            }

            final AllServiceInfo p = getItem(position);

            if (p != null) {

                // A per-row progress object built on this row's wait_overlay view. It is separate
                // from the activity-wide bar that the fragment uses.
                final ProgressBar wait = new ProgressBar(v.findViewById(R.id.wait_overlay));

                ImageView icon = (ImageView) v.findViewById(R.id.icon);
                final TextView name = (TextView) v.findViewById(R.id.name);
                final ImageButton edit = (ImageButton) v.findViewById(R.id.edit_button);
                final Button login = (Button) v.findViewById(R.id.login);
                final Button register = (Button) v.findViewById(R.id.register);

                final LinearLayout serviceErrorLine = (LinearLayout) v.findViewById(R.id.service_error);
                final View serviceErrorLineSeparator = v.findViewById(R.id.horiz_sep_3);

                final TextView error = (TextView) v.findViewById(R.id.error);
                final ImageView errorIcon = (ImageView) v.findViewById(R.id.cancel_button);

                final LinearLayout servicePasswordLine = (LinearLayout) v.findViewById(R.id.service_password);
                final View servicePasswordLineSeparator = v.findViewById(R.id.horiz_sep_4);

                final TextView password = (TextView) v.findViewById(R.id.password);
                final ImageButton passwordShow = (ImageButton) v.findViewById(R.id.show_button);

                if (icon != null) {
                    // Looks up a drawable named after the service: the name is lowercased,
                    // non-word characters are removed and '_logo' is appended. For example, 'My
                    // Service!' becomes 'myservice_logo'. getIdentifier returns 0 when there is no
                    // such drawable, and that selects the fallback below.
                    int id = ServiceFragment.this.getResources().getIdentifier(
                            p.service.getName().toLowerCase().replaceAll("\\W", "") + "_logo",
                            "drawable", ServiceFragment.this.getActivity().getPackageName());
                    if (id == 0) {
                        id = R.drawable.andale_selector;
                    }
                    icon.setImageDrawable(ServiceFragment.this.getResources().getDrawable(id));
                }

                if (name != null) {
                    name.setText(p.service.getName());
                }

                // With a cached status, the row draws without a new request. This covers statuses
                // cached from an earlier fetch in this adapter and responses cached as not found.
                if (p.getServiceInformation() != null) {
                    final ServiceStatusResponse serviceStatusResponse = p.getServiceInformation();
                    // A found status carries ServiceInformation, which is rendered in detail. Any
                    // other status leads to the register-offering layout.
                    if (serviceStatusResponse.isFound()) {
                        showService(p, edit, login, register, serviceErrorLine, serviceErrorLineSeparator, error,
                                errorIcon, servicePasswordLine, servicePasswordLineSeparator, password, passwordShow,
                                serviceStatusResponse, wait);
                    } else { // not found
                        showServiceNotFound(p, edit, login, register, serviceErrorLine, serviceErrorLineSeparator, error,
                                errorIcon, servicePasswordLine, servicePasswordLineSeparator, password, passwordShow);
                    }
                } else {
                    // No cached status yet. The status is fetched asynchronously with the second
                    // argument false, and it is stored on the item when the callback reports found
                    // or not found. The item is therefore not fetched again on later draws.
                    Application.getInstance().getServiceConnection().getAsyncServiceInfo(p.id, false, new Application.OnServiceInfoFetchedListener() {
                        @Override
                        public void onServiceInfoFetched(int id, ServiceInformation serviceInformation) {
                            // Caching on the item here is what makes the cached branch above apply
                            // to this item on later getView calls.
                            p.setServiceInformation(new ServiceStatusResponse(serviceInformation));
                            showService(p, edit, login, register, serviceErrorLine, serviceErrorLineSeparator, error,
                                    errorIcon, servicePasswordLine, servicePasswordLineSeparator, password, passwordShow,
                                    p.getServiceInformation(), wait);
                            wait.backgroundEnded();
                        }

                        @Override
                        public void onServiceInfoNotFound(int id) {
                            // Caches a response built from null. The item is then not requested
                            // again when rows are redrawn.
                            p.setServiceInformation(new ServiceStatusResponse(null));
                            showServiceNotFound(p, edit, login, register, serviceErrorLine, serviceErrorLineSeparator, error,
                                    errorIcon, servicePasswordLine, servicePasswordLineSeparator, password, passwordShow);
                            wait.backgroundEnded();
                        }

                        @Override
                        public void onServiceInfoError() {
                            // A failed fetch caches nothing. It ends the row count and leaves this
                            // screen: the main view is opened and the hosting activity is
                            // finished.
                            wait.backgroundEnded();
                            Application.getInstance().openMainView();
                            ServiceFragment.this.getActivity().finish();
                        }
                    }, getActivity());
                }
            }


            return v;
        }

        /**
         * Sets up a row for a service that has a status. The edit button starts hidden and is
         * enabled only for errors the user can correct. The login button depends on
         * LOGIN_SERVICES, and the register button and status line depend on registration_status. A
         * second async request fills the password line with the stored login info.
         */
        private void showService(final AllServiceInfo element, ImageButton edit, Button login, Button register,
                                 LinearLayout serviceErrorLine, View serviceErrorLineSeparator, TextView error, ImageView errorIcon,
                                 LinearLayout servicePasswordLine, View servicePasswordLineSeparator, TextView password, ImageButton passwordShow,
                                 ServiceStatusResponse serviceStatusResponse, ProgressBar wait) {

            final ServiceInformation serviceInfo = serviceStatusResponse.getServiceInformation();

            // Reset first, because a recycled row may come from an item whose error case enabled
            // editing.
            edit.setVisibility(View.INVISIBLE);
            edit.setEnabled(false);
            edit.setOnClickListener(null);

            boolean loggedin = false;

            // Only services with a LoginInterface registered under their name in LOGIN_SERVICES
            // get a login/logout button. loggedin then decides below whether the register button
            // is shown.
            if (Application.LOGIN_SERVICES.containsKey(element.service.getName())) {
                login.setVisibility(View.VISIBLE);
                final LoginInterface loginInterface = Application.LOGIN_SERVICES.get(element.service.getName());
                login.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Login state is read again at click time, not taken from when the row was
                        // drawn, so the action matches the current state.
                        if (!loginInterface.isLoggedIn(ServiceFragment.this.getActivity())) {
                            // Blocks further taps before opening the login page. The button itself
                            // is passed to openLoginInPage.
                            login.setClickable(false);
                            loginInterface.openLoginInPage(ServiceFragment.this.getActivity(), login);
                        } else {
                            loginInterface.logout(ServiceFragment.this.getActivity());
                            // After logout only the button label changes. The row is not redrawn,
                            // so the register button keeps its state until the next redraw.
                            login.setText(R.string.login);
                        }
                    }
                });

                // The initial label follows the current login state, and the same state sets
                // loggedin for the register logic below.
                if (loginInterface.isLoggedIn(ServiceFragment.this.getActivity())) {
                    loggedin = true;
                    login.setText(R.string.logout);
                } else {
                    loggedin = false;
                    login.setText(R.string.login);
                }
            } else {
                login.setVisibility(View.GONE);
                login.setEnabled(false);
                login.setOnClickListener(null);
            }

            // The register button shows a disabled status label only while the user is not logged
            // in through LOGIN_SERVICES and the status is not DONE, compared ignoring case. For
            // example, status CANCELED while logged out gives a visible, disabled 'canceled'
            // button, ERROR hides it, and any status the switch does not list, such as WAIT_STEP,
            // shows 'ongoing'.
            if (!loggedin && !serviceInfo.registration_status.equalsIgnoreCase("DONE")) {
                register.setEnabled(false);
                register.setOnClickListener(null);
                switch (serviceInfo.registration_status) {
                    case "CANCELED":
                        register.setVisibility(View.VISIBLE);
                        register.setText(R.string.canceled);
                        break;
                    case "ERROR":
                        register.setVisibility(View.GONE);
                        register.setText("");
                        break;
                    case "DONE":
                        register.setVisibility(View.GONE);
                        register.setText("");
                        break;
                    default:
                        register.setVisibility(View.VISIBLE);
                        register.setText(R.string.ongoing);
                }
            } else {
                // When the user is logged in or registration is DONE, the register button is
                // removed from the layout and has no action.
                register.setVisibility(View.GONE);
                register.setText("");
                register.setEnabled(false);
                register.setOnClickListener(null);
            }

            // Picks the status line text and icon from registration_status, matched exactly by the
            // string switch. Statuses the switch does not list take the default case, which hides
            // the line and its separator.
            switch (serviceInfo.registration_status) {
                case "PRE_START":
                    serviceErrorLine.setVisibility(View.VISIBLE);
                    serviceErrorLineSeparator.setVisibility(View.VISIBLE);
                    errorIcon.setVisibility(View.VISIBLE);
                    error.setText(R.string.registration_status_pre_start_generic);
                    break;
                case "WAIT_START":
                    serviceErrorLine.setVisibility(View.VISIBLE);
                    serviceErrorLineSeparator.setVisibility(View.VISIBLE);
                    errorIcon.setVisibility(View.VISIBLE);
                    error.setText(R.string.registration_status_start_generic);
                    break;
                case "WAIT_FINAL":
                    serviceErrorLine.setVisibility(View.VISIBLE);
                    serviceErrorLineSeparator.setVisibility(View.VISIBLE);
                    errorIcon.setVisibility(View.VISIBLE);
                    errorIcon.setImageResource(R.drawable.icon_wait_general);
                    error.setText(R.string.registration_status_wait_final);
                    break;
                case "CANCELED":
                    serviceErrorLine.setVisibility(View.VISIBLE);
                    serviceErrorLineSeparator.setVisibility(View.VISIBLE);
                    errorIcon.setVisibility(View.VISIBLE);
                    errorIcon.setImageResource(R.drawable.icon_error_general);
                    error.setText(R.string.registration_canceled);
                    break;
                case "DONE":
                    serviceErrorLine.setVisibility(View.VISIBLE);
                    serviceErrorLineSeparator.setVisibility(View.VISIBLE);
                    errorIcon.setVisibility(View.VISIBLE);
                    errorIcon.setImageResource(R.drawable.button_ok_on);
                    error.setText(R.string.registration_successful);
                    break;
                case "WAIT_STEP":
                    serviceErrorLine.setVisibility(View.VISIBLE);
                    serviceErrorLineSeparator.setVisibility(View.VISIBLE);
                    errorIcon.setVisibility(View.VISIBLE);
                    errorIcon.setImageResource(R.drawable.icon_wait_general);
                    // substatus refines WAIT_STEP. A null or unknown substatus falls back to the
                    // generic next-step text, and WAIT_MAIL is the only case that also swaps the
                    // icon.
                    if (serviceInfo.substatus == null) {
                        error.setText(R.string.registration_status_next_generic);
                    } else {
                        switch (serviceInfo.substatus) {
                            case "WAIT_MAIL":
                                errorIcon.setImageResource(R.drawable.icon_wait_mail);
                                error.setText(R.string.registration_status_next_mail);
                                break;
                            case "WAIT_LICENSE":
                                error.setText(R.string.registration_status_next_license);
                                break;
                            case "WAIT_CC":
                                error.setText(R.string.registration_status_next_cc);
                                break;
                            case "WAIT_SMS":
                                error.setText(R.string.registration_status_next_sms);
                                break;
                            case "WAIT_PROFILE":
                                error.setText(R.string.registration_status_next_profile);
                                break;
                            default:
                                error.setText(R.string.registration_status_next_generic);
                                break;
                        }
                    }
                    break;
                case "FORCE_CHECK":
                    serviceErrorLine.setVisibility(View.VISIBLE);
                    serviceErrorLineSeparator.setVisibility(View.VISIBLE);
                    errorIcon.setVisibility(View.VISIBLE);
                    error.setText(R.string.registration_status_check_generic);
                    break;
                case "ERROR":
                    serviceErrorLine.setVisibility(View.VISIBLE);
                    serviceErrorLineSeparator.setVisibility(View.VISIBLE);
                    errorIcon.setVisibility(View.VISIBLE);
                    errorIcon.setImageResource(R.drawable.icon_error_general);
                    // error is matched against exact server strings. Only the duplicate username,
                    // email and mobile-number cases enable the edit button. It opens
                    // ChangeInfoFragment for this service with this fragment as target, whose
                    // OnDataChangedListener is onDataChanged. Duplicate license and
                    // security-number cases only show text.
                    if (serviceInfo.error == null) {
                        error.setText(R.string.registration_status_error_generic);
                    } else {
                        switch (serviceInfo.error) {
                            case "Pre-existing user":
                                error.setText(R.string.registration_status_error_username);
                                edit.setVisibility(View.VISIBLE);
                                edit.setEnabled(true);
                                edit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ChangeInfoFragment f = ChangeInfoFragment.newInstance(element.id);
                                        f.setTargetFragment(ServiceFragment.this, 0);
                                        // The dialog tag includes the service id, so dialogs for
                                        // different services get distinct tags.
                                        f.show(getFragmentManager(), "change_info_" + element.id);
                                    }
                                });
                                break;
                            case "Pre-existing email":
                                error.setText(R.string.registration_status_error_mail);
                                edit.setVisibility(View.VISIBLE);
                                edit.setEnabled(true);
                                edit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ChangeInfoFragment f = ChangeInfoFragment.newInstance(element.id);
                                        f.setTargetFragment(ServiceFragment.this, 0);
                                        f.show(getFragmentManager(), "change_info_" + element.id);
                                    }
                                });
                                break;
                            case "Pre-existing mobile number":
                                error.setText(R.string.registration_status_error_mobile);
                                edit.setVisibility(View.VISIBLE);
                                edit.setEnabled(true);
                                edit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ChangeInfoFragment f = ChangeInfoFragment.newInstance(element.id);
                                        f.setTargetFragment(ServiceFragment.this, 0);
                                        f.show(getFragmentManager(), "change_info_" + element.id);
                                    }
                                });
                                break;
                            case "Pre-existing license":
                                error.setText(R.string.registration_status_error_license);
                                break;
                            case "Pre-existing security number":
                                error.setText(R.string.registration_status_error_ssn);
                                break;
                            default:
                                error.setText(R.string.registration_status_error_generic);
                                break;
                        }
                    }
                    break;
                default:
                    serviceErrorLine.setVisibility(View.GONE);
                    serviceErrorLineSeparator.setVisibility(View.GONE);
                    break;
            }

            // Raises the row count before the login-info request. Each of the three callbacks
            // below lowers it once.
            wait.backgroundStarted();
            // Fetches the stored username and password for this service. This request is made on
            // every showService call, unlike the status, whose cache getView checks first.
            Application.getInstance().getServiceConnection().getAsyncServiceLoginInfo(element.id, false, new Application.OnServiceLoginInfoFetchedListener() {
                @Override
                public void onServiceLoginInfoFetched(int id, Application.ServicesConnection.ServiceLoginInfo serviceLoginInfo) {
                    element.setServiceLoginInfo(serviceLoginInfo);
                    servicePasswordLine.setVisibility(View.VISIBLE);
                    servicePasswordLineSeparator.setVisibility(View.VISIBLE);

                    final String psw = serviceLoginInfo.password;
                    // Masks the password by replacing each character with a bullet (U+2022). A
                    // 6-character password shows as 6 bullets, so only the length is visible.
                    password.setText(psw.replaceAll(".", "\u2022"));

                    passwordShow.setEnabled(true);
                    passwordShow.setOnClickListener(new View.OnClickListener() {
                        // Visibility flag for this listener, starting hidden to match the masked
                        // text set above. Each click shows the other form and flips the flag, and
                        // each fetch installs a new listener that starts hidden again.
                        private boolean shown = false;

                        @Override
                        public void onClick(View v) {
                            if (shown) {
                                password.setText(psw.replaceAll(".", "\u2022"));
                            } else {
                                password.setText(psw);
                            }
                            shown = !shown;
                        }
                    });

                    wait.backgroundEnded();
                }

                @Override
                public void onServiceLoginInfoNotFound(int id) {
                    // With no stored login info, the password line is hidden and the show button
                    // loses its listener. The error callback below does the same.
                    element.setServiceLoginInfo(null);
                    servicePasswordLine.setVisibility(View.GONE);
                    servicePasswordLineSeparator.setVisibility(View.GONE);
                    passwordShow.setEnabled(true);
                    passwordShow.setOnClickListener(null);
                    wait.backgroundEnded();
                }

                @Override
                public void onServiceLoginError() {
                    element.setServiceLoginInfo(null);
                    servicePasswordLine.setVisibility(View.GONE);
                    servicePasswordLineSeparator.setVisibility(View.GONE);
                    passwordShow.setEnabled(true);
                    passwordShow.setOnClickListener(null);
                    wait.backgroundEnded();
                }
            }, getActivity());
        }

        /**
         * Sets up a row for a service whose status was not found. It offers registration through
         * the terms dialog and hides the status and password lines. When the service info has a
         * service type, the edit button becomes an info button that toasts fee and offer details.
         */
        private void showServiceNotFound(final AllServiceInfo element, ImageButton edit, Button login, Button register,
                                         LinearLayout serviceErrorLine, View serviceErrorLineSeparator, TextView error, ImageView errorIcon,
                                         LinearLayout servicePasswordLine, View servicePasswordLineSeparator, TextView password, ImageButton passwordShow) {
            edit.setVisibility(View.INVISIBLE);
            edit.setEnabled(false);
            edit.setOnClickListener(null);

            if (Application.LOGIN_SERVICES.containsKey(element.service.getName())) {
                login.setVisibility(View.VISIBLE);
                final LoginInterface loginInterface = Application.LOGIN_SERVICES.get(element.service.getName());
                login.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!loginInterface.isLoggedIn(ServiceFragment.this.getActivity())) {
                            login.setClickable(false);
                            loginInterface.openLoginInPage(ServiceFragment.this.getActivity(), login);
                        } else {
                            loginInterface.logout(ServiceFragment.this.getActivity());
                            login.setText(R.string.login);
                        }
                    }
                });

                if (loginInterface.isLoggedIn(ServiceFragment.this.getActivity())) {
                    login.setText(R.string.logout);
                } else {
                    login.setText(R.string.login);
                }
            } else {
                // Here the login button is made INVISIBLE, so it keeps its space, whereas
                // showService uses GONE.
                login.setVisibility(View.INVISIBLE);
                login.setEnabled(false);
                login.setOnClickListener(null);
            }

            // Requires both info and a service type, because the info message starts with the
            // type.
            if (element.service.getInfo() != null && element.service.getInfo().getServiceType() != null) {
                edit.setVisibility(View.VISIBLE);
                edit.setEnabled(true);
                edit.setBackgroundResource(R.drawable.icon_info);

                // LayoutParams width is given in pixels, so 100 sets the button to 100 pixels
                // wide.
                ViewGroup.LayoutParams params = edit.getLayoutParams();
                params.width = 100;

                edit.setLayoutParams(params);

                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the message in parts: the type; then the standard fee when it is
                        // not 0; then, if there is an offer, the offer fee (or the free text when
                        // it is 0); then a bonus line when a bonus type exists. For example, an
                        // offer with fee 0 and no bonus type adds only the free-offer string after
                        // the type and standard fee.
                        StringBuilder infoMsg = new StringBuilder();
                        try {
                            infoMsg.append(element.service.getInfo().getServiceType());

                            if (element.service.getInfo().getStandardSubscriptionFee() != 0) {
                                infoMsg.append(getString(R.string.standard_sub_fee,
                                        element.service.getInfo().getStandardSubscriptionFee()));
                            }

                            if (element.service.getOffer() != null) {
                                if (element.service.getOffer().getSubscriptionFee() == 0) {
                                    infoMsg.append(getString(R.string.offer_sub_fee_free));
                                } else {
                                    infoMsg.append(getString(R.string.offer_sub_fee, element.service.getOffer().getSubscriptionFee()));
                                }
                                if (element.service.getOffer().getBonusType() != null) {
                                    infoMsg.append(getString(R.string.offer_bonus,
                                            element.service.getOffer().getBonusValue(),
                                            element.service.getOffer().getBonusType()));
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while reading info or formatting strings is logged,
                            // and the text built so far is still shown below.
                            Log.e("Service Msg Err", e.getMessage());
                        }
                        // An empty message shows no toast.
                        if (infoMsg.toString().length() > 0) {
                            Toast.makeText(getActivity(), infoMsg.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }

            // Register always opens TermsDialogFragment for this service, with this fragment as
            // target. Its result comes back through onTermsDialogDismiss.
            register.setVisibility(View.VISIBLE);
            register.setText(R.string.register);
            register.setEnabled(true);
            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TermsDialogFragment fragment = TermsDialogFragment.newInstance(element.service);
                    fragment.setTargetFragment(ServiceFragment.this, 0);
                    // The tag drops non-word characters from the name; for example, 'My Service!'
                    // gives 'terms_and_conditions_MyService'.
                    fragment.show(ServiceFragment.this.getFragmentManager(), "terms_and_conditions_" + element.service.getName().replaceAll("\\W", ""));
                }
            });

            serviceErrorLine.setVisibility(View.GONE);
            serviceErrorLineSeparator.setVisibility(View.GONE);
            servicePasswordLine.setVisibility(View.GONE);
            servicePasswordLineSeparator.setVisibility(View.GONE);
            // Enabled but without a listener, so tapping it does nothing.
            passwordShow.setEnabled(true);
            passwordShow.setOnClickListener(null);
        }
    }

    /**
     * Stores the flag in the arguments, which onCreateView reads back after the fragment is
     * recreated, and also on the instance directly.
     */
    public static ServiceFragment newInstance(boolean inRegistration) {
        Bundle args = new Bundle();
        args.putBoolean("in_registration", inRegistration);
        ServiceFragment fragment = new ServiceFragment();
        fragment.setArguments(args);
        fragment.setInRegistration(inRegistration);
        return fragment;
    }

    /**
     * On acceptance, sends a registration request for each service whose name matches serviceName
     * ignoring case. The request carries the API token, the service id and, if one is saved, the
     * shared registration password. On success it stores the returned password as login info,
     * clears the matching item's status so getView fetches it again, and redraws. The activity
     * count is raised once before the loop and lowered in each response.
     */
    @Override
    public void onTermsDialogDismiss(final String serviceName, boolean accept) {
        if (accept) {
            getActivityProgressBar().backgroundStarted();
            for (final AllServiceInfo s : services) {
                if (s.service.getName().equalsIgnoreCase(serviceName)) {

                    // prepare parameters
                    List<Param> params = new LinkedList<>();
                    params.add(new Param(getActivity().getString(R.string.registration_api_field_syrinex_api_token),
                            Application.getInstance().getAccountConnection().getApiKey()));
                    params.add(new Param(getActivity().getString(R.string.registration_api_field_service),
                            Integer.toString(s.id)));

                    // The password parameter is optional and is added only when the preference key
                    // exists.
                    SharedPreferences registrationData =
                            Application.getInstance().getSharedPreferences(Application.PREF_REGISTRATION, Context.MODE_PRIVATE);
                    if (registrationData.contains(Application.PREF_REGISTRATION_SHARED_PASSWORD)) {
                        params.add(new Param(getActivity().getString(R.string.registration_api_field_password),
                                registrationData.getString(Application.PREF_REGISTRATION_SHARED_PASSWORD, "")));
                    }
                    // Sends a POST to registration_api_base followed by
                    // registration_api_service_register. The response is parsed into
                    // ServiceRegistrationResponse and handled on doOnPostExecute.
                    new AsyncTask<ServiceRegistrationResponse>(getActivity(),
                            getActivity().getString(R.string.registration_api_base) + getActivity().getString(R.string.registration_api_service_register),
                            AsyncTask.HTTPMethod.POST, ServiceRegistrationResponse.class) {
                        @Override
                        protected void doOnPostExecute(ServiceRegistrationResponse result) {
                            super.doOnPostExecute(result);
                            if (!result.isError()) {
                                // Looks up the id by name through the connection and saves it with
                                // the username of the account's user and the password returned by
                                // the server. The last argument is false.
                                Application.getInstance().getServiceConnection().setServiceLoginInfo(
                                        Application.getInstance().getServiceConnection().getServiceId(serviceName),
                                        Application.getInstance().getAccountConnection().getUser(getActivity()).user.username,
                                        result.password,
                                        false);
                                // Clears only the first matching item. A null status makes getView
                                // fetch that row again when notifyDataSetChanged redraws it.
                                for (int i = 0; i < services.size(); i++) {
                                    if (services.get(i).service.getName().equalsIgnoreCase(serviceName)) {
                                        services.get(i).setServiceInformation(null);
                                        break;
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                Log.e("REGISTRATION", "Error for service " + s.service.getName() + ": " + result.error);
                            }
                            getActivityProgressBar().backgroundEnded();
                        }
                    }.execute(params.toArray(new Param[params.size()]));
                }
            }
        }
    }

    /**
     * Called after ChangeInfoFragment changes data for serviceId. It drops that item's cached
     * status and login info and redraws. It then invalidates the connection's service info and
     * reloads the whole list through onInvalidate.
     */
    @Override
    public void onDataChanged(int serviceId) {
        getActivityProgressBar().backgroundStarted();
        for (AllServiceInfo s : services) {
            if (s.id == serviceId) {
                s.setServiceInformation(null);
                s.setServiceLoginInfo(null);
                adapter.notifyDataSetChanged();
                getActivityProgressBar().backgroundEnded();
            }
        }
        Application.getInstance().getServiceConnection().invalidateServiceInfo();
        onInvalidate();
    }

    /**
     * Empties the shared list, then reloads it through refreshContents, which refills it once the
     * service map is available.
     */
    public void onInvalidate() {
        services.clear();
        refreshContents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restores the flag from the arguments, which survive fragment recreation, unlike the
        // value set directly in newInstance.
        setInRegistration(getArguments().getBoolean("in_registration"));
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_services, container, false);

        // bind top.
        mLogout = (Button) rootView.findViewById(R.id.button_logout);

        // bind basic informations.
        mUsername = (TextView) rootView.findViewById(R.id.username);
        mEmail = (TextView) rootView.findViewById(R.id.email);
        mPassword = (TextView) rootView.findViewById(R.id.password);
        mShowPassword = (ImageButton) rootView.findViewById(R.id.show_password);
        mChangePassword = (ImageButton) rootView.findViewById(R.id.change_password);
        mPin = (TextView) rootView.findViewById(R.id.pin);

        mUsedFriendCode = (TextView) rootView.findViewById(R.id.used_redeem_code);
        mUsedFriendCodeLabel = (TextView) rootView.findViewById(R.id.used_redeem_code_label);
        mUsedFriendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), R.string.used_redeem_code_text, Toast.LENGTH_LONG).show();
            }
        });
        mUsedFriendCodeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), R.string.used_redeem_code_text, Toast.LENGTH_LONG).show();
            }
        });

        // A long press copies the PIN currently shown to the clipboard under the label 'PIN'.
        // Returning true consumes the long press so no click follows.
        mPin.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboardManager =
                        (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

                ClipData clip = ClipData.newPlainText("PIN", mPin.getText());

                clipboardManager.setPrimaryClip(clip);

                Toast.makeText(getActivity(), R.string.pin_copied, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        mFriendCodeLine = (LinearLayout) rootView.findViewById(R.id.friend_code_line);
        mFriendCode = (TextView) rootView.findViewById(R.id.friend);

        mShareButton = (Button) rootView.findViewById(R.id.share_button);

        // Each tap flips between clear and masked through togglePassword.
        mShowPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePassword(!isPasswordVisible);
            }
        });

        // Opens ChangePasswordFragment with this fragment as its target fragment.
        mChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordFragment f = ChangePasswordFragment.newInstance();
                f.setTargetFragment(ServiceFragment.this, 0);
                f.show(getFragmentManager(), "change_psw_dialog");
            }
        });

        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share text is the share message, a newline, then the code currently
                // displayed. refreshContents disables this button when there is no code or no uses
                // are left.
                String shareBody = getString(R.string.friendcode_share_message) + "\n" + mFriendCode.getText().toString();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.sharing_chooser_title)));
            }
        });

        mServiceList = (RichLinearLayout) rootView.findViewById(R.id.service_list);

        // The adapter shares the services field. servicesReceived fills that field, and
        // notifyDataSetChanged redraws the rows.
        adapter = new ServicesAdapter(services);
        mServiceList.setAdapter(adapter);

        // Set before refreshContents so that the first refresh is not skipped.
        isViewInitialized = true;
        refreshContents();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops later refreshes from touching the widgets of the destroyed view.
        isViewInitialized = false;
    }

    @Override
    protected void toggleEditability() {
        // The base-class editability toggle is not supported here and throws if called.
        throw new IllegalStateException("ServiceFragment do not support general editability.");
    }

    /**
     * Reloads when the fragment becomes visible to the user. refreshContents does nothing if the
     * view has not been created yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            refreshContents();
        }
    }

    /**
     * Reads the shared registration password from preferences on each call instead of keeping it.
     * It shows the password in clear or masked with one bullet per character. With no saved value,
     * it shows an empty string either way.
     */
    private void togglePassword(boolean show) {
        isPasswordVisible = show;
        SharedPreferences preferences = Application.getInstance().getSharedPreferences(Application.PREF_REGISTRATION, Context.MODE_PRIVATE);
        String password = preferences.getString(Application.PREF_REGISTRATION_SHARED_PASSWORD, "");
        if (isPasswordVisible) {
            mPassword.setText(password);
        } else {
            mPassword.setText(password.replaceAll(".", "\u2022"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The logout listener is attached in onStart. Pressing it during registration throws;
        // otherwise the hosting service activity handles logout.
        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isInRegistration()) {
                    throw new IllegalStateException("ServiceFragment do not support " +
                            "[IN REGISTRATION].");
                } else {
                    ServiceFragment.this.getServiceActivity().onLogout();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the account and the service list on every resume.
        refreshContents();
    }

    /**
     * Does nothing until onCreateView has bound the widgets, and nothing after onDestroyView. It
     * starts two progress counts, one for the user and one for the service list. Each count is
     * ended by its own callback or by servicesReceived.
     */
    private void refreshContents() {
        if (isViewInitialized) {
            getActivityProgressBar().backgroundStarted();
            // The second argument is false. The account fields are filled only when both the
            // response and its user are non-null, but the progress count is ended in every case.
            Application.getInstance().getAccountConnection().getAsyncUser(false, new Application.OnUserFetchedListener() {
                @Override
                public void onUserFetched(UserData user) {
                    if (user != null && user.user != null) {
                        mUsername.setText(user.user.username);
                        mEmail.setText(user.user.email);

                        // Each user refresh resets the password field to masked.
                        togglePassword(false);

                        mPin.setText(user.user.pin);

                        mUsedFriendCode.setText(user.user.used_redeem);

                        String friend = null;

                        // A code is taken only when it is non-null. An empty code is then treated
                        // the same as a missing one by the length check below.
                        if (user.user.redeem_code.code != null) {
                            friend = user.user.redeem_code.code;
                        }

                        if (friend != null && friend.length() > 0) {
                            mFriendCodeLine.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Toast.makeText(getActivity(), R.string.friend_code_text, Toast.LENGTH_LONG).show();
                                }
                            });
                            mFriendCode.setText(friend);

                            // The code is usable while total exceeds used. For example, total 5
                            // and used 2 give the available colour, an enabled button and a
                            // counter formatted with 3 and 5. Total 5 and used 5 give the expired
                            // colour and a disabled button with a grey icon.
                            if (user.user.redeem_code.total > user.user.redeem_code.used) {
                                mFriendCodeLine.setBackgroundColor(getResources().getColor(R.color.friend_code_available));

                                mShareButton.setEnabled(true);
                                // Colours go into HTML font tags as six hex digits. Masking with
                                // 0xFFFFFF drops the alpha byte, so ARGB 0xFF336699 becomes
                                // '#336699'.
                                mShareButton.setText(Html.fromHtml(
                                        "<font color='" + String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.friend_code_available)) + "'><b>"
                                                + getString(R.string.share) + "</b></font> " +
                                                "<font color='" + String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.gray)) + "'>"
                                                + getString(R.string.remaining_friend_counter,
                                                user.user.redeem_code.total - user.user.redeem_code.used,
                                                user.user.redeem_code.total)
                                                + "</font>"));
                            } else {
                                mFriendCodeLine.setBackgroundColor(getResources().getColor(R.color.friend_code_expired));
                                mShareButton.setText(Html.fromHtml(
                                        "<font color='" + String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.friend_code_expired)) + "'><b>"
                                                + getString(R.string.share) + "</b></font> " +
                                                "<font color='" + String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.gray)) + "'>"
                                                + getString(R.string.remaining_friend_counter, user.user.redeem_code.total - user.user.redeem_code.used, user.user.redeem_code.total)
                                                + "</font>"));
                                mShareButton.setEnabled(false);
                                mShareButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                        getResources().getDrawable(R.drawable.icon_redeem_grey), null);
                            }
                        } else {
                            // With no code, the line uses the unavailable colour and the share
                            // button is disabled with a text explaining why.
                            mFriendCode.setText(R.string.not_available);

                            mFriendCodeLine.setBackgroundColor(getResources().getColor(R.color.friend_code_unavailable));

                            mShareButton.setEnabled(false);
                            mShareButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    getResources().getDrawable(R.drawable.icon_redeem_grey), null);
                            mShareButton.setText(R.string.not_enough_services_for_redeem);
                        }
                    }
                    getActivityProgressBar().backgroundEnded();
                }
            }, getActivity());

            getActivityProgressBar().backgroundStarted();
            // Registers as an observer before reading the map, so a map that arrives in between
            // still reaches update. If the map is already there, observing stops and the list is
            // built at once; otherwise update builds it when the connection notifies. This local
            // map hides the services field inside this block.
            final Application.ServicesConnection sc = Application.getInstance().getServiceConnection();
            sc.addObserver(this);
            Map<Integer, ServiceList.Service> services = sc.getServices();
            if (services != null) {
                sc.deleteObserver(this);
                servicesReceived(services);
            }
        }
    }

    /**
     * Rebuilds the list from the map, keeping only services whose isRegisterable is true. Each
     * entry starts with no status or login info, so every row fetches on its first draw. It then
     * ends the service-list progress count begun in refreshContents and redraws.
     */
    private void servicesReceived(Map<Integer, ServiceList.Service> svcs) {
        services.clear();
        for (Map.Entry<Integer, ServiceList.Service> entry : svcs.entrySet()) {
            if (entry.getValue().isRegisterable()) {
                services.add(new AllServiceInfo(entry.getKey(), entry.getValue(), null, null));
            }
        }
        ProgressBar pb = getActivityProgressBar();
        if (pb != null) {
            getActivityProgressBar().backgroundEnded();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Observer callback from the services connection. A Map argument means the service map is
     * ready, so observing stops and the list is rebuilt from getServices rather than from the
     * argument. A Set argument only redraws the current rows.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof Application.ServicesConnection) {
            if (data instanceof Map) {
                Application.getInstance().getServiceConnection().deleteObserver(this);
                servicesReceived(Application.getInstance().getServiceConnection().getServices());
            } else if (data instanceof Set) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}

/*
 * Drives a five-step registration wizard in a ViewPager and picks the step to show from the
 * logged-in account's state. On create it sends the user to the welcome screen when the account
 * has no opt-in list and no no-opt-in flag is stored, then builds the pager, the step indicators
 * and a background tap that hides the keyboard. Each resume calls refreshCurrentStep, which reads
 * the opt-in services and user data, updates the stored registration preferences, and then either
 * picks a step or leaves for the welcome or services screen. Step fragments call back through the
 * listener methods to skip, complete or refresh. Skip analytics values collect in a static map
 * that onCreate clears and that is sent with the skip event.
 */
package com.syrinex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syrinex.Application;
import com.syrinex.R;
import com.syrinex.activities.fragments.CompletedFragment;
import com.syrinex.activities.fragments.ContinueRegistrationFragment;
import com.syrinex.activities.fragments.CredentialFragment;
import com.syrinex.activities.fragments.DetailsFragment;
import com.syrinex.activities.fragments.LeavingRegistrationFragment;
import com.syrinex.activities.fragments.LicenceFragment;
import com.syrinex.activities.fragments.TermsFragment;
import com.syrinex.helpers.OnMenuItem;
import com.syrinex.helpersJSON.UserData;
import com.syrinex.utils.ProgressBar;
import com.syrinex.utils.RegistrationFragment;
import com.localytics.android.Localytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RegistrationActivity extends BaseFragmentActivity implements RegistrationFragment.OnRegistrationStepEventListener {

    /**
     * Step fragment classes in pager order. Index i matches page i, row i of stepResources and
     * mProcess[i]. Each class must declare a public static newInstance(boolean) that returns a
     * RegistrationFragment, because the adapter finds it by reflection.
     */
    private static final Class[] STEPS = new Class[]{
            CredentialFragment.class,
            DetailsFragment.class,
            LicenceFragment.class,
            TermsFragment.class,
            CompletedFragment.class
    };
    /**
     * Static, so values registered from any fragment land here and outlive a single activity
     * instance until onCreate clears them. The map is passed as the attributes of the skip event.
     */
    private static Map<String, String> skipStepAnalyticsValue = new HashMap<>();
    /**
     * One row per step, with drawables for the done, current and not-yet-reached states in columns
     * 0, 1 and 2. refreshCurrentStep picks the column by comparing the row index with step.
     */
    private static final int[][] stepResources = new int[][]{
            {R.drawable.button_user_ok, R.drawable.button_user_on, R.drawable.button_user_off},
            {R.drawable.button_data_ok, R.drawable.button_data_on, R.drawable.button_data_off},
            {R.drawable.button_license_ok, R.drawable.button_license_on, R.drawable.button_license_off},
            {R.drawable.button_ok_on, R.drawable.button_ok_on, R.drawable.button_ok_off},
            {R.drawable.button_ok_on, R.drawable.button_ok_on, R.drawable.button_ok_off}
    };

    private RelativeLayout mBackground;
    private ViewPager mPager;
    private ScreenSlidePagerAdapter mPagerAdapter;
    private ImageView[] mProcess;
    /**
     * Page index chosen by refreshCurrentStep, 0 for a logged-out user; it also sets each
     * indicator's state.
     */
    private int step = 0;

    /**
     * Reaches the fifth page, which STEPS declares as CompletedFragment. It must only run once the
     * adapter has built page 4, because ArrayList.get throws on a shorter list.
     */
    @Override
    public void registerOptedInServices(Set<Integer> services) {
        ((CompletedFragment) mPagerAdapter.mSteps.get(4)).registerOptedInServices(services);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Steps created so far, indexed by page. The list fills in order with no gaps, so size()
         * is always the next index to create.
         */
        private ArrayList<RegistrationFragment> mSteps = new ArrayList<>(STEPS.length);

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public RegistrationFragment getItem(int position) {
            if (mSteps.size() > position) {
                return mSteps.get(position);
            }
            try {
                RegistrationFragment f;
                // Creates every missing step up to position. Example: two cached steps and
                // position 3 create index 2 and then index 3, both through newInstance(true), and
                // return index 3.
                int i = mSteps.size();
                // Steps are created lazily through their static newInstance(boolean) factory
                do {
                    try {
                        Method m = STEPS[i].getMethod("newInstance", boolean.class);
                        f = (RegistrationFragment) m.invoke(null, true);
                        mSteps.add(i, f);
                        ++i;
                    } catch (NoSuchMethodException e) {
                        // Reflection failures become unchecked exceptions that carry their cause;
                        // the pager has no way to recover from them.
                        throw new RuntimeException(e);
                    } catch (InvocationTargetException e) {
                        throw new RuntimeException(e);
                    }
                } while (i <= position);
                return mSteps.get(position);
            } catch (IllegalAccessException e) {
                // The trace is printed here because the exception thrown next carries no cause.
                e.printStackTrace();
                throw new RuntimeException();
            }
        }

        @Override
        public int getCount() {
            // The count is fixed by STEPS, so the pager knows all five pages before any of them is
            // created.
            return STEPS.length;
        }
    }


    /**
     * Stores the counter under key; a repeated key keeps only the last counter.
     */
    public static void registerAnalytics(String key, String counter) {
        if (skipStepAnalyticsValue != null) {
            skipStepAnalyticsValue.put(key, counter);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v;
        // On a press outside the focused EditText's visible rectangle, clears its focus and hides
        // the keyboard. The event is still passed to super, so the touched view receives it as
        // usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the same preference file that refreshCurrentStep reads and writes.
        SharedPreferences preferences = getSharedPreferences("com.syrinex.REGISTRATION", MODE_PRIVATE);
        if (Application.getInstance().getAccountConnection().getOptinServices() == null && !preferences.contains("com.syrinex.REGISTRATION.NO_OPTIN")) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }
        setContentView(R.layout.activity_registration);
        mBackground = (RelativeLayout) findViewById(R.id.background);
        mProgress = new ProgressBar(findViewById(R.id.wait_overlay));
        mPager = (ViewPager) findViewById(R.id.registration_pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // One indicator per STEPS entry, because refreshCurrentStep indexes this array by the rows
        // of stepResources.
        mProcess = new ImageView[]{
                (ImageView) findViewById(R.id.registration_step_1_img),
                (ImageView) findViewById(R.id.registration_step_2_img),
                (ImageView) findViewById(R.id.registration_step_3_img),
                (ImageView) findViewById(R.id.registration_step_4_img),
                (ImageView) findViewById(R.id.registration_step_4_img)
        };
        mBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard only while an input method is accepting text.
                if (imm.isAcceptingText()) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        // Drops values from an earlier registration run, since the map is static.
        skipStepAnalyticsValue.clear();
    }

    @Override
    public void onBackPressed() {
        // On any page but the last, back goes through the skip confirmation; on the last page it
        // completes registration. With five pages, pages 0 to 3 skip and page 4 completes.
        if (mPager.getCurrentItem() < (mPager.getAdapter().getCount() - 1)) {
            Localytics.tagEvent("Skip Registration Alert", skipStepAnalyticsValue);
            onSkipRegistration();
        } else {
            onCompletedRegistration();
        }
    }

    @Override
    public void onSkipRegistration() {
        Localytics.tagEvent("Skip Registration Alert", skipStepAnalyticsValue);
        // Tagged "skipDialog". The activity stays open until the dialog acts.
        new LeavingRegistrationFragment().show(getSupportFragmentManager(), "skipDialog");
    }

    @Override
    public void onCompletedRegistration() {
        Localytics.tagEvent("Registration Completed");
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the step on every resume, so returning from another screen lands on the step
        // that matches fresh account data.
        refreshCurrentStep();
    }

    @Override
    public void refreshCurrentStep() {
        Application.AccountConnection ac = Application.getInstance().getAccountConnection();
        int[] optin = ac.getOptinServices();
        // Logged out, or no opt-in list yet, gives step 0.
        if (ac.isLogged() && optin != null) {
            // An empty opt-in list with no stored flag resets registration. The put follows the
            // remove in the same editor, so STATE ends as INIT, and the user goes to the welcome
            // screen.
            if (optin.length == 0
                    && !Application.getInstance().getSharedPreferences("com.syrinex.REGISTRATION", MODE_PRIVATE).getBoolean("com.syrinex.REGISTRATION.NO_OPTIN", false)) {
                Application.getInstance().getSharedPreferences("com.syrinex.REGISTRATION", MODE_PRIVATE).edit()
                        .remove("com.syrinex.REGISTRATION.STATE")
                        .remove("com.syrinex.REGISTRATION.NO_OPTIN")
                        .putString("com.syrinex.REGISTRATION.STATE", Application.RegistrationState.INIT.toString()).commit();
                startActivity(new Intent(this, WelcomeActivity.class));
                finish();
            } else {
                SharedPreferences.Editor editor = Application.getInstance()
                        .getSharedPreferences("com.syrinex.REGISTRATION", MODE_PRIVATE).edit();
                // Stores the no-opt-in flag for an empty list; a non-empty list commits an editor
                // with no changes.
                if (optin.length == 0) {
                    editor.putBoolean("com.syrinex.REGISTRATION.NO_OPTIN", true);
                }
                editor.commit();
                UserData user = ac.getUser(this);
                // Checks run in order: missing personal data gives step 1, a missing licence gives
                // step 2, selected services give step 3 or 4, and no selected services leave for
                // ServicesActivity.
                if (user.personal_data == null) {
                    if (!Application.getInstance().getSharedPreferences("com.syrinex.REGISTRATION", MODE_PRIVATE)
                            .getBoolean("com.syrinex.REGISTRATION.PREF_REGISTRATION_CUT_DONE", false)) {
                        // The continue dialog appears only until PREF_REGISTRATION_CUT_DONE is
                        // true, but the step is set to 1 either way.
                        new ContinueRegistrationFragment().show(getSupportFragmentManager(), "skipDialog");
                    }
                    step = 1;
                } else if (user.license == null) {
                    step = 2;
                } else if (user.user.selected_services.length > 0) {
                    // Selected services not yet ignored nor subscribed still need the terms step
                    Set<Integer> pendingServices = new HashSet<>();
                    for (Integer v : user.user.selected_services) {
                        pendingServices.add(v);
                    }
                    if (user.user.ignored_services != null) {
                        for (Integer v : user.user.ignored_services) {
                            pendingServices.remove(v);
                        }
                    }
                    if (user.services != null) {
                        for (Integer v : user.services) {
                            pendingServices.remove(v);
                        }
                    }
                    // Example: selected {1,2,3}, ignored {2} and subscribed {3} leave {1}, so step
                    // is 3. With subscribed {1,3} nothing is pending, so step is 4.
                    if (pendingServices.size() != 0) {
                        step = 3;
                    } else {
                        step = 4;
                    }
                } else {
                    // All data is present and no services are selected, so the wizard hands over
                    // to ServicesActivity. The indicator loop and setCurrentItem below still run
                    // with the previous step.
                    startActivity(new Intent(this, ServicesActivity.class));
                    finish();
                }
            }
        } else {
            step = 0;
        }
        for (int i = 0; i < stepResources.length; ++i) {
            // Column choice: with step 2, rows 0 and 1 show done, row 2 shows current, and rows 3
            // and 4 show not reached.
            mProcess[i].setImageDrawable(getResources().getDrawable(stepResources[i][i < step ? 0 : i == step ? 1 : 2]));
        }
        mPager.setCurrentItem(step, true);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Home and backToMap both act as a back press but report not handled; every other item
        // goes to OnMenuItem.context.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_backToMap:
                onBackPressed();
                break;
            default:
                handled = OnMenuItem.context(this, item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // action_settings is consumed here without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}

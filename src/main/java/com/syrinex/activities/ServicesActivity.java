/*
 * Shows a logged-in user's account on three pages, one each for services, personal details and
 * licence. The pages are switched by swiping or by three buttons whose icons mirror the selected
 * page. Each resume checks the login and fetches the user asynchronously. A missing user logs out
 * and goes to login; missing data, or selected services neither ignored nor subscribed, send the
 * user back to RegistrationActivity. Edit mode is set through toggleEditability and shared by the
 * menu, the current fragment, the pager's swiping and the buttons. Because onCreateOptionsMenu
 * reads the mode and the current page, every page or mode change invalidates the menu.
 */
package com.syrinex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.syrinex.Application;
import com.syrinex.R;
import com.syrinex.activities.fragments.DetailsFragment;
import com.syrinex.activities.fragments.LicenceFragment;
import com.syrinex.activities.fragments.ServiceFragment;
import com.syrinex.helpers.OnMenuItem;
import com.syrinex.helpersJSON.UserData;
import com.syrinex.utils.ProgressBar;
import com.syrinex.utils.RegistrationFragment;
import com.syrinex.utils.RichViewPager;
import com.localytics.android.Localytics;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class ServicesActivity extends BaseFragmentActivity implements RegistrationFragment.OnServiceEventListener  {

    private ImageButton[] mButtons;
    private RichViewPager mPager;
    /**
     * Page order. Index i matches row i of buttonResources, editability[i] and mButtons[i]. Each
     * class needs a public static newInstance(boolean).
     */
    private static final Class[] STEPS = new Class[]{
            ServiceFragment.class,
            DetailsFragment.class,
            LicenceFragment.class
    };
    /**
     * Per page, column 0 holds the selected icon and column 1 the unselected one.
     */
    private static final int[][] buttonResources = new int[][] {
            { R.drawable.button_user_on, R.drawable.button_user_off },
            { R.drawable.button_data_on, R.drawable.button_data_off },
            { R.drawable.button_license_on, R.drawable.button_license_off }
    };

    /**
     * Whether a page may show the edit item. A page that can't be edited shows the FAQ item
     * instead, so here only the services page shows FAQ.
     */
    private static final boolean[] editability = new boolean[] {
        false,
        true,
        true
    };

    /**
     * True while the current page is being edited; it starts false.
     */
    private boolean inEditMode;
    private ScreenSlidePagerAdapter mPageAdapter;

    {
        inEditMode = false;
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages here are built with false, where RegistrationActivity passes true. Reflection
            // failures become unchecked exceptions.
            try {
                // The pager asks only for a page it doesn't hold, also after it dropped one, so each
                // step is made anew through its static newInstance(boolean) factory
                return (Fragment) STEPS[position].getMethod("newInstance", boolean.class).invoke(null, false);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new RuntimeException();
            }
        }

        @Override
        public int getCount() {
            return STEPS.length;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the activity becomes visible, it returns to the first page.
        setCurrentItem(0);
    }

    @Override
    public void onLogout() {
        Localytics.tagEvent("User Services Logout");
        getProgressBar().backgroundStarted();
        Application.getInstance().getAccountConnection().logout(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                // The observer removes itself on its first notification, so later account changes
                // don't rerun it. If the user is still logged in, only the progress overlay ends
                // and the screen stays.
                observable.deleteObserver(this);
                if (!Application.getInstance().getAccountConnection().isLogged()) {
                    Application.getInstance().getSharedPreferences("com.syrinex.REGISTRATION", MODE_PRIVATE).edit()
                            .putString("com.syrinex.REGISTRATION.STATE", Application.RegistrationState.COMPLETED_ONCE.toString()).commit();
                    Application.getInstance().openMainView();
                    getProgressBar().backgroundEnded();
                    finish();
                }  else {
                    getProgressBar().backgroundEnded();
                }
            }
        }, this);
    }

    @Override
    public void toggleEditability(boolean isEditActive) {
        // Does nothing when the mode is unchanged, so the menu and views are only touched on a
        // real switch.
        if (isEditActive != inEditMode) {
            inEditMode = isEditActive;
            invalidateOptionsMenu();
            ((RegistrationFragment)mPageAdapter.instantiateItem(mPager, mPager.getCurrentItem())).setEditable(isEditActive);
            // While editing, swiping and the page buttons are disabled, so the page can't change
            // mid-edit; leaving edit mode turns both back on.
            mPager.setSwipable(!isEditActive);
            for(ImageButton button: mButtons) {
                button.setEnabled(!isEditActive);
            }
        }
    }

    private void setCurrentItem(int position) {
        mPager.setCurrentItem(position, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mProgress = new ProgressBar(findViewById(R.id.wait_overlay));
        mPager = (RichViewPager) findViewById(R.id.services_pager);
        mPageAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPageAdapter);
        mButtons = new ImageButton[] {
            (ImageButton) findViewById(R.id.user_services),
            (ImageButton) findViewById(R.id.user_infos),
            (ImageButton) findViewById(R.id.user_licence)
        };
        for (int i = 0; i < mButtons.length; ++i) {
            // Each listener captures its own final copy of the index.
            final int item = i;
            mButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(item);
                }
            });
        }
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Whether a page changes by swipe or by button, both the icons and the menu are
                // refreshed.
                refreshButtons(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        setCurrentItem(0);
        // Draws the icons and menu for page 0 directly, without waiting for a page change.
        refreshButtons(0);
    }

    private void refreshButtons(int selectedPosition) {
        invalidateOptionsMenu();
        for (int i = 0; i < buttonResources.length; i++) {
            // Example: with selectedPosition 1, button 1 gets its "on" drawable and buttons 0 and
            // 2 get "off".
            mButtons[i].setImageDrawable(getResources().getDrawable(buttonResources[i][(i == selectedPosition? 0 : 1)]));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final Application.AccountConnection ac = Application.getInstance().getAccountConnection();
        // A logged-out user goes to LoginActivity.
        if (!ac.isLogged()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            // The overlay stays up until the fetch callback ends it.
            mProgress.backgroundStarted();
            ac.getAsyncUser(true, new Application.OnUserFetchedListener() {
                @Override
                public void onUserFetched(UserData user) {
                    if (user == null) {
                        ac.logout(new Observer() {
                            @Override
                            public void update(Observable observable, Object o) {
                                // Reacts only to notifications from the account connection, then
                                // unregisters before going to login.
                                if (observable instanceof Application.AccountConnection) {
                                    ac.deleteObserver(this);
                                    startActivity(new Intent(ServicesActivity.this, LoginActivity.class));
                                    mProgress.backgroundEnded();
                                    finish();
                                }
                            }
                        }, ServicesActivity.this);
                    } else if (user.user == null || user.personal_data == null || user.license == null) {
                        Toast.makeText(ServicesActivity.this, R.string.registration_penging_toast, Toast.LENGTH_LONG).show();
                        startActivity(new Intent(ServicesActivity.this, RegistrationActivity.class));
                        mProgress.backgroundEnded();
                        finish();
                    } else {
                        // Selected services not yet ignored nor subscribed mean registration is pending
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
                        // Example: selected {1,2,3}, ignored {2} and subscribed {3} leave {1}
                        // pending, which means registration. With nothing pending, the overlay
                        // ends and the page stays.
                        if (pendingServices.size() != 0) {
                            Toast.makeText(ServicesActivity.this, R.string.registration_penging_toast, Toast.LENGTH_LONG).show();
                            startActivity(new Intent(ServicesActivity.this, RegistrationActivity.class));
                            mProgress.backgroundEnded();
                            finish();
                        }
                        mProgress.backgroundEnded();
                    }
                }
            }, this);
        }
        // Tagged on every resume, before the asynchronous fetch answers.
        Localytics.tagEvent("User Services Page Opened");
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home opens the main view instead of going back.
                Application.getInstance().openMainView();
                break;
            case R.id.edit_button:
                // Only enters edit mode. Leaving it comes through toggleEditability(false), which
                // fragments can call because it is a listener method.
                toggleEditability(true);
                break;
            case R.id.faq_button:
                Intent browser = new Intent(this, InAppBrowser.class);
                // The browser gets the FAQ address through the "url" extra.
                browser.putExtra("url", getString(R.string.faq_url));
                startActivity(browser);
                break;
            default:
                // handled stays false for the three cases above.
                handled = OnMenuItem.context(this, item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit, menu);
        MenuItem item = menu.findItem(R.id.edit_button);
        if (item != null) {
            // Example: page 1 outside edit mode shows edit and hides FAQ; page 0 hides edit and
            // shows FAQ. In edit mode, edit is hidden on every page.
            if (inEditMode) {
                item.setVisible(false);
            } else {
                item.setVisible(editability[mPager.getCurrentItem()]);
            }
        }
        item = menu.findItem(R.id.faq_button);
        if (item != null) {
            item.setVisible(!editability[mPager.getCurrentItem()]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings || id == R.id.edit_button || id == R.id.faq_button) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

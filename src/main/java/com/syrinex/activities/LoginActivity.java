/*
 * Implements the login screen: it reads a username and password, starts a login on the shared
 * account connection and reacts when that connection notifies it as an Observer. onResume sends an
 * already logged-in user straight to ServicesActivity in a fresh task. update() is the single exit
 * point of a login attempt: it removes itself as observer, hides the wait overlay, and then either
 * closes the screen on success or clears the password and shows an error dialog. onDestroy also
 * removes the observer, so a connection that outlives the screen stops calling back into it.
 */
package com.syrinex.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.syrinex.Application;
import com.syrinex.R;
import com.syrinex.activities.fragments.ForgotPasswordFragment;
import com.syrinex.utils.ProgressBar;
import com.localytics.android.Localytics;

import java.util.Observable;
import java.util.Observer;

/**
 * Login screen
 * */
public class LoginActivity extends FragmentActivity implements Observer {

    /**
     * Read only when the login button is pressed; the text is passed as plain strings to the
     * account connection.
     */
    private EditText mUsername;
    private EditText mPassword;

    /**
     * Covers the screen from login() until update() receives the result.
     */
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Wraps the overlay view declared in the layout, so the layout must contain wait_overlay
        // or this line fails.
        mProgressBar = new ProgressBar(findViewById(R.id.wait_overlay));
        mUsername = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);

        Localytics.tagEvent("User Login Page Opened");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // already logged in, redirect to services page
        if (Application.getInstance().getAccountConnection().isLogged()) {
            Intent i = new Intent(this, ServicesActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // this clears activity stack, so when login will be hit onBack only with this activity exit the application
            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK,
            // which is why both are set.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    /**
     * A login still running when the screen goes no longer reports to it.
     */
    @Override
    protected void onDestroy() {
        Application.getInstance().getAccountConnection().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Login button onClick
     * */
    public void login(View v) {
        // Shown before the call so the overlay is already up if the connection notifies quickly;
        // update() is the only place that hides it.
        mProgressBar.backgroundStarted();
        // This activity is passed twice; the result comes back through update(), which this class
        // implements as the Observer.
        Application.getInstance().getAccountConnection().login(mUsername.getText().toString(), mPassword.getText().toString(),
                                                               this, this);
    }

    /**
     * Switch to WelcomeActivity for registration
     * */
    public void startRegistration(View v) {
        startActivity(new Intent(LoginActivity.this, WelcomeActivity.class));
    }

    /**
     * reset  password
     * */
    public void forgotPassword(View v) {
        ForgotPasswordFragment f = ForgotPasswordFragment.newInstance();
        f.show(getSupportFragmentManager(), "forgot_password");
    }

    @Override
    public void update(Observable observable, Object data) {
        // Other observables are ignored, so only a notification from the account connection ends a
        // login attempt.
        if (observable instanceof Application.AccountConnection) {
            Application.AccountConnection ac = (Application.AccountConnection) observable;
            // Deregistering on the first notification means each login attempt is handled once; a
            // new press of the button goes through login() again.
            ac.deleteObserver(this);

            mProgressBar.backgroundEnded();

            // login succeeded -> close this screen
            if (ac.isLogged()) {
                // The result is decided by the connection's logged-in state at notification time,
                // not by the data argument.
                finish();
            }
            else { // show error message and clean password field
                // Only the password is cleared; the username stays so the user can retry with a
                // corrected password.
                mPassword.getText().clear();
                new AlertDialog.Builder(this)
                        .setTitle(R.string.login_failed)
                        .setMessage(R.string.login_failed_text)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .setInverseBackgroundForced(true)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
            }
        }
    }
}

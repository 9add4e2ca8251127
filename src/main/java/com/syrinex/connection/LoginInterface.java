/*
 * Login provider contract: check the login state, open a login page for a button, log out.
 */
package com.syrinex.connection;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

public interface LoginInterface {
	public boolean isLoggedIn(Context mContext);
	public void openLoginInPage(Activity activity, Button loginButton);
	public void logout(Context mContext);
}

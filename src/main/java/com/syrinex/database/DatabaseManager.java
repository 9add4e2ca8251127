/*
 * Lazily gets the helper from OrmLite's OpenHelperManager and keeps it in this instance.
 */
package com.syrinex.database;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Hands out the app's shared DatabaseHelper.
 */
public class DatabaseManager {

    private DatabaseHelper databaseHelper;

    public DatabaseHelper getHelper(Context context) {
        // Only the first call's context is used; later contexts are ignored.
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }
        return databaseHelper;
    }
}

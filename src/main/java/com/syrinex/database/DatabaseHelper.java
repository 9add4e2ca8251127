/*
 * OrmLite open helper for a SQLite database with a single table mapped from DbMarkerStatic, plus a
 * lazily created DAO for it. Creating the table and upgrading it both go through TableUtils.
 */
package com.syrinex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database: the cached static markers (table StaticMarkers).
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "syrinex.db";
    /**
     * Raising this makes onUpgrade run on the next open, which drops the table and creates it
     * again.
     */
    private static final int DATABASE_VERSION = 1;

    private Dao<DbMarkerStatic, Integer> markerStaticDao;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, DbMarkerStatic.class);
        } catch (SQLException e) {
            // SQLException is wrapped because the overridden method cannot declare it, so a
            // failure aborts opening the database.
            throw new RuntimeException(e);
        }
    }

    /**
     * The table is only a cache, so an upgrade starts it again empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // true ignores errors, so a missing table does not stop the recreate.
            TableUtils.dropTable(connectionSource, DbMarkerStatic.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<DbMarkerStatic, Integer> getMarkerStaticDao() throws SQLException {
        // Created on the first call and reused afterwards.
        if (markerStaticDao == null) {
            markerStaticDao = getDao(DbMarkerStatic.class);
        }
        return markerStaticDao;
    }
}

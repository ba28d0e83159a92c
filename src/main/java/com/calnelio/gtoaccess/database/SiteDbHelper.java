package com.calnelio.gtoaccess.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.calnelio.gtoaccess.application.GtoApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SQLite database helper class, inherits SQLiteOpenHelper class
 *
 */
public class SiteDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "SiteDbHelper";
    /**
     * Database version
     */
    public static final int DATABASE_VERSION = 4;
    /**
     * Database name
     */
    public static final String DATABASE_NAME = "Sites.db";

    /**
     * Implement singleton pattern
     *
     * @return the instance
     */
    public static SiteDbHelper getInstance() {
        // The holder class is initialised on the first call, and the JVM does that once, even
        // across threads.
        return InstanceHolder.instance;
    }

    // Can not instantiate outside of this class.
    private SiteDbHelper() {
        // The application context must be available before the first getInstance() call.
        super(GtoApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * DB operation: delete site
     *
     * @param where    delete condition
     * @param whereArgs delete condition parameters
     * @return the number of rows that affected or failed
     */
    public int delete(String where, String[] whereArgs) {
        Log.d(TAG, "delete site " + "  where: " + where + "   whereArgs: " + Arrays.toString(whereArgs));

        SQLiteDatabase db = getWritableDatabase();
        // A null where deletes every row. The result is the number of rows removed.
        return db.delete(SiteDbContract.Site.SITE_TABLE_NAME, where, whereArgs);
    }

    /**
     * DB operation: insert site
     *
     * @param values the inserted value
     * @return the row ID of the inserted row, or -1 on failure
     */
    public long insert(ContentValues values) {
        if (values == null) {
            Log.d(TAG, "The values being inserted are null.");
            return -1;
        }

        Log.d(TAG, "The values being inserted: " + values.toString());
        SQLiteDatabase db = getWritableDatabase();
        // Returns -1 when the insert fails, for example when the site_guid and user_guid pair
        // already exists.
        return db.insert(SiteDbContract.Site.SITE_TABLE_NAME, null, values);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate: create table: " + SiteDbContract.Site.SITE_TABLE_NAME);
        try {
            db.execSQL(SiteDbContract.SQL_CREATE_TABLE_SITE);
        } catch (SQLException e) {
            Log.e(TAG, "Error creating table.", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        if (oldVersion >= newVersion) {
            Log.w(TAG, "Old version number is larger than new one. The database may not work correctly");
            return;
        }
        // Applies every step in order. For example, moving from 1 to 4 runs steps 2, 3 and 4.
        for (int i = oldVersion + 1; i <= newVersion; ++i) {
            migrateVersion(db, i);
        }
    }

    /**
     * Migrate to target version
     *
     * @param db         SQLiteDatabase
     * @param newVersion the new database version to upgrade
     */
    private void migrateVersion(SQLiteDatabase db, int newVersion) {
        // A version with no case here changes nothing, so raising DATABASE_VERSION needs a
        // matching case.
        switch (newVersion) {
            case 4:
                copyTable(db, SiteDbContract.Site.SITE_TABLE_NAME, 4);
                break;
            case 3:
                copyTable(db, SiteDbContract.Site.SITE_TABLE_NAME, 3);
                break;
            case 2:
                copyTable(db, SiteDbContract.Site.SITE_TABLE_NAME, 2);
                break;
        }
    }

    /**
     * Recreate the table and copy its data over for the target version
     *
     * @param db         SQLiteDatabase
     * @param tableName  the table name to be updated
     * @param newVersion the target database version
     */
    private static void copyTable(SQLiteDatabase db, String tableName, int newVersion) {
        Log.d(TAG, "Copy table: " + tableName);
        if (db == null || !SiteDbContract.Site.SITE_TABLE_NAME.equals(tableName)) {
            Log.d(TAG, "Invalid param, abort ...");
            return;
        }
        String tmpTable = tableName + "_tmp";
        // Any existing temporary table is dropped first so the rename cannot collide.
        db.execSQL("DROP TABLE IF EXISTS " + tmpTable);
        db.execSQL("ALTER TABLE " + tableName + " rename to " + tmpTable);
        // Always creates the current schema, whatever newVersion is.
        db.execSQL(SiteDbContract.SQL_CREATE_TABLE_SITE);

        // These are the previous table's columns in declared order. For version 3, its last column
        // is not carried over.
        List<String> names = getColumnNames(db, tmpTable);
        if (newVersion == 3) {
            names.remove(names.size() - 1);
        }
        // oldColumns lists the rebuilt table's first N columns and newColumns the previous table's
        // N columns, so rows are copied by position. For example, 7 previous columns fill the
        // first 7 of the 8 new ones and leave site_favorite NULL. subList throws if the previous
        // table has more columns.
        List<String> oldColumnsList = getColumnNames(db, tableName).subList(0, names.size());
        String oldColumns = joinNames(oldColumnsList, ",");
        String newColumns = joinNames(names, ",");
        // An empty list means the previous table could not be read. In that case the rebuilt table
        // is dropped and the previous one renamed back.
        if(TextUtils.isEmpty(oldColumns)|| TextUtils.isEmpty(newColumns)){
            Log.e(TAG, "Failed upgrade db to version "+newVersion+", revert ...");
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            db.execSQL("ALTER TABLE " + tmpTable + " rename to " + tableName);
        }
        else {
            Log.d(TAG, "Transfer data to new table ...");
            db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from %s", tableName, oldColumns, newColumns, tmpTable));
            Log.d(TAG, "Upgrading to version " + newVersion + " was complete");
        }
        db.execSQL("DROP TABLE IF EXISTS " + tmpTable);
    }

    private static List<String> getColumnNames(SQLiteDatabase db, String tableName)  {
        List<String> ar = null;
        Cursor c = null;
        try {
            c = db.rawQuery("pragma table_info("+tableName+")", null);
            ar = new ArrayList<String>();
            if (c != null && c.moveToFirst()) {
                do {
                    ar.add(c.getString(c.getColumnIndexOrThrow("name")));
                } while (c.moveToNext());
                c.close();
            }
        } catch (Exception e) {
            Log.e(tableName, "Error reading all column names", e);
        } finally {
            if (c!=null) c.close();
        }
        return ar;
    }

    private static String joinNames(List<String> names, String divider) {
        // For example, [a, b, c] with "," gives "a,b,c". An empty list gives "", which copyTable
        // treats as failure.
        if (names == null) return null;

        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (int l = names.size(); i < l;  i++) {
            if (i!=0) {
                sb.append(divider);
            }
            sb.append(names.get(i));
        }
        return sb.toString();
    }


    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query(" + Arrays.toString(projection) + ", " + selection +
                ", " + Arrays.toString(selectionArgs) + ")");
        SQLiteDatabase db = getReadableDatabase();
        // A null sortOrder leaves row order to SQLite. The returned Cursor stays open for the
        // caller.
        return db.query(SiteDbContract.Site.SITE_TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * DB operation: update site values
     *
     * @param values   update fields
     * @param where     update match condition
     * @param whereArgs update field parameters
     * @return the number of rows that affected or failed
     */
    public int update(ContentValues values, String where, String[] whereArgs) {
        if (values == null) {
            Log.d(TAG, "The values being updated are null.");
            // Null values return 0 without opening the database.
            return 0;
        }

        Log.d(TAG, "update site " + " values size: " + values.size() + "  values: " + values
                + "  where: " + where + "   whereArgs: " + Arrays.toString(whereArgs));

        SQLiteDatabase db = getWritableDatabase();
        return db.update(SiteDbContract.Site.SITE_TABLE_NAME, values, where, whereArgs);
    }

    /**
     * Implement the InstanceHolder to support lazily loading
     */
    private static class InstanceHolder {
        private static final SiteDbHelper instance = new SiteDbHelper();
    }
}

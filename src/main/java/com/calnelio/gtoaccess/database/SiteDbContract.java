/*
 * Defines the site table as SQL text built from column-name constants, giving one CREATE TABLE
 * statement and one DROP statement. SiteDbHelper runs the create statement in onCreate and again
 * during upgrades. There, copyTable renames the old table, recreates it from this statement and
 * copies rows by column position, so the column order declared here decides which old column feeds
 * which new one.
 */
package com.calnelio.gtoaccess.database;

import android.provider.BaseColumns;

public class SiteDbContract {

    /**
     * Each type fragment starts with a space so it can follow a column name directly, e.g.
     * site_name + TEXT_TYPE gives "site_name TEXT".
     */
    public static final String TEXT_TYPE = " TEXT";
    public static final String INTEGER_TYPE = " INTEGER";
    public static final String COMMA_SEP = ", ";
    public static final String LONG_TYPE = " LONG";
    public static final String NOT_NULL = " NOT NULL";

    // Predefined SQL commands for site data.
    public static final String SQL_CREATE_TABLE_SITE =
            "CREATE TABLE " + Site.SITE_TABLE_NAME + " ("
                    + Site.COLUMN_NAME_SITE_GUID + TEXT_TYPE + NOT_NULL + COMMA_SEP
                    + Site.COLUMN_NAME_USER_GUID + TEXT_TYPE + NOT_NULL + COMMA_SEP
                    + Site.COLUMN_NAME_SITE_NAME + TEXT_TYPE + COMMA_SEP
                    + Site.COLUMN_NAME_ORDER + INTEGER_TYPE + COMMA_SEP
                    + Site.COLUMN_NAME_SEQUENCE_NUMBER + LONG_TYPE + COMMA_SEP
                    + Site.COLUMN_NAME_CONFIGURATION + TEXT_TYPE + COMMA_SEP
                    + Site.COLUMN_NAME_LOCAL_DEVICE_DATA + TEXT_TYPE + COMMA_SEP
                    + Site.COLUMN_NAME_SITE_FAVORITE + INTEGER_TYPE + COMMA_SEP
                    + "PRIMARY KEY (" + Site.COLUMN_NAME_SITE_GUID + COMMA_SEP + Site.COLUMN_NAME_USER_GUID + ")"
                    + ")";
    /**
     * IF EXISTS lets this run without error on a database that has no site table.
     */
    public static final String SQL_DELETE_TABLE_SITE =
            "DROP TABLE IF EXISTS " + Site.SITE_TABLE_NAME;

    public SiteDbContract() {
    }

    // Inner class that defines the site table contents
    public static final class Site implements BaseColumns {
        public static final String SITE_TABLE_NAME = "site";
        /**
         * Rows are keyed by the pair of site GUID and user GUID, so one site can appear once per
         * user.
         */
        public static final String COLUMN_NAME_SITE_GUID = "site_guid";
        public static final String COLUMN_NAME_USER_GUID = "user_guid";
        public static final String COLUMN_NAME_SITE_NAME = "site_name";
        public static final String COLUMN_NAME_ORDER = "site_order";
        public static final String COLUMN_NAME_SEQUENCE_NUMBER = "sequence_number";
        public static final String COLUMN_NAME_CONFIGURATION = "configuration";
        public static final String COLUMN_NAME_LOCAL_DEVICE_DATA = "local_device_data";
        public static final String COLUMN_NAME_SITE_FAVORITE = "site_favorite";
    }
}

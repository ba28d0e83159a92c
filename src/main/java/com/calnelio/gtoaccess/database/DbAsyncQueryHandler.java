package com.calnelio.gtoaccess.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

/**
 * The class to execute query or DB operation asynchronously
 */
public class DbAsyncQueryHandler {

    /**
     * Insertion operation
     */
    public static final String OPERATION_INSERT = "insert";
    /**
     * Deletion operation
     */
    public static final String OPERATION_DELETE = "delete";
    /**
     * Update operation
     */
    public static final String OPERATION_UPDATE = "update";

    /**
     * Each constructor sets only one of the two listeners and leaves the other null, so a handler
     * reports either operations or queries, never both.
     */
    private final AsyncOperationContentValuesFiller contentValuesFiller;
    private final AsyncQueryListener queryListener;
    private final AsyncOperationListener operationListener;

    /**
     * DbAsyncQueryHandler constructor, initialize the AsyncOperationContentValuesFiller and AsyncOperationListener
     *
     * @param contentValuesFiller the ContentValues filler
     * @param operationListener   operation listener
     */
    public DbAsyncQueryHandler(AsyncOperationContentValuesFiller contentValuesFiller, AsyncOperationListener operationListener) {
        this.contentValuesFiller = contentValuesFiller;
        this.operationListener = operationListener;
        // queryListener stays null here, so query() on this handler runs but no callback receives
        // the cursor.
        this.queryListener = null;
    }

    /**
     * DbAsyncQueryHandler constructor, initialize the AsyncOperationListener
     *
     * @param operationListener operation listener
     */
    public DbAsyncQueryHandler(AsyncOperationListener operationListener) {
        // Without a filler, values reach the database exactly as passed in.
        this.contentValuesFiller = null;
        this.operationListener = operationListener;
        this.queryListener = null;
    }

    /**
     * DbAsyncQueryHandler constructor, initialize the AsyncQueryListener
     *
     * @param listener query listener
     */
    public DbAsyncQueryHandler(AsyncQueryListener listener) {
        this.contentValuesFiller = null;
        this.queryListener = listener;
        this.operationListener = null;
    }

    /**
     * To operate a site
     *
     * @param operation operation name
     * @param values    changed values
     * @param where     match statement
     * @param whereArgs match arguments
     */
    public void operate(String operation, ContentValues values, String where, String[] whereArgs) {
        new OperationTask(values, where, whereArgs, contentValuesFiller, operationListener).execute(operation);
    }

    /**
     * To operate a home device
     *
     * @param operation operation name
     * @param values    changed values
     * @param where     match statement
     * @param whereArgs match arguments
     */
    public void operateHomeDevice(String operation, ContentValues values, String where, String[] whereArgs) {
        // Each call starts a new task because an AsyncTask runs only once. The operation must be
        // one of the OPERATION_ constants and must not be null.
        new OperationTask(values, where, whereArgs, contentValuesFiller, operationListener).execute(operation);
    }

    /**
     * To query a site
     *
     * @param projection the projection to project the original content values
     * @param selection  selection statement
     * @param selectionArgs selection arguments
     * @param sortOrder  the sort order
     */
    public void query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The resulting Cursor goes to the listener and is never closed here.
        new QueryTask(projection, selection, selectionArgs, sortOrder, queryListener).execute();
    }

    /**
     * The task class to operate actual database operation
     */
    private static class OperationTask extends AsyncTask<String, Void, Long> {
        private final ContentValues values;
        private final String where;
        private final String[] whereArgs;
        private final AsyncOperationListener operationListener;
        private AsyncOperationContentValuesFiller contentValuesFiller;

        /**
         * OperationTask constructor
         * @param values changed values
         * @param where match statement
         * @param whereArgs match arguments
         * @param contentValuesFiller the ContentValues filler
         * @param operationListener operation listener
         */
        public OperationTask(ContentValues values, String where, String[] whereArgs,
                             AsyncOperationContentValuesFiller
                                     contentValuesFiller, AsyncOperationListener operationListener) {
            this.values = values;
            this.where = where;
            this.whereArgs = whereArgs;
            this.contentValuesFiller = contentValuesFiller;
            this.operationListener = operationListener;
        }

        @Override
        protected Long doInBackground(String... params) {
            // The filler changes the caller's values in place on the worker thread, before the
            // database call. It is skipped when either the filler or the values is null.
            if (contentValuesFiller != null && values != null) {
                contentValuesFiller.fillContentValues(values);
            }
            // For insert this is the new row ID, or -1 on failure. For delete and update it is the
            // affected row count. A name matching no case leaves -1, and the listeners still
            // receive it.
            long result = -1;
            String operation = params[0];

            // Switching on a null String throws NullPointerException.
            switch (operation) {
                case OPERATION_INSERT:
                    result = SiteDbHelper.getInstance().insert(values);
                    break;
                case OPERATION_DELETE:
                    result = SiteDbHelper.getInstance().delete(where, whereArgs);
                    break;
                case OPERATION_UPDATE:
                    result = SiteDbHelper.getInstance().update(values, where, whereArgs);
                    break;
            }
            // The caller's ContentValues object comes back empty, so its contents cannot be reused
            // for a second call.
            if (values != null) {
                values.clear();
            }

            // Runs on the worker thread before onPostExecute, so slow follow-up work belongs here.
            if (operationListener != null) {
                operationListener.onOperationCompleteBackground(result);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Long result) {
            // Runs on the UI thread with the same result passed to the background callback.
            if (operationListener != null) {
                operationListener.onOperationComplete(result);
            }
        }
    }

    /**
     * The task class to query from the site DB
     */
    private static class QueryTask extends AsyncTask<Void, Void, Cursor> {
        private final String[] projection;
        private final String selection;
        private final String[] selectionArgs;
        private final String sortOrder;
        private final AsyncQueryListener queryListener;

        /**
         * QueryTask constructor
         * @param projection the projection to project the original content values
         * @param selection selection statement
         * @param selectionArgs selection arguments
         * @param sortOrder the sort order
         * @param queryListener query listener
         */
        public QueryTask(String[] projection, String selection, String[] selectionArgs,
                         String sortOrder, AsyncQueryListener queryListener) {
            this.projection = projection;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.sortOrder = sortOrder;
            this.queryListener = queryListener;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // The same Cursor goes first to the worker-thread callback and then to the UI-thread
            // callback. Neither the task nor the handler closes it.
            Cursor cursor = SiteDbHelper.getInstance().query(projection, selection, selectionArgs, sortOrder);
            if (queryListener != null) {
                queryListener.onQueryCompleteBackground(cursor);
            }
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if (queryListener != null) {
                queryListener.onQueryComplete(cursor);
            }
        }
    }

    /**
     * Asynchronous query listener listens query complete or not
     */
    public interface AsyncQueryListener {

        /**
         * Query complete callback
         *
         * @param cursor the query result cursor
         */
        void onQueryComplete(Cursor cursor);

        /**
         * Query complete callback in background thread
         *
         * @param cursor the query result cursor
         */
        void onQueryCompleteBackground(Cursor cursor);
    }

    /**
     * Asynchronous operation listener listens operation complete or not
     */
    public interface AsyncOperationListener {

        /**
         * Operation complete callback
         *
         * @param result the operation result
         */
        void onOperationComplete(long result);

        /**
         * Operation complete callback in background thread
         *
         * @param result the operation result
         */
        void onOperationCompleteBackground(long result);
    }

    /**
     * Asynchronous operation ContentValues filler
     */
    public interface AsyncOperationContentValuesFiller {

        /**
         * fill the ContentValues for the operation
         *
         * @param values ContentValues to be filled
         */
        public void fillContentValues(ContentValues values);
    }

}

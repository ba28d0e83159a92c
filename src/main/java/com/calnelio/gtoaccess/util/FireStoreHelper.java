/*
 * Holds only string constants for a document store: the project ID, app ID and app name, one
 * collection name, and six field key names, none of them computed at runtime.
 */
package com.calnelio.gtoaccess.util;

public class FireStoreHelper {

    public static final String FIRESTORE_PROJECT_ID = "your-project-id";
    public static final String FIRESTORE_APP_ID = "YOUR_FIRESTORE_APP_ID";
    public static final String FIRESTORE_APP_NAME = "gdo-data-app";

    public static final String COLLECTION_LINEAR_DEALERS = "linear-dealers";

    public static final String KEY_MODEL = "model";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PHONE_NUMBER = "phoneNumber";
    public static final String KEY_COMPANY_NAME = "companyName";
    public static final String KEY_DATE = "date";
    public static final String KEY_DEVICE_ID = "deviceId";
}

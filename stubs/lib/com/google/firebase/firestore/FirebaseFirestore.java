/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore, not served here):
 * one document store per FirebaseApp, kept in memory for the life of the process. A document is
 * named by its path, "collection/document".
 */
package com.google.firebase.firestore;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class FirebaseFirestore {
    /** by FirebaseApp object: a FirebaseApp made anew starts with an empty store */
    private static final Map<FirebaseApp, FirebaseFirestore> INSTANCES = new IdentityHashMap<>();

    private final Map<String, Map<String, Object>> documents = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance(FirebaseApp app) {
        synchronized (INSTANCES) {
            FirebaseFirestore firestore = INSTANCES.get(app);
            if (firestore == null) {
                firestore = new FirebaseFirestore();
                INSTANCES.put(app, firestore);
            }
            return firestore;
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** A copy of the document's fields, or null when there is no such document. */
    synchronized Map<String, Object> read(String path) {
        Map<String, Object> data = documents.get(path);
        return data == null ? null : new HashMap<>(data);
    }

    /** Replaces the whole document. */
    synchronized void write(String path, Map<String, Object> data) {
        documents.put(path, new HashMap<>(data));
    }
}

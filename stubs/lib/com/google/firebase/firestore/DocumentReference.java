/*
 * Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore, not served here): a
 * document of the in-memory FirebaseFirestore; get and set complete as tasks, like the real calls.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String path, String id) {
        this.firestore = firestore;
        this.path = path;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, firestore.read(path)));
    }

    /** data is the document's fields, a Map of field name to value */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        firestore.write(path, (Map<String, Object>) data);
        return Tasks.forResult(null);
    }
}

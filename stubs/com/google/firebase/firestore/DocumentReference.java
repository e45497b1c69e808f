// Stand-in for Cloud Firestore's DocumentReference: get() reads one document from the local JSON
// file (see FirebaseFirestore); a missing document gives a snapshot whose exists() is false.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    private final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    public Task<DocumentSnapshot> get() {
        try {
            Object data = FirebaseFirestore.readCollection(collection).get(id);
            Map<String, Object> fields = data instanceof Map ? (Map<String, Object>) data : null;
            return FirebaseFirestore.complete(new DocumentSnapshot(fields), null);
        } catch (Exception e) {
            return FirebaseFirestore.complete(null, e);
        }
    }
}

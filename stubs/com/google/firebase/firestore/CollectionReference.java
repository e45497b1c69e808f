// Stand-in for Cloud Firestore's CollectionReference: get() reads every document of the
// collection from the local JSON file (see FirebaseFirestore), ordered by document id as the real
// query is; document(id) points at one document.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CollectionReference {
    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(path, documentPath);
    }

    @SuppressWarnings("unchecked")
    public Task<QuerySnapshot> get() {
        try {
            Map<String, Object> documents = new TreeMap<>(FirebaseFirestore.readCollection(path));
            List<QueryDocumentSnapshot> snapshots = new ArrayList<>();
            for (Map.Entry<String, Object> document : documents.entrySet()) {
                if (document.getValue() instanceof Map) {
                    snapshots.add(new QueryDocumentSnapshot((Map<String, Object>) document.getValue()));
                }
            }
            return FirebaseFirestore.complete(new QuerySnapshot(snapshots), null);
        } catch (Exception e) {
            return FirebaseFirestore.complete(null, e);
        }
    }
}

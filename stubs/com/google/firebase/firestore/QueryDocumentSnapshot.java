// Stand-in for Cloud Firestore's QueryDocumentSnapshot: a document returned by a query, which
// always exists, so getData() is never null.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(Map<String, Object> data) {
        super(data);
    }
}

// Stand-in for Cloud Firestore's DocumentSnapshot: one document's fields as read from the local
// JSON file; getData() is null and exists() false for a missing document.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /** The field as a String, or null when absent; a field of another type throws. */
    public String getString(String field) {
        return data == null ? null : (String) data.get(field);
    }
}

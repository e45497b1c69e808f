// Stand-in for Cloud Firestore (firebase-firestore): a local, read-only document store read from
// the JSON file ({collection: {documentId: {field: value}}}) named by the system property
// nicelock.firestore.file, read again on every get(). Nested objects arrive as HashMap, arrays as
// ArrayList, whole numbers as Long, other numbers as Double. Tasks complete on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    static final String FILE_PROPERTY = "nicelock.firestore.file";
    private static FirebaseFirestore instance;

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /**
     * Any string is taken as a top-level key of the JSON file, so a nested path such as a
     * subcollection is not resolved; real Firestore throws IllegalArgumentException for a path
     * that names a document rather than a collection.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    /** The documents of one collection (id to fields), empty when the collection is missing. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> readCollection(String collection) throws Exception {
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || !new File(path).isFile()) {
            throw new Exception("Firestore stand-in: no data file (system property "
                    + FILE_PROPERTY + " = " + path + ")");
        }
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        Map<String, Object> store = (Map<String, Object>) convert(new JSONObject(text));
        Object documents = store.get(collection);
        return documents instanceof Map ? (Map<String, Object>) documents : new HashMap<String, Object>();
    }

    private static Object convert(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            HashMap<String, Object> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, convert(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value;
    }

    static <T> Task<T> complete(final T result, final Exception error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    source.setException(error);
                } else {
                    source.setResult(result);
                }
            }
        });
        return source.getTask();
    }
}

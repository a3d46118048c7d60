// Stand-in for Cloud Firestore (not served here): collections of documents in this process's
// memory, one instance per process. Tasks complete at once; their listeners run on the main thread.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collections.computeIfAbsent(collectionPath, path -> new LinkedHashMap<>()));
    }
}

// Stand-in for Cloud Firestore (not served here): equality filters over one collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class Query {
    final Map<String, Map<String, Object>> documents;
    private final Predicate<Map<String, Object>> filter;

    Query(Map<String, Map<String, Object>> documents, Predicate<Map<String, Object>> filter) {
        this.documents = documents;
        this.filter = filter;
    }

    public Query whereEqualTo(String field, Object value) {
        Object stored = DocumentReference.toStored(value);
        // Long 1 and Double 1.0 differ here, while Firestore matches equal numbers of either type.
        return new Query(documents, filter.and(data -> Objects.equals(data.get(field), stored)));
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            if (filter.test(document.getValue())) {
                matches.add(new QueryDocumentSnapshot(document.getKey(), document.getValue()));
            }
        }
        return Tasks.forResult(new QuerySnapshot(matches));
    }
}

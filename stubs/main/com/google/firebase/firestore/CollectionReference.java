// Stand-in for Cloud Firestore (not served here): a collection, addressed by document id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {

    CollectionReference(Map<String, Map<String, Object>> documents) {
        super(documents, data -> true);
    }

    /**
     * Any string becomes the id here, even an empty one, which Firestore rejects.
     */
    public DocumentReference document(String documentPath) {
        return new DocumentReference(documents, documentPath);
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference document = document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        document.set(data);
        return Tasks.forResult(document);
    }
}

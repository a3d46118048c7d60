// Stand-in for Cloud Firestore (not served here): one document. set() stores a Map as given and
// an object as its public fields, whole numbers as Long and decimals as Double, as Firestore does.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final Map<String, Map<String, Object>> documents;
    private final String id;

    DocumentReference(Map<String, Map<String, Object>> documents, String id) {
        this.documents = documents;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, documents.get(id)));
    }

    public Task<Void> set(Object data) {
        Map<String, Object> stored = new HashMap<>();
        try {
            if (data instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                    stored.put((String) entry.getKey(), toStored(entry.getValue()));
                }
            } else {
                // Only public fields are read here; Firestore's mapper also reads public getters.
                for (Field field : data.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) stored.put(field.getName(), toStored(field.get(data)));
                }
            }
        } catch (IllegalAccessException e) {
            return Tasks.forException(e);
        }
        documents.put(id, stored);
        return Tasks.forResult(null);
    }

    static Object toStored(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        return value;
    }
}

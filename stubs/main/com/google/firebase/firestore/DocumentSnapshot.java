// Stand-in for Cloud Firestore (not served here): a document as it was read. toObject fills a new
// instance's public fields by name, converting numbers to the field's type; other keys are ignored.
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data == null ? null : new HashMap<>(data);
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return id;
    }

    public Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public <T> T toObject(Class<T> valueType) {
        if (data == null) return null;
        try {
            T object = valueType.getConstructor().newInstance();
            // Only public fields are filled; Firestore also uses public setters.
            for (Field field : valueType.getFields()) {
                if (!data.containsKey(field.getName())) continue;
                Object value = data.get(field.getName());
                Class<?> type = field.getType();
                if (value instanceof Number) {
                    Number number = (Number) value;
                    // A Long beyond int's range wraps and a Double is truncated here, where
                    // Firestore's mapper throws on both.
                    if (type == int.class || type == Integer.class) value = number.intValue();
                    else if (type == long.class || type == Long.class) value = number.longValue();
                    else if (type == double.class || type == Double.class) value = number.doubleValue();
                }
                field.set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + valueType.getName(), e);
        }
    }
}

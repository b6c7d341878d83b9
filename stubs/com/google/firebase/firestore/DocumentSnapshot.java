/*
 * get() reads one top-level key, unlike Firestore, which follows dotted field paths.
 */
package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Stand-in for a document snapshot of the document database. */
public class DocumentSnapshot {
    final String id;
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public <T> T toObject(Class<T> type) {
        return data == null ? null : FirebaseFirestore.MAPPER.convertValue(FirebaseFirestore.copy(data), type);
    }

    public Object get(String field) {
        return data == null ? null : FirebaseFirestore.copy(data.get(field));
    }

    public String getId() {
        return id;
    }

    List<Object> state() {
        return Arrays.asList(id, data);
    }
}

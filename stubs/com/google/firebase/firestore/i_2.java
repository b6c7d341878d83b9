package com.google.firebase.firestore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Stand-in for a document snapshot of the document database. */
public class i_2 {
    final String id;
    final Map<String, Object> data;

    i_2(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean a() {
        return data != null;
    }

    public <T> T k(Class<T> type) {
        return data == null ? null : FirebaseFirestore.MAPPER.convertValue(FirebaseFirestore.copy(data), type);
    }

    public Object e(String field) {
        return data == null ? null : FirebaseFirestore.copy(data.get(field));
    }

    public String g() {
        return id;
    }

    List<Object> state() {
        return Arrays.asList(id, data);
    }
}

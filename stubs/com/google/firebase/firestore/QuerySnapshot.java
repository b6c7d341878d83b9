/*
 * Copies the given documents, then converts each in order to a type.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a query snapshot of the document database. */
public class QuerySnapshot {
    private final List<DocumentSnapshot> docs;

    QuerySnapshot(List<DocumentSnapshot> docs) {
        this.docs = new ArrayList<>(docs);
    }

    public <T> List<T> toObjects(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (DocumentSnapshot doc : docs) {
            out.add(doc.toObject(type));
        }
        return out;
    }

    public boolean isEmpty() {
        return docs.isEmpty();
    }

    List<Object> state() {
        List<Object> state = new ArrayList<>();
        for (DocumentSnapshot doc : docs) {
            state.add(doc.state());
        }
        return state;
    }
}

package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a query snapshot of the document database. */
public class a0_2 {
    private final List<i_2> docs;

    a0_2(List<i_2> docs) {
        this.docs = new ArrayList<>(docs);
    }

    public <T> List<T> g(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (i_2 doc : docs) {
            out.add(doc.k(type));
        }
        return out;
    }

    public boolean isEmpty() {
        return docs.isEmpty();
    }

    List<Object> state() {
        List<Object> state = new ArrayList<>();
        for (i_2 doc : docs) {
            state.add(doc.state());
        }
        return state;
    }
}

package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

/** Stand-in for a collection of the document database: a query over all its documents. */
public class c_2 extends y_2 {

    c_2(FirebaseFirestore db, String path) {
        super(db, path);
    }

    public h_2 F(String id) {
        return new h_2(db, path, id);
    }

    public h_2 E() {
        return F(FirebaseFirestore.newId());
    }

    public Task<h_2> D(Object data) {
        h_2 doc = E();
        doc.w(data);
        return Task.forResult(doc);
    }
}

/*
 * Reads and writes go straight to db, and each returned Task is already complete, unlike
 * Firestore, whose tasks finish later.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for a document reference of the document database. */
public class DocumentReference {
    final FirebaseFirestore db;
    final String collection;
    final String id;

    DocumentReference(FirebaseFirestore db, String collection, String id) {
        this.db = db;
        this.collection = collection;
        this.id = id;
    }

    private DocumentSnapshot snapshot() {
        return new DocumentSnapshot(id, db.read(collection, id));
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(snapshot());
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return db.listen(this::snapshot, DocumentSnapshot::state, listener);
    }

    public Task<Void> set(Object data) {
        synchronized (db) {
            db.write(collection, id, db.toData(data, null));
        }
        return Tasks.forResult(null);
    }

    /**
     * The options argument is ignored: data is always deep-merged into the stored fields,
     * whichever SetOptions is passed.
     */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        synchronized (db) {
            Map<String, Object> old = db.read(collection, id);
            db.write(collection, id, merge(old == null ? new HashMap<>() : old, data));
        }
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> merge(Map<String, Object> into, Map<String, Object> data) {
        for (Map.Entry<String, Object> field : data.entrySet()) {
            Object old = into.get(field.getKey());
            if (field.getValue() instanceof Map && old instanceof Map) {
                into.put(field.getKey(), merge((Map<String, Object>) old, (Map<String, Object>) field.getValue()));
            } else {
                into.put(field.getKey(), db.store(field.getValue(), old));
            }
        }
        return into;
    }

    public Task<Void> update(String field, Object value) {
        Map<String, Object> data = new HashMap<>();
        data.put(field, value);
        return update(data);
    }

    public Task<Void> update(Map<String, Object> data) {
        synchronized (db) {
            Map<String, Object> old = db.read(collection, id);
            if (old == null) {
                return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + collection + "/" + id));
            }
            for (Map.Entry<String, Object> field : data.entrySet()) {
                old.put(field.getKey(), db.store(field.getValue(), old.get(field.getKey())));
            }
            db.write(collection, id, old);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        db.write(collection, id, null);
        return Tasks.forResult(null);
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, collection + "/" + id + "/" + name);
    }
}

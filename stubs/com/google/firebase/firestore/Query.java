package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for a query of the document database: equality filters, one order and a limit. */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final List<Object[]> filters = new ArrayList<>();
    private String orderField;
    private Direction direction;
    private long limit = Long.MAX_VALUE;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.filters.addAll(filters);
        q.orderField = orderField;
        q.direction = direction;
        q.limit = limit;
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        Query q = copy();
        q.filters.add(new Object[]{field, db.store(value, null)});
        return q;
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orderField = field;
        q.direction = direction;
        return q;
    }

    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    private QuerySnapshot run() {
        // Without orderBy, documents come in the order they were first written, and equal sort
        // keys keep that order; the service orders by document id in both cases.
        List<DocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : db.readAll(path).entrySet()) {
            boolean keep = orderField == null || doc.getValue().get(orderField) != null;
            for (Object[] filter : filters) {
                keep &= FirebaseFirestore.same(doc.getValue().get((String) filter[0]), filter[1]);
            }
            if (keep) {
                docs.add(new DocumentSnapshot(doc.getKey(), doc.getValue()));
            }
        }
        if (orderField != null) {
            docs.sort((a, b) -> {
                int c = compare(a.data.get(orderField), b.data.get(orderField));
                return direction == Direction.DESCENDING ? -c : c;
            });
        }
        return new QuerySnapshot(docs.subList(0, (int) Math.min(limit, docs.size())));
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        // Values of different types compare as equal here, while the service orders them by type.
        return 0;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(run());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(this::run, QuerySnapshot::state, listener);
    }
}

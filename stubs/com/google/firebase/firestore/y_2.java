package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for a query of the document database: equality filters, one order and a limit. */
public class y_2 {
    public enum b_2 { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final List<Object[]> filters = new ArrayList<>();
    private String orderField;
    private b_2 direction;
    private long limit = Long.MAX_VALUE;

    y_2(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private y_2 copy() {
        y_2 q = new y_2(db, path);
        q.filters.addAll(filters);
        q.orderField = orderField;
        q.direction = direction;
        q.limit = limit;
        return q;
    }

    public y_2 A(String field, Object value) {
        y_2 q = copy();
        q.filters.add(new Object[]{field, db.store(value, null)});
        return q;
    }

    public y_2 s(String field, b_2 direction) {
        y_2 q = copy();
        q.orderField = field;
        q.direction = direction;
        return q;
    }

    public y_2 q(long limit) {
        y_2 q = copy();
        q.limit = limit;
        return q;
    }

    private a0_2 run() {
        List<i_2> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : db.readAll(path).entrySet()) {
            boolean keep = orderField == null || doc.getValue().get(orderField) != null;
            for (Object[] filter : filters) {
                keep &= FirebaseFirestore.same(doc.getValue().get((String) filter[0]), filter[1]);
            }
            if (keep) {
                docs.add(new i_2(doc.getKey(), doc.getValue()));
            }
        }
        if (orderField != null) {
            docs.sort((a, b) -> {
                int c = compare(a.data.get(orderField), b.data.get(orderField));
                return direction == b_2.DESCENDING ? -c : c;
            });
        }
        return new a0_2(docs.subList(0, (int) Math.min(limit, docs.size())));
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return 0;
    }

    public Task<a0_2> i() {
        return Task.forResult(run());
    }

    public ListenerRegistration d(com.google.firebase.firestore.j_2<a0_2> listener) {
        return db.listen(this::run, a0_2::state, listener);
    }
}

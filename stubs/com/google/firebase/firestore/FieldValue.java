/*
 * A transform is applied to the old stored value when db writes it. Only long increments exist
 * here, unlike Firestore, which also accepts a double.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the document database's field values: array-remove, array-union,
 * increment and the time of the write, applied to the stored value when written.
 */
public class FieldValue {
    private final char kind;
    private final Object[] args;

    private FieldValue(char kind, Object... args) {
        this.kind = kind;
        this.args = args;
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue('a', elements);
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue('b', elements);
    }

    public static FieldValue increment(long n) {
        return new FieldValue('d', n);
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue('e');
    }

    Object apply(Object old, FirebaseFirestore db) {
        switch (kind) {
            case 'e':
                return db.now();
            case 'd':
                long n = (Long) args[0];
                if (old instanceof Double) {
                    return (Double) old + n;
                }
                return (old instanceof Long ? (Long) old : 0L) + n;
            default:
                List<Object> list = old instanceof List ? new ArrayList<>((List<?>) old) : new ArrayList<>();
                for (Object element : (List<?>) db.store(Arrays.asList(args), null)) {
                    if (kind == 'a') {
                        list.removeIf(item -> FirebaseFirestore.same(item, element));
                    } else if (!list.contains(element)) {
                        list.add(element);
                    }
                }
                return list;
        }
    }
}

package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the document database's field values: array-remove (a), array-union (b),
 * increment (d) and the time of the write (e), applied to the stored value when written.
 */
public class m_2 {
    private final char kind;
    private final Object[] args;

    private m_2(char kind, Object... args) {
        this.kind = kind;
        this.args = args;
    }

    public static m_2 a(Object... elements) {
        return new m_2('a', elements);
    }

    public static m_2 b(Object... elements) {
        return new m_2('b', elements);
    }

    public static m_2 d(long n) {
        return new m_2('d', n);
    }

    public static m_2 e() {
        return new m_2('e');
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

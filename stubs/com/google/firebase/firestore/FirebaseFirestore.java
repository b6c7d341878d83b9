package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Stand-in for the document database: one in-memory store per process. Documents are kept as the
 * real service keeps them (maps of Long, Double, String, Boolean, ArrayList and HashMap values),
 * objects are mapped to and from them by Jackson, and listeners get the current state at once and
 * again after every write that changes it, on the main thread.
 */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(new SimpleModule().addSerializer(FieldValue.class, new JsonSerializer<FieldValue>() {
                @Override
                public void serialize(FieldValue value, JsonGenerator gen, SerializerProvider provider) throws java.io.IOException {
                    // Field values are kept as they are, to be applied when the document is written.
                    gen.writeEmbeddedObject(value);
                }
            }));

    /** Collection path to its documents, by id. */
    private final Map<String, LinkedHashMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();
    private long lastTime;

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Time of a write: the clock, kept strictly increasing so that writes order by time. */
    synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    synchronized Map<String, Object> read(String collection, String id) {
        Map<String, Map<String, Object>> docs = collections.get(collection);
        Map<String, Object> data = docs == null ? null : docs.get(id);
        return data == null ? null : copy(data);
    }

    synchronized LinkedHashMap<String, Map<String, Object>> readAll(String collection) {
        LinkedHashMap<String, Map<String, Object>> out = new LinkedHashMap<>();
        Map<String, Map<String, Object>> docs = collections.get(collection);
        if (docs != null) {
            for (Map.Entry<String, Map<String, Object>> doc : docs.entrySet()) {
                out.put(doc.getKey(), copy(doc.getValue()));
            }
        }
        return out;
    }

    /** Stores data (null deletes) and tells every listener to look again. */
    void write(String collection, String id, Map<String, Object> data) {
        List<Runnable> toRun;
        synchronized (this) {
            LinkedHashMap<String, Map<String, Object>> docs = collections.computeIfAbsent(collection, k -> new LinkedHashMap<>());
            if (data == null) {
                docs.remove(id);
            } else {
                docs.put(id, data);
            }
            toRun = new ArrayList<>(listeners);
        }
        for (Runnable r : toRun) {
            r.run();
        }
    }

    /** Gives listener what read finds, now and again after each write that changes its state, until removed. */
    <T> ListenerRegistration listen(Supplier<T> read, Function<T, List<Object>> state, EventListener<T> listener) {
        Object[] last = {null};
        boolean[] removed = {false};
        Runnable check = () -> {
            T now = read.get();
            List<Object> nowState = state.apply(now);
            synchronized (last) {
                if (nowState.equals(last[0])) {
                    return;
                }
                last[0] = nowState;
            }
            post(() -> {
                if (!removed[0]) {
                    listener.onEvent(now, null);
                }
            });
        };
        synchronized (this) {
            listeners.add(check);
        }
        check.run();
        return () -> {
            removed[0] = true;
            synchronized (this) {
                listeners.remove(check);
            }
        };
    }

    /** An object or map as the service stores it, with field values applied against old. */
    @SuppressWarnings("unchecked")
    Map<String, Object> toData(Object obj, Map<String, Object> old) {
        Map<String, Object> fields = obj instanceof Map ? (Map<String, Object>) obj : MAPPER.convertValue(obj, Map.class);
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            out.put(field.getKey(), store(field.getValue(), old == null ? null : old.get(field.getKey())));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    Object store(Object value, Object old) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Number) {
            boolean whole = value instanceof Integer || value instanceof Short || value instanceof Byte;
            return whole ? (Object) ((Number) value).longValue() : (Object) ((Number) value).doubleValue();
        }
        if (value instanceof FieldValue) {
            return ((FieldValue) value).apply(old, this);
        }
        if (value instanceof Map) {
            return toData(value, old instanceof Map ? (Map<String, Object>) old : null);
        }
        if (value instanceof Collection) {
            ArrayList<Object> out = new ArrayList<>();
            for (Object item : (Collection<Object>) value) {
                out.add(store(item, null));
            }
            return out;
        }
        return toData(value, null);
    }

    @SuppressWarnings("unchecked")
    static <T> T copy(T value) {
        if (value instanceof Map) {
            HashMap<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                out.put(e.getKey(), copy(e.getValue()));
            }
            return (T) out;
        }
        if (value instanceof List) {
            ArrayList<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                out.add(copy(item));
            }
            return (T) out;
        }
        return value;
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }
}

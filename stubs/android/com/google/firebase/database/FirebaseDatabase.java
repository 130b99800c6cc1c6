// Stand-in for Firebase Realtime Database (firebase-database is served by no registry, and its
// server can't be reached here): one tree per process, written and read through the client's own
// API, with live listeners called on the main thread. It replaces the server too.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    /** Firebase's key order: keys that are integers first, in numeric order, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asInteger(a), y = asInteger(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private static FirebaseDatabase instance;

    /** Null, a leaf (String, Boolean, Long, Double) or a TreeMap of children. */
    private Object root;
    private final List<Listener> listeners = new ArrayList<>();
    private int pushCount;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    private static Long asInteger(String key) {
        try {
            return Long.parseLong(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) if (!part.isEmpty()) parts.add(part);
        return parts;
    }

    /** A written value as the tree stores it: whole numbers as Long, empty maps and null entries left out. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (!(value instanceof Double || value instanceof Float)) return ((Number) value).longValue();
            return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        throw new DatabaseException("Can't store a value of type " + value.getClass().getName());
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) map.put(e.getKey(), copy(e.getValue()));
        return map;
    }

    static Object nodeAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    private static Object setAt(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        if (value == null && !(node instanceof Map)) return node;
        TreeMap<String, Object> map = node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<>(KEY_ORDER);
        Object child = setAt(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Applies every write, then tells each live listener whose result changed. */
    synchronized void write(Map<List<String>, Object> writes) {
        for (Map.Entry<List<String>, Object> w : writes.entrySet()) root = setAt(root, w.getKey(), 0, w.getValue());
        for (Listener listener : listeners) {
            Object value = evaluate(listener.query);
            if (!Objects.equals(value, listener.lastValue)) {
                listener.lastValue = value;
                deliver(listener.query, listener.callback, value);
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener callback, boolean once) {
        Object value = evaluate(query);
        if (!once) {
            Listener listener = new Listener(query, callback);
            listener.lastValue = value;
            listeners.add(listener);
        }
        deliver(query, callback, value);
    }

    /** Stops the live listener added at the query's path with this callback. */
    synchronized void unlisten(Query query, ValueEventListener callback) {
        listeners.removeIf(listener -> listener.callback == callback && listener.query.path.equals(query.path));
    }

    private void deliver(Query query, ValueEventListener callback, Object value) {
        String key = query.path.isEmpty() ? null : query.path.get(query.path.size() - 1);
        DataSnapshot snapshot = new DataSnapshot(key, value);
        new Handler(Looper.getMainLooper()).post(() -> callback.onDataChange(snapshot));
    }

    /** The query's result: the node itself, or its children filtered, ordered by the child and limited. */
    private Object evaluate(Query query) {
        Object node = copy(nodeAt(root, query.path));
        if (query.orderBy == null || !(node instanceof Map)) return node;
        List<String> orderPath = split(query.orderBy);
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (query.equalTo != null) children.removeIf(e -> !query.equalTo.equals(nodeAt(e.getValue(), orderPath)));
        children.sort((a, b) -> {
            int byValue = compareValues(nodeAt(a.getValue(), orderPath), nodeAt(b.getValue(), orderPath));
            return byValue != 0 ? byValue : KEY_ORDER.compare(a.getKey(), b.getKey());
        });
        if (query.limitToLast > 0 && children.size() > query.limitToLast) {
            children = children.subList(children.size() - query.limitToLast, children.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) result.put(e.getKey(), e.getValue());
        return result.isEmpty() ? null : result;
    }

    /** Firebase's value order: null, false, true, numbers, strings, then objects. */
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        return v instanceof String ? 3 : 4;
    }

    /** A key unique in this process that sorts after every key pushed before it. */
    synchronized String pushKey() {
        return String.format(Locale.ROOT, "k%013d%010d", System.currentTimeMillis(), ++pushCount);
    }

    private static final class Listener {
        final Query query;
        final ValueEventListener callback;
        Object lastValue;

        Listener(Query query, ValueEventListener callback) {
            this.query = query;
            this.callback = callback;
        }
    }
}

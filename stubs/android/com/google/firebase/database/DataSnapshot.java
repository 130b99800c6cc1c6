// Stand-in for Firebase Realtime Database's snapshot (firebase-database is served by no registry):
// an unchangeable copy of a node, or of a query's result, at one moment.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return plain(value);
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) map.put(e.getKey(), plain(e.getValue()));
        return map;
    }

    /**
     * Only String, Boolean, Long, Double and Integer are converted, each only from a matching
     * stored type; Firebase's client also maps stored maps onto classes with public fields or
     * getters, which this stub rejects with DatabaseException.
     */
    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        if (valueType == String.class || valueType == Boolean.class) {
            if (valueType.isInstance(value)) return valueType.cast(value);
        } else if (value instanceof Number) {
            Number n = (Number) value;
            if (valueType == Long.class) return valueType.cast(n instanceof Long ? n : (long) n.doubleValue());
            if (valueType == Double.class) return valueType.cast(n.doubleValue());
            if (valueType == Integer.class) {
                if (n.doubleValue() < Integer.MIN_VALUE || n.doubleValue() > Integer.MAX_VALUE) {
                    throw new DatabaseException("Numeric value out of 32-bit integer range: " + n);
                }
                return valueType.cast(n.intValue());
            }
        }
        throw new DatabaseException("Failed to convert a value of type " + value.getClass().getName() + " to " + valueType.getName());
    }

    public DataSnapshot child(String path) {
        List<String> parts = FirebaseDatabase.split(path);
        return new DataSnapshot(parts.get(parts.size() - 1), FirebaseDatabase.nodeAt(value, parts));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) children.add(new DataSnapshot(e.getKey(), e.getValue()));
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}

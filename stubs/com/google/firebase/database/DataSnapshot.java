/*
 * Part of the in-memory Realtime Database stand-in: an unchanging copy of the value at one path.
 */
package com.google.firebase.database;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Unlike the Firebase class, this stub has no getChildren, exists, hasChild or getRef.
 */
public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public DataSnapshot child(String path) {
        String[] parts = FirebaseDatabase.parts(FirebaseDatabase.normalize(path));
        return new DataSnapshot(parts.length == 0 ? key : parts[parts.length - 1], FirebaseDatabase.walk(node, parts));
    }

    @Nullable
    public String getKey() {
        return key;
    }

    @Nullable
    public Object getValue() {
        return Values.plain(node);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) Values.convert(node, type);
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }
}

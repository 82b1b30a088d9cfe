/*
 * Stand-in for Firebase Realtime Database (not served by any registry reached here): one in-memory
 * tree of values per process, with only the members this app calls. Writes replace the values
 * under a path; every registered listener whose data changed is told on the main looper.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** Keys that are 32-bit integers sort first, by value, then the others as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private Object root;
    private final List<Query.Registration> registrations = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    static String normalize(String path) {
        StringBuilder out = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append('/');
            out.append(part);
        }
        return out.toString();
    }

    static String[] parts(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    synchronized Object get(String path) {
        return walk(root, parts(path));
    }

    static Object walk(Object node, String[] parts) {
        for (String part : parts) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    void set(String path, Object value) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            root = with(root, parts(path), 0, Values.toTree(value, System.currentTimeMillis()));
            for (Query.Registration registration : registrations) registration.update(events);
        }
        for (Runnable event : events) main.post(event);
    }

    /** Copies the maps on the way down, so snapshots already handed out never change. */
    private static Object with(Object node, String[] parts, int i, Object value) {
        if (i == parts.length) return value;
        Map<String, Object> map = new TreeMap<>(KEYS);
        if (node instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> old = (Map<String, Object>) node;
            map.putAll(old);
        }
        Object child = with(map.get(parts[i]), parts, i + 1, value);
        if (child == null) map.remove(parts[i]);
        else map.put(parts[i], child);
        return map.isEmpty() ? null : map;
    }

    /** Listeners on the path stop, whatever order, start or limit they were added with. */
    synchronized void unregister(String path, Object listener) {
        registrations.removeIf(registration -> registration.listens(path, listener));
    }

    void register(Query.Registration registration, boolean keep) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            registration.start(events);
            if (keep) registrations.add(registration);
        }
        for (Runnable event : events) main.post(event);
    }
}

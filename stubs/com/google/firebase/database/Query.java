/*
 * Part of the in-memory Realtime Database stand-in: a path with an optional order, start and limit,
 * as the Realtime Database applies them, and the listeners registered on it.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private final Double start;
    private final Integer limitLast;

    Query(FirebaseDatabase database, String path, String orderBy, Double start, Integer limitLast) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.limitLast = limitLast;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, start, limitLast);
    }

    public Query startAt(double value) {
        return new Query(database, path, orderBy, value, limitLast);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderBy, start, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(new Registration(this, listener, null), true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.register(new Registration(this, listener, null), false);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(new Registration(this, null, listener), true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unregister(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unregister(path, listener);
    }

    String key() {
        String[] parts = FirebaseDatabase.parts(path);
        return parts.length == 0 ? null : parts[parts.length - 1];
    }

    /** Children without the ordered value first, then false, true, numbers, strings and objects. */
    private int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    private int compareValues(Object a, Object b) {
        int byRank = Integer.compare(rank(a), rank(b));
        if (byRank != 0) return byRank;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private Object orderValue(Object child) {
        return orderBy == null ? null : FirebaseDatabase.walk(child, FirebaseDatabase.parts(FirebaseDatabase.normalize(orderBy)));
    }

    /** The children in this query, in its order, after its start and limit. */
    Map<String, Object> children() {
        Object node = database.get(path);
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) node;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (start == null || compareValues(orderValue(entry.getValue()), start) >= 0) entries.add(entry);
            }
        }
        entries.sort((a, b) -> {
            int byValue = compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
            return byValue != 0 ? byValue : FirebaseDatabase.KEYS.compare(a.getKey(), b.getKey());
        });
        if (limitLast != null && entries.size() > limitLast) entries = entries.subList(entries.size() - limitLast, entries.size());
        Map<String, Object> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) ordered.put(entry.getKey(), entry.getValue());
        return ordered;
    }

    static final class Registration {
        private final Query query;
        private final ValueEventListener value;
        private final ChildEventListener child;
        private Object last;

        boolean listens(String path, Object listener) {
            return query.path.equals(path) && (value == listener || child == listener);
        }

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }

        void start(List<Runnable> events) {
            if (value != null) {
                // Value listeners here get the whole node at the path, ignoring the query's order,
                // start and limit, which Firebase also applies to value events.
                last = query.database.get(query.path);
                DataSnapshot snapshot = new DataSnapshot(query.key(), last);
                events.add(() -> value.onDataChange(snapshot));
            } else {
                last = new LinkedHashMap<String, Object>();
                update(events);
            }
        }

        @SuppressWarnings("unchecked")
        void update(List<Runnable> events) {
            if (value != null) {
                Object now = query.database.get(query.path);
                if (!Objects.equals(now, last)) {
                    last = now;
                    DataSnapshot snapshot = new DataSnapshot(query.key(), now);
                    events.add(() -> value.onDataChange(snapshot));
                }
                return;
            }
            Map<String, Object> before = (Map<String, Object>) last;
            Map<String, Object> after = query.children();
            last = after;
            for (Map.Entry<String, Object> entry : before.entrySet()) {
                if (!after.containsKey(entry.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                    events.add(() -> child.onChildRemoved(snapshot));
                }
            }
            List<String> kept = new ArrayList<>(before.keySet());
            kept.retainAll(after.keySet());
            List<String> keptAfter = new ArrayList<>(after.keySet());
            keptAfter.retainAll(before.keySet());
            String previous = null;
            for (Map.Entry<String, Object> entry : after.entrySet()) {
                String key = entry.getKey();
                DataSnapshot snapshot = new DataSnapshot(key, entry.getValue());
                String previousKey = previous;
                if (!before.containsKey(key)) {
                    events.add(() -> child.onChildAdded(snapshot, previousKey));
                } else {
                    if (!Objects.equals(before.get(key), entry.getValue())) {
                        events.add(() -> child.onChildChanged(snapshot, previousKey));
                    }
                    int at = keptAfter.indexOf(key);
                    String keptBefore = kept.indexOf(key) > 0 ? kept.get(kept.indexOf(key) - 1) : null;
                    if (!Objects.equals(at > 0 ? keptAfter.get(at - 1) : null, keptBefore)) {
                        events.add(() -> child.onChildMoved(snapshot, previousKey));
                    }
                }
                previous = key;
            }
        }
    }
}

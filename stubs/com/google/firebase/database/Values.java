/*
 * Part of the in-memory Realtime Database stand-in: turns what the app writes into the stored tree
 * and what is stored into what the app reads.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {
    private Values() {}

    /** Strings, booleans, whole numbers as Long, other numbers as Double, maps and lists as sorted maps. */
    static Object toTree(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) return ((Number) value).doubleValue();
        if (value.equals(ServerValue.TIMESTAMP)) return now;
        Map<String, Object> map = new TreeMap<>(FirebaseDatabase.KEYS);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(entry.getValue(), now);
                if (child != null) map.put(String.valueOf(entry.getKey()), child);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = toTree(list.get(i), now);
                if (child != null) map.put(String.valueOf(i), child);
            }
        } else {
            // Firebase would serialize such an object through its getters and public fields; this
            // stub accepts only maps and lists.
            throw new DatabaseException("Cannot store a value of type " + value.getClass().getName());
        }
        return map.isEmpty() ? null : map;
    }

    static Object plain(Object node) {
        // Maps come back as maps even with keys 0, 1, 2; Firebase's getValue returns such
        // array-like nodes as a List.
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) copy.put((String) entry.getKey(), plain(entry.getValue()));
        return copy;
    }

    static Object convert(Object node, Class<?> type) {
        if (node == null) return null;
        if (type == Object.class) return plain(node);
        if (type == String.class) {
            if (node instanceof String) return node;
        } else if (type == Integer.class || type == int.class) {
            if (node instanceof Number) return ((Number) node).intValue();
        } else if (type == Long.class || type == long.class) {
            if (node instanceof Number) return ((Number) node).longValue();
        } else if (type == Double.class || type == double.class) {
            if (node instanceof Number) return ((Number) node).doubleValue();
        } else if (type == Boolean.class || type == boolean.class) {
            if (node instanceof Boolean) return node;
        } else if (node instanceof Map) {
            return bean((Map<?, ?>) node, type);
        }
        throw new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + type.getName());
    }

    /** A class with a no-argument constructor, filled through its setters or fields; other keys are left out. */
    private static Object bean(Map<?, ?> map, Class<?> type) {
        try {
            Object bean = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = (String) entry.getKey();
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                Method method = null;
                for (Method candidate : type.getMethods()) {
                    if (candidate.getName().equals(setter) && candidate.getParameterTypes().length == 1) method = candidate;
                }
                if (method != null) {
                    method.invoke(bean, convert(entry.getValue(), method.getParameterTypes()[0]));
                    continue;
                }
                try {
                    // This stub also fills private fields, while Firebase's mapper sets only
                    // public fields and setters.
                    Field field = type.getDeclaredField(key);
                    field.setAccessible(true);
                    field.set(bean, convert(entry.getValue(), field.getType()));
                } catch (NoSuchFieldException ignored) {
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot make a " + type.getName() + ": " + e);
        }
    }
}

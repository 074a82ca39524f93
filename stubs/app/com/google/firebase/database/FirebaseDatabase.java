/*
 * Stand-in for Firebase Realtime Database's FirebaseDatabase (the real service can't be reached here).
 * One in-process tree shared by every app instance of this process. Child events go to the listeners
 * on the main thread, in the order the changes were made: on attach first every existing child in key
 * order, then each later change. Values are kept as a map of the object's fields.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /** One node of the tree: its value (fields of an object) or its children, and its listeners. */
    static final class Node {
        Map<String, Object> value;
        final TreeMap<String, Node> children = new TreeMap<>();
        final List<Registration> listeners = new ArrayList<>();
    }

    /** One addChildEventListener call; removeEventListener switches it off, so queued events are dropped. */
    static final class Registration {
        final ChildEventListener listener;
        boolean active = true;

        Registration(ChildEventListener listener) { this.listener = listener; }
    }

    private final Node root = new Node();
    private long pushCount;

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<String>());
    }

    synchronized Node node(List<String> path, boolean create) {
        Node n = root;
        for (String key : path) {
            Node c = n.children.get(key);
            if (c == null) {
                if (!create) return null;
                c = new Node();
                n.children.put(key, c);
            }
            n = c;
        }
        return n;
    }

    /** Unique keys that sort in the order they were made. */
    synchronized String pushKey() {
        return String.format("-%013d%06d", System.currentTimeMillis(), ++pushCount);
    }

    /** Writes (value != null) or removes (value == null) the child at path and tells the parent's listeners. */
    synchronized void write(List<String> path, Object value) {
        if (path.isEmpty()) return;
        Node parent = node(path.subList(0, path.size() - 1), true);
        String key = path.get(path.size() - 1);
        Node old = parent.children.get(key);
        if (value == null) {
            if (old == null) return;
            parent.children.remove(key);
            post(parent, new DataSnapshot(key, old.value), 2, null);
            return;
        }
        Node n = old != null ? old : new Node();
        n.value = fields(value);
        n.children.clear();
        parent.children.put(key, n);
        post(parent, new DataSnapshot(key, n.value), old == null ? 0 : 1, parent.children.lowerKey(key));
    }

    synchronized void addListener(List<String> path, ChildEventListener l) {
        Node n = node(path, true);
        Registration r = new Registration(l);
        n.listeners.add(r);
        String previous = null;
        for (Map.Entry<String, Node> e : n.children.entrySet()) {
            deliver(r, new DataSnapshot(e.getKey(), e.getValue().value), 0, previous);
            previous = e.getKey();
        }
    }

    synchronized void removeListener(List<String> path, ChildEventListener l) {
        Node n = node(path, true);
        for (Registration r : new ArrayList<>(n.listeners)) {
            if (r.listener == l) {
                r.active = false;
                n.listeners.remove(r);
            }
        }
    }

    private void post(Node n, DataSnapshot s, int type, String previous) {
        for (Registration r : new ArrayList<>(n.listeners)) {
            deliver(r, s, type, previous);
        }
    }

    // 0 added, 1 changed, 2 removed
    private void deliver(final Registration r, final DataSnapshot s, final int type, final String previous) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!r.active) return;
                if (type == 0) r.listener.onChildAdded(s, previous);
                else if (type == 1) r.listener.onChildChanged(s, previous);
                else r.listener.onChildRemoved(s);
            }
        });
    }

    /** The object's non-null fields (superclasses too), by name; null properties are not stored. */
    static Map<String, Object> fields(Object o) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers()) || f.isSynthetic()) continue;
                try {
                    f.setAccessible(true);
                    Object v = f.get(o);
                    if (v != null && !m.containsKey(f.getName())) m.put(f.getName(), v);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return m;
    }
}

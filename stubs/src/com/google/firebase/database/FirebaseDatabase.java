/*
 * Stand-in for the Firebase Realtime Database (not served): one tree of maps kept in this
 * process. Writes go to paths; child listeners hear added, changed and removed children on the
 * main thread, and hear the existing children when they are added.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tree lives only in memory for this process, with no server, no persistence and no other
 * clients.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;
    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Object[]> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null)
            instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.join("", path));
    }

    synchronized void addListener(String path, final ChildEventListener listener) {
        listeners.add(new Object[]{path, listener});
        // previousChildName is always null here, and children come in insertion order rather than
        // the real database's key order.
        for (final Map.Entry<String, Object> child : children(path).entrySet())
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onChildAdded(new DataSnapshot(child.getKey(), child.getValue()), null);
                }
            });
    }

    synchronized void removeListener(ChildEventListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--)
            if (listeners.get(i)[1] == listener)
                listeners.remove(i);
    }

    /** Sets each path to its value (null removes it), then tells the listeners what changed. */
    synchronized void write(Map<String, Object> values) {
        List<Map<String, Object>> before = new ArrayList<>();
        for (Object[] l : listeners)
            before.add(children((String) l[0]));
        for (Map.Entry<String, Object> e : values.entrySet())
            set(e.getKey(), copy(e.getValue()));
        // onChildMoved and onCancelled are never called here, unlike in the real database.
        for (int i = 0; i < listeners.size(); i++) {
            final ChildEventListener listener = (ChildEventListener) listeners.get(i)[1];
            final Map<String, Object> old = before.get(i);
            final Map<String, Object> now = children((String) listeners.get(i)[0]);
            for (final Map.Entry<String, Object> child : now.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                if (!old.containsKey(child.getKey()))
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildAdded(snapshot, null);
                        }
                    });
                else if (!old.get(child.getKey()).equals(child.getValue()))
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildChanged(snapshot, null);
                        }
                    });
            }
            for (final Map.Entry<String, Object> child : old.entrySet())
                if (!now.containsKey(child.getKey()))
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildRemoved(new DataSnapshot(child.getKey(), child.getValue()));
                        }
                    });
        }
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    /** A copy of the children at path, so later writes don't change it. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> children(String path) {
        Object node = root;
        for (String segment : segments(path)) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(segment) : null;
        }
        return node instanceof Map ? (Map<String, Object>) copy(node) : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    private void set(String path, Object value) {
        String[] segments = segments(path);
        Map<String, Object> node = root;
        for (int i = 0; i < segments.length - 1; i++) {
            Object next = node.get(segments[i]);
            if (!(next instanceof Map)) {
                if (value == null)
                    return;
                next = new LinkedHashMap<String, Object>();
                node.put(segments[i], next);
            }
            node = (Map<String, Object>) next;
        }
        // Emptied parent maps stay in the tree, so a listener one level up still sees the child
        // with an empty value, where the real database drops empty nodes.
        if (value == null)
            node.remove(segments[segments.length - 1]);
        else
            node.put(segments[segments.length - 1], value);
    }

    private static String[] segments(String path) {
        return path.length() == 0 ? new String[0] : path.split("/");
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (!(value instanceof Map))
            return value;
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
            if (e.getValue() != null)
                copy.put(e.getKey(), copy(e.getValue()));
        return copy;
    }
}

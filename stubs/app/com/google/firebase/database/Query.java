/*
 * Stand-in for Firebase Realtime Database's Query: a place in the in-process tree of FirebaseDatabase
 * that child listeners can be added to and removed from (also from inside a callback).
 */
package com.google.firebase.database;

import java.util.List;

public class Query {

    final List<String> path;

    Query(List<String> path) {
        this.path = path;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().removeListener(path, listener);
    }
}

/*
 * Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-process tree of
 * FirebaseDatabase, with child, push, setValue and removeValue.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path);
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        for (String s : pathString.split("/")) {
            if (!s.isEmpty()) p.add(s);
        }
        return new DatabaseReference(p);
    }

    /** A new child with a unique key, later keys sorting after earlier ones. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.getInstance().pushKey());
    }

    public void setValue(Object value) {
        FirebaseDatabase.getInstance().write(path, value);
    }

    public void removeValue() {
        FirebaseDatabase.getInstance().write(path, null);
    }
}

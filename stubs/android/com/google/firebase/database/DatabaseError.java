// Stand-in for Firebase Realtime Database's error (firebase-database is served by no registry).
// The in-process tree never cancels a listener, so nothing here creates one.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

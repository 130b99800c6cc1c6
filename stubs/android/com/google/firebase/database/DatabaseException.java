// Stand-in for Firebase Realtime Database's exception (firebase-database is served by no registry).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}

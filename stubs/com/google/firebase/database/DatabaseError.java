/*
 * Part of the in-memory Realtime Database stand-in. A local tree never cancels a listener, so
 * nothing makes one of these; the listeners only name the type.
 */
package com.google.firebase.database;

public final class DatabaseError {
    private DatabaseError() {}
}

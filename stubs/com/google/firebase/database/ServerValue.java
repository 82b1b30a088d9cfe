/*
 * Part of the in-memory Realtime Database stand-in: TIMESTAMP is replaced by the write time.
 */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}

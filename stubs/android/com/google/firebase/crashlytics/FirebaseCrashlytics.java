// Plain stand-in for Firebase Crashlytics, which cannot be had here; it keeps the keys in memory so they can be read back.
package com.google.firebase.crashlytics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, Object> customKeys = Collections.synchronizedMap(new HashMap<>());

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, int value) {
        customKeys.put(key, value);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    /**
     * Crashlytics has no such reader; its keys are only sent with crash reports.
     */
    public Map<String, Object> getCustomKeys() {
        synchronized (customKeys) {
            return new HashMap<>(customKeys);
        }
    }
}

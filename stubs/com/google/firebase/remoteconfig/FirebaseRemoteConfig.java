// Stand-in for Firebase Remote Config (not served): the project's remote values are read on each
// fetch from the SharedPreferences file "firebase_remote_config" of the default FirebaseApp's
// context (the stand-in for the Firebase backend) and activated; with no values there the config is
// empty.
package com.google.firebase.remoteconfig;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseRemoteConfig {

    private static final String PREFS = "firebase_remote_config";

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /**
     * Values are read and activated at once on the calling thread, and the Task comes back already
     * finished, unlike Firebase, which fetches over the network and completes the Task later.
     */
    public synchronized Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched = new HashMap<>();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
            fetched.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        boolean activated = !fetched.equals(active);
        active = fetched;
        System.out.println("FirebaseRemoteConfig fetchAndActivate " + active);
        return new Task<>(activated, null);
    }

    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : active.keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }
}

// Stand-in for Firebase's FirebaseInstanceId (not served): makes the instance id once (a random
// UUID) and keeps it in the SharedPreferences of the default FirebaseApp's context.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid";
    private static final String KEY_ID = "instance_id";

    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static FirebaseInstanceId getInstance() {
        // A new object is built on every call, unlike Firebase, which hands back one shared
        // instance for the default app.
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public String getId() {
        synchronized (FirebaseInstanceId.class) {
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_ID, id).commit();
            }
            System.out.println("FirebaseInstanceId getId " + id);
            return id;
        }
    }
}

// Stand-in for Firebase's FirebaseApp (not served): the default app, holding the application
// context that the other Firebase stand-ins keep their data in.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Always succeeds here; Firebase reads options from resources and returns null when they
        // are missing.
        if (defaultApp == null) {
            defaultApp = new FirebaseApp(context.getApplicationContext());
            System.out.println("FirebaseApp initializeApp");
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}

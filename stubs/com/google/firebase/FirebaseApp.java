// Stand-in for Firebase's FirebaseApp: the default app, holding the application context.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static volatile FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Makes the default app for this context's application; a second call replaces it. */
    public static FirebaseApp initializeApp(Context context) {
        Context appContext = context.getApplicationContext();
        instance = new FirebaseApp(appContext != null ? appContext : context);
        return instance;
    }

    /** The default app; throws IllegalStateException when initializeApp has not run. */
    public static FirebaseApp getInstance() {
        FirebaseApp app = instance;
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return app;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}

// Stand-in for Firebase Crashlytics, which no registry here serves: it sends nothing and keeps the
// exceptions it is given, so a run or a test can read them back.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public final List<Throwable> exceptions = new ArrayList<>();

    /**
     * Unlike Firebase, needs no initialized FirebaseApp.
     */
    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }
}

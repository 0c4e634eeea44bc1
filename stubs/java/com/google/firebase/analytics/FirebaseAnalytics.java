// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no package
// registry here serves. It has only the two members the app calls and sends nothing anywhere; it
// only keeps whether collection was enabled.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    /**
     * Collection is off by default here. Firebase collects by default.
     */
    private boolean mAnalyticsCollectionEnabled = false;

    private FirebaseAnalytics() {
    }

    /**
     * One instance per process, as with the real class; the context is not kept.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (context == null)
            throw new NullPointerException("context");
        if (sInstance == null)
            sInstance = new FirebaseAnalytics();
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mAnalyticsCollectionEnabled = enabled;
    }
}

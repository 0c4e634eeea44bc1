/*
 * Turns on Firebase Analytics collection, using the application object as the Android context.
 * Callers get an instance through getInstance and then call init.
 */
package br.com.renlavio.ceo.firebase;

import android.content.Context;

import br.com.renlavio.ceo.FuturaCeoApplication;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Firebase {

    private static Firebase sInstance;

    private Firebase() {

    }

    public void init() {
        initAnalytics();
    }

    private void initAnalytics() {
        FirebaseAnalytics.getInstance(getContext()).setAnalyticsCollectionEnabled(true);
    }

    private Context getContext() {
        return FuturaCeoApplication.getInstance();
    }

    public static Firebase getInstance() {
        return sInstance == null ? new Firebase() : sInstance;

    }
}

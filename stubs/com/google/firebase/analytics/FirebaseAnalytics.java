/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, on Google's Maven, which can't be
 * reached here). It keeps on the device what it was handed: whether collection is on, the logged events with
 * their parameters and the user id.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAnalytics {
    /** One logged event: its name and parameters, as given. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;

    public boolean collectionEnabled = true;
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** Events logged while collection is off are not kept. */
    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) events.add(new Event(name, params));
    }

    public void setUserId(String id) {
        userId = id;
    }
}

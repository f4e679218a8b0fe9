/*
 * Stand-in for the Singular SDK (com.singular.sdk:singular_sdk, served only from its maker's own repository). It
 * keeps on the device what it was handed: the config it was started with, the FCM token, the events with their
 * arguments, under-13 tracking, the custom user id and the install referrer.
 */
package com.singular.sdk;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Singular {
    /** One event: its name and its key/value arguments, as given. */
    public static final class Event {
        public final String name;
        public final List<Object> args;

        Event(String name, List<Object> args) {
            this.name = name;
            this.args = args;
        }
    }

    public static SingularConfig config;
    public static String fcmDeviceToken;
    public static final List<Event> events = new CopyOnWriteArrayList<>();
    public static boolean under13;
    public static String customUserId;
    public static String referrer;

    public static boolean init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        return true;
    }

    public static void setFCMDeviceToken(String token) {
        fcmDeviceToken = token;
    }

    public static boolean event(String name, Object... args) {
        events.add(new Event(name, Arrays.asList(args)));
        return true;
    }

    public static void trackingUnder13() {
        under13 = true;
    }

    public static void setCustomUserId(String id) {
        customUserId = id;
    }

    public static void unsetCustomUserId() {
        customUserId = null;
    }
}

package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Firebase Cloud Messaging, which needs Google Play services and a Firebase project
 * that can't be had here. It sends and receives nothing: it keeps the topics that this process
 * subscribed to, where a test can read them.
 */
public class FirebaseMessaging {

    public static final Set<String> TEMAS = new HashSet<>();

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        TEMAS.add(topic);
    }
}

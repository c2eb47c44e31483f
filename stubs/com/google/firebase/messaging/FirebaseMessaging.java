// Stand-in for Firebase Messaging (the push service can't be had here): a topic subscription has no
// service to reach, so it is accepted as it is.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
    }
}

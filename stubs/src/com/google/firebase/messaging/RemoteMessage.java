/*
 * Stand-in for Firebase Cloud Messaging's message (not served), read from the extras of the
 * message's intent: "from", the notification's "gcm.notification.title" / "gcm.notification.body",
 * and every other extra as data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static class Notification {
        private final String title, body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final Bundle extras;

    RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        // Unlike the Firebase SDK, which also leaves out "collapse_key" and "message_type" and
        // keeps only string values, this stub passes those keys on as data and turns every value
        // into text.
        for (String key : extras.keySet())
            if (!key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google."))
                data.put(key, String.valueOf(extras.get(key)));
        return data;
    }

    public Notification getNotification() {
        String title = extras.getString("gcm.notification.title");
        String body = extras.getString("gcm.notification.body");
        if (title == null && body == null)
            return null;
        return new Notification(title, body);
    }
}

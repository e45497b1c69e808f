// Stand-in for Firebase Cloud Messaging's topic API (firebase-messaging): keeps the set of
// subscribed topics in memory. A topic name the real service refuses (not matching
// [a-zA-Z0-9-_.~%]{1,900}, after an optional "/topics/" prefix) fails its Task, as the real
// one does. Tasks complete on the main thread.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static FirebaseMessaging instance;

    private final Set<String> topics = new HashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return change(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return change(topic, false);
    }

    /** A copy of the topics subscribed so far. */
    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new HashSet<>(topics));
    }

    private Task<Void> change(String topic, final boolean subscribe) {
        if (topic != null && topic.startsWith("/topics/")) {
            topic = topic.substring("/topics/".length());
        }
        final String name = topic;
        final boolean valid = name != null && TOPIC_NAME.matcher(name).matches();
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!valid) {
                    source.setException(new IllegalArgumentException("Invalid topic name: " + name
                            + " does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}."));
                    return;
                }
                synchronized (FirebaseMessaging.this) {
                    if (subscribe) {
                        topics.add(name);
                    } else {
                        topics.remove(name);
                    }
                }
                source.setResult(null);
            }
        });
        return source.getTask();
    }
}

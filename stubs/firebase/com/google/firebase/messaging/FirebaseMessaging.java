/*
 * Stand-in for Firebase Cloud Messaging (Google's push service), which needs the maker's project
 * keys and Google's servers and so cannot run here. Only what the app calls: getInstance() and
 * getToken(). With no push service there is no token: the task fails, as the real one does when
 * the device cannot register.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}

/*
 * Stand-in for the Firebase Cloud Messaging service base class (see FirebaseMessaging.java):
 * a plain Service that no push service ever calls. Only the member the app overrides.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

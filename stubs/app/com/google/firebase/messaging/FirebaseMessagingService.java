/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (its token and delivery need Google
 * Play services, which are not here): a plain Service whose two callbacks do nothing until overridden.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}

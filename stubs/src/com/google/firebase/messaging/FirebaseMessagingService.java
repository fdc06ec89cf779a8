// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Firebase is not on the class
// path here): a plain Service whose push callbacks do nothing unless a subclass overrides them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Firebase and its servers can't be had
// here): it keeps the auto-init flag it is given and issues this install's registration token, a
// random one made on first request.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private boolean autoInitEnabled;
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            // Kept only in memory, so each process gets a new token; Firebase's token persists
            // across launches.
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }
}

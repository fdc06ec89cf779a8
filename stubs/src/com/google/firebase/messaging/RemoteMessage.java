// Stand-in for Firebase Cloud Messaging's RemoteMessage (Firebase is not on the class path here):
// a push as delivered in an intent's extras, read back as its data map.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        final Map<String, String> data = new HashMap<>();
        // Keeps all String extras; Firebase drops its google. and gcm. keys.
        for (String key : bundle.keySet()) {
            final Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}

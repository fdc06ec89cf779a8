package im.crisp.client.external.notification;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

/**
 * Crisp service class for Firebase messages
 * Must be registered in the AndroidManifest.xml file.
 */
public class CrispNotificationService extends FirebaseMessagingService {

    /**
     * Only Crisp messages are handled here. Any other push is ignored unless a subclass handles
     * it.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Check for Crisp notification first
        if (CrispNotificationClient.isCrispNotification(remoteMessage)) {
            Crisp.log(Logger.Level.INFO, "Crisp", "Notification received from Crisp");
            CrispNotificationClient.handleNotification(this, remoteMessage);
        }
    }

    /**
     * Every new token is forwarded. sendTokenToCrisp decides whether it is actually sent.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        CrispNotificationClient.sendTokenToCrisp(this, token);
    }

}

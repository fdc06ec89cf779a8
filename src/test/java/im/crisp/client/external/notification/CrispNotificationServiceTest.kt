/*
 * Robolectric test of the Firebase messaging path from end to end. The service must be found
 * through its manifest intent filter. A Crisp push must post a notification on a per-website
 * channel whose tap opens ChatActivity for the pushed session, and a second push must replace that
 * notification. A new token must be saved to shared preferences. The permission, the stored
 * session and the messaging setup come first, because each push is judged against them.
 */
package im.crisp.client.external.notification

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import im.crisp.client.R
import im.crisp.client.external.ChatActivity
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent
import im.crisp.client.internal.store.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrispNotificationServiceTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Wraps string pairs in the Bundle behind a RemoteMessage, so each test push reaches
     * onMessageReceived as a data message.
     */
    private fun push(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } })

    @Test
    fun crispPushPostsNotificationThatOpensTheChat() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        SessionStore.getInstance(context).setSessionJoinedEvent("website-1", SessionJoinedEvent("session-1"))
        // Sets up messaging for website-1 before any push arrives.
        CrispNotificationClient.initFirebaseMessaging(context, "website-1", "Support")
        // Android finds the service by its intent filter in the manifest.
        val registered = context.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0)
        // Fails if the manifest's MESSAGING_EVENT filter resolves to some other service or to
        // none.
        assertEquals(CrispNotificationService::class.java.name, registered!!.serviceInfo.name)
        val service = Robolectric.buildService(CrispNotificationService::class.java).create().get()
        val manager = context.getSystemService(NotificationManager::class.java)!!

        val crispPush = arrayOf("sender" to "crisp", "website_id" to "website-1", "session_id" to "session-1", "title" to "Anna")
        // This push has no sender key, so it is ignored and nothing is posted.
        service.onMessageReceived(push("website_id" to "website-1", "session_id" to "session-1", "body" to "Other"))
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        service.onMessageReceived(push(*crispPush, "body" to "Hello"))

        val notification = shadowOf(manager).allNotifications.single()
        // The channel id is a string resource formatted with the website id, so each website gets
        // its own channel.
        val channelId = context.getString(R.string.crisp_sdk_notification_channel_id, "website-1")
        assertEquals(channelId, notification.channelId)
        assertNotNull(manager.getNotificationChannel(channelId))
        assertEquals("Anna", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The last intent saved in the tap's PendingIntent is the one that would be started;
        // getSessionId reads the session back out of it.
        val tap = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(ChatActivity::class.java.name, tap.component!!.className)
        assertEquals("session-1", CrispNotificationClient.getSessionId(tap))

        // A second push for the same website replaces the shown one and is marked as continued.
        service.onMessageReceived(push(*crispPush, "body" to "Again"))
        val continued = shadowOf(manager).allNotifications.single()
        // Only one notification remains, and its text is the new body after an ellipsis line.
        assertEquals("[…]\nAgain", continued.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        service.onNewToken("token-1")
        // The token is stored in the crisp_sdk preferences under push_token, read here with mode
        // 0, which is MODE_PRIVATE.
        assertEquals("token-1", context.getSharedPreferences("crisp_sdk", 0).getString("push_token", null))
    }
}

/*
 * Robolectric tests of CrispNotificationClient's static helpers. They check which push payloads
 * count as Crisp's, and how the session checks compare intent extras against the sessions kept in
 * SessionStore and the website given to Crisp.configure. They also check when handleNotification
 * posts nothing and when openChatbox starts ChatActivity. The second test depends on its order of
 * steps: both sessions are stored and website-1 is configured before any check runs, and the
 * notification permission is granted only between the two handleNotification calls.
 */
package im.crisp.client.external.notification

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import im.crisp.client.external.ChatActivity
import im.crisp.client.external.Crisp
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent
import im.crisp.client.internal.store.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrispNotificationClientTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds the extras that a notification tap carries. The sender defaults to "crisp", and a
     * null website or session id is put as a null extra rather than left out.
     */
    private fun chatIntent(websiteId: String?, sessionId: String?, sender: String = "crisp") =
        Intent().putExtra("sender", sender).putExtra("website_id", websiteId).putExtra("session_id", sessionId)

    @Test
    fun onlyPushesFromCrispAreCrispNotifications() {
        assertTrue(CrispNotificationClient.isCrispNotification(mapOf("sender" to "crisp", "website_id" to "website-1")))
        // A payload without the sender key is refused even though it names a website.
        assertFalse(CrispNotificationClient.isCrispNotification(mapOf("website_id" to "website-1")))
    }

    @Test
    fun sessionChecksFollowTheStoredSessions() {
        val store = SessionStore.getInstance(context)
        store.setSessionJoinedEvent("website-1", SessionJoinedEvent("session-1"))
        store.setSessionJoinedEvent("website-2", SessionJoinedEvent("session-2"))
        // Configuring website-1 makes it the current website, while website-2 remains only a
        // stored session; that split is what the isCurrentSession and isSessionExist checks below
        // tell apart.
        Crisp.configure(context, "website-1")
        val known = chatIntent("website-2", "session-2")
        val unknown = chatIntent("website-2", "session-9")

        assertTrue(CrispNotificationClient.isCurrentSession(context, chatIntent("website-1", "session-1")))
        assertFalse(CrispNotificationClient.isCurrentSession(context, known))
        assertTrue(CrispNotificationClient.isSessionExist(context, known))
        assertFalse(CrispNotificationClient.isSessionExist(context, unknown))
        // Null website and session ids give false rather than an error.
        assertFalse(CrispNotificationClient.isSessionExist(context, chatIntent(null, null)))

        // Pushes are shown only with the permission and for a stored session.
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // This push names a stored session but comes before POST_NOTIFICATIONS is granted.
        CrispNotificationClient.handleNotification(context, mapOf("website_id" to "website-2", "session_id" to "session-2", "body" to "Hi"))
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The permission is now granted, but session-9 was never stored for website-2.
        CrispNotificationClient.handleNotification(context, mapOf("website_id" to "website-2", "session_id" to "session-9", "body" to "Hi"))
        assertTrue(shadowOf(manager).allNotifications.isEmpty())

        // The app's activity hands the intent that it was opened with to openChatbox.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A sender other than "crisp" is refused even for a known session.
        assertFalse(CrispNotificationClient.openChatbox(activity, chatIntent("website-2", "session-2", sender = "other")))
        assertFalse(CrispNotificationClient.openChatbox(activity, unknown))
        // Neither refused call may have started an activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        // A known session of another website switches the website, then opens the chat.
        assertTrue(CrispNotificationClient.openChatbox(activity, known))
        // openChatbox moves the store's current website from website-1 to website-2 before it
        // starts ChatActivity.
        assertEquals("website-2", store.websiteId)
        assertEquals(ChatActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}

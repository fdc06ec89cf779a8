/*
 * Drives the app_update channel through Host against the store update manager. It covers the
 * install source, the update check, an immediate update flow accepted on the main looper, and
 * install progress on the event channel.
 */
package com.dalvovik.bratvpn

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.play.core.appupdate.StoreAppUpdateManager
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateChannelTest {
    @After
    fun resetStore() = StoreAppUpdateManager.reset()

    @Test
    fun storeUpdateIsCheckedAndFlowedThroughMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        StoreAppUpdateManager.setUpdateAvailable(42)
        val host = Host()
        // An installer of com.android.vending is reported as play.
        assertEquals("play", (host.call("app_update", "getInstallSource")!!.value as Map<*, *>)["source"])
        val info = host.call("app_update", "checkForUpdate")!!.value as Map<*, *>
        assertEquals("available", info["availability"])
        assertEquals(42, info["availableVersionCode"])
        assertEquals(true, info["immediateAllowed"])
        // The user accepts the store's update screen while Dart waits for the flow's answer.
        Handler(Looper.getMainLooper()).post {
            val started = shadowOf(host.activity).nextStartedActivityForResult
            shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        }
        assertEquals("accepted", host.call("app_update", "startUpdateFlow", mapOf("type" to "immediate"))!!.value)
        // Install progress reaches Dart on the event channel.
        host.call("app_update_events", "listen")
        StoreAppUpdateManager.setInstallState(2, 50, 100)
        val event = host.awaitEvent { it.channel.endsWith("app_update_events") }!!
        // Install status 2 is sent as downloading, with the byte counts as Long and error code 0.
        assertEquals(mapOf("installStatus" to "downloading", "bytesDownloaded" to 50L, "totalBytesToDownload" to 100L, "installErrorCode" to 0), event.value)
        host.finish()
    }
}

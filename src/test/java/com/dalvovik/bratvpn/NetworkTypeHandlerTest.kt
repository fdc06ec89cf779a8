/*
 * Checks that the network type channels follow the active network the host sets. It covers the
 * pulled type, the pulled state and the telemetry, the qualification snapshot saved for Wi-Fi, and
 * the events pushed to listeners. It ends by checking that finishing the host unregisters every
 * connectivity callback.
 */
package com.dalvovik.bratvpn

import android.net.ConnectivityManager
import android.os.SystemClock
import android.telephony.TelephonyManager
import app.tunnel.NetworkType
import app.tunnel.QualificationStore
import host.Host
import host.setNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkTypeHandlerTest {
    @Test
    fun typeStateAndEventsFollowTheActiveNetwork() {
        val host = Host()
        // Sets a carrier name and an operator code. The test expects the code to be split into a
        // country part "310" and a network part "260".
        shadowOf(host.activity.getSystemService(TelephonyManager::class.java)).apply {
            setNetworkOperatorName("Test Carrier")
            setNetworkOperator("310260")
        }
        // Both listeners are registered before any change of network, so every change gets
        // recorded.
        host.call("network_type_events", "listen")
        host.call("network_state_events", "listen")

        host.setNetwork("wifi")
        assertEquals("wifi", host.call("network_type", "getNetworkType")!!.value)
        val wifi = host.call("network_type", "getNetworkState")!!.value as Map<*, *>
        assertEquals(true, wifi["validated"])
        // Setting Wi-Fi also saves a qualification snapshot. Its epoch must be the same one that
        // getNetworkState reported.
        val saved = QualificationStore.loadFresh(host.activity, SystemClock.elapsedRealtime(), 1)!!
        assertEquals(NetworkType.WIFI, saved.snapshot.transport)
        assertEquals(wifi["epoch"], saved.snapshot.epoch)

        host.setNetwork("cellular")
        assertEquals("Test Carrier", host.call("network_type", "getCarrierName")!!.value)
        val telemetry = host.call("network_type", "getTelemetryContext")!!.value as Map<*, *>
        assertEquals("cellular", telemetry["networkType"])
        assertEquals("Test Carrier", telemetry["carrierName"])
        assertEquals("310", telemetry["mobileCountryCode"])
        assertEquals("260", telemetry["mobileNetworkCode"])
        // Lets the events still queued reach the recorded list before it is read.
        host.runFor(100)
        val types = host.events.filter { it.channel.endsWith("/network_type_events") }.map { it.value }
        // Three events for two changes: the first "cellular" is the type already present when
        // listening began.
        assertEquals(listOf("cellular", "wifi", "cellular"), types)
        val states = host.events.filter { it.channel.endsWith("/network_state_events") }.map { it.value as Map<*, *> }
        assertEquals(listOf("cellular", "wifi", "cellular"), states.map { it["networkType"] })
        // No two state events may share an epoch, so each change of network starts a new epoch.
        assertEquals(states.size, states.map { it["epoch"] }.toSet().size)

        host.finish()
        // Finishing the host must leave no network callback registered with ConnectivityManager.
        assertTrue(shadowOf(host.activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
    }
}

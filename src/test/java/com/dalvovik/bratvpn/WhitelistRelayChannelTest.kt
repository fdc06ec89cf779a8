/*
 * Checks that "whitelist_relay" readiness comes from a service in a separate process whose name
 * ends in ":whitelist_relay" and that has no data path, so stop succeeds while start is refused
 * with DATA_PATH_UNAVAILABLE.
 */
package com.dalvovik.bratvpn

import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhitelistRelayChannelTest {
    @Test
    fun readinessComesFromTheServiceInItsOwnProcess() {
        val host = Host()
        val state = host.call("whitelist_relay", "readiness")!!.value as Map<*, *>
        assertTrue((state["serviceProcess"] as String).endsWith(":whitelist_relay"))
        assertEquals(true, state["separateProcess"])
        assertEquals(false, state["dataPathAvailable"])
        assertEquals("success", host.call("whitelist_relay", "stop")!!.kind)
        assertEquals("DATA_PATH_UNAVAILABLE", host.call("whitelist_relay", "start")!!.code)
        host.finish()
    }
}

/*
 * Checks that the "text_mode" channel answers through MainActivity: availability is "disabled",
 * fetchRescue fails with PLATFORM_UNAVAILABLE even with user opt-in, cancel succeeds, an unknown
 * method is notImplemented, and after finish() nothing answers at all.
 */
package com.dalvovik.bratvpn

import host.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextModeChannelTest {
    @Test
    fun textModeAnswersThroughMainActivity() {
        val host = Host()
        assertEquals("disabled", host.call("text_mode", "availability")!!.value)
        val rescue = host.call("text_mode", "fetchRescue", mapOf("userOptIn" to true))!!
        assertEquals("error", rescue.kind)
        assertEquals("PLATFORM_UNAVAILABLE", rescue.code)
        assertEquals("success", host.call("text_mode", "cancel")!!.kind)
        assertEquals("notImplemented", host.call("text_mode", "nosuch")!!.kind)
        host.finish()
        // Destroying the activity detaches the handler: nothing answers the channel any more.
        assertEquals("notImplemented", host.call("text_mode", "availability", timeoutMs = 100)?.kind)
    }
}

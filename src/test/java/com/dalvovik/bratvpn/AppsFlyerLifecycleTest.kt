/*
 * Checks that the appsflyer_lifecycle channel starts and stops the AppsFlyer session and that the
 * library's stopped flag follows.
 */
package com.dalvovik.bratvpn

import com.appsflyer.AppsFlyerLib
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppsFlyerLifecycleTest {
    @Test
    fun sessionStartsAndStopsThroughMainActivity() {
        val host = Host()
        assertEquals("success", host.call("appsflyer_lifecycle", "startOrResume", mapOf("collectAdvertisingIdentifier" to true))!!.kind)
        assertFalse(AppsFlyerLib.getInstance().isStopped)
        assertEquals("success", host.call("appsflyer_lifecycle", "stop")!!.kind)
        assertTrue(AppsFlyerLib.getInstance().isStopped)
        // Called with no arguments, this method answers with the APPSFLYER_AD_ID_POLICY_FAILED
        // error code.
        assertEquals("APPSFLYER_AD_ID_POLICY_FAILED", host.call("appsflyer_lifecycle", "setAdvertisingIdentifierCollectionEnabled")!!.code)
        host.finish()
    }
}

/*
 * Checks the transport priority of NetworkTransportClassifier: VPN over Wi-Fi over cellular, with
 * OTHER when none of the three flags is set.
 */
package app.tunnel

import org.junit.Assert.assertEquals
import org.junit.Test

class NetworkTransportClassifierTest {
    @Test
    fun vpnWinsThenWifiThenCellular() {
        assertEquals(NetworkType.VPN, NetworkTransportClassifier.classify(hasVpn = true, hasWifi = true, hasCellular = true))
        assertEquals(NetworkType.WIFI, NetworkTransportClassifier.classify(hasVpn = false, hasWifi = true, hasCellular = true))
        assertEquals(NetworkType.CELLULAR, NetworkTransportClassifier.classify(hasVpn = false, hasWifi = false, hasCellular = true))
        assertEquals(NetworkType.OTHER, NetworkTransportClassifier.classify(hasVpn = false, hasWifi = false, hasCellular = false))
    }
}

/*
 * Tests VpnGenerationFiles on three points. Allocated generations keep rising, even past a stored
 * high-water mark. Per-channel generations only advance. A qualified generation is handed out
 * once, to the owner that reserved it.
 */
package app.tunnel

import org.junit.Assert.assertEquals
import com.dalvovik.bratvpn.GenerationAuthority
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class VpnGenerationFilesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun generationsRiseAcrossRereadsAndStaleOnesAreRefused() {
        // Aligns the pid that Robolectric reports with the real JVM's before any allocation.
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        val first = VpnGenerationFiles.nextValue(context)
        val second = VpnGenerationFiles.nextValue(context)
        assertTrue(second > first)
        // A durable high-water ahead of the clock (a clock set back before a restart) still rises.
        val ahead = second + 3_600_000_000L
        VpnGenerationFiles.createStore(context).writeAllocatorState(AllocatorState(ahead, null))
        // With the high-water mark written as ahead, the next value is exactly ahead + 1.
        assertEquals(ahead + 1, VpnGenerationFiles.nextValue(context))

        assertTrue(VpnGenerationFiles.advanceGeneration(context, "xray_channel", 5))
        // A channel generation advances only to a strictly greater value: 5 again and 4 are
        // refused, and 6 is accepted.
        assertFalse(VpnGenerationFiles.advanceGeneration(context, "xray_channel", 5))
        assertFalse(VpnGenerationFiles.advanceGeneration(context, "xray_channel", 4))
        assertTrue(VpnGenerationFiles.advanceGeneration(context, "xray_channel", 6))
        assertEquals(6L, VpnGenerationFiles.readGeneration(context, "xray_channel"))
        // A channel that was never advanced reads as 0.
        assertEquals(0L, VpnGenerationFiles.readGeneration(context, "singbox_channel"))
    }

    @Test
    fun aQualifiedGenerationIsHandedOutOnceToTheOwnerThatReservedIt() {
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        val authority = GenerationAuthority.parse(mapOf("actionId" to "lab-action-1", "actionGeneration" to 42L))!!
        val store = VpnGenerationFiles.createStore(context)
        // Before the reservation made through store.release, asking for the qualified generation
        // 42 throws.
        assertThrows(IllegalArgumentException::class.java) { VpnGenerationFiles.nextValue(context, authority) }
        store.release(VpnGenerationFiles.generationOwner(), authority)
        // An unqualified allocation stays below the pending reservation.
        assertEquals(1L, VpnGenerationFiles.nextValue(context))
        // The reserved generation comes back exactly; releasing it again throws, so it is handed
        // out only once.
        assertEquals(42L, VpnGenerationFiles.nextValue(context, authority))
        assertThrows(IllegalArgumentException::class.java) { store.release(VpnGenerationFiles.generationOwner(), authority) }
    }
}

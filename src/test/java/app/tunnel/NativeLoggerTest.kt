/*
 * Checks that a warning logged through NativeLogger can be read back from the android_main log in
 * chunks.
 */
package app.tunnel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeLoggerTest {
    @Test
    fun exportedChunkHoldsWhatThisProcessLogged() {
        val context = RuntimeEnvironment.getApplication()
        NativeLogger.initialize(context)
        NativeLogger.warn("LabExport", "bridge restarted for generation 12")
        val size = NativeLogger.getLogSize(context, "android_main")
        val chunk = NativeLogger.readChunk(context, "android_main", 0L, 65_536)
        // The line format is [LEVEL][tag] message followed by a newline; the content itself serves
        // as the failure message.
        assertTrue(chunk["content"] as String, (chunk["content"] as String).endsWith("[WARN][LabExport] bridge restarted for generation 12\n"))
        assertEquals(size, chunk["nextOffset"])
        assertEquals(size, chunk["fileSize"])
        // Reading from the end offset returns empty content.
        assertEquals("", NativeLogger.readChunk(context, "android_main", size, 65_536)["content"])
    }
}

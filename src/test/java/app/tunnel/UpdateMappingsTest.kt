/*
 * Pins the pure mappings for in-app updates: activity result codes, resume actions, installer
 * names, install statuses and error names.
 */
package app.tunnel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateMappingsTest {
    @Test
    fun activityResultCodesMapToFlowResults() {
        // -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED; any other code maps to FAILED here.
        assertEquals(FlowResult.ACCEPTED, toFlowResult(-1))
        assertEquals(FlowResult.CANCELED, toFlowResult(0))
        assertEquals(FlowResult.FAILED, toFlowResult(1))
    }

    @Test
    fun resumingAnImmediateUpdateWinsOverADownloadedOne() {
        // With 11 as the downloaded status, a final 1 resumes the immediate flow and a final 0
        // emits downloaded.
        assertEquals(UpdateResumeAction.RESUME_IMMEDIATE, resumeAction(3, 11, 1))
        assertEquals(UpdateResumeAction.EMIT_DOWNLOADED, resumeAction(3, 11, 0))
        assertEquals(UpdateResumeAction.NONE, resumeAction(2, 2, 1))
    }

    @Test
    fun installersAreClassified() {
        assertEquals("play", installerSource("com.android.vending"))
        // Surrounding whitespace is trimmed, blank input is unknown, and a name starting with a
        // digit becomes other:invalid.
        assertEquals("browser_or_installer", installerSource(" com.google.android.packageinstaller "))
        assertEquals("unknown", installerSource("  "))
        assertEquals("other:org.example.store", installerSource("org.example.store"))
        assertEquals("other:invalid", installerSource("1app.x"))
    }

    @Test
    fun statusAndErrorNames() {
        assertEquals("downloaded", installStatusName(11))
        assertTrue(isTerminalInstallStatus(6))
        assertFalse(isTerminalInstallStatus(11))
        assertEquals("app_not_owned", errorName(-10))
        assertNull(errorName(-7))
        // Update type names are case-sensitive: "Immediate" gives null.
        assertNull(parseUpdateType("Immediate"))
    }
}

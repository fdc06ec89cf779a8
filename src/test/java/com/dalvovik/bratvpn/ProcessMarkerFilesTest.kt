/*
 * Tests the file helpers that write and read olcrtc start markers and stop tombstones in one
 * directory. Each list returns only its own kind of file, and binding, clearing and pruning leave
 * every other file alone.
 */
package com.dalvovik.bratvpn

import app.tunnel.OlcRtcStartMarker
import app.tunnel.OlcRtcStopTombstone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ProcessMarkerFilesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun startMarkersAndStopTombstonesParseBackAndNeverAsEachOther() {
        val dir = folder.root
        // The same process is used for the marker and the bound tombstone, so both carry
        // generation 7 and the same pid and start time.
        val process = ProcessInstance(pid = 4242, startTime = 987654L)
        val marker = OlcRtcStartMarker(7L, process)
        val bound = OlcRtcStopTombstone(7L, process)
        val unbound = OlcRtcStopTombstone(8L, null)
        assertTrue(createMarker(dir, marker) && createTombstone(dir, bound) && createTombstone(dir, unbound))
        // Two decoys: olcrtc_running and a bare name made of the same numbers. Neither list may
        // return them.
        dir.resolve("olcrtc_running").writeText(process.encode())
        dir.resolve("7_4242_987654").createNewFile()

        assertEquals(listOf(marker), listMarkers(dir))
        assertEquals(listOf(unbound, bound), listTombstones(dir))

        // Binding the unbound stop to a process replaces it; clearing a stop leaves the markers.
        assertTrue(bindTombstone(dir, 8L, process))
        assertEquals(listOf(OlcRtcStopTombstone(8L, process), bound), listTombstones(dir))
        // Clears both tombstones, generation 8 and generation 7, and leaves the marker for
        // generation 7 in place.
        assertTrue(deleteStaleTombstones(dir, 8L, process))
        assertEquals(listOf(marker), listMarkers(dir))
        assertEquals(emptyList<OlcRtcStopTombstone>(), listTombstones(dir))

        // Pruning superseded markers leaves the retained one and every other file.
        val newer = OlcRtcStartMarker(9L, process)
        assertTrue(createMarker(dir, newer) && createTombstone(dir, bound))
        // Keeps only the marker for generation 9 and removes the one for generation 7.
        assertTrue(deleteUnretainedMarkers(dir, newer))
        assertEquals(listOf(newer), listMarkers(dir))
        assertEquals(listOf(bound), listTombstones(dir))
        assertTrue(dir.resolve("olcrtc_running").isFile && dir.resolve("7_4242_987654").isFile)
    }

    @Test
    fun aGenerationPastAContainedFloorIsNewer() {
        // With the floor contained, only a generation past it counts as newer. Without it, a
        // generation equal to the floor already counts.
        assertTrue(isNewerThan(5L, 3L, containsFloor = true))
        assertFalse(isNewerThan(3L, 3L, containsFloor = true))
        assertTrue(isNewerThan(3L, 3L, containsFloor = false))
    }
}

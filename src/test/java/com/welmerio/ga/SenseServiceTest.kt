/*
 * Robolectric tests drive a sensing session two ways, through the bus endpoints and through the
 * quick-settings tile, while the shadow microphone gives ten loud reads and then silence. The
 * first test checks what a session leaves on disk: meta.json, the current marker, and obs.jsonl
 * with a speech segment and a silence gap. It also checks that a second start is ignored while a
 * session is live. The second test checks that tile clicks toggle SenseService.live and the tile
 * state.
 */
package com.welmerio.ga

import android.service.quicksettings.Tile
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class SenseServiceTest {
    /**
     * Each test installs its own microphone source, so clearing it after every test keeps one
     * test's source out of the next.
     */
    @After
    fun clearMic() = ShadowAudioRecord.clearSource()

    /** Ten reads of speech, then silence. */
    private fun feedSpeechThenZeros() {
        var reads = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // reads keeps counting across every call to this source, so only calls 0 to 9
                // carry amplitude 1000 and every later read is silent.
                val n = reads++
                a.fill(if (n < 10) 1000 else 0, off, off + size)
                // Each read takes at least 2 ms, so reads are paced in time rather than spinning
                // as fast as the caller loops.
                Thread.sleep(2)
                return size
            }
        })
    }

    @Test
    fun busStartedSessionRecordsSpeechAndGapsUntilStopped() {
        feedSpeechThenZeros()
        val a = Host.start()
        val start = JSONObject().put("sid", "s1").put("label", "walk").put("mic", true)
            .put("policy", JSONObject().put("seg_ms", 1000).put("vad_rms", -5))
        assertEquals(200, Host.bus("/sense_start", start).first)
        val dir = File(a.filesDir, "ga/sense/s1")
        val meta = JSONObject(File(dir, "meta.json").readText())
        // The policy asked for 1000 ms segments, yet meta.json is expected to hold 30000, so the
        // stored seg_ms is not the requested value.
        assertEquals(30_000L, meta.getLong("seg_ms"))
        assertEquals("walk", meta.getString("label"))
        assertEquals("s1", File(a.filesDir, "ga/sense/current").readText())

        // A second start while live is ignored.
        Host.bus("/sense_start", JSONObject().put("sid", "s2").put("mic", true))
        val status = Host.bus("/sense_status").second
        assertTrue(status.getBoolean("live"))
        assertEquals("s1", status.getString("sid"))

        Thread.sleep(5500) // all-zero input becomes a gap after five seconds
        Host.bus("/sense_stop")
        assertFalse(Host.bus("/sense_status").second.getBoolean("live"))
        assertFalse(File(a.filesDir, "ga/sense/current").exists())
        val obs = File(dir, "obs.jsonl").readLines().map { JSONObject(it) }
        val seg = obs.first { it.getString("kind") == "audio.seg" }
        // Ten loud reads of 2048 16-bit samples give 10 × 2048 × 2 = 40960 bytes, so the segment
        // holds exactly the speech and none of the zeros.
        assertEquals(10L * 2048 * 2, seg.getLong("bytes"))
        assertEquals(seg.getLong("bytes"), File(seg.getString("path")).length())
        assertTrue(obs.any { it.getString("kind") == "audio.gap" && it.getString("reason") == "all_zero" })
    }

    @Test
    fun tileStartsAMicSessionAndStopsIt() {
        feedSpeechThenZeros()
        Host.start()
        val tile = Robolectric.buildService(SenseTileService::class.java).create().get()
        tile.onClick()
        // runServices lets the start that the click requested take effect before live is checked.
        Host.runServices()
        assertTrue(SenseService.live!!.sid.startsWith("tile_"))
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        Host.runServices()
        assertEquals(null, SenseService.live)
        tile.onStartListening() // as the system does on the service's requestListeningState
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}

package com.welmerio.ga

import android.os.Looper
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The start command (`mvn -Pstart test`), not a test: GA runs under Robolectric, which plays the
 * host. It launches MainActivity, binds the notification listener and keeps the main looper and the
 * services going while the bus serves on 127.0.0.1:8765 for -Dga.seconds.
 * -Dga.mic=FILE (16 kHz mono 16-bit LE PCM) is the microphone; each line `pkg|title|text` appended
 * to -Dga.notify=FILE is posted as that app's notification.
 */
@RunWith(RobolectricTestRunner::class)
class GaStart {
    @Test
    fun serve() {
        System.getProperty("ga.mic").orEmpty().ifEmpty { null }?.let { mic(RandomAccessFile(it, "r")) }
        val notify = System.getProperty("ga.notify").orEmpty().ifEmpty { null }?.let { File(it) }
        var notified = notify?.takeIf { it.isFile }?.readLines()?.size ?: 0
        val files = Host.start().filesDir
        println("GA ready: bus on http://127.0.0.1:${Bus.PORT} (GET /ver), files in $files")
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("ga.seconds")?.toLongOrNull() ?: 300)
        var id = 1
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Host.runServices()
            val lines = notify?.takeIf { it.isFile }?.readLines().orEmpty()
            for (l in lines.drop(notified)) {
                val (pkg, title, text) = (l.split("|", limit = 3) + listOf("", "")).take(3)
                Host.notify(pkg, id++, title, text)
            }
            notified = maxOf(notified, lines.size)
        }
    }

    /** The microphone reads the PCM file at its real rate, then silence. */
    private fun mic(pcm: RandomAccessFile) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size * 1000L / 16000)
            val bytes = ByteArray(size * 2)
            val n = maxOf(pcm.read(bytes), 0)
            for (j in 0 until size) {
                a[off + j] = if (j * 2 + 1 < n) ((bytes[j * 2].toInt() and 0xff) or (bytes[j * 2 + 1].toInt() shl 8)).toShort() else 0
            }
            return size
        }
    })
}

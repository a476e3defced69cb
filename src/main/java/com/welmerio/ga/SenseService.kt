/*
 * Runs one capture session as a foreground service. onStartCommand reads the session id, label,
 * wanted sources and a JSON policy from the Intent, enters the foreground, writes meta.json,
 * optionally starts the microphone, and then publishes itself in live. startMic hands a 16 kHz
 * mono AudioRecord to loop on a daemon thread, which writes qualifying blocks as raw PCM segment
 * files and reports each closed segment or gap through Sense.append. The main thread and the
 * recording thread share running, silenced and micErr, which is why they are volatile. onDestroy
 * clears running, waits briefly for the thread, then releases everything else.
 */
package com.welmerio.ga

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt
import org.json.JSONObject

// 环境记录前台服务：以 16kHz 单声道 PCM 分段落盘麦克风音频，也可只记录位置；
// 录不到的时段（系统静音、通话中、超额度、连续全零、写盘失败）记为 audio.gap。
// 通知标签由启动 Intent 的 label 带入。
class SenseService : Service() {

    /**
     * live is set only after a start fully succeeds and is cleared in onDestroy, so a non-null
     * value means a session is running. startErr keeps the reason for the latest failed start,
     * prefixed with "mic:" when the microphone alone caused it.
     */
    companion object {
        @Volatile
        var live: SenseService? = null
        @Volatile
        var startErr: String = ""
        const val ACTION_STOP = "com.welmerio.ga.SENSE_STOP"
        private const val CH = "ga_sense"
        private const val NOTIF_ID = 8801
    }

    @Volatile
    var sid: String = ""
    var label: String = ""
    /**
     * Comma-separated list from the "want" extra, kept verbatim in meta.json and tested by wants.
     */
    private var want: String = ""
    @Volatile
    var startedAt: Long = 0L
    @Volatile
    var micErr: String = ""
    private var mic: Boolean = false
    private var loc: Boolean = false
    /**
     * Policy values are clamped in onStartCommand. Segments last 30 s to 15 min, with a default of
     * 5 min. The session byte quota runs from 16 MiB to 4 GiB, with a default of 512 MiB. The RMS
     * threshold runs from 0 to 8000, and 0 disables it.
     */
    private var segMs: Long = 300_000L
    private var maxBytes: Long = 536_870_912L
    private var vadRms: Int = 0
    @Volatile
    private var running: Boolean = false
    @Volatile
    var silenced: Boolean = false
    private var am: AudioManager? = null
    private var recCb: AudioManager.AudioRecordingCallback? = null
    private var wake: PowerManager.WakeLock? = null
    private var thread: Thread? = null

    /**
     * Exact match on the split pieces, with no trimming. For example, want "a,b" gives wants("b")
     * true and wants(" b") false.
     */
    fun wants(n: String): Boolean = n in want.split(",")

    @SuppressLint("MissingPermission")
    override fun onStartCommand(i: Intent?, f: Int, id: Int): Int {
        // A null Intent or the notification's stop action both end in onDestroy through stopSelf.
        // START_NOT_STICKY keeps the system from restarting the session on its own.
        if (i == null || i.action == ACTION_STOP) { stopSelf(); return START_NOT_STICKY }
        // A second start while a session is live is ignored, so the running session's fields are
        // never overwritten.
        if (live != null) return START_NOT_STICKY
        sid = i.getStringExtra("sid").orEmpty()
        label = i.getStringExtra("label").orEmpty()
        want = i.getStringExtra("want").orEmpty()
        mic = i.getBooleanExtra("mic", false)
        loc = i.getBooleanExtra("loc", false)
        // A missing or malformed policy falls back to an empty object, so every opt call below
        // uses its default.
        val pol = runCatching { JSONObject(i.getStringExtra("policy") ?: "{}") }.getOrDefault(JSONObject())
        // For example, seg_ms 10000 is raised to 30000, and max_bytes 8 GiB is lowered to 4 GiB.
        segMs = pol.optLong("seg_ms", 300_000L).coerceIn(30_000L, 15 * 60_000L)
        maxBytes = pol.optLong("max_bytes", 536_870_912L).coerceIn(16L * 1024 * 1024, 4096L * 1024 * 1024)
        vadRms = pol.optInt("vad_rms", 0).coerceIn(0, 8000)
        startedAt = System.currentTimeMillis()
        micErr = ""
        silenced = false
        am = getSystemService(AudioManager::class.java)
        // The service enters the foreground before any recording begins. If that fails, the
        // session stops before meta.json or audio exist.
        val fgErr = startFg()
        if (fgErr.isNotEmpty()) { startErr = fgErr; stopSelf(); return START_NOT_STICKY }
        runCatching {
            Sense.dir(this, sid).let { d -> java.io.File(d, "meta.json") }
                .writeText(meta().toString())
        }
        if (mic) startMic()
        // 麦克风启动失败且不需要位置时记下错误并停止；需要位置时仍起服务，只记录位置
        if (micErr.isNotEmpty() && !loc) { startErr = "mic:$micErr"; stopSelf(); return START_NOT_STICKY }
        // live is published only after every failure path has returned, so callers never see a
        // half-started instance.
        live = this
        // current 文件标记正在进行的会话
        runCatching { java.io.File(Sense.root(this), "current").writeText(sid) }
        return START_NOT_STICKY
    }

    // 会话元数据，写入 meta.json
    private fun meta(): JSONObject = JSONObject()
        .put("sid", sid).put("label", label).put("started_at", startedAt)
        .put("want", want).put("seg_ms", segMs)

    private fun zh() = Locale.getDefault().language == "zh"

    /**
     * Returns an empty string on success, or the exception text. startErr is set from this value.
     * A failure to create the channel is caught separately, so it does not abort the rest.
     */
    private fun startFg(): String = runCatching {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            runCatching {
                nm?.createNotificationChannel(
                    NotificationChannel(
                        CH,
                        if (zh()) "GA 环境记录" else "GA ambient capture",
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
            }
        }
        // Builders before API 26 take no channel id.
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CH) else @Suppress("DEPRECATION") Notification.Builder(this)
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java)
                .putExtra("ga_src", "sense")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopAct = Notification.Action.Builder(
            Icon.createWithResource(this, android.R.drawable.ic_media_pause),
            if (zh()) "停止记录" else "Stop",
            PendingIntent.getService(
                this, 1, Intent(this, SenseService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        ).build()
        val n = b.setContentTitle(
            // 标题随实际采集来源而定
            if (mic) (if (zh()) "GA 正在记录环境音" else "GA is recording ambient audio")
            else (if (zh()) "GA 正在记录位置" else "GA is recording location")
        )
            .setContentText(label.ifEmpty { if (zh()) "点此返回 GA, 可随时停止" else "Tap to open GA; stop anytime" })
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(stopAct)
            .build()
        // 前台服务类型按实际来源组合；没有类型时用不带类型的重载
        val types = (if (mic) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0) or
            (if (loc) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
        // The typed overload needs API 29 and at least one type. In every other case the untyped
        // call is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && types != 0) startForeground(NOTIF_ID, n, types)
        else @Suppress("DEPRECATION") startForeground(NOTIF_ID, n)
        ""
    }.getOrElse { it.toString() }

    @SuppressLint("MissingPermission")
    private fun startMic() {
        val sr = 16000
        val min = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT)
        // A non-positive value from getMinBufferSize means the format is unsupported here. micErr
        // is set and no recorder is built.
        if (min <= 0) { micErr = "no_min_buffer"; return }
        val rec = runCatching {
            val b = AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.MIC)
                .setAudioFormat(
                    AudioFormat.Builder().setSampleRate(sr)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
                )
                .setBufferSizeInBytes(min * 4)
            // Marks the capture as privacy sensitive on API 30 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) b.setPrivacySensitive(true)
            b.build()
        }.getOrElse { micErr = it.toString(); return }
        // A recorder that fails to initialize is released at once, so it never reaches loop.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            micErr = "uninitialized"; runCatching { rec.release() }; return
        }
        // The callback is registered before recording starts, so silencing from the very first
        // block is seen.
        watchSilence(rec)
        runCatching {
            // The wake lock keeps the CPU running for loop while the screen is off. A failure to
            // acquire it is ignored and recording goes on.
            wake = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ga:sense").apply {
                    acquire(12 * 60 * 60 * 1000L) // 12 小时上限，onDestroy 中释放
                }
        }
        running = true
        // 最多等 1.5 秒让录音线程起录，使起录错误在返回前写入 micErr
        val started = java.util.concurrent.CountDownLatch(1)
        // running must be true before the thread starts, or the while loop would exit at once.
        thread = Thread { loop(rec, started) }.apply { isDaemon = true; start() }
        runCatching { started.await(1500, java.util.concurrent.TimeUnit.MILLISECONDS) }
    }

    // 跟踪系统是否静音了本次录音；静音期间由 loop 记为 gap，不停录
    private fun watchSilence(rec: AudioRecord) {
        val am = am ?: return
        val cb = object : AudioManager.AudioRecordingCallback() {
            override fun onRecordingConfigChanged(cs: MutableList<android.media.AudioRecordingConfiguration>) {
                // Only the configuration whose session id matches this recorder matters. Other
                // apps' recordings are skipped.
                val own = cs.firstOrNull { it.clientAudioSessionId == rec.audioSessionId } ?: return
                silenced = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && own.isClientSilenced
            }
        }
        // If registration throws, recCb stays null, and onDestroy skips the unregister call.
        runCatching {
            am.registerAudioRecordingCallback(cb, Handler(Looper.getMainLooper()))
            recCb = cb
        }
    }

    // 录音线程：逐块读取 PCM，有声块写入分段文件，录不到的时段记为 gap
    private fun loop(rec: AudioRecord, started: java.util.concurrent.CountDownLatch) {
        val buf = ShortArray(2048) // ≈128ms @16k mono
        var fos: java.io.FileOutputStream? = null
        // Per-segment state is reset whenever a new segment file opens. totalBytes, by contrast,
        // only grows.
        var segBytes = 0L
        var segSpeechMs = 0L
        var segStart = 0L
        var segPath = ""
        var totalBytes = 0L // 本会话累计写入字节，与 maxBytes 比较
        // zeroSince, ioAt and gapStart use 0 to mean "not set".
        var zeroSince = 0L
        var ioAt = 0L
        var gapStart = 0L
        var gapReason = ""
        var loops = 0
        var inCall = false
        try {
            rec.startRecording()
            if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) micErr = "not_recording"
        } catch (e: Throwable) { micErr = e.toString() }
        started.countDown()
        // countDown runs before this check, so startMic stops waiting and can see micErr.
        if (micErr.isNotEmpty()) { runCatching { rec.release() }; return }
        while (running) {
            val n = try { rec.read(buf, 0, buf.size) } catch (e: Throwable) {
                micErr = e.toString(); break
            }
            val now = System.currentTimeMillis()
            // A negative read is an AudioRecord error code. It ends the loop, and cleanup below
            // closes the open segment and gap.
            if (n < 0) { micErr = "read_$n"; break }
            var peak = 0
            var sq = 0.0
            for (j in 0 until n) {
                val v = abs(buf[j].toInt())
                if (v > peak) peak = v
                sq += buf[j].toDouble() * buf[j]
            }
            val rms = if (n > 0) sqrt(sq / n).toInt() else 0
            // The call mode is polled once every 16 reads, which is about every 2 s at 128 ms per
            // block.
            if (loops++ % 16 == 0) inCall = try {
                am?.mode.let { it == AudioManager.MODE_IN_CALL || it == AudioManager.MODE_IN_COMMUNICATION }
            } catch (e: Throwable) { false }
            // 连续 5 秒全零样本记为 gap，期间不写文件
            if (peak == 0) { if (zeroSince == 0L) zeroSince = now } else zeroSince = 0L
            // The first matching reason wins, in the order listed. While silenced, for example,
            // quota or all_zero is never reported.
            val reason = when {
                silenced -> "silenced"
                inCall -> "in_call"
                totalBytes >= maxBytes -> "quota"
                zeroSince != 0L && now - zeroSince >= 5000 -> "all_zero"
                // 写盘失败后 5 秒内不再尝试写入
                ioAt != 0L && now - ioAt < 5000 -> "io"
                else -> ""
            }
            try {
                if (reason.isNotEmpty()) {
                    // While any reason holds, the open segment is closed and nothing is written.
                    // continue also skips the segment-duration check below.
                    if (fos != null) { closeSeg(fos, segBytes, segSpeechMs, segStart, now, segPath); fos = null }
                    if (gapStart == 0L) gapStart = now
                    gapReason = reason
                    continue
                }
                // An io gap stays open here. It is closed only after a block is actually written.
                if (gapStart != 0L && gapReason != "io") { closeGap(gapStart, now, gapReason); gapStart = 0L; gapReason = "" }
                if (fos == null) {
                    segStart = now; segBytes = 0L; segSpeechMs = 0L
                    segPath = java.io.File(Sense.dir(this, sid), "a$now.pcm").absolutePath
                    // Segment files are named by the time they open, inside the session directory.
                    fos = try { java.io.FileOutputStream(segPath) } catch (e: Throwable) { null }
                    if (fos == null) {
                        if (gapStart == 0L) gapStart = now
                        gapReason = "io"; ioAt = now; continue
                    }
                }
                // All-zero blocks are never written. When vadRms is above 0, quieter blocks are
                // dropped too, even though the segment stays open.
                val speech = peak > 0 && (vadRms == 0 || rms >= vadRms)
                if (speech) {
                    // The 16-bit samples are written little-endian, low byte first. For example,
                    // -2 (0xFFFE) becomes FE then FF.
                    val bytes = ByteArray(n * 2)
                    for (j in 0 until n) {
                        bytes[j * 2] = (buf[j].toInt() and 0xff).toByte()
                        bytes[j * 2 + 1] = ((buf[j].toInt() shr 8) and 0xff).toByte()
                    }
                    try {
                        fos!!.write(bytes)
                    } catch (e: Throwable) {
                        // 写失败：结束本段并记 io gap
                        closeSeg(fos, segBytes, segSpeechMs, segStart, now, segPath); fos = null
                        if (gapStart == 0L) gapStart = now
                        gapReason = "io"; ioAt = now; continue
                    }
                    if (gapStart != 0L) { closeGap(gapStart, now, gapReason); gapStart = 0L; gapReason = "" }
                    segBytes += bytes.size
                    totalBytes += bytes.size
                }
                // segSpeechMs adds block durations at RMS 500 or above. For example, 2048 samples
                // give 2048000 / 16000 = 128 ms.
                if (rms >= 500) segSpeechMs += n * 1000L / 16000
                // Segments rotate by wall-clock age, whether or not data was written. An empty
                // segment is then deleted by closeSeg.
                if (now - segStart >= segMs) { closeSeg(fos, segBytes, segSpeechMs, segStart, now, segPath); fos = null }
            } catch (e: Throwable) { // 任何异常都记入 micErr 并结束录音
                micErr = e.toString(); break
            }
        }
        // Whatever is still open when the loop ends is finalized here. Each step is guarded, so
        // the recorder is always stopped and released.
        val end = System.currentTimeMillis()
        runCatching { closeSeg(fos, segBytes, segSpeechMs, segStart, end, segPath) }
        runCatching { closeGap(gapStart, end, gapReason) }
        runCatching { rec.stop() }
        runCatching { rec.release() }
    }

    // 关闭分段：关闭成功且落盘长度不少于已写字节才记 audio.seg，否则记 io gap
    private fun closeSeg(
        fos: java.io.FileOutputStream?, bytes: Long, speechMs: Long, start: Long, end: Long, path: String
    ) {
        fos ?: return
        // finClean is false if close throws. A short file on disk is also treated as an io gap,
        // with the real length recorded.
        val finClean = runCatching { fos.close(); true }.getOrDefault(false)
        // 以关闭后的文件长度为准
        val onDisk = runCatching { java.io.File(path).length() }.getOrDefault(0L)
        if (!finClean || onDisk < bytes) {
            Sense.append(this, sid, Sense.obs(sid, "audio.gap", path, start, end, onDisk, false, "io", 0L))
            return
        }
        // A cleanly closed segment with no speech blocks leaves a zero-length file. It is removed
        // without producing any record.
        if (onDisk <= 0) {
            // 空文件直接删除
            runCatching { java.io.File(path).delete() }
            return
        }
        Sense.append(this, sid, Sense.obs(sid, "audio.seg", path, start, end, onDisk, true, "", speechMs))
    }

    private fun closeGap(start: Long, end: Long, reason: String) {
        // A start of 0 means no gap is open. This lets the loop's cleanup call closeGap
        // unconditionally.
        if (start == 0L) return
        Sense.append(this, sid, Sense.obs(sid, "audio.gap", "", start, end, 0L, false, reason, 0L))
    }

    override fun onDestroy() {
        // Clearing running makes loop exit after its current read. The loop then closes its own
        // segment and gap.
        running = false
        runCatching { thread?.join(800) } // 最多等录音线程 800ms 收尾
        runCatching {
            val cb = recCb
            val a = am
            if (cb != null && a != null) a.unregisterAudioRecordingCallback(cb)
        }
        runCatching { wake?.let { if (it.isHeld) it.release() } }
        // 先删 current，再请求刷新快捷设置磁贴
        runCatching { java.io.File(Sense.root(this), "current").delete() }
        // live is cleared after the current marker is removed and before the tile is asked to
        // refresh.
        live = null
        runCatching { android.service.quicksettings.TileService.requestListeningState(this, android.content.ComponentName(this, SenseTileService::class.java)) }
        super.onDestroy()
    }

    override fun onBind(i: Intent?): IBinder? = null

}

/*
 * Runs a local ADB session over Android wireless debugging. It pairs with a code, connects (to
 * loopback by default, finding the port from a saved value, then 5555, then mDNS), and runs shell
 * commands under a deadline and a byte cap, or leaves them running detached. One Mgr owns the RSA
 * key, the self-signed certificate and the connection; the key and certificate are created on
 * first use and kept in filesDir. teardown drops the Mgr and the connection so the next call
 * builds fresh ones. pair, connect, shell, shellDetached and reset are synchronized on the object,
 * and stream work runs on daemon threads so a stuck read cannot hold a caller past its wait.
 */
package com.welmerio.ga

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.PowerManager
import android.sun.security.x509.AlgorithmId
import android.sun.security.x509.CertificateAlgorithmId
import android.sun.security.x509.CertificateExtensions
import android.sun.security.x509.CertificateIssuerName
import android.sun.security.x509.CertificateSerialNumber
import android.sun.security.x509.CertificateSubjectName
import android.sun.security.x509.CertificateValidity
import android.sun.security.x509.CertificateVersion
import android.sun.security.x509.CertificateX509Key
import android.sun.security.x509.KeyIdentifier
import android.sun.security.x509.PrivateKeyUsageExtension
import android.sun.security.x509.SubjectKeyIdentifierExtension
import android.sun.security.x509.X500Name
import android.sun.security.x509.X509CertImpl
import android.sun.security.x509.X509CertInfo
import android.util.Base64

import io.github.muntashirakon.adb.AbsAdbConnectionManager
import io.github.muntashirakon.adb.AdbConnection
import io.github.muntashirakon.adb.AdbStream
import io.github.muntashirakon.adb.android.AdbMdns

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

object AdbController {

    private const val PREFS = "ga"
    private const val PREF_PORT = "adb_last_port"
    /**
     * Default output cap for shell: 262144 bytes.
     */
    const val DEFAULT_MAX_BYTES = 256 * 1024
    private const val KEY_NAME = "adbkey"
    private const val CERT_NAME = "adbkey.pub_cert"
    private const val DEVICE_NAME = "GAgent"

    /**
     * Created lazily by mgr and nulled by teardown; volatile so the unlocked first check in mgr
     * sees another thread's write.
     */
    @Volatile private var manager: Mgr? = null
    /**
     * Set only after a successful connect in tryConnect; connected is derived from it, so a null
     * here reads as disconnected.
     */
    @Volatile private var conn: AdbConnection? = null

    /**
     * Detached streams keyed by tag. A drain thread removes only its own entry, so a newer stream
     * under the same tag survives.
     */
    private val held = ConcurrentHashMap<String, AdbStream>()
    @Volatile var lastError: String? = null
        private set

    /**
     * True only when conn is non-null and both library flags are set.
     */
    val connected: Boolean get() = conn?.let { it.isConnected && it.isConnectionEstablished } == true

    /**
     * Double-checked creation. Constructing Mgr may generate the key files, and the application
     * context is used so no Activity is retained.
     */
    private fun mgr(ctx: Context): Mgr =
        manager ?: synchronized(this) {
            manager ?: Mgr(ctx.applicationContext).also { manager = it }
        }

    /**
     * Close errors are ignored and both fields are cleared regardless, so the next ensureConnected
     * always constructs a new Mgr, which reloads the key files.
     */
    private fun teardown() {
        try { manager?.close() } catch (_: Exception) {}
        manager = null
        conn = null
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * 0 means no saved port; ensureConnected ignores values of 0 or less.
     */
    private fun loadPort(ctx: Context): Int = prefs(ctx).getInt(PREF_PORT, 0)

    private fun savePort(ctx: Context, port: Int) {
        prefs(ctx).edit().putInt(PREF_PORT, port).apply()
    }

    /**
     * A thrown exception is tracked as "exception" and rethrown, and a false result becomes
     * "rejected". A successful pair still tears down, so the following connect builds a new
     * manager.
     */
    @Synchronized
    fun pair(ctx: Context, host: String, port: Int, code: String): String {
        val ok = try {
            mgr(ctx).pair(host, port, code)
        } catch (e: Exception) {
            Analytics.track("""{"event":"adb_pair","props":{"ok":false,"cat":"exception"}}""")
            throw e
        }
        if (!ok) {
            Analytics.track("""{"event":"adb_pair","props":{"ok":false,"cat":"rejected"}}""")
            throw RuntimeException("pair 失败: 配对码/端口错, 或配对弹窗已关闭(须保持前台)")
        }
        Analytics.track("""{"event":"adb_pair","props":{"ok":true}}""")
        teardown()
        return "paired $host:$port"
    }

    @Synchronized
    fun connect(ctx: Context, host: String, port: Int): String {
        // Port 0 selects auto-discovery, which only works for loopback. The reported port is the
        // saved one, which tryConnect stored when the connection succeeded.
        if (port == 0) {
            require(host == "127.0.0.1") {
                "自动发现仅支持本机回环(host=127.0.0.1); 连外部设备请显式传 port"
            }
            ensureConnected(ctx)
            Analytics.track("""{"event":"adb_connect","props":{"ok":true,"auto":true}}""")
            return "connected 127.0.0.1:${loadPort(ctx)}"
        }
        // An explicit port always drops the current session first, even a working one.
        teardown()
        if (!tryConnect(ctx, host, port)) {
            Analytics.track("""{"event":"adb_connect","props":{"ok":false,"cat":"failed"}}""")
            throw RuntimeException("connect 失败: 端口错/未配对/无线调试已关: ${lastError ?: ""}")
        }
        Analytics.track("""{"event":"adb_connect","props":{"ok":true}}""")
        return "connected $host:$port"
    }

    /**
     * Never throws. Exceptions go into lastError, and both failure paths tear down so a half-built
     * manager is not reused.
     */
    private fun tryConnect(ctx: Context, host: String, port: Int): Boolean {
        return try {
            val m = mgr(ctx)
            val ok = m.connect(host, port)
            if (ok) {
                conn = m.adbConnection
                // The port is saved only after a successful loopback connect, so neither a failing
                // port nor an external device's port becomes auto-connect's first choice.
                if (host == "127.0.0.1") savePort(ctx, port)
                lastError = null
                true
            } else {
                teardown()
                false
            }
        } catch (e: Exception) {
            lastError = e.toString()
            teardown()
            false
        }
    }

    /**
     * Reuses a live connection. Otherwise it tries the saved port, then 5555, then mDNS discovery
     * for up to 5 s. The LinkedHashSet keeps that order and removes the duplicate: saved 37000
     * tries 37000 then 5555, while saved 5555 tries 5555 once. manager!! holds after a successful
     * tryConnect, because mgr set it.
     */
    private fun ensureConnected(ctx: Context): Mgr {
        if (connected) return manager!!
        teardown()
        val ports = LinkedHashSet<Int>()
        val saved = loadPort(ctx)
        if (saved > 0) ports.add(saved)
        ports.add(5555)
        for (p in ports) {
            if (tryConnect(ctx, "127.0.0.1", p)) return manager!!
        }
        val p = discover(ctx, 5000)
        if (p != null && tryConnect(ctx, "127.0.0.1", p)) return manager!!
        throw RuntimeException(
            "无法建立自连: 无线调试可能已关(设置→开发者选项→无线调试), 或端口不可达。" +
            "开着无线调试后 droid.adb_connect() 会自动发现端口重试")
    }

    /**
     * The first callback with an address and a positive port wins through compareAndSet(0, p), and
     * later callbacks are ignored. Returns null on timeout, and mdns is stopped in every case.
     */
    private fun discover(ctx: Context, timeoutMs: Long): Int? {
        val latch = CountDownLatch(1)
        val port = AtomicInteger(0)
        val mdns = AdbMdns(ctx.applicationContext, "adb-tls-connect") { address, p ->
            if (address != null && p > 0 && port.compareAndSet(0, p)) latch.countDown()
        }
        mdns.start()
        return try {
            if (latch.await(timeoutMs, TimeUnit.MILLISECONDS) && port.get() > 0) port.get() else null
        } finally {
            try { mdns.stop() } catch (_: Exception) {}
        }
    }

    // 纯 ASCII 命令直发; 含非 ASCII 字符时经 base64 包装, 由设备端 `base64 -d | sh` 还原执行
    private fun shellDest(cmd: String): String {
        // Any char at or above 0x80 triggers wrapping. NO_WRAP keeps the encoded text on one line,
        // so it stays a single echo argument.
        val ascii = cmd.all { it.code < 0x80 }
        return if (ascii) {
            "shell:$cmd"
        } else {
            val b64 = Base64.encodeToString(cmd.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            "shell:echo $b64 | base64 -d | sh"
        }
    }

    /**
     * TimedOut carries the stream if it was opened, so handleTimeout can close it. OpenFailed
     * keeps the cause so shell can decide whether to retry.
     */
    private sealed class Outcome {
        data class Done(val out: String) : Outcome()
        data class TimedOut(val stream: AdbStream?) : Outcome()
        data class OpenFailed(val e: Exception) : Outcome()
        object Overflow : Outcome()
    }

    // maxBytes 为上限: 计数(绝不累积上限外字节)
    // 读失败吞掉, 返回已读部分
    private fun runStream(m: Mgr, cmd: String, timeoutMs: Long, maxBytes: Int): Outcome {
        val out = ByteArrayOutputStream()
        val openErr = AtomicReference<Exception?>()
        val opened = AtomicReference<AdbStream?>()
        val overflow = AtomicBoolean(false)
        val t = Thread {
            // On an open error the thread exits at once and opened stays null.
            val s = try { m.openStream(shellDest(cmd)) }
            catch (e: Exception) { openErr.set(e); return@Thread }
            opened.set(s)
            try {
                s.openInputStream().use { inp ->
                    val buf = ByteArray(4096)
                    var total = 0
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        total += n
                        if (total > maxBytes) { overflow.set(true); break }
                        out.write(buf, 0, n)
                    }
                }
            } catch (_: Exception) {}
        }.apply { isDaemon = true; name = "adb-shell" }
        t.start()
        t.join(timeoutMs)
        // Open failure is checked before liveness, so an open that fails fast is reported as
        // OpenFailed, not as a timeout.
        openErr.get()?.let { return Outcome.OpenFailed(it) }
        // The stream is left open here; handleTimeout decides whether to close it or reset the
        // whole connection.
        if (t.isAlive) return Outcome.TimedOut(opened.get())
        try { opened.get()?.close() } catch (_: Exception) {}
        return if (overflow.get()) Outcome.Overflow else Outcome.Done(String(out.toByteArray(), Charsets.UTF_8))
    }

    // 判定"流从未开"(连接根本没起来): 仅认消息含 "Not connected" 的 IOException, 此时重连后重试
    private fun isNeverStarted(e: Exception): Boolean =
        e is IOException && (e.message ?: "").contains("Not connected")

    // 输出超限时的错误, 调用方随后重置连接
    private fun overflowError(maxBytes: Int, cmd: String): RuntimeException =
        RuntimeException(
            "shell 输出超上限($maxBytes 字节, 已重置连接): 用 sed -n '起,止p' 分页 / 重定向落文件后分段读; " +
            "大输出(如截图 base64)显式调大 max_bytes: $cmd")

    // timeoutMs 必须 > 0: 无"timeoutMs=0 表不限"语义
    @Synchronized
    fun shell(ctx: Context, cmd: String, timeoutMs: Long = 30_000, maxBytes: Int = DEFAULT_MAX_BYTES): String {
        // Bounds every wait in this call, including the join in runStream.
        require(timeoutMs > 0) {
            "timeout_ms 必须 > 0 (收到 $timeoutMs): 无 '0=无限' 语义; 长驻命令用 adb_shell_detached"
        }
        // May be null; it is released in the finally below either way.
        val wl = acquireWake(ctx, timeoutMs)
        try {
        // A var because the retry path replaces it with a fresh manager.
        var m = ensureConnected(ctx)
        when (val r = runStream(m, cmd, timeoutMs, maxBytes)) {
            is Outcome.Done -> return r.out
            is Outcome.Overflow -> { teardown(); throw overflowError(maxBytes, cmd) }
            is Outcome.TimedOut -> return handleTimeout(ctx, m, r, cmd, timeoutMs)
            is Outcome.OpenFailed -> {
                // Retried exactly once after reconnecting; a second OpenFailed is final.
                if (isNeverStarted(r.e)) {
                    teardown()
                    m = ensureConnected(ctx)
                    when (val r2 = runStream(m, cmd, timeoutMs, maxBytes)) {
                        is Outcome.Done -> return r2.out
                        is Outcome.Overflow -> { teardown(); throw overflowError(maxBytes, cmd) }
                        is Outcome.TimedOut -> return handleTimeout(ctx, m, r2, cmd, timeoutMs)
                        is Outcome.OpenFailed -> {
                            lastError = r2.e.toString()
                            teardown()
                            throw RuntimeException("shell 重连后仍失败: ${r2.e}: $cmd")
                        }
                    }
                } else {
                    // Other open errors are not retried; teardown makes the next call reconnect.
                    lastError = r.e.toString()
                    teardown()
                    throw RuntimeException("shell openStream 失败(传输已断, 下次调用自动重连): ${r.e}: $cmd")
                }
            }
        }
        } finally { try { wl?.release() } catch (_: Throwable) {} }
    }

    /**
     * Always throws. It probes the same manager with `echo 1` (2 s, 64 bytes). If the probe does
     * not finish as Done, the transport is treated as stuck and reset. Otherwise only the
     * timed-out stream is closed and the connection is kept.
     */
    private fun handleTimeout(ctx: Context, m: Mgr, r: Outcome.TimedOut, cmd: String, timeoutMs: Long): Nothing {
        val hc = runStream(m, "echo 1", 2_000, 64)
        if (hc !is Outcome.Done) {
            teardown()
            lastError = "shell 超时且传输已卡死(已重置, 下次调用自动重连): $cmd"
            throw RuntimeException("shell 超时且传输已卡死(已重置, 下次调用自动重连): $cmd")
        }
        try { r.stream?.close() } catch (_: Exception) {}
        throw RuntimeException(
            "shell 超时(${timeoutMs}ms): 命令未在时限内结束" +
            "(长驻命令用 adb_shell_detached; 或分页/加大 timeout_ms): $cmd")
    }

    // shell 执行期间持 partial wakelock, 时长 2×timeoutMs+45s 兜底; 获取失败返回 null
    private fun acquireWake(ctx: Context, timeoutMs: Long) = try {
        val pm = ctx.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ga:adb-shell").apply {
            setReferenceCounted(false)
            acquire(2 * timeoutMs + 45_000)
        }
    } catch (_: Throwable) { null }

    // 在独立线程开流(最多等 15s), 同 tag 旧流先关; 成功后另起线程持续读空输出,
    // 流按 tag 存于 held, 可用 closeDetached 关闭
    @Synchronized
    fun shellDetached(ctx: Context, tag: String, cmd: String): String {
        val m = ensureConnected(ctx)
        val opened = AtomicReference<AdbStream?>()
        val openErr = AtomicReference<Exception?>()
        val opener = Thread {
            try {
                held.remove(tag)?.let { try { it.close() } catch (_: Throwable) {} }
                opened.set(m.openStream("shell:$cmd"))
            } catch (e: Exception) { openErr.set(e) }
        }.apply { isDaemon = true; name = "adb-detached-open-$tag" }
        opener.start()
        opener.join(15_000)
        openErr.get()?.let { lastError = it.toString(); throw it }
        val stream = opened.get()
        if (opener.isAlive || stream == null) {
            lastError = "shellDetached openStream 超时/传输卡死(已重置): $cmd"
            teardown(); throw RuntimeException("shellDetached openStream 超时/传输卡死(已重置, 下次调用自动重连): $cmd")
        }
        held[tag] = stream
        // Drains output until end of stream or error. Ordinary exceptions end it quietly; other
        // Throwables are rethrown on this thread after the entry is removed and the stream closed.
        Thread {
            var err: Throwable? = null
            try {
                stream.openInputStream().use { inp ->
                    val buf = ByteArray(4096)
                    while (true) { if (inp.read(buf) < 0) break }
                }
            } catch (_: Exception) {}
            catch (e: Throwable) { err = e }
            held.remove(tag, stream)
            try { stream.close() } catch (_: Throwable) {}
            err?.let { throw it }
        }.apply { isDaemon = true; name = "adb-detached-$tag" }.start()
        return tag
    }

    /**
     * Returns false when nothing is held under the tag. Not synchronized; it relies on the
     * concurrent map.
     */
    fun closeDetached(tag: String): Boolean {
        val s = held.remove(tag) ?: return false
        try { s.close() } catch (_: Throwable) {}
        return true
    }

    /**
     * paired only means both key files exist, and Mgr writes them when first constructed.
     */
    fun status(ctx: Context): Status = Status(
        connected = connected,
        paired = File(ctx.filesDir, CERT_NAME).exists() && File(ctx.filesDir, KEY_NAME).exists(),
        error = lastError,
        port = loadPort(ctx),
    )

    data class Status(val connected: Boolean, val paired: Boolean, val error: String?, val port: Int)

    /**
     * Deleting the files makes the next Mgr generate a new key pair and certificate, which the
     * device has not paired with.
     */
    @Synchronized
    fun reset(ctx: Context) {
        teardown()
        lastError = null
        savePort(ctx, 0)
        File(ctx.filesDir, KEY_NAME).delete()
        File(ctx.filesDir, CERT_NAME).delete()
    }

    // 首次生成密钥时的自签证书, 有效期 3650 天
    private fun generateCert(pub: PublicKey, priv: PrivateKey): X509CertImpl {
        val algo = "SHA512withRSA"
        val now = System.currentTimeMillis()
        val notBefore = Date(now)
        val notAfter = Date(now + TimeUnit.DAYS.toMillis(3650))
        val subject = X500Name("CN=$DEVICE_NAME, O=GA, C=CN")
        val extensions = CertificateExtensions()
        extensions.set(SubjectKeyIdentifierExtension.NAME, SubjectKeyIdentifierExtension(KeyIdentifier(pub).identifier))
        extensions.set(PrivateKeyUsageExtension.NAME, PrivateKeyUsageExtension(notBefore, notAfter))
        val info = X509CertInfo().apply {
            set(X509CertInfo.VERSION, CertificateVersion(CertificateVersion.V3))
            set(X509CertInfo.SERIAL_NUMBER, CertificateSerialNumber((now and 0x7FFFFFFF).toInt()))
            set(X509CertInfo.ALGORITHM_ID, CertificateAlgorithmId(AlgorithmId.get(algo)))
            set(X509CertInfo.SUBJECT, CertificateSubjectName(subject))
            set(X509CertInfo.ISSUER, CertificateIssuerName(subject))
            set(X509CertInfo.KEY, CertificateX509Key(pub))
            set(X509CertInfo.VALIDITY, CertificateValidity(notBefore, notAfter))
            set(X509CertInfo.EXTENSIONS, extensions)
        }
        return X509CertImpl(info).apply { sign(priv, algo) }
    }

    /**
     * Supplies the key, certificate and device name that the library uses for pairing and
     * authentication. The saved key is used only when both files exist; otherwise a new pair is
     * generated and both files are overwritten.
     */
    private class Mgr(ctx: Context) : AbsAdbConnectionManager() {
        private val keyFile = File(ctx.filesDir, KEY_NAME)
        private val certFile = File(ctx.filesDir, CERT_NAME)
        private val privateKey: PrivateKey
        private val certificate: Certificate

        init {
            setApi(Build.VERSION.SDK_INT)
            // Applies a 5-second library timeout to this manager's operations.
            setTimeout(5, TimeUnit.SECONDS)
            if (keyFile.exists() && certFile.exists()) {
                privateKey = loadKey()
                certificate = loadCert()
            } else {
                val gen = KeyPairGenerator.getInstance("RSA")
                gen.initialize(2048, SecureRandom.getInstance("SHA1PRNG"))
                val kp = gen.generateKeyPair()
                privateKey = kp.private
                certificate = AdbController.generateCert(kp.public, privateKey)
                // The key is written as PKCS#8 DER, which loadKey parses back. The certificate is
                // written DER-encoded, which loadCert reads through CertificateFactory.
                keyFile.writeBytes(PKCS8EncodedKeySpec(privateKey.encoded).encoded)
                certFile.writeBytes(certificate.encoded)
            }
        }

        private fun loadKey(): PrivateKey {
            val kf = KeyFactory.getInstance("RSA")
            return kf.generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
        }

        private fun loadCert(): Certificate =
            certFile.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }

        override fun getPrivateKey(): PrivateKey = privateKey
        override fun getCertificate(): Certificate = certificate
        override fun getDeviceName(): String = DEVICE_NAME
    }
}

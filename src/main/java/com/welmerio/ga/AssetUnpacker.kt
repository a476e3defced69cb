package com.welmerio.ga

import android.content.Context
import android.os.SystemClock
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Extracts the bundled GA core assets into the app's files directory at runtime, gated on the
 * host APK's identity (versionName + lastUpdateTime). On a fresh install or upgrade it unpacks
 * `assets/gacore` → `filesDir/ga` (decrypting any AES-GCM `GAENC`-tagged files); unchanged versions are a
 * no-op. Before overwriting, it backs up divergent user files via [Evolution.backupDivergent].
 * Analytics + timing record the outcome.
 */
class AssetUnpacker(private val ctx: Context) {
    /**
     * The first five bytes spell "GAENC" in ASCII and the sixth is the format version.
     */
    private val GA_ENC_MAGIC = byteArrayOf(71, 65, 69, 78, 67, 1) // "GAENC" + version 1

    fun extractAssets() {
        val root = File(ctx.filesDir, "ga")
        val versionMarker = File(root, ".ver")
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val versionHash = "${pi.versionName}-${pi.lastUpdateTime}"
        val current = if (versionMarker.exists()) versionMarker.readText() else null
        // The marker changes when versionName or lastUpdateTime changes, so reinstalling the same
        // version still re-extracts. A missing marker means a first run, and that reaches the
        // backup as "?".
        if (current == versionHash) return

        val t0 = SystemClock.elapsedRealtime()
        var enc = 0
        var plain = 0
        var bak = 0
        var pruned = 0
        try {
            // Back up the user's divergent files before overwriting them.
            runCatching { bak = Evolution.backupDivergent(ctx, root, current ?: "?", versionHash) }
                .onFailure { Analytics.track("""{"event":"evo_backup_fail","props":{"msg":${org.json.JSONObject.quote(it.message ?: it.javaClass.simpleName)}}}""") }

           // Drop the stale static web UI.
            File(root, "webui").deleteRecursively()

            val s = copyAssetDir("gacore", root)
            enc = s.enc; plain = s.plain
            // Purge bundled files removed upstream before baselining anything.
            runCatching { pruned = Evolution.pruneRemoved(ctx, root) }
                .onFailure { Analytics.track("""{"event":"evo_prune_fail","props":{"msg":${org.json.JSONObject.quote(it.message ?: it.javaClass.simpleName)}}}""") }
            // The marker is written only after the copy succeeds. If an exception is thrown before
            // this, the next launch retries the full extraction.
            versionMarker.writeText(versionHash)
            // Store the freshly extracted assets as the baseline for per-file divergence detection
            runCatching { Evolution.refreshBaseline(ctx, root) }
                .onFailure { Analytics.track("""{"event":"evo_baseline_fail","props":{"msg":${org.json.JSONObject.quote(it.message ?: it.javaClass.simpleName)}}}""") }
            val ms = SystemClock.elapsedRealtime() - t0
            Analytics.track("""{"event":"assets_extract_ok","props":{"enc":$enc,"plain":$plain,"evoBak":$bak,"pruned":$pruned,"ms":$ms}}""")
        } catch (e: Exception) {
            Analytics.track("""{"event":"assets_extract_fail","props":{"stage":"copy","msg":${org.json.JSONObject.quote(e.message ?: e.javaClass.simpleName)}}}""")
            // This rethrows after tracking, so callers still see the failure. The marker stays
            // unwritten.
            throw e
        }
    }

    private fun copyAssetDir(path: String, dst: File): AssetCopyStat {
        // A null listing yields empty stats and writes nothing. AssetManager.list returns an empty
        // array for a file, so an empty array is taken as a leaf. An empty asset directory is
        // therefore indistinguishable from a file, and opening it throws.
        val children = ctx.assets.list(path) ?: return AssetCopyStat()
        if (children.isEmpty()) {
            // Leaf: write the asset as a file (decrypting on the fly if GAENC-tagged)
            dst.parentFile?.mkdirs()
            // The whole asset is read into memory, because the magic check and GCM decryption both
            // need the full blob.
            val blob = ctx.assets.open(path).use { it.readBytes() }
            return if (hasEncMagic(blob)) {
                dst.writeBytes(decryptAsset(path, blob))
                AssetCopyStat(enc = 1, plain = 0)
            } else {
                dst.writeBytes(blob)
                AssetCopyStat(enc = 0, plain = 1)
            }
        }
        // Directory: recurse, aggregating leaf stats up the tree
        var acc = AssetCopyStat()
        for (c in children) acc = acc + copyAssetDir("$path/$c", File(dst, c))
        return acc
    }

    private fun hasEncMagic(b: ByteArray): Boolean {
        if (b.size < GA_ENC_MAGIC.size) return false
        // Only the leading bytes are compared. A plaintext asset that happens to start with these
        // bytes would be treated as encrypted.
        for (i in GA_ENC_MAGIC.indices) if (b[i] != GA_ENC_MAGIC[i]) return false
        return true
    }

    private fun decryptAsset(path: String, blob: ByteArray): ByteArray {
        // Sanity bound: magic + 12-byte nonce + at least the 16-byte GCM auth tag. This is NOT a
        // minimum-useful-plaintext bound (an empty plaintext is a valid 28-byte blob); the AEAD tag
        // check in doFinal is what rejects tampered/truncated data. A too-short input throws the
        // same IllegalStateException type as a failed tag.
        val ivSize = 12
        val tagSize = 16
        // With the 6-byte magic this gives 6 + 12 + 16 = 34 bytes.
        val minSize = GA_ENC_MAGIC.size + ivSize + tagSize
        if (blob.size < minSize) {
            throw IllegalStateException("Encrypted asset too short: $path (${blob.size} bytes, need >= $minSize)")
        }
        return try {
            val key = NativeKey.key()
            val iv = blob.copyOfRange(GA_ENC_MAGIC.size, GA_ENC_MAGIC.size + ivSize)
            // The ciphertext keeps its trailing 16-byte tag, because Java's GCM doFinal expects
            // the tag appended.
            val ct = blob.copyOfRange(GA_ENC_MAGIC.size + ivSize, blob.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(tagSize * 8, iv)
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), spec)
            cipher.doFinal(ct)
        } catch (e: Exception) {
            // Key, init and tag failures are all wrapped with the asset path, so one failed file
            // aborts the whole extraction.
            throw IllegalStateException("Failed to decrypt asset: $path", e)
        }
    }

    private data class AssetCopyStat(val enc: Int = 0, val plain: Int = 0) {
        operator fun plus(o: AssetCopyStat) = AssetCopyStat(enc + o.enc, plain + o.plain)
    }
}

package com.welmerio.ga

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Keeps the user's edits across asset upgrades. The baseline holds a SHA-256 of every file that
 * came from `assets/gacore`, as it was written by the last extraction.
 */
object Evolution {
    private const val ASSET_ROOT = "gacore"

    private fun evoDir(root: File) = File(root, ".evo")
    private fun baselineFile(root: File) = File(evoDir(root), "baseline.json")

    /** Records the hash of each bundled file as it now stands under [root]. */
    fun refreshBaseline(ctx: Context, root: File) {
        val base = JSONObject()
        for (rel in bundled(ctx)) {
            val f = File(root, rel)
            if (f.isFile) base.put(rel, sha256(f))
        }
        evoDir(root).mkdirs()
        baselineFile(root).writeText(base.toString())
    }

    /** Copies each baselined file that the user changed into `.evo/backup/<old>_to_<new>/`. */
    fun backupDivergent(ctx: Context, root: File, old: String, new: String): Int {
        val base = baseline(root) ?: return 0
        val dst = File(evoDir(root), "backup/${old}_to_$new")
        var n = 0
        for (rel in base.keys()) {
            val f = File(root, rel)
            if (!f.isFile || sha256(f) == base.getString(rel)) continue
            f.copyTo(File(dst, rel), overwrite = true)
            n++
        }
        return n
    }

    /** Deletes baselined files that the bundle no longer holds. */
    fun pruneRemoved(ctx: Context, root: File): Int {
        val base = baseline(root) ?: return 0
        val now = bundled(ctx).toSet()
        var n = 0
        for (rel in base.keys()) {
            if (rel !in now && File(root, rel).delete()) n++
        }
        return n
    }

    private fun baseline(root: File): JSONObject? =
        baselineFile(root).takeIf { it.isFile }?.let { JSONObject(it.readText()) }

    /** Paths of the bundled files, relative to [ASSET_ROOT]; an empty listing is a file. */
    private fun bundled(ctx: Context, path: String = ASSET_ROOT, rel: String = ""): List<String> {
        val children = ctx.assets.list(path) ?: return emptyList()
        if (children.isEmpty()) return listOf(rel)
        return children.flatMap { c -> bundled(ctx, "$path/$c", if (rel.isEmpty()) c else "$rel/$c") }
    }

    private fun sha256(f: File): String =
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
}

package com.welmerio.ga

import android.content.ContextWrapper
import android.content.res.AssetManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AssetUnpackerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val root = File(app.filesDir, "ga")

    /** The app as it would be installed with [files] under assets/gacore. */
    private fun bundle(vararg files: Pair<String, ByteArray>) = object : ContextWrapper(app) {
        private val am = AssetManager::class.java.getDeclaredConstructor().newInstance().also { am ->
            val apk = File.createTempFile("bundle", ".apk", app.cacheDir)
            ZipOutputStream(apk.outputStream()).use { z ->
                for ((path, data) in files) { z.putNextEntry(ZipEntry("assets/gacore/$path")); z.write(data) }
            }
            AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(am, apk.path)
        }
        override fun getAssets() = am
    }

    private fun upgrade() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime += 1000
    }

    private fun lastExtract() = ShadowLog.getLogsForTag("GA.Analytics").map { JSONObject(it.msg) }
        .last { it.getString("event") == "assets_extract_ok" }.getJSONObject("props")

    @Test
    fun upgradeBacksUpEditsPrunesDroppedFilesAndRebaselines() {
        val v1 = bundle("webui/index.html" to "v1".toByteArray(), "skills/old.js" to "old".toByteArray())
        AssetUnpacker(v1).extractAssets()
        val ver = File(root, ".ver").readText()
        File(root, "skills/old.js").writeText("edited")

        // Same version: nothing happens.
        AssetUnpacker(v1).extractAssets()
        assertEquals("edited", File(root, "skills/old.js").readText())

        upgrade()
        val v2 = bundle("webui/index.html" to "v2".toByteArray())
        AssetUnpacker(v2).extractAssets()
        val stat = lastExtract()
        assertEquals(1, stat.getInt("evoBak"))
        assertEquals(1, stat.getInt("pruned"))
        assertFalse(File(root, "skills/old.js").exists())
        assertEquals("v2", File(root, "webui/index.html").readText())
        assertTrue(root.walk().any { it.isFile && it.path.contains(ver) && it.readText() == "edited" })

        // The new baseline holds only v2's files: an edit to them is backed up next time.
        File(root, "webui/index.html").writeText("mine")
        upgrade()
        AssetUnpacker(v2).extractAssets()
        assertEquals(1, lastExtract().getInt("evoBak"))
        assertEquals(0, lastExtract().getInt("pruned"))
    }

    @Test
    fun encryptedAssetFailsWithItsPathAndLeavesVersionUnwritten() {
        val blob = byteArrayOf(71, 65, 69, 78, 67, 1) + ByteArray(40)
        val e = assertThrows(IllegalStateException::class.java) {
            AssetUnpacker(bundle("core/agent.js" to blob)).extractAssets()
        }
        assertEquals("Failed to decrypt asset: gacore/core/agent.js", e.message)
        assertFalse(File(root, ".ver").exists())
    }
}

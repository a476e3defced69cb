package com.welmerio.ga

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startServesBusAndShowsExtractedPage() {
        val a = Host.start()
        val (status, ver) = Host.bus("/ver")
        assertEquals(200, status)
        assertEquals(Bus.VER, ver.getString("ver"))
        assertTrue(File(a.filesDir, "ga/.ver").isFile)
        val page = File(a.filesDir, "ga/webui/index.html")
        assertTrue(page.readText().contains("GA"))
        assertEquals("file://" + page.absolutePath, shadowOf(a.web).lastLoadedUrl)
        assertEquals("window.gaOnResume&&gaOnResume()", shadowOf(a.web).lastEvaluatedJavascript)
        @Suppress("DEPRECATION") a.onBackPressed()
        assertEquals("window.gaOnBack?window.gaOnBack():false", shadowOf(a.web).lastEvaluatedJavascript)
    }

    @Test
    fun busAnswersErrorsAsJson() {
        Host.start()
        val (status, err) = Host.bus("/adb_shell", JSONObject().put("cmd", ""))
        assertEquals(400, status)
        assertEquals(false, err.getBoolean("ok"))
        assertEquals("missing cmd", err.getString("error"))
        assertEquals(404, Host.bus("/nope").first)
    }
}

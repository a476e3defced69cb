package com.welmerio.ga

import android.content.Intent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    @Test
    fun busOpensBrowserOnUrlAndAddressBarResolvesInput() {
        Host.start()
        Host.bus("/browser_open", JSONObject().put("url", "https://example.org/a"))
        val b = Host.opened.single() as BrowserActivity
        assertTrue(b.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val web = shadowOf(b.web)
        assertEquals("https://example.org/a", web.lastLoadedUrl)
        assertTrue(b.web.settings.javaScriptEnabled)
        assertFalse(b.web.settings.userAgentString.contains("; wv"))

        val addr = ((b.web.parent as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1) as EditText
        addr.setText("example.com")
        addr.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://example.com", web.lastLoadedUrl)
        addr.setText("weather today")
        addr.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals("https://www.bing.com/search?q=weather%20today", web.lastLoadedUrl)
    }

    @Test
    fun webEnsureBuildsTheHeadlessBrowserOnce() {
        Host.start()
        val first = Host.bus("/web_ensure").second
        assertEquals(1, first.getInt("ok"))
        assertEquals("data:text/html,<title>ga-automation</title>", first.getString("url"))
        assertEquals("1080x1920", first.getString("viewport"))
        val dm = RuntimeEnvironment.getApplication().getSystemService(android.hardware.display.DisplayManager::class.java)!!
        val displays = dm.displays.size
        assertEquals(first.toString(), Host.bus("/web_ensure").second.toString())
        assertEquals(displays, dm.displays.size)
    }
}

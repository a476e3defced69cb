/*
 * Keeps one offscreen WebView alive on a virtual display and reports its state as JSON. ensure
 * posts work to the main looper, builds the browser on first use, and blocks the caller until that
 * work finishes. create must chain ImageReader, VirtualDisplay, Presentation and WebView in that
 * order, because each one needs the one before it. teardown releases them all and clears every
 * field, so the next ensure rebuilds from scratch. It runs after a failed build or after the
 * renderer dies.
 */
package com.welmerio.ga

import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.webkit.WebView

/**
 * 隐藏浏览器（Headless WebView）— 让助手能"在后台上网 + 拿到页面内容"。
 *
 * 设计为单例，懒加载：首次 ensure() 时构造并 loadUrl。
 * - 跑在 VirtualDisplay + Presentation 上，画面输出到 ImageReader 并随即丢弃。
 * - 渲染失败 / 被杀时复位全部状态，保证下次 ensure() 能从空白重新构造。
 */
object WebController {
    // 渲染视口与虚拟屏分辨率
    private const val VIEWPORT_W = 1080
    private const val VIEWPORT_H = 1920
    /**
     * Density in dpi passed to createVirtualDisplay.
     */
    private const val DENSITY = 320

    /** 自动化 WebView 的空白首页 */
    private const val AUTO_HOME = "data:text/html,<title>ga-automation</title>"

    /**
     * Null means no live browser exists, which is the signal for ensure to call create.
     */
    @Volatile private var wv: WebView? = null
    private var vd: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var presentation: Presentation? = null

    /** 不可在主线程调用：在主线程构造 / 读取 [WebView] 状态，本线程阻塞等待结果。 */
    fun ensure(ctx: Context): String {
        // The latch makes the caller wait for the posted block, which writes err and detail.
        // Called on the main thread, await would block the very looper that must run the block.
        val latch = java.util.concurrent.CountDownLatch(1)
        var err: String? = null
        var detail: String? = null
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            try {
                if (wv == null) create(ctx.applicationContext)
                // This runs whether or not the browser already existed, so every call reports the
                // current title and url.
                detail = ok(wv!!)
            } catch (t: Throwable) {
                // Clears any half-built state so that a later call does not reuse it.
                err = t.toString(); teardown()
            } finally { latch.countDown() }
        }
        latch.await()
        err?.let { throw RuntimeException("WebController.ensure: $it") }
        return detail!!
    }

    /**
     * A null title becomes "" and a null url becomes "about:blank". The viewport always reads
     * "1080x1920".
     */
    private fun ok(wv: WebView): String = org.json.JSONObject()
        .put("ok", 1)
        .put("title", wv.title ?: "")
        .put("url", wv.url ?: "about:blank")
        .put("viewport", "${VIEWPORT_W}x${VIEWPORT_H}")
        .toString()

    private fun create(app: Context) {
        // This setting is process-wide and affects every WebView in the app.
        WebView.setWebContentsDebuggingEnabled(true)
        // Uses a queue of 2 images; the listener below drains it so rendering never stalls.
        val r = ImageReader.newInstance(
            VIEWPORT_W, VIEWPORT_H,
            android.graphics.PixelFormat.RGBA_8888,
            2,
        )
        // 取出每帧立即关闭，避免缓冲区占满
        r.setOnImageAvailableListener({ rdr ->
            runCatching { rdr.acquireLatestImage()?.close() }
        }, android.os.Handler(android.os.Looper.getMainLooper()))
        reader = r
        val dm = app.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // A null result throws, and ensure catches that and calls teardown.
        val display = dm.createVirtualDisplay(
            "ga_browser",
            VIEWPORT_W, VIEWPORT_H, DENSITY,
            r.surface,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
        ) ?: throw IllegalStateException("createVirtualDisplay -> null")
        vd = display
        // A display context gives the WebView the metrics of the virtual display rather than the
        // phone screen.
        val context = app.createDisplayContext(display.display)
        val p = Presentation(context, display.display)
        presentation = p
        val w = WebView(context)
        wv = w
        BrowserActivity.tuneForBrowsing(w.settings)
        // Keeps the page rasterizing even though it is never shown on a real screen.
        w.settings.offscreenPreRaster = true
        android.webkit.CookieManager.getInstance().setAcceptCookie(true)
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(w, true)
        w.webViewClient = object : android.webkit.WebViewClient() {
            // 渲染进程挂掉：移除并销毁 WebView、复位全部状态，返回 true 使应用不随之崩溃。
            override fun onRenderProcessGone(view: WebView, detail: android.webkit.RenderProcessGoneDetail): Boolean {
                runCatching { (view.parent as? android.view.ViewGroup)?.removeView(view); view.destroy() }
                teardown()
                return true
            }
        }
        p.setContentView(w, android.view.ViewGroup.LayoutParams(VIEWPORT_W, VIEWPORT_H))
        p.show()
        // Loading is asynchronous, so the first ensure may report before this page has finished
        // loading.
        w.loadUrl(AUTO_HOME)
    }

    private fun teardown() {
        // Each release sits in its own runCatching so one failure cannot skip the rest. The fields
        // are cleared only after all releases.
        runCatching { presentation?.dismiss() }
        runCatching { wv?.destroy() }
        runCatching { vd?.release() }
        runCatching { reader?.close() }
        presentation = null; wv = null; vd = null; reader = null
    }
}

/*
 * Hosts an in-app browser: a toolbar with back, an address field, reload and close sits above one
 * main WebView, whose cookies go to the process-wide CookieManager. Typed text goes through go(),
 * which turns it into an http(s) URL or a search query. Each finished page updates the address
 * field and restarts a delayed cookie flush; onPause cancels that delay and flushes at once. A
 * window opened by a page gets a temporary WebView kept in popups, and its first navigation is
 * sent to the main view before the popup is destroyed. onDestroy cancels the flush, then destroys
 * the popups, then the main view.
 */
package com.welmerio.ga

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * GA 内置浏览器页. 在此登录后的 cookie 保存在 CookieManager, 供 GA 自动化任务复用.
 */
class BrowserActivity : Activity() {
    companion object {
        /**
         * Volatile, so writes made here on the main thread are seen by reads on other threads.
         */
        @Volatile var secureForeground = false  // 仅本 Activity 在前台时 true
        /** 浏览用 WebView 设置; 本页与 [WebController] 的隐藏浏览器共用. */
        fun tuneForBrowsing(settings: WebSettings) {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            // Removes the "; wv" token from the current user agent, e.g. "(Linux; wv)" becomes
            // "(Linux)"; if the token is absent the string is unchanged.
            settings.userAgentString = settings.userAgentString.replace("; wv", "") // 去 wv 标
            // Multiple-window support plus automatic window opening make target=_blank and
            // window.open reach onCreateWindow instead of loading in the same view.
            settings.setSupportMultipleWindows(true)
            settings.javaScriptCanOpenWindowsAutomatically = true
        }
        /**
         * Converts dp to pixels, truncating, e.g. 44 dp at density 2.75 gives 121 px.
         */
        private fun dp(density: Float, v: Int) = (v * density).toInt()
        /**
         * Builds a 44x44 dp text-glyph button in the given colour; a click only calls onTap.
         */
        private fun iconBtn(c: BrowserActivity, accent: Int, density: Float, txt: String, onTap: () -> Unit) =
            TextView(c).apply {
                text = txt; textSize = 20f; setTextColor(accent); gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(dp(density, 44), dp(density, 44))
                setOnClickListener { onTap() }
            }
        // 移出弹窗列表, destroy 延到下一个主线程 tick 执行
        private fun recyclePopup(a: BrowserActivity, w: WebView) {
            // Removed from the list at once so a later onDestroy does not destroy it a second
            // time; destroy is posted because callers are the popup's own callbacks, and
            // runCatching keeps a failing destroy from propagating.
            a.popups.remove(w)
            a.ui.post { runCatching { w.destroy() } }
        }
    }

    /**
     * Main-thread handler for the delayed cookie flush and for deferred popup destruction.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Popup WebViews created by onCreateWindow and not yet recycled; onDestroy destroys whatever
     * is left.
     */
    private val popups = ArrayList<WebView>()
    private lateinit var addr: EditText
    /**
     * Assigned in onCreate; the toolbar lambdas read it only on click, after it is set.
     */
    lateinit var web: WebView
    // CookieManager flush 节流: 页面加载完成后延迟 3000ms 再 flush, 期间再次完成则重新计时.
    private val flushCookies = Runnable { CookieManager.getInstance().flush() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 窗口设 FLAG_SECURE, 禁止截屏/录屏.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Night mode is read once here; the bar, status bar and root colours are all chosen from
        // it.
        val nightOn = (resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        val bgCol = if (nightOn) 0xFF1A1D21.toInt() else 0xFFF3F4F6.toInt()
        val fgCol = if (nightOn) 0xFFE6E6E6.toInt() else 0xFF1A1A1A.toInt()
        val dens = resources.displayMetrics.density

        addr = EditText(this).apply {
            hint = "输入网址 / Enter URL"; setTextColor(fgCol); setHintTextColor(0xFF8A8F98.toInt())
            textSize = 14f; background = null; imeOptions = EditorInfo.IME_ACTION_GO
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            // Zero width with weight 1 gives the field whatever width the three 44 dp buttons
            // leave.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            // IME action GO submits the text to go(); other actions return false, so default
            // handling applies.
            setOnEditorActionListener { _, a, _ -> if (a == EditorInfo.IME_ACTION_GO) { go(text.toString()); true } else false }
        }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; setBackgroundColor(bgCol); gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(dens, 48))
            // Steps back through history and closes the screen only when none is left, same as
            // onBackPressed.
            addView(iconBtn(this@BrowserActivity, fgCol, dens, "←") { if (web.canGoBack()) web.goBack() else finish() })
            addView(addr)
            addView(iconBtn(this@BrowserActivity, fgCol, dens, "⟳") { web.reload() })
            addView(iconBtn(this@BrowserActivity, fgCol, dens, "✕") { finish() })
        }
        web = WebView(this).apply {
            // Height 0 with weight 1 makes the page fill the space under the 48 dp bar.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            tuneForBrowsing(settings)
            // 接受 cookie 及三方 cookie.
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                    // Returning true cancels the load for any non-http(s) scheme, including a
                    // missing scheme mapped to an empty string; http and https load in this view.
                    val sch = req.url.scheme ?: ""; return sch !in listOf("http", "https")
                }
                override fun onPageFinished(v: WebView, u: String) {
                    // The field is overwritten only while the user is not editing it.
                    if (!addr.hasFocus()) addr.setText(u)
                    // cookie 落地 flush 节流, 3000ms 后再 flush.
                    ui.removeCallbacks(flushCookies)
                    ui.postDelayed(flushCookies, 3000)
                }
            }
            // target=_blank / window.open 等新窗: 用临时 WebView 接收, 其 http(s) 跳转转到主 WebView 打开后回收.
            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(c: WebView, isDlg: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                    // Each new window gets a fresh WebView, recorded in popups so it can be
                    // destroyed later.
                    val popup = WebView(this@BrowserActivity).also { popups.add(it) }
                    popup.webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                            val u = r.url.toString()
                            val sch = r.url.scheme ?: ""
                            // http(s) 链接在主 WebView 打开, 弹窗随即回收
                            if (sch in listOf("http", "https")) { web.loadUrl(u) }
                            // Recycled on its first navigation whatever the scheme; returning true
                            // stops the popup from loading anything itself.
                            recyclePopup(this@BrowserActivity, popup)
                            return true
                        }
                    }
                    // JS window.close() -> 回收弹窗 WebView.
                    popup.webChromeClient = object : WebChromeClient() {
                        override fun onCloseWindow(w: WebView) { recyclePopup(this@BrowserActivity, popup) }
                    }
                    (resultMsg.obj as WebView.WebViewTransport).setWebView(popup)
                    resultMsg.sendToTarget()
                    return true
                }
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Pads for system bars so the toolbar is not drawn under the status bar.
            fitsSystemWindows = true
            setBackgroundColor(if (nightOn) 0xFF111315.toInt() else 0xFFFFFFFF.toInt())
            addView(bar)
            addView(web)
        })
        // 状态栏跟工具条同色; 浅色主题用深色状态栏图标
        window.statusBarColor = bgCol
        if (!nightOn)
            // ORs the light-status-bar flag into the existing flags rather than replacing them.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // 一次性 cookie 共享告知 (SharedPreferences 标志, 不重复弹)
        val prefs = getSharedPreferences("ga_browser", MODE_PRIVATE)
        // The flag is saved before the dialog shows, so the notice appears once even if it is
        // dismissed or the activity is recreated.
        if (!prefs.getBoolean("notice_shown", false)) {
            prefs.edit().putBoolean("notice_shown", true).apply()
            AlertDialog.Builder(this)
                .setTitle("登录态共享说明 / Session sharing")
                .setMessage("在此登录的网站会话(cookie)保存在 GAgent 内, 供 GA 自动化任务复用。" +
                    "GA 不读取你输入的密码, 只复用登录后的会话。\n\n" +
                    "Sites you sign into here are stored in GAgent and reused by GA " +
                    "automation. GA never reads your password, only the signed-in session.")
                .setPositiveButton("知道了 / OK", null).show()
        }

        // intent 带 url 则直接打开; 否则编辑框 focus 并弹出键盘.
        val preUrl = intent.getStringExtra("url") ?: ""
        // A non-blank url extra loads at once; otherwise focus and keyboard are posted so they run
        // after the field is laid out.
        if (preUrl.isNotBlank()) go(preUrl) else addr.post {
            addr.requestFocus()
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(addr, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun go(raw: String) {
        var u = raw.trim()
        if (u.isEmpty()) return
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            u = if (' ' !in u && u.contains('.')) "https://$u" else "https://www.bing.com/search?q=" + Uri.encode(u)
        }
        // Clearing the field's focus lets onPageFinished write the loaded URL back into it.
        addr.clearFocus(); web.requestFocus(); web.loadUrl(u)
    }

    /**
     * Back walks WebView history first; the default behaviour, finishing, applies only when no
     * history remains.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() { if (web.canGoBack()) web.goBack() else super.onBackPressed() }
    /**
     * secureForeground is true only between onResume and onPause.
     */
    override fun onResume() { super.onResume(); secureForeground = true }
    override fun onPause() {
        super.onPause(); secureForeground = false
        // 退后台前取消延时 flush, 立即 flush 一次.
        ui.removeCallbacks(flushCookies)
        CookieManager.getInstance().flush()
    }
    // destroy popups + web.
    override fun onDestroy() {
        // Cancels the pending flush first, so the handler holds no callback after destruction.
        ui.removeCallbacks(flushCookies)
        // Iterates over a copy; each popup is detached from any parent and destroyed, and
        // runCatching keeps one failure from stopping the rest.
        popups.toList().forEach { runCatching { (it.parent as? ViewGroup)?.removeView(it); it.destroy() } }
        popups.clear()
        // The main WebView is removed from its parent before it is destroyed.
        runCatching { (web.parent as? ViewGroup)?.removeView(web); web.destroy() }
        super.onDestroy()
    }
}

package com.welmerio.ga

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import java.io.File

/** 启动页: 起本机总线, 解包资源, 用 WebView 显示 filesDir/ga/webui/index.html. */
class MainActivity : Activity() {
    lateinit var web: WebView
    private lateinit var callbacks: WebCallbacks

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Bus.start(this)
        AssetUnpacker(this).extractAssets()
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = true
        callbacks = WebCallbacks(web) { runOnUiThread(it) }
        setContentView(web)
        web.loadUrl("file://" + File(filesDir, "ga/webui/index.html").absolutePath)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        callbacks.onBack { if (it == "false") finish() }
    }

    override fun onResume() {
        super.onResume()
        callbacks.onResumeSync()
    }
}

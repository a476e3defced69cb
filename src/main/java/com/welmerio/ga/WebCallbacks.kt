/*
 * Turns native events into JavaScript calls on the held WebView through evaluateJavascript. Each
 * snippet first checks that its page function exists on window, so a page without that hook does
 * nothing and yields a falsy result. Only some methods switch to the UI thread through runOnUi.
 * The rest call the WebView directly, so their callers must already be on its thread. Where a
 * callback is given, it receives the snippet's result as a JSON-encoded string.
 */
package com.welmerio.ga

import android.webkit.WebView
import org.json.JSONObject

/**
 * 把 Activity 里直接操 WebView 的入口（evaluateJavascript）收在一处。
 */
class WebCallbacks(private val web: WebView, private val runOnUi: (() -> Unit) -> Unit) {

    /** 在主线程把一段已拼好的 JS 放到页面里执行 */
    fun raw(js: String) { runOnUi { web.evaluateJavascript(js, null) } }

    /** 打开订阅页需要网络：框架提示 */
    fun planNeedNetworkToast() = runCatching {
        // JSONObject.quote makes the message a quoted, escaped JavaScript string literal that can
        // be spliced safely into the snippet.
        web.evaluateJavascript("window.toast&&toast(${JSONObject.quote("需要网络打开订阅页")})", null)
    }

    /** 常驻气泡开关后：触发页面的气泡引导 */
    fun floatPermGuideAlwaysOn(onResult: (String) -> Unit) {
        // The comma expression evaluates to 1 after calling the guide, so onResult gets "1" when
        // the page has gaFloatPermGuide and "0" when it does not.
        runOnUi {
            runCatching {
                web.evaluateJavascript(
                    "window.gaFloatPermGuide?(gaFloatPermGuide('always_on'),1):0"
                ) { onResult(it) }
            }
        }
    }

    /** 由页面决定是否弹气泡引导；执行失败时回调 onEvalFailure */
    fun floatPermGuideButton(onResult: (String) -> Unit, onEvalFailure: () -> Unit) {
        // Runs on the caller's thread, and runCatching only catches exceptions that
        // evaluateJavascript throws synchronously, which then trigger onEvalFailure.
        runCatching {
            web.evaluateJavascript(
                "window.gaFloatPermGuide?(gaFloatPermGuide('button'),1):0"
            ) { onResult(it) }
        }.onFailure { onEvalFailure() }
    }

    /** 拍照完成：把图片路径交给页面 */
    fun cameraResult(path: String?) { runOnUi {
        // A null path becomes the literal '', so the page always receives a string argument.
        val arg = path?.let { JSONObject.quote(it) } ?: "''"
        web.evaluateJavascript("window.gaCameraResult&&window.gaCameraResult($arg)", null)
    } }

    /** 扫码完成：把内容交给页面 */
    fun qrResult(text: String?) { runOnUi {
        // Blank text, not only null, is also sent as ''.
        val arg = if (text.isNullOrBlank()) "''" else JSONObject.quote(text)
        web.evaluateJavascript("window.gaQrResult&&window.gaQrResult($arg)", null)
    } }

    /** 返回键：页面已装 gaOnBack 则交给它处理并回传结果，否则得到 false */
    fun onBack(onResult: (String) -> Unit) {
        // Without a handler, onResult gets "false"; otherwise it gets gaOnBack's return value
        // serialized as JSON.
        web.evaluateJavascript("window.gaOnBack?window.gaOnBack():false", onResult)
    }

    /** 朗读结束：通知页面 */
    fun onSpeakEnd() {
        runOnUi {
            runCatching { web.evaluateJavascript("window.gaOnSpeakEnd&&gaOnSpeakEnd()", null) }
        }
    }

    /** 弹出页面登录层 */
    fun showLoginOverlay() = runCatching {
        web.evaluateJavascript("window.showLoginOverlay&&showLoginOverlay(function(){})", null)
    }

    /** 常驻气泡开关变化：通知页面 */
    fun onFloatAlways(on: Boolean) = runCatching {
        // A Kotlin Boolean interpolates as the JavaScript literal true or false.
        web.evaluateJavascript("window.gaOnFloatAlways&&gaOnFloatAlways($on)", null)
    }

    /** 回到前台：通知页面同步状态 */
    fun onResumeSync() = runCatching {
        web.evaluateJavascript("window.gaOnResume&&gaOnResume()", null)
    }

    /** 无障碍变化：尽量推到页面 */
    fun onA11y(on: Boolean) = runCatching {
        web.evaluateJavascript("window.gaOnA11y&&gaOnA11y($on)", null)
    }

    /** ADB 链接信息变化 */
    fun onAdb() = runCatching {
        web.evaluateJavascript("window.gaOnAdb&&gaOnAdb()", null)
    }
}

/*
 * Starts one local HTTP server on fixed port 8765 and writes that port to
 * filesDir/ga/bus_port.txt. Every call to start stores the application context, but a server is
 * created only while httpd is null.
 */
package com.welmerio.ga

import android.content.Context
import android.util.Log
import java.io.File

/** 本机 HTTP 总线, 端口 8765. */
object Bus {
    const val PORT = 8765
    const val VER = "0.5"
    /**
     * Set only after a successful start; if start throws it stays null, so a later call tries
     * again.
     */
    private var httpd: BusHttpd? = null
    @Volatile var appCtx: Context? = null

    fun start(ctx: Context) {
        appCtx = ctx.applicationContext  // 用 application ctx, 免 Activity 泄漏
        // Checked after appCtx is assigned, so repeat calls still refresh the context.
        if (httpd != null) return
        // 端口写入 filesDir/ga/bus_port.txt; 写失败忽略.
        runCatching {
            val dir = File(ctx.filesDir, "ga")
            dir.mkdirs()
            File(dir, "bus_port.txt").writeText(PORT.toString())
        }
        try {
            BusHttpd(PORT).also { it.start(5000, true); httpd = it }
            Log.i("GA", "bus started on $PORT")
        } catch (e: Exception) {
            Log.e("GA", "bus start fail", e)
        }
    }
}

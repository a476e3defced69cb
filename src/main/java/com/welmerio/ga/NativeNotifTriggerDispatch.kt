package com.welmerio.ga

import android.content.Context
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import org.json.JSONObject

/**
 * Hands matched notification firings to the core: each firing is one JSON file under
 * `filesDir/ga/notif_tasks/`, which the core picks up and deletes.
 */
internal object NativeNotifTriggerDispatch {
    private const val TAG = "GA.NotifDispatch"

    /** Cancellation handle; [result] completes once the pending firings are dropped. */
    class Cancellation(val result: Future<Int>)

    private fun dir(ctx: Context) = File(ctx.filesDir, "ga/notif_tasks")

    @Synchronized
    fun enqueue(ctx: Context, ruleId: String, task: String, pkg: String, title: String, body: String): Boolean =
        try {
            val d = dir(ctx).apply { mkdirs() }
            val now = System.currentTimeMillis()
            val json = JSONObject().put("rule_id", ruleId).put("task", task).put("pkg", pkg)
                .put("title", title).put("body", body).put("at", now)
            val name = "$now-${UUID.randomUUID()}.json"
            // Written aside, then renamed, so the core never reads half a file.
            val tmp = File(d, ".$name.tmp").apply { writeText(json.toString()) }
            tmp.renameTo(File(d, name))
        } catch (e: Exception) {
            android.util.Log.w(TAG, "unable to queue notification task", e)
            false
        }

    @Synchronized
    fun cancelRule(ctx: Context, id: String): Int = drop(ctx) { it.optString("rule_id") == id }

    @Synchronized
    fun cancel(ctx: Context): Cancellation = Cancellation(CompletableFuture.completedFuture(drop(ctx) { true }))

    private fun drop(ctx: Context, which: (JSONObject) -> Boolean): Int =
        dir(ctx).listFiles { f -> f.name.endsWith(".json") }.orEmpty().count { f ->
            runCatching { which(JSONObject(f.readText())) }.getOrDefault(true) && f.delete()
        }
}

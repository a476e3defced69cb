package com.welmerio.ga

import android.content.Context
import java.io.File
import org.json.JSONObject

/** 环境记录的落盘: filesDir/ga/sense/<sid>/, 每条观测一行 JSON (obs.jsonl). */
object Sense {
    fun root(ctx: Context): File = File(ctx.filesDir, "ga/sense").apply { mkdirs() }

    fun dir(ctx: Context, sid: String): File = File(root(ctx), sid).apply { mkdirs() }

    fun obs(
        sid: String, kind: String, path: String, start: Long, end: Long,
        bytes: Long, ok: Boolean, reason: String, speechMs: Long,
    ): JSONObject = JSONObject()
        .put("sid", sid).put("kind", kind).put("path", path)
        .put("start", start).put("end", end).put("bytes", bytes)
        .put("ok", ok).put("reason", reason).put("speech_ms", speechMs)

    @Synchronized
    fun append(ctx: Context, sid: String, obs: JSONObject) {
        File(dir(ctx, sid), "obs.jsonl").appendText(obs.toString() + "\n")
    }
}

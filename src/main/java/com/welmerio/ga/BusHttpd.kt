package com.welmerio.ga

import android.content.Context
import android.content.Intent
import fi.iki.elonen.NanoHTTPD
import java.io.DataInputStream
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 总线的 HTTP 端: 每个路由收 POST 体里的 JSON 对象, 答 JSON. 只听回环地址. */
class BusHttpd(port: Int) : NanoHTTPD("127.0.0.1", port) {

    override fun serve(session: IHTTPSession): Response = try {
        val len = session.headers["content-length"]?.toIntOrNull() ?: 0
        val body = ByteArray(len).also { DataInputStream(session.inputStream).readFully(it) }
        val args = if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8))
        val ctx = Bus.appCtx ?: throw IllegalStateException("bus has no context")
        val out = route(ctx, session.uri, args)
        if (out == null) answer(Response.Status.NOT_FOUND, fail("unknown route ${session.uri}"))
        else answer(Response.Status.OK, out)
    } catch (e: Exception) {
        val bad = e is IllegalArgumentException || e is JSONException
        answer(if (bad) Response.Status.BAD_REQUEST else Response.Status.INTERNAL_ERROR, fail(e.message ?: e.toString()))
    }

    private fun route(ctx: Context, uri: String, a: JSONObject): JSONObject? = when (uri) {
        "/ver" -> ok().put("ver", Bus.VER)
        "/adb_pair" -> ok().put("msg", AdbController.pair(ctx, str(a, "host"), a.getInt("port"), str(a, "code")))
        "/adb_connect" -> ok().put("msg", AdbController.connect(ctx, a.optString("host", "127.0.0.1"), a.optInt("port", 0)))
        "/adb_shell" -> ok().put("out", AdbController.shell(ctx, str(a, "cmd"),
            a.optLong("timeout_ms", 30_000), a.optInt("max_bytes", AdbController.DEFAULT_MAX_BYTES)))
        "/adb_shell_detached" -> ok().put("tag", AdbController.shellDetached(ctx, str(a, "tag"), str(a, "cmd")))
        "/adb_close_detached" -> ok().put("closed", AdbController.closeDetached(str(a, "tag")))
        "/adb_status" -> AdbController.status(ctx).let {
            ok().put("connected", it.connected).put("paired", it.paired)
                .put("error", it.error ?: "").put("port", it.port)
        }
        "/adb_reset" -> { AdbController.reset(ctx); ok() }
        "/web_ensure" -> JSONObject(WebController.ensure(ctx))
        "/browser_open" -> {
            ctx.startActivity(Intent(ctx, BrowserActivity::class.java).putExtra("url", str(a, "url"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            ok()
        }
        "/notif_trigger_start" -> NativeNotifTrigger.start(ctx, a.optJSONArray("rules") ?: JSONArray())
        "/notif_trigger_status" -> NativeNotifTrigger.status(ctx)
        "/notif_trigger_rules" -> NativeNotifTrigger.rules(ctx)
        "/notif_trigger_add" -> NativeNotifTrigger.addRule(ctx, a.opt("rule"))
        "/notif_trigger_enable" -> NativeNotifTrigger.setRuleEnabled(ctx, a.opt("id"), a.opt("enabled"))
        "/notif_trigger_delete" -> NativeNotifTrigger.deleteRule(ctx, a.opt("id"))
        "/notif_trigger_stop" -> NativeNotifTrigger.stop(ctx)
        "/sense_start" -> {
            ctx.startForegroundService(Intent(ctx, SenseService::class.java)
                .putExtra("sid", str(a, "sid")).putExtra("label", a.optString("label"))
                .putExtra("want", a.optString("want")).putExtra("mic", a.optBoolean("mic"))
                .putExtra("loc", a.optBoolean("loc")).putExtra("policy", a.optJSONObject("policy")?.toString() ?: "{}"))
            ok()
        }
        "/sense_stop" -> {
            ctx.startService(Intent(ctx, SenseService::class.java).setAction(SenseService.ACTION_STOP))
            ok()
        }
        "/sense_status" -> SenseService.live.let { s ->
            ok().put("live", s != null).put("sid", s?.sid ?: "").put("started_at", s?.startedAt ?: 0L)
                .put("mic_err", s?.micErr ?: "").put("silenced", s?.silenced ?: false)
                .put("start_err", SenseService.startErr)
        }
        else -> null
    }

    private fun str(a: JSONObject, key: String): String =
        a.optString(key).ifEmpty { throw IllegalArgumentException("missing $key") }

    private fun ok() = JSONObject().put("ok", true)

    private fun fail(msg: String) = JSONObject().put("ok", false).put("error", msg)

    private fun answer(status: Response.Status, json: JSONObject): Response =
        newFixedLengthResponse(status, "application/json", json.toString())
}

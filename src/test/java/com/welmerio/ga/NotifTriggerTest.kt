package com.welmerio.ga

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotifTriggerTest {
    private fun rule(id: String, vararg keywords: String) = JSONObject().put("id", id).put("pkg", "")
        .put("keywords", JSONArray(keywords)).put("task", "task of $id").put("enabled", true).put("cooldown_ms", 60_000)

    @Test
    fun matchingPostsQueueOneFiringPerCooldown() {
        val a = Host.start()
        val queue = File(a.filesDir, "ga/notif_tasks")
        fun queued() = queue.listFiles { f -> f.name.endsWith(".json") }.orEmpty().map { JSONObject(it.readText()) }
        Host.notify("com.bank", 1, "Payment", "paid 5 EUR")
        val started = Host.bus("/notif_trigger_start", JSONObject().put("rules", JSONArray().put(rule("pay", "PAID"))))
        assertEquals(1, started.second.getInt("rule_count"))
        Host.notify("com.bank", 1, "Payment", "paid 5 EUR")  // already showing at start
        Host.notify(a.packageName, 2, "Payment", "paid by GA itself")
        Host.notify("com.chat", 3, "Hello", "nothing to see")
        assertTrue(queued().isEmpty())

        Host.notify("com.bank", 4, "Payment", "paid 7 EUR")
        Host.notify("com.bank", 5, "Payment", "paid 9 EUR")  // inside the cooldown
        val fired = queued().single()
        assertEquals("pay", fired.getString("rule_id"))
        assertEquals("task of pay", fired.getString("task"))
        assertEquals("com.bank", fired.getString("pkg"))
        assertEquals("paid 7 EUR", fired.getString("body"))

        assertFalse(Host.bus("/notif_trigger_stop").second.getBoolean("running"))
        assertTrue(queued().isEmpty())
    }

    @Test
    fun startNeedsTheListener() {
        Host.start()
        NotifService.instance = null
        val (status, err) = Host.bus("/notif_trigger_start", JSONObject().put("rules", JSONArray()))
        assertEquals(500, status)
        assertTrue(err.getString("error").startsWith("notification listener not enabled"))
    }

    @Test
    fun rulesAreEditedWithUniqueIdsAndKnownFields() {
        Host.start()
        Host.bus("/notif_trigger_start", JSONObject().put("rules", JSONArray()))
        assertEquals(1, Host.bus("/notif_trigger_add", JSONObject().put("rule", rule("a"))).second.getInt("rule_count"))
        val dup = Host.bus("/notif_trigger_add", JSONObject().put("rule", rule("a")))
        assertEquals(400, dup.first)
        assertEquals("invalid notification rule[1]: duplicate id 'a'", dup.second.getString("error"))
        val odd = Host.bus("/notif_trigger_add", JSONObject().put("rule", rule("b").put("when", 1)))
        assertEquals("invalid notification rule[1]: unsupported field 'when'", odd.second.getString("error"))

        Host.bus("/notif_trigger_enable", JSONObject().put("id", "a").put("enabled", false))
        val rules = Host.bus("/notif_trigger_rules").second.getJSONArray("rules")
        assertFalse(rules.getJSONObject(0).getBoolean("enabled"))
        assertEquals(0, Host.bus("/notif_trigger_delete", JSONObject().put("id", "a")).second.getInt("rule_count"))
        assertEquals(400, Host.bus("/notif_trigger_delete", JSONObject().put("id", "a")).first)
    }
}

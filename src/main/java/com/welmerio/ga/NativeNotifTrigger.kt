/*
 * Keeps notification-trigger rules as JSON in SharedPreferences and checks each posted status-bar
 * notification against them, handing any match to NativeNotifTriggerDispatch. Every public entry
 * point runs its read-modify-commit under one lock, so API calls and listener callbacks never
 * interleave. Next to the rules, the preferences hold a running flag, a "seen" fingerprint per
 * hashed notification key, and a last-fire time per hashed rule id. start checks that the listener
 * instance exists, clears that per-notification and per-rule state, and records the notifications
 * already showing as seen. After that, onNotificationPosted fires the first enabled matching rule
 * for new or changed content, subject to that rule's cooldown.
 */
package com.welmerio.ga

import android.app.Notification
import android.content.Context
import android.content.SharedPreferences
import android.service.notification.StatusBarNotification
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native notification-trigger store and fast matcher.
 *
 * Rules are data, not code. They are persisted in SharedPreferences and parsed
 * into a small in-memory list for the NotificationListenerService callback.
 * Matched firings are only enqueued here.
 */
internal object NativeNotifTrigger {
  private const val PREF = "native_notif_trigger"
  private const val KEY_RULES = "rules_json"
  private const val KEY_RUNNING = "running"
  /**
   * A seen entry maps the hash of a notification key to the fingerprint of the content last
   * processed for it.
   */
  private const val SEEN_PREFIX = "seen."
  /**
   * A last-fire entry maps the hash of a rule id to the epoch-millis time that rule last fired; a
   * missing entry is read as 0, meaning never fired.
   */
  private const val LAST_FIRE_PREFIX = "last_fire."
  /**
   * parseRules enforces this limit on incoming arrays and on the stored array alike.
   */
  private const val MAX_RULES = 64
  private const val LISTENER_ERROR =
      "notification listener not enabled: Settings > Notifications > Device & app notifications > GA"
  private const val TAG = "GA.NativeNotifTrigger"

  private val lock = Any()
  /**
   * This whitelist is checked by rejectUnknownFields and must list every key that rulesArray
   * writes, or stored rules would fail to reload.
   */
  private val ruleFields =
      setOf("id", "pkg", "keywords", "task", "enabled", "cooldown_ms")

  /**
   * An empty pkg matches any package, empty keywords match every notification from pkg, and a
   * cooldownMs of 0 disables the cooldown.
   */
  private data class Rule(
      val id: String,
      val pkg: String,
      val keywords: List<String>,
      val task: String,
      val enabled: Boolean,
      val cooldownMs: Long,
  )

  private data class Notice(
      val key: String,
      val pkg: String,
      val title: String,
      val text: String,
      val bigText: String,
  ) {
    // Empty parts are dropped and duplicates merged, so text "hi" with bigText "hi" gives just
    // "hi".
    fun body(): String = listOf(text, bigText).filter { it.isNotEmpty() }.distinct().joinToString("\n")
  }

  fun start(context: Context, rawRules: JSONArray): JSONObject {
    // Parsing comes first, so malformed input throws before the lock is taken or any state
    // changes.
    val rules = parseRules(rawRules)
    // Validate service availability before clearing existing state so a failed
    // start cannot destroy an otherwise healthy monitoring session.
    val active = NotifService.instance?.snapshotActiveNotifications()
        ?: throw IllegalStateException(LISTENER_ERROR)
    return synchronized(lock) {
      // This waits on the cancel's result before the old state is cleared, so earlier queued
      // firings are dealt with first.
      NativeNotifTriggerDispatch.cancel(context.applicationContext).result.get()
      val prefs = prefs(context)
      val edit = prefs.edit()
      // This drops the seen marks and cooldown marks from any earlier session, so every rule
      // starts with no cooldown.
      clearTransientState(prefs, edit)
      edit
          .putString(KEY_RULES, encodeRules(rules))
          .putBoolean(KEY_RUNNING, true)
      // Notifications already on screen are marked seen, so only new or changed ones can fire
      // after start.
      baseline(edit, active)
      // commit is synchronous and reports failure, so a failed write throws to the caller instead
      // of being lost silently.
      if (!edit.commit()) throw IllegalStateException("unable to persist native notification rules")
      JSONObject(mapOf(
          "ok" to true,
          "running" to true,
          "listener_enabled" to listenerEnabled(),
          "rule_count" to rules.size,
          "error" to ""
      ))
    }
  }

  /**
   * If the stored rules can't be parsed, the result has ok=false and rule_count 0 instead of
   * throwing; the running flag is still reported.
   */
  fun status(context: Context): JSONObject = synchronized(lock) {
    val prefs = prefs(context)
    val running = prefs.getBoolean(KEY_RUNNING, false)
    val listener = listenerEnabled()
    try {
      val rules = storedRules(prefs)
      JSONObject(mapOf(
          "ok" to true,
          "running" to running,
          "listener_enabled" to listener,
          "rule_count" to rules.size,
          "error" to ""
      )).apply {
        // Running without a listener instance means nothing can fire, so the response carries the
        // setup hint.
        if (running && !listener) put("error", LISTENER_ERROR)
      }
    } catch (e: Exception) {
      JSONObject(mapOf(
          "ok" to false,
          "running" to running,
          "listener_enabled" to listener,
          "rule_count" to 0,
          "error" to "stored native notification rules are invalid: ${e.message ?: e::class.java.simpleName}",
      ))
    }
  }

  /**
   * Unlike status, this throws if the stored rules JSON is invalid.
   */
  fun rules(context: Context): JSONObject = synchronized(lock) {
    val prefs = prefs(context)
    rulesResponse(prefs, storedRules(prefs))
  }

  fun addRule(context: Context, rawRule: Any?): JSONObject = synchronized(lock) {
    val prefs = prefs(context)
    // The raw value is appended and the whole array is re-parsed, so a malformed rule, a duplicate
    // id or a 65th rule throws and nothing is saved.
    val rawRules = rulesArray(storedRules(prefs)).put(rawRule)
    persistRules(prefs, parseRules(rawRules))
  }

  fun setRuleEnabled(context: Context, rawId: Any?, rawEnabled: Any?): JSONObject =
      synchronized(lock) {
    val id = requiredRuleId(rawId)
    // Only a real Boolean is accepted; a string such as "true" is rejected.
    if (rawEnabled !is Boolean) {
      throw IllegalArgumentException("notification rule enabled must be boolean")
    }
    val prefs = prefs(context)
    val current = storedRules(prefs)
    if (current.none { it.id == id }) {
      throw IllegalArgumentException("notification rule '$id' does not exist")
    }
    val next = current.map { if (it.id == id) it.copy(enabled = rawEnabled) else it }
    // Disabling also clears the rule's last-fire mark, while enabling keeps it, so a rule turned
    // on again within its cooldown is still suppressed.
    val response = persistRules(prefs, next, ruleId = if (rawEnabled) null else id)
    if (!rawEnabled) {
      // This runs after the commit, so the stored rule already reads as disabled when its pending
      // firings are cancelled.
      NativeNotifTriggerDispatch.cancelRule(context.applicationContext, id)
    }
    response
  }

  fun deleteRule(context: Context, rawId: Any?): JSONObject = synchronized(lock) {
    val id = requiredRuleId(rawId)
    val prefs = prefs(context)
    val current = storedRules(prefs)
    if (current.none { it.id == id }) {
      throw IllegalArgumentException("notification rule '$id' does not exist")
    }
    // The rule's last-fire mark is removed in the same commit as the rule.
    val response = persistRules(prefs, current.filterNot { it.id == id }, id)
    NativeNotifTriggerDispatch.cancelRule(context.applicationContext, id)
    response
  }

  fun stop(context: Context): JSONObject {
    val response = synchronized(lock) {
      val prefs = prefs(context)
      // Unreadable stored rules don't block stopping; the count then reports 0, and the rules
      // themselves stay stored.
      val rules = try { storedRules(prefs) } catch (e: Exception) { emptyList() }
      val edit = prefs.edit().putBoolean(KEY_RUNNING, false)
      clearTransientState(prefs, edit)
      if (!edit.commit()) throw IllegalStateException("unable to stop native notification trigger")
      JSONObject(mapOf(
          "ok" to true,
          "running" to false,
          "listener_enabled" to listenerEnabled(),
          "rule_count" to rules.size,
          "error" to ""
      ))
    }
    // Cancel outside the lock without waiting for the result.
    NativeNotifTriggerDispatch.cancel(context.applicationContext)
    return response
  }

  /**
   * On a reconnect while running, the seen map is rebuilt from the active notifications, so ones
   * posted while disconnected don't fire; cooldown marks are kept. Errors are logged rather than
   * thrown.
   */
  fun onListenerConnected(context: Context, active: Collection<StatusBarNotification>) {
    try {
      synchronized(lock) {
        val prefs = prefs(context)
        if (!prefs.getBoolean(KEY_RUNNING, false)) return@synchronized
        val edit = prefs.edit()
        clearSeenState(prefs, edit)
        baseline(edit, active)
        if (!edit.commit()) android.util.Log.w(TAG, "unable to persist notification baseline")
      }
    } catch (e: Exception) {
      android.util.Log.w(TAG, "unable to baseline active notifications", e)
    }
  }

  /**
   * Exceptions are logged instead of propagating out of the listener callback.
   */
  fun onNotificationPosted(context: Context, sbn: StatusBarNotification) {
    try {
      synchronized(lock) { onNotificationPostedLocked(context, sbn) }
    } catch (e: Exception) {
      android.util.Log.w(TAG, "native notification callback failed", e)
    }
  }

  // Must be called with [lock] held.
  private fun onNotificationPostedLocked(context: Context, sbn: StatusBarNotification) {
    val prefs = prefs(context)
    if (!prefs.getBoolean(KEY_RUNNING, false)) return
    val notice = noticeOf(sbn) ?: return
    // Notifications posted by this app itself never trigger rules.
    if (notice.pkg == context.packageName) return
    val seenKey = seenKey(notice.key)
    val digest = fingerprint(notice)
    // The same key with an identical fingerprint is an update with unchanged text, or one that was
    // baselined, so it is skipped.
    if (prefs.getString(seenKey, null) == digest) return
    // The seen mark is only staged here; on the early return when rules can't be read it is never
    // committed, so the next post of this key is checked again.
    val edit = prefs.edit().putString(seenKey, digest)
    val rules = try {
      storedRules(prefs)
    } catch (e: Exception) {
      android.util.Log.w(TAG, "stored rules could not be read", e)
      return
    }
    // Only the first enabled matching rule in stored order fires; later rules that also match
    // don't run for this event.
    val rule = rules.firstOrNull { it.enabled && matches(it, notice) }
    if (rule == null) {
      if (!edit.commit()) android.util.Log.w(TAG, "unable to persist notification duplicate state")
      return
    }
    val now = System.currentTimeMillis()
    val lastFireKey = lastFireKey(rule.id)
    val lastFire = prefs.getLong(lastFireKey, 0L)
    // A rule fires when it has no cooldown, has never fired, the clock moved backwards, or the
    // cooldown has passed. With cooldown 60000 and last fire at 1000000, now=1030000 is suppressed
    // (30000 < 60000) and now=1070000 fires.
    if (rule.cooldownMs <= 0L || lastFire <= 0L || now < lastFire || now - lastFire >= rule.cooldownMs) {
      // The seen mark and the last-fire time are committed together before the enqueue; if this
      // commit fails, nothing is dispatched and neither value is stored.
      if (!edit.putLong(lastFireKey, now).commit()) {
        android.util.Log.w(TAG, "unable to persist notification trigger state")
        return
      }
      if (!NativeNotifTriggerDispatch.enqueue(
              context.applicationContext,
              rule.id,
              rule.task,
              notice.pkg,
              notice.title,
              notice.body(),
          )) {
        // The enqueue did not complete. Roll back the cooldown mark so
        // a later notification can still be delivered.
        prefs.edit().remove(lastFireKey).commit()
      }
      return
    }
    // Suppressing this matching event consumes it. Persisting its notification
    // ID and fingerprint prevents a later update from replaying stale data.
    if (!edit.commit()) android.util.Log.w(TAG, "unable to persist notification duplicate state")
  }

  /**
   * Forgetting the key lets an identical repost under the same key be processed again.
   */
  fun onNotificationRemoved(context: Context, sbn: StatusBarNotification) {
    try {
      synchronized(lock) {
        if (!prefs(context).edit().remove(seenKey(sbn.key)).commit()) {
          android.util.Log.w(TAG, "unable to clear removed-notification state")
        }
      }
    } catch (e: Exception) {
      android.util.Log.w(TAG, "native notification removal callback failed", e)
    }
  }

  private fun prefs(context: Context): SharedPreferences =
      context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

  /**
   * The listener counts as enabled only while NotifService has a current instance.
   */
  private fun listenerEnabled(): Boolean = NotifService.instance != null

  private fun rulesResponse(prefs: SharedPreferences, rules: List<Rule>): JSONObject {
    val running = prefs.getBoolean(KEY_RUNNING, false)
    val listener = listenerEnabled()
    return JSONObject(mapOf(
        "ok" to true,
        "running" to running,
        "listener_enabled" to listener,
        "rule_count" to rules.size,
        "error" to ""
    )).apply {
      if (running && !listener) put("error", LISTENER_ERROR)
      put("rules", rulesArray(rules))
    }
  }

  /**
   * The id is trimmed, so " a " and "a" name the same rule; a non-string such as the number 5 is
   * rejected.
   */
  private fun requiredRuleId(rawId: Any?): String {
    if (rawId !is String) {
      throw IllegalArgumentException("notification rule id must be a string")
    }
    val id = rawId.trim()
    if (id.isEmpty()) {
      throw IllegalArgumentException("notification rule id must not be empty")
    }
    return id
  }

  /**
   * When ruleId is given, its last-fire mark is removed in the same commit as the rules.
   */
  private fun persistRules(
      prefs: SharedPreferences,
      rules: List<Rule>,
      ruleId: String? = null,
  ): JSONObject {
    // Round-trip through the canonical JSON form so the stored rules are
    // re-validated and contain only the known fields.
    val canonical = parseRules(rulesArray(rules))
    val edit = prefs.edit().putString(KEY_RULES, encodeRules(canonical))
    if (ruleId != null) edit.remove(lastFireKey(ruleId))
    if (!edit.commit()) throw IllegalStateException("unable to persist native notification rules")
    return rulesResponse(prefs, canonical)
  }

  /**
   * A missing key reads as an empty list, while corrupt JSON throws from the JSONArray
   * constructor.
   */
  private fun storedRules(prefs: SharedPreferences): List<Rule> =
      parseRules(JSONArray(prefs.getString(KEY_RULES, "[]") ?: "[]"))

  /**
   * Checks run in order and the first failure throws with that rule's index; ids are compared
   * after trimming.
   */
  private fun parseRules(rawRules: JSONArray): List<Rule> {
    if (rawRules.length() > MAX_RULES) {
      throw IllegalArgumentException("too many notification rules (max $MAX_RULES)")
    }
    val seen = HashSet<String>()
    return List(rawRules.length()) { i ->
      val rule = rawRules.opt(i) as? JSONObject ?: invalid(i, "must be an object")
      rejectUnknownFields(rule, i)
      val id = requiredString(rule, "id", i, trim = true, allowEmpty = false)
      if (!seen.add(id)) invalid(i, "duplicate id '$id'")
      val pkg = requiredString(rule, "pkg", i, trim = true, allowEmpty = true)
      val rawKeywords =
          requiredValue(rule, "keywords", i) as? JSONArray ?: invalid(i, "keywords must be an array of strings")
      // Each keyword is trimmed and must be non-empty, but the array itself may be empty.
      val keywords = List(rawKeywords.length()) { ki ->
        (rawKeywords.opt(ki) as? String)?.trim()?.takeIf { it.isNotEmpty() }
            ?: invalid(i, "keywords[$ki] must be a non-empty string")
      }
      // The task is stored untrimmed but must contain a non-whitespace character.
      val task = requiredString(rule, "task", i, trim = false, allowEmpty = false)
      if (task.isBlank()) invalid(i, "task must not be blank")
      val enabled = requiredValue(rule, "enabled", i) as? Boolean
          ?: invalid(i, "enabled must be boolean")
      val cooldown = requiredNonNegativeLong(rule, "cooldown_ms", i)
      Rule(id, pkg, keywords, task, enabled, cooldown)
    }
  }

  private fun rejectUnknownFields(rule: JSONObject, index: Int) {
    val keys = rule.keys()
    while (keys.hasNext()) {
      val key = keys.next()
      if (key !in ruleFields) invalid(index, "unsupported field '$key'")
    }
  }

  private fun requiredValue(rule: JSONObject, field: String, index: Int): Any {
    // A JSON null counts as missing.
    if (!rule.has(field) || rule.isNull(field)) invalid(index, "missing $field")
    return rule.get(field)
  }

  private fun requiredString(
      rule: JSONObject,
      field: String,
      index: Int,
      trim: Boolean,
      allowEmpty: Boolean,
  ): String {
    val raw = requiredValue(rule, field, index) as? String ?: invalid(index, "$field must be a string")
    val value = if (trim) raw.trim() else raw
    if (!allowEmpty && value.isEmpty()) invalid(index, "$field must not be empty")
    return value
  }

  /**
   * Any integral number is accepted, so 5.0 becomes 5, while 1.5, -1 and NaN are rejected.
   */
  private fun requiredNonNegativeLong(rule: JSONObject, field: String, index: Int): Long {
    val value = requiredValue(rule, field, index) as? Number
        ?: invalid(index, "$field must be a non-negative integer")
    val asDouble = value.toDouble()
    if (asDouble.isNaN() || asDouble.isInfinite() || asDouble < 0.0 || floor(asDouble) != asDouble ||
        asDouble > Long.MAX_VALUE.toDouble()) {
      invalid(index, "$field must be a non-negative integer")
    }
    return value.toLong()
  }

  /**
   * The field names here must stay aligned with ruleFields and parseRules.
   */
  private fun rulesArray(rules: List<Rule>): JSONArray = JSONArray().apply {
    rules.forEach { rule ->
      put(JSONObject(mapOf(
          "id" to rule.id,
          "pkg" to rule.pkg,
          "keywords" to JSONArray(rule.keywords),
          "task" to rule.task,
          "enabled" to rule.enabled,
          "cooldown_ms" to rule.cooldownMs
      )))
    }
  }

  private fun encodeRules(rules: List<Rule>): String = rulesArray(rules).toString()

  private fun clearSeenState(prefs: SharedPreferences, edit: SharedPreferences.Editor) {
    // The keys come from a snapshot of prefs, and the removals are staged on the caller's editor
    // so they commit together with the caller's other changes.
    prefs.all.keys.forEach { if (it.startsWith(SEEN_PREFIX)) edit.remove(it) }
  }

  private fun clearTransientState(prefs: SharedPreferences, edit: SharedPreferences.Editor) {
    prefs.all.keys.forEach {
      if (it.startsWith(SEEN_PREFIX) || it.startsWith(LAST_FIRE_PREFIX)) edit.remove(it)
    }
  }

  /**
   * Notifications without a key or package are skipped, as noticeOf returns null for them.
   */
  private fun baseline(edit: SharedPreferences.Editor, active: Collection<StatusBarNotification>) {
    active.forEach { sbn ->
      noticeOf(sbn)?.let { edit.putString(seenKey(it.key), fingerprint(it)) }
    }
  }

  private fun noticeOf(sbn: StatusBarNotification): Notice? {
    val key = sbn.key ?: return null
    val pkg = sbn.packageName ?: return null
    val extras = sbn.notification?.extras
    val title = extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
    val text = extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
    // Big text, subtext and inbox lines are joined in that order, with empty and duplicate lines
    // dropped.
    val bigText = buildList {
      extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)?.let { add(it.toString()) }
      extras?.getCharSequence(Notification.EXTRA_SUB_TEXT)?.let { add(it.toString()) }
      extras?.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.forEach { line ->
        line?.let { add(it.toString()) }
      }
    }.filter { it.isNotEmpty() }.distinct().joinToString("\n")
    return Notice(key, pkg, title, text, bigText)
  }

  private fun matches(rule: Rule, notice: Notice): Boolean {
    // The package check is exact and case-sensitive.
    if (rule.pkg.isNotEmpty() && rule.pkg != notice.pkg) return false
    if (rule.keywords.isEmpty()) return true
    // Every keyword must occur, case-insensitively, as a substring. Keywords ["Paid","order"]
    // against title "Order shipped" and body "Paid in full" give the haystack "order shipped\npaid
    // in full", which contains both, so the rule matches.
    val haystack = "${notice.title}\n${notice.body()}".lowercase(Locale.ROOT)
    return rule.keywords.all { haystack.contains(it.lowercase(Locale.ROOT)) }
  }

  /**
   * Hashing gives preference keys a fixed 64-character hex form whatever characters the
   * notification key contains.
   */
  private fun seenKey(notificationKey: String): String = SEEN_PREFIX + sha256(notificationKey)

  private fun lastFireKey(ruleId: String): String = LAST_FIRE_PREFIX + sha256(ruleId)

  /**
   * NUL separators keep field boundaries distinct, so title "ab" with text "c" fingerprints
   * differently from "a" with "bc".
   */
  private fun fingerprint(notice: Notice): String =
      sha256("${notice.pkg}\u0000${notice.title}\u0000${notice.text}\u0000${notice.bigText}")

  /**
   * This returns lowercase hex with two characters per byte, so a 32-byte digest gives 64
   * characters.
   */
  private fun sha256(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8))
    val hex = "0123456789abcdef".toCharArray()
    val out = CharArray(digest.size * 2)
    for (i in digest.indices) {
      val b = digest[i].toInt() and 0xff
      out[i * 2] = hex[b ushr 4]
      out[i * 2 + 1] = hex[b and 0xf]
    }
    return String(out)
  }

  /**
   * The Nothing return type lets callers use it on the right of an elvis operator.
   */
  private fun invalid(index: Int, message: String): Nothing =
      throw IllegalArgumentException("invalid notification rule[$index]: $message")
}

/*
 * Persists reply settings and a shop profile in one private SharedPreferences file, while activity
 * logs, pending drafts and the listener connection state live only in memory as StateFlows. Every
 * persisted accessor opens the preferences through the application context, so callers can pass
 * any Context, and every setter writes asynchronously with apply(). Numeric settings are clamped
 * both when written and when read, so an out-of-range stored value never reaches a caller. The log
 * and draft lists are replaced with new lists rather than mutated, so collectors see a fresh value
 * on each change.
 */
package space.garbedex.starfablereply

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppPrefs {

    private const val PREF_NAME = "sf_reply_prefs_v1"

    private val _logsFlow = MutableStateFlow<List<ActivityLog>>(emptyList())
    val logsFlow: StateFlow<List<ActivityLog>> = _logsFlow.asStateFlow()

    private val _draftsFlow = MutableStateFlow<List<PendingDraft>>(emptyList())
    val draftsFlow: StateFlow<List<PendingDraft>> = _draftsFlow.asStateFlow()

    private val _listenerConnectedFlow = MutableStateFlow(false)
    val listenerConnectedFlow: StateFlow<Boolean> = _listenerConnectedFlow.asStateFlow()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Creates the ID lazily on the first call, or when the stored value is blank: "and_" plus the
     * first 16 hex characters of a random UUID with its dashes removed, giving 20 characters. The
     * ID is then stored, so later calls return the same value.
     */
    fun getDeviceId(ctx: Context): String {
        val p = prefs(ctx)
        var id = p.getString("device_id", null)
        if (id.isNullOrBlank()) {
            id = "and_" + UUID.randomUUID().toString().replace("-", "").take(16)
            p.edit().putString("device_id", id).apply()
        }
        return id
    }

    fun getRecoverCode(ctx: Context): String = prefs(ctx).getString("recover_code", "") ?: ""
    fun setRecoverCode(ctx: Context, code: String) {
        // Upper-casing with Locale.US keeps the stored code the same whatever the device locale
        // is.
        prefs(ctx).edit().putString("recover_code", code.trim().uppercase(Locale.US)).apply()
    }

    fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean("enabled", true)
    fun setEnabled(ctx: Context, v: Boolean) { prefs(ctx).edit().putBoolean("enabled", v).apply() }

    fun isAutoMode(ctx: Context): Boolean = prefs(ctx).getBoolean("auto_mode", false)
    fun setAutoMode(ctx: Context, v: Boolean) { prefs(ctx).edit().putBoolean("auto_mode", v).apply() }

    fun isSkipGroups(ctx: Context): Boolean = prefs(ctx).getBoolean("skip_groups", true)
    fun setSkipGroups(ctx: Context, v: Boolean) { prefs(ctx).edit().putBoolean("skip_groups", v).apply() }

    /**
     * Defaults to 9 seconds, and a stored 30 reads back as 20 while a stored 2 reads back as 5.
     */
    fun getDebounceSec(ctx: Context): Int = prefs(ctx).getInt("debounce_sec", 9).coerceIn(5, 20)
    fun setDebounceSec(ctx: Context, v: Int) {
        prefs(ctx).edit().putInt("debounce_sec", v.coerceIn(5, 20)).apply()
    }

    fun getWorkStartHour(ctx: Context): Int = prefs(ctx).getInt("work_start", 9).coerceIn(0, 23)
    fun getWorkEndHour(ctx: Context): Int = prefs(ctx).getInt("work_end", 23).coerceIn(0, 23)
    /**
     * These keys are the same ones saveLocalProfile writes, so either method changes the profile's
     * working hours.
     */
    fun setWorkHours(ctx: Context, start: Int, end: Int) {
        prefs(ctx).edit().putInt("work_start", start.coerceIn(0, 23)).putInt("work_end", end.coerceIn(0, 23)).apply()
    }

    fun getWhitelist(ctx: Context): String = prefs(ctx).getString("whitelist", "") ?: ""
    fun setWhitelist(ctx: Context, v: String) { prefs(ctx).edit().putString("whitelist", v.trim()).apply() }

    fun getBlacklist(ctx: Context): String = prefs(ctx).getString("blacklist", "") ?: ""
    fun setBlacklist(ctx: Context, v: String) { prefs(ctx).edit().putString("blacklist", v.trim()).apply() }

    /**
     * Working hours come through the clamped getters, but goldCount is read exactly as stored.
     */
    fun loadLocalProfile(ctx: Context): ProfileData {
        val p = prefs(ctx)
        return ProfileData(
            shopName = p.getString("shop_name", "") ?: "",
            industry = p.getString("industry", "通用门店/咨询") ?: "通用门店/咨询",
            offerRules = p.getString("offer_rules", "") ?: "",
            personaStyle = p.getString("persona_style", "亲切自然、像真实老朋友顾问、短句口语、不夸大、不乱承诺折扣") ?: "",
            forbiddenWords = p.getString("forbidden_words", "") ?: "",
            redlineWords = p.getString("redline_words", "") ?: "",
            workStartHour = getWorkStartHour(ctx),
            workEndHour = getWorkEndHour(ctx),
            goldCount = p.getInt("gold_count", 0)
        )
    }

    fun saveLocalProfile(ctx: Context, prof: ProfileData) {
        prefs(ctx).edit()
            .putString("shop_name", prof.shopName)
            .putString("industry", prof.industry)
            .putString("offer_rules", prof.offerRules)
            .putString("persona_style", prof.personaStyle)
            .putString("forbidden_words", prof.forbiddenWords)
            .putString("redline_words", prof.redlineWords)
            .putInt("work_start", prof.workStartHour.coerceIn(0, 23))
            .putInt("work_end", prof.workEndHour.coerceIn(0, 23))
            .putInt("gold_count", prof.goldCount)
            .apply()
    }

    /**
     * Both ends are inclusive: with 9 to 23, hour 23 counts. With start 22 and end 6, hours 23 and
     * 3 count but hour 12 does not.
     */
    fun isInWorkingHours(ctx: Context): Boolean {
        val start = getWorkStartHour(ctx)
        val end = getWorkEndHour(ctx)
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // A start hour after the end hour means the range wraps past midnight
        return if (start <= end) hour in start..end else (hour >= start || hour <= end)
    }

    /**
     * Splits on ASCII and full-width commas and semicolons as well as newlines, then trims each
     * entry and drops empty ones, so "a, b，,c\n" becomes [a, b, c].
     */
    fun parseNameList(raw: String): List<String> =
        raw.split(",", "，", "\n", ";", "；").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Held only in memory, so the value starts as false each time the process starts.
     */
    fun setListenerConnected(connected: Boolean) {
        _listenerConnectedFlow.value = connected
    }

    fun addLog(badge: String, title: String, detail: String) {
        // Puts the newest entry first and keeps the 59 before it, so the list holds at most 60
        // entries.
        _logsFlow.value = listOf(ActivityLog(badge = badge, title = title, detail = detail)) + _logsFlow.value.take(59)
    }

    fun addOrReplaceDraft(draft: PendingDraft) {
        // A new draft replaces any draft with the same customerName and sbnKey and goes to the
        // front. The list is capped at 25, so the oldest drafts are dropped.
        val filtered = _draftsFlow.value.filter { !(it.customerName == draft.customerName && it.sbnKey == draft.sbnKey) }
        _draftsFlow.value = (listOf(draft) + filtered).take(25)
    }

    fun findDraft(draftId: String): PendingDraft? = _draftsFlow.value.firstOrNull { it.draftId == draftId }

    /**
     * Leaves the list unchanged when no draft has this ID.
     */
    fun removeDraft(draftId: String) {
        _draftsFlow.value = _draftsFlow.value.filter { it.draftId != draftId }
    }
}

/*
 * Stores the app's settings in two private SharedPreferences files, with the API key kept in its
 * own file apart from switches and URLs, and publishes them as a StateFlow of SettingsSnapshot.
 * The kv bridge, saveAi and the update helper each apply an edit and then call refresh. refresh
 * rebuilds the whole snapshot by re-reading both files plus ObsidianPrefs and AiPrefs, which read
 * the same preferences through kv.
 */
package com.tortator.scrapbox.prefs

import android.content.Context
import android.content.SharedPreferences
import com.tortator.scrapbox.ai.AiConfig
import com.tortator.scrapbox.ai.AiPrefs
import com.tortator.scrapbox.obsidian.KeyValue
import com.tortator.scrapbox.obsidian.ObsidianPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppSettings(context: Context) {

    companion object {
        const val SETTINGS_FILE = "scrapbox_settings" // 普通数据：开关、URL 等
        const val SECRET_FILE = "scrapbox_secret"   // 敏感数据：API Key
        const val DEFAULT_BASE_URL = "https://api.openai.com/v1"
    }

    private val sp = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE)
    private val secret = context.getSharedPreferences(SECRET_FILE, Context.MODE_PRIVATE)

    /**
     * 供 [ObsidianPrefs] 与 [AiPrefs] 使用的 KeyValue 桥，与本 prefs 共用同一 SharedPreferences。
     * [put] 写入后自动 [refresh] 同步 StateFlow。
     */
    val kv: KeyValue = object : KeyValue {
        override fun getString(key: String): String? = sp.getString(key, null)
        override fun getInt(key: String, def: Int): Int = sp.getInt(key, def)
        override fun getLong(key: String, def: Long): Long = sp.getLong(key, def)
        override fun getBoolean(key: String, def: Boolean): Boolean = sp.getBoolean(key, def)
        // A null value removes the key. An unsupported type throws before apply, so nothing from
        // that call is written.
        override fun put(key: String, value: Any?) {
            val e = sp.edit()
            when (value) {
                null -> e.remove(key)
                is Boolean -> e.putBoolean(key, value)
                is Int -> e.putInt(key, value)
                is Long -> e.putLong(key, value)
                is String -> e.putString(key, value)
                else -> error("unsupported ${value::class}")
            }
            e.apply()
            // apply updates the in-memory preferences at once, so read() already sees the new
            // value here.
            refresh()
        }
    }

    val obsidian = ObsidianPrefs(kv)

    val ai = AiPrefs(kv)

    /**
     * Property initializers run in declaration order, so kv, obsidian and ai must stay above this
     * line because read() uses them.
     */
    private val _state = MutableStateFlow(read())
    val state: StateFlow<SettingsSnapshot> = _state.asStateFlow()

    private fun read() = SettingsSnapshot(
        aiEnabled = sp.getBoolean("ai_enabled", false),
        baseUrl = sp.getString("ai_base_url", DEFAULT_BASE_URL) ?: "",
        model = sp.getString("ai_model", "") ?: "",
        hasApiKey = !(secret.getString("api_key", "") ?: "").isBlank(),
        showSeconds = sp.getBoolean("show_seconds", false),
        clearAfterExport = sp.getBoolean("clear_after_export", false),
        obsidianEnabled = obsidian.enabled,
        obsidianHour = obsidian.hour,
        obsidianMinute = obsidian.minute,
        obsidianFolderUri = obsidian.folderUri,
        obsidianLastRunAt = obsidian.lastRunAt,
        obsidianLastSuccessAt = obsidian.lastSuccessAt,
        obsidianLastMessage = obsidian.lastMessage,
        aiModuleEnabled = ai.moduleEnabled,
        summaryPrompt = ai.summaryPrompt,
        summaryRetention = ai.retention,
    )

    private fun refresh() { _state.value = read() }

    var reviewTutorialSeen: Boolean
        get() = sp.getBoolean("review_tutorial_seen", false)
        set(v) { sp.edit().putBoolean("review_tutorial_seen", v).apply() }

    /** 路由是否激活（由 AiPrefs 结合聊天开关判定）。 */
    val routingActive: Boolean get() = ai.routingActive(_state.value.aiEnabled)

    val apiKey: String get() = secret.getString("api_key", "") ?: ""

    /** 当前 AI 配置快照，避免零散读 prefs */
    fun aiConfig(): AiConfig = AiConfig(state.value.baseUrl, apiKey, state.value.model)

    fun setAiEnabled(v: Boolean) = update { putBoolean("ai_enabled", v) }
    fun setShowSeconds(v: Boolean) = update { putBoolean("show_seconds", v) }
    fun setClearAfterExport(v: Boolean) = update { putBoolean("clear_after_export", v) }

    /**
     * All three values are trimmed, so " k " is stored as "k". Both files are applied before a
     * single refresh.
     */
    fun saveAi(baseUrl: String, apiKey: String, model: String) {
        sp.edit()
            .putString("ai_base_url", baseUrl.trim())
            .putString("ai_model", model.trim())
            .apply()
        secret.edit().putString("api_key", apiKey.trim()).apply()
        refresh()
    }

    /**
     * The block's puts share one editor and are committed together, then the snapshot is rebuilt.
     */
    private fun update(block: SharedPreferences.Editor.() -> Unit) {
        sp.edit().apply(block).apply()
        refresh()
    }
}

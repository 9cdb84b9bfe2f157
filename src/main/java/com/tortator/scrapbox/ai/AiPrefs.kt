/*
 * Stores the AI module settings in a KeyValue store, one key per setting, with fallbacks so that
 * an unset or blank value reads back as a default. The module switch gates both routingActive and
 * summaryAvailable, so both return false while it is off. The first call to migrateModuleSwitch
 * overwrites any value already written to moduleEnabled, so a write made before that call is lost.
 */
package com.tortator.scrapbox.ai

import com.tortator.scrapbox.obsidian.KeyValue
import com.tortator.scrapbox.summary.SummaryPrompt
import com.tortator.scrapbox.summary.SummaryRetention

/**
 * AI 模块独立开关 + 总结配置,全部基于 [KeyValue] 原语。
 */
class AiPrefs(private val kv: KeyValue) {

    /**
     * 模块总开关,默认关。
     */
    var moduleEnabled: Boolean
        get() = kv.getBoolean(K_MODULE, false)
        set(v) = kv.put(K_MODULE, v)

    /**
     * 仅一次的存量迁移:若尚未迁移过,按已有配置是否完整设置模块开关,并置位哨兵。
     * 哨兵只在此处写入,[moduleEnabled] 的写入不影响它,因此迁移永远只做一次。
     */
    fun migrateModuleSwitch(existing: AiConfig) {
        if (kv.getBoolean(K_MODULE_MIGRATED, false)) return // 迁移已做过:永不重迁
        // A config with any blank field, for example an empty apiKey, stores false here, so the
        // module starts switched off.
        kv.put(K_MODULE, existing.isComplete())
        // The sentinel is written after the switch, so if the write above throws, the sentinel
        // stays unset and the next call runs the migration again.
        kv.put(K_MODULE_MIGRATED, true)
    }

    /**
     * 总结提示词。空串/从未设置都回落默认模板 [SummaryPrompt.DEFAULT];
     * 写入空白或与默认相同的值时清掉覆盖。
     */
    var summaryPrompt: String
        get() = kv.getString(K_PROMPT)?.takeIf { it.isNotBlank() } ?: SummaryPrompt.DEFAULT
        set(v) = kv.put(K_PROMPT, v.takeIf { it.isNotBlank() && it != SummaryPrompt.DEFAULT })

    /** 恢复默认提示词:清掉覆盖,回落 [SummaryPrompt.DEFAULT]。 */
    fun resetSummaryPrompt() = kv.put(K_PROMPT, null)

    /**
     * 总结保留期,以天数存储,缺省取 [SummaryRetention.DEFAULT]。
     */
    var retention: SummaryRetention
        get() = SummaryRetention.ofDays(
            kv.getInt(K_RETENTION, SummaryRetention.DEFAULT.days)
        )
        set(v) = kv.put(K_RETENTION, v.days)

    /**
     * 该开关当前实际是否让 AI 生效:模块开关开 且 接入侧对应开关开。
     */
    fun routingActive(routingSwitch: Boolean): Boolean = moduleEnabled && routingSwitch

    /**
     * 总结是否可用:模块开关开 且 配置完整。
     */
    fun summaryAvailable(config: AiConfig): Boolean = moduleEnabled && config.isComplete()

    /**
     * These strings are the stored keys. If one is renamed, the value saved under the old key is
     * no longer read, and the getter falls back to its default.
     */
    companion object {
        private const val K_MODULE = "ai_module_enabled"
        private const val K_MODULE_MIGRATED = "ai_module_migrated" // 存量迁移是否做过的哨兵(见 migrateModuleSwitch)
        private const val K_PROMPT = "ai_summary_prompt"
        private const val K_RETENTION = "ai_summary_retention_days"
    }
}

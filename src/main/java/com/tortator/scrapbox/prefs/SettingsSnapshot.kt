package com.tortator.scrapbox.prefs

import com.tortator.scrapbox.obsidian.ObsidianPrefs
import com.tortator.scrapbox.summary.SummaryPrompt
import com.tortator.scrapbox.summary.SummaryRetention

/** 设置快照 */
data class SettingsSnapshot(
    val aiEnabled: Boolean,
    val baseUrl: String,
    val model: String,
    val hasApiKey: Boolean,
    val showSeconds: Boolean,
    val clearAfterExport: Boolean,
    // —— Obsidian 日报 ——
    val obsidianEnabled: Boolean = false,
    val obsidianHour: Int = ObsidianPrefs.DEFAULT_HOUR,
    val obsidianMinute: Int = ObsidianPrefs.DEFAULT_MINUTE,
    val obsidianFolderUri: String? = null,
    val obsidianLastRunAt: Long? = null,
    val obsidianLastSuccessAt: Long? = null,
    val obsidianLastMessage: String? = null,
    // —— AI 功能（模块）——
    val aiModuleEnabled: Boolean = false,
    val summaryPrompt: String = SummaryPrompt.DEFAULT,
    val summaryRetention: SummaryRetention = SummaryRetention.DEFAULT,
) {
    /** API 配置是否齐全 */
    val aiConfigComplete: Boolean
        get() = baseUrl.isNotBlank() && hasApiKey && model.isNotBlank()

    /** 路由激活：模块开 + 聊天开 */
    val routingActive: Boolean get() = aiModuleEnabled && aiEnabled

    /** AI 总结可用：模块开 + API 配置齐全（不要求聊天开） */
    val summaryAvailable: Boolean get() = aiModuleEnabled && aiConfigComplete
}

package com.tortator.scrapbox.ingest

/**
 * 分享写入笔记的结果。UI 据此给出提示。
 */
sealed class RouteOutcome {
    /** 已写入分类笔记。 */
    data class Routed(val noteName: String) : RouteOutcome()

    /** 未判出主题，写入了默认笔记。 */
    data class NoTopic(val defaultNoteName: String) : RouteOutcome()

    /** 已存在副本，跳过写入。 */
    data class Duplicate(val noteName: String) : RouteOutcome()

    /** 未能写入，附带失败原因。 */
    data class Failed(val defaultNoteName: String, val reason: String) : RouteOutcome()

    /** 未处理，已跳过。 */
    data object Skipped : RouteOutcome()
}

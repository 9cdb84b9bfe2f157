package com.tortator.scrapbox.ai

/**
 * 解析模型回应得到的路由结果。
 */
sealed class ParsedTopic {
    /** 命中了某个主题（name 为库中真实存在的精确主题名）。*/
    data class Topic(val name: String) : ParsedTopic()

    /** 模型判定没有任何主题合适（“无”）。*/
    data object NoTopic : ParsedTopic()

    /** 回应无法识别——无法确定是否指向某个真实主题。*/
    data object Unrecognized : ParsedTopic()
}

/*
 * Result of classifying one message: a matched topic name, no matching topic, or a failure with
 * its reason.
 */
package com.tortator.scrapbox.ai

/**
 * AI 对一条消息所属主题的判定。
 *
 *  - [Matched]:模型判定属于某个已有主题。
 *  - [NoTopic]:模型判定不属于任何已有主题。
 *  - [Failed]:未得到有效判定;[reason] 说明原因。
 */
sealed class Classification {
    data class Matched(val topic: String) : Classification()
    data object NoTopic : Classification()
    data class Failed(val reason: String) : Classification()
}

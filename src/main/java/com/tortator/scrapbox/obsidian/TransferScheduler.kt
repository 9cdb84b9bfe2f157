package com.tortator.scrapbox.obsidian

/**
 * 转移调度的抽象。
 */
interface TransferScheduler {

    /** 排程每天 [hour]:[minute]。[replace] 为 true 时替换已有排程。 */
    fun schedule(hour: Int, minute: Int, replace: Boolean)

    /**
     * Stops the daily schedule created by schedule().
     */
    fun cancel()
}

/*
 * Outcome of one transfer run: a status, counts of written, failed, file and cleared items, and a
 * message.
 */
package com.tortator.scrapbox.obsidian

data class TransferResult(
    val status: TransferStatus,
    val written: Int,
    val failed: Int,
    val files: Int,
    val cleared: Int,
    val message: String,
) {
    /** OK 与 NOTHING 都算成功 */
    val isSuccess: Boolean get() = status == TransferStatus.OK || status == TransferStatus.NOTHING
}

package com.tortator.scrapbox.obsidian

/** 转移结局。 */
enum class TransferStatus { OK, NOTHING, PARTIAL, NO_FOLDER, ERROR }

package com.tortator.scrapbox.ui

/**
 * 复习时的操作：下一条、上一条、星标、删除。
 */
internal enum class ReviewAction { NEXT, PREV, STAR, DELETE }

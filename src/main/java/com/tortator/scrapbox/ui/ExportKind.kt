package com.tortator.scrapbox.ui

/**
 * 导出方式：[COPY] 复制，[SHARE] 分享。
 */
internal enum class ExportKind { COPY, SHARE }

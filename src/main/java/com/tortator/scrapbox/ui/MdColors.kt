package com.tortator.scrapbox.ui

import androidx.compose.ui.graphics.Color

/** 渲染所需配色的值类型：链接色、代码背景色、引用竖条色、次级文字色。 */
internal data class MdColors(
    val link: Color,
    val codeBg: Color,
    val quoteBar: Color,
    val muted: Color,
)

/*
 * Gives the inset rules for edge-to-edge layout. Content areas avoid every `safeDrawing` edge,
 * while the top bar avoids only the top and the sides. Both getters are `@Composable` because
 * `WindowInsets.safeDrawing` can only be read during composition.
 */
package com.tortator.scrapbox.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable

/**
 * 窗口边到边的内容避让约定。
 *  - [content]：全量 safeDrawing，给顶栏之下的正文区避让（含左右）。
 *  - [topBar]：仅 top+horizontal，给顶栏自身避让。
 */
object AppInsets {
    /** 内容区的全量系统栏避让。 */
    val content: WindowInsets @Composable get() = WindowInsets.safeDrawing

    /** 顶栏的系统栏避让——只顶部 + 左右。 */
    val topBar: WindowInsets
        /**
         * The bottom side is left out, so the bar gets no padding for the bottom system bar.
         */
        @Composable get() = WindowInsets.safeDrawing.only(
            WindowInsetsSides.Top + WindowInsetsSides.Horizontal,
        )
}

/*
 * Drag callback that does nothing and leaves each change unconsumed; a single shared object
 * suffices since it holds no state.
 */
package com.tortator.scrapbox.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal object TutorialIgnoreDrag : (PointerInputChange, Offset) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: Offset,
    ) = Unit
}

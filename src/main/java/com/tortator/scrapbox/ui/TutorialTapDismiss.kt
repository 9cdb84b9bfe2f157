/*
 * Tap callback that ignores the tap position and only runs onDismiss.
 */
package com.tortator.scrapbox.ui

import androidx.compose.ui.geometry.Offset

internal class TutorialTapDismiss(
    private val onDismiss: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onDismiss()
    }
}

/*
 * Draws a label, with an optional icon, at one alignment inside an enclosing Box, at an opacity
 * set entirely by the caller. The hint keeps no state of its own: each alpha the caller passes is
 * drawn as given, and values at or below 0.02 draw nothing. The 18 dp padding keeps the hint off
 * the Box's edge.
 */
package com.tortator.scrapbox.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Shows an optional icon and a label at the given alignment; nothing is drawn when nearly transparent.
@Composable
internal fun BoxScope.SwipeHint(
    alignment: Alignment,
    label: String,
    icon: ImageVector?,
    tint: Color,
    alpha: Float
) {
    // At or below 0.02 the hint is skipped entirely rather than faded, so 0.02 draws nothing while
    // 0.03 draws faintly.
    if (alpha <= 0.02f) return
    // Alpha is applied to the whole row, so the icon and label fade together.
    Row(
        Modifier
            .align(alignment)
            .padding(18.dp)
            .alpha(alpha),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null icon leaves only the label. No content description is given because the label
        // carries the meaning.
        icon?.let { Icon(it, null, Modifier.size(15.dp), tint) }
        // The same tint colours both the label and the icon, so they always match.
        Text(label, color = tint, style = MaterialTheme.typography.labelLarge)
    }
}

/*
 * Plays a short star or unstar confirmation inside an enclosing Box, since the composable is a
 * BoxScope extension. One remembered Animatable, t, drives every visual: the star's scale and
 * fade, the halo's size and fade, and the label's fade. LaunchedEffect keyed on adding runs
 * animateTo(1f) when the composable first appears and again whenever adding changes. The halo is
 * drawn only when starring.
 */
package com.tortator.scrapbox.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortator.scrapbox.R

// Short star/unstar confirmation centred in the box: a scaling star icon,
// a fading halo when starring, and a label.
@Composable
internal fun BoxScope.StarConfirm(adding: Boolean) {
    val t = remember { Animatable(0f) }
    // Starring takes 360 ms and unstarring takes 240 ms, both using tween's default easing.
    LaunchedEffect(adding) { t.animateTo(1f, tween(if (adding) 360 else 240)) }
    // t runs from 0 to 1, so starring grows the star from 0.55 to 1.35 and unstarring shrinks it
    // from 1.15 to 0.7.
    val scale = if (adding) 0.55f + t.value * 0.8f else 1.15f - t.value * 0.45f
    // The label is one of two string resources, chosen by adding.
    val label = stringResource(if (adding) R.string.review_starred else R.string.review_unstarred)
    Column(
        modifier = Modifier.align(Alignment.Center),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fixed 160 dp box holds the largest halo, 96 × 1.35 = 129.6 dp, so the label does not
        // move while the halo grows.
        Box(Modifier.size(160.dp), contentAlignment = Alignment.Center) {
            if (adding) {
                // The halo fades from 0.8 to 0 alpha as it grows, from 52.8 dp to 129.6 dp.
                Box(
                    Modifier
                        .size((96 * scale).dp)
                        .alpha((1f - t.value) * 0.8f)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.16f))
                )
            }
            // Scaling is done in the graphics layer, so the star keeps its 56 dp layout size and
            // does not push the halo or the label.
            Icon(
                imageVector = Icons.Filled.Star,
                contentDescription = null,
                modifier = Modifier
                    .size(56.dp)
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        // When unstarring, the star fades from 1 to 0.65 alpha as t goes from 0 to
                        // 1; when starring, it stays fully opaque.
                        alpha = if (adding) 1f else 1f - t.value * 0.35f
                    },
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        // The offset pulls the label 28 dp into the space below the star without changing the
        // layout. The label fades in from 0 to 1 when starring and dims from 1 to 0.8 when
        // unstarring.
        Text(
            label,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier
                .offset(y = (-28).dp)
                .alpha(if (adding) t.value else 1f - t.value * 0.2f),
        )
    }
}

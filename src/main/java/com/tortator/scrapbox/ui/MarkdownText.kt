/*
 * Renders a Markdown string as Compose text, with a confirmation step before any link is opened.
 * MarkdownText parses the string into blocks and draws each one with MdBlockView, which turns
 * inline runs into styled AnnotatedStrings through inlineText and appendInlines. A link tap does
 * not open anything; it only passes the URL up through the onLink callback into pendingUrl. A
 * non-null pendingUrl shows LinkConfirmDialog, which checks the URL against LinkPolicy again
 * before starting a browser activity. Theme colours are resolved once per composition into
 * MdColors and passed down to every block.
 */
package com.tortator.scrapbox.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortator.scrapbox.R
import com.tortator.scrapbox.markdown.LinkPolicy
import com.tortator.scrapbox.markdown.MarkdownParser
import com.tortator.scrapbox.markdown.MdBlock
import com.tortator.scrapbox.markdown.MdInline

/**
 * Renders simple Markdown ([MarkdownParser]) as formatted text. Tapping a link first
 * opens a confirmation dialog, and only URLs allowed by [LinkPolicy] are launched in a browser.
 */
@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
) {
    // Keyed on the markdown text, so parsing runs again only when the string changes, not on every
    // recomposition.
    val blocks = remember(markdown) { MarkdownParser.parse(markdown) }
    // Null means no dialog is showing. rememberSaveable keeps a pending confirmation across
    // configuration changes such as rotation.
    var pendingUrl by rememberSaveable { mutableStateOf<String?>(null) }
    val colors = mdColors()

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The same setter is passed down through nested quotes and the inline builder, so a link
        // at any depth ends up in pendingUrl.
        blocks.forEach { block -> MdBlockView(block, colors) { pendingUrl = it } }
    }

    // Link safety: we never open a URL directly from a tap. The user must confirm first.
    pendingUrl?.let { url -> LinkConfirmDialog(url) { pendingUrl = null } }
}

@Composable
private fun mdColors(): MdColors {
    // The code background is the current content colour at 8% alpha. This gives a faint tint that
    // follows the surface, for example a light grey wash under black text.
    val base = LocalContentColor.current
    val scheme = MaterialTheme.colorScheme
    return MdColors(
        link = scheme.primary,
        codeBg = base.copy(alpha = 0.08f),
        quoteBar = scheme.outline,
        muted = scheme.onSurfaceVariant,
    )
}

@Composable
private fun MdBlockView(block: MdBlock, colors: MdColors, onLink: (String) -> Unit) {
    val body = MaterialTheme.typography.bodyLarge
    when (block) {
        is MdBlock.Heading -> {
            // Levels 1 and 2 map to titleLarge and titleMedium. Every other value, including 3 or
            // higher, falls through to titleSmall.
            val style = when (block.level) {
                1 -> MaterialTheme.typography.titleLarge
                2 -> MaterialTheme.typography.titleMedium
                else -> MaterialTheme.typography.titleSmall
            }.copy(fontWeight = FontWeight.SemiBold)
            // Levels 1 and 2 get 4dp of top spacing, and deeper headings get 2dp.
            Text(
                text = inlineText(block.inlines, colors, onLink),
                style = style,
                modifier = Modifier.padding(top = if (block.level <= 2) 4.dp else 2.dp),
            )
        }
        is MdBlock.Paragraph -> Text(text = inlineText(block.inlines, colors, onLink), style = body)
        is MdBlock.ListItem -> Row(
            modifier = Modifier.padding(start = (block.depth * 16).dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The row is indented by depth times 16dp, so depth 2 gives 32dp. With no explicit
            // marker, the bullet cycles through BULLETS by depth; depth 5 gives 5 % 4 = 1, the
            // hollow circle.
            Text(
                text = block.marker ?: BULLETS[block.depth % BULLETS.size],
                style = body,
                color = colors.muted,
                modifier = Modifier.widthIn(min = 16.dp).padding(end = 4.dp),
            )
            // The inline text takes the remaining row width next to the marker, which is at least
            // 16dp wide.
            Text(text = inlineText(block.inlines, colors, onLink), style = body)
        }
        is MdBlock.Quote -> {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .drawBehind {
                        // The line sits at x = 1.5dp with a 3dp stroke, so it covers 0 to 3dp
                        // along the full height. It is drawn before the 12dp start padding, which
                        // keeps the quoted content clear of the bar.
                        drawLine(
                            color = colors.quoteBar,
                            start = Offset(1.5.dp.toPx(), 0f),
                            end = Offset(1.5.dp.toPx(), size.height),
                            strokeWidth = 3.dp.toPx(),
                        )
                    }
                    .padding(start = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Quotes recurse, so each nested quote adds another 12dp indent and another bar.
                block.blocks.forEach { MdBlockView(it, colors, onLink) }
            }
        }
        is MdBlock.CodeBlock -> Text(
            text = block.code,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.codeBg, RoundedCornerShape(6.dp))
                .padding(8.dp),
        )
        // Rule is matched by equality rather than by type, so it has no fields of its own.
        MdBlock.Rule -> HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp),
            color = colors.quoteBar.copy(alpha = 0.5f),
        )
        is MdBlock.RawText -> Text(text = block.text, style = body)
    }
}

/**
 * A new AnnotatedString is built on every call, and its links carry the caller's onLink.
 */
private fun inlineText(
    inlines: List<MdInline>,
    colors: MdColors,
    onLink: (String) -> Unit,
): AnnotatedString = buildAnnotatedString { appendInlines(inlines, colors, onLink) }

private fun AnnotatedString.Builder.appendInlines(
    inlines: List<MdInline>,
    colors: MdColors,
    onLink: (String) -> Unit,
) {
    // Recursion nests the styles, so Italic inside Bold gives both spans over the same range.
    for (inline in inlines) {
        when (inline) {
            is MdInline.Text -> append(inline.text)
            is MdInline.Bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                appendInlines(inline.children, colors, onLink)
            }
            is MdInline.Italic -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) {
                appendInlines(inline.children, colors, onLink)
            }
            is MdInline.Strike -> withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) {
                appendInlines(inline.children, colors, onLink)
            }
            is MdInline.Code -> withStyle(
                SpanStyle(fontFamily = FontFamily.Monospace, background = colors.codeBg),
            ) { append(inline.text) }
            is MdInline.Link -> {
                // A Clickable annotation only runs the listener and leaves opening to the code.
                // Here the listener reports the URL upward for confirmation instead of launching
                // it.
                val annotation = LinkAnnotation.Clickable(
                    tag = inline.url,
                    styles = TextLinkStyles(
                        style = SpanStyle(color = colors.link, textDecoration = TextDecoration.Underline),
                    ),
                    linkInteractionListener = { onLink(inline.url) },
                )
                // Only the label is shown in the text, so the dialog is the first place the real
                // URL is visible.
                withLink(annotation) { append(inline.label) }
            }
        }
    }
}

@Composable
private fun LinkConfirmDialog(url: String, onDismiss: () -> Unit) {
    // The context is read during composition because the click handler needs it later for
    // startActivity and the toast.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = stringResource(R.string.link_open_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = stringResource(R.string.link_open_message))
                // The exact URL is shown in monospace so the user can inspect the target before
                // confirming.
                Text(
                    text = url,
                    style = TextStyle(fontFamily = FontFamily.Monospace),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    // Defense in depth: re-validate before handing off to the browser.
                    if (LinkPolicy.isAllowed(url)) {
                        // onDismiss runs first, so the dialog closes in every case, and a URL the
                        // policy rejects does nothing further. The BROWSABLE category limits the
                        // match to activities that accept browsable VIEW intents.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addCategory(Intent.CATEGORY_BROWSABLE)
                        try {
                            // If no activity can handle the intent, the ActivityNotFoundException
                            // is caught and a toast reports it instead.
                            context.startActivity(intent)
                        } catch (_: ActivityNotFoundException) {
                            toast(context, context.getString(R.string.toast_no_browser))
                        }
                    }
                },
            ) { Text(text = stringResource(R.string.action_open_link)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(text = stringResource(R.string.action_cancel)) } },
    )
}

/**
 * There are four glyphs, indexed by list depth modulo four.
 */
private val BULLETS = listOf("•", "◦", "▪", "‣")

/*
 * Shows a search screen whose top-bar text field drives note search results. Each change to the
 * query restarts a delayed lookup through the app's repository, and the results replace the list
 * shown. Each result shows an excerpt with the query marked, plus its note name, and opens that
 * note when tapped. The query text survives recreation, while results are kept only in memory and
 * fetched again when the effect reruns.
 */
package com.tortator.scrapbox.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.data.SearchHit
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(app: ScrapBoxApp, onBack: () -> Unit, onOpenNote: (Long) -> Unit) {
    val query = rememberSaveable { mutableStateOf("") }
    val hits = remember { mutableStateOf<List<SearchHit>>(emptyList()) }
    val settings = app.settings.state.collectAsState()
    val focus = remember { FocusRequester() }

    // The colour is read here in composition because highlighted is a plain function and cannot
    // read the theme itself.
    val highlightColor = MaterialTheme.colorScheme.primary

    // Debounce typing before querying the repository
    LaunchedEffect(query.value) {
        // Changing query.value cancels this coroutine during the delay, so the repository is
        // queried only after 200 ms without typing.
        delay(200)
        hits.value = app.repository.search(query.value)
    }
    // Any exception from requestFocus is swallowed, so a failed focus request leaves the screen
    // open without a focused field.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    TextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        modifier = Modifier.fillMaxWidth().focusRequester(focus),
                        singleLine = true,
                        placeholder = { Text("搜索…") },
                        colors = TextFieldDefaults.colors(
                            unfocusedContainerColor = Color.Transparent,
                            focusedContainerColor = Color.Transparent,
                            focusedIndicatorColor = Color.Transparent,
                            unfocusedIndicatorColor = Color.Transparent,
                        ),
                    )
                },
                navigationIcon = { IconButton(onBack) { Icon(Icons.Default.ArrowBack, "返回") } },
                windowInsets = AppInsets.topBar,
            )
        },
        contentWindowInsets = AppInsets.content,
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys come from hit ids, so ids must be unique within one result list, because
            // LazyColumn rejects duplicate keys.
            items(hits.value, key = { "h${it.id}" }) { h ->
                Column(
                    Modifier.fillMaxWidth().clickable { onOpenNote(h.noteId) }
                        .padding(12.dp),
                ) {
                    // The snippet and the highlighting use the same query, so the marked span
                    // falls inside the shortened text.
                    Text(
                        highlighted(snippet(h.text, query.value), query.value, highlightColor),
                        maxLines = 3, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // A blank note name is replaced by a fixed placeholder title.
                    Text(
                        h.noteName.ifBlank { "(无标题)" },
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}

/**
 * Trims long leading text so that a late match is still visible within the three-line limit. With
 * no match, or a match starting at index 80 or earlier, the whole text is returned. For a match at
 * index 100, the result is "…" plus the text from index 60, which keeps 40 characters before the
 * match.
 */
fun snippet(text: String, q: String): String {
    val i = if (q.isEmpty()) -1 else text.indexOf(q, ignoreCase = true)
    return if (i > 80) "…" + text.substring(i - 40) else text
}

/**
 * Builds the text with every non-overlapping, case-insensitive match of q in the primary colour
 * and bold. For example, "Abcabc" with "bc" gives "A", a marked "bc", "a", and a marked "bc". The
 * loop ends when i reaches 6.
 */
private fun highlighted(text: String, q: String, color: Color): AnnotatedString = buildAnnotatedString {
    // An empty query must return early: indexOf with an empty q finds position i, so i would never
    // advance and the loop would not end.
    if (q.isEmpty()) { append(text); return@buildAnnotatedString }
    var i = 0
    while (i < text.length) {
        val found = text.indexOf(q, i, ignoreCase = true)
        if (found < 0) { append(text.substring(i)); break }
        append(text.substring(i, found))
        withStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold)) {
            append(text.substring(found, found + q.length))
        }
        i = found + q.length
    }
}

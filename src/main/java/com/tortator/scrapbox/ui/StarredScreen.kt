/*
 * Lists the starred review entries and opens one on tap. StarredScreen subscribes once to
 * repository.observeStarred(), because the flow is kept in remember. It also collects the settings
 * state, which decides whether times show seconds. Each row shows up to three lines of the entry's
 * text, followed by its note name and creation time. A tap passes the note id and the entry id to
 * onOpenNote. The empty message appears only after a loaded list turns out to be empty.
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.data.ReviewEntry
import com.tortator.scrapbox.util.TimeFormat

/**
 * onOpenNote receives the note id first and the entry id second.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StarredScreen(app: ScrapBoxApp, onBack: () -> Unit, onOpenNote: (Long, Long) -> Unit) {
    // Null until the first emission, so starred_empty does not flash before the list loads.
    val starred by remember { app.repository.observeStarred() }.collectAsState(initial = null)
    // Collecting the settings means the time lines are reformatted when showSeconds changes.
    val settings by app.settings.state.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.starred_title)) },
                navigationIcon = {
                    IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.content_desc_back)) }
                },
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
            // starred is nullable, so comparing to true shows the message only for a loaded empty
            // list: null gives null == true, which is false.
            if (starred?.isEmpty() == true) {
                item {
                    Text(
                        stringResource(R.string.starred_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // Before the first emission this renders no rows. Keying by entry id keeps each row's
            // state attached to its entry when others are removed.
            items(starred ?: emptyList<ReviewEntry>(), key = { it.id }) { e ->
                Column(
                    Modifier.fillMaxWidth().clickable { onOpenNote(e.noteId, e.id) }
                        .padding(12.dp),
                ) {
                    // Long texts are cut after three lines with an ellipsis.
                    Text(
                        e.text,
                        maxLines = 3, overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The line reads as the note name, a middle dot, then the time, for example
                    // "技术 · " followed by the formatted createdAt.
                    Text(
                        e.noteName + " · " + TimeFormat.format(e.createdAt, settings.showSeconds),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}

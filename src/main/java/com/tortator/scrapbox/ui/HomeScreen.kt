/*
 * Renders the home screen: a top bar with summary, paste, search and settings actions, a compact
 * list of topic rows fed by the repository's summary stream, and a review deck that fills the
 * remaining height. HomeScreen collects the summaries flow, the settings state and the summarizing
 * flag from the app object, then passes plain values and callbacks down to TopBarActions and
 * TopicRow, which keep no state of their own. Pasted text goes from TopBarActions back up through
 * the onPaste callback into HomeScreen. HomeScreen saves it in a coroutine and reports the result
 * in the snackbar, which the summary action and the review deck also use.
 */
package com.tortator.scrapbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.data.EntrySource
import com.tortator.scrapbox.data.NoteSummary
import com.tortator.scrapbox.summary.SummaryScope
import com.tortator.scrapbox.util.TimeFormat
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch

/**
 * The caller's lambdas are the only way this screen navigates. Every note opened from a row or
 * from a finished summary goes through onOpenNote with the note id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    app: ScrapBoxApp,
    onOpenNote: (Long) -> Unit,
    onOpenStarred: () -> Unit,
    onOpenSearch: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The flow is remembered so it is created only once. A fresh flow on every recomposition would
    // make collectAsState restart collection and drop back to its initial value.
    val notesFlow = remember { app.repository.observeSummaries() }
    // The value is null until the first emission. The content treats null as an empty list, so
    // before loading there are no rows and no empty hint.
    val notesList by notesFlow.collectAsState(initial = null)
    val settings by app.settings.state.collectAsState()
    val summarizing by app.summarizing.collectAsState()
    // The host is remembered so that queued and visible messages survive recomposition.
    val snackbar = androidx.compose.runtime.remember { SnackbarHostState() }

    // With a Unit key, this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { app.cleanupExpiredSummaries() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle() },
                actions = {
                    TopBarActions(
                        settings.summaryAvailable,
                        summarizing,
                        {
                            // The completion callback gets a note id, an ignored middle value and
                            // a flag. It opens that note only when the flag is true.
                            runAiSummary(app, scope, snackbar, SummaryScope.All, context.getString(R.string.action_view)) { noteId, _, view ->
                                if (view) onOpenNote(noteId)
                            }
                        },
                        onOpenSearch,
                        onOpenSettings,
                    ) {
                        // The save runs in the composition's scope, so it is cancelled if the
                        // screen leaves before it finishes. ingestMessage turns the result into
                        // the snackbar text, and the no-content string is handed to it.
                        scope.launch {
                            val result = app.save(it, EntrySource.CLIPBOARD)
                            snackbar.showSnackbar(app.ingestMessage(result, context.getString(R.string.toast_no_content)))
                        }
                    }
                },
                windowInsets = AppInsets.topBar,
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        contentWindowInsets = AppInsets.content,
    ) { innerPadding ->
        val notes = notesList ?: emptyList()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 所有板块都还没有条目时，在列表上方显示淡提示。
            if (notes.isNotEmpty() && notes.all { it.entryCount == 0 }) {
                // The hint needs at least one topic with every count at zero. Counts 0,0,0 show
                // it, and 0,2,0 do not. An empty list also does not, because all() is true on an
                // empty list and isNotEmpty guards against that.
                Text(
                    stringResource(R.string.list_empty),
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // 主题板块列表：紧凑行。
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (note in notes) {
                    // The lambda is keyed on onOpenNote and on the note by equals. It keeps its
                    // identity while both are unchanged, so TopicRow is not handed a new callback
                    // on each recomposition.
                    val onClick = androidx.compose.runtime.remember(onOpenNote, note) {
                        { onOpenNote(note.id) }
                    }
                    TopicRow(note, onClick)
                }
            }

            // 底部复习卡组，占满剩余空间。
            ReviewDeck(
                app,
                snackbar,
                onOpenStarred,
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(top = 22.dp),
            )
        }
    }
}

/// 顶栏标题：应用名。
@Composable
private fun TopBarTitle() {
    Text(stringResource(R.string.app_name), fontWeight = FontWeight.SemiBold)
}

/// 顶栏动作：全部板块 AI 总结（可用时）、粘贴剪贴板、搜索、设置。
@Composable
private fun TopBarActions(
    summaryAvailable: Boolean,
    summarizing: Boolean,
    onSummarize: () -> Unit,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    onPaste: (String) -> Unit,
) {
    // The clipboard is read at click time, not at composition, so each tap pastes what is on the
    // clipboard at that moment.
    val clipboard = LocalClipboardManager.current
    // While summarizing is true, the button is shown in its running state. The whole button is
    // absent when summaries are unavailable.
    if (summaryAvailable) AiSummaryButton(running = summarizing, onClick = onSummarize)
    // An empty clipboard hands over "", which the save path refuses with its own message.
    IconButton(onClick = { onPaste(clipboard.getText()?.text ?: "") }) {
        Icon(Icons.Default.ContentPaste, contentDescription = stringResource(R.string.source_clipboard))
    }
    IconButton(onClick = onSearch) {
        Icon(Icons.Default.Search, contentDescription = stringResource(R.string.content_desc_search))
    }
    IconButton(onClick = onSettings) {
        Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.content_desc_settings))
    }
}

/// 首页主题板块行：左侧 3dp 细条标记默认板块、板块名单行截断、右侧条目计数 + 最近时间
/// （等宽数字）。整行可点。
@Composable
private fun TopicRow(note: com.tortator.scrapbox.data.NoteSummary, onClick: () -> Unit) {
    // The fixed 54dp height keeps the rows even. A faded empty topic is still clickable, because
    // alpha changes only how it is drawn.
    Row(
        Modifier
            .fillMaxWidth()
            .height(54.dp)
            // 空板块淡显 ~0.45。
            .alpha(if (note.entryCount == 0) 0.45f else 1f)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The marker always takes its 3dp, and is transparent for non-default topics, so names
        // line up in every row.
        Box(
            Modifier
                .width(3.dp)
                .height(18.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(
                    if (note.isDefault) MaterialTheme.colorScheme.primary
                    else Color.Transparent,
                ),
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives the name all leftover width, which pushes the count and time to the right
        // edge. A long name is cut with an ellipsis instead of squeezing them.
        Text(
            note.name,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium,
        )
        // Tabular figures make every digit the same width, so counts of different values line up
        // across rows.
        Text(
            stringResource(R.string.entry_count, note.entryCount),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium.copy(fontFeatureSettings = "tnum"),
        )
        Spacer(Modifier.width(14.dp))
        // A topic with no lastAt shows a dash in place of a time.
        Text(
            note.lastAt?.let { TimeFormat.compact(it) } ?: "—",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            textAlign = TextAlign.End,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall.copy(fontFeatureSettings = "tnum"),
        )
    }
}

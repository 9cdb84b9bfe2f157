/*
 * Shows a button that starts an AI summary, and runs that summary while reporting the outcome in a
 * snackbar. The caller owns the `running` flag that switches the button to a spinner.
 * `runAiSummary` starts a coroutine in `uiScope` and waits for `app.summarize(target)`. It then
 * turns each `SummaryResult` case into a snackbar message. On `Created`, it passes the new entry's
 * ids to `onCreated`, along with whether the user tapped the optional action. On `Failed`, a tap
 * on retry repeats the whole call with the same arguments.
 */
package com.tortator.scrapbox.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.summary.SummaryResult
import com.tortator.scrapbox.summary.SummaryScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 触发 AI 总结的按钮。
 *
 * 执行中替换为 20dp 转圈指示器，不再响应点击。
 */
@Composable
fun AiSummaryButton(running: Boolean, onClick: () -> Unit) {
    // While running, no `onClick` is attached at all, so taps cannot start a second run from this
    // button.
    if (running) {
        CircularProgressIndicator(
            modifier = Modifier
                .padding(horizontal = 14.dp)
                .size(20.dp),
            strokeWidth = 2.dp,
        )
    } else {
        TextButton(onClick = onClick) {
            Icon(Icons.Default.AutoAwesome, null, Modifier.size(18.dp))
            Spacer(Modifier.width(4.dp))
            Text(stringResource(R.string.ai_summary))
        }
    }
}

/**
 * 统一的 AI 总结执行 + 根据结果提示。Created 时 Snackbar 带调用方给的动作，Failed 时可重试。
 */
fun runAiSummary(
    app: ScrapBoxApp,
    uiScope: CoroutineScope,
    snackbar: SnackbarHostState,
    target: SummaryScope,
    createdAction: String?,
    onCreated: (noteId: Long, entryId: Long, viewAction: Boolean) -> Unit,
) {
    // `showSnackbar` suspends until the snackbar is dismissed or its action is tapped, so
    // everything below runs in order inside this one coroutine.
    uiScope.launch {
        // 结果为 null 时不提示，直接返回
        val result = app.summarize(target) ?: return@launch
        when (result) {
            is SummaryResult.Created -> {
                // If `createdAction` is null, the snackbar has no action button, so the result can
                // only be `Dismissed`.
                val action = snackbar.showSnackbar(
                    app.getString(R.string.summary_created, result.noteName),
                    createdAction,
                    duration = SnackbarDuration.Short,
                )
                // Called whether or not the action was tapped, but only after the snackbar closes;
                // `viewAction` is true only for `ActionPerformed`.
                onCreated(result.entry.noteId, result.entry.id, action == SnackbarResult.ActionPerformed)
            }
            // `Empty` and `Disabled` only show a message; their snackbar result is ignored.
            SummaryResult.Empty -> snackbar.showSnackbar(app.getString(R.string.summary_empty))
            SummaryResult.Disabled -> snackbar.showSnackbar(app.getString(R.string.summary_disabled))
            is SummaryResult.Failed -> {
                // Long duration plus a dismiss button gives the user time to choose retry or close
                // the message.
                val action = snackbar.showSnackbar(
                    app.getString(R.string.summary_failed, result.reason),
                    app.getString(R.string.action_retry),
                    withDismissAction = true,
                    duration = SnackbarDuration.Long,
                )
                if (action == SnackbarResult.ActionPerformed) {
                    // Retry starts a fresh coroutine through the same function, while this one
                    // ends; a new failure shows another retry snackbar.
                    runAiSummary(app, uiScope, snackbar, target, createdAction, onCreated)
                }
            }
        }
    }
}

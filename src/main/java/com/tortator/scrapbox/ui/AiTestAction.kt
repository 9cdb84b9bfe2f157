/*
 * Test-connection click handler: it builds a TopicRouter over the app's chatClient with a config
 * taken from the field states, raises testing, and classifies a fixed sample in a coroutine. The
 * outcome fills testOk and testResult for the settings UI, and testing is cleared whatever
 * happens.
 */
package com.tortator.scrapbox.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.ai.AiConfig
import com.tortator.scrapbox.ai.Classification
import com.tortator.scrapbox.ai.TopicRouter
import com.tortator.scrapbox.data.NoteEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Classifies the sample text against the sample topics with the typed (unsaved) config, so a
 * connection can be checked before saving.
 */
internal class AiTestAction(
    topics: List<NoteEntity>,
    private val coroutineScope: CoroutineScope,
    private val testing: MutableState<Boolean>,
    private val testResult: MutableState<String?>,
    private val baseUrl: MutableState<String>,
    private val apiKey: MutableState<String>,
    private val model: MutableState<String>,
    private val context: Context,
    private val app: ScrapBoxApp,
    private val testOk: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A new router per click, with a lambda that builds AiConfig from the states' current
        // values whenever the router calls it, never from saved settings.
        val router = TopicRouter(app.chatClient, { AiConfig(baseUrl.value, apiKey.value, model.value) })
        // Set before launching, so AiTestButtonLabel switches to the testing text at once.
        testing.value = true
        coroutineScope.launch {
            // finally resets testing even when classify throws or the coroutine is cancelled; in
            // those cases testOk and testResult keep their earlier values.
            try {
                // The sample text and the two sample topics come from string resources, so the
                // test does not depend on the user's notes.
                val result = router.classify(
                    context.getString(R.string.ai_test_sample_text),
                    listOf(
                        context.getString(R.string.ai_test_sample_topic_1),
                        context.getString(R.string.ai_test_sample_topic_2),
                    ),
                )
                // NoTopic also counts as success: the call answered, it just matched neither
                // sample topic.
                testOk.value = result !is Classification.Failed
                // Each outcome maps to its own string, with the matched topic or the failure
                // reason formatted into it.
                testResult.value = when (result) {
                    is Classification.Matched -> context.getString(R.string.ai_test_matched, result.topic)
                    Classification.NoTopic -> context.getString(R.string.ai_test_no_topic)
                    is Classification.Failed -> context.getString(R.string.ai_test_failed, result.reason)
                }
            } finally {
                testing.value = false
            }
        }
    }
}

package com.tortator.scrapbox.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.tortator.scrapbox.R
import com.tortator.scrapbox.ScrapBoxApp
import com.tortator.scrapbox.prefs.SettingsSnapshot

/**
 * Switch state comes from the settings snapshot, so it shows the stored flag; flipping it goes
 * through AiEnabledChange rather than local state.
 */
class AiSettingsRoutingItem(
    private val settingsState: State<SettingsSnapshot>,
    private val app: ScrapBoxApp,
    private val context: Context,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SwitchRow(
            title = stringResource(R.string.setting_ai_routing),
            description = stringResource(R.string.setting_ai_routing_desc),
            checked = settingsState.value.aiEnabled,
            onCheckedChange = AiEnabledChange(app, context),
        )
    }
}

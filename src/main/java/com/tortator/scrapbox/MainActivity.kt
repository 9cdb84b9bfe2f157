/*
 * Entry activity that hands its whole window to Compose: AppNav is drawn inside a Material 3 theme
 * whose default dark or light scheme follows the system setting.
 */
package com.tortator.scrapbox

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import com.tortator.scrapbox.ui.AppNav

/** Launcher activity: the whole UI is [AppNav] in a light or dark Material theme. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
                // The cast throws ClassCastException unless the running Application is a
                // ScrapBoxApp.
                AppNav(application as ScrapBoxApp)
            }
        }
    }
}

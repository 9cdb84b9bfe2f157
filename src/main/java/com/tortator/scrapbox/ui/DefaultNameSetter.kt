/*
 * Callback that stores each received string in the shared defaultName state, replacing its
 * previous value.
 */
package com.tortator.scrapbox.ui

import androidx.compose.runtime.MutableState

internal class DefaultNameSetter(
    private val defaultName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        defaultName.value = it
    }
}

/*
 * Increments a Compose integer state by one, so its readers recompose.
 */
package com.example.rlgram.ui

import androidx.compose.runtime.MutableIntState

internal fun bumpRefreshGeneration(state: MutableIntState) {
    state.intValue = state.intValue + 1
}

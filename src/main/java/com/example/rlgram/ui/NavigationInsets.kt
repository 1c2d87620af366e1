/*
 * Composable helpers for list bottom padding and a back-gesture edge width in pixels, each
 * remembered per its inputs.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
public fun rememberListBottomInset(extra: Dp = Dp(8f)): Dp {
    val bottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // A bottom inset over 32dp counts as a navigation bar and adds 12dp, so the default 8dp extra
    // becomes 20dp with a bar and stays 8dp without one.
    val hasNavBar = bottomPadding > 32.dp
    return remember(bottomPadding, extra, {
        extra + (if (hasNavBar) 12.dp else 0.dp)
    })
}

@Composable
public fun rememberGestureBackEdgeGuardPx(): Float {
    val density = LocalDensity.current
    return remember(density, { with(density, { 24.dp.toPx() }) })
}

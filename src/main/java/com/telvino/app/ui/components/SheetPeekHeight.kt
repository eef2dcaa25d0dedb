package com.telvino.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Base peek before the navigation bar is added; with a 48.dp bar the peek becomes 198.dp, or
 * maxPeekHeight if that is lower.
 */
val EMPTY_SHEET_PEEK_HEIGHT = 150.dp

/** Half of the window container height. */
@Composable
fun halfWindowHeight(): Dp = LocalDensity.current.run { LocalWindowInfo.current.containerSize.height.toDp() / 2f }

/** Empty-sheet peek height raised by the navigation bar height, capped at [maxPeekHeight]. */
fun peekHeightAboveNavigationBar(navigationBarHeight: Dp, maxPeekHeight: Dp): Dp =
    (EMPTY_SHEET_PEEK_HEIGHT + navigationBarHeight).coerceAtMost(maxPeekHeight)

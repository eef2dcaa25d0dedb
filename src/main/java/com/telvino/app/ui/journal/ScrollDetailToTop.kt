package com.telvino.app.ui.journal

import com.telvino.app.ui.components.ThreeStopDrawerState

/**
 * Resets the three-stop drawer's detail-pane scroll to the top.
 */
internal suspend fun scrollDetailToTop(drawer: ThreeStopDrawerState) {
    // Offset 0 is the top of the pane; this suspends, so it needs a coroutine.
    drawer.detailScrollState.scrollTo(0)
}

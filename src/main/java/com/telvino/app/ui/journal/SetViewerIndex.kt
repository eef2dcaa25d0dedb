/*
 * When invoked as a no-argument callback, stores a fixed grid index into the shared viewer state.
 */
package com.telvino.app.ui.journal

import androidx.compose.runtime.MutableState

internal class SetViewerIndex(
    private val index: Int,
    private val viewerIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        viewerIndex.value = index
    }
}
